/*
 * Checks the crash record App keeps and the report sent from MainActivity's menu: a worker thread
 * crashes, the record is read from Prefs, and the report's outcome is read from the toast it shows
 * and from the records the test server received. A report that reaches the server clears the
 * record; a failure, whether from no network, a wrong path or no server, keeps it and shows the
 * no-network message.
 */
package com.selvezo.enurse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Report a problem (MainActivity's menu, BugReportTask) and the crash record App keeps. */
public class BugReportTest extends AppTestBase {

    private String report(MainActivity main) {
        // The toast count is reset so the wait below ends on this report's toast, not an earlier
        // one.
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(R.id.menu_report_bug);
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void crashOnAThread() throws InterruptedException {
        Thread worker = new Thread(() -> {
            // The exception escapes the thread uncaught, so it reaches the app's uncaught
            // exception handler.
            throw new IllegalStateException("boom in a worker");
        });
        worker.start();
        // join makes sure the handler is done writing the record before it is read.
        worker.join();
    }

    @Test
    public void crashIsKeptAndReportedFromMenu() throws Exception {
        MainActivity main = loginToMain("zhangsan", "123456");
        crashOnAThread();
        String crash = prefs().getString("Crash", "");
        assertTrue(crash, crash.contains("IllegalStateException: boom in a worker"));
        // After the crash the ticket is gone from Prefs.
        assertNull(prefs().getTicket());

        assertEquals(app.getString(R.string.bug_reported), report(main));
        List<JsonObject> reports = server.getRecords("crash");
        assertEquals(1, reports.size());
        JsonObject sent = reports.get(0);
        assertEquals(crash, sent.get("crash").getAsString());
        // the log goes with it
        assertTrue(sent.get("data").getAsString().contains("UncaughtException caught in thread"));
        assertEquals("1.0", sent.get("app_version").getAsString());
        // a record is sent once
        assertEquals("", prefs().getString("Crash", ""));
    }

    @Test
    public void failedReportTellsUserAndKeepsRecord() throws Exception {
        MainActivity main = loginToMain("zhangsan", "123456");
        crashOnAThread();
        String crash = prefs().getString("Crash", "");

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = cm.getActiveNetworkInfo();
        // The active network is saved, then removed, so the report finds no network; it is put
        // back below.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(app.getString(R.string.error_no_network), report(main));

        shadowOf(cm).setActiveNetworkInfo(active);
        // a server that does not take the report (404 here) keeps it too
        setServer("localhost:" + server.getHttpsPort() + "/elsewhere");
        assertEquals(app.getString(R.string.error_no_network), report(main));
        assertEquals(crash, prefs().getString("Crash", ""));
        // With the server stopped the request reaches nothing, and the record stays.
        server.stop();
        assertEquals(app.getString(R.string.error_no_network), report(main));
        assertEquals(crash, prefs().getString("Crash", ""));
        assertTrue(server.getRecords("crash").isEmpty());
    }
}
