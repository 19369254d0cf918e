/*
 * Severity levels that Logger maps onto Android log priorities.
 */
package com.calnenix.dc.settings;

public enum LogLevel {
    INFORMATION,    
    DEBUG_INFO,     
    ERROR,          
    WARNING,        
    ALWAYS_LOG;     
}
