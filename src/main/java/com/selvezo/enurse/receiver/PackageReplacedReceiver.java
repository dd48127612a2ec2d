/*
 * Logs the stored version name and schedules the wake-up alarm for WatchDogReceiver's connection
 * check.
 */
package com.selvezo.enurse.receiver;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selvezo.common.util.Logger;
import com.selvezo.enurse.alarm.Alarm;
import com.selvezo.enurse.util.Prefs;

public class PackageReplacedReceiver  extends BroadcastReceiver{

    @Override
    public void onReceive(Context context, Intent intent) {
        String version = Prefs.getVersionName(context);
        Logger.d("Upgraded to version:", version);

        // The interval argument is 900000 ms divided by 45, which is 20000 ms.
        Alarm.scheduleWakeupAlarm(context, WatchDogReceiver.ACTION_CHECK_CONNECT, WatchDogReceiver.class,
                AlarmManager.INTERVAL_FIFTEEN_MINUTES / 45);
    }
}
