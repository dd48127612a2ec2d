/*
 * Drives the reminder check and the alarm path end to end: tasks and messages are put on the test
 * server, the app fetches them through login, the task check or a push pull, and the test then
 * runs the services the app started. It then inspects notifications, the klaxon's player, the
 * vibrator and AlarmActivity. Notifications are looked up under the app's tag and the task's row
 * id, so the tests rely on the ids NotificationUtils uses. Every way of dismissing AlarmActivity
 * must lead to MainActivity, whose start is what stops AlarmService.
 */
package com.selvezo.enurse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selvezo.common.alarm.AlarmKlaxon;
import com.selvezo.common.alarm.AlarmService;
import com.selvezo.dsc.json.TaskInfo;
import com.selvezo.enurse.provider.InternalProvider;
import com.selvezo.enurse.service.PushService;
import com.selvezo.enurse.service.WorkerService;
import com.selvezo.enurse.util.DbUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Task reminders, and the alarm for an emergency task or a new message. */
public class AlarmTest extends ServiceTestBase {

    /**
     * Milliseconds in a minute; every offset below is measured from the wall clock at the test's
     * start.
     */
    private static final long MINUTE = 60 * 1000L;

    /**
     * The alarm tone is registered with Robolectric's media player before each test, 3000 ms long
     * and prepared without delay; without it the shadow player does not know the data source the
     * klaxon sets.
     */
    @Before
    public void alarmSound() {
        // the device's media framework knows the alarm tone in the app's resources
        Uri tone = Uri.parse("android.resource://" + app.getPackageName() + "/" + com.selvezo.common.R.raw.alarm);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    @Test
    public void aTaskIsRemindedOf90MinutesBeforeItBegins() {
        // The three tasks fall on both sides of the 90-minute window: T3001 at +60 is inside it,
        // T3002 at +240 is not due until +150, and T3003 at +30 would be due but is cancelled
        // below.
        long now = System.currentTimeMillis();
        server.addTask("zhangsan", task("T3001", "S", now + 60 * MINUTE));
        server.addTask("zhangsan", task("T3002", "S", now + 240 * MINUTE));
        server.addTask("zhangsan", task("T3003", "S", now + 30 * MINUTE));
        login("zhangsan", "123456");
        // the office cancels T3003; only the status sync tells the device
        server.addTask("zhangsan", task("T3003", "S", now + 30 * MINUTE).replace("\"status\":0", "\"status\":300"));

        // One run of the check both syncs statuses and raises reminders, so the cancelled T3003
        // (now status 300) gets no notification.
        handle(startedService(WorkerService.class, WorkerService.ACTION_CHECK_TASK));
        Notification reminder = notification(rowId("T3001"));
        assertEquals("您有一个任务即将开始", reminder.extras.getString(Notification.EXTRA_TITLE));
        // The notification text opens with the senior's display name, which NotificationUtils puts
        // before the time and content.
        assertTrue(reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString().startsWith("陈桂兰"));
        // The task row records the reminder in its notified column.
        assertEquals("1", value(InternalProvider.URI_TASK, "notified", "task_id='T3001'"));
        assertNull(notification(rowId("T3002")));
        assertNull(notification(rowId("T3003")));
        assertEquals("300", value(InternalProvider.URI_TASK, "status", "task_id='T3003'"));

        // the next check comes no later than T3002's reminder
        ScheduledAlarm next = alarm(WorkerService.ACTION_CHECK_TASK);
        long left = next.triggerAtTime - SystemClock.elapsedRealtime();
        // The upper bound is T3002's reminder time, 240 - 90 = 150 minutes from now; a positive
        // left means the alarm lies in the future.
        assertTrue(left > 0 && left <= 150 * MINUTE);
        // Firing the alarm must start the check service again with the same action.
        fire(next);
        startedService(WorkerService.class, WorkerService.ACTION_CHECK_TASK);
    }

    @Test
    public void anEmergencyTaskSoundsTheAlarmUntilItsTimeIsUp() throws Exception {
        login("zhangsan", "123456");
        // Type E with a begin time of now makes an emergency due at once; the pull fetches it.
        server.addTask("zhangsan", task("T3009", "E", System.currentTimeMillis()));
        run(PushService.class, new Intent(app, PushService.class).setAction(PushService.ACTION_PULL));

        // The klaxon keeps its player in a static field, read here by reflection.
        AlarmService alarm = run(AlarmService.class, startedService(AlarmService.class, "START_ALARM"));
        MediaPlayer player = (MediaPlayer) field(AlarmKlaxon.class, "mediaPlayer").get(null);
        // Playing and looping together mean the tone repeats until it is stopped.
        assertTrue(player.isPlaying() && player.isLooping());
        assertTrue(shadowOf(vibrator()).isVibrating());
        assertEquals("紧急任务", notification(rowId("T3009")).extras.getString(Notification.EXTRA_TITLE));
        // The screen is started from the intent the app itself sent, so the title shown comes from
        // its alarm extra.
        AlarmActivity screen = start(AlarmActivity.class, startedAlarmActivity());
        assertEquals("紧急任务", ((TextView) screen.findViewById(R.id.t_title)).getText().toString());

        // ten minutes on, the alarm stops by itself
        ScheduledAlarm stop = alarm("STOP_ALARM");
        long left = stop.triggerAtTime - SystemClock.elapsedRealtime();
        // The stop alarm is set ten minutes after the start; the nine-minute lower bound leaves
        // room for the time the test has taken since.
        assertTrue(left > 9 * MINUTE && left <= 10 * MINUTE);
        fire(stop);
        // Delivering STOP_ALARM makes the service stop itself; player and vibrator are checked
        // only after destroy, so the test holds whether they end on the stop command or on
        // destruction.
        deliver(alarm, startedService(AlarmService.class, "STOP_ALARM"));
        assertTrue(shadowOf(alarm).isStoppedBySelf());
        destroy(alarm);
        assertFalse(player.isPlaying());
        assertFalse(shadowOf(vibrator()).isVibrating());
    }

    @Test
    public void aNewMessageVibratesAloneWhenSoundIsOff() throws Exception {
        // With play_sound off a new message must vibrate but leave the klaxon's player null.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("play_sound", false).commit();
        login("zhangsan", "123456");
        server.addMessage("zhangsan", "{\"id\":8,\"senderId\":201,\"senderName\":\"护理站\",\"type\":1,"
                + "\"title\":\"停水\",\"message\":\"明天上午停水。\",\"status\":0}");
        run(PushService.class, new Intent(app, PushService.class).setAction(PushService.ACTION_PULL));

        run(AlarmService.class, startedService(AlarmService.class, "START_ALARM"));
        assertTrue(shadowOf(vibrator()).isVibrating());
        assertNull(field(AlarmKlaxon.class, "mediaPlayer").get(null));
        // The message notification is under id -1, apart from the row ids tasks use.
        Notification n = notification(-1);
        assertEquals("新消息", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("您有新的消息", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The alarm screen gets the notification title through the alarm extra, as
        // NotificationUtils sets it.
        assertEquals("新消息", startedAlarmActivity().getStringExtra("alarm"));
    }

    @Test
    public void everyWayOfDismissingTheAlarmOpensTheMainScreenAndStopsTheSound() {
        AlarmActivity screen = showAlarm();
        // Back and the volume key's press are ignored; only the key's release dismisses.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertFalse(screen.isFinishing());
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertDismissed(screen);

        screen = showAlarm();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // A condition that already holds makes waitFor idle the main looper once, which delivers
        // the screen-off broadcast.
        waitFor(() -> true);
        assertDismissed(screen);

        screen = showAlarm();
        View content = screen.findViewById(R.id.v_content);
        View alarmButton = screen.findViewById(R.id.btn_alarm);
        View dismissButton = screen.findViewById(R.id.btn_dismiss);
        int x = content.getWidth() / 2;
        // a drag let go short of the dismiss button puts the alarm button back
        touch(content, MotionEvent.ACTION_DOWN, x, alarmButton.getBottom() - 1);
        assertEquals(View.VISIBLE, dismissButton.getVisibility());
        // Released one pixel above the dismiss button, the drag falls short.
        touch(content, MotionEvent.ACTION_UP, x, dismissButton.getTop() - 1);
        assertEquals(View.VISIBLE, alarmButton.getVisibility());
        assertFalse(screen.isFinishing());
        // one dragged down onto it dismisses
        touch(content, MotionEvent.ACTION_DOWN, x, alarmButton.getBottom() - 1);
        // Moved to one pixel below the dismiss button's top, the drag ends on it.
        touch(content, MotionEvent.ACTION_MOVE, x, dismissButton.getTop() + 1);
        touch(content, MotionEvent.ACTION_UP, x, dismissButton.getTop() + 1);
        assertDismissed(screen);

        screen = showAlarm();
        screen.findViewById(R.id.t_title).performClick();
        assertDismissed(screen);
    }

    private AlarmActivity showAlarm() {
        return start(AlarmActivity.class, new Intent(app, AlarmActivity.class).putExtra("alarm", "紧急任务"));
    }

    /** The screen is gone, and the main screen it opens stops the alarm. */
    private void assertDismissed(AlarmActivity screen) {
        assertTrue(screen.isFinishing());
        Intent main = nextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Started services are cleared so the next one read is the one MainActivity starts, not
        // one left from earlier in the test.
        shadowOf(app).clearStartedServices();
        start(MainActivity.class, main);
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName() + " STOP_ALARM", stop.getComponent().getClassName() + " " + stop.getAction());
    }

    private static void touch(View view, int action, int x, int y) {
        // Both times are 0 and there is no meta state; the event goes back to the pool once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private Intent startedAlarmActivity() {
        // Skips other started activities, such as MainActivity after login, until AlarmActivity's
        // intent; nextStartedActivity fails after 60 seconds when none comes, which ends the loop.
        while (true) {
            Intent intent = nextStartedActivity();
            if (intent.getComponent().getClassName().equals(AlarmActivity.class.getName())) {
                return intent;
            }
        }
    }

    private Notification notification(int id) {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tag and id must match the ones NotificationUtils posts under; null means no such
        // notification.
        return shadowOf(nm).getNotification("enurse", id);
    }

    private int rowId(String taskId) {
        // The notification id is read from the stored task row, so the task must have been synced
        // first.
        TaskInfo task = DbUtils.getTasks(app, "task_id='" + taskId + "'", null).get(0);
        return task.getNotificationId();
    }

    private Vibrator vibrator() {
        return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    private static String task(String id, String type, long begin) {
        // endTime is 30 minutes after begin and status is 0; the first test swaps that status for
        // 300 to cancel a task.
        return "{\"id\":\"" + id + "\",\"seniorId\":3,\"type\":\"" + type + "\",\"serviceId\":2,\"beginTime\":" + begin
                + ",\"endTime\":" + (begin + 30 * MINUTE) + ",\"content\":\"测量血压\",\"status\":0}";
    }
}
