package org.solrefen.mycpd.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.r;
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
public class SettingsContainerFragment extends android.support.v4.app.g {
    private boolean hasDetailPane;
    private int containerId;
    private SessionExpiryWatcher navigator;

    /**
     * Every fragment goes in under the tag "SettingsFragment", which a(View, Bundle) checks to
     * avoid adding a second list. tagName is used only in single-pane mode when addToBackstack is
     * true.
     */
    private void showFragment(android.support.v4.app.g fragment, String tagName, boolean addToBackstack) {
        r tx = s().a();
        tx.a(containerId, fragment, "SettingsFragment");
        if (!hasDetailPane && addToBackstack) {
            tx.a(tagName);
        }

        tx.c();
    }

    public static SettingsContainerFragment newInstance() {
        SettingsContainerFragment fragment = new SettingsContainerFragment();
        Bundle args = new Bundle();
        fragment.g(args);
        return fragment;
    }

    @Override
    public void A() {
        super.A();
        navigator.startWatching();
    }

    @Override
    public void B() {
        super.B();
        navigator.stopWatching();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_container, container, false);
        return view;
    }

    @Override
    public void a(Activity activity) {
        super.a(activity);
        // Created here, started and stopped in A and B, and set to null in g.
        navigator = new SessionExpiryWatcher(p(), new SessionExpiryWatcher.SessionExpiredHandler());
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        // create master detail flow
        containerId = R.id.settings_fragment_master_container;

        // If there's no already a frament, show one
        if (s().a("SettingsFragment") == null) {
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

    public boolean showSettingsFragment(android.support.v4.app.g fragment, String tagName) {
        showFragment(fragment, tagName, true);
        // Returns true when the page went into a separate detail pane.
        return hasDetailPane;
    }

    @Override
    public boolean a(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home is consumed only when s().c() returns true; otherwise default handling
                // runs.
                if (s().c()) {
                    return true;
                }
        }
        return super.a(item);
    }

    public boolean hasDetailPane() {
        return hasDetailPane;
    }

    public boolean hasBackStackEntries() {
        if (s().c()) {
            return true;
        }
        return false;
    }

    @Override
    public void g() {
        super.g();
        navigator = null;
    }
}
