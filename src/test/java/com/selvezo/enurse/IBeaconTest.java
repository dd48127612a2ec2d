/*
 * Drives IBeaconPushService by hand. Each cycle hands a list of beacons to the IBeaconManager
 * instance and then sends the service a PULL command, and run waits on the service's own looper so
 * the command has finished before any assertion. The events list collects what the service reports
 * through the IBeaconDataObserver listener registered in listen. checkInfo is static, so it is
 * reset before each test. The tests cover near-elder detection, check-in and check-out timing,
 * readings kept offline and uploaded later, and the IBeaconActivity screen that shows the log,
 * edits thresholds and lists stored readings.
 */
package com.selvezo.enurse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.selvezo.enurse.service.IBeaconPushService;
import com.selvezo.enurse.util.IBeaconDBUtils;
import com.selvezo.enurse.util.IBeaconDataObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** IBeaconPushService fed by the ranging stand-in, and the tuning screen IBeaconActivity. */
public class IBeaconTest extends AppTestBase {

    private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
    /**
     * As the log lines show, the arguments are major, minor and distance in metres. ELDER at 0.3 m
     * is within half a metre, FAR_ELDER at 0.8 m is not, ROOM's major 16 lies below the elder
     * range, and OTHER's major 30 lies above it.
     */
    private static final IBeacon ROOM = new IBeacon(UUID, 16, 1, 2.0);
    private static final IBeacon ELDER = new IBeacon(UUID, 20, 5, 0.3);
    private static final IBeacon FAR_ELDER = new IBeacon(UUID, 21, 2, 0.8);
    private static final IBeacon OTHER = new IBeacon(UUID, 30, 1, 0.1);

    /** What the service tells the pages: "log:", "resp:" and "near:" lines. */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Set in runServiceOfLogin and left null in tests that never start the service, which
     * stopService checks for.
     */
    private ServiceController<IBeaconPushService> service;
    /**
     * Each command gets the next start id, as the system would hand them out; run pre-increments
     * it.
     */
    private int startId = 1;

    @Before
    public void listen() {
        // A fresh CheckInfo keeps one test's check-in state from reaching the next, because the
        // field is static.
        IBeaconPushService.checkInfo = new IBeaconPushService.CheckInfo();
        // Each callback is stored as a prefixed line, so order and kind can be asserted on one
        // list; a CopyOnWriteArrayList allows the service's thread to add while a test iterates.
        IBeaconDataObserver.getInstance().register(new IBeaconDataObserver.BeaconListener() {
            public void refresh(String line) { events.add("log:" + line); }
            public void respError(String message) { events.add("resp:" + message); }
            public void onNearElderChange(String id) { events.add("near:" + id); }
        });
    }

    @After
    public void stopService() {
        if (service != null) {
            // Destroying the service ends it, so it does not keep running into the next test.
            service.destroy();
        }
    }

    @Test
    public void rangedBeaconsGiveTheNearElderACheckInAndReadingsForTheServer() {
        runServiceOfLogin();
        // Each of the four cycles sees all four beacons.
        for (int i = 0; i < 4; i++) {
            cycle(ROOM, ELDER, FAR_ELDER, OTHER);
        }
        // Only an elder beacon (majors 20-27) under half a metre is the near elder, told once.
        assertEquals(Arrays.asList("near:140005"), with("near:"));
        // The near elder's id is also persisted in preferences.
        assertEquals("140005", prefs().getNearElderString("KEY_NEAR_ELDER_ID", "0"));
        // Both the room reading at 2.0 m and the elder reading at 0.3 m are logged with state 1.
        assertTrue(events.contains("log:workerId:11 majorId:16 minorId:1 state:1 distance:2.0"));
        assertTrue(events.contains("log:workerId:11 majorId:20 minorId:5 state:1 distance:0.3"));
        // Four cycles near the same elder check in, backdated to the first of them.
        assertEquals("140005", IBeaconPushService.checkInfo.checkId);
        long in = IBeaconPushService.checkInfo.checkInTime;
        // Four cycles of the 10-second PULL span 40 s, so check-in is about now minus 40000 ms;
        // the 5000 ms of slack covers the test's own running time.
        assertTrue(Math.abs(System.currentTimeMillis() - 40000 - in) < 5000);
        assertEquals(in, prefs().getCheckInTimeLong("KEY_CHECK_IN_TIME", 0));
        assertEquals("140005", prefs().getCheckIdString("KEY_CHECK_ID", ""));

        // SEND uploads the readings gathered so far.
        command(IBeaconPushService.ACTION_SEND);
        assertTrue(events.contains("resp:上传成功8条数据"));
        List<String> tags = new ArrayList<>();
        for (JsonObject reading : server.getRecords("beacon")) {
            assertEquals(11, reading.get("workerId").getAsInt());
            tags.add(reading.get("tagNo").getAsString() + "/" + reading.get("approach").getAsInt());
        }
        // Only the room and near-elder readings reach the server, two per cycle in delivery order,
        // giving 4 × 2 = 8.
        assertEquals(Arrays.asList("100001/1", "140005/1", "100001/1", "140005/1",
                "100001/1", "140005/1", "100001/1", "140005/1"), tags);
    }

