/*
 * Reports whether the device has a connected active network, asking the system
 * ConnectivityManager.
 */
package com.dratevan.liximail.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Utility {

    /**
     * @return true when the active network is connected
     */
    public static boolean hasConnectivity(Context context) {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        // No active network (null) counts as offline, as does one that exists but is not
        // connected.
        return netInfo != null && netInfo.isConnected();
    }
}
