/*
 * Exercises the push channel run by PushService. It covers sign-in on the push connection, the
 * heartbeat alarm it keeps, the pull that follows server news, and the longer retry wait after a
 * failed connect. It also checks that boot, connectivity and upgrade broadcasts lead to a
 * connection check when a ticket is stored, and to nothing without one. The config broadcast must
 * open settings. Alarms are read, awaited and fired through the base class, and assertAbout checks
 * how far ahead they were set.
 */
package com.selvezo.enurse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.selvezo.enurse.receiver.WatchDogReceiver;
import com.selvezo.enurse.service.PushService;
import com.selvezo.enurse.util.DbUtils;
import com.selvezo.enurse.util.Prefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.net.ServerSocket;

/** The push channel, and the receivers that lead to its connection check. */
public class PushTest extends ServiceTestBase {

    /**
     * A task given to the server mid-test, so the later pull has news to fetch. Its id T3001 is
     * what the database is searched for.
     */
    private static final String TASK = "{\"id\":\"T3001\",\"seniorId\":3,\"type\":\"S\",\"serviceId\":2,"
            + "\"beginTime\":\"D+1 08:00\",\"endTime\":\"D+1 08:30\",\"content\":\"测量血压\",\"status\":0}";

    @Test
    public void theChannelSignsInHeartbeatsAndPullsOnServerNews() throws Exception {
        loginToMain("zhangsan", "123456");
        PushService push = run(PushService.class, startedService(PushService.class, PushService.ACTION_LOGIN));
        // status 0: signed in on the push channel, and the screen refreshes
        waitFor(() -> broadcasts(MainActivity.ACTION_NEW_DATA) > 0);
        ScheduledAlarm heartbeat = awaitAlarm(WatchDogReceiver.ACTION_CHECK_CONNECT);
        // The heartbeat is set about 100 seconds ahead.
        assertAbout(100, heartbeat);

        fire(heartbeat);
        // The fired alarm's check is delivered to the service by hand, and the service answers by
        // setting the next heartbeat, again about 100 seconds out.
        deliver(push, startedService(PushService.class, PushService.ACTION_CHECK_CONNECT));
        assertAbout(100, awaitAlarm(WatchDogReceiver.ACTION_CHECK_CONNECT));

        // status 2 on the same connection: the app pulls the news
        server.addTask("zhangsan", TASK);
        deliver(push, startedService(PushService.class, PushService.ACTION_PULL));
        waitFor(() -> !DbUtils.getTasks(app, "task_id='T3001'", null).isEmpty());
    }

    @Test
    public void aFailedConnectBacksOffAndShowsTheLostConnection() throws Exception {
        MainActivity main = loginToMain("zhangsan", "123456");
        // A port that refuses connections makes the push sign-in fail.
        setPushPort(closedPort());
        PushService push = run(PushService.class, startedService(PushService.class, PushService.ACTION_LOGIN));
        waitFor(() -> main.getTitle().toString().contains("连接已断开"));
        ScheduledAlarm retry = alarm(WatchDogReceiver.ACTION_CONNECTION_DESTROY);
        // The first retry is due in about 5 seconds. The second failure below lengthens the wait
        // to about 10.
        assertAbout(5, retry);

        fire(retry);
        deliver(push, startedService(PushService.class, PushService.ACTION_LOGIN));
        retry = awaitAlarm(WatchDogReceiver.ACTION_CONNECTION_DESTROY);
        assertAbout(10, retry);

        // With the real push port back, the retry connects and the lost-connection title goes
        // away.
        setPushPort(server.getPushPort());
        fire(retry);
        deliver(push, startedService(PushService.class, PushService.ACTION_LOGIN));
        waitFor(() -> !main.getTitle().toString().contains("连接已断开"));
    }

    @Test
    public void bootConnectivityAndAnUpgradeLeadToTheConnectionCheck() {
        // A stored ticket is what the receivers need before they start a connection check.
        prefs().setTicket("zhangsan", "0bdb3d155809060c428ba02c00218bbe", 101);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(PushService.ACTION_CHECK_CONNECT, startedService(PushService.class, null).getAction());
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        assertEquals(PushService.ACTION_CHECK_CONNECT, startedService(PushService.class, null).getAction());

        // The upgrade broadcast is addressed to this package, as the platform does for
        // ACTION_MY_PACKAGE_REPLACED. It sets an alarm about 20 seconds out instead of starting
        // the service at once.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        ScheduledAlarm check = alarm(WatchDogReceiver.ACTION_CHECK_CONNECT);
        assertAbout(20, check);
        fire(check);
        assertEquals(PushService.ACTION_CHECK_CONNECT, startedService(PushService.class, null).getAction());
    }

    @Test
    public void withoutATicketThereIsNoConnectionCheck() {
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void theConfigBroadcastOpensSettings() {
        // The broadcast action is the app's CONFIG permission string.
        app.sendBroadcast(new Intent(Manifest.permission.CONFIG));
        Intent settings = nextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a receiver,
        // outside any activity.
        assertTrue((settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        start(SettingsActivity.class, settings);
    }

    private void setPushPort(int port) {
        // The port is stored as a string under Prefs.PREF_PUSH_PORT.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Prefs.PREF_PUSH_PORT, String.valueOf(port)).commit();
    }

    private static int closedPort() throws Exception {
        // Binds a free port and closes it on return, so the number points at nothing listening.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** The alarm goes off in about this many seconds (it was set a moment ago). */
    private static void assertAbout(int seconds, ScheduledAlarm alarm) {
        long left = alarm.triggerAtTime - System.currentTimeMillis();
        // Allows a 4-second window below the target for time spent between setting and reading the
        // alarm. For 5 seconds, anything above 1000 ms and up to 5000 ms left passes.
        assertTrue("alarm in " + left + " ms", left <= seconds * 1000L && left > seconds * 1000L - 4000);
    }
}
