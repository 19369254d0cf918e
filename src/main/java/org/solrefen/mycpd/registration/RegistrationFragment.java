/*
 * Collects an email, a password with its confirmation and acceptance of the terms, then hands them
 * to the hosting activity through RegistrationFragmentListener. onCreateView binds the views,
 * attachListeners wires them, and updateSubmitState sets the first enabled state. After that,
 * every text edit and checkbox change re-runs the same check. Accepted terms are kept in
 * termsVersion and termsText, which stay null until the terms dialog reports an accept. The
 * listener is set in onAttach and cleared in onDetach. While it reports a registration in
 * progress, the close, login, terms-link and checkbox handlers do nothing.
 */
package org.solrefen.mycpd.registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.fragments.TermsDialogFragment;
import org.solrefen.mycpd.utils.AppUtils;

public class RegistrationFragment extends DialogFragment {
    private EditText emailField;
    private EditText passwordConfirmField;
    private Button registerButton;
    private CheckBox termsCheckbox;
    private TextView termsLink;
    private TextView loginButton;
    private View closeButton;
    private EditText passwordField;

    private RegistrationFragmentListener listener;
    private View nextButton;

    /**
     * Passed back into the terms dialog together with termsText, so reopening after an accept
     * shows the stored terms.
     */
    private String termsVersion;
    private String termsText;

    /**
     * Email and password go into the argument bundle under the keys "email" and "password".
     */
    public static RegistrationFragment newInstance(String email, String password) {
        RegistrationFragment fragment = new RegistrationFragment();
        Bundle args = new Bundle();
        args.putString("email", email);
        args.putString("password", password);
        fragment.setArguments(args);
        return fragment;
    }

    private void attachListeners() {
        // One watcher is shared by all three fields, and only afterTextChanged acts, so any edit
        // in any of them re-runs the validation.
        TextWatcher updateSubmitListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitState();
            }
        };

        emailField.addTextChangedListener(updateSubmitListener);
        passwordField.addTextChangedListener(updateSubmitListener);
        passwordConfirmField.addTextChangedListener(updateSubmitListener);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing is ignored while a registration request is running.
                if (!listener.isRegistrationInProgress())
                    listener.finish();
            }
        });

        // login_button and next_button are null-checked because findViewById returns null when the
        // inflated layout has no view with that id; the other views are used directly.
        if (loginButton != null) {
            loginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!listener.isRegistrationInProgress()) {
                        listener.finish();
                        listener.onLogin();
                    }
                }
            });
        }

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A password that fails the strength check never reaches the listener; an
                // explanation dialog is shown instead. termsVersion stays null until the terms
                // dialog has been accepted.
                if (AppUtils.isStrongPassword(passwordField.getText().toString()))
                    listener.onRegister(emailField.getText().toString(), passwordField.getText().toString(), termsVersion);
                else {
                    // The explanation dialog is added through the activity's fragment manager
                    // under the tag "passwordValidationDialog".
                    PasswordValidationDialog passwordValidationDialog = new PasswordValidationDialog();
                    passwordValidationDialog.show(getActivity().getFragmentManager(), "passwordValidationDialog");
                }
            }
        });

        if(nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the register button, this calls onRegister directly with no
                    // password-strength check.
                    listener.onRegister(emailField.getText().toString(), passwordField.getText().toString(), termsVersion);
                }
            });
        }

        termsCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // While a request is running, a change is neither undone nor revalidated.
                if (!listener.isRegistrationInProgress()) {
                    // Ticking the box by hand before the terms are accepted is undone, and the
                    // terms dialog opens instead, once. The box stays checked only through onAccept.
                    if (isChecked && termsVersion == null) {
                        buttonView.setChecked(false);
                        showTerms();
                    }
                    // When the box is unticked above, setChecked(false) fires this listener again
                    // with isChecked false. That nested call refreshes the state before this outer
                    // call does the same.
                    updateSubmitState();
                }
            }
        });

        termsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!listener.isRegistrationInProgress()) {
                    showTerms();
                }
            }
        });
    }

    /**
     * Enables submission only when the box is ticked, all three fields are non-empty, the password
     * equals its confirmation, and no registration is running. For example, "abc" and "abc "
     * differ, so both buttons stay disabled.
     */
    private void updateSubmitState() {
        boolean valid = true;

        if (!termsCheckbox.isChecked())
            valid = false;

        if (emailField.getText().toString().isEmpty())
            valid = false;

        if (passwordField.getText().toString().isEmpty())
            valid = false;
        if (passwordConfirmField.getText().toString().isEmpty())
            valid = false;

        // The comparison is exact: case and trailing spaces count.
        if (!passwordField.getText().toString().equals(passwordConfirmField.getText().toString()))
            valid = false;

        // The listener is only asked once the form is otherwise valid.
        if (valid && listener.isRegistrationInProgress())
            valid = false;

        registerButton.setEnabled(valid);
        // The next button mirrors the register button's enabled state.
        if(nextButton != null)
            nextButton.setEnabled(valid);
    }

    /**
     * Opens the terms dialog with the terms already fetched, or fetches them first. On accept it
     * keeps them, ticks the box and refreshes the buttons.
     */
    public void showTerms() {
        TermsDialogFragment.showTermsDialog(getActivity(), termsVersion, termsText, new TermsDialogFragment.TermsAcceptListener() {
            @Override
            public void onAccept(String version, String text) {
                // These must be set before setChecked. The checkbox listener unticks the box and
                // reopens this dialog while termsVersion is null.
                termsVersion = version;
                termsText = text;
                termsCheckbox.setChecked(true);
                // Called directly because setChecked(true) fires no change event when the box is
                // already ticked. The checkbox listener also skips validation while a request is
                // running.
                updateSubmitState();
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement RegistrationFragmentListener, otherwise
            // attaching fails with a ClassCastException.
            listener = (RegistrationFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Not attached to the container here, since the fragment framework adds the returned view
        // itself.
        View view = inflater.inflate(R.layout.fragment_registration, container, false);

        emailField = (EditText) view.findViewById(R.id.email_address_field);
        passwordField = (EditText) view.findViewById(R.id.password_field);
        passwordConfirmField = (EditText) view.findViewById(R.id.password_verification_field);
        registerButton = (Button) view.findViewById(R.id.register_button);
        termsCheckbox = (CheckBox) view.findViewById(R.id.terms_checkbox);
        termsLink = (TextView) view.findViewById(R.id.terms_and_conditions_link);
        loginButton = (TextView) view.findViewById(R.id.login_button);
        closeButton = view.findViewById(R.id.close_button);
        nextButton = view.findViewById(R.id.next_button);

        // The views must be bound before attachListeners uses them. The following
        // updateSubmitState then disables the buttons, because the fields start empty and the box
        // unticked.
        attachListeners();
        updateSubmitState();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means the detached fragment no longer holds the activity.
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sent on every start, so returning to this screen records another view.
        new Analytics.ScreenViewEvent(getActivity(), Analytics.Page.RegistrationAccount).send();
    }

    /**
     * Nested and static so the framework can recreate it through its no-argument constructor; the
     * OK button only dismisses it.
     */
    public static class PasswordValidationDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.password_validation_message)
                    .setTitle(R.string.password_validation_title)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            PasswordValidationDialog.this.dismiss();
                        }
                    });
            return builder.create();
        }
    }

    /**
     * Implemented by the hosting activity; isRegistrationInProgress gates most of the fragment's
     * handlers.
     */
    public interface RegistrationFragmentListener {
        void onRegister(String email, String password, String termsVersion);
        boolean isRegistrationInProgress();
        void onLogin();
        void finish();
    }
}
