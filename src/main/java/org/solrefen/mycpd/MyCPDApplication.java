/*
 * Sets up process-wide state when the application starts: gives the image loader the application
 * context, configures device parameters, and publishes itself through the static instance field.
 */
package org.solrefen.mycpd;

import android.app.Application;

import org.solrefen.mycpd.analytics.DeviceParams;
import org.solrefen.mycpd.remoteimageview.ImageContextHolder;

public class MyCPDApplication extends Application {

	public static MyCPDApplication instance;

	@Override
	public void onCreate() {
		super.onCreate();

		ImageContextHolder.setContext(this);
		DeviceParams deviceParams = DeviceParams.create(this);
		deviceParams.configure(true, false);

		instance = this;
	}
}
