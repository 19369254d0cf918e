/*
 * Drives the activity screens end to end under Robolectric, against the PortalServer that
 * AppFixture runs. Each test builds an AppFixture, registers an account, and then moves through
 * the dashboard, My activities, the editor and the detail view by clicking real views. It then
 * checks both what the screens show and what reached the portal. The app does its work
 * asynchronously, so every step waits on a named condition with waitFor instead of asserting at
 * once. The private helpers bundle the repeated steps: open the dashboard, open the editor, type,
 * press a dialog button, save and close, find a tag box, and open the list.
 */
package org.solrefen.mycpd.myactivities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static org.solrefen.mycpd.AppFixture.cpd;
import static org.solrefen.mycpd.AppFixture.started;
import static org.solrefen.mycpd.AppFixture.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.ViewGroup;
import android.support.v4.app.Fragment;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import org.solrefen.mycpd.AppFixture;
import org.solrefen.mycpd.MainActivity;
import org.solrefen.mycpd.R;
import org.solrefen.mycpd.rules.api.Document;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.ReminderEditor;
import org.solrefen.mycpd.utils.AppUtils;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

    /** The app as a user opens it: MainActivity on the Dashboard. */
    private static MainActivity main() {
        // setup() runs the activity through create, start and resume, but the recorder bar appears
        // later, so this polls until that view exists; callers can then click dashboard buttons
        // right away.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the dashboard", () -> main.findViewById(R.id.audio_recorder_bar) != null);
        return main;
    }

    /**
     * Returns the editor that was started from the given activity, but only after hasCpd reports
     * true, so that typing never races the editor filling its own fields.
     */
    private static NewEditCPDActivity editor(Activity from) {
        NewEditCPDActivity editor = started(from, NewEditCPDActivity.class);
        waitFor("the editor", editor::hasCpd);
        return editor;
    }

    /**
     * setText replaces the whole field in one step, with no key events, so the text is exactly
     * what the test passes.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Taps a dialog button; the dialog hands the tap on through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Without idling, the button's listener would still be queued, and the next step would see
        // the state from before the tap.
        ShadowLooper.idleMainLooper();
    }

    /**
     * The editor finishing is the only sign that a save worked; aSaveThatFailsKeepsTheEditorOpen
     * checks the opposite case, where it stays open.
     */
    private static void saveAndClose(NewEditCPDActivity editor) {
        editor.findViewById(R.id.save_button).performClick();
        waitFor("the editor to close", editor::isFinishing);
    }

    /** The box of a tag with this text, under the view. */
    private static CheckBox tag(View view, String text) {
        // Searches depth first in child order and returns the first CheckBox whose label matches,
        // or null. contentEquals compares characters, so a styled label still matches. Callers
        // click the result directly, so a missing tag ends in a NullPointerException.
        if (view instanceof CheckBox && text.contentEquals(((CheckBox) view).getText())) return (CheckBox) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                CheckBox box = tag(((ViewGroup) view).getChildAt(i), text);
                if (box != null) return box;
            }
        }
        return null;
    }

    /** My activities, opened from the dashboard's left button, once its list holds count rows. */
    private static ListView myActivities(MainActivity main, int count) {
        // This is the dashboard's left button, not the one in My activities' own bar that filter()
        // uses.
        main.findViewById(R.id.left_button).performClick();
        // The list fragment is nested: "myCPD" sits in the activity's manager and
        // "master_fragment" in its child manager, so both lookups must succeed before the cast.
        waitFor("My activities", () -> main.getSupportFragmentManager().findFragmentByTag("myCPD") != null
                && main.getSupportFragmentManager().findFragmentByTag("myCPD").getChildFragmentManager().findFragmentByTag("master_fragment") != null);
        MyActivitiesFragment list = (MyActivitiesFragment) main.getSupportFragmentManager().findFragmentByTag("myCPD")
                .getChildFragmentManager().findFragmentByTag("master_fragment");
        // Waits until the view exists and the row count equals count exactly, so a list holding
        // more rows keeps the wait going.
        waitFor("the list", () -> list.getView() != null && list.getListView().getCount() == count);
        return list.getListView();
    }

    private static View row(ListView list, int position) {
        // Builds a new row from the adapter with no view to reuse, so it shows the adapter's
        // current data even when the ListView has not laid out again; tests call it again after
        // every change.
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Returns null both for a file never uploaded and for one the server marks as deleted, so one
     * null check covers "not there yet" and "deleted". For example, the delete test waits until
     * this turns null.
     */
    private static String content(PortalServer portal, String email, String name) {
        // Reads of the server's user files hold the portal's lock.
        synchronized (portal) {
            PortalServer.FileEntry file = portal.user(email).files.get(name);
            return file == null || file.deleted ? null : new String(file.content, StandardCharsets.UTF_8);
        }
    }

    @Test
    public void anActivityIsCreatedFoundInMyActivitiesAndShown() throws Exception {
        AppFixture app = new AppFixture();
        app.register("create@example.org", "Secret1");
        MainActivity main = main();

        // The dashboard's right button starts a new, empty activity in the editor.
        main.findViewById(R.id.right_button).performClick();
        NewEditCPDActivity editor = editor(main);
        type(editor, R.id.subject_field, "Audit course");
        type(editor, R.id.learned_field, "Sampling");
        type(editor, R.id.steps_field, "Audit my clinic");
        type(editor, R.id.effects_field, "Fewer errors");
        type(editor, R.id.credits_field, "4");
        editor.findViewById(R.id.date_field).performClick();
        // The date field opens a DatePickerDialog, and it is the newest dialog right after the
        // click.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so 10 is November; only the year 2026 is checked
        // later.
        picker.updateDate(2026, 10, 3);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        // The domain tag panel must be open before its boxes can be clicked, and done closes it
        // again.
        editor.findViewById(R.id.btn_add_domain_tags).performClick();
        tag(editor.findViewById(R.id.tags), "Safety and quality").performClick();
        editor.findViewById(R.id.done_button).performClick();
        editor.findViewById(R.id.add_link_button).performClick();
        // The link dialog is the newest dialog after the add-link tap; its two fields are filled
        // before pressing OK.
        AlertDialog link = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) link.findViewById(R.id.link_text_field)).setText("Audit guide");
        ((EditText) link.findViewById(R.id.link_url_field)).setText("https://example.org/audit");
        press(link, DialogInterface.BUTTON_POSITIVE);
        saveAndClose(editor);

        ListView list = myActivities(main, 1);
        View row = row(list, 0);
        assertEquals("Audit course", ((TextView) row.findViewById(R.id.cpd_title)).getText().toString());
        // The expected progress of 3 is what this set of filled fields gives on the row's bar.
        assertEquals(3, ((android.widget.ProgressBar) row.findViewById(R.id.cpd_progress)).getProgress());
        row.performClick();

        ViewCPDActivity view = started(main, ViewCPDActivity.class);
        waitFor("the detail view", () -> "Audit course".contentEquals(((TextView) view.findViewById(R.id.cpd_title)).getText()));
        assertEquals("Sampling", ((TextView) view.findViewById(R.id.learned_text)).getText().toString());
        assertEquals("Audit my clinic", ((TextView) view.findViewById(R.id.steps_text)).getText().toString());
        assertEquals("Fewer errors", ((TextView) view.findViewById(R.id.effects_text)).getText().toString());
        // The credits and date labels wrap the values in other text, so only containment is
        // checked.
        assertTrue(((TextView) view.findViewById(R.id.view_credits_text)).getText().toString().contains("4"));
        assertTrue(((TextView) view.findViewById(R.id.date)).getText().toString().contains("2026"));
        assertNotNull(tag(view.findViewById(R.id.aggregated_tags), "Safety and quality"));
        // The link added above is the activity's only attachment, so exactly one row is expected.
        assertEquals(1, ((ViewGroup) view.findViewById(R.id.attachments_container)).getChildCount());

        // The store holds just this one activity, so item 0 is it; its id names the uploaded file,
        // id + ".activity".
        String id = cpd().getActivities().getItem(0).getId();
        // Upload happens after the save returns, so the test waits for the file before reading it.
        waitFor("the upload", () -> content(app.portal, "create@example.org", id + ".activity") != null);
        assertTrue(content(app.portal, "create@example.org", id + ".activity").contains("Audit guide"));
    }

    @Test
    public void anActivityIsEditedFromItsViewAndDeleted() throws Exception {
        AppFixture app = new AppFixture();
        app.register("edit@example.org", "Secret1");
        // AppFixture.activity saves an activity with this title ahead of time and returns its id,
        // so the list starts with one row.
        String id = AppFixture.activity("First title");
        MainActivity main = main();
        row(myActivities(main, 1), 0).performClick();
        ViewCPDActivity view = started(main, ViewCPDActivity.class);
        waitFor("the detail view", () -> "First title".contentEquals(((TextView) view.findViewById(R.id.cpd_title)).getText()));

        // clickMenuItem runs the detail view's options-item handling as if the edit item were
        // tapped.
        shadowOf(view).clickMenuItem(R.id.action_cpd_edit);
        NewEditCPDActivity editor = editor(view);
        assertEquals("First title", ((EditText) editor.findViewById(R.id.subject_field)).getText().toString());
        type(editor, R.id.subject_field, "Second title");
        saveAndClose(editor);
        // The store changes first; the open detail view is then expected to refresh itself without
        // being reopened.
        waitFor("the change in the store", () -> "Second title".equals(cpd().getActivities().getItemByName(id).getTitle()));
        waitFor("the detail view to follow", () -> "Second title".contentEquals(((TextView) view.findViewById(R.id.cpd_title)).getText()));
        waitFor("the change on the server", () -> {
            String content = content(app.portal, "edit@example.org", id + ".activity");
            return content != null && content.contains("Second title");
        });
        // Waiting until the sync is idle lets the delete start from a settled state rather than
        // overlap the upload of the edit.
        waitFor("the sync", () -> !cpd().isSyncing());

        shadowOf(view).clickMenuItem(R.id.action_cpd_edit);
        NewEditCPDActivity deleting = editor(view);
        deleting.findViewById(R.id.delete_button).performClick();
        // Delete asks for confirmation; the positive button confirms it.
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the editor to close", deleting::isFinishing);
        waitFor("the delete", () -> cpd().getActivities().getItemByName(id) == null);
        // Once its activity is gone from the store, the detail view closes itself.
        waitFor("the view to close", view::isFinishing);
        // content() returns null for entries the server marks as deleted, which is what the delete
        // turns into there.
        waitFor("the delete on the server", () -> content(app.portal, "edit@example.org", id + ".activity") == null);
    }

    @Test
    public void searchAndTheFilterNarrowTheList() throws Exception {
        new AppFixture().register("filter@example.org", "Secret1");
        // Two activities with different traits: only "Audit course" is flagged, and only "Team
        // meeting" carries the custom tag "Mine".
        ReminderEditor audit = AppFixture.newActivity();
        audit.setTitle("Audit course");
        audit.setFlagged(true);
        AppFixture.save(audit);
        ReminderEditor team = AppFixture.newActivity();
        team.setTitle("Team meeting");
        team.addCustomTags(new String[]{"Mine"});
        AppFixture.save(team);
        // Both are read back by id and title before the UI opens, so the list is expected to show
        // two rows.
        AppFixture.reloaded(audit.getId(), "Audit course");
        AppFixture.reloaded(team.getId(), "Team meeting");
        MainActivity main = main();
        ListView list = myActivities(main, 2);

        // The action bar's menu, as the window builds it from the screens' menus.
        RoboMenu menu = new RoboMenu(main);
        // RoboMenu is filled by the same call the window makes, so it holds the items of the
        // activity and its fragments, including the search item.
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        MenuItem search = menu.findItem(R.id.action_cpd_search);
        // Expanding the item is what creates the SearchView that the query is typed into.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("audit", false);
        waitFor("the search", () -> list.getCount() == 1);
        assertEquals("Audit course", ((TextView) row(list, 0).findViewById(R.id.cpd_title)).getText().toString());
        ((SearchView) search.getActionView()).setQuery("", false);
        waitFor("the whole list", () -> list.getCount() == 2);

        // A custom tag that is checked and unchecked again leaves the filter.
        View filter = filter(main);
        tag(filter, "Mine").performClick();
        tag(filter, "Mine").performClick();
        filter.findViewById(R.id.done_button).performClick();
        waitFor("the filter", () -> main.getSupportFragmentManager().findFragmentByTag("filter_fragment") == null);
        // The dialog is gone, but the list reload it triggered may still be queued on the main
        // looper, so the looper is idled before counting.
        ShadowLooper.idleMainLooper();
        waitFor("the whole list", () -> list.getCount() == 2);

        filter = filter(main);
        // Only the flagged-activities choice is ticked, which leaves just "Audit course".
        filter.findViewById(R.id.with_flag).performClick();
        filter.findViewById(R.id.done_button).performClick();
        waitFor("the flagged activities", () -> list.getCount() == 1);
        assertEquals("Audit course", ((TextView) row(list, 0).findViewById(R.id.cpd_title)).getText().toString());

        // A search typed while a new filter loads applies to the new filter's list.
        filter = filter(main);
        // The search below is typed before the unflagged list has loaded, and both must apply: the
        // unflagged list holds only "Team meeting", and "team" matches it.
        filter.findViewById(R.id.without_flag).performClick();
        filter.findViewById(R.id.done_button).performClick();
        ((SearchView) search.getActionView()).setQuery("team", false);
        waitFor("the unflagged search", () -> list.getCount() == 1
                && "Team meeting".contentEquals(((TextView) row(list, 0).findViewById(R.id.cpd_title)).getText()));
    }

    @Test
    public void aVoiceMemoFromTheRecorderBarOpensANewActivityWithTheMemo() throws Exception {
        AppFixture app = new AppFixture();
        app.register("memo@example.org", "Secret1");
        MainActivity main = main();
        // Granting the microphone permission up front lets the record tap start recording without
        // a permission prompt.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        main.findViewById(R.id.record_button).performClick();
        // Stopping the recording starts the editor with an intent that carries the memo file path
        // in the "voice_memo_file" extra.
        main.findViewById(R.id.stop_button).performClick();

        // The recorder under Robolectric writes nothing, so the recording is put where it points.
        Intent intent = shadowOf(main).peekNextStartedActivity();
        // peekNextStartedActivity reads the intent without taking it off the queue.
        String path = intent.getStringExtra("voice_memo_file");
        // Four known bytes stand in for the recording, so the upload can be compared byte for byte
        // later.
        Files.write(new File(path).toPath(), new byte[]{1, 2, 3, 4});
        NewEditCPDActivity editor = editor(main);
        // The editor lists the memo as an attachment once it has picked up the file.
        waitFor("the memo", () -> ((ViewGroup) editor.findViewById(R.id.attachments_container)).getChildCount() == 1);
        type(editor, R.id.subject_field, "Spoken note");
        saveAndClose(editor);

        ReminderData saved = AppFixture.reloaded(cpd().getActivities().getItem(0).getId(), "Spoken note");
        assertEquals(1, saved.getVoiceMemos().length);
        waitFor("the memo on the server", () -> {
            synchronized (app.portal) {
                // The memo is stored under a key ending in "voice-memo.mp4"; its bytes must equal
                // the four written above.
                for (java.util.Map.Entry<String, PortalServer.FileEntry> file : app.portal.user("memo@example.org").files.entrySet()) {
                    if (file.getKey().endsWith("voice-memo.mp4")) return java.util.Arrays.equals(new byte[]{1, 2, 3, 4}, file.getValue().content);
                }
                return false;
            }
        });

        // The memo plays from the detail view. One that the player can't read closes the progress
        // and says so.
        row(myActivities(main, 1), 0).performClick();
        ViewCPDActivity view = started(main, ViewCPDActivity.class);
        waitFor("the memo row", () -> ((ViewGroup) view.findViewById(R.id.attachments_container)).getChildCount() == 1);
        View play = view.findViewById(R.id.attachments_container).findViewById(R.id.btn_show_attachment);
        // Mapping every file descriptor to the key "memo" lets the media info and exception
        // registered below apply to whatever file the player opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "memo");
        // MediaInfo(1000, 0) gives a one-second memo that prepares with no delay, so playback
        // starts at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("memo"), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Clearing earlier toasts means the null check below only sees toasts from this playback.
        ShadowToast.reset();
        play.performClick();
        // The tap shows a progress dialog, which must close once playback starts.
        Dialog starting = ShadowDialog.getLatestDialog();
        waitFor("the playback", () -> !starting.isShowing());
        assertNull(ShadowToast.getLatestToast());
        play.performClick();

        // From here, the shadow player throws this IOException when given the memo, so the next
        // tap takes the failure path.
        ShadowMediaPlayer.addException(DataSource.toDataSource("memo"), new IOException("unreadable"));
        play.performClick();
        Dialog failing = ShadowDialog.getLatestDialog();
        // On failure, the progress dialog closes and a toast with this text appears.
        waitFor("the failure", () -> "Voice memo can't be played".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(failing.isShowing());
    }

    @Test
    public void anImageOpensFromTheDetailView() throws Exception {
        new AppFixture().register("image@example.org", "Secret1");
        ReminderEditor editor = AppFixture.newActivity();
        editor.setTitle("Poster");
        // A real 4×4 PNG is written to a temp file, and its bytes are kept to compare with what
        // the viewer receives.
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        byte[] image = Files.readAllBytes(photo.toPath());
        // A one-element array lets the anonymous listener report back, since it can only capture
        // effectively final locals.
        final boolean[] attached = new boolean[1];
        // addImage works asynchronously; onAttached or onFailed reports the result, so the test
        // waits on the flag before saving.
        editor.addImage(photo.getPath(), new ReminderEditor.AttachmentListener() {
            @Override
            public void onFailed() {
                fail("image not attached");
            }

            @Override
            public void onAttached(Document doc) {
                attached[0] = true;
            }
        });
        waitFor("the image", () -> attached[0]);
        AppFixture.save(editor);
        AppFixture.reloaded(editor.getId(), "Poster");
        MainActivity main = main();
        row(myActivities(main, 1), 0).performClick();
        ViewCPDActivity view = started(main, ViewCPDActivity.class);
        // Tag groups start collapsed, so the toggle offers to show them.
        assertEquals("Show groups", ((TextView) view.findViewById(R.id.btn_toggle_tag_groups)).getText().toString());
        waitFor("the image row", () -> ((ViewGroup) view.findViewById(R.id.attachments_container)).getChildCount() == 1);

        view.findViewById(R.id.attachments_container).findViewById(R.id.btn_show_attachment).performClick();
        // The viewer is started asynchronously; peeking waits without consuming, and
        // getNextStartedActivity then takes the intent.
        waitFor("the viewer", () -> shadowOf(view).peekNextStartedActivity() != null);
        Intent intent = shadowOf(view).getNextStartedActivity();
        // The image leaves through an ACTION_VIEW intent whose data URI must resolve, through the
        // content resolver, to the exact PNG bytes.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Left open: closing it reaches a field that Java 17 keeps closed to Robolectric.
        assertArrayEquals(image, view.getContentResolver().openInputStream(intent.getData()).readAllBytes());
    }

    @Test
    public void aReminderSetOnAnActivityReachesThePortal() throws Exception {
        AppFixture app = new AppFixture();
        app.register("remind@example.org", "Secret1");
        ReminderEditor editor = AppFixture.newActivity();
        editor.setTitle("Course");
        // What was learnt and the steps to take; the effects are left for the reminder.
        editor.setLearned("Sampling");
        editor.setSteps("Audit my clinic");
        AppFixture.save(editor);
        AppFixture.reloaded(editor.getId(), "Course");
        MainActivity main = main();
        ListView list = myActivities(main, 1);

        View row = row(list, 0);
        // The row offers a reminder button while no reminder is set.
        assertEquals(View.VISIBLE, row.findViewById(R.id.set_reminder_view).getVisibility());
        row.findViewById(R.id.set_reminder_view).performClick();
        // The same nested lookup as in myActivities; the reminder dialog is a child fragment of
        // the list fragment.
        Fragment mine = main.getSupportFragmentManager().findFragmentByTag("myCPD").getChildFragmentManager().findFragmentByTag("master_fragment");
        waitFor("the reminder dialog", () -> mine.getChildFragmentManager().findFragmentByTag("SetReminderDialog") != null);
        View dialog = mine.getChildFragmentManager().findFragmentByTag("SetReminderDialog").getView();
        // The one-month choice followed by done sends the reminder.
        dialog.findViewById(R.id.one_month_date).performClick();
        dialog.findViewById(R.id.done_button).performClick();

        waitFor("the reminder on the server", () -> {
            synchronized (app.portal) {
                return app.portal.user("remind@example.org").reminders.containsKey(editor.getId());
            }
        });
        PortalServer.Reminder reminder = app.portal.user("remind@example.org").reminders.get(editor.getId());
        // 86400000 ms is one day, and integer division rounds down. A date 30 days ahead, read a
        // few milliseconds later, gives 29, so the check accepts 27 to 31 to cover month lengths.
        long days = (reminder.date.getTime() - System.currentTimeMillis()) / 86400000L;
        assertTrue(String.valueOf(days), days >= 27 && days <= 31);
        // Once the reminder is set, the rebuilt row shows it and disables the button; rows are
        // rebuilt on each poll.
        waitFor("the reminder in the list", () -> row(list, 0).findViewById(R.id.reminder_textView) != null
                && !row(list, 0).findViewById(R.id.set_reminder_view).isEnabled());
    }

    @Test
    public void aSaveThatFailsKeepsTheEditorOpen() throws Exception {
        new AppFixture().register("failing@example.org", "Secret1");
        String id = AppFixture.activity("Kept");
        // The editor is built straight from an intent that carries the activity id, without going
        // through the dashboard.
        NewEditCPDActivity editor = Robolectric.buildActivity(NewEditCPDActivity.class,
                new Intent(AppFixture.context(), NewEditCPDActivity.class).putExtra("cpd_id", id)).setup().get();
        waitFor("the editor", editor::hasCpd);
        // The store can't be written: its folder is now a plain file.
        File folder = AppFixture.context().getDir("cpd", 0);
        // Swapping the store folder for a plain file with the same name makes the next write fail;
        // assertTrue checks that the file really replaced the folder.
        AppUtils.deleteRecursively(folder);
        assertTrue(folder.createNewFile());
        type(editor, R.id.subject_field, "Lost");
        editor.findViewById(R.id.save_button).performClick();
        // A failed save shows this toast and leaves the editor open with the typed text.
        waitFor("the failure", () -> "Failed to save activity".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void anEditorForAnActivityThatIsGoneCloses() throws Exception {
        new AppFixture().register("gone@example.org", "Secret1");
        // An id with no stored activity makes the editor close itself without ever loading an
        // activity.
        NewEditCPDActivity editor = Robolectric.buildActivity(NewEditCPDActivity.class,
                new Intent(AppFixture.context(), NewEditCPDActivity.class).putExtra("cpd_id", "no-such-activity")).setup().get();
        waitFor("the editor to close", editor::isFinishing);
        assertFalse(editor.hasCpd());
    }

    /** The filter dialog, opened by the left button of My activities' recorder bar. */
    private static View filter(MainActivity main) {
        // Searching from the My activities fragment's own view finds its left button rather than
        // another view with the same id.
        main.getSupportFragmentManager().findFragmentByTag("myCPD").getView().findViewById(R.id.left_button).performClick();
        // The dialog fragment is attached before its view is created, so the wait covers both.
        waitFor("the filter dialog", () -> main.getSupportFragmentManager().findFragmentByTag("filter_fragment") != null
                && main.getSupportFragmentManager().findFragmentByTag("filter_fragment").getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag("filter_fragment").getView();
    }
}
