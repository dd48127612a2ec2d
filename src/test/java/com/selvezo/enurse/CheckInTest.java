/*
 * Runs the check-in flow through MainActivity as a user meets it: log in, accept a task with the
 * slide control, then deliver NFC intents for a senior's tag and read the dialog or toast that
 * follows. Results are checked in the task table, in the user's violation counter in Prefs and,
 * once the queued upload runs, on the test server. Helpers shared with TaskPageTest slide, scan
 * tags, pick services and find dialogs; the local ones pick a task, give a check-out reason,
 * switch the app mode and read the clock the task page draws.
 */
package com.selvezo.enurse;

import static com.selvezo.enurse.TaskPageTest.SENIOR_1;
import static com.selvezo.enurse.TaskPageTest.dialog;
import static com.selvezo.enurse.TaskPageTest.highAccuracyLocation;
import static com.selvezo.enurse.TaskPageTest.pickService;
import static com.selvezo.enurse.TaskPageTest.slide;
import static com.selvezo.enurse.TaskPageTest.tag;
import static com.selvezo.enurse.TaskPageTest.tasks;
import static com.selvezo.enurse.TaskPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.selvezo.dsc.json.TaskInfo;
import com.selvezo.enurse.provider.InternalProvider;
import com.selvezo.enurse.service.WorkerService;
import com.selvezo.enurse.util.DbUtils;
import com.selvezo.enurse.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * A senior's tag on the task page: check-in and check-out of the accepted task, the pickers, the
 * ad hoc task; and the running clock of a checked-in task.
 */
public class CheckInTest extends ServiceTestBase {

    /**
     * Tag numbers in the lower-case hex form NfcUtils.getTagNo yields; scans of them resolve to
     * seniors 2 and 3.
     */
    private static final String SENIOR_2 = "04a1b2c3d4e5f7";
    private static final String SENIOR_3 = "04a1b2c3d4e5f8";

