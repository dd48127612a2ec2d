/*
 * Tests for the menu's record screens. HistoryActivity lists locally stored tasks in a
 * ListFragment, while PerformanceActivity and WorkerPayActivity query the server for one month
 * picked in two spinners. The static helper query selects the year and month and taps the query
 * button; daysAgo and text build dates and read row views. Seeded dates are relative to today, so
 * the performance test works out whether an older appraisal falls in the same month as the query.
 * The tests also cover error toasts and queries that are still running when their screens close.
 */
package com.selvezo.enurse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selvezo.dsc.json.TaskInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/** The menu's record screens: task history, performance and pay. */
public class HistoryPayTest extends AppTestBase {

    @Test
    public void historyListsEveryStoredTaskByStatusThenNewestFirst() {
        login("zhangsan", "123456");
        HistoryActivity history = start(HistoryActivity.class, new Intent(app, HistoryActivity.class));
        // The history screen puts its ListFragment straight into the content view, so the fragment
        // is found by android.R.id.content rather than by a layout id.
        ListFragment page = (ListFragment) history.getFragmentManager().findFragmentById(android.R.id.content);
        // The list loads asynchronously, and reading it before the adapter has rows would see an
        // empty list.
        waitFor(() -> page.getListAdapter().getCount() > 0);

        ListAdapter adapter = page.getListAdapter();
        List<String> ids = new ArrayList<>();
        // Collecting ids in adapter order lets one assertion check the sort by status and by time
        // together.
        for (int i = 0; i < adapter.getCount(); i++) {
            ids.add(((TaskInfo) adapter.getItem(i)).getId());
        }
        // new (0); pending (1) from tomorrow back to this morning; complete (100) from yesterday back; cancelled (300)
        assertEquals(Arrays.asList("T1003", "T1004", "T1002", "T1001", "T0901", "T0902", "T0903"), ids);
        // Position 6 is T0903, the cancelled task, so its status cell must hold the
        // status_canclled string.
        assertEquals(app.getString(R.string.status_canclled), text(adapter.getView(6, null, page.getListView()), R.id.t_status));

        // Made again from its saved state (as on a rotation), the screen still shows the fragment's list.
        HistoryActivity turned = Robolectric.buildActivity(HistoryActivity.class, new Intent(app, HistoryActivity.class))
                .setup().recreate().get();
        ListFragment again = (ListFragment) turned.getFragmentManager().findFragmentById(android.R.id.content);
        // assertSame checks identity: the restored fragment's own ListView must be the view found
        // under android.R.id.list in the new activity.
        assertSame(again.getListView(), turned.findViewById(android.R.id.list));
    }

    @Test
    public void performanceShowsTheMonthsAppraisalsAndTheirTotal() {
        login("zhangsan", "123456");
        PerformanceActivity screen = start(PerformanceActivity.class, new Intent(app, PerformanceActivity.class));
        // The seed pays 15.00 for yesterday's meal (11:32 to 12:01) and 30.00 for a bath three days ago.
        Calendar yesterday = daysAgo(1);
        // Near a month's start the bath falls outside the queried month. For example, on the 2nd,
        // yesterday is the 1st, but three days ago is last month, so the bath is not counted.
        boolean bathSameMonth = daysAgo(3).get(Calendar.MONTH) == yesterday.get(Calendar.MONTH);
        // The query uses yesterday's month, which always holds the meal.
        query(screen, yesterday);
        ListView list = screen.findViewById(R.id.lv_worker_pay);
        waitFor(() -> list.getAdapter() != null);

        // Row 0 is the meal either way: 15.00, content ending in the service name, and 29 minutes
        // from 11:32 to 12:01.
        assertEquals(bathSameMonth ? 2 : 1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("¥15.00", text(row, R.id.tv_final_pay));
        assertTrue(text(row, R.id.tv_content).endsWith("-助餐"));
        assertTrue(text(row, R.id.tv_time).endsWith(" 服务时长29分00秒"));
        // The default zone is saved so it can be restored in finally and does not leak into other
        // tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            // a zone half an hour off whole hours
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            // The row is rebuilt so its text is formatted under the new zone; the duration must
            // still read 29 minutes 00 seconds.
            String time = text(list.getAdapter().getView(0, null, list), R.id.tv_time);
            assertTrue(time, time.endsWith(" 服务时长29分00秒"));
        } finally {
            TimeZone.setDefault(zone);
        }
        TextView total = screen.findViewById(R.id.tv_total);
        assertEquals(View.VISIBLE, total.getVisibility());
        // The total is 15.00 + 30.00 = 45.00 when the bath counts, and otherwise 15.00 alone.
        assertEquals(bathSameMonth ? "本月绩效: ¥45.00" : "本月绩效: ¥15.00", total.getText().toString());
    }

