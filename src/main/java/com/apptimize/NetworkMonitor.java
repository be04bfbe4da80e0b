/*
 * Reports offline when ConnectivityManager has no active network or that network is not connected.
 */
package com.apptimize;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Tells whether the device has a connected network. */
class NetworkMonitor {
    private final Context context;

    NetworkMonitor(Context context) {
        // Stores the application context rather than the caller's, which may be short-lived.
        this.context = context.getApplicationContext();
    }

    boolean isOffline() {
        try {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            return info == null || !info.isConnected();
        } catch (SecurityException e) {
            // without ACCESS_NETWORK_STATE, try the network
            return false;
        }
    }
}
