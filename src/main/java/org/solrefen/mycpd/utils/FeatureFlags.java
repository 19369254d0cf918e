package org.solrefen.mycpd.utils;

import android.content.Context;

/**
 * A central place for top-level feature flags
 * 
 */
public class FeatureFlags {
	/**
	 * isEnabled always returns true, so the action always runs.
	 */
	public static void runIfEnabled(Context context) {
		if (isEnabled()) {
			enabledAction(context);
		}
	}

	private static boolean isEnabled() {
		return true;
	}

	private static void enabledAction(Context context) {
	}
}
