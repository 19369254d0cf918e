/*
 * Holds the collector's settings as strings in a map seeded from Defaults.SETTINGS, with typed
 * getters that parse them on each read. Changes by name go through isValidSetting, so a value set
 * that way keeps its default's kind and the getters can parse it. applyRemoteConfig feeds a remote
 * map through the same check and then records its version. A separate sorted map holds override
 * params, and two volatile fields track the last config check and a meta hash outside the lock.
 */
package com.calnenix.dc;

import com.calnenix.dc.settings.LogLevel;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The collector's settings: the defaults, changed by name through setSetting or by a remote
 * configuration.
 */
public class Configuration {
    private final Map<String, String> settings = new HashMap<String, String>(Defaults.SETTINGS);
    private final Map<String, String> overrideParams = new TreeMap<String, String>();
    /**
     * These are volatile rather than locked: each access is a single read or write, and other
     * threads see it at once.
     */
    private volatile long lastConfigCheck;
    private volatile int metaHash;

    /**
     * A setting is valid when it is known and its value reads as the default's kind: a number
     * for a numeric default, true or false for a flag, a mode name for the encoding mode.
     */
    public static boolean isValidSetting(String name, String value) {
        // Only names present in the defaults are accepted, since an unknown name has no default to
        // compare kinds against; a null value is rejected.
        String standard = Defaults.SETTINGS.get(name);
        if (standard == null || value == null) return false;
        // Flags are matched case-sensitively, so "TRUE" is rejected.
        if (standard.equals("true") || standard.equals("false")) {
            return value.equals("true") || value.equals("false");
        }
        try {
            // Kinds are checked by parsing and catching; NumberFormatException is an
            // IllegalArgumentException, so networkRetries "3x" returns false while "12" passes. A
            // default that is neither a flag, a number nor one of the two enums, such as appName,
            // accepts any string.
            if (name.equals("encodingMode")) EncodingMode.valueOf(value);
            else if (name.equals("logLevel")) LogLevel.valueOf(value);
            else if (standard.matches("\\d+")) Long.parseLong(value);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return true;
    }

    public synchronized void setSetting(String name, String value, boolean global) {
        if (isValidSetting(name, value)) settings.put(name, value);
    }

    /**
     * This is the only read path to the map, and it shares the lock with setSetting, so the
     * unsynchronized typed getters still read under the lock.
     */
    private synchronized String get(String name) {
        return settings.get(name);
    }

    private long getLong(String name) {
        return Long.parseLong(get(name));
    }

    private boolean getFlag(String name) {
        return Boolean.parseBoolean(get(name));
    }

    public synchronized void setParam(String name, String value) {
        overrideParams.put(name, value);
    }

    public synchronized Map<String, String> getOverrideParams() {
        // A copy sorted by name is returned, so callers can iterate it without the lock and can't
        // change the stored params.
        return new TreeMap<String, String>(overrideParams);
    }

    /**
     * Applies the settings of a remote configuration and keeps its version.
     */
    public void applyRemoteConfig(String version, Map<String, String> config) {
        // Each entry is checked and stored under its own lock, so a reader can see part of a
        // remote config applied; a rejected entry keeps its previous value.
        for (Map.Entry<String, String> e : config.entrySet()) {
            setSetting(e.getKey(), e.getValue(), true);
        }
        synchronized (this) {
            // The version is stored directly, without passing through isValidSetting.
            settings.put("configVersion", version);
        }
    }

    public boolean isEnabled() {
        return getFlag("enabled");
    }

    public LogLevel getLogLevel() {
        return LogLevel.valueOf(get("logLevel"));
    }

    public boolean sendsTerminateEvent() {
        return getFlag("sendTerminateEvent");
    }

    public String getAppName() {
        return get("appName");
    }

    public long getNetworkRetries() {
        return getLong("networkRetries");
    }

    public long getLastConfigCheck() {
        return lastConfigCheck;
    }

    public void setLastConfigCheck(long time) {
        lastConfigCheck = time;
    }

    public long getConfigCheckInterval() {
        return getLong("configCheckInterval");
    }

    public String getConfigUrl() {
        return get("configUrl");
    }

    public String getConfigId() {
        return get("configId");
    }

    public String getConfigVersion() {
        return get("configVersion");
    }

    public int getMetaHash() {
        return metaHash;
    }

    public void setMetaHash(int hash) {
        metaHash = hash;
    }

    public long getSendInterval() {
        return getLong("sendInterval");
    }

    public long getRetryDelay() {
        return getLong("retryDelay");
    }

    public int getMaxRetryCount() {
        // The value is stored as a long string and narrowed to int here, as are readTimeout and
        // maxStackTraceDepth.
        return (int) getLong("maxRetryCount");
    }

    public boolean isRandomBackoff() {
        return getFlag("randomBackoff");
    }

    public long getServerErrorDelay() {
        return getLong("serverErrorDelay");
    }

    public String getEventUrl() {
        return get("eventUrl");
    }

    public String getSendMode() {
        return get("sendMode");
    }

    public int getReadTimeout() {
        return (int) getLong("readTimeout");
    }

    public EncodingMode getEncodingMode() {
        return EncodingMode.valueOf(get("encodingMode"));
    }

    public boolean isDebugEnabled() {
        return getFlag("debug");
    }

    public boolean isStackTraceEnabled() {
        return getFlag("stackTraceEnabled");
    }

    public int getMaxStackTraceDepth() {
        return (int) getLong("maxStackTraceDepth");
    }

    public String getErrorEventName() {
        return get("errorEventName");
    }
}
