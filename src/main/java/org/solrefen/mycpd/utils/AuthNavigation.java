/*
 * Routes the user through login, session restore or registration before running an action, and
 * launches the screens involved. ensureAuthenticated asks the LoginManager held by CpdManager:
 * when logged in it runs the callback at once; when a saved session exists it shows a progress
 * dialog, auto-logs in and runs the callback once that completes; otherwise it may open login or
 * registration instead. openNewCpd, openCpdReflection and showManageAppraisal wrap their own
 * screen launch in a Runnable and pass it through ensureAuthenticated. startActivityOptionalResult
 * is the shared launcher, and a request code of -1 means no result is requested.
 */
package org.solrefen.mycpd.utils;

import android.app.Activity;
import android.content.Intent;

import org.solrefen.mycpd.R;
import org.solrefen.mycpd.data.LoginManager;
import org.solrefen.mycpd.appraisal.CpdManager;
import org.solrefen.mycpd.fragments.SetAppraisalFragment;
import org.solrefen.mycpd.login.LoginActivity;
import org.solrefen.mycpd.myactivities.NewEditCPDActivity;
import org.solrefen.mycpd.registration.RegistrationActivity;
import org.solrefen.mycpd.registration.RegistrationDialogActivity;

/**
 * Provides common authentication related navigation behaviour
 * 
 */
public class AuthNavigation {

	public interface AuthCallbacks {
		public void onVoiceMemoRecorded(String voiceMemoFile);

		public void onNewActivity();
	}

	/**
	 * Restoring means the callback has not run yet and will run after the auto-login completes;
	 * NotAuthenticated means this call never runs it.
	 */
	public enum AuthStatus {
		Authenticated, NotAuthenticated, Restoring;
	}

	/**
	 * Passes -1 so any login screen is started without a result request, and registration is never
	 * offered. With allowRestoringSession true and no saved session, nothing is shown at all.
	 */
	public static AuthStatus ensureAuthenticatedOr(final Activity activity,
			boolean allowRestoringSession, Runnable callback) {
		return ensureAuthenticated(activity, -1, allowRestoringSession, false,
				callback);
	}

	/**
	 * Authenticated means the callback has already run synchronously on this thread before the
	 * method returns.
	 */
	public static AuthStatus ensureAuthenticated(final Activity activity,
			int requestCode, boolean allowRestoringSession,
			boolean showRegistrationIfUnauthenticated, final Runnable callback) {
		if (!CpdManager.getInstance(activity).getLoginManager()
				.isLoggedIn()) {
			if (CpdManager.getInstance(activity).getLoginManager()
					.hasSavedSession()) {
				// Login without showing UI, then call the callback
				AuthStatus res = AuthStatus.Restoring;
				// The dialog is shown before autoLogin starts and is dismissed only in its
				// completion Runnable, so it covers the whole restore.
				AppUtils.showProgressDialog(activity.getFragmentManager(),
						null, "Loading activities...");
				CpdManager.getInstance(activity).getLoginManager()
						.autoLogin(new Runnable() {
							public void run() {
								AppUtils.dismissProgressDialog(activity
										.getFragmentManager());
								if (callback != null) {
									callback.run();
								}
							}
						});
				// Returned before the callback runs, so callers must not assume the action has
				// happened.
				return res;
			} else {
				// Show the login UI
				AuthStatus res = AuthStatus.NotAuthenticated;
				// No saved session: if a previous user is recorded, login is shown; otherwise
				// registration is shown only when requested. For example, a first launch with
				// showRegistrationIfUnauthenticated true opens registration.
				if (!allowRestoringSession) {
					if (isAuthenticated(activity)) {
						showLogin(activity, requestCode);
					} else if (showRegistrationIfUnauthenticated) {
						showRegistration(activity, requestCode);
					}
				}
				return res;
			}
		} else {
			if (callback != null) {
				callback.run();
			}
			return AuthStatus.Authenticated;
		}
	}

	public static void showLogin(Activity activity) {
		showLogin(activity, -1);
	}

	public static void showLogin(Activity activity, int requestCode) {
		Intent intent = new Intent(activity, LoginActivity.class);
		startActivityOptionalResult(activity, intent, requestCode);
	}

	/**
	 * requestCode applies only to a login or registration screen opened along the way; the editor
	 * itself is always started with startActivity. The voice memo extra is added only when a file
	 * is given.
	 */
	public static void openNewCpd(final Activity activity, int requestCode,
			final String voiceMemoFile) {
		Runnable callback = new Runnable() {
			public void run() {
				Intent intent = new Intent(activity, NewEditCPDActivity.class);
				if (voiceMemoFile != null) {
					intent.putExtra("voice_memo_file", voiceMemoFile);
				}
				activity.startActivity(intent);
			}
		};
		ensureAuthenticated(activity, requestCode, false, true, callback);
	}

	/**
	 * Opens the editor on an existing item identified by cpdId, flagging whether a reflection is
	 * being added.
	 */
	public static void openCpdReflection(final Activity activity,
			int requestCode, final String cpdId, final boolean addReflection) {
		Runnable callback = new Runnable() {
			public void run() {
				Intent intent = new Intent(activity, NewEditCPDActivity.class);
				intent.putExtra("cpd_id", cpdId);
				intent.putExtra("add_reflection", addReflection);
				activity.startActivity(intent);
			}
		};
		ensureAuthenticated(activity, requestCode, false, true, callback);
	}

	/**
	 * setFlags replaces any flags already on the intent. A request code of -1 starts the activity
	 * plainly; any other value requests a result.
	 */
	public static void startActivityOptionalResult(Activity activity,
			Intent intent, int requestCode) {
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		if (requestCode == -1) {
			// FLAG_ACTIVITY_FORWARD_RESULT is added only on the plain-start branch because Android
			// rejects it together with startActivityForResult. It hands the new activity's result
			// to whoever started this one.
			if (activity.getCallingActivity() != null) {
				// Pass the result on to the original caller
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			}
			activity.startActivity(intent);
		} else {
			activity.startActivityForResult(intent, requestCode);
		}
	}

	/**
	 * Takes a support FragmentActivity because the dialog is shown through the support fragment
	 * manager.
	 */
	public static void showManageAppraisal(final android.support.v4.app.FragmentActivity activity,
			int requestCode) {
		Runnable callback = new Runnable() {
			public void run() {
				SetAppraisalFragment dialog = SetAppraisalFragment
						.newInstance();
				dialog.show(activity
						.getSupportFragmentManager(), "ManageAppraisalDialog");
			};
		};
		ensureAuthenticated(activity, requestCode, false, true, callback);
	}

	public static void showRegistration(final Activity activity) {
		showRegistration(activity, -1);
	}

	public static void showRegistration(final Activity activity, int requestCode) {
		Intent intent;
		// The is_tablet resource chooses the dialog-styled registration screen on tablets.
		if (activity.getResources().getBoolean(R.bool.is_tablet)) {
			intent = new Intent(activity, RegistrationDialogActivity.class);
		} else {
			intent = new Intent(activity, RegistrationActivity.class);
		}
		startActivityOptionalResult(activity, intent, requestCode);
	}

	/**
	 * Checks only whether a previous user was recorded, not whether a session is currently active.
	 */
	private static boolean isAuthenticated(Activity activity) {
		return LoginManager.hasLastUser(activity);
	}
}
