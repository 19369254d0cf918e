/*
 * A title-less dialog that hosts a FilterFragment as a child fragment. The done and footer buttons
 * both build a Rule from the fragment and pass it, with this dialog as source, to the
 * FilterSelectedListener; the clear button resets the fragment. Each filter change inside the
 * fragment goes to filterChangedListener. Saved filter state is kept so that it can be applied
 * whenever the fragment exists.
 */
package org.solrefen.mycpd.myactivities;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.rules.api.Rule;

/**
 * The {@link FilterDialog} contains a {@link FilterFragment}.
 */
public class FilterDialog extends DialogFragment {

    /**
     * Set in onViewCreated; saveFilterState needs it, so it must not be called before the view is
     * created.
     */
    FilterFragment filterFragment;
    FilterFragment.FilterListener filterChangedListener;
    /**
     * Held so that a restore requested before the fragment exists is applied when
     * ensureFilterFragment runs.
     */
    private Bundle savedFilter;
    FilterSelectedListener filterSelectedListener;

    public static FilterDialog newInstance() {
        FilterDialog fragment = new FilterDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_timeline_filter, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        filterFragment = ensureFilterFragment();

        // Neither button dismisses the dialog here; that is left to the listener, which is given
        // this dialog.
        Button btn = (Button) view.findViewById(R.id.done_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterSelectedListener != null) {
                    filterSelectedListener.onFilterSelected(FilterDialog.this, filterFragment.buildFilter());
                }
            }
        });
        btn = (Button) view.findViewById(R.id.clear_filters_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterFragment.resetFilters();
            }
        });

        btn = (Button) view.findViewById(R.id.footer_button);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterSelectedListener != null) {
                    filterSelectedListener.onFilterSelected(FilterDialog.this, filterFragment.buildFilter());
                }
            }
        });
    }

    public void setFilterChangedListener(FilterFragment.FilterListener filterChangedListener) {
        this.filterChangedListener = filterChangedListener;
    }

    public void setFilterSelectedListener(FilterSelectedListener filterSelectedListener) {
        this.filterSelectedListener = filterSelectedListener;
    }

    /**
     * Reuses a fragment found under the "FilterFragment" tag, so a recreated dialog keeps its
     * child, and creates and commits a new one only when none is found. The listener is set again
     * on every call so that events reach this dialog. It reads filterChangedListener when each
     * event arrives, so a listener set later still receives changes.
     */
    public FilterFragment ensureFilterFragment() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        FilterFragment fragment = (FilterFragment) fragmentManager.findFragmentByTag("FilterFragment");
        if (fragment == null) {
            fragment = FilterFragment.newInstance(true);
            fragmentManager
                    .beginTransaction().replace(R.id.filter_container, fragment, "FilterFragment")
                    .commit();
        }

        fragment.setListener(new FilterFragment.FilterListener() {
            @Override
            public void onFilterChanged(FilterFragment sender, Rule filter) {
                if (filterChangedListener != null) {
                    filterChangedListener.onFilterChanged(sender, filter);
                }
            }
        });

        if (savedFilter != null)
            fragment.restoreState(savedFilter);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Removes the title bar from the dialog window this method creates.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }


    public interface FilterSelectedListener {
        void onFilterSelected(FilterDialog source, Rule filter);
    }

    @Override
    public void onStart() {
        super.onStart();
        (new Analytics.ScreenViewEvent(getActivity(), Analytics.Page.MyActivitiesFilter)).send();
    }

    public void saveFilterState(Bundle bundle) {
        filterFragment.saveState(bundle);
    }

    /**
     * Stores the state for a later ensureFilterFragment call, and applies it at once if the
     * fragment already exists.
     */
    public void restoreFilterState(Bundle savedFilter) {
        this.savedFilter = savedFilter;
        if (filterFragment != null)
            filterFragment.restoreState(savedFilter);
    }
}
