package org.solrefen.mycpd;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.navigation.NavDrawerAdapter;
import org.solrefen.mycpd.navigation.NavDrawerAdapter.NavItem;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends Fragment {

	/**
	 * Bundle key used to keep the drawer selection across recreation.
	 */
	private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

	/**
	 * A pointer to the current callbacks instance (the Activity).
	 */
	private NavigationDrawerCallbacks callbacks;

	/**
	 * Helper component that ties the action bar to the navigation drawer.
	 */
	private ActionBarDrawerToggle drawerToggle;

	private DrawerLayout drawerLayout;
	private ListView drawerList;
	private View fragmentContainerView;

	private View logoutView;

	private NavDrawerAdapter drawerAdapter;

	/**
	 * Index into the adapter, which lists NavItem.values() in order.
	 */
	private int selectedPosition = 0;

	/**
	 * Per the navigation drawer design guidelines, updates the action bar to
	 * show the global app 'context', rather than just what's in the current
	 * screen.
	 */
	private void setupActionBar() {
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		actionBar.setTitle(R.string.app_name);
	}

	private ActionBar getActionBar() {
		return getActivity().getActionBar();
	}

	/**
	 * Needs logoutView, so it must not run before onCreateView.
	 */
	public void updateLogoutVisibility() {
		CpdManager manager = CpdManager.getInstance(getActivity());
		if (manager.getLoginManager().isLoggedIn()) {
			logoutView.setVisibility(View.VISIBLE);
		} else {
			logoutView.setVisibility(View.GONE);
		}
	}

	/**
	 * Without callbacks or an adapter, handled stays true and only the highlight moves. A false
	 * result keeps the old position, and the drawer closes either way.
	 */
	public void selectItem(int position) {

		boolean handled = true;

		if (callbacks != null && drawerAdapter != null) {
			NavItem navItem = (NavItem) drawerAdapter.getItem(position);
			handled = callbacks.onNavigationItemSelected(navItem);
		}
		if (handled) {
			setCurrentPosition(position);
		}

		if (drawerLayout != null) {
			drawerLayout.closeDrawer(fragmentContainerView);
		}

	}

	/**
	 * Must be called by the host after its layout is set. fragmentContainerView is what open and
	 * close act on.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		fragmentContainerView = getActivity().findViewById(fragmentId);

		this.drawerLayout = drawerLayout;

		// set a custom shadow that overlays the main content when the drawer
		// opens
		this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				Gravity.START);

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);

		// ActionBarDrawerToggle provides convenient helpers for tying together
		// the
		// prescribed interactions between a top-level sliding drawer and the
		// action bar.
		drawerToggle = new ActionBarDrawerToggle(getActivity(), /* host Activity */
		this.drawerLayout, /* DrawerLayout object */
		R.drawable.ic_drawer, /*
							 * nav drawer image to replace
							 * 'Up' caret
							 */
		R.string.navigation_drawer_open, /* "open drawer" description for
											 * accessibility */
		R.string.navigation_drawer_close /*
										 * "close drawer" description for
										 * accessibility
										 */
		) {
			@Override
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				// The drawer can report after the fragment has been detached, when getActivity()
				// is no longer usable.
				if (!isAdded()) {
					return;
				}

				getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				super.onDrawerClosed(drawerView);
				if (!isAdded()) {
					return;
				}

				getActivity().invalidateOptionsMenu(); // calls onPrepareOptionsMenu()
			}
		};

		// Defer code dependent on restoration of previous instance state.
		drawerLayout.post(new Runnable() {
			@Override
			public void run() {
				drawerToggle.syncState();
			}
		});

		drawerLayout.setDrawerListener(drawerToggle);
	}

	/**
	 * Needs drawerAdapter, which is created in onCreateView. A type the adapter lacks is ignored.
	 */
	public void selectItemByType(NavItem navItem) {
		int selection = drawerAdapter.indexOf(navItem);
		if (selection != -1) {
			selectItem(selection);
		}
	}

	/**
	 * Only updates the highlight; it does not call back into the activity.
	 */
	public void setCurrentPosition(int position) {
		selectedPosition = position;

		if (drawerAdapter != null) {
			drawerAdapter.setSelectedPosition(position);
		}

		if (drawerList != null) {
			drawerList.setItemChecked(position, true);
		}
	}

	public boolean isDrawerOpen() {
		return drawerLayout != null
				&& drawerLayout
						.isDrawerOpen(fragmentContainerView);
	}

	/**
	 * Needs drawerAdapter, which is created in onCreateView.
	 */
	public NavItem getSelectedItem() {
		return (NavItem) drawerAdapter.getItem(selectedPosition);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			callbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			// Rethrown with a message naming the interface the host must implement.
			throw new ClassCastException(
					"Activity must implement NavigationDrawerCallbacks.");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forward the new configuration the drawer toggle component.
		drawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			selectedPosition = savedInstanceState.getInt(
					STATE_SELECTED_POSITION, selectedPosition);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// If the drawer is open, show the global app actions in the action bar.
		if (drawerLayout != null && isDrawerOpen()) {
			setupActionBar();
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_navigation_drawer,
				container, false);
		drawerList = (ListView) view.findViewById(R.id.list);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				selectItem(position);
			}
		});

		drawerAdapter = new NavDrawerAdapter(getActionBar().getThemedContext(),
				NavItem.values());
		drawerList.setAdapter(drawerAdapter);
		drawerAdapter.setSelectedPosition(selectedPosition);
		drawerList.setItemChecked(selectedPosition, true);

		logoutView = view.findViewById(R.id.logout);

		updateLogoutVisibility();
		logoutView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (callbacks != null) {
					callbacks.onLogoutRequested();
				}
			}
		});

		// Only a fresh creation selects the first item. A restored instance keeps its saved
		// position without navigating again.
		if (savedInstanceState == null) {
			selectItem(0);
		}

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared so that selectItem and the logout click stop calling into the detached activity.
		callbacks = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Forward the event to the drawer toggle.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(STATE_SELECTED_POSITION, selectedPosition);
	}

	/**
	 * Implemented by the host activity. onAttach rejects any other host.
	 */
	public static interface NavigationDrawerCallbacks {
		/**
		 * Return false to keep the drawer's current selection.
		 */
		boolean onNavigationItemSelected(NavItem item);

		void onLogoutRequested();
	}

}
