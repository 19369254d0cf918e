package org.solrefen.mycpd.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.utils.SessionExpiryWatcher;

/**
 * Hosts the settings list and the pages opened from it. When the layout has a detail container,
 * pages go there and the list stays in the master container.
 */
public class SettingsContainerFragment extends android.support.v4.app.Fragment {
    private boolean hasDetailPane;
    private int containerId;
    private SessionExpiryWatcher navigator;

    /**
     * Every fragment goes in under the tag "SettingsFragment", which onViewCreated checks to
     * avoid adding a second list. tagName is used only in single-pane mode when addToBackstack is
     * true.
     */
    private void showFragment(android.support.v4.app.Fragment fragment, String tagName, boolean addToBackstack) {
        FragmentTransaction tx = getChildFragmentManager().beginTransaction();
        tx.replace(containerId, fragment, "SettingsFragment");
        if (!hasDetailPane && addToBackstack) {
            tx.addToBackStack(tagName);
        }

        tx.commit();
    }

    public static SettingsContainerFragment newInstance() {
        SettingsContainerFragment fragment = new SettingsContainerFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        navigator.startWatching();
    }

    @Override
    public void onPause() {
        super.onPause();
        navigator.stopWatching();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_container, container, false);
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created here, started and stopped in onResume and onPause, and set to null in onDetach.
        navigator = new SessionExpiryWatcher(getActivity(), new SessionExpiryWatcher.SessionExpiredHandler());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // create master detail flow
        containerId = R.id.settings_fragment_master_container;

        // If there's no already a frament, show one
        if (getChildFragmentManager().findFragmentByTag("SettingsFragment") == null) {
            // containerId still points at the master container here, so the list goes there. The
            // switch below sends only later fragments to the detail container.
            showFragment(SettingsFragment.newInstance(), null, false);
        }

        // List fragment initialised, now try to resolve optional detail pane
        View detailContainer = view.findViewById(R.id.settings_fragment_detail_container);
        if (detailContainer != null) {
            hasDetailPane = true;
            containerId = R.id.settings_fragment_detail_container;
        } else {
            hasDetailPane = false;
        }
    }

    public boolean showSettingsFragment(android.support.v4.app.Fragment fragment, String tagName) {
        showFragment(fragment, tagName, true);
        // Returns true when the page went into a separate detail pane.
        return hasDetailPane;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home is consumed only when popBackStackImmediate() returns true; otherwise default handling
                // runs.
                if (getChildFragmentManager().popBackStackImmediate()) {
                    return true;
                }
        }
        return super.onOptionsItemSelected(item);
    }

    public boolean hasDetailPane() {
        return hasDetailPane;
    }

    public boolean hasBackStackEntries() {
        if (getChildFragmentManager().popBackStackImmediate()) {
            return true;
        }
        return false;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigator = null;
    }
}
