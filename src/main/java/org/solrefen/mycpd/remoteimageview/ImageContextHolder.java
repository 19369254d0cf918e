/*
 * Keeps one Context in a public static field that any code can set or read.
 */
package org.solrefen.mycpd.remoteimageview;

import android.content.Context;

public class ImageContextHolder {
	public static Context context;

	public static void setContext(Context context) {
		ImageContextHolder.context = context;
	}

	public static Context getContext() {
		return context;
	}

}
