/*
 * Tracks which tutorials have been seen as boolean flags in the Tutorial preference file. A flag
 * not yet stored counts as unseen, so shouldShow returns true until markSeen is called. reset
 * clears every flag.
 */
package org.solrefen.mycpd.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class TutorialPrefs {

	public static void reset(Context context) {
		// apply writes to disk asynchronously, but reads through the same SharedPreferences object
		// see the change at once.
		TutorialPrefs.prefs(context).edit().clear().apply();
	}

	public static boolean shouldShow(Context context, String tutorialFlag) {
		boolean seen = TutorialPrefs.prefs(context).getBoolean(tutorialFlag,
				false);
		return !seen;
	}

	private static SharedPreferences prefs(Context context) {
		return AppUtils.getPrefs(context,
				PreferenceFiles.PreferenceFile.Tutorial);
	}

	public static void markSeen(Context context, String tutorialFlag) {
		TutorialPrefs.prefs(context).edit().putBoolean(tutorialFlag, true)
				.apply();
	}
}
