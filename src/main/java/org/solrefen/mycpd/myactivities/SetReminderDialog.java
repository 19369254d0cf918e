/*
 * Adds a reminder to a CPD activity through BaseCpdFragment. newInstance() packs the activity,
 * date, message and chosen preset into the arguments, and onCpdLoaded() passes date and message to
 * the editor's addReminder(), with this fragment as the SaveListener. Success tells the nearest
 * ancestor SetReminderListener, logs an AddReminderEvent and shows the success state; failure
 * picks an error text and shows the error state.
 */
package org.solrefen.mycpd.myactivities;

import android.os.Bundle;

import java.util.Date;

import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.ReminderEditor;
import org.solrefen.mycpd.models.Reminder;
import org.solrefen.mycpd.network.ApiException;
import org.solrefen.mycpd.utils.AppUtils;
import org.solrefen.mycpd.utils.BaseCpdFragment;

public class SetReminderDialog extends BaseCpdFragment implements ReminderEditor.SaveListener {

  private String failureMessage;

  public static SetReminderDialog newInstance(String activity, Date date, String message, Analytics.AddReminderEvent.ReminderSelection period) {
    SetReminderDialog dialog = new SetReminderDialog();
    Bundle args = new Bundle();
    // Stored as epoch milliseconds; getDate() rebuilds an equal Date from them.
    args.putLong("date", date.getTime());
    args.putString("message", message);
    args.putSerializable("arg_period", period);
    putCpdArguments(dialog, activity, args);
    return dialog;
  }
  public static SetReminderDialog newInstance(Date date, String message, Analytics.AddReminderEvent.ReminderSelection period) {
    // Passes a null activity on to putCpdArguments().
    return newInstance(null, date, message, period);
  }
  private SetReminderListener getListener() {
    return AppUtils.findAncestorOfType(this, SetReminderListener.class);
  }
  @Override
  public void onReminderSaved(ReminderData item, Reminder reminder) {
    SetReminderListener l = getListener();
    if (l != null) {
      l.onReminderDone(this);
    }
    new Analytics.AddReminderEvent(getActivity(), item.getId(), reminder, getPeriod()).send();
    showSuccessAndDismiss();
  }


  @Override
  protected void onCpdLoaded(final ReminderEditor editor) {
    editor.addReminder(getDate(), getMessage(), SetReminderDialog.this);
  }


  @Override
  public void onReminderFailed(ApiException.ErrorType error) {
    // Set before showErrorAndDismiss() so that getErrorMessage() returns it; Offline gets its own
    // text and every other error type the generic one.
    failureMessage = error == ApiException.ErrorType.Offline ?
        "This action requires you to to be logged in online." : "Failed to set reminder";
    showErrorAndDismiss();
  }

  public Date getDate() {
    return new Date(getArguments().getLong("date"));
  }
  public String getMessage() {
    return getArguments().getString("message");
  }

  @Override
  protected String getSuccessMessage() {
    return "Reminder set";
  }

  @Override
  protected String getErrorMessage() {
    return failureMessage;
  }

  @Override
  protected String getLoadingMessage() {
    return "Setting reminder...";
  }

  public interface SetReminderListener {
    public void onReminderDone(SetReminderDialog dialog);

  }

  public Analytics.AddReminderEvent.ReminderSelection getPeriod() {
    // Null when null was passed to newInstance().
    return (Analytics.AddReminderEvent.ReminderSelection)getArguments().getSerializable("arg_period");
  }
}
