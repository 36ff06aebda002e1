/*
 * Classifies the device's active network as none, Wi-Fi or other, using the int codes below.
 * isNetworkConnected is just a non-zero test on that code.
 */
package com.gallarel.cleardoc.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the active network from ConnectivityManager.
 */
public class NetworkUtil {

    /**
     * These values are the return codes of getConnectivityStatusString.
     */
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    public static boolean isNetworkConnected(Context context) {
        return getConnectivityStatusString(context) != TYPE_NOT_CONNECTED;
    }

    /**
     * 0 when there is no connected network, 1 for Wi-Fi, 2 for any other connected network.
     */
    public static int getConnectivityStatusString(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that exists but is not connected counts the same as having none.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return TYPE_NOT_CONNECTED;
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        }
        // Any connected type other than Wi-Fi, Ethernet for example, is reported as TYPE_MOBILE.
        return TYPE_MOBILE;
    }
}
