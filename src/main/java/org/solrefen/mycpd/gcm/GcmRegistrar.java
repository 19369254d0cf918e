/*
 * Registers the device for Google Cloud Messaging on a background thread and reports the id to the
 * app's server through ApiClient. The id is cached in the default shared preferences together with
 * the app's versionCode, and a cached id is reused only while the versionCode matches. The cache
 * is written only after the server accepts the id. When Play services are missing, the device is
 * unregistered and the cache is cleared.
 */
package org.solrefen.mycpd.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import org.solrefen.mycpd.async.ParallelTask;
import org.solrefen.mycpd.network.ApiClient;
import org.solrefen.mycpd.network.ApiException;
import org.solrefen.mycpd.network.ResultCallback;
import org.solrefen.mycpd.utils.AppUtils;

public class GcmRegistrar {
    Context context;
    GoogleCloudMessaging gcm;

    public GcmRegistrar(Context context) {
        // Holds the application context, so checkPlayServices never shows its error dialog when
        // called through this instance.
        this.context = context.getApplicationContext();
    }

    private String getStoredRegistrationId() {
        SharedPreferences prefs = AppUtils.getDefaultPrefs(context);
        String registrationId = prefs.getString("gcm_reg_id", null);
        if (registrationId == null) return null;
        // A missing version reads as Integer.MIN_VALUE. Any mismatch, for example after an app
        // update changes versionCode, makes the cached id count as absent, so a fresh one is
        // fetched.
        int registeredVersion = prefs.getInt("gcm_reg_id_version", Integer.MIN_VALUE);
        if (registeredVersion != getAppVersion(context)) return null;
        return registrationId;
    }

    private void sendRegistrationToServer(final String registrationId) {
        ApiClient.getInstance(context).registerDevice(registrationId, new ResultCallback<Void>() {
            @Override
            public void onSuccess(Void dummy) {
                // Because caching happens only here, a first registration the server rejects
                // leaves nothing cached, and the next run calls register again.
                storeRegistrationId(registrationId);
            }

            @Override
            public void onError(ApiException.ErrorType errorType) {
                // Errors are ignored
            }
        });
    }

    public static boolean isPlayServicesAvailable(Activity activity) {
        return checkPlayServices(activity);
    }
    /**
     * The dialog needs an Activity; with any other context, a recoverable error just returns
     * false. Request code 1 is passed to the dialog for the activity result.
     */
    private static boolean checkPlayServices(Context activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        if (resultCode != ConnectionResult.SUCCESS) {

            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode) && activity instanceof Activity) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, (Activity) activity, 1).show();
            }
            return false;
        }
        return true;
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Wraps the checked exception in an unchecked one, so callers need no handler.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private void storeRegistrationId(String registrationId) {
        SharedPreferences prefs = AppUtils.getDefaultPrefs(context);
        int appVersion = getAppVersion(context);

        prefs.edit()
                .putString("gcm_reg_id", registrationId)
                .putInt("gcm_reg_id_version", appVersion)
                .apply();
    }

    private boolean isRegistered() {
        String registrationId = getStoredRegistrationId();
        return registrationId != null;
    }

    private boolean hasPlayServices() {
        return checkPlayServices(context);
    }

    /**
     * Calls register("YOUR_GCM_SENDER_ID") only when no id is cached for the current versionCode.
     * Otherwise it returns the cached id.
     */
    private String getOrFetchRegistrationId() throws IOException {
        if (!isRegistered())
            return getGcm().register("YOUR_GCM_SENDER_ID");
        else
            return getStoredRegistrationId();
    }

    /**
     * The cached id is cleared only if unregister() completes. On IOException the cache is left as it was.
     */
    private void deleteRegistrationId() {
        try {
            getGcm().unregister();
            // Storing null makes getStoredRegistrationId return null, so isRegistered is false on
            // the next run.
            storeRegistrationId(null);
        } catch (IOException e) {
            // Failures while unregistering are ignored
        }
    }

    private GoogleCloudMessaging getGcm() {
        if (gcm == null) {
            gcm = GoogleCloudMessaging.getInstance(context);
        }
        return gcm;
    }

    /**
     * Runs on AsyncTask.THREAD_POOL_EXECUTOR on HONEYCOMB and later. The id, whether cached or
     * new, is sent to the server on every call.
     */
    public void registerInBackground(boolean broadcastSuccess) {
        new ParallelTask<Void, Void, Void>() {
            protected Void runRegistration(Void... unused) {
                if (hasPlayServices()) {
                    try {
                        String regid = getOrFetchRegistrationId();
                        sendRegistrationToServer(regid);

                    } catch (IOException e) {
                        // Registration is not retried on failure
                    }
                }
                else {
                    deleteRegistrationId();
                }
                return null;
            }

            @Override
            protected Void doInBackground(Void... params) {
                // doInBackground runs off the main thread, which is why the blocking register and
                // unregister calls can be made here.
                return runRegistration(params);
            }
        }.executeCompat();
    }

}
