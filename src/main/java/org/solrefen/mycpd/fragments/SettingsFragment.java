/*
 * Builds the settings screen: storage totals, a target-credits label, and a column of tabs that
 * each open a detail fragment through the parent SettingsContainerFragment. bindTab registers each
 * tab in tabViews under a string key. A click asks the container to show that tab's fragment and,
 * if it agrees, moves the single highlight to the clicked view. The highlighted key is saved in
 * the instance state and re-highlighted on re-creation. The credits label is refreshed on resume
 * and also by the target-credits listener, which is registered in onStart and removed in onStop.
 */
package org.solrefen.mycpd.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.solrefen.mycpd.MainActivity;
import org.solrefen.mycpd.R;
import org.solrefen.mycpd.analytics.Analytics;
import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.data.TargetCreditsSync;
import org.solrefen.mycpd.utils.AppUtils;

public class SettingsFragment extends Fragment  implements TargetCreditsSync.TargetCreditsListener {
	public static SettingsFragment newInstance() {
		SettingsFragment fragment = new SettingsFragment();
		Bundle args = new Bundle();
		// The bundle is empty, but setting it means getArguments returns a bundle rather than
		// null.
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Assigned in onViewCreated; onResume and onTargetCreditsChanged both write to it, so they
	 * depend on the view having been created first.
	 */
	public TextView creditsValue;
	/**
	 * Maps each tab's listener key to its view. It is used to clear the highlight, to find the
	 * selected key when saving state, and to re-highlight that key on restore.
	 */
	private Map<String, View> tabViews = new HashMap<String, View>();

	/**
	 * Un-highlights every bound tab, so after a click at most one tab stays selected.
	 */
	private void clearSelection() {
		for (View view : tabViews.values()) {
			view.setSelected(false);
		}
	}

	public SettingsFragment() {
	}

	@Override
	public void onResume() {
		super.onResume();
		// The target credits store can be null, and then the credits label keeps its layout text.
		// creditsValue is assigned in onViewCreated, which runs before onResume.
		if(CpdManager.getInstance(getActivity()).getTargetCredits() != null){
		creditsValue.setText(String.valueOf(CpdManager.getInstance(getActivity()).getTargetCredits().getTargetCredits()));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_settings, container, false);
	}

	/**
	 * Wires the view with this id to the listener and records it under the listener's key. It
	 * returns the view so callers can chain setEnabled. Binding the same key again replaces the
	 * earlier map entry, so only the last view for a key is cleared, saved or restored.
	 */
	public View bindTab(View rootView, int viewId, SettingsItemListener listener) {
		View button = rootView.findViewById(viewId);
		button.setOnClickListener(listener);
		tabViews.put(listener.getKey(), button);
		return button;
	}

	/**
	 * Base class for every tab's click handler; each subclass supplies only the fragment to open
	 * and its key.
	 */
	abstract class SettingsItemListener implements View.OnClickListener {
		private final String key;

		public SettingsItemListener(String key) {
			this.key = key;
		}

		@Override
		public void onClick(View v) {
			// Builds a new fragment on every click.
			Fragment fragment = createFragment();
			// The fragment must be nested in a SettingsContainerFragment; any other parent makes
			// this cast throw.
			SettingsContainerFragment container = (SettingsContainerFragment) getParentFragment();
			boolean didSelect = container.showSettingsFragment(fragment, key);
			// The highlight moves only when the container reports that it showed the fragment; on
			// false, the previously selected tab stays highlighted.
			if (didSelect) {
				clearSelection();
				v.setSelected(true);
			}
		}

		public abstract Fragment createFragment();

		public String getKey() {
			return key;
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);


        final TextView usageText = (TextView) view.findViewById(R.id.total_storage);

        Long storageQuota = CpdManager.getInstance(getActivity()).getFileStore().getQuota();

        // A null quota from the file store is shown as Unknown rather than being formatted.
        usageText.setText(storageQuota == null ? "Unknown" : AppUtils.formatFileSize(storageQuota));

        TextView availableStorage = (TextView) view.findViewById(R.id.available_storage);
        Long storageUsed = CpdManager.getInstance(getActivity()).getFileStore().getUsage();

        // This label shows available space, which is total minus used. For example, a total of
        // 16 GB with 4 GB used shows 12 GB. An unknown total is counted as 0.
        availableStorage.setText(storageUsed == null ? "Unknown" : AppUtils.formatFileSize(Long.valueOf((storageQuota == null ? 0: storageQuota) - storageUsed)));

        // When the login token is missing, every tab below that is chained with
        // setEnabled(!networkSettingsLocked) is disabled.
        boolean networkSettingsLocked = CpdManager.getInstance(getActivity()).getLoginManager().isTokenMissing();

		// Kept in a variable so that it can be clicked in code at the end of this method.
		final View deleteCpdButton = bindTab(view, R.id.delete_cpd, new SettingsItemListener("DeleteCPD") {
            @Override
            public Fragment createFragment() {
                return DeleteCpdFragment.newInstance();
            }
		});

		bindTab(view, R.id.manage_tags, new SettingsItemListener("ManageTags") {
			@Override
			public Fragment createFragment() {
				return ManageTagsFragment.newInstance();
			}
		});
		
		 // Target credits and appraisal dates are plain click handlers rather than tabs, so they
		 // never take the highlight and are not stored in tabViews. Both cast the host to
		 // MainActivity.
		 view.findViewById(R.id.credits_target).setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View view) {
	                    ((MainActivity) getActivity()).showTargetCreditsDialog();
	                }
	                });
		 
		 creditsValue = (TextView) view.findViewById(R.id.credits_value);
			
		bindTab(view, R.id.manage_tutorials, new SettingsItemListener("ManageTutorials") {
			@Override
			public Fragment createFragment() {
				return TutorialSettingsFragment.newInstance();
			}
		});
		
		view.findViewById(R.id.set_appraisal_dates).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				((MainActivity) getActivity()).openPendingSettings();
			}
		});

		bindTab(view, R.id.reminders, new SettingsItemListener("ManageReminders") {
            @Override
            public Fragment createFragment() {
				return RemindersFragment.newInstance();
            }
        });

        bindTab(view, R.id.reminders, new SettingsItemListener("ManageReminders") {
			@Override
			public Fragment createFragment() {
				return RemindersFragment.newInstance();
			}
		}).setEnabled(!networkSettingsLocked);

		bindTab(view, R.id.notifications, new SettingsItemListener("ManageNotifications") {
			@Override
			public Fragment createFragment() {
				return NotificationsFragment.newInstance();
			}
		}).setEnabled(!networkSettingsLocked);

		bindTab(view, R.id.change_email, new SettingsItemListener("ChangeEmail") {
			@Override
			public Fragment createFragment() {
				return ChangeEmailFragment.newInstance();
			}
		}).setEnabled(!networkSettingsLocked);

		bindTab(view, R.id.change_password, new SettingsItemListener("ChangePassword") {
			@Override
			public Fragment createFragment() {
				return ChangePasswordFragment.newInstance();
			}
		}).setEnabled(!networkSettingsLocked);

        // On first creation in a two-pane layout, the Delete CPD tab is opened by simulating its
        // click, which also highlights it if the container accepts. On re-creation, only the saved
        // highlight is restored and no fragment is shown from here.
        SettingsContainerFragment container = (SettingsContainerFragment) getParentFragment();
        boolean hasDetail = container.hasDetailPane();
		if (savedInstanceState == null) {
			if (hasDetail) {
                deleteCpdButton.performClick();
            }
		} else {
			// The key comes from onSaveInstanceState, so it is one of the keys bound above.
			String selectedKey = savedInstanceState.getString("ViewKey");
			if (selectedKey != null) {
				View stateView = tabViews.get(selectedKey);
				stateView.setSelected(true);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Finds the highlighted tab. For example, with Manage Tags selected, ViewKey is saved as
		// ManageTags and onViewCreated later re-highlights tabViews.get("ManageTags"). If no tab
		// is selected, no key is written and the restore step does nothing.
		String selected = null;
		for (Map.Entry<String, View> pair : tabViews.entrySet()) {
			if (pair.getValue().isSelected()) {
				selected = pair.getKey();
				break;
			}
		}
		if (selected != null) {
			outState.putString("ViewKey", selected);
		}
	}


	@Override
	public void onTargetCreditsChanged() {
		// Called by the target-credits store while this fragment is registered, between onStart
		// and onStop. The value is read back from the store, not taken from the callback.
		creditsValue.setText(String.valueOf(CpdManager.getInstance(getActivity()).getTargetCredits().getTargetCredits()));
		
	}
	
	  @Override
	    public void onStart() {
	        super.onStart();
	        new Analytics.ScreenViewEvent(getActivity(), Analytics.Page.Settings).send();
	        // Registration is skipped when there is no store, which matches the null check in
	        // onStop.
	        if(CpdManager.getInstance(getActivity()).getTargetCredits() != null){
	        CpdManager.getInstance(getActivity()).getTargetCredits().addListener(this);
	        }
	    }
	   
	
	  @Override
	    public void onStop() {
	        super.onStop();
	        if(CpdManager.getInstance(getActivity()).getTargetCredits() != null){
		        CpdManager.getInstance(getActivity()).getTargetCredits().removeListener(this);
		       }
	    }
}
