/*
 * Reports an uncaught exception as an error event: it collects the exception message, the thread's
 * description and, when enabled, the first configured stack frames joined by "_", cutting each to
 * 512 chars, into a key-sorted map. It then passes the map to the collector's trackError under the
 * configured event name.
 */
package com.calnenix.dc;

import java.util.Map;
import java.util.TreeMap;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Always throws, so no copy of this handler can be made through clone.
        throw new CloneNotSupportedException("Clone the UncaughtExceptionHandler, You can not, hmm");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        final Configuration config = DataCollector.getConfiguration();
        if (config.isDebugEnabled()) ex.printStackTrace();
        Map<String, String> tracking = new TreeMap<String, String>();
        String exception = "";
        // A null exception or message leaves the text empty.
        if (ex != null && ex.getMessage() != null) {
            exception = ex.getMessage();
        }
        String tName = "";
        if (thread != null) {
           tName = thread.toString();
        }
        // TODO UTF 8 encoding to be considered
        exception = exception.substring(0, (exception.length() > UTF8_CHARS_FREE_SPACE) ? UTF8_CHARS_FREE_SPACE: exception.length());
        // The cut above keeps at most 512 chars, so a 600-char message loses its last 88.
        tracking.put(ParamKey.WT_ER.toString(), exception);
        // TODO UTF 8 encoding to be considered
        tName = tName.substring(0, (tName.length() > UTF8_CHARS_FREE_SPACE) ? UTF8_CHARS_FREE_SPACE: tName.length());
        tracking.put(ParamKey.WT_ER_TH.toString(), tName);
        StringBuilder buffer = new StringBuilder();
        if (config.isStackTraceEnabled()) {
            int maxStackTraces = config.getMaxStackTraceDepth();
            final StackTraceElement[] stackStaces = ex.getStackTrace();
            if (stackStaces.length > 0 ) {
                // Stops at the smaller of depth and frame count; depth 3 with 10 frames gives
                // "f0_f1_f2_".
                for (int eventCount = 0; eventCount < maxStackTraces && eventCount < stackStaces.length; eventCount++) {
                    buffer.append(stackStaces[eventCount]);
                    buffer.append("_");
                }
                // The joined trace is cut to 512 chars, so its last frame may be partial.
                String stackTrace = buffer.substring(0, (buffer.length() <= UTF8_CHARS_FREE_SPACE)? buffer.length() : UTF8_CHARS_FREE_SPACE );                
                tracking.put(ParamKey.WT_ER_ST.toString(), stackTrace);
            }
        }
        try {
            // A TrackingException here is only logged at debug level and does not leave the
            // handler.
            DataCollector.getInstance().trackError(config.getErrorEventName(), tracking);
        } catch (TrackingException e) {
            DataCollector.getLogger().debug("Irony, the error event is causing an error", e);
        }
    }
    /**
     * Counts String chars, not encoded bytes.
     */
    final static int UTF8_CHARS_FREE_SPACE = 512;
}
