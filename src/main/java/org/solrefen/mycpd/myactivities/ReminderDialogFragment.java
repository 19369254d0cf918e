/*
 * Shows a dialog for picking a reminder date and message for one CPD activity, and hands the
 * choice to the nearest ancestor implementing ReminderListener. newInstance() stores a default
 * message built from the activity's title, together with the activity id, in the arguments. The
 * date picker starts today, with tomorrow as its earliest date. Preset buttons jump one, three or
 * twelve months ahead and record which preset was used, and any other date change clears that
 * record. Done passes date, message and preset to the listener, while Never only asks the
 * listener.
 */
package org.solrefen.mycpd.myactivities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import java.util.Date;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.utils.AppUtils;

public class ReminderDialogFragment extends android.support.v4.app.DialogFragment {

  public interface ReminderListener {

    void onReminderSet(ReminderDialogFragment dialogFragment, Date date, String message, Analytics.AddReminderEvent.ReminderSelection selection);

    void onNeverRequested(ReminderDialogFragment dialogFragment);
  }

  /**
   * Which preset produced the picker's current date; null when the date was set by hand or no
   * preset was pressed.
   */
  private Analytics.AddReminderEvent.ReminderSelection selectedPeriod;

  public static ReminderDialogFragment newInstance(ReminderData data) {
    String message = "Reminder for reflection";
    // For example, title "Ethics" gives "Reminder for reflection: Ethics"; a null or empty title
    // leaves the bare prefix.
    if (data.getTitle() != null && data.getTitle().length() != 0) {
      message += ": " + data.getTitle();
    }
    ReminderDialogFragment dialog = new ReminderDialogFragment();

    Bundle args = new Bundle();
    args.putString("defaultMessage", message);
    args.putString("cpdIdentifier", data.getId());
    dialog.setArguments(args);
    return dialog;
  }

  private String getDefaultMessage() {
    return getArguments().getString("defaultMessage");
  }

  /**
   * Looked up anew on every call and may be null, so each caller checks first.
   */
  private ReminderListener getListener() {
    return AppUtils.findAncestorOfType(this, ReminderListener.class);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    getDialog().setTitle("Set reminder");
    return inflater.inflate(R.layout.fragment_reminder_datepicker, container, false);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    final EditText message = (EditText)view.findViewById(R.id.message_field);
    message.setText(getDefaultMessage());
    message.setHint(getDefaultMessage());
    // Used as both text and hint, with the cursor placed after it so typing appends.
    message.setSelection(getDefaultMessage().length());

    final DatePicker datePicker = (DatePicker) view.findViewById(R.id.date_picker);
    AppUtils.DateParts d = AppUtils.toDateParts(new Date());
    datePicker.init(d.year, d.month, d.dayOfMonth, new DatePicker.OnDateChangedListener() {
      @Override
      public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        selectedPeriod = null;
      }
    });
    // earliest selectable date is one day (in ms) from now
    datePicker.setMinDate(new Date().getTime() + 86400000L);


    // Each preset date is counted from now, not from the date the picker currently shows.
    Button due = (Button) view.findViewById(R.id.one_month_date);
    due.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppUtils.DateParts dateParts = AppUtils.addToDate(new Date(), 0, 1, 0);
        datePicker.updateDate(dateParts.year, dateParts.month, dateParts.dayOfMonth);
        // Set after updateDate(), because updateDate() can fire the date-changed listener above,
        // which clears selectedPeriod; the reverse order would lose the preset.
        selectedPeriod = Analytics.AddReminderEvent.ReminderSelection.OneMonth;
      }
    });

    due = (Button) view.findViewById(R.id.three_months_date);
    due.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppUtils.DateParts dateParts = AppUtils.addToDate(new Date(), 0, 3, 0);
        datePicker.updateDate(dateParts.year, dateParts.month, dateParts.dayOfMonth);
        selectedPeriod = Analytics.AddReminderEvent.ReminderSelection.ThreeMonths;
      }
    });


    due = (Button) view.findViewById(R.id.twelve_months_date);
    due.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        AppUtils.DateParts dateParts = AppUtils.addToDate(new Date(), 0, 12, 0);
        datePicker.updateDate(dateParts.year, dateParts.month, dateParts.dayOfMonth);
        selectedPeriod = Analytics.AddReminderEvent.ReminderSelection.TwelveMonths;
      }
    });

    // Unlike cancel and done, this handler does not call dismissAllowingStateLoss().
    due = (Button) view.findViewById(R.id.never_date);
    due.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (getListener() != null) {
          getListener().onNeverRequested(ReminderDialogFragment.this);
        }
      }
    });
    Button cancel = (Button) view.findViewById(R.id.cancel_button);
    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissAllowingStateLoss();
      }
    });


    cancel = (Button) view.findViewById(R.id.done_button);

    cancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With no listener, the entered values are dropped but dismissAllowingStateLoss() still runs.
        if (getListener() != null) {
          String msg = message.getText().toString();
          // A cleared field falls back to the default message, so the listener never receives an
          // empty one.
          if (msg == null || msg.length() == 0) {
            msg = getDefaultMessage();
          }

          // Read from the picker at the moment Done is pressed.
          Date date = AppUtils.pickerToDate(datePicker);
          getListener().onReminderSet(ReminderDialogFragment.this, date, msg, selectedPeriod);
        }

        dismissAllowingStateLoss();
      }
    });
  }

  /**
   * The id of the ReminderData given to newInstance().
   */
  public String getCpdIdentifier() {
    return getArguments().getString("cpdIdentifier");
  }

}
