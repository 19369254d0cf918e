/*
 * Reports whether some network is connected and not roaming, recomputing the answer from
 * ConnectivityManager on every isAvailable call.
 */
package com.talmetec.mobile.dc.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calnenix.dc.Checker;
import com.calnenix.dc.DataCollector;

/**
 * Checks if network connectivity is available for uploading data to the server
 *
 */
public final class ConnectivityCheck implements Checker {
    private boolean connected;
    
    
    private final Context context;
    /**
     * Null when the system service lookup threw; refreshConnected then reports the device as
     * connected.
     */
    private ConnectivityManager connectivityManager;
    
    public ConnectivityCheck(Context curContext) {
        connected = false;

        context = curContext;
        
        try {
            connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            connectivityManager = null;
        }
    }
    
    private void refreshConnected() {
        // Starts true so that a missing ConnectivityManager counts as connected, while a null or
        // empty network list counts as disconnected.
        boolean knowState = true;

        if (connectivityManager != null) {
            NetworkInfo []networkInfos = connectivityManager.getAllNetworkInfo();

            if (networkInfos == null || networkInfos.length <= 0) {
                knowState = false;
            } else {
                knowState = false;

                // Once any network is connected and not roaming, the flag stays true for all later
                // entries; e.g. a roaming mobile network followed by a connected Wi-Fi gives true,
                // and the order of the two does not matter.
                for (int number = 0; number < networkInfos.length; number++) {
                    DataCollector.getLogger().debug("Network Type: " + networkInfos[number].getTypeName() + ": Connected: " + networkInfos[number].isConnected());

                    // available once any network is connected and not roaming
                    if ((!networkInfos[number].isConnected() || networkInfos[number].isRoaming()) && !knowState) {
                        knowState = false;
                    } else {
                        knowState = true;
                    }
                }
            }
        }

        connected = knowState;
    }

    @Override
    public boolean isAvailable() {
        // No caching: every call queries the system again and logs each network.
        refreshConnected();
        return connected;
    }
    
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException( "Clone the Connectivitycheck, You can not, hmm" ); 
    }
}
