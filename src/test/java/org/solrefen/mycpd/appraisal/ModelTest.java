/*
 * Tests the CPD model against the portal through AppFixture helpers: an activity is built with
 * newActivity, stored with save and read back with reloaded or checkout. The tests cover every
 * field of an activity, locking tags into hidden.json, reminders changed offline across a restart,
 * credit counts within an appraisal period, and resolving an edit conflict in favour of the local
 * copy. Asynchronous results are collected in one-element arrays or lists and awaited with
 * waitFor.
 */
package org.solrefen.mycpd.appraisal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.solrefen.mycpd.AppFixture.context;
import static org.solrefen.mycpd.AppFixture.cpd;
import static org.solrefen.mycpd.AppFixture.text;
import static org.solrefen.mycpd.AppFixture.checkout;
import static org.solrefen.mycpd.AppFixture.newActivity;
import static org.solrefen.mycpd.AppFixture.reloaded;
import static org.solrefen.mycpd.AppFixture.save;
import static org.solrefen.mycpd.AppFixture.waitFor;

import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.solrefen.mycpd.AppFixture;
import org.solrefen.mycpd.models.Reminder;
import org.solrefen.mycpd.network.ApiException;
import org.solrefen.mycpd.rules.api.Document;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.ReminderEditor;
import org.solrefen.mycpd.rules.api.Tag;
import org.solrefen.mycpd.rules.api.TagCollection;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Test
    public void anActivityIsSavedAndReadBackWithEveryField() throws Exception {
        new AppFixture().register("model@example.org", "Secret1");
        ReminderEditor editor = newActivity();

        // A three-byte file in the cache folder is enough to act as a voice memo.
        File memo = new File(context().getCacheDir(), "memo.mp4");
        try (FileOutputStream out = new FileOutputStream(memo)) {
            out.write(new byte[]{1, 2, 3});
        }
        // A one-element array lets the anonymous listener hand back the attached document.
        final Document[] attached = new Document[1];
        editor.addVoiceMemo(memo.getPath(), new ReminderEditor.AttachmentListener() {
            @Override
            public void onFailed() {
                fail("memo not attached");
            }

            @Override
            public void onAttached(Document doc) {
                attached[0] = doc;
            }
        });
        // The memo is attached asynchronously, and its description below needs the document
        // returned here, so the wait must come first.
        waitFor("the memo", () -> attached[0] != null);

        editor.setTitle("Audit of prescribing");
        editor.setLearned("What I learnt");
        editor.setSteps("The steps I will take");
        editor.setEffects("The effects so far");
        editor.setCredits(3);
        editor.setFlagged(true);
        editor.setCpdType("Course");
        editor.addDomains(new String[]{"Safety and quality"});
        editor.addObjectives(new String[]{"Prescribing audit"});
        editor.addCustomTags(new String[]{"Pharmacy"});
        editor.addLink("Guideline", "http://example.org/guideline");
        editor.setVoiceMemoDescription(attached[0], "Ward round notes");
        // The id is read before save so that the stored item can be found again by id and title.
        String id = editor.getId();
        save(editor);

        ReminderData item = reloaded(id, "Audit of prescribing");
        assertEquals("What I learnt", item.getLearned());
        assertEquals("The steps I will take", item.getSteps());
        assertEquals("The effects so far", item.getEffects());
        assertEquals(3, item.getCredits());
        assertTrue(item.isFlagged());
        assertEquals("Course", item.getCpdType().getText());
        assertEquals("Safety and quality", item.getDomains()[0].getText());
        assertEquals("Prescribing audit", item.getObjectives()[0].getText());
        assertEquals("Pharmacy", item.getCustomTags()[0].getText());
        assertEquals("Guideline", item.getLinks()[0].getText());
        assertEquals("http://example.org/guideline", item.getLinks()[0].getUrl());
        assertEquals(1, item.getVoiceMemos().length);
        assertEquals("Ward round notes", item.getVoiceMemos()[0].getDescription());
        // A checked-out copy keeps the stored size, and a tag is equal to tags alone.
        assertEquals(item.getSize(), checkout(item).getSize());
        assertFalse(item.getCpdType().equals("Course"));
        // An activity with no stored file can't be checked out.
        java.lang.reflect.Field field = CpdManager.class.getDeclaredField("activityResolver");
        field.setAccessible(true);
        ActivityResolver resolver = (ActivityResolver) field.get(cpd());
        // An Activity2 named "missing" has no stored file, so tryCheckout returns false.
        assertFalse(resolver.tryCheckout(new Activity2("missing", resolver, resolver)));
    }

    @Test
    public void hiddenTagsAreKeptInHiddenJsonAndLeaveTheSuggestions() throws Exception {
        new AppFixture().register("tags@example.org", "Secret1");
        ReminderEditor editor = newActivity();
        editor.setTitle("Tagged");
        editor.addObjectives(new String[]{"Objective one"});
        editor.addCustomTags(new String[]{"Mine"});
        String id = editor.getId();
        save(editor);
        reloaded(id, "Tagged");
        // Before locking, the false form of findTags already finds the one custom tag.
        waitFor("the tags indexed", () -> cpd().getTags().findTags(Tag.TagKind.Custom, false).length == 1);

        TagCollection tags = cpd().getTags();
        final boolean[] done = new boolean[1];
        // Locks the first objective tag and the first custom tag; the save completes
        // asynchronously through the callback.
        tags.setLocked(new Tag[]{tags.findTags(Tag.TagKind.Objective, true)[0], tags.findTags(Tag.TagKind.Custom, true)[0]},
                true, new TagCollection.ActionCallback() {
                    @Override
                    public void onSuccess() {
                        done[0] = true;
                    }

                    @Override
                    public void onFailure() {
                        fail("tags not saved");
                    }
                });
        waitFor("the hidden tags saved", () -> done[0]);

        // Once locked, the custom tag no longer appears in the false form of findTags but is still
        // returned by the true form, now marked locked.
        assertEquals(0, tags.findTags(Tag.TagKind.Custom, false).length);
        assertTrue(tags.findTags(Tag.TagKind.Custom, true)[0].isLocked());
        String json = text(cpd().getFileStore().getItem("hidden.json"));
        assertTrue(json, json.contains("{\"text\":\"Mine\",\"type\":\"custom\"}"));
        // Each hidden tag is stored with its text and a type; an objective is written as
        // "pdp_objective".
        assertTrue(json, json.contains("{\"text\":\"Objective one\",\"type\":\"pdp_objective\"}"));
    }

    @Test
    public void pendingRemindersSurviveARestartApartFromTheVisibleOnes() throws Exception {
        AppFixture app = new AppFixture();
        app.register("reminders@example.org", "Secret1");
        final ReminderManager reminders = cpd().getReminders();
        // 86,400,000 ms is one day, so every reminder here is due a day from now.
        final Date date = new Date(System.currentTimeMillis() + 86400000L);
        final List<String> added = new ArrayList<>();
        ReminderManager.AddCallback addCallback = new ReminderManager.AddCallback() {
            @Override
            public void onAdded(ReminderManager manager, Reminder reminder) {
                added.add(reminder.activityId);
            }

            @Override
            public void onAddFailed(ReminderManager manager, ApiException.ErrorType error) {
                fail("reminder not added");
            }
        };
        reminders.addReminder("online", "Reflect on it", date, addCallback);
        waitFor("the reminder on the server", () -> added.contains("online"));

        // Offline, one reminder is deleted and another added: both wait to be sent.
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // The current network info is kept for restoring later; a null active network makes the
        // calls below run offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        reminders.deleteReminder("online", new ReminderManager.DeleteCallback() {
            @Override
            public void onDeleted(ReminderManager manager) {
            }

            @Override
            public void onDeleteFailed(ReminderManager manager, ApiException.ErrorType error) {
                fail("reminder not deleted");
            }
        });
        reminders.addReminder("offline", "Write it up", date, addCallback);
        // The offline delete already removes the reminder from the local list.
        assertNull(reminders.getReminderByActivityId("online"));
        final ApiException.ErrorType[] missing = new ApiException.ErrorType[1];
        reminders.deleteReminder("none", new ReminderManager.DeleteCallback() {
            @Override
            public void onDeleted(ReminderManager manager) {
                fail("a missing reminder deleted");
            }

            @Override
            public void onDeleteFailed(ReminderManager manager, ApiException.ErrorType error) {
                missing[0] = error;
            }
        });
        // Deleting an id that has no reminder fails with Other, and it fails before deleteReminder
        // returns, because no wait comes before this check.
        assertEquals(ApiException.ErrorType.Other, missing[0]);

        // A restart reads both stores back; once online, the pending changes reach the server.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // A second manager on the same context reads the stored reminders back, now with the
        // network restored.
        ReminderManager restarted = new ReminderManager(context(), true, false);
        // Only "offline" is listed: "online" was deleted locally, even though that change has not
        // reached the server yet.
        assertEquals(Arrays.asList("offline"), activityIds(restarted.getReminders()));
        // sync sends the pending add and delete, so the user's server-side reminders gain
        // "offline" and lose "online".
        restarted.sync();
        PortalServer.User user = app.portal.user("reminders@example.org");
        waitFor("the pending changes sent", () -> user.reminders.containsKey("offline") && !user.reminders.containsKey("online"));
        waitFor("the visible list", () -> activityIds(restarted.getReminders()).equals(Arrays.asList("offline")));
    }

    private static List<String> activityIds(List<Reminder> reminders) {
        List<String> ids = new ArrayList<>();
        for (Reminder reminder : reminders) ids.add(reminder.activityId);
        return ids;
    }

    /**
     * A negative count gives a future date, e.g. daysAgo(-100) is 100 days from now.
     */
    private static Date daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, -days);
        return calendar.getTime();
    }

    /**
     * The learnt text also fills steps, so passing null leaves an activity with no reflection.
     */
    private static void activity(String subject, Date date, int credits, String[] domains, String learnt) {
        ReminderEditor editor = newActivity();
        editor.setTitle(subject);
        editor.setDate(date);
        editor.setCredits(credits);
        editor.addDomains(domains);
        editor.setLearned(learnt);
        editor.setSteps(learnt);
        String id = editor.getId();
        save(editor);
        reloaded(id, subject);
    }

    @Test
    public void progressCountsCreditsPerDomainWithinTheAppraisalPeriod() throws Exception {
        new AppFixture().register("progress@example.org", "Secret1");
        AppraisalTracker appraisal = cpd().getAppraisal();
        // The appraisal period runs from 100 days ago to 100 days ahead.
        appraisal.setLastAppraisal(daysAgo(100));
        appraisal.setNextAppraisal(daysAgo(-100));
        activity("Safety course", daysAgo(10), 4, new String[]{"Safety and quality"}, "Learnt");
        activity("Team day", daysAgo(5), 2, new String[]{"Safety and quality", "Maintaining trust"}, null);
        // At 400 days old this activity is outside the period, so none of its 8 credits count.
        activity("Old course", daysAgo(400), 8, new String[]{"Safety and quality"}, "Learnt");

        // The store settles first: the counts are read from snapshots that the sync's changes update.
        waitFor("the sync", () -> !cpd().isSyncing());
        final ProgressTracker[] changed = new ProgressTracker[1];
        // The listener stores the tracker whenever it reports a change.
        ProgressTracker progress = new ProgressTracker(context(), tracker -> changed[0] = tracker);
        progress.start();
        // Two activities fall inside the period. Safety gets 4 + 1 = 5 credits and Trust 1,
        // because the 2 credits of "Team day" are split across its two domains.
        waitFor("the counts", () -> progress.getActivityCount(ProgressTracker.Category.All) == 2
                && progress.getCredits(ProgressTracker.Category.Trust) > 0);
        // Only "Safety course" has learnt text, so one of the two activities is reflected.
        assertEquals(1, progress.getReflectedCount(ProgressTracker.Category.All));
        assertEquals(5.0f, progress.getCredits(ProgressTracker.Category.Safety), 0.001f);
        assertEquals(1.0f, progress.getCredits(ProgressTracker.Category.Trust), 0.001f);
        assertEquals(0.0f, progress.getCredits(ProgressTracker.Category.Knowledge), 0.001f);
        assertNotNull(changed[0]);

        // The dates are kept in appraisal.txt.
        String json = text(cpd().getFileStore().getItem("appraisal.txt"));
        // The last appraisal date is stored as milliseconds since the epoch.
        assertTrue(json, json.contains("\"last_appraisal\":" + appraisal.getLastAppraisal().getTime()));
    }

    @Test
    public void useThisVersionUploadsTheLocalActivityOverTheServersNewerOne() throws Exception {
        AppFixture app = new AppFixture();
        app.register("conflict@example.org", "Secret1");
        ReminderEditor editor = newActivity();
        editor.setTitle("First title");
        String id = editor.getId();
        save(editor);
        reloaded(id, "First title");
        final PortalServer.User user = app.portal.user("conflict@example.org");
        final String name = id + ".activity";
        // Waits until the file named after the id with ".activity" is on the server and syncing
        // has stopped, so the edits below start from a settled state.
        waitFor("the upload", () -> user.files.containsKey(name) && !cpd().isSyncing());

        // Another device changes the activity on the server, and this one changes it too.
        synchronized (app.portal) {
            PortalServer.FileEntry file = user.files.get(name);
            file.content = new String(file.content, StandardCharsets.UTF_8).replace("First title", "Server title").getBytes(StandardCharsets.UTF_8);
            file.version++;
        }
        ReminderEditor local = checkout(cpd().getActivities().getItemByName(id));
        local.setTitle("Local title");
        save(local);
        // Pushes the local edit, which finds the newer server version and marks the item
        // BothModified.
        cpd().flushSync();
        waitFor("the conflict", () -> cpd().getActivities().getItemByName(id).getConflictState() == ReminderData.ConflictState.BothModified);

        final boolean[] resolved = new boolean[1];
        // A fresh checkout of the conflicted item is saved over the server's version; a second
        // flushSync then uploads it.
        checkout(cpd().getActivities().getItemByName(id)).saveOverRemote(new ReminderEditor.ItemEditorListener() {
            @Override
            public void onSuccess() {
                resolved[0] = true;
            }

            @Override
            public void onFailure() {
                fail("not resolved");
            }
        });
        waitFor("the resolution", () -> resolved[0]);
        cpd().flushSync();
        waitFor("the local version on the server", () -> {
            synchronized (app.portal) {
                return user.files.get(name).version == 3
                        && new String(user.files.get(name).content, StandardCharsets.UTF_8).contains("Local title");
            }
        });
    }
}