    @Test
    public void eightMissedCyclesCheckOutAndOneHitStartsTheCountAgain() {
        runServiceOfLogin();
        for (int i = 0; i < 4; i++) {
            cycle(ELDER);
        }
        // Seven ROOM cycles miss the elder, one short of a check-out; the single ELDER hit then
        // restarts the count, and seven FAR_ELDER cycles, being too far, again stop one short.
        for (int i = 0; i < 7; i++) {
            cycle(ROOM);
        }
        cycle(ELDER);
        for (int i = 0; i < 7; i++) {
            cycle(FAR_ELDER);
        }
        assertEquals("140005", IBeaconPushService.checkInfo.checkId);
        assertEquals(0, IBeaconPushService.checkInfo.checkOutTime);

        // An empty cycle is the eighth miss in a row, and it checks out.
        cycle();
        assertEquals("", IBeaconPushService.checkInfo.checkId);
        assertEquals(0, IBeaconPushService.checkInfo.checkInTime);
        long out = IBeaconPushService.checkInfo.checkOutTime;
        // Eight missed 10-second cycles give the 80000 ms backdating, checked within 5000 ms.
        assertTrue(Math.abs(System.currentTimeMillis() - 80000 - out) < 5000);
        assertEquals(out, prefs().getCheckOutTimeLong("KEY_CHECK_OUT_TIME", 0));
    }

