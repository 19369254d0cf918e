/*
 * Makes ids from the current time and a fresh random long, drawn from one SecureRandom held per
 * Monitor.
 */
package com.calnenix.dc;

import com.talmetec.mobile.dc.device.DeviceInfo;

import java.security.SecureRandom;
import java.util.Date;

/**
 * Makes new ids for the collector.
 */
public class Monitor {
    private final SecureRandom random = new SecureRandom();

    public String generateId(IdKind kind) {
        return DeviceInfo.generateId(new Date(), random.nextLong());
    }
}
