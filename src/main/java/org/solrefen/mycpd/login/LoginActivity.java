/*
 * Login screen that collects a username and password and hands the request to a headless
 * LoginRequestFragment. That fragment survives configuration changes and reports back through
 * LoginRequestListener. loginInProgress keeps the login button disabled while a request is pending
 * and is restored from the fragment's busy flag after recreation. There are four outcomes: success
 * finishes with RESULT_OK and failure shows a dialog. Terms acceptance or an offline offer each
 * show a dialog whose confirmation resumes the login through the callback LoginManager supplied.
 * Nested dialog fragments handle password reset, offline confirmation and the failure message.
 */
package org.solrefen.mycpd.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.data.LoginManager;
import org.solrefen.mycpd.fragments.TermsDialogFragment;
import org.solrefen.mycpd.utils.AppUtils;
import org.solrefen.mycpd.utils.AuthNavigation;

public class LoginActivity extends Activity implements LoginRequestFragment.LoginRequestListener {
    private EditText usernameField;
    private EditText passwordField;
    private Button loginButton;
    private TextView forgottenPasswordLink;
    private TextView registerLink;
    private Button laterButton;
    /**
     * Set when the login button is tapped and cleared by every listener callback;
     * updateLoginButton reads it.
     */
    private boolean loginInProgress = false;

    /**
     * Static so that ForgottenPasswordDialog can reach the same fragment through its own activity.
     * It looks the headless fragment up by tag and adds a new one only if none is found.
     * executePendingTransactions makes the add take effect now, so the fragment is attached and
     * has its listener before a method is called on it.
     */
    private static LoginRequestFragment getRequestFragment(Activity activity) {
        FragmentManager fm = activity.getFragmentManager();
        LoginRequestFragment fragment = (LoginRequestFragment) fm.findFragmentByTag("loginRequest");
        if (fragment == null) {
            fragment = new LoginRequestFragment();
            fm.beginTransaction()
                    .add(fragment, "loginRequest")
                    .commit();
            fm.executePendingTransactions();
        }
        return fragment;
    }

    /**
     * A retained fragment that is still busy after recreation means a login is still running, so
     * the flag that keeps the button disabled is turned back on.
     */
    private void restoreLoginState() {
        FragmentManager fm = getFragmentManager();
        LoginRequestFragment fragment = (LoginRequestFragment) fm.findFragmentByTag("loginRequest");
        if (fragment != null && fragment.isBusy()) {
            loginInProgress = true;
        }
    }

