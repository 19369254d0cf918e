/*
 * Cancels an activity's reminder. Once the base fragment loads an editor, removeReminder runs with
 * this fragment as listener, and its result decides which message is shown before the fragment
 * dismisses itself. On success the nearest ancestor that implements ReminderListener, if any, is
 * notified and an analytics event is sent.
 */
package org.solrefen.mycpd.myactivities;

import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.network.ApiException;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.ReminderEditor;
import org.solrefen.mycpd.utils.AppUtils;
import org.solrefen.mycpd.utils.BaseCpdFragment;

public class ReminderFragment extends BaseCpdFragment implements ReminderEditor.EditorChangeListener {
    private String errorMessage;

    public interface ReminderListener {
        void onReminderSet(ReminderFragment fragment);
    }

    public static ReminderFragment create() {
        return ReminderFragment.newInstance(null);
    }

    public static ReminderFragment newInstance(String name) {
        ReminderFragment fragment = new ReminderFragment();
        putCpdArguments(fragment, name, null);
        return fragment;
    }

    @Override
    public void onSaved(ReminderData item) {
        ReminderListener listener = getListener();
        if (null != listener) {
            listener.onReminderSet(this);
        }
        new Analytics.DeleteReminderEvent(getActivity(), item.getId()).send();
        showSuccessAndDismiss();
    }

    @Override
    protected void onCpdLoaded(ReminderEditor cpd) {
        cpd.removeReminder(this);
    }

    @Override
    public void onError(ApiException.ErrorType errorType) {
        // Stored before showErrorAndDismiss, which reads it back through getErrorMessage; offline
        // errors get their own text.
        errorMessage = errorType == ApiException.ErrorType.Offline
                ? "This action requires you to be logged in online."
                : "Failed to set reminder";
        showErrorAndDismiss();
    }

    public ReminderListener getListener() {
        // May return null when no ancestor implements ReminderListener, which onSaved checks for.
        return AppUtils.findAncestorOfType(this, ReminderListener.class);
    }

    @Override
    protected String getSuccessMessage() {
        return "Reminder cancelled";
    }

    @Override
    protected String getErrorMessage() {
        return errorMessage;
    }

    @Override
    protected String getLoadingMessage() {
        return "Cancelling reminder...";
    }
}
