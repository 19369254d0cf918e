/*
 * Lists the reminders held by the ReminderManager from CpdManager, and lets the user cancel one
 * from a context menu. The adapter reads the count and each row straight from the manager, so
 * notifyDataSetChanged is the only refresh. The fragment redraws on resume, registers for sync
 * results, and starts a sync. Clicking a row stores its reminder and opens a context menu on that
 * row, and choosing cancel opens a ReminderFragment dialog for the reminder's activity id.
 */
package org.solrefen.mycpd.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.appraisal.ReminderManager;
import org.solrefen.mycpd.models.Reminder;
import org.solrefen.mycpd.myactivities.ReminderFragment;
import org.solrefen.mycpd.utils.ReminderViewHolder;

public class RemindersFragment extends ListFragment implements ReminderManager.SyncListener, ReminderViewHolder.ReminderListener {

    /**
     * Compared by identity in onCreateContextMenu, so only views tagged here get the reminder
     * menu.
     */
    private static final Object reminderTagMarker = new Object();
    BaseAdapter adapter = new ReminderAdapter();

    private ReminderManager reminderManager;

    /**
     * Set on each row click and read when a context-menu item is chosen.
     */
    private Reminder selectedReminder;

    private void cancelReminder(Reminder reminder) {
        // Opens ReminderFragment as a dialog keyed by the reminder's activity id.
        ReminderFragment.newInstance(reminder.activityId).show(getActivity().getSupportFragmentManager(), "CancelReminderProgressDialog");
    }

    public static RemindersFragment newInstance() {
        RemindersFragment fragment = new RemindersFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws from current data, then registers and starts a sync. The matching removal in onPause
        // stops results arriving afterwards.
        adapter.notifyDataSetChanged();
        reminderManager = CpdManager.getInstance(getActivity()).getReminders();
        reminderManager.addListener(this);
        reminderManager.sync();
    }

    @Override
    public void onPause() {
        super.onPause();
        reminderManager.removeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reminders, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setListAdapter(adapter);
    }

    private class ReminderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count and rows come from the manager on every call, so no copy of the list is
            // kept here.
            return CpdManager.getInstance(getActivity()).getReminders().getReminderCount();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // The holder reuses the recycled view when one is given, and reports clicks back to
            // this fragment.
            ReminderViewHolder holder = ReminderViewHolder.getOrCreate(getActivity(),view,viewGroup,RemindersFragment.this);
            Reminder reminderData = CpdManager.getInstance(getActivity()).getReminders().getReminder(i);
            holder.bind(reminderData);
            return holder.view;
        }
    }

    public void showContextMenu(Object type, View target) {
        // The type tag is set before the menu opens so onCreateContextMenu can choose which menu
        // to inflate.
        target.setTag(R.id.type_tag, type);
        registerForContextMenu(target);
        getActivity().openContextMenu(target);
    }


    @Override
    public void onSyncStarted(ReminderManager sender) {

    }

    @Override
    public void onSyncResult(ReminderManager sender, boolean success, List<Reminder> remindersList) {
        // A failed sync leaves the list as it was.
        if (success) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onReminderClicked(ReminderViewHolder holder) {
        selectedReminder = holder.getReminder();
        showContextMenu(reminderTagMarker, holder.view);
    }

    public boolean onContextItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_cancel_reminder: {
                // Acts on the reminder stored by the last row click.
                cancelReminder(selectedReminder);
                return true;
            }
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();

        Object type = v.getTag(R.id.type_tag);
        if (type == reminderTagMarker) {
            inflater.inflate(R.menu.edit_reminder_actions, menu);
        }
    }
}
