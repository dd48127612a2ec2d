/*
 * Checks both directions of the sync. A test stores pending rows on the device the way the app's
 * pages do, through changeTask, saveNightWatch and DbUtils. It then runs an upload, either
 * PushService's pull through run() or one WorkerService ACTION_UPLOAD_DATA intent through
 * handle(), and compares the server's records with the local marks. Those marks differ by table: a
 * task's sync_flag goes from 0 to 1, the status of health data and night watch rows goes to 100,
 * and a read message's sync_flag is 0 once it is sent. The tests also cover the cases where
 * nothing may be marked sent: no server at the address, a refused ticket, and a task the server
 * has already closed.
 */
package com.selvezo.enurse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.selvezo.dsc.json.HealthBundle;
import com.selvezo.dsc.json.NightWatchInfo;
import com.selvezo.enurse.provider.InternalProvider;
import com.selvezo.enurse.service.PushService;
import com.selvezo.enurse.service.WorkerService;
import com.selvezo.enurse.util.DbUtils;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.List;

/** What the app keeps goes up and is marked sent; what the server has comes down. */
public class SyncTest extends ServiceTestBase {

    @Test
    public void aPullSendsWhatIsPendingAndBringsTheNews() {
        // Message 7 is unread (status 0) on the server; the login brings it to the device.
        server.addMessage("zhangsan", "{\"id\":7,\"senderId\":201,\"senderName\":\"护理站\",\"type\":1,"
                + "\"title\":\"加班\",\"message\":\"周六加班。\",\"status\":0}");
        MainActivity main = loginToMain("zhangsan", "123456");
        TextView content = main.findViewById(R.id.t_content_f);
        // The first task shown is 助浴 once the login download has finished, so the rows changed
        // below already exist.
        waitFor(() -> "助浴".equals(content.getText().toString()));
        ContentResolver cr = app.getContentResolver();
        // kept on the device: a reading, a read message, a checked-in task, a night watch
        HealthBundle reading = new HealthBundle();
        reading.setSeniorId(1);
        reading.setTagNo("04a1b2c3d4e5f6");
        reading.setHb(72);
        reading.setSp(130);
        reading.setDp(85);
        DbUtils.saveHealthData(cr, reading);
        // Marks message 7 as read (state 100) on the device; the pull must send this state to the
        // server.
        DbUtils.updateMessageState(cr, 100, "7");
        // Checked in one minute ago and accepted one minute before that; the server must get this
        // exact checkinTime.
        long checkIn = System.currentTimeMillis() - 60000;
        ContentValues cv = new ContentValues();
        cv.put("status", 10);
        cv.put("accept_time", checkIn - 60000);
        cv.put("checkin_time", checkIn);
        cv.put("tag_no", "04a1b2c3d4e5f6");
        changeTask("T1001", cv);
        saveNightWatch();
        // and the office has planned a new task
        server.addTask("zhangsan", "{\"id\":\"T3001\",\"seniorId\":3,\"type\":\"S\",\"serviceId\":2,"
                + "\"beginTime\":\"D+0 00:01\",\"endTime\":\"D+0 00:30\",\"content\":\"测量血压\",\"status\":0}");

        // A pull uploads first and then downloads; the new task T3001, due at 00:01 today, takes
        // the front of the page, and that shows the pull has finished.
        run(PushService.class, new Intent(app, PushService.class).setAction(PushService.ACTION_PULL));
        waitFor(() -> "测量血压".equals(content.getText().toString()));

        List<JsonObject> health = server.getRecords("health");
        assertEquals(1, health.size());
        assertEquals(130, health.get(0).get("sp").getAsInt());
        // One health row was stored, and its status 100 marks it as sent.
        assertEquals("100", value(InternalProvider.URI_HEALTH_DATA, "status", null));
        assertEquals(100, server.getMessage(7).get("status").getAsInt());
        assertEquals("0", value(InternalProvider.URI_MESSAGE, "sync_flag", "_id=7"));
        JsonObject task = server.getTask("T1001");
        assertEquals(10, task.get("status").getAsInt());
        assertEquals(checkIn, task.get("checkinTime").getAsLong());
        assertTrue(server.hasAppraisalPayment("T1001"));
        assertEquals("1", value(InternalProvider.URI_TASK, "sync_flag", "task_id='T1001'"));
        assertEquals(1, server.getRecords("nightWatch").size());
        assertEquals("100", value(InternalProvider.URI_NIGHT_WATCH, "status", null));
    }

