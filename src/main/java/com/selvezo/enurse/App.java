/*
 * Exposes the running application through a static field, loads preference defaults, starts crash
 * reporting and installs a crash handler. The handler clears the stored worker ticket and saves a
 * timestamped stack trace, followed by the dumped logs, under the "Crash" preference. It then
 * passes the crash on to the handler that was the default before it.
 */
package com.selvezo.enurse;

import android.preference.PreferenceManager;

import com.selvezo.common.BaseApplication;
import com.selvezo.common.util.Common;
import com.selvezo.common.util.Logger;
import com.selvezo.enurse.util.Prefs;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class App extends BaseApplication {
	
	public static App app;
	
	public static App getCtx() {
		return app;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		// With false, the defaults are applied only if they have not been applied before, so
		// values the user changed are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		Logger.setTag("e-family");
        CrashReport.initCrashReport(getApplicationContext());
        // Captured after crash reporting starts, so the chain ends at whatever default handler
        // exists at that moment.
        final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				Logger.e(ex, "UncaughtException caught in thread:", thread);
				Prefs prefs = Prefs.getInstance(App.this);
				// clear the worker ticket.
				prefs.setTicket(null, null, 0);
				StringWriter writer = new StringWriter();
				writer.append(Common.FORMAT_DAY_TIME.format(new Date())).append(": ");
				ex.printStackTrace(new PrintWriter(writer));
				Logger.dumpLogs(writer);
				prefs.putString("Crash", writer.toString());
				if (handler != null) {
					handler.uncaughtException(thread, ex);
				}
			}
        });
	}

}
