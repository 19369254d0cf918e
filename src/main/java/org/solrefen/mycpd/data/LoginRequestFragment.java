/*
 * Keeps a logout request alive across activity recreation. The fragment retains its instance, so
 * the same object, its loading flag and any held result survive a configuration change. onAttach
 * and onDetach switch the LoginListener to the current activity, and onResume hands over a result
 * that was stored while detached.
 */
package org.solrefen.mycpd.data;

import android.app.Activity;
import android.os.Bundle;

import org.solrefen.mycpd.appraisal.CpdManager;

/**
 * Runs the logout and hands the result to the host activity. A result that arrives while no
 * activity is attached is held until a listener is present.
 */
public class LoginRequestFragment extends android.support.v4.app.Fragment {
    public interface LoginListener {
        void onLogoutResult(int resultCode);
    }

    private boolean pendingDelivery = false;
    private int pendingResult;
    private boolean pendingNotify;

    private LoginListener listener;

    private boolean loading = false;

    @Override
    public void onResume() {
        super.onResume();

        // Deliver a result that arrived while no listener was attached
        if (listener != null && pendingDelivery) {
            if (pendingNotify) {
                listener.onLogoutResult(pendingResult);
            }
            // Cleared after delivery so that the same result is not delivered again on a later
            // resume.
            pendingDelivery = false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement LoginListener; otherwise attaching fails with a
            // ClassCastException naming the activity.
            listener = (LoginListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement LoginRequestFragment.Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps this instance through recreation, which the pending-result fields rely
        // on.
        setRetainInstance(true);
    }

    public void requestLogout() {
        // Stays true until the logout callback runs, whether or not a listener is attached at that
        // moment.
        loading = true;

        CpdManager.getInstance(getActivity())
                .getLoginManager()
                .logout(new LoginManager.StatusCallback() {
                    @Override
                    public void onResult(int result) {
                        loading = false;

                        if (listener != null) {
                            listener.onLogoutResult(result);
                        } else {
                            // While detached, the result is kept so that the next resume with a
                            // listener delivers it once.
                            pendingDelivery = true;
                            pendingNotify = true;
                            pendingResult = result;
                        }
                    }
                });
    }

    public boolean isLoading() {
        return loading;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // With the reference dropped, results that arrive before the next attach wait in the
        // pending fields.
        listener = null;
    }
}
