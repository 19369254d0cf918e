/*
 * Hosts the app's single content container and swaps top-level screens into it in response to the
 * navigation drawer, deep links, back presses and login results. Each show method replaces the
 * container fragment and records the title and whether the dashboard is showing; onBackPressed
 * uses that flag to return to the dashboard before leaving the app. Screens that need a signed-in
 * user go through AuthNavigation with a request code, and onActivityResult maps a successful
 * result for that code back to the screen, or to the activity id or voice memo file stored
 * beforehand. Launch and new intents are routed through handleIntent. A session is started
 * silently on every resume, or interactively on the first start when no intent was handled. Logout
 * runs through a headless request fragment behind a progress dialog that cannot be cancelled.
 */
package org.solrefen.mycpd;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import org.solrefen.mycpd.about.AboutFragment;
import org.solrefen.mycpd.advicecasestudies.AdviceListFragment;
import org.solrefen.mycpd.analytics.Analytics.NewActivityEvent.ActivitySource;
import org.solrefen.mycpd.dashboard.DashboardFragment;
import org.solrefen.mycpd.data.AdviceCache;
import org.solrefen.mycpd.data.HtmlCache;
import org.solrefen.mycpd.data.LoginRequestFragment;
import org.solrefen.mycpd.gcm.GcmRegistrar;
import org.solrefen.mycpd.dialogs.CreateHotTopicDialog;
import org.solrefen.mycpd.dialogs.TopicChoiceListener;
import org.solrefen.mycpd.fragments.SettingsContainerFragment;
import org.solrefen.mycpd.fragments.TargetCreditDialogFragment;
import org.solrefen.mycpd.gmpframework.GmpFrameworkFragment;
import org.solrefen.mycpd.hottopics.HotTopicsFragment;
import org.solrefen.mycpd.models.ActivityTemplate;
import org.solrefen.mycpd.myactivities.MyCpdSplitFragment;
import org.solrefen.mycpd.navigation.NavDrawerAdapter.NavItem;
import org.solrefen.mycpd.network.ApiClient;
import org.solrefen.mycpd.network.ApiException;
import org.solrefen.mycpd.network.ResultCallback;
import org.solrefen.mycpd.network.responses.RequiredUpdateResponse;
import org.solrefen.mycpd.utils.AuthNavigation;
import org.solrefen.mycpd.utils.AuthNavigation.AuthStatus;
import org.solrefen.mycpd.utils.DeepLink;
import org.solrefen.mycpd.utils.DeepLink.DeepLinkType;
import org.solrefen.mycpd.utils.FeatureFlags;
import org.solrefen.mycpd.utils.RootCheck;

