/*
 * Relays CpdManager ready and closed events to a single listener between start and stop. If the
 * manager is already initialised, ready is reported at once. The managerReady flag makes closed
 * reach the listener only after a ready, and once per ready.
 */
package org.solrefen.mycpd.utils;

import android.content.Context;

import org.solrefen.mycpd.appraisal.CpdManager;

/**
 * A convenience class for obtaining a reference to an initialised CpdManager
 * when starting an activity
 * 
 */
public class SessionStateBinder implements CpdManager.CpdManagerListener {

	private final CpdManager manager;
	private boolean managerReady;
	private final CpdManager.CpdManagerListener listener;
	private boolean started;

	public SessionStateBinder(Context context,
			CpdManager.CpdManagerListener listener) {
		this.manager = CpdManager.getInstance(context);
		this.listener = listener;
	}

	/**
	 * Calling start twice without stop in between throws. stop resets the flag, so the binder can
	 * be started again.
	 */
	public void start() {
		if (started) {
			throw new IllegalStateException("Already started");
		}
		started = true;
		manager.addManagerListener(this);
		if (manager.isInitialized()) {
			onManagerReady(manager);
		}
	}

	@Override
	public void onManagerReady(CpdManager manager) {
		listener.onManagerReady(manager);
		// The flag is set only after the listener has returned.
		managerReady = true;
	}

	public void stop() {
		manager.removeManagerListener(this);
		// stop reports closed itself if ready was reported, so the listener sees a matching close
		// even though the manager may stay open.
		if (managerReady) {
			onManagerClosed(manager);
		}
		started = false;
	}

	@Override
	public void onManagerClosed(CpdManager manager) {
		if (managerReady) {
			listener.onManagerClosed(manager);
			managerReady = false;
		}
	}

}
