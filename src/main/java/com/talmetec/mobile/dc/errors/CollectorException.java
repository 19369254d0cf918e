/*
 * Checked exception that carries a message, with no constructor that takes a cause.
 */
package com.talmetec.mobile.dc.errors;

public class CollectorException extends Exception {
    
    public CollectorException(final String msg) {
        super(msg);
    }
}
