/*
 * Stand-in for com.coolerfall.daemon.Daemon of Android-AppDaemon (no jar of it is served). The
 * library forks a native process that restarts the service every interval seconds; here run does
 * nothing.
 */
package com.coolerfall.daemon;

import android.content.Context;

public class Daemon {

	private Daemon() {
	}

	public static void run(Context context, Class<?> daemonServiceClazz, int interval) {
	}
}
