package org.solrefen.mycpd.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.solrefen.mycpd.MainActivity;
import org.solrefen.mycpd.data.LoginManager;
import org.solrefen.mycpd.appraisal.CpdManager;

/**
 * Simple state change listener that notifies its listeners when the login
 * session expires
 * 
 */
public class SessionExpiryWatcher implements LoginManager.LoginStateListener {

	public interface ExpiryListener {
		public void onSessionExpired(Context context);
	}

	public static class SessionExpiredHandler implements ExpiryListener {

		private final boolean finishOnExpiry;

		public SessionExpiredHandler() {
			this(false);
		}

		public SessionExpiredHandler(boolean finishOnExpiry) {
			this.finishOnExpiry = finishOnExpiry;
		}

		@Override
		public void onSessionExpired(Context context) {
			// Toast and move back to MainActivity
			Toast.makeText(context, "Session expired", Toast.LENGTH_LONG)
					.show();
			Intent intent = new Intent(context, MainActivity.class);
			intent.putExtra("SessionExpiry", true);
			// CLEAR_TOP removes activities above an existing MainActivity in the task, so going
			// back does not return to the expired screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent);
			// Only an Activity context can be finished; with any other context the intent is still
			// started.
			if (finishOnExpiry && (context instanceof Activity)) {
				((Activity) context).finish();
			}

		}
	}

	private Context context;
	private List<ExpiryListener> listeners = new ArrayList<ExpiryListener>();

	/**
	 * The constructor's listener is always notified first; listeners from addListener follow in
	 * the order they were added.
	 */
	public SessionExpiryWatcher(Context context, ExpiryListener listener) {
		this.context = context;
		listeners.add(listener);
	}

	/**
	 * Registers before the initial check, so a later expiry still reaches onSessionExpired. If the session
	 * is already logged out, listeners are notified at once, on this thread.
	 */
	public void startWatching() {
		LoginManager session = CpdManager.getInstance(context)
				.getLoginManager();
		session.addStateListener(this);
		// Initial state check
		if (!session.isLoggedIn()) {
			notifyExpired();
		}
	}

	public void addListener(ExpiryListener listener) {
		listeners.add(listener);
	}

	public void stopWatching() {
		LoginManager session = CpdManager.getInstance(context)
				.getLoginManager();
		session.removeStateListener(this);
	}

	@Override
	public void onLogin(LoginManager session) {
	}

	@Override
	public void onSessionExpired(LoginManager session) {
		notifyExpired();
	}

	@Override
	public void onLogout(LoginManager session) {
	}

	/**
	 * Calls every listener with the stored context. Adding a listener from inside a callback
	 * throws ConcurrentModificationException.
	 */
	public void notifyExpired() {
		for (ExpiryListener listener : listeners) {
			listener.onSessionExpired(context);
		}
	}
}
