/*
 * Turns every broadcast it receives into a plain "AUDIO_CHANGE" broadcast, without looking at the
 * incoming intent's action or extras.
 */
package com.gallarel.cleardoc.Receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class HeadsetPlugReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.sendBroadcast(new Intent("AUDIO_CHANGE"));
    }
}
