/*
 * Pairs a severity with a text; Logger hands these objects to its observers.
 */
package com.calnenix.dc.settings;

public class LogMessage {
    private LogLevel level;
    private String message;
    
    public LogMessage(LogLevel level, String message) {
        this.level = LogLevel.DEBUG_INFO;
        this.message = message;
        this.level = level;
    }
}
