package com.selvezo.enurse.alarm;

import android.content.Context;
import android.os.PowerManager;

/**
 * A partial wake lock held while WatchDogReceiver dispatches; separate from AlarmAlertWakeLock,
 * which the alarm holds for longer.
 */
public class AlarmWakeLock {

	private static PowerManager.WakeLock wakeLock;

	public static synchronized void acquireWakeLock(Context context) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WatchDogWakeLock");
			wakeLock.acquire();
		}
	}

	public static synchronized void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
}
