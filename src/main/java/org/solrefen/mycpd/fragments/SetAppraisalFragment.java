/*
 * Shows a dialog for viewing, picking and clearing the last and next appraisal dates kept by the
 * AppraisalTracker from CpdManager. The tracker is held only between onResume and onPause; while
 * held, this fragment listens for changes and redraws both read-only date fields. Tapping a field
 * opens a date-picker DialogFragment. That picker fetches the tracker again, builds its dialog,
 * and writes the chosen date straight to the tracker. The clear buttons set a date to null and
 * redraw at once.
 */
package org.solrefen.mycpd.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.appraisal.AppraisalTracker;
import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.utils.AppUtils;

import java.util.Date;

public class SetAppraisalFragment extends DialogFragment
        implements AppraisalTracker.AppraisalListener {
    private EditText lastAppraisalField;
    private EditText nextAppraisalField;
    /**
     * This is null while paused or when CpdManager has no tracker. Every use checks for null
     * first, so taps in that state are ignored.
     */
    private AppraisalTracker appraisal;

    public static SetAppraisalFragment newInstance() {
        SetAppraisalFragment fragment = new SetAppraisalFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both fields are rewritten from the tracker on each call. A null date is passed through
     * AppUtils.formatLongDate as is.
     */
    private void refreshDates() {
        if (appraisal != null) {
            Date d = appraisal.getLastAppraisal();
            String s = AppUtils.formatLongDate(d);
            lastAppraisalField.setText(s);

            d = appraisal.getNextAppraisal();
            s = AppUtils.formatLongDate(d);
            nextAppraisalField.setText(s);
        }
    }

    private void clearLastAppraisal() {
        if (appraisal != null) {
            // The cast to Date chooses which setLastAppraisal overload receives the null.
            appraisal.setLastAppraisal((Date) null);
            refreshDates();
        }
    }

    private void clearNextAppraisal() {
        if (appraisal != null) {
            appraisal.setNextAppraisal((Date) null);
            refreshDates();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The tracker is fetched here on each call and a listener registered. The matching removal
        // is in onPause().
        appraisal = CpdManager.getInstance(getActivity()).getAppraisal();
        refreshDates();

        if (appraisal != null) {
            appraisal.addListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (appraisal != null) {
            appraisal.removeListener(this);
        }
        // Clearing the reference after removing the listener makes the click handlers ignore taps
        // until onResume fetches the tracker again.
        appraisal = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The title feature must be requested before the content view is inflated and attached,
        // which is why it comes first here.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return inflater.inflate(R.layout.set_appraisal, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        lastAppraisalField = (EditText) view.findViewById(R.id.last_appraisal_field);
        // With no key listener, the keyboard cannot edit the field, but clicks still reach the
        // listener below. The picker becomes the only way to set the date.
        lastAppraisalField.setKeyListener(null);
        lastAppraisalField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appraisal != null) {
                    showLastAppraisalPicker();
                }
            }
        });

        nextAppraisalField = (EditText) view.findViewById(R.id.next_appraisal_field);
        nextAppraisalField.setKeyListener(null);
        nextAppraisalField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (appraisal != null) {
                    showNextAppraisalPicker();
                }
            }
        });

        ImageButton clearLastAppraisal = (ImageButton) view.findViewById(R.id.clear_last_appraisal_button);
        clearLastAppraisal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearLastAppraisal();
            }
        });
        ImageButton clearNextAppraisal = (ImageButton) view.findViewById(R.id.clear_next_appraisal_button);
        clearNextAppraisal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearNextAppraisal();
            }
        });

        Button done = (Button) view.findViewById(R.id.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * The picker dialogs write only to the tracker and never touch these fields. Any redraw after
     * a pick therefore has to come through this callback.
     */
    @Override
    public void onAppraisalChanged(AppraisalTracker which) {
        refreshDates();
    }

    public void showLastAppraisalPicker() {
        // The picker is shown in the activity's fragment manager. It looks for an existing
        // "LastAppraisal" dialog first, so a quick double tap does not open two pickers.
        FragmentManager fm = getActivity().getSupportFragmentManager();

        LastAppraisalDialog dialog = (LastAppraisalDialog)
                fm.findFragmentByTag("LastAppraisal");
        if (dialog == null) {
            dialog = new LastAppraisalDialog();
            dialog.show(fm, "LastAppraisal");
        }
    }

    public void showNextAppraisalPicker() {
        FragmentManager fm = getActivity().getSupportFragmentManager();

        NextAppraisalDialog dialog = (NextAppraisalDialog)
                fm.findFragmentByTag("NextAppraisal");
        if (dialog == null) {
            dialog = new NextAppraisalDialog();
            dialog.show(fm, "NextAppraisal");
        }
    }

    public static class LastAppraisalDialog extends AppraisalDatePickerDialog {
        @Override
        public Dialog createDialog(final AppraisalTracker tracker) {
            // With no stored date, the picker opens on today.
            Date d = tracker.getLastAppraisal();
            if (d == null) {
                d = new Date();
            }

            // The upper limit is normally now, so the last appraisal cannot be in the future. If
            // the stored date is already later than now, for example next week, that date becomes
            // the limit so the picker can still show it.
            Date max = new Date();
            if (max.before(d)) {
                max = d;
            }

            AppUtils.DateParts parts = AppUtils.toDateParts(d);
            final DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                    null, parts.year, parts.month, parts.dayOfMonth);
            dialog.setTitle("Set last appraisal");
            dialog.setMessage("When was your last appraisal?");

            dialog.getDatePicker().setMaxDate(max.getTime());

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    "Cancel", (DialogInterface.OnClickListener) null);
            // The date-set listener passed to the constructor is null. The positive button reads
            // the picker itself and sends the date to the tracker.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    "Set", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            DatePicker picker = dialog.getDatePicker();
                            Date d = AppUtils.makeDate(picker.getYear(),
                                    picker.getMonth(), picker.getDayOfMonth());
                            tracker.setLastAppraisal(d);

                        }
                    });
            return dialog;
        }
    }

    public static class NextAppraisalDialog extends AppraisalDatePickerDialog {
        @Override
        public Dialog createDialog(final AppraisalTracker tracker) {
            Date d = tracker.getNextAppraisal();
            if (d == null) {
                d = new Date();
            }

            // The lower limit is normally now. If the stored date is in the past, for example last
            // month, that date becomes the limit so the picker can still open on it.
            Date min = new Date();
            if (min.after(d)) {
                min = d;
            }

            AppUtils.DateParts parts = AppUtils.toDateParts(d);
            final DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                    null, parts.year, parts.month, parts.dayOfMonth);
            DatePicker picker = dialog.getDatePicker();
            picker.setMinDate(min.getTime());
            dialog.setTitle("Set next appraisal");
            dialog.setMessage("When is your next appraisal?");

            dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                    "Cancel", (DialogInterface.OnClickListener) null);
            // Pressing "Done" stores the picked year, month and day through AppUtils.makeDate.
            // "Cancel" has no listener and changes nothing.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    "Done", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            DatePicker picker = dialog.getDatePicker();
                            Date d = AppUtils.makeDate(picker.getYear(),
                                    picker.getMonth(), picker.getDayOfMonth());
                            tracker.setNextAppraisal(d);
                        }
                    });
            return dialog;
        }
    }

    /**
     * Subclasses only build the dialog from a tracker; this base class fetches the tracker from
     * CpdManager each time the dialog is created, including after recreation.
     */
    public static abstract class AppraisalDatePickerDialog extends DialogFragment {
        public abstract Dialog createDialog(AppraisalTracker appraisal);

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AppraisalTracker appraisal = CpdManager.getInstance(getActivity()).getAppraisal();
            // With no tracker, the fragment dismisses itself. It still has to return a Dialog, so
            // it hands back the base class's default one.
            if (appraisal == null) {
                dismiss();
                return super.onCreateDialog(savedInstanceState);
            }
            return createDialog(appraisal);
        }
    }
}
