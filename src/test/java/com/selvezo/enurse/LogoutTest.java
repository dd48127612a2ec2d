/*
 * Drives sign-in, the push service and the main screen through three ways of being signed out: the
 * menu item, a refused heartbeat and a refused pull. In the last two, the same account signs in
 * again elsewhere first. Each test signs in with loginToMain and runs PushService with a login
 * intent. It then hands the service each later intent by hand with deliver. All three tests end in
 * assertLoggedOut, which also gives the push service its logout intent and opens the login screen
 * that follows.
 */
package com.selvezo.enurse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.selvezo.enurse.provider.InternalProvider;
import com.selvezo.enurse.receiver.WatchDogReceiver;
import com.selvezo.enurse.service.IBeaconPushService;
import com.selvezo.enurse.service.PushService;
import com.selvezo.enurse.ws.Protocol;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.net.ServerSocket;

/** Log out from the menu, or forced by the server. */
public class LogoutTest extends ServiceTestBase {

    @Test
    public void logOutFromTheMenu() throws Exception {
        MainActivity main = loginToMain("zhangsan", "123456");
        PushService push = run(PushService.class, startedService(PushService.class, PushService.ACTION_LOGIN));
        // Marks the beacon service as running, so its stop on logout can be read below as the next
        // stopped service.
        listAsRunning(IBeaconPushService.class);
        // Waiting for the heartbeat alarm, which is set once the sign-in's pull is done, keeps the
        // logout from overlapping the sign-in.
        awaitAlarm(WatchDogReceiver.ACTION_CHECK_CONNECT);

        shadowOf(main).clickMenuItem(R.id.menu_logout);
        assertTrue(main.isFinishing());
        // Runs the work the logout posted to the main thread before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertLoggedOut(push);
        assertEquals(IBeaconPushService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Tags of types X and Y go with the logout, while the other seven stored tags stay.
        assertEquals("0", value(InternalProvider.URI_TAG, "count(*)", "type IN ('X','Y')"));
        assertEquals("7", value(InternalProvider.URI_TAG, "count(*)", null));

        // stopped for good: its restart alarm and the dropped connection sign nobody in again
        destroy(push);
        shadowOf(app).clearStartedServices();
        fire(alarm(WatchDogReceiver.ACTION_PUSH_DESTROY));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aHeartbeatRefusedAfterASignInElsewhereLogsOut() throws Exception {
        MainActivity main = loginToMain("zhangsan", "123456");
        PushService push = run(PushService.class, startedService(PushService.class, PushService.ACTION_LOGIN));
        // the heartbeat alarm is set once the sign-in's pull is done
        ScheduledAlarm heartbeat = awaitAlarm(WatchDogReceiver.ACTION_CHECK_CONNECT);
        // the same worker signs in on another phone
        assertEquals(0, Protocol.login(app, "zhangsan", "123456").getCode());

        fire(heartbeat);
        deliver(push, startedService(PushService.class, PushService.ACTION_CHECK_CONNECT));
        waitFor(main::isFinishing);
        assertLoggedOut(push);
    }

    @Test
    public void aPullTellsALostConnectionFromARefusedTicket() throws Exception {
        MainActivity main = loginToMain("zhangsan", "123456");
        String online = "localhost:" + server.getHttpsPort();
        // Binding port 0 takes a free port, and the try block closes the socket at its end. The
        // pull therefore meets a port that refuses connections, which counts as a lost connection.
        try (ServerSocket closed = new ServerSocket(0)) {
            setServer("localhost:" + closed.getLocalPort());
        }
        PushService push = run(PushService.class, new Intent(app, PushService.class).setAction(PushService.ACTION_PULL));
        waitFor(() -> main.getTitle().toString().contains("连接已断开"));
        ScheduledAlarm reconnect = alarm(WatchDogReceiver.ACTION_CONNECTION_DESTROY);
        // The reconnect alarm must be due within 20000 ms of now.
        assertTrue(reconnect.triggerAtTime - System.currentTimeMillis() <= 20000);
        // A lost connection leaves the ticket in place, unlike the refusals that end in
        // assertLoggedOut.
        assertNotNull(prefs().getTicket());

        setServer(online);
        // Back online, a sign-in elsewhere turns the next pull into a refusal rather than a lost
        // connection.
        assertEquals(0, Protocol.login(app, "zhangsan", "123456").getCode());
        deliver(push, new Intent(app, PushService.class).setAction(PushService.ACTION_PULL));
        waitFor(main::isFinishing);
        assertLoggedOut(push);
    }

    /** Ticket and service types gone, the push service stopped, the login form shown. */
    private void assertLoggedOut(PushService push) {
        assertNull(prefs().getTicket());
        assertEquals("0", value(InternalProvider.URI_SERVICE_TYPE, "count(*)", null));
        // The logout intent is delivered by hand, like every intent in these tests, and the
        // service must then stop itself.
        deliver(push, startedService(PushService.class, PushService.ACTION_LOGOUT));
        waitFor(() -> shadowOf(push).isStoppedBySelf());
        Intent next = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = start(LoginActivity.class, next);
        assertEquals(View.VISIBLE, login.findViewById(R.id.login).getVisibility());
        // The login form comes back with the signed-out account's name already filled in.
        assertEquals("zhangsan", ((EditText) login.findViewById(R.id.edit_email)).getText().toString());
    }
}
