/*
 * Lets the user change their account email by entering a new address and their password, then
 * sending both through the login manager from CpdManager. A shared TextWatcher keeps the done
 * button enabled only while both fields are non-empty. Tapping done hides the keyboard, shows an
 * indeterminate progress dialog under the "ProgressDialog" tag and starts the request. The
 * ResultCallback then shows a toast, dismisses that dialog by the same tag and clears both fields.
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

public class ChangeEmailFragment extends Fragment {
    private Button doneButton;
    private EditText emailField;
    private EditText passwordField;
    /**
     * Attached to both input fields, so any edit in either one re-checks whether the done button
     * may be enabled.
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

    /**
     * The parameters arrive as (password, email), but they are passed on in the opposite order
     * below. The progress dialog is shown and the keyboard hidden before the request starts, so
     * the user sees feedback at once.
     */
    private void updateEmail(String password, String email) {

        showProgressDialog();
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(doneButton.getWindowToken(), 0);

        CpdManager cpdManager = CpdManager.getInstance(getActivity());

        cpdManager.getLoginManager().changeEmail(email, password, new ResultCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean success) {
                // The callback can arrive after the fragment has left its activity. getActivity()
                // is then null, so it returns before touching Toast or the fragment manager.
                if (getActivity() == null) return;
                int toastLength = Toast.LENGTH_SHORT;
                String message;
                // A false result is a rejection rather than a network failure. It gets the longer
                // toast because the message covers two possible causes.
                if (success) {
                    message = "Email updated";
                } else {
                    message = "Incorrect password or email already in use";
                    toastLength = Toast.LENGTH_LONG;
                }

                Toast.makeText(getActivity(), message, toastLength).show();

                dismissProgressDialog();
                // Clearing both fields fires the TextWatcher, which disables the done button until
                // both fields are filled in again.
                clearFields();
            }

            @Override
            public void onError(ApiException.ErrorType errorType) {
                if (getActivity() == null) return;
                Toast.makeText(getActivity(), "Failed to update email", Toast.LENGTH_SHORT).show();
                dismissProgressDialog();
                clearFields();
            }
        });
    }

    private String getEmail() {
        return emailField.getText().toString();
    }

    private String getPassword() {
        return passwordField.getText().toString();
    }

    /**
     * The button is enabled only when both strings are non-empty. For example, email "a@b" with an
     * empty password leaves it disabled.
     */
    private void updateDoneButtonState() {
        String email = getEmail();
        String password = getPassword();
        doneButton.setEnabled((email.length() > 0 && password.length() > 0));
    }

    public static ChangeEmailFragment newInstance() {
        ChangeEmailFragment fragment = new ChangeEmailFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_email, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        emailField = (EditText) view.findViewById(R.id.email_address_field);
        emailField.addTextChangedListener(textWatcher);

        passwordField = (EditText) view.findViewById(R.id.password_field);
        passwordField.addTextChangedListener(textWatcher);

        doneButton = (Button) view.findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = getEmail();
                String password = getPassword();
                updateEmail(password, email);
            }
        });

        // The watcher fires only on edits, so the starting state is set here. With both fields
        // empty on first display, the button starts disabled.
        updateDoneButtonState();
    }

    public void showProgressDialog() {
        EmailProgressDialog dialogFragment = new EmailProgressDialog();
        dialogFragment.show(getActivity().getSupportFragmentManager(), "ProgressDialog");
    }

    public void dismissProgressDialog() {
        // The dialog is found by the tag used in showProgressDialog. It may be null if the user
        // already cancelled it with back. dismissAllowingStateLoss still works after the activity
        // has saved its state.
        DialogFragment fragmentDialog = (DialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("ProgressDialog");
        if (fragmentDialog != null) {
            fragmentDialog.dismissAllowingStateLoss();
        }
    }

    public void clearFields() {
        passwordField.setText(null);
        emailField.setText(null);
    }

    public static class EmailProgressDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setMessage("Updating email");
            dialog.setIndeterminate(true);
            // Back can cancel the dialog, but touching outside cannot. Cancelling only hides the
            // dialog; the request and its callback still run.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            return dialog;
        }
    }
}
