/*
 * Shows the user's activities in a list built in two query stages: loadActivities queries the
 * manager's activity store with the filter rule, and the result becomes baseList, which
 * reloadActivities queries again with the search rule to produce activityList, the store the
 * adapter reads. The fragment listens to activityList and redraws on item events, telling the
 * SelectionListener when position 0 is involved. Row actions open dialogs for reminders,
 * reflections and the ConflictDialogHelper, or flag the item. Search text comes from the action
 * bar SearchView and survives recreation. Registrations made in onResume are undone in onPause.
 */
package org.solrefen.mycpd.myactivities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SearchView;
import android.widget.Toast;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.solrefen.mycpd.AudioRecorderBar;
import org.solrefen.mycpd.R;
import org.solrefen.mycpd.analytics.Analytics.AddReminderEvent;
import org.solrefen.mycpd.analytics.Analytics.Page;
import org.solrefen.mycpd.analytics.Analytics.ScreenViewEvent;
import org.solrefen.mycpd.data.AudioRecorder;
import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.appraisal.ItemUpdater;
import org.solrefen.mycpd.rules.TextRule;
import org.solrefen.mycpd.rules.api.ItemStore;
import org.solrefen.mycpd.rules.api.ObservableStore;
import org.solrefen.mycpd.rules.api.ReminderData;
import org.solrefen.mycpd.rules.api.Rule;
import org.solrefen.mycpd.tutorial.OverlayLayout;
import org.solrefen.mycpd.utils.AuthNavigation;
import org.solrefen.mycpd.utils.SessionExpiryWatcher;
import org.solrefen.mycpd.utils.TutorialPrefs;