    private ActivityController<MainActivity> open(String user) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                login(user, "123456")).setup();
        // Each test starts only once the slide control's label reads accept, so slide and tag act
        // on a loaded task page.
        waitFor(() -> app.getString(R.string.accept).equals(text(main.get(), R.id.tvSlideAction)));
        return main;
    }

    /** The app's queued upload, run as the system runs the service. */
    private void upload() {
        handle(startedService(WorkerService.class, WorkerService.ACTION_UPLOAD_DATA));
    }

    @Test
    public void tagChecksTheAcceptedTaskInThenOut() {
        // Check-in refuses other location modes (see checkInNeedsHighAccuracyLocation).
        highAccuracyLocation();
        ActivityController<MainActivity> main = open("zhangsan");
        slide(main.get());
        // Sliding accepts T1001, which turns its status to 10.
        waitFor(() -> tasks("task_id='T1001' AND status=10") == 1);

        // The first scan of the senior's tag checks the accepted task in and stores checkin_time.
        tag(main, SENIOR_1);
        dialog(R.string.checkin_succ);
        assertEquals(1, tasks("task_id='T1001' AND status=10 AND checkin_time>0"));

        // The second scan of the same tag checks out: status 100.
        tag(main, SENIOR_1);
        dialog(R.string.checkout_succ);
        assertEquals(1, tasks("task_id='T1001' AND status=100 AND checkout_time>=checkin_time"));
        // minutes into an hour's bath: an early check-out, counted
        assertEquals(1, prefs().getUserInt(Prefs.PREF_VIOLATION, 0));
        upload();
        JsonObject task = server.getTask("T1001");
        assertEquals(100, task.get("status").getAsInt());
        assertTrue(task.get("checkoutTime").getAsLong() > 0);
        // The uploaded tag number is the hex string the tag was read as.
        assertEquals(SENIOR_1, task.get("tagNo").getAsString());
    }

    @Test
    public void checkInNeedsHighAccuracyLocation() {
        // Battery-saving mode falls short of high accuracy, and the scan is refused with no task
        // checked in.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
        ActivityController<MainActivity> main = open("zhangsan");
        tag(main, SENIOR_1);
        dialog(R.string.location_disabled);
        assertEquals(0, tasks("checkin_time>0 AND status=10"));
    }

    @Test
    public void sixthEarlyCheckOutAsksForTheReason() {
        highAccuracyLocation();
        ActivityController<MainActivity> main = open("zhangsan");
        // Five early check-outs already counted make the one below the sixth.
        prefs().putUserInt(Prefs.PREF_VIOLATION, 5);
        slide(main.get());
        waitFor(() -> tasks("task_id='T1001' AND status=10") == 1);
        tag(main, SENIOR_1);
        dialog(R.string.checkin_succ);
        tag(main, SENIOR_1);

        // Giving the reason saves it as the task's memo and resets the counter to 0; the default
        // -1 makes a missing value fail.
        giveReason("老人身体不适");
        waitFor(() -> "老人身体不适".equals(value(InternalProvider.URI_TASK, "worker_memo", "task_id='T1001'")));
        assertEquals(0, prefs().getUserInt(Prefs.PREF_VIOLATION, -1));
        upload();
        assertEquals("老人身体不适", server.getTask("T1001").get("workerMemo").getAsString());
    }

    @Test
    public void unreadableOrUnknownTagIsTold() {
        ActivityController<MainActivity> main = open("zhangsan");
        // The intent carries no id, so there is no tag number to read and the page says the card
        // was not read.
        main.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED));
        assertEquals(app.getString(R.string.not_read_card), ShadowToast.getTextOfLatestToast());

        tag(main, "04ffffffffff01");
        String unknown = app.getString(R.string.tag_not_found, "04ffffffffff01");
        // The toast naming the unknown tag comes later, so it is waited for rather than read at
        // once.
        waitFor(() -> unknown.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void instituteModeCompletesInOneScan() {
        // In app mode 0 one scan checks in and out together, so checkout_time equals checkin_time.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.PREF_APP_MODE, "0").commit();
        ActivityController<MainActivity> main = open("zhangsan");
        slide(main.get());
        waitFor(() -> tasks("task_id='T1001' AND status=10") == 1);

        tag(main, SENIOR_1);
        dialog(R.string.task_finished);
        assertEquals(1, tasks("task_id='T1001' AND status=100 AND checkin_time>0 AND checkout_time=checkin_time"));

        // With T1001 done, another scan of the same tag finds no active task.
        tag(main, SENIOR_1);
        waitFor(() -> app.getString(R.string.no_active_task).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Several accepted tasks give the task picker. A check-out chosen from it
     * (a task the picker lists as checked in: it was made in mode 0 and the mode is family again)
     * that is the sixth early one asks for the reason.
     */
    @Test
    public void severalTasksGiveAPickerWhoseSixthEarlyCheckOutAsksForTheReason() {
        // Two accepted tasks for senior 1, so the scan opens the task picker instead of acting on
        // one task.
        for (String id : new String[] { "T1005", "T1006" }) {
            server.addTask("zhangsan", "{\"id\":\"" + id + "\",\"seniorId\":1,\"type\":\"S\",\"serviceId\":1,"
                    + "\"beginTime\":\"D+0 18:00\",\"endTime\":\"D+0 19:00\",\"acceptTime\":\"D+0 08:00\","
                    + "\"content\":\"助浴\",\"status\":10}");
        }
        highAccuracyLocation();
        ActivityController<MainActivity> main = open("zhangsan");
        tag(main, SENIOR_1);
        pickTask("T1005");
        dialog(R.string.checkin_succ);
        assertEquals(1, tasks("task_id='T1005' AND checkin_time>0"));

        // In mode 0 the next scan shows the picker again instead of finishing T1005 at once.
        setMode("0");
        tag(main, SENIOR_1);
        dialog(R.string.select_task);
        setMode("1");
        // The counter is set to five just before the pick, so choosing T1005 is the sixth early
        // check-out.
        prefs().putUserInt(Prefs.PREF_VIOLATION, 5);
        pickTask("T1005");
        giveReason("家属陪同就医");
        waitFor(() -> "家属陪同就医".equals(value(InternalProvider.URI_TASK, "worker_memo", "task_id='T1005'")));
        assertEquals(1, tasks("task_id='T1005' AND status=100"));
    }

    @Test
    public void noTaskGivesTheServicePickerWhichChargesAPrepaidSenior() {
        highAccuracyLocation();
        ActivityController<MainActivity> main = open("zhangsan");
        // senior 2 pays in advance (20000) and has no accepted task: 助浴 costs 3000
        tag(main, SENIOR_2);
        pickService("助浴");
        waitFor(() -> tasks("senior_id=2 AND status=10 AND checkin_time>0") == 1);
        // The price comes off the prepaid balance at once: 20000 - 3000 = 17000 locally, and the
        // same on the server after upload.
        assertEquals(17000, DbUtils.getSenior(app, 2).getPayment());
        upload();
        assertEquals(17000, server.getSenior(2).get("payment").getAsInt());
        String id = DbUtils.getTasks(app, "senior_id=2 AND status=10", null).get(0).getId();
        // The ad hoc task goes to the server with type D.
        assertEquals("D", server.getTask(id).get("type").getAsString());

        // senior 3 has 500 left, 助餐 costs 1500: refused, and no task
        tag(main, SENIOR_3);
        pickService("助餐");
        dialog(R.string.no_enough_payment);
        assertEquals(0, tasks("senior_id=3"));
    }

    @Test
    public void clockCountsTheCheckedInTask() {
        highAccuracyLocation();
        ActivityController<MainActivity> main = open("lisi");
        slide(main.get());
        // After lisi's slide the label reads waiting; the check-in below turns it to working.
        waitFor(() -> app.getString(R.string.waiting).equals(text(main.get(), R.id.tvSlideAction)));
        tag(main, SENIOR_3);
        dialog(R.string.checkin_succ);
        View clock = main.get().findViewById(R.id.v_clock);
        // The clock shows only for a checked-in task, so its visibility marks the check-in
        // reaching the page.
        waitFor(() -> clock.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.working), text(main.get(), R.id.tvSlideAction));

        // T1101 is 助餐, 30 minutes
        int left = secondsShown(clock);
        // Between 29 and 30 minutes: the clock counts down the 30-minute task, and a few seconds
        // may pass before it is read.
        assertTrue("shown " + left, left <= 30 * 60 && left > 29 * 60);
        // idleFor moves the main looper's clock five minutes on and runs the clock's updates over
        // that span; the value shown must drop by 300 seconds, give or take one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertEquals(left - 5 * 60, secondsShown(clock), 1);
    }

    /** The time the clock draws, h:mm:ss, in seconds. */
    private static int secondsShown(View clock) {
        String[] shown = new String[1];
        // The canvas keeps the text instead of drawing it; only the char[] overload of drawText is
        // caught, and the last string drawn wins.
        clock.draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                shown[0] = new String(text, index, count);
            }
        });
        String[] hms = shown[0].split(":");
        // For example, 0:29:58 gives 0*3600 + 29*60 + 58 = 1798.
        return Integer.parseInt(hms[0]) * 3600 + Integer.parseInt(hms[1]) * 60 + Integer.parseInt(hms[2]);
    }

    /** The app mode as Settings changes it. */
    private void setMode(String mode) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.PREF_APP_MODE, mode).commit();
        prefs().resetAppMode();
    }

    private void pickTask(String id) {
        // The picker dialog's view is a ListView of TaskInfo items; the row with the wanted id is
        // clicked by its position, and an id not listed fails the test.
        ListView list = (ListView) shadowOf(dialog(R.string.select_task)).getView();
        for (int i = 0; i < list.getCount(); i++) {
            if (id.equals(((TaskInfo) list.getItemAtPosition(i)).getId())) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no task " + id);
    }

    /** Types the reason in the early check-out dialog and confirms it. */
    private void giveReason(String reason) {
        AlertDialog ask = dialog(R.string.early_checkout);
        ((EditText) ask.findViewById(R.id.edit_bug_description)).setText(reason);
        // In this dialog the negative button is the one that confirms the reason.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }
}