public class MainActivity extends FragmentActivity implements
		NavigationDrawerFragment.NavigationDrawerCallbacks,
		TopicChoiceListener, LoginRequestFragment.LoginListener,
		AuthNavigation.AuthCallbacks {

	/**
	 * Comes from the framework fragment manager, not the support one, because
	 * NavigationDrawerFragment extends android.app.Fragment; it is looked up in onCreate.
	 */
	private NavigationDrawerFragment navigationDrawer;
	private CharSequence currentTitle;

	/**
	 * True while a session restore started by startSession is still running, so repeated resumes
	 * don't start another one; the completion Runnable clears it.
	 */
	private boolean restoring;

	/**
	 * Set when a logout is requested, or when a logout request is found still loading in onCreate;
	 * cleared in onLogoutResult.
	 */
	private boolean loggingOut = false;

	/**
	 * Drives onBackPressed: false sends back to the dashboard, true lets the activity handle back
	 * normally. Each show method that replaces the container sets it.
	 */
	private boolean onDashboard = true;

	/**
	 * Kept so openPendingActivity can retry the same activity after a successful result for
	 * request code 6.
	 */
	private String pendingActivityId;

	/**
	 * Voice memo file kept for request code 3, so the new activity can be opened once login returns.
	 */
	private String pendingVoiceMemoFile;

	/**
	 * True only after a create with no saved state; onStart then handles the launch intent once,
	 * and handleIntent resets the flag so later starts skip that step.
	 */
	private boolean firstLaunch = false;

	/**
	 * Kept so that a later update check that no longer requires an update can hide the dialog
	 * shown earlier.
	 */
	private android.app.AlertDialog updateDialog;

	/**
	 * Returns true when the intent was acted on, and onStart then skips the interactive session
	 * start. A SessionExpiry extra takes precedence over any data URI. A missing URI, a URI that
	 * DeepLink.parse rejects, and an unmatched link type all return false.
	 */
	private boolean handleIntent(Intent intent) {
		firstLaunch = false;
		if (intent.getBooleanExtra("SessionExpiry", false)) {
			showDashboard(false);
			return true;
		}

		Uri uri = intent.getData();
		if (uri == null) {
			return false;
		}
		DeepLink deepLink;
		try {
			deepLink = DeepLink.parse(uri);
		} catch (IllegalArgumentException e) {
			return false;
		}

		// Advice, hot topic and case study links go through the drawer selection; activity links
		// go to the reflection screen behind login.
		if (deepLink.getType() == DeepLinkType.Advice) {
			showAdviceItem(deepLink.getId());
			return true;
		} else if (deepLink.getType() == DeepLinkType.Activity) {
			showActivity(deepLink.getId());
			return true;
		} else if (deepLink.getType() == DeepLinkType.HotTopic) {
			showHotTopic(deepLink.getId());
			return true;
		} else if (deepLink.getType() == DeepLinkType.CaseStudy) {
			showCaseStudy(deepLink.getId());
			return true;
		}
		return false;
	}

	/**
	 * Sets onDashboard to true, so the next back press goes to the default activity handling
	 * instead of back to this screen.
	 */
	private void showDashboard(boolean addToBackStack) {
		FragmentTransaction trans = this.getSupportFragmentManager()
				.beginTransaction();
		if (addToBackStack) {
			trans.addToBackStack("dashboard");
		}
		trans.replace(R.id.container, DashboardFragment.newInstance(),
				"DashboardFragment").commit();
		currentTitle = getString(R.string.title_mycpd);
		onDashboard = true;
	}

	/**
	 * selectItemByType runs the drawer selection, which calls onNavigationItemSelected and commits
	 * showAdvice's replace. executePendingTransactions forces that commit now, so the new "advice"
	 * fragment can be found by its tag. If it is not found, the id is dropped.
	 */
	private void showCaseStudy(String id) {
		navigationDrawer.selectItemByType(NavItem.Advice);
		setTitle(R.string.title_advice_case_studies);

		this.getSupportFragmentManager().executePendingTransactions();
		AdviceListFragment advice = (AdviceListFragment) getSupportFragmentManager()
				.findFragmentByTag("advice");
		if (advice != null) {
			advice.selectCaseStudyById(this, id);
		}
	}

	/**
	 * Reuses a hot topics fragment already registered under its tag instead of building a new one.
	 */
	private void showHotTopics(boolean addToBackStack) {
		FragmentTransaction trans = this.getSupportFragmentManager()
				.beginTransaction();

		if (addToBackStack) {
			trans.addToBackStack("hotTopics");
		}
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				"hotTopics");
		if (fragment == null) {
			fragment = HotTopicsFragment.newInstance();
		}

		trans.replace(R.id.container, fragment, "hotTopics").commit();
		currentTitle = getString(R.string.title_hot_topics);
		onDashboard = false;
	}

	private void showActivity(String id) {
		// Request code 6 is answered by openPendingActivity, which reuses this id.
		pendingActivityId = id;
		AuthNavigation.openCpdReflection(this, 6, id, true);
	}

	private void showAdvice(boolean addToBackStack) {
		FragmentTransaction trans = this.getSupportFragmentManager()
				.beginTransaction();

		if (addToBackStack) {
			trans.addToBackStack("advice");
		}
		trans.replace(R.id.container, AdviceListFragment.newInstance(), "advice")
				.commit();
		currentTitle = getString(R.string.title_advice_case_studies);
		onDashboard = false;
	}

	private void showAdviceItem(String id) {
		navigationDrawer.selectItemByType(NavItem.Advice);
		setTitle(R.string.title_advice_case_studies);

		this.getSupportFragmentManager().executePendingTransactions();
		// Rebuilding the options menu makes onCreateOptionsMenu call updateActionBarTitle, so the
		// title follows the new drawer selection.
		invalidateOptionsMenu();
		AdviceListFragment advice = (AdviceListFragment) getSupportFragmentManager()
				.findFragmentByTag("advice");
		if (advice != null) {
			advice.selectAdviceById(this, id);
		}
	}

	private void showGmpFramework(boolean addToBackStack) {
		showGmpFrameworkSection(addToBackStack, HtmlCache.HtmlSection.OVERVIEW);
	}

	/**
	 * Returns false only when AuthNavigation reports NotAuthenticated, and the drawer then keeps
	 * its current highlight. The Runnable performs the actual replace. When login is needed first,
	 * a successful result for request code 2 in onActivityResult calls this method again.
	 */
	private boolean showSettings(final boolean addToBackStack) {
		AuthStatus authenticated = AuthNavigation.ensureAuthenticated(this,
				2, false, true, new Runnable() {

					@Override
					public void run() {
						FragmentTransaction trans = getSupportFragmentManager()
								.beginTransaction();
						if (addToBackStack) {
							trans.addToBackStack("settings");
						}
						trans.replace(R.id.container,
								SettingsContainerFragment.newInstance(),
								"SettingsFragment").commit();
						currentTitle = getString(R.string.title_settings);
						onDashboard = false;
					}
				});
		return authenticated != AuthStatus.NotAuthenticated;
	}

	/**
	 * Same pattern as showSettings, but with request code 1 and the "myCPD" tag.
	 */
	private boolean showMyActivities(final boolean addToBackStack) {
		AuthStatus authenticated = AuthNavigation.ensureAuthenticated(this,
				1, false, true, new Runnable() {
					@Override
					public void run() {
						FragmentTransaction trans = getSupportFragmentManager()
								.beginTransaction();

						if (addToBackStack) {
							trans.addToBackStack("myActivities");
						}
						trans.replace(R.id.container,
								MyCpdSplitFragment.newInstance(), "myCPD")
								.commit();
						currentTitle = getString(R.string.title_my_activities);
						onDashboard = false;
					}
				});
		return authenticated != AuthStatus.NotAuthenticated;
	}

	private void showAbout(boolean addToBackStack) {
		FragmentTransaction trans = this.getSupportFragmentManager()
				.beginTransaction();
		if (addToBackStack) {
			trans.addToBackStack("about");
		}
		// Unlike the other screens, this fragment is added without a tag.
		trans.replace(R.id.container, AboutFragment.newInstance()).commit();
		currentTitle = getString(R.string.title_about);
		onDashboard = false;
	}

	/**
	 * Runs on every create and resume. If the reported version code is above 40, a dialog that
	 * cannot be cancelled is shown, and its only button opens the store listing for this package.
	 * Otherwise any dialog shown earlier is hidden. Errors are ignored and leave the current
	 * dialog state unchanged.
	 */
	private void checkRequiredUpdate() {
		ApiClient client = ApiClient.getInstance(this);
		client.checkForUpdates(new ResultCallback<RequiredUpdateResponse>() {

			@Override
			public void onSuccess(RequiredUpdateResponse response) {
				if (response.getUpdate().getVersionCode() > 40) {
					final String appPackageName = getPackageName(); // getPackageName()
																	// from
																	// Context
																	// or
																	// Activity

					AlertDialog.Builder builder = new AlertDialog.Builder(
							MainActivity.this);
					builder.setMessage(response.getUpdate().getMessage())
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The market: scheme is tried first. If no installed app
									// handles it, startActivity throws ActivityNotFoundException
									// and the web listing opens instead.
									try {
										startActivity(new Intent(
												Intent.ACTION_VIEW, Uri
														.parse("market://details?id="
																+ appPackageName)));
									} catch (ActivityNotFoundException anfe) {
										startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("https://play.google.com/store/apps/details?id="
														+ appPackageName)));
									}
								}
							});
					updateDialog = builder.create();
					updateDialog.show();
				} else {
					if (updateDialog != null) {
						updateDialog.hide();
					}
				}
			}

			@Override
			public void onError(ApiException.ErrorType error) {
			}

		});
	}

	private boolean handleLaunchIntent() {
		return handleIntent(getIntent());
	}

	private void openPendingActivity() {
		AuthNavigation.openCpdReflection(this, 6, pendingActivityId, true);
	}

	private void showLogin() {
		AuthNavigation.showLogin(this);
	}

	private void openPendingVoiceMemo() {
		AuthNavigation.openNewCpd(this, 3, pendingVoiceMemoFile);
	}

	/**
	 * Called from onCreate. If a logout request fragment is already registered and still loading,
	 * loggingOut is set so it matches the request in progress.
	 */
	private void checkLogoutRequest() {
		LoginRequestFragment loginRequest = (LoginRequestFragment) getSupportFragmentManager()
				.findFragmentByTag("logoutRequest");
		if (loginRequest != null && loginRequest.isLoading()) {
			loggingOut = true;
		}
	}

	/**
	 * Uses the same sequence as showCaseStudy (drawer select, then executePendingTransactions), so
	 * the hot topics fragment is registered before showTopicById is called on it.
	 */
	public void showHotTopic(String id) {
		navigationDrawer.selectItemByType(NavItem.HotTopics);
		setTitle(R.string.title_hot_topics);
		this.getSupportFragmentManager().executePendingTransactions();
		HotTopicsFragment fragment = (HotTopicsFragment) getSupportFragmentManager()
				.findFragmentByTag("hotTopics");
		if (fragment != null) {
			fragment.showTopicById(id);
		}

	}

	@Override
	public void onTopicChosen(ActivityTemplate activity, ActivitySource source) {
		CreateHotTopicDialog dialog = CreateHotTopicDialog.newInstance(
				activity, source);
		dialog.show(getSupportFragmentManager(),
				"createActivityFromTemplateDialog");
	}

	/**
	 * The silently flag is passed straight to AuthNavigation. restoring becomes true only when the
	 * call reports AuthStatus.Restoring; the Runnable then clears it and refreshes the drawer's
	 * logout row once the session is ready.
	 */
	public void startSession(boolean silently) {
		if (!restoring) {
			restoring = AuthNavigation.ensureAuthenticatedOr(this, silently,
					new Runnable() {

						@Override
						public void run() {
							restoring = false;
							navigationDrawer.updateLogoutVisibility();
						}
					}) == AuthStatus.Restoring;
		}
	}

	/**
	 * A new GmpFrameworkFragment is built on every call, and its section is set before the
	 * transaction is committed.
	 */
	public void showGmpFrameworkSection(boolean addToBackStack,
			HtmlCache.HtmlSection section) {
		FragmentTransaction trans = this.getSupportFragmentManager()
				.beginTransaction();
		if (addToBackStack) {
			trans.addToBackStack("gmpFramework");
		}
		GmpFrameworkFragment fragment = GmpFrameworkFragment.newInstance();
		fragment.setSection(section);
		trans.replace(R.id.container, fragment, "TagGMPFramework").commit();
		currentTitle = getString(R.string.title_gmp_framework);
		onDashboard = false;
	}

	/**
	 * The return value controls whether the drawer moves its highlight. Only My activities and
	 * Settings can return false, and only when AuthNavigation reports NotAuthenticated.
	 */
	@Override
	public boolean onNavigationItemSelected(NavItem item) {
		boolean handled = true;
		switch (item) {
		case Dashboard:
			showDashboard(false);
			break;
		case MyActivities:
			handled = showMyActivities(false);
			break;
		case HotTopics:
			showHotTopics(false);
			break;
		case GmpFramework:
			showGmpFramework(false);
			break;
		case Advice:
			showAdvice(false);
			break;
		case Settings:
			handled = showSettings(false);
			break;
		case About:
			showAbout(false);
			break;
		default:
			break;
		}
		return handled;
	}

	@Override
	public void onVoiceMemoRecorded(String voiceMemoFile) {
		pendingVoiceMemoFile = voiceMemoFile;
		AuthNavigation.openNewCpd(this, 3, voiceMemoFile);
	}

	/**
	 * Whatever the result code, the progress dialog is dismissed and the login screen is shown.
	 */
	@Override
	public void onLogoutResult(int result) {
		loggingOut = false;
		DialogFragment existingDialog = (DialogFragment) getSupportFragmentManager()
				.findFragmentByTag("logoutProgressDialog");
		if (existingDialog != null) {
			existingDialog.dismiss();
		}

		showLogin();
	}

	@Override
	public void onNewActivity() {
		// Opens a new CPD entry with no voice memo.
		onVoiceMemoRecorded(null);
	}

	public void showHotTopicsFromMenu() {
		navigationDrawer.selectItemByType(NavItem.HotTopics);
	}

	public void showMyActivitiesFromMenu() {
		navigationDrawer.selectItemByType(NavItem.MyActivities);
	}

	public void showTargetCreditsDialog() {
		TargetCreditDialogFragment targetDialog = new TargetCreditDialogFragment();
		targetDialog.show(getSupportFragmentManager(),
				"setTargetCreditsDialogFragment");
	}

	/**
	 * Uses request code 4; a successful result for code 4 in onActivityResult calls this method
	 * again.
	 */
	public void openPendingSettings() {
		AuthNavigation.showManageAppraisal(this, 4);
	}

	public void updateActionBarTitle() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar
					.setTitle(navigationDrawer.getSelectedItem().getTitle(this));
		}
	}

	/**
	 * Moves the drawer to the dashboard and replaces any existing progress dialog. It then makes
	 * sure a headless LoginRequestFragment is registered under "logoutRequest" before calling
	 * requestLogout on it. The result arrives in onLogoutResult.
	 */
	@Override
	public void onLogoutRequested() {
		navigationDrawer.selectItemByType(NavItem.Dashboard);
		loggingOut = true;
		FragmentManager fm = getSupportFragmentManager();
		LogoutProgressDialogFragment existingDialog = (LogoutProgressDialogFragment) fm
				.findFragmentByTag("logoutProgressDialog");
		if (existingDialog != null) {
			existingDialog.dismiss();
		}
		LogoutProgressDialogFragment dialog = new LogoutProgressDialogFragment();
		dialog.show(fm, "logoutProgressDialog");
		fm.executePendingTransactions();
		LoginRequestFragment loginRequest = (LoginRequestFragment) fm
				.findFragmentByTag("logoutRequest");
		if (loginRequest == null) {
			loginRequest = new LoginRequestFragment();
			fm.beginTransaction().add(loginRequest, "logoutRequest").commit();
			// The headless fragment must be attached before requestLogout is called on it.
			fm.executePendingTransactions();
		}
		loginRequest.requestLogout();
	}

	/**
	 * Only RESULT_OK (-1) triggers anything. Codes 1 and 2 rerun the gated screen and set the
	 * drawer highlight with setCurrentPosition, which, unlike selectItem, does not fire a second
	 * navigation. Codes 3, 4 and 6 reopen the pending item. The work is posted to a Handler so
	 * that it runs after this callback returns.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			Intent data) {
		Log.d("LoginResult", requestCode + " " + resultCode);
		new Handler().post(new Runnable() {

			@Override
			public void run() {
				if (resultCode == -1) {
					switch (requestCode) {
					case 3:
						openPendingVoiceMemo();
						break;
					case 4:
						openPendingSettings();
						break;
					case 2:
						showSettings(false);
						navigationDrawer.setCurrentPosition(5);
						break;
					case 1:
						showMyActivities(false);
						navigationDrawer.setCurrentPosition(1);
						break;
					case 6:
						openPendingActivity();
						break;
					default:
						break;
					}
				}
			}
		});
	}

	/**
	 * The checks run in order. A settings container with its own back stack entries consumes the
	 * press. Next, the GMP framework fragment may handle it. Next, any screen other than the
	 * dashboard returns to the dashboard at drawer position 0. Only on the dashboard does the
	 * default back behaviour run.
	 */
	@Override
	public void onBackPressed() {
		SettingsContainerFragment settingsFragment = (SettingsContainerFragment) getSupportFragmentManager()
				.findFragmentByTag("SettingsFragment");
		if (settingsFragment != null && settingsFragment.hasBackStackEntries()) {
			return;
		}

		GmpFrameworkFragment gmpFragment = (GmpFrameworkFragment) getSupportFragmentManager()
				.findFragmentByTag("TagGMPFramework");
		if (gmpFragment != null && gmpFragment.handleBackPressed()) {
			return;
		}

		if (!onDashboard) {
			showDashboard(false);
			navigationDrawer.setCurrentPosition(0);
			getActionBar().setTitle(R.string.title_mycpd);
			invalidateOptionsMenu();
		} else {
			super.onBackPressed();
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On a rooted device the activity shows a toast and finishes before the layout or the
		// drawer is set up.
		if (RootCheck.isRooted()) {
			Toast.makeText(this, "Rooted device detected", Toast.LENGTH_LONG)
					.show();
			finish();
		} else {

			setContentView(R.layout.activity_main);
			checkRequiredUpdate();
			// setUp looks up views from the content layout, so it must run after setContentView.
			navigationDrawer = (NavigationDrawerFragment) getFragmentManager()
					.findFragmentById(R.id.navigation_drawer);
			navigationDrawer.setUp(R.id.navigation_drawer,
					(DrawerLayout) findViewById(R.id.drawer_layout));
			checkLogoutRequest();

			if (savedInstanceState == null) {
				firstLaunch = true;
			}
			GcmRegistrar.isPlayServicesAvailable(this);
		}
	}

	/**
	 * With the drawer closed, the title comes from the selected drawer item and returning true
	 * keeps the menu shown. With the drawer open, the drawer fragment sets the app-wide title in
	 * its own onCreateOptionsMenu.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (!navigationDrawer.isDrawerOpen()) {
			updateActionBarTitle();

			return true;
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		// Each resume reruns the update check, refreshes the logout row and tries a silent session
		// start; startSession skips that start while a restore is already running.
		super.onResume();
		FeatureFlags.runIfEnabled(this);
		Fabric.with(this, new Crashlytics());
		checkRequiredUpdate();
		navigationDrawer.updateLogoutVisibility();
		startSession(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Fetched on every start when nothing is stored yet.
		AdviceCache.getInstance(this).getContent(false);
		// Runs only on the first start after a fresh create. If handleIntent acts on the launch
		// intent, the interactive session start is skipped.
		if (firstLaunch) {

			if (!handleLaunchIntent()) {
				startSession(false);
			}

		}
	}

	/**
	 * Shown during logout. It cannot be cancelled by touch or back, so it stays until
	 * onLogoutResult or a new logout request dismisses it.
	 */
	public static class LogoutProgressDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setMessage(getString(R.string.logging_out));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			// Swallow the back key so the logout cannot be dismissed
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Consuming only KEYCODE_BACK leaves every other key to the dialog's normal
					// handling.
					return keyCode == KeyEvent.KEYCODE_BACK;
				}
			});
			return dialog;
		}
	}
}
