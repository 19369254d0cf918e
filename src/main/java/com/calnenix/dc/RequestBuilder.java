package com.calnenix.dc;

import com.talmetec.mobile.dc.device.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/**
 * Puts the collector's own parameters on an event. Values it adds are URL-encoded here, once;
 * values handed in by the tracker are already encoded.
 */
public final class RequestBuilder {
    /**
     * A gap longer than this since the last event starts a new session.
     */
    private static final long SESSION_TIMEOUT = 30 * 60 * 1000;

    private RequestBuilder() {
    }

    static String encode(String value) {
        try {
            return value == null ? null : URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void putParam(Map<String, String> params, Parameter parameter, String value) {
        if (value != null) params.put(parameter.toString(), value);
    }

    public static void addEventParams(Map<String, String> params, String uri, String title, String description, String type) {
        params.put("dcsuri", encode(uri));
        if (title != null) params.put("WT.ti", title);
        params.put("WT.sys", type);
    }

    public static void addScreenParams(Map<String, String> params, String sourceSystem, String orientation) {
        if (sourceSystem != null) params.put("WT.src", sourceSystem);
        if (orientation != null) params.put("WT.so", encode(orientation));
    }

    /**
     * Visitor id, session start and the time of the last event. A long gap starts a new session.
     */
    public static void addSessionParams(DataCollector dc, Map<String, String> params) throws TrackingException {
        if (dc.getEventQueue() == null) throw new TrackingException("The data collector is not configured");
        long now = System.currentTimeMillis();
        if (now - dc.getLastEventTime() > SESSION_TIMEOUT) dc.setSessionStartTime(now);
        params.put(DataCollector.visitorIdParam, encode(dc.getVisitorId()));
        params.put(DataCollector.visitStartParam, String.valueOf(dc.getSessionStartTime()));
        params.put(DataCollector.firstVisitParam, String.valueOf(dc.getLastEventTime()));
    }

    /**
     * The given params (if any) with the device and app parameters added, in a new sorted map.
     */
    public static Map<String, String> buildParams(DataCollector dc, String uri, Map<String, String> params, Configuration configuration) {
        Map<String, String> out = new TreeMap<String, String>();
        if (params != null) out.putAll(params);
        Object context = DataCollector.getContext();
        putDevice(out, "WT.os", DeviceInfo.getOsVersion());
        putDevice(out, "WT.dm", DeviceInfo.getDeviceModel());
        putDevice(out, "WT.ul", DeviceInfo.getLanguage());
        putDevice(out, "WT.co", DeviceInfo.getCountry());
        putDevice(out, "WT.av", DeviceInfo.getVersionCode(context));
        putDevice(out, "WT.sr", DeviceInfo.getScreenResolution(context));
        putDevice(out, "WT.ct", DeviceInfo.getActiveNetworkType(context));
        if (uri != null) out.put("dcsuri", encode(uri));
        return out;
    }

    private static void putDevice(Map<String, String> params, String key, String value) {
        if (value != null && !params.containsKey(key)) params.put(key, encode(value));
    }
}
