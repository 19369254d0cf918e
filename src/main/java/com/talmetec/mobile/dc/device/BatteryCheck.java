/*
 * Tracks battery broadcasts and reports whether the battery state permits uploading. onReceive
 * recomputes a single flag under a lock, and isAvailable reads that flag, so the answer reflects
 * the most recently delivered intent.
 */
package com.talmetec.mobile.dc.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.calnenix.dc.Checker;
import com.calnenix.dc.DataCollector;

/**
 * Checks if the battery level is OK for uploading data to the server
 *
 */
public final class BatteryCheck extends BroadcastReceiver implements Checker {
    /**
     * Guards batteryOk between the receiver's thread and callers of isAvailable.
     */
    private final Object lock = new Object();

    
    private boolean batteryOk;
    private final int threshold;
        
    public BatteryCheck(Context curContext, int threshold) {
        // Until the first broadcast arrives, the check reports the battery as OK.
        batteryOk = true;
        this.threshold = threshold;
    }

    @Override
    public boolean isAvailable() {
        synchronized(lock) {
            return batteryOk;
        }
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException( "Clone the BatteryCheck, You can not, hmm" ); 
    }
    
    @Override
    public void onReceive(Context context, Intent intent) {
        synchronized(lock) {
            DataCollector.getLogger().debug("Received battery event");

            // Stays -1 when level or scale is missing or scale is zero, so the charging-state
            // comparison then fails for any non-negative threshold.
            int batteryLevel = -1;
            int level = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            int health = intent.getIntExtra("health", -1);
            int status = intent.getIntExtra("status", -1);
            
            if (level >= 0 && scale > 0) {
                // Percentage from raw counts; e.g. level 45 on a scale of 200 gives 4500 / 200 =
                // 22 after integer division.
                batteryLevel = (level * 100) / scale;
            } 
            
            // Bad or unknown health vetoes the upload regardless of charge.
            switch (health) {
                case BatteryManager.BATTERY_HEALTH_DEAD:
                case BatteryManager.BATTERY_HEALTH_OVERHEAT:
                case BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE:
                case BatteryManager.BATTERY_HEALTH_UNKNOWN:
                    batteryOk = false;
                    break;
                case BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE:
                    batteryOk = false;
                    break;
                default:
                    switch (status) {
                        case BatteryManager.BATTERY_STATUS_CHARGING:
                        case BatteryManager.BATTERY_STATUS_DISCHARGING:
                        case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                            // The level must be strictly above the threshold: with threshold 20, a
                            // level of exactly 20 is not OK.
                            batteryOk = batteryLevel > threshold;
                            break;
                        case BatteryManager.BATTERY_STATUS_FULL:
                            // A full battery passes without consulting the computed level.
                            batteryOk = true;
                            break;
                        case BatteryManager.BATTERY_STATUS_UNKNOWN:
                        default:
                            batteryOk = false;
                            break;
                    }
                    break;
            }
        }
    }

}
