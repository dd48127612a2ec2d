/*
 * Checks the night watch mode of the main screen: a scanned tag or a nearby beacon adds a record
 * to the list and sends it to the server. The history calendar then shows past records day by day.
 * openNightWatch stores the mode preference, builds and sets up the signed-in MainActivity, and
 * keeps its controller and record list in fields the tests share. Tags come in through
 * TaskPageTest.tag and beacons through IBeaconManager delivery. Records appear later, so the tests
 * wait on the list count.
 */
package com.selvezo.enurse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.selvezo.common.view.cal.CellInfo;
import com.selvezo.enurse.service.IBeaconPushService;
import com.selvezo.enurse.util.DbUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The night watch page (night watch mode) and its history calendar. */
public class NightWatchTest extends AppTestBase {

    private ActivityController<MainActivity> controller;
    /**
     * Set only by the test that builds the beacon service, so the cleanup can tell whether there
     * is one to destroy.
     */
    private ServiceController<IBeaconPushService> beacons;
    private MainActivity main;
    private ListView records;

    @After
    public void stopBeaconService() {
        // Destroys the beacon service a test built, so it does not carry on into the next test.
        if (beacons != null) {
            beacons.destroy();
        }
    }

    private void openNightWatch() {
        // The mode is committed before the activity is built, so the page that gets set up is the
        // night watch one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_mode", "2").commit();
        controller = Robolectric.buildActivity(MainActivity.class, login("zhangsan", "123456")).setup();
        main = controller.get();
        records = main.findViewById(R.id.lv_night_watch);
    }

    private static final String TAG_OF_SENIOR_1 = "04a1b2c3d4e5f6";

    private String name(ListView list, int position) {
        // Builds the row view afresh from the adapter and strips spaces from the name. The check
        // then does not depend on how the name is spaced for display.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.t_name)).getText().toString().replace(" ", "");
    }

    @Test
    public void tagMakesARecordThatIsSentAndClearEmptiesTheList() {
        openNightWatch();
        TaskPageTest.tag(controller, TAG_OF_SENIOR_1);
        waitFor(() -> records.getCount() == 1);
        assertEquals("王秀英", name(records, 0));
        List<JsonObject> sent = server.getRecords("nightWatch");
        assertEquals(1, sent.size());
        // The server got one record naming senior 1 and the scanned tag, and the local copy holds
        // status 100.
        assertEquals(1, sent.get(0).get("seniorId").getAsInt());
        assertEquals("04a1b2c3d4e5f6", sent.get(0).get("tagNo").getAsString());
        assertEquals(100, DbUtils.getNightWatch(app, null).get(0).getStatus());

        // Submitting empties the list.
        main.findViewById(R.id.btn_submit).performClick();
        waitFor(() -> records.getCount() == 0);
        // cleared, not deleted: the history keeps it
        assertEquals(1, DbUtils.getNightWatch(app, "cleared=1").size());
    }

    @Test
    public void nearbyBeaconMakesARecordAlsoAfterAPause() {
        openNightWatch();
        beacons = Robolectric.buildService(IBeaconPushService.class).create();
        // Pausing and resuming before the beacon arrives checks that the page still listens after
        // a pause.
        controller.pause().resume();
        // A beacon with major 0x14 and minor 1 at distance 0.3 is delivered as if ranged.
        IBeaconManager.getInstanceForApplication(app).deliver(Collections.singletonList(
                new IBeacon("e2c56db5-dffb-48d2-b060-d0f5a71096e0", 0x14, 1, 0.3)));
        waitFor(() -> records.getCount() == 1);
        assertEquals("王秀英", name(records, 0));
        JsonObject sent = server.getRecords("nightWatch").get(0);
        // The beacon is sent as tag number 140001. That is the 14-plus-four-hex-digits shape
        // ServicePageTest.checkInNear expects for minor 1.
        assertEquals("140001", sent.get("tagNo").getAsString());
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // A new record vibrates with the platform pattern array: wait 500 ms, then vibrate for
        // 1000 ms.
        assertArrayEquals(new long[] { 500, 1000 }, shadowOf(vibrator).getPattern());
    }

    @Test
    public void pageOpenAcrossASignInShowsTheNewAccountsRecords() {
        openNightWatch();
        // Another account signs in while the page stays open, and a tag must still be looked up
        // and listed.
        login("lisi", "123456");
        TaskPageTest.tag(controller, TAG_OF_SENIOR_1);
        waitFor(() -> records.getCount() == 1);
    }

    @Test
    public void unknownTagIsToldAndWithoutTheServerTheRecordIsKept() {
        openNightWatch();
        // An unknown tag is reported by a toast carrying its number and adds no record.
        TaskPageTest.tag(controller, "0bad");
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.tag_not_found, "0bad")));
        assertEquals(0, records.getCount());
        TaskPageTest.tag(controller, TAG_OF_SENIOR_1);
        waitFor(() -> records.getCount() == 1);

        // Port 1 on localhost takes no connections, so requests from here on fail.
        setServer("localhost:1");
        // A tag not looked up before cannot be resolved without the server.
        TaskPageTest.tag(controller, "0bae");
        waitFor(() -> ShadowToast.showedToast(app.getString(R.string.error_no_network)));
        // a tag looked up before still makes the record, kept unsent, and the connection is checked
        TaskPageTest.tag(controller, TAG_OF_SENIOR_1);
        waitFor(() -> records.getCount() == 2);
        // The server still holds only the first record, while the new one is stored locally with
        // status 0.
        assertEquals(1, server.getRecords("nightWatch").size());
        assertEquals(1, DbUtils.getNightWatch(app, "status=0").size());
        // The failed send also broadcasts a connection check.
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "com.selvezo.enurse.receiver.CHECK_CONNECT".equals(i.getAction())));
    }

    @Test
    public void historyCalendarShowsADaysRecords() {
        openNightWatch();
        TaskPageTest.tag(controller, TAG_OF_SENIOR_1);
        waitFor(() -> records.getCount() == 1);
        // Submitting clears the list, but the history still finds the record.
        main.findViewById(R.id.btn_submit).performClick();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        GridView cells = main.findViewById(R.id.v_calendar).findViewById(R.id.grid_cell);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        int position = dayCell(cells, today);
        // Waits for today's cell to get its data before clicking it.
        waitFor(() -> ((CellInfo) cells.getItemAtPosition(position)).getUserData() != null);

        cells.performItemClick(null, position, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ListView list = (ListView) shadowOf(dialog).getView();
        assertEquals(1, list.getCount());
        assertEquals("王秀英", name(list, 0));

        // Picks another day of this month: day 1, or day 2 when today is the 1st.
        cells.performItemClick(null, dayCell(cells, today == 1 ? 2 : 1), 0);
        assertEquals(app.getString(R.string.no_night_watch_today), ShadowToast.getTextOfLatestToast());
    }

    private static int dayCell(GridView cells, int day) {
        for (int i = 0; i < cells.getCount(); i++) {
            CellInfo cell = (CellInfo) cells.getItemAtPosition(i);
            // The grid also holds days of the months on either side, so the month check stops a
            // neighbour's day with the same number from matching.
            if (cell.isWithinCurrentMonth() && cell.getDate() == day) {
                return i;
            }
        }
        throw new AssertionError("no cell for day " + day);
    }
}
