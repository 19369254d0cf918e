/*
 * Routes log calls either to registered observers or to Android's Log, depending on whether anyone
 * is observing. Each public method fixes a LogLevel and passes it to the private log method,
 * together with the tag read from the LogTag. The enabled flag, switched by setEnabled, gates
 * every call. Observers receive LogMessage objects instead of a platform log entry.
 */
package com.calnenix.dc.settings;

import android.util.Log;

import com.calnenix.dc.LogSink;

import java.util.Observable;

/** 
 * <b>Example Usage:</b><br>
 * <blockquote><pre>
 * Logger logSettings = new Logger(new LogTag());
 * 
 * try
 * {}
 * catch (Exception e)
 * {
 *    logSettings.error("Some error occurred: ", e);
 * }</pre></blockquote>
 * 
 */
public class Logger extends Observable implements LogSink {
    /**
     * Read on every log call, so a null LogTag fails only when something is first logged.
     */
    private final LogTag tag;
    private boolean enabled = true;
    
    
    /**
     * Creates a logger that writes its entries under the given tag.
     * 
     * @param aType This is the tag that identifies the strings that you want to put into
     * the log file.
     */
    public Logger(final LogTag aType) {
        tag = aType;
    }

    /**
     * Observers and the platform log are exclusive: while at least one observer is registered,
     * nothing is written to Android's Log.
     */
    private void log(String mytag, String message, final Throwable exception, final LogLevel level) {
        if (enabled) {
            if (countObservers() > 0) {
                // Observable.notifyObservers does nothing unless the changed flag is set, so this
                // call must come before each notification.
                setChanged();
                if (exception != null) {
                    // Only the exception's message is appended, with no separator and no stack
                    // trace; e.g. "Failed: " plus "timeout" gives "Failed: timeout".
                    notifyObservers(new LogMessage(level, message + exception.getMessage()));
                } else {
                    notifyObservers(new LogMessage(level, message));
                }
            } else {
                switch (level) {
                // ALWAYS_LOG is written at verbose priority.
                case ALWAYS_LOG:
                    if (exception != null) {
                        Log.v(mytag, message, exception);
                    } else {
                        Log.v(mytag, message);
                    }
                    break;
    
                case DEBUG_INFO:
                    if (exception != null) {
                        Log.d(mytag, message, exception);
                    } else {
                        Log.d(mytag, message);
                    }
                    break;
    
                case ERROR:
                    if (exception != null) {
                        Log.e(mytag, message, exception);
                    } else {
                        Log.e(mytag, message);
                    }
                    break;
    
                case INFORMATION:
                    if (exception != null) {
                        Log.i(mytag, message, exception);
                    } else {
                        Log.i(mytag, message);
                    }
                    break;
    
                case WARNING:
                    if (exception != null) {
                        Log.w(mytag, message, exception);
                    } else {
                        Log.w(mytag, message);
                    }
                    break;
    
                // All five LogLevel constants have their own case; this branch drops the exception
                // and logs at debug priority.
                default:
                    Log.d(mytag, message);
                    break;
                }
            }
        }
    }

    @Override
    public void info(String message) {
        log(tag.getTag(), message, null, LogLevel.INFORMATION);
    }

    @Override
    public void debug(String message, Throwable exception) {
        log(tag.getTag(), message, exception, LogLevel.DEBUG_INFO);
    }

    @Override
    public void setEnabled(boolean value) {
        // Calls made while disabled are discarded, not queued, so they are lost even if logging is
        // turned back on later.
        enabled = value;
    }

    @Override
    public void debug(String message) {
        log(tag.getTag(), message, null, LogLevel.DEBUG_INFO);
    }

    @Override
    public void error(String message, Throwable exception) {
        log(tag.getTag(), message, exception, LogLevel.ERROR);
    }

    @Override
    public void error(String message) {
        log(tag.getTag(), message, null, LogLevel.ERROR);
    }

    @Override
    public void warning(String message, Throwable exception) {
        log(tag.getTag(), message, exception, LogLevel.WARNING);
    }

    @Override
    public void warning(String message) {
        log(tag.getTag(), message, null, LogLevel.WARNING);
    }
}
