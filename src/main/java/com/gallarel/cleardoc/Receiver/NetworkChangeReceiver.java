/*
 * Relays connectivity-change broadcasts as a "NETWORK_CHANGE" broadcast, but only when NetworkUtil
 * reports no connection; other actions and connected states send nothing.
 */
package com.gallarel.cleardoc.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.gallarel.cleardoc.utils.NetworkUtil;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // The status is looked up before the action check, so it is queried even for intents that
        // are then ignored.
        int result = NetworkUtil.getConnectivityStatusString(context);
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            if (result == NetworkUtil.TYPE_NOT_CONNECTED) {
                context.sendBroadcast(new Intent("NETWORK_CHANGE"));
            }
        }
    }
}
