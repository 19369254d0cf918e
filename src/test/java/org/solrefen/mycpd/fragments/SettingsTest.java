/*
 * Exercises the settings screens end to end against the portal that AppFixture runs. settings
 * opens MainActivity on the Settings item, and tab opens one settings page, coping with phone
 * layouts where a page replaces the tab list. The tests then type into fields, click buttons, and
 * wait for toasts, portal state or stored values. They cover changing the email and password, the
 * email notification switch, cancelling a reminder, locking a custom tag, deleting all activities,
 * target credits and appraisal dates.
 */
package org.solrefen.mycpd.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.solrefen.mycpd.AppFixture.cpd;
import static org.solrefen.mycpd.AppFixture.waitFor;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import org.solrefen.mycpd.AppFixture;
import org.solrefen.mycpd.MainActivity;
import org.solrefen.mycpd.R;
import org.solrefen.mycpd.models.Reminder;
import org.solrefen.mycpd.navigation.NavDrawerAdapter;
import org.solrefen.mycpd.network.ApiException;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.ReminderEditor;
import org.solrefen.mycpd.rules.api.Tag;

import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static MainActivity settings() {
        return settings(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /**
     * Taking a controller lets a caller keep it and later pause, stop and destroy the activity.
     * The wait on change_password ensures the settings screen is attached before any tab is looked
     * up.
     */
    private static MainActivity settings(ActivityController<MainActivity> controller) {
        MainActivity main = controller.get();
        main.onNavigationItemSelected(NavDrawerAdapter.NavItem.Settings);
        waitFor("the settings", () -> main.findViewById(R.id.change_password) != null);
        return main;
    }

    /** Opens a settings tab and returns its page. */
    private static Fragment tab(MainActivity main, int tabId, final int pageViewId) {
        // On a phone a page replaces the list, and Back brings the list back.
        if (main.findViewById(tabId) == null) main.onBackPressed();
        main.findViewById(tabId).performClick();
        waitFor("the page", () -> main.findViewById(pageViewId) != null);
        // The page is the fragment tagged SettingsFragment inside the child manager of the outer
        // fragment with that same tag, so the one tag is looked up on two different managers.
        Fragment container = main.getSupportFragmentManager().findFragmentByTag("SettingsFragment");
        return container.getChildFragmentManager().findFragmentByTag("SettingsFragment");
    }

    private static void type(MainActivity main, int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    private static void waitForToast(String text) {
        // Only the most recent toast is compared, so the wait ends once a toast with exactly this
        // text is the latest one shown.
        waitFor("the toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theEmailAndPasswordChangeAndTheNewOnesLogIn() throws Exception {
        AppFixture app = new AppFixture();
        app.register("old@example.org", "Secret1");
        MainActivity main = settings();

        tab(main, R.id.change_email, R.id.email_address_field);
        type(main, R.id.email_address_field, "new@example.org");
        type(main, R.id.password_field, "Secret1");
        main.findViewById(R.id.done_button).performClick();
        waitForToast("Email updated");

        // The screen is closed before a second change is answered.
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        main = settings(closed);
        tab(main, R.id.change_email, R.id.email_address_field);
        type(main, R.id.email_address_field, "newer@example.org");
        type(main, R.id.password_field, "Secret1");
        main.findViewById(R.id.done_button).performClick();
        // The activity is destroyed right after Done is clicked. The email change must still
        // complete and reach the login manager with no screen left to receive the answer.
        closed.pause().stop().destroy();
        waitFor("the second change", () -> "newer@example.org".equals(cpd().getLoginManager().getEmail()));
        // Idling the main looper runs any callbacks posted for the destroyed screen before a new
        // settings screen is built.
        ShadowLooper.idleMainLooper();
        main = settings();

        tab(main, R.id.change_password, R.id.current_password);
        type(main, R.id.current_password, "Secret1");
        type(main, R.id.new_password, "Better22");
        type(main, R.id.confirm_password, "Better22");
        main.findViewById(R.id.done_button).performClick();
        waitForToast("Password updated");

        AppFixture.logOut();
        // Logging in with the second email and the new password must give "in", so both changes
        // are in effect on the portal.
        assertEquals("in", AppFixture.logIn("newer@example.org", "Better22"));
    }

    @Test
    public void theEmailSettingAndACancelledReminderReachThePortal() throws Exception {
        AppFixture app = new AppFixture();
        app.register("notify@example.org", "Secret1");
        PortalServer.User user = app.portal.user("notify@example.org");
        String id = AppFixture.activity("Reminded activity");
        final Reminder[] set = new Reminder[1];
        // The editor is checked out for the saved activity and released only after the reminder
        // has been saved, so checkout and release stay paired around the change.
        ReminderEditor editor = AppFixture.checkout(cpd().getActivities().getItemByName(id));
        // 86400000 ms is 24 × 60 × 60 × 1000, so the reminder falls one day after now.
        editor.addReminder(new Date(System.currentTimeMillis() + 86400000L), "Reflect",
                new ReminderEditor.SaveListener() {
                    @Override
                    public void onReminderSaved(ReminderData data, Reminder reminder) {
                        set[0] = reminder;
                    }

                    @Override
                    public void onReminderFailed(ApiException.ErrorType error) {
                        throw new AssertionError(error);
                    }
                });
        // The wait needs both the local save callback and the portal's record keyed by this
        // activity id.
        waitFor("the reminder", () -> set[0] != null && user.reminders.containsKey(id));
        editor.release();
        MainActivity main = settings();

        tab(main, R.id.notifications, R.id.toggle_email);
        CheckBox toggle = (CheckBox) main.findViewById(R.id.toggle_email);
        // The checkbox is polled until it is both enabled and checked, which means the loaded
        // setting has email notifications on before the click turns them off.
        waitFor("the setting loaded", () -> toggle.isEnabled() && toggle.isChecked());
        toggle.performClick();
        waitForToast("Email notifications disabled");
        assertFalse(user.sendEmails);

        RemindersFragment reminders = (RemindersFragment) tab(main, R.id.reminders, android.R.id.list);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Both the adapter count and the laid-out child count must be 1, because getChildAt(0)
        // returns a row only once the list has laid it out.
        waitFor("the reminder listed", () -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        // No long-press menu is opened. Instead, the row is clicked and the cancel item is handed
        // straight to onContextItemSelected through a RoboMenuItem.
        reminders.onContextItemSelected(new RoboMenuItem(R.id.action_cancel_reminder));
        waitForToast("Reminder cancelled");
        assertFalse(user.reminders.containsKey(id));
    }

    @Test
    public void aHiddenTagLeavesTheTagListAndDeleteEmptiesTheActivities() throws Exception {
        new AppFixture().register("tidy@example.org", "Secret1");
        ReminderEditor editor = AppFixture.newActivity();
        editor.setTitle("Tagged");
        editor.addCustomTags(new String[]{"Mine"});
        AppFixture.save(editor);
        AppFixture.reloaded(editor.getId(), "Tagged");
        AppFixture.activity("Untagged");
        MainActivity main = settings();

        tab(main, R.id.manage_tags, R.id.lock_button);
        final View[] mine = new View[1];
        // Tags load asynchronously, so each poll rescans custom_tags until a child reads Mine.
        // Every child is cast to TextView.
        waitFor("the tag", () -> {
            ViewGroup tags = (ViewGroup) main.findViewById(R.id.custom_tags);
            for (int i = 0; i < tags.getChildCount(); i++) {
                if ("Mine".equals(((TextView) tags.getChildAt(i)).getText().toString())) mine[0] = tags.getChildAt(i);
            }
            return mine[0] != null;
        });
        mine[0].performClick();
        main.findViewById(R.id.lock_button).performClick();
        waitForToast("Tags locked");
        // Clicking Mine selects it and locking hides it, so afterwards findTags for the custom
        // kind, with false as its second argument, returns no tags.
        assertEquals(0, cpd().getTags().findTags(Tag.TagKind.Custom, false).length);

        tab(main, R.id.delete_cpd, R.id.footer_button);
        main.findViewById(R.id.footer_button).performClick();
        waitFor("the confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Delete activities".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        // In this dialog the negative button carries out the delete, as the wait for an empty
        // activity list shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor("no activities left", () -> cpd().getActivities().size() == 0);
    }

    @Test
    public void targetCreditsAndAppraisalDatesAreSavedAndShown() throws Exception {
        AppFixture app = new AppFixture();
        app.register("targets@example.org", "Secret1");
        MainActivity main = settings();

        main.findViewById(R.id.credits_target).performClick();
        waitFor("the credits dialog", () -> main.getSupportFragmentManager().findFragmentByTag("setTargetCreditsDialogFragment") != null);
        DialogFragment credits = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("setTargetCreditsDialogFragment");
        ((EditText) credits.getDialog().findViewById(R.id.target_credits)).setText("40");
        ((AlertDialog) credits.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the credits shown", () -> "40".equals(((TextView) main.findViewById(R.id.credits_value)).getText().toString()));
        PortalServer.User user = app.portal.user("targets@example.org");
        // flushSync sends the pending upload; the test then polls the portal's files until
        // target.credits appears.
        cpd().flushSync();
        waitFor("the credits on the portal", () -> user.files.containsKey("target.credits"));
        // The stored content must be exactly this JSON, with the number unquoted.
        assertEquals("{\"target_credits\":40}", new String(user.files.get("target.credits").content, StandardCharsets.UTF_8));
        // An empty entry is dropped.
        main.findViewById(R.id.credits_target).performClick();
        // The earlier dialog fragment can still be found under the same tag, so the wait is for a
        // different instance rather than any non-null one.
        waitFor("the credits dialog again", () -> main.getSupportFragmentManager().findFragmentByTag("setTargetCreditsDialogFragment") != credits);
        DialogFragment again = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("setTargetCreditsDialogFragment");
        ((EditText) again.getDialog().findViewById(R.id.target_credits)).setText("");
        ((AlertDialog) again.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // There is nothing visible to wait for, so the main looper is idled to run any work from
        // the empty entry before the stored target is checked against 40.
        ShadowLooper.idleMainLooper();
        assertEquals(40, cpd().getTargetCredits().getTargetCredits());

        main.findViewById(R.id.set_appraisal_dates).performClick();
        waitFor("the appraisal dialog", () -> main.getSupportFragmentManager().findFragmentByTag("ManageAppraisalDialog") != null);
        DialogFragment appraisal = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("ManageAppraisalDialog");
        EditText last = (EditText) appraisal.getView().findViewById(R.id.last_appraisal_field);
        last.performClick();
        waitFor("the picker", () -> main.getSupportFragmentManager().findFragmentByTag("LastAppraisal") != null);
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("LastAppraisal")).getDialog();
        // DatePicker months are zero-based, so 0 is January, which matches the getMonth check of 0
        // below.
        picker.getDatePicker().updateDate(2026, 0, 15);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        waitFor("the date shown", () -> last.getText().toString().contains("2026"));
        Date saved = cpd().getAppraisal().getLastAppraisal();
        // Date.getYear counts from 1900, so the expected value subtracts 1900 from the picked
        // year.
        assertEquals(2026 - 1900, saved.getYear());
        assertEquals(0, saved.getMonth());
        // Only the last appraisal was set, so the next one stays null, and the status is the
        // in-the-past string formatted with the text shown in the field.
        assertNull(cpd().getAppraisal().getNextAppraisal());
        assertTrue(main.getString(R.string.appraisal_in_past, last.getText()).equals(cpd().getAppraisal().getStatusText()));
    }
}
