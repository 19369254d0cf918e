/*
 * Lets the user change their password by entering the current one plus a new one typed twice. A
 * TextWatcher on the new and confirm fields enables the done button only when the new password is
 * non-empty and both entries match. On tap, the new password must pass AppUtils.isStrongPassword,
 * or a validation dialog is shown and nothing is sent. Otherwise the keyboard is hidden, a
 * progress dialog tagged "ProgressDialog" is shown and the login manager is called. Its callback
 * toasts the outcome, dismisses the dialog by tag and clears all three fields.
 */
package org.solrefen.mycpd.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.network.ApiException;
import org.solrefen.mycpd.network.ResultCallback;
import org.solrefen.mycpd.registration.RegistrationFragment;
import org.solrefen.mycpd.utils.AppUtils;

public class ChangePasswordFragment extends Fragment {
    private Button doneButton;
    private EditText currentPasswordField;
    private EditText newPasswordField;
    private EditText confirmPasswordField;
    /**
     * This watcher is registered only on the new and confirm fields. Editing the current-password
     * field therefore never changes the button state.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateDoneButtonState();
        }
    };

    private void updatePassword(String currentPassword, String newPassword) {
        // The strength check runs before any dialog or network call. A weak password shows the
        // validation dialog and returns, leaving the fields as typed so the user can correct them.
        if (!AppUtils.isStrongPassword(newPassword)) {
            RegistrationFragment.PasswordValidationDialog dialog = new RegistrationFragment.PasswordValidationDialog();
            dialog.show(getActivity().getFragmentManager(), "InvalidPasswordDialog");
            return;
        }

        showProgressDialog();
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(doneButton.getWindowToken(), 0);

        CpdManager cpdManager = CpdManager.getInstance(getActivity());

        // changePassword takes the new password first and the current one second, the reverse of
        // this method's parameters.
        cpdManager.getLoginManager().changePassword(newPassword, currentPassword, new ResultCallback<Boolean>() {
            @Override
            public void onError(ApiException.ErrorType errorType) {
                // This guard skips all UI work when the fragment is no longer attached, since
                // getActivity() is null then.
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "Failed to update password", Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
                clearFields();
            }

            @Override
            public void onSuccess(Boolean success) {
                if (getActivity() == null) return;
                int toastLength = Toast.LENGTH_SHORT;
                String message;

                // A false result means the server rejected the current password. Both outcomes use
                // the short toast.
                if (success) {
                    message = "Password updated";
                } else {
                    message = "Incorrect password";
                }

                Toast.makeText(getActivity(), message, toastLength).show();

                dismissProgressDialog();
                clearFields();
            }
        });
    }

    private String getCurrentPassword() {
        return currentPasswordField.getText().toString();
    }

    private String getNewPassword() {
        return newPasswordField.getText().toString();
    }

    private String getConfirmPassword() {
        return confirmPasswordField.getText().toString();
    }

    /**
     * Enabled only when the new password is non-empty and equals the confirmation exactly.
     * "abc"/"abc" enables the button; "abc"/"abd" or an empty new password disables it. The
     * current password is not checked here.
     */
    private void updateDoneButtonState() {
        String newPassword = getNewPassword();
        String confirmPassword = getConfirmPassword();

        doneButton.setEnabled((newPassword.length() > 0 && newPassword.equals(confirmPassword)));
    }

    public static ChangePasswordFragment newInstance() {
        ChangePasswordFragment fragment = new ChangePasswordFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        currentPasswordField = (EditText) view.findViewById(R.id.current_password);

        newPasswordField = (EditText) view.findViewById(R.id.new_password);
        newPasswordField.addTextChangedListener(textWatcher);

        confirmPasswordField = (EditText) view.findViewById(R.id.confirm_password);
        confirmPasswordField.addTextChangedListener(textWatcher);

        doneButton = (Button) view.findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentPassword = getCurrentPassword();
                String newPassword = getNewPassword();
                updatePassword(currentPassword, newPassword);
            }
        });

        // This sets the initial state, because the watcher only reacts to later edits.
        updateDoneButtonState();
    }

    public void showProgressDialog() {
        PasswordProgressDialog dialogFragment = new PasswordProgressDialog();
        dialogFragment.show(getActivity().getSupportFragmentManager(), "ProgressDialog");
    }

    public void dismissProgressDialog() {
        // The lookup uses the same tag as showProgressDialog. A null result means the dialog was
        // already cancelled with back.
        DialogFragment fragmentDialog = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ProgressDialog");
        if (fragmentDialog != null) {
            fragmentDialog.dismissAllowingStateLoss();
        }
    }

    public void clearFields() {
        currentPasswordField.setText(null);
        newPasswordField.setText(null);
        confirmPasswordField.setText(null);
        // Focus returns to the current-password field after clearing, so the user can retry from
        // the first field.
        currentPasswordField.requestFocus();
    }

    public static class PasswordProgressDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Updating password");
            dialog.setIndeterminate(true);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }
}