/**
 * Use the {@link MyActivitiesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MyActivitiesFragment extends ListFragment implements AudioRecorderBar.RecordingListener,
        CpdManager.SessionListener, ItemStore.ItemListener, AudioRecorder.RecordingListener,
        ReminderDialogFragment.ReminderListener {
    /**
     * Handles of the queries still in flight from loadActivities and reloadActivities. Starting a
     * new query of the same kind cancels the old one, so only the latest result reaches the list.
     */
    private ItemStore.Handle pendingLoad;
    private ItemStore.Handle pendingSearch;

    /**
     * The id passed to onSelectionChanged is always the id of the first item in the list, or
     * null when the list is empty or not loaded.
     */
    public interface SelectionListener {
        /**
         * Called from onRowClick only when ConflictDialogHelper returns no dialog for the clicked
         * row.
         */
        void onActivitySelected(String id);
        /**
         * changeHistory is true when a new filter or search produced the list, and false when
         * refreshData reports an item event at position 0.
         */
        void onSelectionChanged(String itemId, boolean changeHistory);
    }

    /**
     * Created with the fragment and installed as the list adapter in onCreate. It reads the
     * fragment's activityList field on every call.
     */
    private BaseAdapter adapter = new ActivityAdapter();
    /**
     * Result of the search query over baseList. It is null until the first search returns, and
     * setFilter sets it to null again.
     */
    private ItemStore activityList;
    /**
     * Passed to the activity store query in loadActivities. When setFilter runs while the fragment
     * is not resumed, the new rule only takes effect at the next load in onResume.
     */
    private Rule filter;
    /**
     * Filtered but not yet searched store. reloadActivities does nothing while it is null.
     */
    private ItemStore baseList;
    private SelectionListener listener;
    private SessionExpiryWatcher screenHelper;
    /**
     * Set together with dialogHelper in onRowClick, so dialogHelper is non-null whenever dialog is
     * non-null.
     */
    private AlertDialog dialog;
    private ConflictDialogHelper dialogHelper;
    private AudioRecorderBar recorderBar;
    private MenuItem searchItem;
    /**
     * Null until setSearchText runs. After that it is never reset to null, so an emptied search
     * box still passes a TextRule to the query.
     */
    TextRule searchQuery;

    private Date lastUpdated;

    /**
     * Reads activityList directly. Tag expansion state is kept per id rather than per row, so
     * it survives row recycling. Activities that share an id also share one state.
     */
    private class ActivityAdapter extends BaseAdapter implements ActivityRowHolder.RowActionListener {

        /**
         * Maps an activity id to whether its tags are expanded. An id with no entry counts as
         * expanded.
         */
        Map<String, Boolean> checkedStates = new HashMap<String, Boolean>();

        @Override
        public void onFlagChanged(ActivityRowHolder rowHolder, boolean isFlagged) {
            // Only failure is handled here, with a long toast; success needs no action in this
            // callback.
            ItemUpdater itemUpdater = new ItemUpdater(rowHolder.activity, new ItemUpdater.ItemUpdateListener() {
                @Override
                public void onItemUpdated(ItemUpdater item) {
                }

                @Override
                public void onItemUpdateFailed(ItemUpdater item) {
                    Toast.makeText(MyActivitiesFragment.this.getActivity(), "Failed to flag activity", Toast.LENGTH_LONG).show();
                }
            });
            itemUpdater.apply(isFlagged);
        }

        public ReminderData getActivityAt(int position)
		{
			// There is no null check here. The adapter only asks for positions below getCount,
			// which is 0 while activityList is null.
			return activityList.getItem(position);
		}

        public void onSetReminder(ActivityRowHolder rowHolder) {
            // Opened on the child fragment manager. Its onNeverRequested and onReminderSet
            // callbacks are implemented by this fragment.
            ReminderDialogFragment dialog = ReminderDialogFragment.newInstance(rowHolder.activity);
            dialog.show(MyActivitiesFragment.this.getChildFragmentManager(), "SetReminderDialog");
        }

        public void onRowClick(ActivityRowHolder rowHolder)
		{
			String id = rowHolder.activity.getId();

			// If we're showing a dialog, dismiss it right away, and
			// tidy up the progress indicator if it's still visible.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialogHelper.dismissProgress();
			}

			// A new helper is made on every click and replaces the previous one, which is
			// dismissed just above if its dialog was still showing.
			dialogHelper = new ConflictDialogHelper(getActivity());
			dialog = dialogHelper.createDialog(rowHolder.activity);

			// A null dialog means the helper has nothing to show, so the id goes straight to
			// the listener. Otherwise only the dialog is shown and the listener is not called
			// here.
			if (dialog == null) {
                if (listener != null)
					listener.onActivitySelected(id);
			} else
				dialog.show();
		}

        @Override
        public boolean isTagsExpanded(ActivityRowHolder rowHolder) {
            // Unknown id: returns true without storing anything. Known id with no tags: forces
            // true and stores it. Otherwise: the stored choice. Example: a row collapsed to false
            // whose tags are later all removed reads as true on its next bind, and stays true
            // afterwards.
            Boolean checked = checkedStates.get(rowHolder.activity.getId());
            if (checked == null) {
                checked = true;
            } else if (rowHolder.activity.getTags().length == 0) {
                checked = true;
                checkedStates.put(rowHolder.activity.getId(), true);
            }
            return checked;
        }

        public void onSelectionChanged(ActivityRowHolder rowHolder, boolean isChecked)
        {
            String id = rowHolder.activity.getId();
            // Stored by id, then every row is redrawn.
            checkedStates.put(id, isChecked);
            notifyDataSetChanged();
        }

        public void onAddReflection(ActivityRowHolder rowHolder) {
            String id = rowHolder.activity.getId();
            // The 0 and true arguments are passed to the reflection screen unchanged.
            AuthNavigation.openCpdReflection(getActivity(), 0, id, true);
        }

        @Override
        public int getCount() {
            if (activityList == null)
                return 0;
            return activityList.size();
        }

        @Override
        public Object getItem(int i) {
            return activityList.getItem(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so row ids from this adapter don't tell rows apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
			// The holder gets this adapter as its RowActionListener, so its clicks arrive at the
			// callbacks above.
			ActivityRowHolder row = ActivityRowHolder.create(getActivity(), convertView, container, this);
			row.bind(getActivityAt(position));
            return row.itemView;
        }
    }

    /**
     * Use this factory method to create a new instance of fragment.
     *
     * @return A new instance of fragment MyActivitiesFragment.
     */
    public static MyActivitiesFragment newInstance() {
        MyActivitiesFragment fragment = new MyActivitiesFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private View getOverlayRoot() {
        // The overlay is attached to the root of the whole view hierarchy. getView must be
        // non-null, which holds between onResume and onPause, the only places this is reached.
        return getView().getRootView();
    }

    private void showTutorial() {
        // The dismiss callback marks the tutorial as seen under the same key that onResume checks.
        OverlayLayout.show(getOverlayRoot(), R.layout.my_activities_tutorial,
                new Runnable() {
                    @Override
                    public void run() {
                        TutorialPrefs.markSeen(getActivity(), "MyActivitiesTutorial");
                    }
                });
    }

    /**
     * Runs asynchronously and needs an attached activity for the manager lookup. notifySelection
     * is carried through setBaseList and reloadActivities to setActivityList.
     */
    private synchronized void loadActivities(final boolean notifySelection)
	{
        CpdManager manager = CpdManager.getInstance(getActivity().getApplicationContext());
        ObservableStore items = manager.getActivities();
        // Cancelling the previous load keeps an older filter result from overwriting a newer one.
        if(pendingLoad != null)
            pendingLoad.cancel();
        pendingLoad = items.query(filter, new ItemStore.Callback() {
            @Override
            public void onResult(ItemStore result) {
                // setBaseList starts the search query, which keeps its own handle, so a search
                // typed meanwhile doesn't cancel this load.
                pendingLoad = null;
                setBaseList(result, notifySelection);
            }
        });
    }

    /**
     * Sends null when the list is missing or empty, so the listener must handle a null id.
     */
    private void notifySelectedActivity(boolean changeHistory) {
        if (listener != null) {
            String id = null;
            if (activityList != null && activityList.size() > 0)
                id = activityList.getItem(0).getId();
            listener.onSelectionChanged(id, changeHistory);
        }
    }

    /**
     * Item events arriving while the fragment is not resumed are dropped. onResume reloads and
     * redraws, so nothing is lost.
     */
    private synchronized void refreshData(final boolean isSelectedActivityChanged)
	{
        if (isResumed()) {
            lastUpdated = new Date();
            adapter.notifyDataSetChanged();

            if (isSelectedActivityChanged)
                notifySelectedActivity(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every registration made here is undone in onPause().
        screenHelper.startWatching();
        // The click assumes the host activity implements AuthNavigation.AuthCallbacks; any other
        // host fails the cast.
        recorderBar.setRightButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AuthNavigation.AuthCallbacks) getActivity()).onNewActivity();
            }
        });

        AudioRecorder recorder = AudioRecorder.getInstance(getActivity());
        recorder.addListener(this);

        CpdManager manager = CpdManager.getInstance(getActivity());

        // When logged out, no query runs and the list keeps whatever activityList already held.
        if (manager.getLoginManager().isLoggedIn())
			loadActivities(false);

        manager.addSessionListener(this);
        adapter.notifyDataSetChanged();

        // showTutorial needs the view hierarchy, which exists by onResume.
        if (TutorialPrefs.shouldShow(getActivity(), "MyActivitiesTutorial")) {
            showTutorial();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        screenHelper.stopWatching();
        recorderBar.setRightButtonOnClickListener(null);

        AudioRecorder recorder = AudioRecorder.getInstance(getActivity());
        recorder.removeListener(this);

        CpdManager.getInstance(getActivity()).removeSessionListener(this);
        // Removes the tutorial overlay so it does not outlive the paused screen.
        OverlayLayout.dismiss(getOverlayRoot());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The item listener stays registered across pauses until destroy; refreshData ignores
        // events while not resumed.
        if (activityList != null)
            activityList.removeListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Enables onCreateOptionsMenu, which builds the search item.
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_my_activities, container, false);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created here and set to null in onDetach(). onResume() and onPause() rely on it being non-null between those
        // points.
        screenHelper = new SessionExpiryWatcher(getActivity(), new SessionExpiryWatcher.SessionExpiredHandler());
        screenHelper.addListener(new SessionExpiryWatcher.ExpiryListener() {
            @Override
            public void onSessionExpired(Context context) {
                MyActivitiesFragment.this.getActivity().invalidateOptionsMenu();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // Restores the search rule before any load. It is applied when the first baseList arrives.
        if (savedInstanceState != null) {
            String search = savedInstanceState.getString("SearchText", null);
            if (search != null) {
                setSearchText(search);
            }
        }
        // Starts empty, so getCount returns 0 until the first search result is set.
        activityList = null;
        setListAdapter(adapter);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.my_cpd_actions, menu);
        searchItem = menu.findItem(R.id.action_cpd_search);
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            // True while restored text is written into the view, so onQueryTextChange ignores that
            // change instead of starting a search.
            boolean suppressQuery = false;

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                SearchView sv = (SearchView)item.getActionView();
                // With the listener removed, text changes while collapsed start no searches, and
                // the last applied search stays in effect.
                sv.setOnQueryTextListener(null);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(final MenuItem item) {
                final SearchView sv = (SearchView)item.getActionView();

                if (searchQuery != null) {
                    suppressQuery = true;
                    // The text is set on a later pass of the view's message queue. suppressQuery
                    // is cleared in the same runnable, so change events fired by this setQuery are
                    // ignored.
                    sv.post(new Runnable() {
                        @Override
                        public void run() {
                            sv.setQuery(searchQuery.getSearchText(), false);
                            suppressQuery = false;
                        }
                    });
                }

                sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String query) {
                        if (!suppressQuery) {
                            String prev = searchQuery == null ? null : searchQuery.getSearchText();
                            // Searches only when the text differs from the current rule. Example:
                            // with prev "abc", typing "abc" again does nothing; with no rule yet,
                            // an empty string still starts a search.
                            if (query != null && !query.equals(prev)) {
                                applySearch(query);
                            }
                        }
                        return true;
                    }

                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Submitting only collapses the view, because each text change has already
                        // applied the search.
                        item.collapseActionView();
                        return true;
                    }
                });
                return true;
            }
        });
        SearchView sv = (SearchView)searchItem.getActionView();
        sv.setQueryHint("Search my activities");
        SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Search configuration is taken from the host activity's component.
        sv.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    public void setRecorderBar(AudioRecorderBar bar) {
        recorderBar = bar;
        // onResume and onPause use recorderBar, so this must run before the fragment resumes.
        recorderBar.setListener(this);
    }

    @Override
    public void onItemAdded(ReminderData reminderData, int position) {
        // Only position 0 decides the reported selection, so only changes there trigger a
        // selection notice.
        refreshData(position == 0);
    }

    @Override
    public void onItemChanged(ReminderData reminderData, int position) {
        refreshData(position == 0);
    }

    @Override
    public void onItemRemoved(ReminderData reminderData, int position) {
        refreshData(position == 0);
    }

    @Override
    public void onItemMoved(ReminderData reminderData, int fromPosition, int toPosition) {
        // Example: a move from 3 to 0 gives true, because a new item now heads the list.
        refreshData(fromPosition == 0 || toPosition == 0);
    }

    /**
     * Sets the activities shown in the list.
     *
     * @param baseList Activities to add to the list
     */
    public void setActivityList(ItemStore baseList, boolean notifySelection) {
        // Unregistering from the old store stops its events from redrawing a list that no longer
        // shows it.
        if (activityList != null)
            activityList.removeListener(this);
        activityList = baseList;
        if (activityList != null)
            activityList.addListener(this);

        adapter.notifyDataSetChanged();
        // The notifySelection flag reaches the listener as changeHistory.
        notifySelectedActivity(notifySelection);
    }

	public void setFilter(Rule rule) {
		filter = rule;
		if (isResumed()) {
			// Clearing first empties the list and reports a null selection with changeHistory
			// true, before the new filtered load starts.
			setActivityList(null, true);
			loadActivities(true);
		}
	}

    @Override
    public void onStart() {
        super.onStart();
        // A screen view event is sent on every start.
        new ScreenViewEvent(getActivity(), Page.MyActivities).send();
        CpdManager manager = CpdManager.getInstance(getActivity());
        // A sync flush is requested only when none is already running.
        if (!manager.isSyncing()) {
            manager.flushSync();
        }
    }

    public void setSearchText(String query) {
        // This only stores the rule; applySearch also runs the query.
        searchQuery = new TextRule(query);
    }

    public void applySearch(String query) {
        setSearchText(query);
        reloadActivities(true);
    }

    public synchronized void reloadActivities(final boolean changeHistory) {
        // Without a baseList the text is kept, and setBaseList applies it later.
        if (baseList != null) {
            if (pendingSearch != null) {
                pendingSearch.cancel();
            }
            // The previous search is cancelled first so results of older text can't replace newer
            // ones.
            pendingSearch = baseList.query(searchQuery, new ItemStore.Callback() {
                @Override
                public void onResult(ItemStore result) {
                    pendingSearch = null;
                    setActivityList(result, changeHistory);
                }
            });
        }
    }

    public void setBaseList(ItemStore baseList, boolean changeHistory) {
        this.baseList = baseList;

        reloadActivities(changeHistory);
    }


    public void setSelectionListener(SelectionListener listener)
	{
        this.listener = listener;
    }

    /**
     * Hands the recorded file to the host activity, which must implement AuthCallbacks.
     */
    @Override
    public void onRecordingStopped(String filename) {
 		((AuthNavigation.AuthCallbacks)getActivity()).onVoiceMemoRecorded(filename);
    }

    @Override
    public void onSyncFinished() {
        // Options menu is rebuilt on sync start and finish.
        getActivity().invalidateOptionsMenu();
    }

    public void requestExport() {
        // Without storage permission this asks for it with request code 303 and exports nothing on
        // this call.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 303);
        } else if (activityList != null) {
            // The export takes the list as currently shown, after both filter and search.
            activityList.query(null, new ItemStore.Callback() {
                @Override
                public void onResult(ItemStore result) {
                    org.solrefen.mycpd.export.ExportOptionsDialog dialog = new org.solrefen.mycpd.export.ExportOptionsDialog();
                    dialog.setActivityList(result);
                    dialog.show(getActivity().getSupportFragmentManager(), "ExportOptionsDialog");
                }
            });
        }
    }

    @Override
    public void onSyncStarted() {
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public boolean canStartRecording() {
        boolean canStart = false;
        // Without microphone permission this requests it with code 202 and returns false, so
        // recording does not start on this attempt.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 202);
        } else {
            canStart = true;
        }
        return canStart;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty search is saved; onCreate restores it.
        if (searchQuery != null && searchQuery.getSearchText() != null && searchQuery.getSearchText().length() > 0) {
            outState.putString("SearchText", searchQuery.getSearchText());
        }
    }

    /**
     * Same rule as notifySelectedActivity: the first item's id, or null.
     */
    public String getSelectedId() {
        String id = null;
        if (activityList != null && activityList.size() > 0)
            id = activityList.getItem(0).getId();
        return id;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // onAttach creates a new watcher on the next attach.
        screenHelper = null;
        // Dismisses only a showing dialog. A dialog that is no longer showing stays referenced
        // until the next row click.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialogHelper.dismissProgress();
            dialog = null;
            dialogHelper = null;
        }
    }

    @Override
    public void onNeverRequested(ReminderDialogFragment dlg) {
        // The reminder dialog is closed before the SaveActivityFragment opens with the same id.
        dlg.dismiss();
        String cpdId = dlg.getCpdIdentifier();

        SaveActivityFragment dialog = SaveActivityFragment.newInstance(cpdId);
        dialog.show(getChildFragmentManager(), "SetNeverRemindDialog");
    }

    @Override
    public void onReminderSet(ReminderDialogFragment dlgFragment, Date date, String message, AddReminderEvent.ReminderSelection reminderSelection) {
        String cpdId = ((ReminderDialogFragment) dlgFragment).getCpdIdentifier();

        // Shown on getFragmentManager, not the child manager that hosts the reminder picker.
        SetReminderDialog dialog = SetReminderDialog.newInstance(cpdId, date, message, reminderSelection);
        dialog.show(getFragmentManager(), "SetReminderDialog");
    }

}
