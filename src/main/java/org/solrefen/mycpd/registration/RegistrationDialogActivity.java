/*
 * Runs the registration steps: a RegistrationFragment form, then CareerQuestionsFragment, then a
 * headless RegistrationRequestFragment that sends the request and reports back. onRegister keeps
 * the email, password and terms version and shows the career questions on the back stack.
 * onCareerQuestionsDone displays a progress dialog that blocks Back and submits through the
 * request fragment. onSuccess and onError dismiss that dialog by its tag and reset
 * registrationInProgress. Success finishes with RESULT_OK, and failure shows an alert.
 */
package org.solrefen.mycpd.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.utils.AppUtils;
import org.solrefen.mycpd.utils.AuthNavigation;

/**
 * This activity contains the registration form
 */
public class RegistrationDialogActivity extends Activity implements CareerQuestionsFragment.CareerQuestionsListener,
        RegistrationFragment.RegistrationFragmentListener, RegistrationRequestFragment.RegistrationRequestListener {

    /**
     * Set by onRegister. They are null on first creation, when they are handed to
     * RegistrationFragment.newInstance.
     */
    String email;
    String password;
    /**
     * These start at -1, meaning no spinner preselection in CareerQuestionsFragment.
     */
    int careerStageIndex = -1;
    int degreeYearIndex = -1;
    private String termsVersion;
    /**
     * Exposed through isRegistrationInProgress and restored after recreation.
     */
    private boolean registrationInProgress = false;

    /**
     * Sets the flag again when the request fragment found by tag reports that its request is still
     * running.
     */
    private void restoreRegistrationState() {
        RegistrationRequestFragment registrationRequest = (RegistrationRequestFragment) getFragmentManager()
                .findFragmentByTag("registrationRequest");

        if (registrationRequest != null) {
            if (registrationRequest.isRequestInProgress()) {
                registrationInProgress = true;
            }
        }
    }

    private void returnToRegistrationForm() {
        AppUtils.hideKeyboard(this);
        // This undoes the replace made in showCareerQuestions, so the form reappears.
        getFragmentManager().popBackStack();
    }

    private void showCareerQuestions() {
        AppUtils.hideKeyboard(this);
        // This fragment is not retained, so after recreation it is rebuilt from its arguments.
        CareerQuestionsFragment careerQuestions = CareerQuestionsFragment.newInstance(careerStageIndex, degreeYearIndex);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
        transaction.replace(
                R.id.reg_container,
                careerQuestions,
                "careerQuestions");
        // The back-stack entry lets Back return to the form.
        transaction.addToBackStack("careerQuestions");
        transaction.commit();
    }

    @Override
    public void onCareerQuestionsBack() {
        returnToRegistrationForm();
    }


    @Override
    public void onError(int errorCode) {
        RegistrationFailedDialog dialog = new RegistrationFailedDialog();
        getFragmentManager().beginTransaction()
                .add(dialog, "registrationFailedDialog").commitAllowingStateLoss();
        DialogFragment progressDialog = (DialogFragment) getFragmentManager()
                .findFragmentByTag("regProgressDialog");
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }
        registrationInProgress = false;
    }

    @Override
    public void onCareerQuestionsDone(int careerStageIndex,
                                      String careerStageName,
                                      int degreeYearIndex,
                                      String degreeYearName) {
        // The flag is raised first, so checks made during the submission see it.
        registrationInProgress = true;
        FragmentManager mFragmentManager = getFragmentManager();
        RegistrationProgressDialog progressDialog = new RegistrationProgressDialog();
        progressDialog.show(mFragmentManager, "regProgressDialog");
        RegistrationRequestFragment registrationRequest = (RegistrationRequestFragment) mFragmentManager
                .findFragmentByTag("registrationRequest");

        if (registrationRequest == null) {
            registrationRequest = new RegistrationRequestFragment();
            mFragmentManager.beginTransaction()
                    .add(registrationRequest, "registrationRequest").commit();
            // The pending add runs now, so the new fragment is attached before it is used.
            mFragmentManager.executePendingTransactions();
        }
        // The chosen labels, not the positions, are sent along with the stored form values.
        registrationRequest.submitRegistration(email, password, termsVersion, careerStageName, degreeYearName);
    }

    @Override
    public void onRegister(String email, String password, String termsVersion) {
        this.email = email;
        this.password = password;
        this.termsVersion = termsVersion;
        showCareerQuestions();
    }

    @Override
    public void onSuccess() {
        DialogFragment progressDialog = (DialogFragment) getFragmentManager()
                .findFragmentByTag("regProgressDialog");
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
        }
        registrationInProgress = false;
        // The result carries the launching intent back as data.
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    @Override
    public boolean isRegistrationInProgress() {
        return registrationInProgress;
    }

    @Override
    public void onLogin() {
        // Opens the login screen and closes registration.
        AuthNavigation.showLogin(this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        // Only a fresh start adds the form. Otherwise the form values and the in-progress flag
        // come back from the bundle.
        if (savedInstanceState == null) {
            RegistrationFragment registration = RegistrationFragment.newInstance(email, password);
            registration.setRetainInstance(true);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
            transaction.add(R.id.reg_container, registration, "registrationFragment");
            transaction.commit();
        } else {
            email = savedInstanceState.getString("email");
            password = savedInstanceState.getString("password");
            termsVersion = savedInstanceState.getString("termsVersion");
            restoreRegistrationState();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The details from the form are kept for the career questions' submission.
        outState.putString("email", email);
        outState.putString("password", password);
        outState.putString("termsVersion", termsVersion);
    }

    public static class RegistrationProgressDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.registering));
            progressDialog.setIndeterminate(true);
            // The dialog stays up against touches outside it, and Back is swallowed by onKey.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
            return progressDialog;
        }
    }

    public static class RegistrationFailedDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.registration_failed_message)
                    .setTitle(R.string.registration_failed_title)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Dismisses the alert and leaves the activity where it was.
                            dismiss();
                        }
                    });
            return builder.create();
        }
    }
}
