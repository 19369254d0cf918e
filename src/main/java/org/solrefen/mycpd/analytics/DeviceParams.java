/*
 * Supplies the device, login and storage params that analytics events start from, and wires itself
 * into Analytics through configure. getParams builds a new map on each call, so events never share
 * it.
 */
package org.solrefen.mycpd.analytics;

import android.content.Context;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import org.solrefen.mycpd.appraisal.CpdManager;

public class DeviceParams implements Analytics.ParamsProvider {
    private final Context context;
    static DeviceParams instance;
    private boolean verbose;

    public DeviceParams(Context context) {
        this.context = context;
    }

    public static DeviceParams create(Context context) {
        DeviceParams params = new DeviceParams(context);
        instance = params;

        return params;
    }

    @Override
    public Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();

        // Logged in with a missing token reports "offline", logged in otherwise "online", and
        // logged out "none".
        params.put("login_state", CpdManager.getInstance(context).getLoginManager().isLoggedIn() ? (CpdManager.getInstance(context).getLoginManager().isTokenMissing() ? "offline" : "online" ) : "none");
        params.put("device_manufacturer", Build.MANUFACTURER);
        params.put("device_model", Build.MODEL);
        params.put("device_os_version", "" + Build.VERSION.SDK_INT);
        params.put("device_os", "android");
        params.put("number_of_activities", ActivityStats.getLastActivityCountText(context));
        params.put("total_storage", ActivityStats.getStorageBucketLabel(context));

        params.put("account", ActivityStats.getLastUserHashed(context));

        return params;
    }

    public void configure(boolean verbose, boolean debugEnabled) {
        this.verbose = verbose;

        // setEnabled runs before the provider is set, so enabling configures the collector first;
        // the verbose flag is what switches tracking on.
        Analytics.setEnabled(verbose);
        Analytics.setParamsProvider(this);
        Analytics.setDebug(debugEnabled);
    }
}