    @Test
    public void performanceTellsAMonthWithoutAppraisalsOrTheServersRefusal() {
        login("zhangsan", "123456");
        PerformanceActivity screen = start(PerformanceActivity.class, new Intent(app, PerformanceActivity.class));
        Calendar longAgo = Calendar.getInstance();
        // No seeded appraisal lies nine years back, so the server finds none for that month.
        longAgo.add(Calendar.YEAR, -9);
        query(screen, longAgo);
        waitFor(() -> "未找到绩效信息".equals(ShadowToast.getTextOfLatestToast()));

        // Another worker's appraisals are not for this account: the server's error is shown.
        prefs().putInt("KEY_WORKER_ID", 12);
        query(screen, daysAgo(1));
        waitFor(() -> "无权查看其他护理员的绩效".equals(ShadowToast.getTextOfLatestToast()));
        // A refused query leaves the list with no adapter.
        assertNull(((ListView) screen.findViewById(R.id.lv_worker_pay)).getAdapter());
    }

    @Test
    public void payShowsTheMonthsPayslip() {
        login("zhangsan", "123456");
        WorkerPayActivity screen = start(WorkerPayActivity.class, new Intent(app, WorkerPayActivity.class));
        Calendar lastMonth = Calendar.getInstance();
        // The seeded payslip belongs to last month.
        lastMonth.add(Calendar.MONTH, -1);
        query(screen, lastMonth);
        ListView list = screen.findViewById(R.id.lv_worker_pay);
        waitFor(() -> list.getAdapter() != null);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Item labels are trimmed because the label cell may carry padding spaces; each row
            // becomes "label=value".
            rows.add(text(row, R.id.p_item).trim() + "=" + text(row, R.id.p_content));
        }
        // The payslip has 20 rows. The first, second and last are checked by position, and others
        // only by presence.
        assertEquals(20, rows.size());
        assertEquals("基本工资=3000.00", rows.get(0));
        // The floating pay is the sum of its three parts: 300 + 200 + 150.
        assertEquals("浮动工资=650.00", rows.get(1));
        assertTrue(rows.contains("代扣四金=525.00"));
        assertEquals("实发工资=4235.00", rows.get(19));
    }

    @Test
    public void payMonthWithoutPayslipIsNotFoundAndClearsTheList() {
        login("zhangsan", "123456");
        WorkerPayActivity screen = start(WorkerPayActivity.class, new Intent(app, WorkerPayActivity.class));
        Calendar twoMonthsAgo = Calendar.getInstance();
        twoMonthsAgo.add(Calendar.MONTH, -2);
        query(screen, twoMonthsAgo);
        ListView list = screen.findViewById(R.id.lv_worker_pay);
        // A month that has a payslip is loaded first, so there is a list for the next query to
        // clear.
        waitFor(() -> list.getAdapter() != null);

        query(screen, Calendar.getInstance());
        waitFor(() -> "未找到工资信息".equals(ShadowToast.getTextOfLatestToast()));
        // A month with no payslip removes the adapter instead of leaving the earlier month's rows
        // in place.
        assertNull(list.getAdapter());
    }

    @Test
    public void queriesStillRunningEndWithTheirScreens() throws Exception {
        login("zhangsan", "123456");
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        for (Class<? extends Activity> type : Arrays.asList(WorkerPayActivity.class, PerformanceActivity.class)) {
            // Each screen is built through a controller so it can be torn down while its query
            // runs.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, new Intent(app, type)).setup();
            query(screen.get(), lastMonth);
            // The query shows a progress dialog while its request runs.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            screen.pause().stop().destroy();
            // Destroying the screen must dismiss that dialog; the class name in the message tells
            // which screen failed.
            assertFalse(type.getName(), dialog.isShowing());
            // the query's end touches no screen
            settle();
        }
    }

    /** Picks the year and month in the spinners (year 0 is this year) and taps the query button. */
    private static void query(Activity screen, Calendar month) {
        // The year index counts years back from now, so a date two years ago gives 2. The month
        // index is Calendar.MONTH, which is 0-based, so January is 0.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        ((Spinner) screen.findViewById(R.id.p_year)).setSelection(thisYear - month.get(Calendar.YEAR));
        ((Spinner) screen.findViewById(R.id.p_month)).setSelection(month.get(Calendar.MONTH));
        // The tap only starts the query; callers wait for its result themselves.
        screen.findViewById(R.id.p_query).performClick();
    }

    /**
     * Moves the current date and time back by whole days, crossing month and year ends as Calendar
     * rolls them.
     */
    private static Calendar daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
