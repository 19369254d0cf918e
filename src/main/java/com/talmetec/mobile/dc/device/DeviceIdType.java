/*
 * Enumerates the sources from which a device identifier may be drawn.
 */
package com.talmetec.mobile.dc.device;

public enum DeviceIdType {
    SIM_SERIAL_NUMBER,
    SUBSCRIBER_ID,
    DEVICE_ID,
    ANDROID_ID,
    RANDOM_ID,
    HASH_DEVICE_ID
}
