/*
 * Tests the family-mode main screen and its month calendar, which lists stored tasks and visits
 * produced from service schedules. The calendar colours day cells by their tasks and completes
 * tasks after a beacon check-in. openServicePage sets the mode, signs in and waits for today's
 * cell. showDay turns the calendar with its arrow buttons and tracks the offset in shownMonth, and
 * openDay and background find cells through it. Completion runs in order: checkInNear runs
 * IBeaconPushService until a check-in is stored, complete taps the row and returns the following
 * dialog's message, and upload runs the queued WorkerService upload.
 */
package com.selvezo.enurse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.selvezo.common.view.cal.CellInfo;
import com.selvezo.dsc.json.Frequency;
import com.selvezo.dsc.json.TaskInfo;
import com.selvezo.enurse.service.IBeaconPushService;
import com.selvezo.enurse.service.WorkerService;
import com.selvezo.enurse.util.DbUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The service page (family mode), a month calendar of tasks and of future visits. */
public class ServicePageTest extends AppTestBase {

    /**
     * Proximity UUID of the beacons delivered in checkInNear.
     */
    private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    private GridView cells;
    private View calendar;
    /** Months between the shown month and this one. */
    private int shownMonth;
    /**
     * Beacon service of the latest checkInNear, destroyed before the next one is built and after
     * each test.
     */
    private ServiceController<IBeaconPushService> service;

    @After
    public void stopBeaconService() {
        if (service != null) {
            service.destroy();
        }
    }

    private void openServicePage() {
        // Mode 1 is committed before signing in, so the main screen is set up with this calendar.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_mode", "1").commit();
        MainActivity main = loginToMain("zhangsan", "123456");
        calendar = main.findViewById(R.id.v_calendar);
        cells = calendar.findViewById(R.id.grid_cell);
        int today = showDay(0);
        // Waits for today's cell to get its data before any test reads the calendar.
        waitFor(() -> cell(today).getUserData() != null);
    }

