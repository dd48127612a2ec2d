/*
 * Shows the unassigned work orders for the worker's domain in a pull-to-refresh list and lets the
 * worker claim one. Pulling the list starts GetTaskUnassinged, which refills taskInfos, redraws
 * the adapter and fetches any missing senior icons. Tapping a row records selectedPos and shows a
 * bottom dialog. Confirming starts GetTaskByWorker, which asks the server to assign the task; on
 * success it stores the senior and task locally, schedules a check alarm and marks the task
 * acknowledged, then it reloads the list. The domain id read in onCreate gates every list request,
 * and a value of zero means no request is sent.
 */
package com.selvezo.enurse.view;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvezo.dsc.json.Response;
import com.selvezo.dsc.json.SeniorInfo;
import com.selvezo.dsc.json.TaskInfo;
import com.selvezo.enurse.MainActivity;
import com.selvezo.enurse.R;
import com.selvezo.enurse.adapter.GrabTaskAdapter;
import com.selvezo.enurse.provider.InternalProvider;
import com.selvezo.enurse.service.WorkerService;
import com.selvezo.enurse.util.DbUtils;
import com.selvezo.enurse.util.NotificationUtils;
import com.selvezo.enurse.util.Prefs;
import com.selvezo.enurse.ws.Protocol;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WorkerGrabFragment extends PagerFragment {
    private PullToRefreshListView pullToRefreshListView; //refresh
    private TextView t_toast;  //提示文字
    private List<TaskInfo> taskInfos = new ArrayList<>();
    private GrabTaskAdapter grabTaskAdapter;
    /**
     * Holds the raw ListView position, which is one higher than the matching taskInfos index.
     */
    private int selectedPos;  //listView选中的item

    private Dialog dialog;

    private TaskInfo currentTask;

    /**
     * Read from prefs in onCreate; the default 0 is treated as having no domain and suppresses
     * list requests.
     */
    private int domainId;

    //工单过期时间，两小时
    public static final long TASK_EXPIRATION = 60 * 60 * 1000 * 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        domainId = Prefs.getInstance(getActivity()).getInt("domain_id", 0);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.grab, container, false);
        t_toast = (TextView) view.findViewById(R.id.text_grab_task_toast);
        pullToRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Built once before any row can be tapped, so the item click normally only has to show it.
        createdDialog();
        grabTaskAdapter = new GrabTaskAdapter(getActivity(), taskInfos);
        pullToRefreshListView.getRefreshableView().setAdapter(grabTaskAdapter);
        //point out to grab task,dialog
        pullToRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (dialog == null) {
                    createdDialog();
                } else {
                    if (!dialog.isShowing())
                        dialog.show();
                }
                selectedPos = position;
            }
        });
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                if (domainId != 0)
                    new GetTaskUnassinged(getActivity(), domainId).execute();
            }
        });
    }

    /**
     * 创建dialog
     */
    private void createdDialog() {
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.view_dialog_sure_task, null);
        // The ActionSheetDialogStyle theme, bottom gravity and zero x/y offsets place the dialog
        // against the bottom edge, centred horizontally.
        dialog = new Dialog(getActivity(), R.style.ActionSheetDialogStyle);
        dialog.setContentView(dialogView);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = 0;
        dialogWindow.setAttributes(lp);
        TextView sure = (TextView) dialogView.findViewById(R.id.text_dialog_sure);
        TextView cancel = (TextView) dialogView.findViewById(R.id.text_dialog_cancel);
        // Both buttons share one listener, which tells them apart by view id.
        sure.setOnClickListener(onClickListener);
        cancel.setOnClickListener(onClickListener);
    }

    private void dismissDialog(){
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.text_dialog_sure:
                    // Position 1 maps to index 0. Position 0 gives index -1, which passes this
                    // check, but get throws and the catch swallows it, so no grab starts.
                    if (selectedPos - 1 < taskInfos.size()) {
                        try {
                            currentTask = taskInfos.get(selectedPos - 1);
                            if (currentTask != null) {
                                new GetTaskByWorker(getActivity(), currentTask).execute();
                            }
                        } catch (IndexOutOfBoundsException e) {
                            e.printStackTrace();
                        }
                    }
                    // Closes whether or not a grab was started.
                    dismissDialog();
                    break;
                case R.id.text_dialog_cancel:
                    dismissDialog();
                    break;
            }
        }
    };

    /**
     * No action is taken on data-change notifications from the pager.
     */
    @Override
    public void onDataChanged(Intent intent, boolean selected) {

    }

    /**
     * 抢单
     */
    private class GetTaskByWorker extends AsyncTask<Void, Integer, Response> {
        Context context;
        String taskId;
        TaskInfo task;

        public GetTaskByWorker(Context context, TaskInfo task) {
            this.context = context;
            this.taskId = task.getId();
            this.task = task;
        }

        @Override
        protected Response doInBackground(Void... params) {
            // Runs on a background thread, and every local write below happens only when the
            // server returns code 0.
            Response response = Protocol.grapTaskByWorker(context, taskId);
            if (response.getCode() == 0) {
                Prefs prefs = Prefs.getInstance(context);
                final int accountId = prefs.getAccountId();

                // The task confirmed when this request was made, even if another was confirmed
                // since.
                if (task != null) {
                    SeniorInfo senior = task.getSenior();
                    DbUtils.saveSenior(context.getContentResolver(), senior);
                    DbUtils.saveTask(context, task, accountId);


                    // Schedules a WorkerService check; setupAlarm chooses the delay.
                    setupAlarm(context);    //设置闹钟

                    MainActivity.refresh(context);

                    // Resets the local notified flag and removes any shown notification for this
                    // task before its row is updated.
                    task.setNotified(0);
                    ContentValues cv = new ContentValues(2);
                    cv.put("accept_time", System.currentTimeMillis());
                    // The accept time is the current time in milliseconds and the status becomes
                    // acknowledged.
                    cv.put("status", InternalProvider.STATUS_ACKNOWOLEDGE);
                    NotificationUtils.cancel(context, task.getNotificationId());
                    cv.put("sync_flag", 1);
                    // The task id is SQL-escaped before it goes into the where clause, then passed
                    // through DbUtils.withAppendedUserId before the update.
                    String where = "task_id"
                            + "=" + DatabaseUtils.sqlEscapeString(task.getId());
                    where = DbUtils.withAppendedUserId(context, where);
                    context.getContentResolver().update(InternalProvider.URI_TASK, cv, where, null);
                }
            }
            return response;
        }

        @Override
        protected void onPostExecute(Response response) {
            super.onPostExecute(response);
            // Code 0 is success, and code 1 shows the server's message only if one is present.
            // Code 2 reports the order as cancelled, and any other code is shown as a server
            // error.
            switch (response.getCode()) {
                case 0:
                    Toast.makeText(context, "抢单成功", Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    if (response.getError() != null) {
                        Toast.makeText(context, response.getError(), Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 2:
                    Toast.makeText(context, "工单已取消", Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(context, "服务器错误.", Toast.LENGTH_SHORT).show();
                    break;
            }
            // Reloads after every outcome, so a claimed or cancelled order drops out of the list.
            if (domainId != 0)
                new GetTaskUnassinged(context, domainId).execute();
        }
    }

    /**
     * 获取未分配的工单列表
     */
    private class GetTaskUnassinged extends AsyncTask<Void, Integer, Response> {
        Context context;
        int domainId;

        public GetTaskUnassinged(Context context, int domainId) {
            this.context = context;
            this.domainId = domainId;
        }

        @Override
        protected Response doInBackground(Void... params) {
            return Protocol.getTasksUnassinged(context, domainId);
        }

        @Override
        protected void onPostExecute(Response response) {
            super.onPostExecute(response);
            switch (response.getCode()) {
                case 0:
                    // Keeps the same list object and refills it in place, then tells the adapter
                    // to redraw.
                    taskInfos.clear();
                    taskInfos.addAll(response.getTasks());
                    grabTaskAdapter.notifyDataSetChanged();  //将请求的内容更新到listview
                    // The hint text shows only when at least one task came back.
                    if (response.getTasks().size() > 0) {
                        t_toast.setVisibility(View.VISIBLE);
                    } else {
                        t_toast.setVisibility(View.GONE);
                    }
                    for (TaskInfo taskInfo : response.getTasks()) {
                        SeniorInfo senior = taskInfo.getSenior();
                        String icon = senior.getIcon();
                        if (icon != null) {
                            // Icons are cached per senior in app-private files, e.g. senior id 42
                            // gives senior_42.png, and a download starts only when that file is
                            // missing.
                            String fileName = "senior_" + senior.getSeniorId() + ".png";
                            File file = context.getFileStreamPath(fileName);
                            if (!file.exists()) {
                                new GetSeniorIcon(context, file, icon).execute();
                            }
                        }
                    }
                    break;
                case 1:
                    if (response.getError() != null)
                        Toast.makeText(context, response.getError(), Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(context, "服务器错误.", Toast.LENGTH_LONG).show();
                    break;
            }
            // Runs for every response code, so the pull-to-refresh spinner always stops.
            pullToRefreshListView.onRefreshComplete();
        }
    }

    /**
     * 获取用户头像图片
     */
    private class GetSeniorIcon extends AsyncTask<Void, Integer, Boolean> {
        private Context context;
        private File file;
        private String icon;

        public GetSeniorIcon(Context context, File file, String icon) {
            this.context = context;
            this.file = file;
            this.icon = icon;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The result tells whether the icon was written to the file.
            return Protocol.downloadIcon(context, file, icon);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            if (aBoolean) {
                // Redraws only after a successful download, so the rows pick up the new icon.
                grabTaskAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * 开启闹钟以检查工单状态
     */
    private void setupAlarm(Context context) {
        Intent intent = new Intent(context, WorkerService.class);
        intent.setAction("com.selvezo.enurse.CHECK_TASK");
        // Request code 0 and an equal intent yield the same PendingIntent on each call, so a new
        // grab replaces any pending alarm instead of adding another.
        PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        //测试模式下闹钟设置为1分钟
        long triggerAtTime;
        if (Prefs.getInstance(context).getBoolean("test_mode", false)) {
            // In test mode the delay is 60 s; otherwise it is TASK_EXPIRATION, 60*60*1000*2 =
            // 7,200,000 ms.
            triggerAtTime = SystemClock.elapsedRealtime() + 60 * 1000;     //1分钟
        } else {
            triggerAtTime = SystemClock.elapsedRealtime() + TASK_EXPIRATION;    //2小时
        }
        // ELAPSED_REALTIME counts time since boot, including sleep, but does not wake the device,
        // so the alarm fires at the next wake after the time passes.
        am.set(AlarmManager.ELAPSED_REALTIME, triggerAtTime, pi);
    }

}
