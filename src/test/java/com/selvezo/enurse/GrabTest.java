/*
 * Robolectric tests for the grab page that MainActivity shows when the default preference app_mode
 * is "1". Each test logs in, pulls the list against the test server and taps rows to grab tasks.
 * openGrabPage must run before pullList and grabRow, because it sets the main, pull and list
 * fields they use. The tests check the server's record of a task, the local task table read
 * through DbUtils, and the list's reload after a grab. They also cover a double grab, a task
 * another worker took first, and leaving the screen while the list loads.
 */
package com.selvezo.enurse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.preference.PreferenceManager;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.selvezo.dsc.json.TaskInfo;
import com.selvezo.enurse.provider.InternalProvider;
import com.selvezo.enurse.util.DbUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** The grab page (family mode) lists the domain's unassigned tasks and grabs one. */
public class GrabTest extends AppTestBase {

    private MainActivity main;
    private PullToRefreshListView pull;
    private ListView list;

    private void openGrabPage() {
        // The mode is committed synchronously, before the login starts MainActivity, so it is
        // already in place when the activity is created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_mode", "1").commit();
        main = loginToMain("zhangsan", "123456");
        pull = main.findViewById(R.id.pull_refresh_list);
        // Positions, items and clicks are all taken from the list inside the pull-to-refresh
        // wrapper, not from the wrapper itself.
        list = pull.getRefreshableView();
    }

    private void pullList() {
        // setRefreshing starts a load as a user's pull would, and waitFor blocks until the refresh
        // indicator clears.
        pull.setRefreshing();
        waitFor(() -> !pull.isRefreshing());
    }

    private void grabRow(int position) {
        // The latest dialog is taken to be the one this click raised, so no other dialog may
        // appear between the click and this read.
        shadowOf(list).performItemClick(position);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Confirming must close the dialog at once; callers wait for the grab's reply separately.
        dialog.findViewById(R.id.text_dialog_sure).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void pullListsUnassignedTasksAndGrabMakesOneTheWorkers() throws Exception {
        openGrabPage();
        pullList();
        // T2001 and T2002 are open and nobody's; T2003 is cancelled. One header row comes first.
        assertEquals(3, list.getCount());
        // Because of the header row, the two open tasks sit at positions 1 and 2.
        TaskInfo first = (TaskInfo) list.getItemAtPosition(1);
        assertEquals("T2001", first.getId());
        assertEquals("T2002", ((TaskInfo) list.getItemAtPosition(2)).getId());
        // With tasks in the list, the grab hint view must be visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.text_grab_task_toast).getVisibility());
        // the seniors' icons are fetched into the app's files
        waitFor(() -> app.getFileStreamPath("senior_3.png").exists());

        // Row 1 is T2001; grabbing it should make worker 11, the logged-in worker, its owner on
        // the server with status 10.
        grabRow(1);
        waitFor(() -> "抢单成功".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(11, server.getTask("T2001").get("workerId").getAsInt());
        assertEquals(10, server.getTask("T2001").get("status").getAsInt());
        // The local copy must exist exactly once and carry the same status the server holds.
        List<TaskInfo> mine = DbUtils.getTasks(app, "task_id='T2001'", null);
        assertEquals(1, mine.size());
        assertEquals(10, mine.get(0).getStatus());
        // the list reloads without the grabbed task
        waitFor(() -> list.getCount() == 2);
        assertEquals("T2002", ((TaskInfo) list.getItemAtPosition(1)).getId());
        // The row is built fresh through the adapter, so it reflects the reloaded data whether or
        // not the ListView has laid it out.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("陈桂兰  021-64001003", ((TextView) row.findViewById(R.id.text_grab_task_msg)).getText().toString());
        // A BitmapDrawable shows that the fetched icon file was decoded into the row's image.
        assertTrue(((ImageView) row.findViewById(R.id.img_grab_task_photo)).getDrawable() instanceof BitmapDrawable);
        // the app's provider opens a senior's icon by the senior's row
        try (InputStream icon = app.getContentResolver().openInputStream(
                ContentUris.withAppendedId(InternalProvider.URI_SENIOR, 3))) {
            // The provider must return the server's icon file byte for byte.
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/icons/senior_3.png")), icon.readAllBytes());
        }
    }

    @Test
    public void twoGrabsInQuickSuccessionKeepBothTasks() throws InterruptedException {
        openGrabPage();
        pullList();
        // Both grabs are confirmed back to back, without waiting for the first one's reply.
        grabRow(1);
        grabRow(2);
        // Waiting on the later task on the server and then settling lets both replies and their
        // local writes finish.
        waitFor(() -> server.getTask("T2002").get("status").getAsInt() == 10);
        settle();
        // Both tasks must end up stored locally with status 10; neither grab's write may drop the
        // other's.
        assertEquals(2, DbUtils.getTasks(app, "status=10 AND task_id IN ('T2001','T2002')", null).size());
    }

    @Test
    public void leavingWhileTheListLoadsIsNoCrash() throws InterruptedException {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("app_mode", "1").commit();
        // The activity is built here rather than through loginToMain, so the test holds its
        // controller and can destroy it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                login("zhangsan", "123456")).setup();
        // Pointing the app at port 1 on localhost makes the refresh fail with a connection error.
        setServer("localhost:1");
        ((PullToRefreshListView) main.get().findViewById(R.id.pull_refresh_list)).setRefreshing();
        // The activity is torn down while that request is still in flight.
        main.pause().stop().destroy();
        settle();
        // The failed load still reports its error toast after the screen is gone, and nothing may
        // throw along the way.
        assertEquals("服务器错误.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void taskTakenMeanwhileGivesTheServersMessageAndLeavesTheList() {
        openGrabPage();
        pullList();
        // the office gives T2001 to another worker before this one confirms
        server.addTask("lisi", "{\"id\":\"T2001\",\"seniorId\":4,\"type\":\"S\",\"serviceId\":2,"
                + "\"beginTime\":\"D+0 17:00\",\"endTime\":\"D+0 17:30\",\"content\":\"助餐\",\"status\":10}");
        // The grab is confirmed on the stale row for T2001, which the server now holds for worker
        // 12.
        grabRow(1);
        // The server's refusal message is shown as the toast.
        waitFor(() -> "工单已被抢".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> list.getCount() == 2);
        // The server keeps the other worker's claim, and nothing for T2001 is written locally.
        assertEquals(12, server.getTask("T2001").get("workerId").getAsInt());
        assertEquals(0, DbUtils.getTasks(app, "task_id='T2001'", null).size());
    }
}