    /** Turns the calendar to the month of the day `offset` days from today; its cell position. */
    private int showDay(int offset) {
        Calendar now = Calendar.getInstance();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, offset);
        // Counts months across years. Today 30 Dec 2026 with offset 3 gives 2 Jan 2027, so
        // (2027-2026)*12 + 0 - 11 = 1 and the right arrow is clicked once.
        int months = (day.get(Calendar.YEAR) - now.get(Calendar.YEAR)) * 12 + day.get(Calendar.MONTH)
                - now.get(Calendar.MONTH);
        // shownMonth keeps the calendar's position between calls, so only the difference is
        // clicked. JUnit makes a fresh test object per test, so it starts at 0 on the current
        // month.
        for (; shownMonth < months; shownMonth++) {
            calendar.findViewById(R.id.btn_right).performClick();
        }
        for (; shownMonth > months; shownMonth--) {
            calendar.findViewById(R.id.btn_left).performClick();
        }
        for (int i = 0; i < cells.getCount(); i++) {
            // Only cells of the shown month count, as the grid also holds days of the months on
            // either side.
            if (cell(i).isWithinCurrentMonth() && cell(i).getDate() == day.get(Calendar.DAY_OF_MONTH)) {
                return i;
            }
        }
        throw new AssertionError("no cell for " + day.getTime());
    }

    private CellInfo cell(int position) {
        return (CellInfo) cells.getItemAtPosition(position);
    }

    /** Taps the day's cell; the tasks of the dialog it opens. */
    private ListView openDay(int offset) {
        cells.performItemClick(null, showDay(offset), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's content view is the day's task list.
        return (ListView) shadowOf(dialog).getView();
    }

    /** The row of the senior's task with this content, or -1. */
    private static int find(ListView list, String content, int seniorId) {
        for (int i = 0; i < list.getCount(); i++) {
            TaskInfo task = (TaskInfo) list.getItemAtPosition(i);
            if (task.getContent().equals(content) && task.getSeniorId() == seniorId) {
                return i;
            }
        }
        return -1;
    }

    private int background(int offset) {
        // The resource id the cell's background drawable was created from tells which colour the
        // day got.
        return shadowOf(cells.getAdapter().getView(showDay(offset), null, cells).getBackground()).getCreatedFromResId();
    }

    @Test
    public void dayShowsStoredTasksAndFutureVisitsOfTheSchedules() {
        openServicePage();
        // Tomorrow's dialog holds both a stored task and a visit generated from a schedule.
        ListView tasks = openDay(1);
        assertEquals("T1004", ((TaskInfo) tasks.getItemAtPosition(find(tasks, "康复理疗", 1))).getId());
        // the daily lunch of service S2 (senior 2) is made for tomorrow from its schedule
        int row = find(tasks, "助餐", 2);
        TaskInfo visit = (TaskInfo) tasks.getItemAtPosition(row);
        // The generated visit carries its schedule's id as request id, and the schedule's time of
        // day, 11:30.
        assertEquals("S2", visit.getRequestId());
        Calendar begin = Calendar.getInstance();
        begin.setTimeInMillis(visit.getBeginTime());
        assertEquals(11, begin.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, begin.get(Calendar.MINUTE));
        TextView name = tasks.getAdapter().getView(row, null, tasks).findViewById(R.id.t_name);
        assertEquals("李建国", name.getText().toString().replace(" ", ""));
    }

    @Test
    public void schedulesWithAnIntervalCountTheirPeriodsOverTheYearsEnd() throws Exception {
        // Every other day from 30 Dec 2026 falls on 1 and 3 Jan but not 2 Jan. 24 Dec 2026 is a
        // Thursday and three weeks later is 14 Jan 2027. Five months after 15 Nov 2026 is 15 Apr
        // 2027.
        assertTrue(matches("FREQ=DAILY;INTERVAL=2", "20261230", "20270103"));
        assertFalse(matches("FREQ=DAILY;INTERVAL=2", "20261230", "20270102"));
        assertTrue(matches("FREQ=WEEKLY;INTERVAL=3;BYDAY=TH", "20261224", "20270114"));
        assertTrue(matches("FREQ=MONTHLY;INTERVAL=5;BYMONTHDAY=15", "20261115", "20270415"));
    }

    private static boolean matches(String rule, String start, String date) throws Exception {
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        // match takes the date under test first and the schedule's start second.
        return Frequency.parse(rule).match(day.parse(date), day.parse(start));
    }

    @Test
    public void cellsAreColouredByTheirDaysTasksAndAnEmptyDaySaysSo() {
        // an open task of two days ago is overdue
        server.addTask("zhangsan", "{\"id\":\"T3002\",\"seniorId\":3,\"type\":\"S\",\"serviceId\":2,"
                + "\"beginTime\":\"D-2 08:00\",\"endTime\":\"D-2 08:30\",\"content\":\"助餐\",\"status\":1}");
        openServicePage();
        // Two days ago has the open task and shows the warning style, and three days ago is
        // completed. Today and tomorrow get separate pending styles.
        assertEquals(R.drawable.bg_cal_cell_warning, background(-2));
        assertEquals(R.drawable.bg_cal_cell_completed, background(-3));
        assertEquals(R.drawable.bg_cal_cell_today_pending, background(0));
        assertEquals(R.drawable.bg_cal_cell_pending, background(1));

        // Four days ago has no task, so a tap shows the empty-day toast.
        cells.performItemClick(null, showDay(-4), 0);
        assertEquals(app.getString(R.string.no_task_today), ShadowToast.getTextOfLatestToast());
    }

    /** Ranging cycles near the elder's beacon until the service checks the worker in. */
    private void checkInNear(int minor) throws Exception {
        // Resets the static check-in state, so nothing left from an earlier call can end the loop
        // at once.
        IBeaconPushService.checkInfo = new IBeaconPushService.CheckInfo();
        if (service != null) {
            service.destroy();
        }
        // A new service is built with a pull intent each time, so it starts from the reset state.
        service = Robolectric.buildService(IBeaconPushService.class, new Intent(IBeaconPushService.ACTION_PULL)).create();
        // The service's private looper is read by reflection so its queued work can be run after
        // each command.
        Looper looper = (Looper) field(IBeaconPushService.class, "looper").get(service.get());
        // Repeats deliver, start and idle until a check-in time is stored, failing once i reaches
        // 20, so after at most 19 rounds. i doubles as the start id.
        for (int i = 1; prefs().getCheckInTimeLong("KEY_CHECK_IN_TIME", 0) == 0; i++) {
            assertTrue("not checked in", i < 20);
            IBeaconManager.getInstanceForApplication(app).deliver(
                    Collections.singletonList(new IBeacon(UUID, 0x14, minor, 0.3)));
            service.startCommand(0, i);
            shadowOf(looper).idle();
        }
        // The check id is 14 followed by the minor as four hex digits: minor 1 gives 140001 and
        // minor 2 gives 140002.
        assertEquals(String.format("14%04x", minor), prefs().getCheckIdString("KEY_CHECK_ID", ""));
    }

    /** Taps "complete" on the task's row of today's dialog; the message that follows. */
    private String complete(String taskId) {
        ListView tasks = openDay(0);
        for (int i = 0; i < tasks.getCount(); i++) {
            if (taskId.equals(((TaskInfo) tasks.getItemAtPosition(i)).getId())) {
                View complete = tasks.getAdapter().getView(i, null, tasks).findViewById(R.id.rl_task_complete);
                assertEquals(View.VISIBLE, complete.getVisibility());
                AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
                // Drains the record of started services, so upload later sees only what the tap
                // started.
                while (shadowOf(app).getNextStartedService() != null) {
                    // only what the tap starts is of interest
                }
                // the list changes only with a notification (as a ListView requires)
                int[] shown = { tasks.getCount() };
                // The observer stores the count seen at the last change notification. A
                // one-element array is used because the inner class and lambda can only capture
                // effectively final variables.
                tasks.getAdapter().registerDataSetObserver(new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        shown[0] = tasks.getAdapter().getCount();
                    }
                });
                complete.performClick();
                waitFor(() -> {
                    // Fails if the adapter's count moved without a notification, which a ListView
                    // does not tolerate.
                    assertEquals(shown[0], tasks.getAdapter().getCount());
                    // Done once a new dialog that is not a ProgressDialog is the latest.
                    return ShadowAlertDialog.getLatestAlertDialog() != before
                            && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
                });
                return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
            }
        }
        throw new AssertionError(taskId + " not listed");
    }

    /**
     * A task due today for senior 1 on service 1 with status 10. Tests change its id and service
     * by string replacement.
     */
    private static final String ACCEPTED_TASK = "{\"id\":\"T3001\",\"seniorId\":1,\"type\":\"S\",\"serviceId\":1,"
            + "\"beginTime\":\"D+0 06:00\",\"endTime\":\"D+0 07:00\",\"content\":\"助浴\",\"status\":10}";

    @Test
    public void completeOnAnInstituteTaskUsesTheBeaconCheckIn() throws Exception {
        server.addTask("zhangsan", ACCEPTED_TASK);
        openServicePage();
        checkInNear(1);
        // Checked in at senior 1's beacon, the completion succeeds with its success message.
        assertEquals("工单已完成！", complete("T3001"));
        upload();
        // the upload ends with the task's appraisal
        waitFor(() -> server.hasAppraisalPayment("T3001"));
        // The server now has status 100 and a check-in time for the task.
        assertEquals(100, server.getTask("T3001").get("status").getAsInt());
        assertNotNull(server.getTask("T3001").get("checkinTime"));
        // the beacon check-in is used up
        assertEquals(0, prefs().getCheckInTimeLong("KEY_CHECK_IN_TIME", 0));
    }

    /** Runs the upload the completion asked for. */
    private void upload() {
        Intent upload;
        do {
            upload = nextStartedService();
        } while (!"com.selvezo.enurse.UPLOAD_DATA".equals(upload.getAction()));
        Robolectric.buildService(WorkerService.class, upload).create().startCommand(0, 1);
    }

    @Test
    public void completeOnAFullTimeServiceRecordsANewCompletedTask() throws Exception {
        // The same task under id T3003 on service 4.
        server.addTask("zhangsan", ACCEPTED_TASK.replace("T3001", "T3003").replace("\"serviceId\":1", "\"serviceId\":4"));
        openServicePage();
        checkInNear(1);
        assertEquals("工单已完成！", complete("T3003"));
        // Completion stores a separate service-4 task with status 100 instead of closing the
        // listed one.
        List<TaskInfo> made = DbUtils.getTasks(app, "service_id=4 AND status=100", null);
        assertEquals(1, made.size());
        String id = made.get(0).getId();
        assertEquals("全天陪护", made.get(0).getContent());
        // the listed task stays open
        assertEquals(10, DbUtils.getTasks(app, "task_id='T3003'", null).get(0).getStatus());
        upload();
        waitFor(() -> server.hasAppraisalPayment(id));
        assertEquals(100, server.getTask(id).get("status").getAsInt());
        // The server records worker id 11 on the new task.
        assertEquals(11, server.getTask(id).get("workerId").getAsInt());
    }

    @Test
    public void completeWithoutCheckInOrNearAnotherElderIsRefused() throws Exception {
        server.addTask("zhangsan", ACCEPTED_TASK);
        openServicePage();
        // Clearing the beacon cache leaves no check-in, which gives the refusal for a missing
        // check-in.
        prefs().clearBeaconCache();
        assertEquals("暂无定位设备签入工单！", complete("T3001"));
        // A check-in at minor 2 gives the mismatch refusal for senior 1's task.
        checkInNear(2);
        assertEquals("与当前服务对象身份不匹配！", complete("T3001"));
        // Neither refusal reaches the server, so the task's status stays 10.
        assertEquals(10, server.getTask("T3001").get("status").getAsInt());
    }
}
