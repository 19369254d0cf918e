/*
 * Tests the login and registration screens against the portal that AppFixture controls. logIn
 * fills a new LoginActivity and taps Log in. dialog waits for a platform DialogFragment by tag,
 * and waitForResult waits for the activity to finish and checks its result code. The tests cover
 * accepting terms at login, refused and offline logins, a password reset request, registration
 * across rotations with a weak password, and a portal session that ends while the dashboard is
 * open.
 */
package org.solrefen.mycpd.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.solrefen.mycpd.AppFixture.context;
import static org.solrefen.mycpd.AppFixture.cpd;
import static org.solrefen.mycpd.AppFixture.logOut;
import static org.solrefen.mycpd.AppFixture.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import org.solrefen.mycpd.AppFixture;
import org.solrefen.mycpd.MainActivity;
import org.solrefen.mycpd.R;
import org.solrefen.mycpd.fragments.TermsDialogFragment;
import org.solrefen.mycpd.registration.CareerQuestionsFragment;
import org.solrefen.mycpd.registration.RegistrationActivity;
import org.solrefen.mycpd.utils.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /** Types the credentials into a new LoginActivity and taps Log in. */
    private static LoginActivity logIn(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.login_button).performClick();
        return activity;
    }

    /**
     * These screens use the platform fragment manager rather than the support one, so the lookup
     * and the cast use android.app types.
     */
    private static DialogFragment dialog(Activity activity, String tag) {
        waitFor("the dialog " + tag, () -> activity.getFragmentManager().findFragmentByTag(tag) != null);
        return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
    }

    private static void waitForResult(Activity activity, int code) {
        // isFinishing becomes true once the activity calls finish, and only then is the result
        // code read.
        waitFor("the result", () -> activity.isFinishing());
        assertEquals(code, shadowOf(activity).getResultCode());
    }

    @Test
    public void logInAcceptingTheTermsAndARefusedPassword() throws Exception {
        AppFixture app = new AppFixture();
        app.register("login@example.org", "Secret1");
        logOut();
        // The terms accepted at registration are an older version than the stand-in's.
        AppUtils.getDefaultPrefs(context()).edit().putString("lastAcceptedTermsVersion", "2").apply();

        // A wrong password must bring up loginFailedDialog and leave the login manager logged out.
        LoginActivity refused = logIn("login@example.org", "Wrong99");
        assertNotNull(dialog(refused, "loginFailedDialog"));
        assertFalse(cpd().getLoginManager().isLoggedIn());

        LoginActivity activity = logIn("login@example.org", "Secret1");
        // The stored accepted version is older, so a correct login shows the terms dialog before
        // finishing. Accepting it records version "3" for this user's portal id.
        dialog(activity, "TermsDialog").getView().findViewById(R.id.accept_button).performClick();
        waitForResult(activity, Activity.RESULT_OK);
        assertTrue(cpd().getLoginManager().isLoggedIn());
        assertTrue(cpd().getLoginManager().isTermsAccepted(app.portal.user("login@example.org").id, "3"));
    }

    @Test
    public void offlineLoginOnlyForTheLastUserWithinThirtyDaysWithTheRightPassword() throws Exception {
        AppFixture app = new AppFixture();
        app.register("offline@example.org", "Secret1");
        logOut();
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network and the portal stopped, every login after this point goes down
        // the offline path.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.portal.stop();

        assertNotNull(dialog(logIn("offline@example.org", "Wrong99"), "loginFailedDialog"));
        // Offline login is refused for a wrong password, and also for any email other than the
        // last user's.
        assertNotNull(dialog(logIn("someone@example.org", "Secret1"), "loginFailedDialog"));

        // The offline offer restored after a rotation only closes.
        ActivityController<LoginActivity> rotated = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) rotated.get().findViewById(R.id.username)).setText("offline@example.org");
        ((EditText) rotated.get().findViewById(R.id.password)).setText("Secret1");
        rotated.get().findViewById(R.id.login_button).performClick();
        dialog(rotated.get(), "offlineLoginDialog");
        // The offline offer is shown, and then the activity is recreated. Pressing the positive
        // button on the restored dialog must only close it, so after the looper runs the user is
        // still logged out.
        rotated.recreate();
        ((AlertDialog) dialog(rotated.get(), "offlineLoginDialog").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(cpd().getLoginManager().isLoggedIn());

        // The email differs from the registered one only in letter case and is still accepted.
        // Success leaves no token, because the portal was never reached.
        LoginActivity activity = logIn("Offline@Example.org", "Secret1");
        ((AlertDialog) dialog(activity, "offlineLoginDialog").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForResult(activity, Activity.RESULT_OK);
        assertTrue(cpd().getLoginManager().isTokenMissing());
        logOut();

        // 31 × 24 × 60 × 60 × 1000 = 2,678,400,000 ms, which is more than an int holds, so the
        // leading 31L keeps the product long. Moving the last login that far back puts it past the
        // thirty days.
        long thirtyOneDays = 31L * 24 * 60 * 60 * 1000;
        AppUtils.getDefaultPrefs(context()).edit().putLong("DateLastLoggedIn", System.currentTimeMillis() - thirtyOneDays).apply();
        assertNotNull(dialog(logIn("offline@example.org", "Secret1"), "loginFailedDialog"));
    }

    @Test
    public void aForgottenPasswordRequestReachesThePortal() throws Exception {
        AppFixture app = new AppFixture();
        app.register("forgot@example.org", "Secret1");
        logOut();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText("forgot@example.org");
        activity.findViewById(R.id.forgotten_password).performClick();
        ((AlertDialog) dialog(activity, "forgottenPasswordDialog").getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Exactly one reset request is expected, recorded as a string that starts with the email
        // and a space.
        waitFor("the reset request", () -> app.portal.state.passwordResets.size() == 1);
        assertTrue(app.portal.state.passwordResets.get(0).startsWith("forgot@example.org "));
    }

    @Test
    public void registrationRefusesAWeakPasswordThenCreatesTheAccount() throws Exception {
        AppFixture app = new AppFixture();
        ActivityController<RegistrationActivity> controller = Robolectric.buildActivity(RegistrationActivity.class).setup();
        // Ticking the box opens the terms once, and they arrive after a rotation.
        controller.get().findViewById(R.id.terms_checkbox).performClick();
        // Pending transactions are executed so the fetch dialog is present before counting. A
        // count of exactly one shows the checkbox opened the terms once, and after recreate the
        // terms dialog must reach the new instance.
        controller.get().getFragmentManager().executePendingTransactions();
        assertEquals(1, controller.get().getFragmentManager().getFragments().stream().filter(f -> f instanceof TermsDialogFragment.FetchTermsDialog).count());
        controller.recreate();
        RegistrationActivity activity = controller.get();
        dialog(activity, "TermsDialog").getView().findViewById(R.id.accept_button).performClick();
        ((EditText) activity.findViewById(R.id.email_address_field)).setText("new@example.org");
        ((EditText) activity.findViewById(R.id.password_field)).setText("weak");
        ((EditText) activity.findViewById(R.id.password_verification_field)).setText("weak");
        activity.findViewById(R.id.register_button).performClick();
        // Matching but weak passwords are refused with passwordValidationDialog, and the same
        // activity stays open for the second attempt.
        assertNotNull(dialog(activity, "passwordValidationDialog"));

        ((EditText) activity.findViewById(R.id.password_field)).setText("Strong1");
        ((EditText) activity.findViewById(R.id.password_verification_field)).setText("Strong1");
        activity.findViewById(R.id.register_button).performClick();
        waitFor("the career questions", () -> activity.findViewById(R.id.career_stage_dropdown) != null);
        // The details survive a rotation.
        controller.recreate();
        RegistrationActivity rotated = controller.get();
        waitFor("the career questions again", () -> rotated.findViewById(R.id.career_stage_dropdown) != null);
        ((Spinner) rotated.findViewById(R.id.career_stage_dropdown)).setSelection(2);
        ((Spinner) rotated.findViewById(R.id.degree_year_spinner)).setSelection(5);
        // Choosing a career stage and a degree year enables Done. The wait covers that enabling
        // happening after the selections are handled.
        waitFor("Done enabled", () -> rotated.findViewById(R.id.done_button).isEnabled());
        rotated.findViewById(R.id.done_button).performClick();

        waitForResult(rotated, Activity.RESULT_OK);
        assertNotNull(app.portal.user("new@example.org"));
        assertTrue(cpd().getLoginManager().isLoggedIn());

        // The questions open on the choices they are given.
        RegistrationActivity host = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        host.getFragmentManager().beginTransaction().replace(R.id.reg_container, CareerQuestionsFragment.newInstance(1, 3)).commit();
        host.getFragmentManager().executePendingTransactions();
        // A fresh host shows CareerQuestionsFragment built with 1 and 3, and its degree year
        // spinner must open at position 3.
        assertEquals(3, ((Spinner) host.findViewById(R.id.degree_year_spinner)).getSelectedItemPosition());
    }

    @Test
    public void anEndedSessionReturnsToTheDashboardSignedOut() throws Exception {
        AppFixture app = new AppFixture();
        app.register("expiry@example.org", "Secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.showMyActivitiesFromMenu();
        waitFor("My activities", () -> main.getSupportFragmentManager().findFragmentByTag("myCPD") != null);

        // The sessions are cleared inside a block synchronized on the portal, so the clear cannot
        // interleave with other code holding that lock. The flushed sync then runs without a valid
        // session.
        synchronized (app.portal) {
            app.portal.state.sessions.clear();
        }
        cpd().flushSync();
        waitFor("the logout", () -> !cpd().getLoginManager().isLoggedIn());
        // The logout starts MainActivity again with SessionExpiry set to true, and the stored
        // email is cleared.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("SessionExpiry", false));
        assertNull(cpd().getLoginManager().getEmail());
    }
}
