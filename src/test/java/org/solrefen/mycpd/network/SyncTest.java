/*
 * Tests the app's network side against PortalServer under Robolectric: login and registration
 * results, two-way sync of activity files with version conflicts and deletes, reminders, fetched
 * content caches and the target credits file. The tests call managers from cpd() and ApiClient
 * directly instead of going through screens. Those calls return before the network work is done,
 * so each step waits with waitFor on a callback's record or on the server's state. Callbacks write
 * into final arrays or lists because anonymous classes can only capture effectively final locals.
 */
package org.solrefen.mycpd.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.solrefen.mycpd.AppFixture.context;
import static org.solrefen.mycpd.AppFixture.cpd;
import static org.solrefen.mycpd.AppFixture.logIn;
import static org.solrefen.mycpd.AppFixture.text;
import static org.solrefen.mycpd.AppFixture.waitFor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.solrefen.mycpd.AppFixture;
import org.solrefen.mycpd.appraisal.ReminderManager;
import org.solrefen.mycpd.data.AdviceCache;
import org.solrefen.mycpd.data.ContentCache;
import org.solrefen.mycpd.data.LoginManager;
import org.solrefen.mycpd.data.TargetCreditsSync;
import org.solrefen.mycpd.hottopics.HotTopicStore;
import org.solrefen.mycpd.models.Reminder;
import org.solrefen.mycpd.models.advice.Advice;
import org.solrefen.mycpd.network.responses.PutFileResponse;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.ReminderEditor;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    @Test
    public void loginWithTheRightPasswordOnlyAndRegistrationFailuresAreReported() throws Exception {
        AppFixture app = new AppFixture();
        app.register("sync@example.org", "Secret1");
        assertNotNull(app.portal.user("sync@example.org"));

        // A wrong password returns "3" rather than "in", and leaves the user logged out.
        assertEquals("3", logIn("sync@example.org", "Wrong1"));
        assertFalse(cpd().getLoginManager().isLoggedIn());
        assertEquals("in", logIn("sync@example.org", "Secret1"));
        assertTrue(cpd().getLoginManager().isLoggedIn());

        // A second account under the same address is refused with the server's status, and a
        // server that can't be reached gives 0.
        final List<Integer> failures = new ArrayList<>();
        LoginManager.TokenCallback callback = new LoginManager.TokenCallback() {
            @Override
            public void onToken(String token) {
                fail("registered twice");
            }

            @Override
            public void onFailure(int message) {
                failures.add(message);
            }
        };
        // The address is already registered, so the server refuses it and its status is recorded
        // first.
        cpd().getLoginManager().register("sync@example.org", "Secret2", "3", "Test", "Other", callback);
        waitFor("the refusal", () -> failures.size() == 1);
        // With the server stopped, the next registration cannot connect at all.
        app.portal.stop();
        cpd().getLoginManager().register("other@example.org", "Secret2", "3", "Test", "Other", callback);
        waitFor("the network error", () -> failures.size() == 2);
        // The second call is only made after the first failure was recorded, so the list order
        // matches the call order.
        assertEquals(409, (int) failures.get(0));
        assertEquals(0, (int) failures.get(1));
    }

    @Test
    public void anActivityGoesUpComesBackChangedAndIsDeletedOnTheServer() throws Exception {
        AppFixture app = new AppFixture();
        app.register("files@example.org", "Secret1");
        final String id = AppFixture.activity("Uploaded");
        final String name = id + ".activity";
        final PortalServer.User user = app.portal.user("files@example.org");
        // Waiting for the sync to go idle as well keeps later steps from overlapping the first
        // upload.
        waitFor("the upload", () -> user.files.containsKey(name) && !cpd().isSyncing());
        assertTrue(new String(user.files.get(name).content, StandardCharsets.UTF_8).contains("\"name\":\"Uploaded\""));

        // Changed on the server, and written there without custom tags, it comes down again.
        synchronized (app.portal) {
            PortalServer.FileEntry file = user.files.get(name);
            // The title is changed and the "custom" key is renamed to "others", and raising the
            // version marks the file as newer than the app's copy.
            file.content = new String(file.content, StandardCharsets.UTF_8).replace("Uploaded", "Changed")
                    .replace("\"custom\"", "\"others\"").getBytes(StandardCharsets.UTF_8);
            file.version++;
        }
        // flushSync starts the pending sync now, so the changed file is downloaded without waiting
        // for a scheduled run.
        cpd().flushSync();
        waitFor("the download", () -> {
            ReminderData item = cpd().getActivities().getItemByName(id);
            return item != null && "Changed".equals(item.getTitle());
        });

        // An upload against an older version is a conflict that carries the server's version.
        final PutFileResponse[] stale = new PutFileResponse[1];
        // Version 1 is older than the server's 2 (1 from the first upload, plus the bump above).
        // The conflict comes back through onSuccess with a flag set, not through onError.
        ApiClient.getInstance(context()).uploadFile(name, 1L, "{}".getBytes(), new ResultCallback<PutFileResponse>() {
            @Override
            public void onSuccess(PutFileResponse result) {
                stale[0] = result;
            }

            @Override
            public void onError(ApiException.ErrorType error) {
                fail("conflict reported as " + error);
            }
        });
        waitFor("the stale upload", () -> stale[0] != null);
        assertTrue(stale[0].conflict);
        assertEquals(2L, (long) stale[0].fileMetadata.version);

        // Deleted here, it is deleted on the server.
        final boolean[] deleted = new boolean[1];
        // checkout gives an editor for the stored item, and its delete reports through a
        // ProgressListener.
        AppFixture.checkout(cpd().getActivities().getItemByName(id)).delete(new ReminderEditor.ProgressListener() {
            @Override
            public void onSuccess() {
                deleted[0] = true;
            }

            @Override
            public void onFailure() {
                fail("not deleted");
            }
        });
        waitFor("the delete", () -> deleted[0]);
        cpd().flushSync();
        // The server keeps a deleted entry with its flag set, so get(name) is not null here.
        waitFor("the delete on the server", () -> user.files.get(name).deleted);
        assertNull(cpd().getActivities().getItemByName(id));
    }

    @Test
    public void anActivitySavedWhileTheFirstSyncAfterLoginRunsKeepsItsTitle() throws Exception {
        AppFixture app = new AppFixture();
        app.register("early@example.org", "Secret1");
        // Logging out and back in makes the next save run while the first sync after login is
        // still going.
        AppFixture.logOut();
        assertEquals("in", logIn("early@example.org", "Secret1"));
        ReminderEditor editor = AppFixture.newActivity();
        editor.setTitle("Typed at once");
        AppFixture.save(editor);
        final String name = editor.getId() + ".activity";
        final PortalServer.User user = app.portal.user("early@example.org");
        // Both conditions together show that the sync finished without replacing the new title
        // with older server data.
        waitFor("the title on the server", () -> {
            synchronized (app.portal) {
                return !cpd().isSyncing() && user.files.containsKey(name)
                        && new String(user.files.get(name).content, StandardCharsets.UTF_8).contains("Typed at once");
            }
        });
    }

    @Test
    public void remindersAreAddedAndDeletedOnTheServer() throws Exception {
        AppFixture app = new AppFixture();
        app.register("remind@example.org", "Secret1");
        ReminderManager reminders = cpd().getReminders();
        final List<String> done = new ArrayList<>();
        // The reminder is keyed by the activity id "activity-1" and falls one day (86400000 ms)
        // ahead.
        reminders.addReminder("activity-1", "Reflect", new Date(System.currentTimeMillis() + 86400000L), new ReminderManager.AddCallback() {
            @Override
            public void onAdded(ReminderManager manager, Reminder reminder) {
                done.add("added");
            }

            @Override
            public void onAddFailed(ReminderManager manager, ApiException.ErrorType error) {
                fail("not added");
            }
        });
        waitFor("the add", () -> done.contains("added"));
        PortalServer.User user = app.portal.user("remind@example.org");
        assertEquals("Reflect", user.reminders.get("activity-1").message);

        reminders.deleteReminder("activity-1", new ReminderManager.DeleteCallback() {
            @Override
            public void onDeleted(ReminderManager manager) {
                done.add("deleted");
            }

            @Override
            public void onDeleteFailed(ReminderManager manager, ApiException.ErrorType error) {
                fail("not deleted");
            }
        });
        waitFor("the delete", () -> done.contains("deleted"));
        assertFalse(user.reminders.containsKey("activity-1"));
        // After the delete, the manager holds no reminders, as well as the server.
        assertEquals(0, reminders.getReminderCount());
    }

    @Test
    public void contentIsFetchedAndStoredAndTargetCreditsAreASyncedFile() throws Exception {
        AppFixture app = new AppFixture();
        // Hot topics are fetched before any account is registered.
        HotTopicStore topics = HotTopicStore.getInstance(context());
        topics.refresh();
        waitFor("the hot topics", () -> !topics.isRefreshing());
        assertEquals("Consent: patients' right to decide", topics.getTopics()[0].title);
        assertEquals(2, topics.getTopics().length);
        assertEquals(1, topics.getTopics()[0].links.length);

        // An outer array of one holds the advice list that the listener receives.
        final Advice[][] advice = new Advice[1][];
        AdviceCache cache = AdviceCache.getInstance(context());
        cache.addListener(new ContentCache.CacheListener<Advice[]>() {
            @Override
            public void onLoadStarted(ContentCache<Advice[]> contentCache) {
            }

            @Override
            public void onContentReady(ContentCache<Advice[]> contentCache, Advice[] content) {
                advice[0] = content;
            }

            @Override
            public void onLoadFailed(ContentCache<Advice[]> contentCache) {
                fail("advice not fetched");
            }
        });
        // true forces a fetch; the later getContent(false) returns the stored copy, whose second
        // entry is checked.
        cache.getContent(true);
        waitFor("the advice", () -> advice[0] != null);
        assertEquals("Reflective practice", advice[0][0].title);
        assertEquals(2, advice[0][0].caseStudies.length);
        assertEquals("Preparing for appraisal", cache.getContent(false)[1].title);

        app.register("credits@example.org", "Secret1");
        final boolean[] saved = new boolean[1];
        cpd().getTargetCredits().setTargetCredits(30, new TargetCreditsSync.SyncCallback() {
            @Override
            public void onSyncSuccess() {
                saved[0] = true;
            }

            @Override
            public void onSyncFailure() {
                fail("credits not saved");
            }
        });
        waitFor("the credits saved", () -> saved[0]);
        final PortalServer.User user = app.portal.user("credits@example.org");
        cpd().flushSync();
        waitFor("the credits on the server", () -> user.files.containsKey("target.credits"));
        // The same JSON must be on the server and in the local file store, since target credits
        // sync as a file like any other.
        assertEquals("{\"target_credits\":30}", new String(user.files.get("target.credits").content, StandardCharsets.UTF_8));
        assertEquals("{\"target_credits\":30}", text(cpd().getFileStore().getItem("target.credits")));
    }
}
