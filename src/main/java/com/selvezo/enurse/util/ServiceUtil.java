package com.selvezo.enurse.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class ServiceUtil {

	private ServiceUtil() {
	}

	/**
	 * Cancels the alarm that starts the service context for action (request code 0, as
	 * NotificationUtils.scheduleAlarm sets it); nothing happens when none is set.
	 */
	public static void stopSchedule(Context context, String action) {
		Intent intent = new Intent(context, context.getClass());
		intent.setAction(action);
		PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			am.cancel(pi);
			pi.cancel();
		}
	}
}
