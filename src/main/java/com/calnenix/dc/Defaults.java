package com.calnenix.dc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Default values of the collector's settings. Any of them can be changed by name through
 * DataCollector.setSetting.
 */
public final class Defaults {
    public static final String USER_AGENT = "CalnenixDC/Android";

    public static final Map<String, String> SETTINGS;

    static {
        Map<String, String> s = new HashMap<String, String>();
        s.put("enabled", "true");
        // No collection server is named anywhere: the host is a placeholder, and a run points
        // eventUrl at its own server.
        s.put("eventUrl", "http://collector.example/dcs");
        s.put("configId", "mycpd");
        s.put("sendMode", "events");
        s.put("configUrl", "");
        s.put("configVersion", "0");
        s.put("configCheckInterval", "0");
        s.put("sendInterval", "200");
        s.put("retryDelay", "5000");
        s.put("serverErrorDelay", "10000");
        s.put("networkRetries", "3");
        s.put("maxRetryCount", "3");
        s.put("readTimeout", "15000");
        s.put("randomBackoff", "false");
        s.put("encodingMode", "PLAIN");
        s.put("debug", "false");
        s.put("sendTerminateEvent", "false");
        s.put("appName", "MyCPD");
        s.put("stackTraceEnabled", "true");
        s.put("maxStackTraceDepth", "10");
        s.put("errorEventName", "Application Error");
        s.put("logLevel", "ERROR");
        SETTINGS = Collections.unmodifiableMap(s);
    }

    private Defaults() {
    }
}
