package com.selvezo.enurse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.selvezo.enurse.adapter.ServiceTypeAdapter;
import com.selvezo.enurse.receiver.WatchDogReceiver;
import com.selvezo.enurse.util.DbUtils;
import com.selvezo.enurse.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

/**
 * The task page (MainActivity's first page): the next open task, the slide that accepts it, the
 * duty tags.
 */
public class TaskPageTest extends AppTestBase {

    /** Tags of the seed: senior 1, and the duty tags X and Y of domain 1. */
    static final String SENIOR_1 = "04a1b2c3d4e5f6";
    static final String DUTY_X = "0a0b0c0d01";
    static final String DUTY_Y = "0a0b0c0d02";

    /** Logs in and opens the main screen; the controller delivers tags and pauses. */
    private ActivityController<MainActivity> open(String user) {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                login(user, "123456")).setup();
        waitFor(() -> app.getString(R.string.accept).equals(text(main.get(), R.id.tvSlideAction)));
        return main;
    }

    @Test
    public void showsNextOpenTaskAndSlideAcceptsIt() {
        MainActivity main = open("zhangsan").get();
        // zhangsan's earliest open task: T1001, 助浴 for senior 1 at home
        assertEquals(View.VISIBLE, main.findViewById(R.id.v_family).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.v_institute).getVisibility());
        assertEquals("助浴", text(main, R.id.t_content_f));
        assertTrue(text(main, R.id.t_address).contains("幸福路18弄3号201室"));
        assertEquals(app.getString(R.string.accept), text(main, R.id.tvSlideAction));

        slide(main);
        assertEquals(app.getString(R.string.working), text(main, R.id.tvSlideAction));
        waitFor(() -> "助餐".equals(text(main, R.id.t_content_f)));
        assertEquals(10, server.getTask("T1001").get("status").getAsInt());
        assertEquals(app.getString(R.string.accept_succ), ShadowToast.getTextOfLatestToast());
        assertEquals(app.getString(R.string.accept), text(main, R.id.tvSlideAction));
    }

    @Test
    public void instituteModeShowsTheBed() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Prefs.PREF_APP_MODE, "0").commit();
        MainActivity main = open("zhangsan").get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.v_institute).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.v_family).getVisibility());
        assertEquals("助浴", text(main, R.id.t_content_i));
        assertEquals("1号楼/2/201/1", text(main, R.id.edit_build) + "/" + text(main, R.id.edit_floor)
                + "/" + text(main, R.id.edit_room) + "/" + text(main, R.id.edit_bed));
    }

    @Test
    public void taskTakenByOthersIsTold() {
        MainActivity main = open("zhangsan").get();
        // the office gives T1001 to lisi after zhangsan's device got it
        server.addTask("lisi", "{\"id\":\"T1001\",\"seniorId\":1,\"type\":\"S\",\"serviceId\":1,"
                + "\"beginTime\":\"D+0 09:00\",\"endTime\":\"D+0 10:00\",\"content\":\"助浴\",\"status\":1}");
        slide(main);
        dialog(R.string.task_not_found);
        waitFor(() -> "助餐".equals(text(main, R.id.t_content_f)));
        assertEquals(app.getString(R.string.accept), text(main, R.id.tvSlideAction));
    }

    /** Neither a second slide nor a pause during an accept kills the slide. */
    @Test
    public void slideSurvivesSecondSlideAndPauseDuringAccept() throws InterruptedException {
        ActivityController<MainActivity> controller = open("zhangsan");
        MainActivity main = controller.get();
        slide(main);
        slide(main);
        waitFor(() -> "助餐".equals(text(main, R.id.t_content_f)));
        assertEquals(app.getString(R.string.accept), text(main, R.id.tvSlideAction));

        slide(main);
        controller.pause();
        // the paused accept either ran or, still queued, was cancelled before it started
        settle();
        boolean accepted = tasks("task_id='T1002' AND status=10") == 1;
        controller.resume();
        waitFor(() -> (accepted ? "康复理疗" : "助餐").equals(text(main, R.id.t_content_f)));
        assertEquals(app.getString(R.string.accept), text(main, R.id.tvSlideAction));
        slide(main);
        waitFor(() -> server.getTask(accepted ? "T1003" : "T1002").get("status").getAsInt() == 10);
    }

    @Test
    public void slideAcceptsWhenTheSliderIsSetInFromTheLeft() {
        MainActivity main = open("zhangsan").get();
        View slider = main.findViewById(R.id.unlockButton);
        ((View) slider.getParent()).setPadding(120, 0, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(120, slider.getLeft());
        slide(main);
        waitFor(() -> server.getTask("T1001").get("status").getAsInt() == 10);
    }

    /** A task another account checked in on this device stays off the page. */
    @Test
    public void otherAccountsCheckedInTaskIsNotShown() {
        highAccuracyLocation();
        ActivityController<MainActivity> zhangsan = open("zhangsan");
        // zhangsan starts an ad hoc service for senior 1, checked in at once
        tag(zhangsan, SENIOR_1);
        pickService("助浴");
        waitFor(() -> tasks("status=10 AND checkin_time>0") == 1);
        new WatchDogReceiver().logout(app);
        zhangsan.pause().stop().destroy();

        MainActivity lisi = open("lisi").get();
        slide(lisi);
        waitFor(() -> server.getTask("T1101").get("status").getAsInt() == 10);
        waitFor(() -> app.getString(R.string.waiting).equals(text(lisi, R.id.tvSlideAction)));
        assertEquals(View.GONE, lisi.findViewById(R.id.v_clock).getVisibility());
    }

    @Test
    public void dutyTagsSignOnAndOff() {
        // Robolectric's media player plays only sources it is told of: the beep of a duty tag
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse("android.resource://"
                + app.getPackageName() + "/" + R.raw.duty_beep)), new ShadowMediaPlayer.MediaInfo(100, 0));
        ActivityController<MainActivity> main = open("zhangsan");
        String offDuty = main.get().getTitle().toString();
        assertTrue(offDuty.endsWith(app.getString(R.string.main_off_duty)));

        tag(main, DUTY_X);
        waitFor(() -> main.get().getTitle().toString().endsWith(app.getString(R.string.main_on_duty)));
        assertEquals(1, server.getOnDuty("zhangsan"));
        assertEquals(1, prefs().getUserInt(Prefs.PREF_ON_DUTY, 0));

        tag(main, DUTY_Y);
        waitFor(() -> main.get().getTitle().toString().equals(offDuty));
        assertEquals(0, server.getOnDuty("zhangsan"));
        assertEquals(0, prefs().getUserInt(Prefs.PREF_ON_DUTY, 1));
    }

    // ---- shared with CheckInTest ----

    static void highAccuracyLocation() {
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    }

    /** A tag as the NFC dispatch brings it: its id in EXTRA_ID, to the running MainActivity. */
    static void tag(ActivityController<MainActivity> main, String hex) {
        byte[] id = new byte[hex.length() / 2];
        for (int i = 0; i < id.length; i++) {
            id[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        main.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id));
    }

    /** A finger drags the slider's thumb from its left end to the right end and lifts. */
    static void slide(Activity main) {
        View slider = main.findViewById(R.id.unlockButton);
        long down = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f;
        slider.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 16, y, 0));
        for (int x = 40; x < slider.getWidth(); x += 40) {
            slider.dispatchTouchEvent(MotionEvent.obtain(down, down + x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        slider.dispatchTouchEvent(MotionEvent.obtain(down, down + 400, MotionEvent.ACTION_UP,
                slider.getWidth() - 20, y, 0));
    }

    /** Taps a service type in the service picker. */
    static void pickService(String name) {
        AlertDialog picker = dialog(R.string.choose_task_type);
        GridView grid = picker.findViewById(R.id.tab1);
        for (int i = 0; i < grid.getCount(); i++) {
            ServiceTypeAdapter.ServiceItem item = (ServiceTypeAdapter.ServiceItem) grid.getItemAtPosition(i);
            if (item.getServiceType().getName().equals(name)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no service type " + name);
    }

    /** How many of the account's stored tasks match. */
    static int tasks(String where) {
        return DbUtils.getTasks(RuntimeEnvironment.getApplication(), where, null).size();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for a showing alert dialog with this title or message. */
    static AlertDialog dialog(int res) {
        String text = RuntimeEnvironment.getApplication().getString(res);
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && (text.equals(String.valueOf(shadowOf(d).getTitle()))
                    || text.equals(String.valueOf(shadowOf(d).getMessage())));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
