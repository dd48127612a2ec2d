/*
 * Schedules one broadcast of the given action to the given class, waking the device, interval
 * milliseconds from now.
 */
package com.selvezo.enurse.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class Alarm {
	public static void scheduleWakeupAlarm(Context ctx, String action,
			Class<?> cls, long interval) {
		Intent intent = new Intent(ctx, cls);
		intent.setAction(action);
		PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, intent, 0);
		AlarmManager am = (AlarmManager) ctx
				.getSystemService(Context.ALARM_SERVICE);
		// Cancelling first drops any alarm already set for a matching intent.
		am.cancel(pi);
		am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval,
				pi);
	}

}
