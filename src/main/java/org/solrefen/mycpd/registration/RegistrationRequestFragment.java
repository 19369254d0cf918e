/*
 * Runs a registration call through the login manager inside a retained fragment and relays the
 * outcome to the hosting activity. setRetainInstance keeps the fragment, and its pending callback,
 * alive across activity recreation, while onAttach and onDetach swap the listener. When a result
 * arrives with no activity attached, runWhenReady parks it in pendingAction, and onResume delivers
 * it once a listener is back. requestInProgress is set on submit and cleared as soon as a result
 * arrives, before delivery.
 */
package org.solrefen.mycpd.registration;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import org.solrefen.mycpd.data.LoginManager;
import org.solrefen.mycpd.appraisal.CpdManager;

public class RegistrationRequestFragment extends Fragment {

    private boolean requestInProgress = false;

    public interface RegistrationRequestListener {
        void onError(int errorCode);
        void onSuccess();
    }

    private RegistrationRequestListener listener;
    /**
     * Holds at most one undelivered result; a later one replaces it.
     */
    private Runnable pendingAction;

    private void runWhenReady(Runnable r) {
        // Cleared on arrival even when delivery is deferred, so isRequestInProgress reports false
        // while a result waits.
        requestInProgress = false;
        if (listener != null)
            r.run();
        else
            pendingAction = r;
    }

    public void submitRegistration(String username, String password, String termsVersion, String careerStage, String degreeYear) {
        requestInProgress = true;
        CpdManager.getInstance(getActivity()).getLoginManager().register(
                username, password, termsVersion, careerStage, degreeYear, new LoginManager.TokenCallback() {
                    @Override
                    public void onToken(String token) {
                        runWhenReady(new Runnable() {
                            @Override
                            public void run() {
                                listener.onSuccess();
                            }
                        });
                    }

                    @Override
                    public void onFailure(final int errorId) {
                        runWhenReady(new Runnable() {
                            @Override
                            public void run() {
                                listener.onError(errorId);
                            }
                        });
                    }
                });
    }

    public boolean isRequestInProgress() {
        return requestInProgress;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            listener = (RegistrationRequestListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement RegistrationRequestFragment.Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listener != null && pendingAction != null) {
            pendingAction.run();
            // Cleared after running so a parked result is delivered only once.
            pendingAction = null;
        }
    }
}
