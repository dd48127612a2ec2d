/*
 * Forwards any broadcast it receives to SettingsActivity by retargeting the same intent, which
 * keeps its action and extras.
 */
package com.selvezo.enurse.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvezo.enurse.SettingsActivity;

public class ConfigReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, SettingsActivity.class);
        // NEW_TASK is required to start an activity from a receiver's context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