    private void bindListeners() {
        // Only afterTextChanged does anything: it re-evaluates the button after each edit to
        // either field.
        TextWatcher loginButtonEnabler = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateLoginButton();
            }
        };
        usernameField.addTextChangedListener(loginButtonEnabler);
        passwordField.addTextChangedListener(loginButtonEnabler);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(LoginActivity.this);
                // Set before the request is sent, so any later text edit leaves the button
                // disabled until a callback clears the flag.
                loginInProgress = true;
                showLoggingIn();
                getRequestFragment(LoginActivity.this)
                        .login(usernameField.getText().toString(), passwordField.getText().toString());
            }
        });

        forgottenPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prefills the reset dialog with the current username text, which the dialog puts
                // into its email field.
                ForgottenPasswordDialog dialog = ForgottenPasswordDialog.newInstance(usernameField.getText().toString());
                dialog.show(getFragmentManager(), "forgottenPasswordDialog");
            }
        });

        registerLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuthNavigation.showRegistration(LoginActivity.this);
                // The registration screen replaces this one instead of opening on top of it.
                LoginActivity.this.finish();
            }
        });

        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without setting a result, so the caller gets the default
                // RESULT_CANCELED.
                LoginActivity.this.finish();
            }
        });
    }

    /**
     * The button is enabled only when both fields are non-empty and no login is in progress. For
     * example, username "a" with an empty password leaves it disabled.
     */
    private void updateLoginButton() {
        loginButton.setEnabled(!usernameField.getText().toString().isEmpty()
                && !passwordField.getText().toString().isEmpty()
                && !loginInProgress);
    }

    private void showLoggingIn() {
        AppUtils.showProgressDialog(getFragmentManager(), null, getString(R.string.logging_in));
    }

    private void hideLoggingIn() {
        AppUtils.dismissProgressDialog(getFragmentManager());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        usernameField = (EditText) findViewById(R.id.username);
        // Prefills the username with the last user known to LoginManager.
        usernameField.setText(CpdManager.getInstance(this).getLoginManager().getLastUser());

        passwordField = (EditText) findViewById(R.id.password);

        loginButton = (Button) findViewById(R.id.login_button);
        forgottenPasswordLink = (TextView) findViewById(R.id.forgotten_password);
        registerLink = (TextView) findViewById(R.id.register);
        laterButton = (Button) findViewById(R.id.later_button);

        bindListeners();
        updateLoginButton();
        restoreLoginState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        new Analytics.ScreenViewEvent(this, Analytics.Page.Login).send();
    }

    @Override
    public void onLoginSuccess() {
        loginInProgress = false;
        hideLoggingIn();
        // Returns the launching intent as the result data along with RESULT_OK.
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void onLoginFailed(int errorCode) {
        loginInProgress = false;
        LoginFailedDialog dialog = new LoginFailedDialog();
        // A plain commit would throw if this callback ran after the activity had saved its state;
        // commitAllowingStateLoss adds the dialog regardless.
        getFragmentManager().beginTransaction()
                .add(dialog, "loginFailedDialog")
                .commitAllowingStateLoss();
        hideLoggingIn();
    }

    @Override
    public void onTermsRequired(String version, String text, final LoginManager.AcceptCallback callback) {
        // The progress dialog stays hidden while the user reads the terms and is shown again only
        // after they accept.
        loginInProgress = false;
        hideLoggingIn();
        TermsDialogFragment.showTermsDialog(this, version, text, new TermsDialogFragment.TermsAcceptListener() {
            @Override
            public void onAccept(String version, String text) {
                // Trigger a login
                showLoggingIn();
                // The Runnable hides progress and finishes through onLoginSuccess; when it runs is
                // decided by the LoginManager callback.
                callback.accept(new Runnable() {
                    @Override
                    public void run() {
                        hideLoggingIn();
                        onLoginSuccess();
                    }
                });
            }
        });
    }

    @Override
    public void onOfflineDialogRequested(final LoginManager.ProceedCallback proceedCallback) {
        // Follows the same pattern as the terms case: hide progress, ask the user, and resume
        // through proceedCallback only on "Continue offline".
        loginInProgress = false;
        hideLoggingIn();

        OfflineLoginDialog dialog = new OfflineLoginDialog();
        dialog.setContinueListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showLoggingIn();
                proceedCallback.proceed(new Runnable() {
                    @Override
                    public void run() {
                        hideLoggingIn();
                        onLoginSuccess();
                    }
                });
            }
        });
        getFragmentManager().beginTransaction()
                .add(dialog, "offlineLoginDialog")
                .commitAllowingStateLoss();
    }

    /**
     * Asks for an email address and sends a reset request. The starting text comes from the
     * "email" argument, so it is kept when the dialog is recreated.
     */
    public static class ForgottenPasswordDialog extends DialogFragment {
        EditText emailField;

        public static ForgottenPasswordDialog newInstance(String email) {
            ForgottenPasswordDialog fragment = new ForgottenPasswordDialog();
            Bundle args = new Bundle();
            args.putString("email", email);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            View layout = View.inflate(getActivity(), R.layout.forgotten_password_dialog, null);
            emailField = (EditText) layout.findViewById(R.id.forgotten_password_email_address_field);
            Bundle args = getArguments();
            if (args != null) {
                String email = args.getString("email");
                if (email != null) {
                    emailField.setText(email);
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.forgotten_password_title)
                    .setView(layout)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Goes through the retained request fragment, whose callbacks check
                            // for an attached activity before touching the UI.
                            LoginActivity.getRequestFragment(getActivity())
                                    .requestPasswordReset(emailField.getText().toString());
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ForgottenPasswordDialog.this.dismiss();
                        }
                    });
            return builder.create();
        }
    }

    public static class OfflineLoginDialog extends DialogFragment {
        /**
         * Held only in memory; the activity sets it just before adding the dialog.
         */
        DialogInterface.OnClickListener continueListener;

        public void setContinueListener(DialogInterface.OnClickListener listener) {
            this.continueListener = listener;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Log in offline");
            builder.setMessage("A connection to the internet is not available, do you wish to continue offline? Any changes you make will be uploaded when you next log in online.");
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OfflineLoginDialog.this.dismiss();
                }
            });
            builder.setPositiveButton("Continue offline", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    OfflineLoginDialog.this.dismiss();
                    // A dialog restored after a configuration change has no listener and only
                    // closes.
                    if (OfflineLoginDialog.this.continueListener != null)
                        OfflineLoginDialog.this.continueListener.onClick(dialog, id);
                }
            });

            return builder.create();
        }
    }

    /**
     * Shows a fixed title and message; the error code passed to onLoginFailed is not displayed.
     */
    public static class LoginFailedDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.login_failed_title);
            builder.setMessage(R.string.login_failed_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LoginFailedDialog.this.dismiss();
                        }
                    });
            return builder.create();
        }
    }
}
