/*
 * Sends events to the DataCollector library, URL-encoding the category, the action and each param
 * value while passing the path as given. Nothing is sent until setEnabled(true), which also
 * configures the collector. With debug on, each event is first appended as one line to a log file
 * in external storage. A TrackingException is rethrown as IllegalArgumentException, which
 * BaseEvent.send catches.
 */
package org.solrefen.mycpd.analytics;

import android.os.Environment;

import com.calnenix.dc.CalnenixConfigurator;
import com.calnenix.dc.DataCollector;
import com.calnenix.dc.TrackingException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.solrefen.mycpd.remoteimageview.ImageContextHolder;
import org.solrefen.mycpd.utils.AppUtils;

public class CalneNixTracker implements Analytics.Tracker {
    private boolean enabled;
    boolean debugLog = false;
    FileWriter logWriter;

    /**
     * Opened on first use in append mode and then kept open, so every later row goes to the same
     * writer and rows from earlier runs remain.
     */
    private FileWriter getLogWriter() throws IOException {
        if (logWriter == null) {
            File path = Environment.getExternalStorageDirectory();

            File file = new File(path, "mycpd-calnenix.log");

            logWriter = new FileWriter(file, true);
        }

        return logWriter;
    }

    private String encode(String value) {
        try {
            // Every Java platform must support UTF-8, so the catch is not expected to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only values are encoded; keys are copied as they are, and each value must be non-null for
     * URLEncoder.
     */
    private Map<String, String> encodeParams(Map<String, String> params) {
        Map<String, String> result = new HashMap<>();

        for (Map.Entry<String, String> e : params.entrySet()) {
            String encoded = encode(e.getValue());
            result.put(e.getKey(), encoded);
        }

        return result;
    }

    private void writeDebugLog(String path, String category, String eventAction, Map<String, String> params) {
        if (!debugLog)
            return;

        try {
            // Logs the unencoded values, plus "eventType" when an action is given; an IOException
            // is dropped so logging cannot stop the event.
            Map<String, String> encodedParams = new HashMap<>(params);

            if (eventAction != null)
                encodedParams.put("eventType", eventAction);

            FileWriter writer = getLogWriter();

            String logRow = AppUtils.nowTimestamp() + " - " +
                    "dscuri: " + path + " " +
                    "eventDescr: " + category + " " +
                    "params: " + encodedParams.toString();

            writer.append(logRow + "\n");

            writer.flush();
        } catch (IOException e) {
            // do nothing
        }
    }

    @Override
    public void track(String path, String category, String eventAction, Map<String, String> params) {
        if (!enabled)
            return;

        writeDebugLog(path, category, eventAction, params);

        try {
            DataCollector.getInstance().trackScreenView(path, encode(category), encode(eventAction), encodeParams(params), null);
        } catch (TrackingException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    public void track(String path, String category, Map<String, String> params) {
        if (!enabled)
            return;

        writeDebugLog(path, category, null, params);

        try {
            DataCollector.getInstance().trackCustomEvent(path, encode(category), encodeParams(params));
        } catch (TrackingException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    @Override
    public void setDebug(boolean enabled) {
        this.debugLog = enabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // Turning tracking off only makes track return early; the collector is configured again
        // each time it is turned on.
        if (enabled == true)
            CalnenixConfigurator.ConfigureDC(ImageContextHolder.getContext());
    }
}
