/*
 * Hosts the activity list and, when the layout has a detail container, a detail pane, both as
 * child fragments, and routes selection between them. In two-pane mode a chosen id goes to
 * DetailFragment.setCpdId; in one-pane mode a non-null id starts ViewCPDActivity. It finds the
 * audio recorder bar in its view and hands it to the list. The bar's left button opens a
 * FilterDialog whose rule goes to MyActivitiesFragment.setFilter and whose state is kept across
 * recreation. onViewCreated builds both panes, so masterFragment is only set from then on.
 */
package org.solrefen.mycpd.myactivities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.solrefen.mycpd.AudioRecorderBar;
import org.solrefen.mycpd.R;
import org.solrefen.mycpd.rules.api.Rule;

/**
 * Use the {@link MyCpdSplitFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MyCpdSplitFragment extends Fragment implements AudioRecorderBar.RecordingListener,
        MyActivitiesFragment.SelectionListener, DetailFragment.CpdIdListener {
    /**
     * The DetailFragment returned by setupDetailFragment. It stays null when the layout has no
     * detail container, which is what isTwoPane tests.
     */
    private DetailFragment detailFragment;
    /**
     * Set in onViewCreated. The filter listeners and menu handling below call it without a null
     * check.
     */
    private MyActivitiesFragment masterFragment;
    private AudioRecorderBar recorderBar;
    /**
     * The last chosen filter state. It is saved in onSaveInstanceState, restored in onCreate, and used to seed
     * new filter dialogs and showTempFilter.
     */
    private Bundle savedFilterState;
    /**
     * Replaces any earlier saved state with a fresh bundle from this dialog. showFilterDialog and
     * showTempFilter then seed new dialogs from it.
     */
    private FilterDialog.FilterSelectedListener filterListener = new FilterDialog.FilterSelectedListener() {
        @Override
        public void onFilterSelected(FilterDialog fragment, Rule rule) {
            masterFragment.setFilter(rule);

            savedFilterState = new Bundle();
            fragment.saveFilterState(savedFilterState);

            fragment.dismiss();
        }
    };

    private void updateSelection(boolean changeHistory) {
        if (isTwoPane()) {
            // Example: the detail pane shows "a" and an item event at position 0 arrives with
            // changeHistory false, so the pane stays on "a". A new filter or search, or an empty
            // detail pane, takes the list's first id instead.
            if (changeHistory || getSelectedId() == null) {
                selectActivity(masterFragment.getSelectedId());
            }
        }
    }

    private boolean equalsNullSafe(String a, String b)
	{
        // Identity covers the both-null case. A null a with a non-null b gives false.
        if (a == b)
            return true;
        if (a != null)
            return a.equals(b);
        return false;
    }

    private FilterDialog getFilterFragment() {
        // Looks on the activity's fragment manager, the same one showFilterDialog uses, not the
        // child manager.
        return (FilterDialog)getActivity().getSupportFragmentManager().findFragmentByTag("filter_fragment");
    }

    private void showFilterDialog()
	{
        FragmentManager fm = getActivity().getSupportFragmentManager();
        FilterDialog fragment = (FilterDialog)fm.findFragmentByTag("filter_fragment");
        // An existing dialog is reused. Only a newly created one is seeded from savedFilterState.
        if (fragment == null) {
            fragment = FilterDialog.newInstance();
            if (savedFilterState != null) {
                fragment.restoreFilterState(savedFilterState);
            }
            fragment.show(fm, "filter_fragment");
        }
        // The listener is set on reused dialogs too, so one that survived recreation reports to
        // this instance.
        fragment.setFilterSelectedListener(filterListener);
    }

    /**
     * Use this factory method to create a new instance of fragment.
     *
     * @return A new instance of fragment MyCpdSplitFragment.
     */
    public static MyCpdSplitFragment newInstance() {
        MyCpdSplitFragment fragment = new MyCpdSplitFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private void selectActivity(String cpdId) {
        if (isTwoPane()) {
            // In two-pane mode a null id still reaches the detail pane. In one-pane mode null
            // opens nothing.
            detailFragment.setCpdId(cpdId);
        } else if (cpdId != null) {
            Intent intent = ViewCPDActivity.createIntent(getActivity(), cpdId);
            startActivity(intent);
        }
    }

    private String getSelectedId() {
        String id = null;
        if (isTwoPane())
            id = detailFragment.getCpdId();
        return id;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The left button opens the filter only while resumed; onPause() removes it.
        recorderBar.setLeftButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        recorderBar.setLeftButtonOnClickListener(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.fragment_my_cpd_split_view, container, false);
        return view;
    }

    public MyActivitiesFragment setupMasterFragment(View root, int viewId) {
        FragmentManager fm = getChildFragmentManager();
        // The tag lookup reuses a fragment restored after recreation instead of adding a second
        // one.
        MyActivitiesFragment fragment = (MyActivitiesFragment) fm.findFragmentByTag("master_fragment");
        if (fragment == null) {
            FragmentTransaction transaction = fm.beginTransaction();
            fragment = MyActivitiesFragment.newInstance();
            transaction.replace(viewId, fragment, "master_fragment").commit();
        }
        // Listener and bar are set on every call, including on a reused fragment.
        fragment.setSelectionListener(this);
        fragment.setRecorderBar(recorderBar);

        return fragment;
    }

    public DetailFragment setupDetailFragment(View root, int viewId) {
        DetailFragment fragment = null;
        // No detail container in the layout means no detail fragment, and isTwoPane is false.
        if (root.findViewById(viewId) != null) {
            FragmentManager fm = getChildFragmentManager();
            fragment = (DetailFragment) fm.findFragmentByTag("detail_fragment");
            if (fragment == null) {
                FragmentTransaction transaction = fm.beginTransaction();
                fragment = DetailFragment.newInstance();
                transaction.replace(viewId, fragment, "detail_fragment").commit();
            }
            fragment.setCpdIdListener(this);
        }
        return fragment;
    }

    public void setupFragments(View root, int masterViewId, int detailViewId) {
        masterFragment = setupMasterFragment(root, masterViewId);
        detailFragment = setupDetailFragment(root, detailViewId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Holds null when no filter had been chosen before recreation.
            savedFilterState = savedInstanceState.getBundle("SavedFilterState");
        }

        // A filter dialog restored by the framework gets its listener again, pointing at this new
        // instance.
        FilterDialog fragment = getFilterFragment();
        if (fragment != null) {
            fragment.setFilterSelectedListener(filterListener);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recorderBar = (AudioRecorderBar) view.findViewById(R.id.audio_recorder_bar);
        recorderBar.setListener(this);

        // recorderBar is found first, so setupMasterFragment passes a non-null bar to the list.
        setupFragments(view, R.id.master_view, R.id.detail_view);

        // Runs on every view creation and opens a dialog only when a filter state is saved.
        showTempFilter();
    }

    @Override
    public void onSelectionChanged(String itemId, boolean changeHistory) {
        updateSelection(changeHistory);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_export) {
            // Export is delegated to the list, which handles the storage permission.
            masterFragment.requestExport();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean canStartRecording() {
        boolean canStart = false;
        // Requests microphone permission with code 202 and returns false until it is granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, 202);
        } else {
            canStart = true;
        }
        return canStart;

    }

    @Override
    public void onActivitySelected(String id) {
        selectActivity(id);
    }

    @Override
    public void onCpdIdSelected(String cpdId) {
        // When the detail pane reports an id other than the list's first item, the pane is set
        // back to the list's choice. Example: the list heads "x" and the detail reports "y", so
        // setCpdId("x") runs.
        String prevCpdId = masterFragment.getSelectedId();
        if (isTwoPane() && !equalsNullSafe(prevCpdId, cpdId)) {
            selectActivity(prevCpdId);
        }
    }

    public void showTempFilter() {
        if (savedFilterState != null) {
            // The temporary dialog only applies its filter and dismisses; it does not update
            // savedFilterState.
            final FilterDialog tempFilter = FilterDialog.newInstance();
            tempFilter.restoreFilterState(savedFilterState);
            tempFilter.setFilterChangedListener(new FilterFragment.FilterListener() {
                @Override
                public void onFilterChanged(FilterFragment fragment, Rule filter) {
                    masterFragment.setFilter(filter);
                    tempFilter.dismiss();
                }
            });
            // Shown on the child manager under a different tag, so getFilterFragment never finds
            // it.
            tempFilter.show(getChildFragmentManager(), "TempTimelineFilter");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // May store null, which onCreate reads back as no saved filter.
        outState.putBundle("SavedFilterState", savedFilterState);
    }

    public boolean isTwoPane() {
        return detailFragment != null;
    }
}
