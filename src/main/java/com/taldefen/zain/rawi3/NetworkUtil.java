/*
 * Reaches the application context by reflection on ActivityThread.currentApplication, then asks
 * its ConnectivityManager for the active network.
 */
package com.taldefen.zain.rawi3;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class NetworkUtil {

    /**
     * Asks the ConnectivityManager of the running application, which ActivityThread holds, so
     * callers need no context.
     */
    static boolean isOnline() {
        try {
            Context context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .getActiveNetworkInfo();
            // No active network counts as offline, and so does a network that is still connecting
            // or any reflection failure.
            return info != null && info.isConnected();
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }
}
