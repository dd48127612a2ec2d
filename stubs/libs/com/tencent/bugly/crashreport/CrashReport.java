/*
 * Stand-in for com.tencent.bugly.crashreport.CrashReport of the Tencent Bugly crash-reporting SDK
 * (no jar of it is served). The SDK installs a handler that uploads crashes; here nothing is set
 * up or sent.
 */
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

	private CrashReport() {
	}

	public static void initCrashReport(Context context) {
	}
}