    @Test
    public void offlineReadingsAreStoredListedAndSentWithTheNextUpload() {
        runServiceOfLogin();
        // This cycle yields two readings, the room and the elder.
        cycle(ROOM, ELDER);
        ConnectivityManager cm = (ConnectivityManager) service.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, SEND keeps the readings in the local store instead of uploading
        // them.
        shadowOf(cm).setActiveNetworkInfo(null);
        command(IBeaconPushService.ACTION_SEND);
        IBeaconDBUtils store = new IBeaconDBUtils(app);
        // Both readings are stored under worker 11.
        assertEquals(2, store.queryAllByWorkerId(11).size());
        assertTrue(events.contains("resp:网络连接不可用!"));

        IBeaconActivity screen = start(IBeaconActivity.class, new Intent(app, IBeaconActivity.class));
        // The data button lists the readings stored for the logged-in worker.
        screen.findViewById(R.id.data_btn).performClick();
        // The login's progress dialog came first; the list's dialog is titled with its count.
        waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).startsWith("本地数据"));
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("本地数据2条", shadowOf(list).getTitle().toString());
        assertEquals("workerId:11 majorId:16 minorId:1 state:1 distance:2.0",
                ((ListView) shadowOf(list).getView()).getAdapter().getItem(0));

        // With the network restored, one more cycle adds a third reading, and the next SEND
        // uploads it along with the two stored ones and empties the store.
        shadowOf(cm).setActiveNetworkInfo(network);
        cycle(ROOM);
        command(IBeaconPushService.ACTION_SEND);
        assertTrue(events.contains("resp:上传成功3条数据"));
        assertEquals(0, store.queryAllByWorkerId(11).size());
        assertEquals(3, server.getRecords("beacon").size());
    }

    @Test
    public void screenShowsTheLogAndCheckStateAndSavesThresholdsTheServiceReloads() {
        runServiceOfLogin();
        for (int i = 0; i < 4; i++) {
            cycle(ELDER);
        }
        IBeaconActivity screen = start(IBeaconActivity.class, new Intent(app, IBeaconActivity.class));
        // After four cycles near the elder, the check state ends with that elder's id.
        assertTrue(text(screen, R.id.check_time).endsWith("\nid:140005"));
        cycle(ELDER);
        // The screen's log is updated from the service's report, so the test waits for it.
        waitFor(() -> text(screen, R.id.ranging_text).contains("majorId:20 minorId:5 state:1 distance:0.3"));
        assertEquals("5", text(screen, R.id.near_elder_distance));

        ((EditText) screen.findViewById(R.id.near_elder_distance)).setText("0");
        // Committing stores the thresholds; the service must then be told to reload them.
        screen.findViewById(R.id.commit_btn).performClick();
        assertEquals("设置成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(0, prefs().getInt("KEY_ELDER_DISTANCE", 5));
        // The screen's save starts the service with ACTION_CHANGE_CONFIG, and run hands that
        // intent to the running service.
        Intent reload = nextStartedService();
        assertEquals(IBeaconPushService.ACTION_CHANGE_CONFIG, reload.getAction());
        run(reload);
        // With the elder threshold at 0 m, the elder at 0.3 m is no longer near.
        cycle(ELDER);
        // State 0 at the same 0.3 m shows that the reloaded threshold is in use.
        waitFor(() -> text(screen, R.id.ranging_text).contains("majorId:20 minorId:5 state:0 distance:0.3"));
    }

    @Test
    public void screenRefusesAThresholdOutOfRangeAndAListWithoutWorker() {
        // No login here, so no worker id is stored.
        IBeaconActivity screen = start(IBeaconActivity.class, new Intent(app, IBeaconActivity.class));
        ((EditText) screen.findViewById(R.id.max_distance)).setText("12");
        ((EditText) screen.findViewById(R.id.near_room_distance)).setText("2");
        // A far distance of 12 is refused for the whole form: the bad field is cleared, the room
        // threshold stays at its default of 5, and no service is started.
        screen.findViewById(R.id.commit_btn).performClick();
        assertEquals("注意最远距离是否填写正确！", ShadowToast.getTextOfLatestToast());
        assertEquals("", text(screen, R.id.max_distance));
        assertEquals(5, prefs().getInt("KEY_ROOM_DISTANCE", 5));
        assertNull(shadowOf(app).getNextStartedService());
        ((EditText) screen.findViewById(R.id.serve_max_distance)).setText(".");
        // A lone decimal point is not a number, so the threshold message is shown.
        screen.findViewById(R.id.commit_btn).performClick();
        assertEquals("注意阀值是否填写正确！", ShadowToast.getTextOfLatestToast());

        screen.findViewById(R.id.data_btn).performClick();
        // With worker id 0, the list is refused with a toast and no dialog opens.
        assertEquals("workerId=0,请确认您是否登陆或网络连接是否正常！", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Logs in as a worker; the LOGIN broadcast starts IBeaconPushService, which the host runs. */
    private void runServiceOfLogin() {
        login("zhangsan", "123456");
        Intent started;
        // Started intents are read in order, and others are discarded until the beacon service's
        // intent turns up.
        do {
            started = nextStartedService();
        } while (!IBeaconPushService.class.getName().equals(started.getComponent().getClassName()));
        // The service is created and given that intent with start id 1.
        service = Robolectric.buildService(IBeaconPushService.class, started).create().startCommand(0, startId);
    }

    /** One ranging cycle that saw these beacons, then the service's 10-second PULL. */
    private void cycle(IBeacon... beacons) {
        // deliver hands the list over as one ranging cycle's result; an empty list is a cycle that
        // saw nothing.
        IBeaconManager.getInstanceForApplication(app).deliver(Arrays.asList(beacons));
        command(IBeaconPushService.ACTION_PULL);
    }

    /** Hands the service a command, as its timer does, and waits until its thread has done it. */
    private void command(String action) {
        run(new Intent(action));
    }

    private void run(Intent command) {
        // withIntent replaces the controller's intent before the next onStartCommand.
        service.withIntent(command).startCommand(0, ++startId);
        try {
            // The service works on its own Looper, read by reflection from its looper field;
            // idling it runs all queued work, and a reflection failure fails the test.
            shadowOf((Looper) field(IBeaconPushService.class, "looper").get(service.get())).idle();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private List<String> with(String prefix) {
        List<String> found = new ArrayList<>();
        // Matching events are kept in arrival order.
        for (String event : events) {
            if (event.startsWith(prefix)) {
                found.add(event);
            }
        }
        return found;
    }

    private static String text(IBeaconActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
