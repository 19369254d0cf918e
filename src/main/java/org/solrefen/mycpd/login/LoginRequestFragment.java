/*
 * Headless, retained fragment that runs logins through LoginManager and password resets through
 * ApiClient. It passes login results to the host activity through LoginRequestListener. Because
 * the instance is retained, a request started before a rotation completes on the same object. A
 * result that arrives while no activity is attached is held in pendingAction and delivered from
 * the next onResume. busy is true from login until any result arrives, which lets a recreated
 * activity tell that a login is still running.
 */
package org.solrefen.mycpd.login;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.widget.Toast;

import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.data.LoginManager;
import org.solrefen.mycpd.network.ApiClient;
import org.solrefen.mycpd.network.ApiException;
import org.solrefen.mycpd.network.ResultCallback;
import org.solrefen.mycpd.utils.AppUtils;

public class LoginRequestFragment extends Fragment {
    private LoginRequestListener listener;
    private Runnable pendingAction;
    private boolean busy = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast requires the host to implement the listener; any other activity fails at
            // attach with a message naming it.
            listener = (LoginRequestListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement LoginRequestFragment.Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and the LoginManager callback that refers to it, across
        // configuration changes instead of recreating it.
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that results arriving between detach and the next attach are queued instead
        // of sent to the old activity.
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Delivers the queued result once a new activity is attached and resumed. pendingAction
        // holds a single action, so only the latest queued result is delivered.
        if (listener != null && pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    private void runWhenReady(Runnable action) {
        // Cleared before delivery, so isBusy turns false as soon as any outcome is known,
        // including the terms and offline prompts.
        busy = false;

        if (listener == null || getActivity() == null) {
            pendingAction = action;
        }
        else {
            action.run();
        }
    }

    public void requestPasswordReset(String email) {
        AppUtils.showProgressDialog(getActivity().getFragmentManager(), null, "Sending...");
        ApiClient api = ApiClient.getInstance(getContext());
        api.requestPasswordReset(email, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // The progress dialog is dismissed in either callback only while an activity is
                // still attached.
                if (getActivity() != null) {
                    AppUtils.dismissProgressDialog(getActivity().getFragmentManager());
                }
            }

            @Override
            public void onError(ApiException.ErrorType error) {
                if (getActivity() != null) {
                    AppUtils.dismissProgressDialog(getActivity().getFragmentManager());
                    Toast.makeText(getActivity(), "Request failed", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    public void login(String username, String password) {
        busy = true;
        CpdManager cpd = CpdManager.getInstance(getActivity());
        cpd.getLoginManager().login(username, password, new LoginManager.LoginListener() {
            @Override
            public void onLoggedIn() {
                runWhenReady(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoginSuccess();
                    }
                });
            }

            @Override
            public void onTermsRequired(final String version, final String text,
                                        final LoginManager.AcceptCallback callback) {
                runWhenReady(new Runnable() {
                    @Override
                    public void run() {
                        listener.onTermsRequired(version, text, callback);
                    }
                });
            }

            @Override
            public void onOfflineLoginOffered(final LoginManager.ProceedCallback callback) {
                runWhenReady(new Runnable() {
                    @Override
                    public void run() {
                        listener.onOfflineDialogRequested(callback);
                    }
                });
            }

            @Override
            public void onError(final int errorCode) {
                runWhenReady(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoginFailed(errorCode);
                    }
                });
            }
        });
    }

    /**
     * LoginActivity reads this after recreation to tell whether a login is still running.
     */
    public boolean isBusy() {
        return busy;
    }

    public interface LoginRequestListener {
        void onLoginSuccess();
        void onLoginFailed(int reason);
        void onTermsRequired(String version, String text,
                                     LoginManager.AcceptCallback callback);
        void onOfflineDialogRequested(LoginManager.ProceedCallback callback);
    }
}
