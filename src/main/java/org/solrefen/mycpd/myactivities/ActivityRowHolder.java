/*
 * Binds one activity record to a recycled list row and turns the row's clicks into calls on a
 * RowActionListener. create inflates a row once and keeps the holder in the view's tag, so later
 * calls with that view return the same holder. bind then stores the record and refreshes every
 * view from it. The flag, title, date, a 0 to 3 progress count and the tag chips are set directly.
 * The reminder area shows one of three things: a reflection prompt, a set-reminder button, or the
 * text of an existing reminder. TagSelector events reach the holder but are ignored.
 */
package org.solrefen.mycpd.myactivities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.TagLayout;
import org.solrefen.mycpd.TagSelector;
import org.solrefen.mycpd.appraisal.ActivityChecks;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.Tag;
import org.solrefen.mycpd.utils.AppUtils;
import org.solrefen.mycpd.utils.TagColorProvider;

/**
 * Holds the views for CPD rows in list
 */
public class ActivityRowHolder implements TagSelector.SelectionListener {
    /**
     * Callbacks the row forwards to its owner; each passes the holder itself, so the owner can
     * read the bound record from its activity field.
     */
    public interface RowActionListener {
        void onRowClick(ActivityRowHolder activityRowHolder);

        void onSetReminder(ActivityRowHolder holder);

        void onAddReflection(ActivityRowHolder holder);

        void onFlagChanged(ActivityRowHolder holder, boolean flagState);

        void onSelectionChanged(ActivityRowHolder holder, boolean expanded);

        /**
         * Asked on every bind, so a recycled view takes its tag-area state from the owner for the
         * record now shown.
         */
        boolean isTagsExpanded(ActivityRowHolder holder);
    }

    /**
     * Looks up every child view first; bindListeners must run last because it reads these fields
     * to attach listeners and build the TagSelector.
     */
    public ActivityRowHolder(View row, RowActionListener listener) {
        this.itemView = row;
        this.listener = listener;
        typeTag = (TextView)row.findViewById(R.id.type_tag);
        flagCheckBox = (CheckBox)row.findViewById(R.id.btn_flag);
        titleView = (TextView)row.findViewById(R.id.cpd_title);
        dateView = (TextView)row.findViewById(R.id.date);
        progressBar = (ProgressBar)row.findViewById(R.id.cpd_progress);
        showTagsButton = (Button)row.findViewById(R.id.btn_show_tags);
        tagLayout = (TagLayout)row.findViewById(R.id.tags_view);
        tagsContainer = (View)row.findViewById(R.id.tags_view_container);
        setReminderView = row.findViewById(R.id.set_reminder_view);
        addReflectionView = row.findViewById(R.id.add_reflection_view);
        reminderText = (TextView)row.findViewById(R.id.reminder_textView);
        bindListeners();
    }

    /**
     * Same-day is tested first, so a reminder earlier today still reads as today rather than past.
     * Otherwise a reminder at or before now gets the past text and a later one the future text.
     * For example, a reminder two days ahead fails both earlier tests and takes the future branch.
     */
    private static String buildReminderText(Context context, Date reminderDate, Date now) {
        if (AppUtils.isSameDay(reminderDate, now))
            return context.getString(R.string.reminder_today);
        else if (reminderDate == null || !now.before(reminderDate))
            return context.getString(R.string.reminder_in_past, AppUtils.formatLongDate(reminderDate));
        else
            return context.getString(R.string.reminder_in_future, AppUtils.formatLongDate(reminderDate));
    }