    @Test
    public void withoutTheServerNothingIsMarkedSent() throws Exception {
        login("zhangsan", "123456");
        ContentValues cv = new ContentValues();
        cv.put("status", 10);
        cv.put("accept_time", System.currentTimeMillis());
        changeTask("T1002", cv);
        saveNightWatch();
        // Port 0 binds a free port, and the socket closes when the try block ends, so the address
        // that is set points at a port where nothing listens.
        try (ServerSocket closed = new ServerSocket(0)) {
            setServer("localhost:" + closed.getLocalPort());
        }

        handle(new Intent(app, WorkerService.class).setAction(WorkerService.ACTION_UPLOAD_DATA));
        assertEquals("0", value(InternalProvider.URI_TASK, "sync_flag", "task_id='T1002'"));
        assertEquals("0", value(InternalProvider.URI_NIGHT_WATCH, "status", null));
        // Neither the server's copy nor the local flag changed: T1002 is still status 1 on the
        // server.
        assertEquals(1, server.getTask("T1002").get("status").getAsInt());

        setServer("localhost:" + server.getHttpsPort());
        // nor while the server refuses the stored ticket
        String ticket = prefs().getTicket();
        // The ticket "0" is not one the server accepts; the original is kept and put back so the
        // third upload can succeed.
        prefs().setTicket(null, "0", prefs().getAccountId());
        handle(new Intent(app, WorkerService.class).setAction(WorkerService.ACTION_UPLOAD_DATA));
        assertEquals("0", value(InternalProvider.URI_TASK, "sync_flag", "task_id='T1002'"));
        prefs().setTicket(null, ticket, prefs().getAccountId());
        handle(new Intent(app, WorkerService.class).setAction(WorkerService.ACTION_UPLOAD_DATA));
        assertEquals("1", value(InternalProvider.URI_TASK, "sync_flag", "task_id='T1002'"));
        assertEquals("100", value(InternalProvider.URI_NIGHT_WATCH, "status", null));
        assertEquals(10, server.getTask("T1002").get("status").getAsInt());
    }

    @Test
    public void aTaskTheServerRefusesIsNotSentAgainAndTheRestGoesOn() {
        login("zhangsan", "123456");
        // the office cancels T1003 while the worker accepts it on the device
        server.addTask("zhangsan", "{\"id\":\"T1003\",\"seniorId\":4,\"type\":\"S\",\"serviceId\":3,"
                + "\"beginTime\":\"D+0 16:00\",\"endTime\":\"D+0 16:45\",\"content\":\"康复理疗\",\"status\":300}");
        ContentValues cv = new ContentValues();
        cv.put("status", 10);
        cv.put("accept_time", System.currentTimeMillis());
        changeTask("T1003", cv);
        saveNightWatch();

        handle(new Intent(app, WorkerService.class).setAction(WorkerService.ACTION_UPLOAD_DATA));
        // Though refused, the task is flagged 1 so it is not sent again, the server keeps 300, no
        // payment is booked, and the night watch still goes up.
        assertEquals("1", value(InternalProvider.URI_TASK, "sync_flag", "task_id='T1003'"));
        assertEquals(300, server.getTask("T1003").get("status").getAsInt());
        assertFalse(server.hasAppraisalPayment("T1003"));
        assertEquals("100", value(InternalProvider.URI_NIGHT_WATCH, "status", null));
    }

    @Test
    public void aServiceNotDoneYetIsStoredAndTheCsnAdvances() {
        // The service is scheduled for tomorrow and has not been done yet.
        server.addService("zhangsan", "{\"id\":\"S4\",\"serviceId\":3,\"seniorId\":1,"
                + "\"scheduledTime\":\"D+1 10:00\",\"frequency\":\"FREQ=DAILY;INTERVAL=1\",\"status\":0}");
        login("zhangsan", "123456");
        // Stored with complete_time 0, and the csn kept for the account is above 0 after the
        // login.
        assertEquals("0", value(InternalProvider.URI_SERVICE, "complete_time", "sid='S4'"));
        assertTrue(prefs().getUserLong("csn", 0) > 0);
    }

    @Test
    public void aTaskCheckedOutLongAgoGoesUpWithoutWhereTheDeviceIsNow() {
        login("zhangsan", "123456");
        Location now = new Location(LocationManager.GPS_PROVIDER);
        now.setLatitude(31.2);
        now.setLongitude(121.5);
        now.setTime(System.currentTimeMillis());
        // A fresh fix from now, so the upload could attach where the device is.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, now);
        // Checked out two hours ago, checked in 2.5 hours ago and accepted 3 hours ago; a position
        // taken now does not belong to that time, so no lat is sent.
        long checkOut = System.currentTimeMillis() - 2 * 60 * 60 * 1000L;
        ContentValues cv = new ContentValues();
        cv.put("status", 100);
        cv.put("accept_time", checkOut - 60 * 60 * 1000L);
        cv.put("checkin_time", checkOut - 30 * 60 * 1000L);
        cv.put("checkout_time", checkOut);
        changeTask("T1002", cv);

        handle(new Intent(app, WorkerService.class).setAction(WorkerService.ACTION_UPLOAD_DATA));
        JsonObject task = server.getTask("T1002");
        assertEquals(100, task.get("status").getAsInt());
        assertFalse(task.has("lat"));
    }

    /** As the task page stores a change: sync_flag 0 marks it for the upload. */
    private void changeTask(String taskId, ContentValues cv) {
        // sync_flag 0 is what the upload selects, so each change made through here goes up with
        // the next upload.
        cv.put("sync_flag", 0);
        // The where clause is passed through DbUtils.withAppendedUserId with the app's context
        // before the update.
        app.getContentResolver().update(InternalProvider.URI_TASK, cv,
                DbUtils.withAppendedUserId(app, "task_id='" + taskId + "'"), null);
    }

    /** As the night watch page stores a scan of senior 1's tag. */
    private void saveNightWatch() {
        NightWatchInfo nightWatch = new NightWatchInfo();
        // Senior 1's record is read from the local store; tag 04a1b2c3d4e5f6 is the same tag used
        // for the health reading and the task.
        nightWatch.setSenior(DbUtils.getSenior(app, 1));
        nightWatch.setTagNo("04a1b2c3d4e5f6");
        DbUtils.saveNightWatch(app, nightWatch);
    }
}
