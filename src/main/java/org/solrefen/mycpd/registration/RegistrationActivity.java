/*
 * Hosts the registration flow: the RegistrationFragment form, then CareerQuestionsFragment, then a
 * headless RegistrationRequestFragment that submits the account request and calls back. onRegister
 * stores the email, password and terms version and pushes the career questions onto the back
 * stack. onCareerQuestionsDone shows a progress dialog that cannot be cancelled and submits
 * through the request fragment. onSuccess and onError find that dialog by tag, dismiss it and
 * clear registrationInProgress. The form values survive recreation in the saved state bundle.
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
public class RegistrationActivity extends Activity implements CareerQuestionsFragment.CareerQuestionsListener,
        RegistrationFragment.RegistrationFragmentListener, RegistrationRequestFragment.RegistrationRequestListener {

    /**
     * Filled by onRegister. On first creation they are still null when passed to
     * RegistrationFragment.newInstance.
     */
    String email;
    String password;
    /**
     * -1 tells CareerQuestionsFragment to leave its spinners unselected.
     */
    int careerStageIndex = -1;
    int degreeYearIndex = -1;
    private String termsVersion;
    /**
     * Reported to the fragments through isRegistrationInProgress.
     */
    private boolean registrationInProgress = false;

    /**
     * After recreation, the request fragment is found by tag, and the flag is set again if its
     * request is still running.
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
        // This pops the back-stack entry that showCareerQuestions added, which brings the form
        // back.
        getFragmentManager().popBackStack();
    }

    private void showCareerQuestions() {
        AppUtils.hideKeyboard(this);
        CareerQuestionsFragment careerQuestions = CareerQuestionsFragment.newInstance(careerStageIndex, degreeYearIndex);
        // The fragment is retained, so its instance survives configuration changes.
        careerQuestions.setRetainInstance(true);
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_ENTER_MASK);
        transaction.replace(
                R.id.reg_container,
                careerQuestions,
                "careerQuestions");
        // Adding to the back stack lets Back and onCareerQuestionsBack return to the form.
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
        // The flag is set before the dialog and the request, so a query made during submission
        // already sees it.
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
            // Executing the pending add attaches the new fragment before submitRegistration is
            // called on it.
            mFragmentManager.executePendingTransactions();
        }
        // The spinner labels are submitted, together with the stored form values.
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
        // The launching intent is returned as the result data.
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    @Override
    public boolean isRegistrationInProgress() {
        return registrationInProgress;
    }

    @Override
    public void onLogin() {
        AuthNavigation.showLogin(this);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);

        // A fresh start adds the form. A restart instead reloads the form values and the
        // in-progress flag, and the FragmentManager restores the fragments itself.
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
            // The dialog cannot be cancelled by touch or Back, and onKey consumes the Back key.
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
                            // OK only dismisses the alert, so the user stays on the current
                            // screen.
                            dismiss();
                        }
                    });
            return builder.create();
        }
    }
}
