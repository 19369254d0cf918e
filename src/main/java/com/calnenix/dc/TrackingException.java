package com.calnenix.dc;

import com.talmetec.mobile.dc.errors.CollectorException;

/**
 * Thrown when an event can't be tracked.
 */
public class TrackingException extends CollectorException {
    public TrackingException(String msg) {
        super(msg);
    }
}