    /**
     * A null row means there is nothing to recycle, so a row is inflated without attaching it to
     * the group and its new holder is kept in the view's tag. A non-null row must have come from
     * this method, because its tag is cast back to a holder. The caller still has to call bind.
     */
    public static ActivityRowHolder create(Context context, View row, ViewGroup group, ActivityRowHolder.RowActionListener listener) {
        ActivityRowHolder holder;
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.cpd_row, group, false);
            holder = new ActivityRowHolder(row, listener);
            row.setTag(holder);
        } else {
            holder = (ActivityRowHolder) row.getTag();
        }
        return holder;
    }

    public View itemView;

    public TextView typeTag;
    public CheckBox flagCheckBox;
    public TextView titleView;
    public TextView dateView;
    public ProgressBar progressBar;
    public Button showTagsButton;
    public View tagsContainer;
    public TagLayout tagLayout;
    public View setReminderView;
    public RowActionListener listener;
    /**
     * The record last passed to bind; null until then, and every view update reads from it.
     */
    public ReminderData activity;
    public TagSelector tagPresenter;
    public View addReflectionView;
    public TextView reminderText;

    private void setTagsVisible(boolean visible) {
        if (visible) {
            tagsContainer.setVisibility(View.GONE);
            showTagsButton.setText("Show tags");
        } else {
            tagsContainer.setVisibility(View.VISIBLE);
            showTagsButton.setText("Hide tags");
        }
    }

    /**
     * Picks the reminder area from three exclusive cases in order: an existing reminder shows its
     * date in a disabled button, a ready record shows an enabled set-reminder button, and
     * otherwise both are hidden. requiresReflection is applied afterwards and overrides all three,
     * leaving only the add-reflection view shown.
     */
    private void updateReminderState(boolean hasReminderDate, boolean readyForReminder, boolean requiresReflection) {
        if (hasReminderDate) {
            addReflectionView.setVisibility(View.GONE);
            setReminderView.setVisibility(View.VISIBLE);
            setReminderView.setEnabled(false);
            reminderText.setText(buildReminderText(itemView.getContext(), activity.getReminder().date, new Date()));
        } else if (readyForReminder) {
            addReflectionView.setVisibility(View.GONE);
            setReminderView.setVisibility(View.VISIBLE);
            setReminderView.setEnabled(true);
            reminderText.setText(R.string.set_reminder);
        } else {
            addReflectionView.setVisibility(View.GONE);
            setReminderView.setVisibility(View.GONE);
        }
        if (requiresReflection) {
            addReflectionView.setVisibility(View.VISIBLE);
            setReminderView.setVisibility(View.GONE);
        }
    }

    /**
     * Counts up to 3, matching the progress bar maximum. The third point comes from the effects,
     * or from learned and steps both being filled with never-remind set. For example, learned and
     * steps filled, never-remind set, no effects gives 3.
     */
    private int countFilledFields(ReminderData reminder) {
        int filled = 0;
        if (reminder.getLearned() != null && reminder.getLearned().length() > 0)
            ++filled;
        if (reminder.getSteps() != null && reminder.getSteps().length() > 0)
            ++filled;
        if ((reminder.getEffects() != null && reminder.getEffects().length() > 0) ||
                (filled == 2 && reminder.isNeverRemind()))
            ++filled;
        return filled;
    }

    /**
     * Runs once per holder; the click handlers read listener and the holder at click time, so they
     * still work after the row is rebound to another record.
     */
    private void bindListeners() {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRowClick(ActivityRowHolder.this);
            }
        });
        tagPresenter = new TagSelector(tagLayout, this, new TagColorProvider(itemView.getContext()));
        showTagsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleTags();
                listener.onSelectionChanged(ActivityRowHolder.this, areTagsVisible());
            }
        });
        addReflectionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAddReflection(ActivityRowHolder.this);
            }
        });
        setReminderView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onSetReminder(ActivityRowHolder.this);
            }
        });
        flagCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The box has already toggled by the time onClick runs, so isChecked gives the new
                // state to report.
                boolean flagChecked = flagCheckBox.isChecked();
                listener.onFlagChanged(ActivityRowHolder.this, flagChecked);
            }
        });
    }

    private void updateViews() {
        flagCheckBox.setChecked(activity.isFlagged());
        Tag primaryTag = activity.getCpdType();
        String tagName = primaryTag != null ? primaryTag.getText().toUpperCase() : "";
        typeTag.setText(tagName);
        String subject = activity.getTitle();
        // A null title always shows as Deleted activity. An empty one does so only in the
        // local-deleted, remote-modified conflict state; otherwise it falls through to Untitled.
        if (subject == null || (subject.length() == 0 &&
                activity.getConflictState() == ReminderData.ConflictState.LocalDeletedRemoteModifier))
            subject = "Deleted activity";
        titleView.setText(subject == null || subject.length() <= 0 ? "Untitled" : subject);
        String dateString = AppUtils.formatLongDate(activity.getDate());
        dateView.setText(dateString);
        // The maximum matches countFilledFields, which returns 0 to 3; for example, two filled
        // fields fill two thirds of the bar.
        progressBar.setMax(3);
        progressBar.setProgress(countFilledFields(activity));
        setTagsVisible(listener.isTagsExpanded(this));

        final Tag[] tags = activity.getTags();
        // getTags must return an array, not null. INVISIBLE keeps the button's layout space when
        // the record has no tags.
        showTagsButton.setVisibility(tags.length > 0 ? View.VISIBLE : View.INVISIBLE);
        tagPresenter.setTags(tags);
        boolean hasReminderDate = false;
        boolean readyForReminder;
        boolean requiresReflection;
        // Without the required fields the row asks for a reflection. With them, an existing
        // reminder is shown; otherwise the set-reminder button appears only when never-remind is
        // off and hasAllFields is false. For example, required fields present, no reminder,
        // never-remind off and hasAllFields false gives readyForReminder true.
        if (ActivityChecks.hasRequiredFields(activity)) {
            if (activity.getReminder() != null) {
                hasReminderDate = true;
                readyForReminder = requiresReflection = false;
            } else {
                requiresReflection = false;
                readyForReminder = !activity.isNeverRemind() && !ActivityChecks.hasAllFields(activity);
            }
        } else {
            requiresReflection = true;
            readyForReminder = false;
        }
        updateReminderState(hasReminderDate, readyForReminder, requiresReflection);
    }

    private boolean areTagsVisible() {
        return tagsContainer.getVisibility() != View.VISIBLE;
    }

    private void toggleTags() {
        setTagsVisible(!areTagsVisible());
    }

    @Override
    public void onTagChanged(Tag tag, boolean checked) {
        // Tag changes are ignored in list rows
    }

    @Override
    public void onAddClicked() {
        // Adding tags is ignored in list rows
    }

    /**
     * Called for each display of a record; the record is stored before updateViews runs, because
     * every step there reads it.
     */
    public void bind(ReminderData activity) {
        this.activity = activity;
        updateViews();
    }
}
