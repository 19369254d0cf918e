package com.calnenix.dc;

import com.calnenix.dc.settings.LogLevel;

/**
 * Where the collector writes its log entries.
 */
public interface LogSink {
    void info(String message);

    void debug(String message);

    void debug(String message, Throwable exception);

    void error(String message);

    void error(String message, Throwable exception);

    void warning(String message);

    void warning(String message, Throwable exception);

    void setEnabled(boolean value);

    /**
     * The level comes from the configuration; a sink that logs every level ignores it.
     */
    default void setLevel(LogLevel level) {
    }
}
