/*
 * Collects device, locale, network and app facts as strings for reporting, each through a static
 * getter. Most getters share one convention: a null or empty platform value becomes "unknown",
 * while an exception is logged and turns into null, so callers can tell a failed lookup from an
 * absent value. Methods that need a context accept Object and cast it to Context, most of them
 * inside their try block, so a wrong type usually ends as a logged exception. getWtId builds a
 * hashed identifier from the Android ID, and generateId builds a seeded 32-character id.
 */
package com.talmetec.mobile.dc.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.calnenix.dc.DataCollector;
import com.calnenix.dc.settings.IdHasher;

import java.util.Date;
import java.util.Locale;
import java.util.Random;

public abstract class DeviceInfo {

    public static String getOsVersion() {
        String osVersion;
        try {
            osVersion = Build.VERSION.RELEASE;
            if (osVersion == null || osVersion.equals("")) {
                osVersion = "unknown";
            }
        } catch (Exception e) {
            DataCollector.getLogger().debug("Exception fetching Build.VERSION.RELEASE value. ", e);
            osVersion = null;
        }
        return osVersion;
    }

    public static String getActiveNetworkType(Object context) {
        String openActiveNetwork = null;
        try {
            // When there is no active network, the result is "unknown", not null.
            NetworkInfo openActiveNI = ((ConnectivityManager) ((Context) context).getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            if (openActiveNI != null) {
                openActiveNetwork = openActiveNI.getTypeName();
                if (openActiveNetwork == null || openActiveNetwork.equals("")) {
                    openActiveNetwork = "unknown";
                }
            } else {
                openActiveNetwork = "unknown";
            }
        } catch (Exception e) {
            DataCollector.getLogger().debug("Exception fetching ActiveNetworkInfo value.", e);
            openActiveNetwork = null;
        }
        return openActiveNetwork;
    }
    
    public static String getSimOperatorName(Object context) {
        String operatorName;
        try {
            operatorName = ((TelephonyManager) ((Context)context).getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
            if (operatorName == null || operatorName.equals("")) {
                operatorName = "unknown";
            }
        } catch (Exception e) {
            DataCollector.getLogger().debug("Exception fetching TelephonyManager.getSimOperatorName value. ", e);
            operatorName = null;
        }
        return operatorName;
    }
    
    public static String getLanguage() {
        String deviceLanguage;
        try {
            // The language name is rendered for display, e.g. "English" rather than the code "en".
            deviceLanguage = Locale.getDefault().getDisplayLanguage();
            if (deviceLanguage == null || deviceLanguage.equals("")) {
                deviceLanguage = "unknown";
            }
        } catch (Exception e) {
            DataCollector.getLogger().error("Exception fetching Locale.getDefault.getDisplayLanguage", e);
            deviceLanguage = null;
        }

        return deviceLanguage;
    }

    /**
     * Returns "" when the setting is absent and null when the lookup throws; the cast sits outside
     * the try, so a non-Context argument throws to the caller.
     */
    private static String getAndroidId(Object context) {
        String androidId = null;
        Context ctx = (Context) context;
        try {
            androidId = Settings.System.getString(ctx.getContentResolver(), Settings.System.ANDROID_ID);
            if (androidId == null) {
                androidId = "";
            }
        } catch (Exception e) {
            DataCollector.getLogger().debug("Exception fetching System.ANDROID_ID value. ", e);
            androidId = null;
        }
        return androidId;
    }

    /**
     * Calculate the WT ID to be used to create a session for the device.
     * @return The WTID for the device.
     */
    public static String getWtId(Object context) {
        String androidId = getAndroidId(context);
        DataCollector.getLogger().debug("WTID: The value returned from android.provider.Settings.Secure.ANDROID_ID = " + androidId);
        // Both failure forms from getAndroidId, null and empty, give an empty WTID rather than a
        // hash of nothing.
        if (androidId == null || "".equals(androidId)) {
            return "";
        } else {
            //hash the androidId, base64 encode the hash and return the result
            String encodedId = IdHasher.encodeHash(androidId);
            DataCollector.getLogger().debug("WTID: The WTID after hashing it and base64ing the hash = " + encodedId);
            return encodedId == null ? "" : encodedId;
        }
    }
    
    public static String getCountry() {
        String country;
        try {
            // Display name of the country, e.g. "United States", unlike the short code returned by
            // getNetworkCountryIso.
            country = Locale.getDefault().getDisplayCountry();
            if (country == null || country.equals("")) {
                country = "unknown";
            }
        } catch (Exception e) {
            DataCollector.getLogger().error("Exception fetching Locale.getDefault.getDisplayCountry", e);
            country = null;
        }

        return country;
    }
    
    public static String getVersionCode(Object context) {
        String versionCode;
        try {
            // Flags 0 requests no extra package data; a package that cannot be found throws, and
            // the result becomes null.
            PackageInfo packageInfo = ((Context) context).getPackageManager().getPackageInfo(((Context) context).getPackageName(), 0);
            if (packageInfo == null) {
                versionCode = "unknown";
            } else {
                // The manifest's integer versionCode as text, e.g. 42 becomes "42".
                versionCode = String.valueOf(packageInfo.versionCode);
            }

        } catch (Exception e) {
            DataCollector.getLogger().debug("Exception fetching Manifest's versionCode. ", e);
            versionCode = null;
        }

        return versionCode;
    }

    public static String getDeviceModel() {
        String platformModel;
        try {
            platformModel = Build.MODEL;
            if (platformModel == null || platformModel.equals("")) {
                platformModel = "unknown";
            }

        } catch (Exception e) {
            DataCollector.getLogger().debug("Exception fetching Build.MODEL value. ", e);
            platformModel = null;
        }
        return platformModel;
    }
    
    public static String getScreenResolution(Object context) {
        String screenResolution;
        try {
            // Width and height come from the default display, in pixels.
            Display display = ((WindowManager) ((Context) context).getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            int width = display.getWidth();
            int height = display.getHeight();
            // A 0x0 display is reported as "unknown"; any other size reads like "480x800".
            screenResolution = width + "x" + height;
            if (screenResolution == null || screenResolution.equals("") || screenResolution.equals("x") || screenResolution.equals("0x0")) {
                screenResolution = "unknown";
            }
        } catch (Exception e) {
            DataCollector.getLogger().error("Exception fetching Locale.getDefault.getDisplayCountry", e);
            screenResolution = null;
        }

        return screenResolution;
    }
    
    public static String getNetworkCountryIso(Object context) {
        String countryIso;
        try {
            // ISO country code of the network the device is registered on, which can differ from
            // the SIM or locale country.
            countryIso = ((TelephonyManager) ((Context) context).getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
            if (countryIso == null || countryIso.equals("")) {
                countryIso = "unknown";
            }
        } catch (Exception e) {
            DataCollector.getLogger().error("Exception fetching RadioInfo.getCountryCode", e);
            countryIso = null;
        }
        return countryIso;
    }

    /**
     *
     * @param start the epoch date
     * @param seed random number seed
     * @return 32 char hex string
     */
    public static String generateId(Date start, long seed) {
        // The id starts with a fixed '2', followed by random hex digits and then the decimal
        // milliseconds of start.
        StringBuffer uuid = new StringBuffer("2");
        String time = String.valueOf(start.getTime());
        // The Random is seeded, so the same seed and date always give the same id.
        Random rand = new Random(seed);
        // Runs 31 - time.length() times so the total length is 32; e.g. a 13-digit timestamp gets
        // 18 hex digits, and 1 + 18 + 13 = 32.
        for (int i = 2; i <= 32 - time.length(); i ++) {
            uuid.append(Integer.toHexString(rand.nextInt(16)));
        }
        // The timestamp length is not checked: one longer than 31 digits adds no hex digits and
        // gives more than 32 characters.
        return uuid + time;
    }
    
    public static String getReferrer(Object context) {
        String referrer = "";
        if (context == null) {
            return referrer;
        }

        try {
            // Three outcomes: "" for a null context or a failure, "unknown" when no WT_Referrer
            // value is stored, and the stored value otherwise.
            referrer = ((Context) context).getSharedPreferences("CalnenixPrefFile", Context.MODE_PRIVATE).getString("WT_Referrer", "unknown");
        } catch (Exception e) {
            DataCollector.getLogger().error("Exception fetching referrer at getAndroidMarketReferrer", e);
            referrer = "";
        }
        return referrer;
    }
}
