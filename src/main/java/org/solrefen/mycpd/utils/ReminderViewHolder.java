/*
 * List row holder that shows one Reminder in the AttachmentRow layout. The reminder's message is
 * the description, its formatted date fills the date/size text, and a fixed reminder icon is used.
 * getOrCreate follows the adapter convention: a new holder stores itself in its view's tag, and a
 * recycled view yields the holder from its tag. bind(Reminder) stores the reminder, then calls the
 * inherited bind to refresh the row. Row taps go to the listener.
 */
package org.solrefen.mycpd.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import org.solrefen.mycpd.AttachmentRow;
import org.solrefen.mycpd.R;
import org.solrefen.mycpd.models.Reminder;

@SuppressWarnings("unused")
public class ReminderViewHolder extends AttachmentRow {

	public static ReminderViewHolder getOrCreate(Context context, View view,
			ViewGroup parent, ReminderListener listener) {
		ReminderViewHolder holder;
		if (view == null) {
			holder = new ReminderViewHolder(context, parent, listener);
			holder.view.setTag(holder);
		} else {
			// A recycled view must have been created through getOrCreate, so that its tag holds a
			// ReminderViewHolder.
			holder = (ReminderViewHolder) view.getTag();
		}
		return holder;
	}

	public interface ReminderListener {
		void onReminderClicked(ReminderViewHolder holder);
	}

	private Reminder reminder;
	private final Drawable icon;
	private final ReminderListener listener;

	public ReminderViewHolder(Context context, ViewGroup parent,
			ReminderListener listener) {
		super(context, parent);
		this.listener = listener;

		// The drawable is loaded once per holder and reused for every reminder bound to it.
		this.icon = view.getContext().getResources()
				.getDrawable(R.drawable.reminder_set_icon);
	}

	public ReminderViewHolder(View view, ReminderListener listener) {
		super(view);
		this.listener = listener;

		this.icon = view.getContext().getResources()
				.getDrawable(R.drawable.reminder_set_icon);
	}

	@Override
	public Drawable getIcon() {
		return icon;
	}

	@Override
	public boolean isLoading() {
		return false;
	}

	@Override
	public int getIconResource() {
		return 0;
	}

	@Override
	public String getDescription() {
		// Returns null until a reminder has been bound.
		return reminder != null ? reminder.message : null;
	}

	@Override
	public String getDateSize() {
		return reminder != null ? AppUtils.formatLongDate(reminder.date)
				: null;
	}

	@Override
	public String getType() {
		return null;
	}

	@Override
	public void onShowClicked() {
	}

	@Override
	public void onRowClicked() {
		// Needs the listener passed at construction to be non-null.
		listener.onReminderClicked(this);
	}

	@Override
	public int getIconWidth() {
		// The icon's size comes from its drawable's intrinsic dimensions.
		return icon.getIntrinsicWidth();
	}

	@Override
	public int getIconHeight() {
		return icon.getIntrinsicHeight();
	}

	public void bind(Reminder reminder) {
		this.reminder = reminder;
		bind();
	}

	public Reminder getReminder() {
		return reminder;
	}

}
