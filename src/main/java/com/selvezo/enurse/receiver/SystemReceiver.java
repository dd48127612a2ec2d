/*
 * Turns any broadcast it receives into a connection-check broadcast.
 */
package com.selvezo.enurse.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SystemReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // 向WatchDogReceiver发出广播 定时检查
        Intent intentCheck = new Intent();
        // This string equals WatchDogReceiver.ACTION_CHECK_CONNECT, which that receiver routes to
        // checkConnect.
        intentCheck.setAction("com.selvezo.enurse.receiver.CHECK_CONNECT");
        context.sendBroadcast(intentCheck);
    }
}
