/*
 * Binds task records to list rows that show the senior's photo or gender icon, name, time,
 * content, status and location, and marks the list's checked row as selected. When the adapter's
 * showInstitute flag is set, the senior's resident mode is 0 and the task has the acknowledge
 * status, the row shows a complete control that starts CheckServiceType. That task fetches the
 * service by id in the background. It then either builds a fresh completed task for full-time
 * services or passes the existing task to CheckOutTask. CheckOutTask checks the stored check-in
 * against the senior resolved from the stored tag, writes completion through the provider, starts
 * the upload service, reloads tasks and hands them back through setData; both tasks share the
 * adapter's single progress dialog field.
 */
package com.selvezo.enurse.adapter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvezo.common.util.Logger;
import com.selvezo.dsc.json.AddressInfo;
import com.selvezo.dsc.json.Response;
import com.selvezo.dsc.json.SeniorInfo;
import com.selvezo.dsc.json.ServiceType;
import com.selvezo.dsc.json.ServicesInfo;
import com.selvezo.dsc.json.TaskInfo;
import com.selvezo.enurse.R;
import com.selvezo.enurse.provider.InternalProvider;
import com.selvezo.enurse.service.IBeaconPushService;
import com.selvezo.enurse.service.WorkerService;
import com.selvezo.enurse.util.Cache;
import com.selvezo.enurse.util.DbUtils;
import com.selvezo.enurse.util.NotificationUtils;
import com.selvezo.enurse.util.Prefs;
import com.selvezo.enurse.util.Utils;
import com.selvezo.enurse.ws.Protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 任务适配器
 */
public class TaskListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * Row view that inflates task_list_item into itself and keeps its child views, so setItem can
     * rebind the row when the list recycles it.
     */
    private class TaskItemView extends LinearLayout {
        private ImageView iconView;
        private TextView nameText;
        private TextView timeText;
        private TextView contentText;
        private TextView statusText;
        private TextView addressText;
        private RelativeLayout rl_status;
        private LinearLayout ll_complete;
        /**
         * Both flags are copied from the adapter at construction; a recycled row keeps the values
         * it was built with.
         */
        private boolean displayDay;
        private boolean showInstitute;

        public TaskItemView(Context context) {
            super(context);
            View v = View.inflate(context, R.layout.task_list_item, this);
            iconView = (ImageView) v.findViewById(R.id.i_senior);
            nameText = (TextView) v.findViewById(R.id.t_name);
            timeText = (TextView) v.findViewById(R.id.t_time);
            contentText = (TextView) v.findViewById(R.id.t_content);
            statusText = (TextView) v.findViewById(R.id.t_status);
            addressText = (TextView) v.findViewById(R.id.t_address);
            rl_status = (RelativeLayout) v.findViewById(R.id.rl_task_status);
            ll_complete = (LinearLayout) v.findViewById(R.id.rl_task_complete);
        }

        /**
         * The flags are assigned before setItem because setItem reads displayDay and showInstitute
         * while binding.
         */
        public TaskItemView(Context context, TaskInfo task, boolean displayDay, boolean showInstitute, Cache cache) {
            this(context);
            this.displayDay = displayDay;
            this.showInstitute = showInstitute;
            setItem(task, cache);
        }

        /**
         * Every visual field is rebound, and both visibility branches set both views, because a
         * recycled row may still show the previous task's complete control.
         */
        public final void setItem(final TaskInfo task, Cache cache) {
            Context context = getContext();
            SeniorInfo senior = task.getSenior();
            String gender = senior.getGender();
            // The cached image key is built from the senior id, e.g. id 42 gives "senior_42.png".
            // When there is no bitmap, a gender of "M" in any case selects the male drawable, and
            // any other value, null included, selects the female one.
            Bitmap bitmap = cache.loadImage(context, "senior_" + senior.getSeniorId() + ".png");
            if (bitmap == null) {
                if ("M".equalsIgnoreCase(gender))
                    iconView.setImageResource(R.drawable.elderly_male);
                else
                    iconView.setImageResource(R.drawable.elderly_female);
            } else {
                iconView.setImageBitmap(bitmap);
            }
            nameText.setText(senior.getDisplayName());
            timeText.setText(Utils.getTaskTime(context, task.getBeginTime(), 0L, displayDay));
            contentText.setText(Utils.getTaskContent(context, task.getContent()));
            statusText.setText(Utils.getTaskStatus(context, task));
            Prefs prefs = Prefs.getInstance(context);
            // The complete control appears only for this combination of flag, resident mode and
            // status; every other row shows the status area instead.
            if (showInstitute && senior.getResidentMode() == 0 && task.getStatus() == InternalProvider.STATUS_ACKNOWOLEDGE) {
                rl_status.setVisibility(View.GONE);
                ll_complete.setVisibility(View.VISIBLE);
                ll_complete.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A new AsyncTask is created on each click because one AsyncTask instance
                        // can be executed only once.
                        CheckServiceType checkServices = new CheckServiceType(getContext(), task);
                        checkServices.execute();
                    }
                });
            } else {
                rl_status.setVisibility(View.VISIBLE);
                ll_complete.setVisibility(View.GONE);
            }
            // In institute mode the location is building, floor, room and bed joined with no
            // separators, with null parts treated as empty: building "A", floor null, room "203"
            // and bed "2" give "A2032". Otherwise the trimmed home address is used, and when there
            // is no address the text view is left untouched.
            if (prefs.getAppMode() == Prefs.INSTITUTE) {
                String building = "";
                String floor = "";
                String room = "";
                String bed = "";
                if (senior.getBuilding() != null)
                    building = senior.getBuilding();
                if (senior.getFloor() != null)
                    floor = senior.getFloor();
                if (senior.getRoom() != null)
                    room = senior.getRoom();
                if (senior.getBed() != null)
                    bed = senior.getBed();
                String content = building + floor + room + bed;
                addressText.setText(content);
            } else {
                AddressInfo address = senior.getAddress();
                if (address != null)
                    addressText.setText(address.getAddress().trim());
            }
        }
    }

    private Context context;
    private List<TaskInfo> tasks;
    private boolean displayDay;
    /**
     * Defaults to true, so the constructors without this argument enable the complete control.
     */
    private boolean showInstitute = true;

    /**
     * One image cache per adapter, shared by every row it creates.
     */
    private Cache cache;

    public TaskListAdapter(Context context, List<TaskInfo> tasks, boolean displayDay) {
        this.context = context;
        this.tasks = tasks;
        this.displayDay = displayDay;
        this.cache = new Cache();
    }

    public TaskListAdapter(Context context, List<TaskInfo> tasks, boolean displayDay, boolean showInstitute) {
        this.context = context;
        this.tasks = tasks;
        this.displayDay = displayDay;
        this.showInstitute = showInstitute;
        this.cache = new Cache();
    }

    public TaskListAdapter(Context context) {
        // Starts with an empty mutable list so clear and setData work before any data arrives.
        this(context, new ArrayList<TaskInfo>(), true);
    }

    /**
     * Stores the caller's list reference itself, then redraws.
     */
    public void setData(List<TaskInfo> tasks) {
        this.tasks = tasks;
        notifyDataSetChanged();
    }

    /**
     * Empties the held list in place, so a list passed in by the caller is emptied too.
     */
    public void clear() {
        tasks.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Object getItem(int position) {
        return tasks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row id is simply the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast of convertView holds because this adapter only ever creates TaskItemView rows.
        TaskInfo task = tasks.get(position);
        TaskItemView view;
        if (convertView == null) {
            view = new TaskItemView(context, task, displayDay, showInstitute, cache);
        } else {
            view = (TaskItemView) convertView;
            view.setItem(task, cache);
        }
        // The parent must be a ListView; a row is selected exactly when its position equals the
        // list's checked position.
        ListView lv = (ListView) parent;
        int index = lv.getCheckedItemPosition();
        view.setSelected(index == position);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 设置当前选中行为选中状态
        ((ListView) parent).setItemChecked(position, true);
    }

    /**
     * The dialog has a single OK button with no listener, so pressing it only dismisses the
     * dialog.
     */
    private static void showAlertDialog(Context context, CharSequence message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getString(R.string.information));
        builder.setMessage(message);
        builder.setNegativeButton(android.R.string.ok, null);
        builder.show();
    }

    /**
     * Looks up the service definition for the task's service id and decides which completion path
     * CheckOutTask takes.
     */
    private class CheckServiceType extends AsyncTask<Integer, Integer, Response> {

        private Context context;
        private TaskInfo task;

        public CheckServiceType(Context context, TaskInfo task) {
            super();
            this.context = context;
            this.task = task;
            // The dialog is created once and then reused by both task classes, so its message is
            // fixed by whichever task creates it first.
            if (dialog == null) {
                dialog = new ProgressDialog(context);
                dialog.setMessage("正在校验工单，请稍后...");
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
            }
            // Shown from the constructor, on the creating thread, before execute is called.
            dialog.show();
        }

        @Override
        protected Response doInBackground(Integer... params) {
            Logger.d("serviceId" + task.getServiceId());
            return Protocol.getServiceById(context, task.getServiceId() + "");
        }

        @Override
        protected void onPostExecute(Response response) {
            super.onPostExecute(response);
            if (dialog != null)
                dialog.dismiss();
            // With code 0 and a non-empty list, the first service decides the path; code 0 with an
            // empty list and code 1 both show the no-service alert; any other code does nothing
            // beyond dismissing the dialog.
            switch (response.getCode()) {
                case 0:
                    if (response.getServicesInfo().size() > 0) {
                        ServicesInfo servicesInfo = response.getServicesInfo().get(0);
                        // The full-time path needs a non-zero stored check-in time, because a new
                        // task record is built from the current time rather than reusing the
                        // acknowledged one.
                        if (servicesInfo.getFullTimeFlag()) {
                            Prefs prefs = Prefs.getInstance(context);
                            long checkInTime = prefs.getCheckInTimeLong("KEY_CHECK_IN_TIME", 0L);
                            if (checkInTime != 0) {
                                ServiceType serviceType = task.getServiceType();
                                long now = System.currentTimeMillis();
                                TaskInfo newTask = new TaskInfo();
                                // The new task gets a random UUID, begins now and ends after the
                                // service type's standard minutes: a standard of 30 gives an end
                                // of now + 1,800,000 ms. Type "D", complete status and the service
                                // name as content are set, and senior, tag and domain are copied
                                // from the clicked task.
                                newTask.setId(UUID.randomUUID().toString());
                                newTask.setBeginTime(now);
                                newTask.setEndTime(now + serviceType.getStandard() * 60000L);
                                newTask.setServiceId(serviceType.getId());
                                newTask.setServiceType(serviceType);
                                newTask.setSeniorId(task.getSeniorId());
                                // CheckOutTask compares the check-in with this senior.
                                newTask.setSenior(task.getSenior());
                                newTask.setTagNo(task.getTagNo());
                                newTask.setDomainId(task.getDomainId());
                                newTask.setType("D");
                                newTask.setStatus(InternalProvider.STATUS_COMPLETE);
                                newTask.setContent(serviceType.getName());
                                // Passing true makes CheckOutTask insert this new task into the
                                // database before updating it.
                                CheckOutTask checkOut = new CheckOutTask(context, newTask, true);
                                checkOut.execute();
                            } else
                                showAlertDialog(context, "暂无定位设备签入工单！");
                        } else {
                            // For non-full-time services the existing task is completed as it is,
                            // with no insert.
                            CheckOutTask checkOut = new CheckOutTask(context, task, false);
                            checkOut.execute();
                        }
                    } else
                        showAlertDialog(context, "没有对应的服务信息");
                    break;
                case 1:
                    showAlertDialog(context, "没有对应的服务信息");
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Shared by both async tasks; each shows it in its constructor and dismisses it in
     * onPostExecute.
     */
    private ProgressDialog dialog;

    /**
     * Returns 0 on completion, -1 when no check-in time is stored and -2 when the tagged senior
     * differs from the task's senior; onPostExecute maps each code to an alert.
     */
    private class CheckOutTask extends AsyncTask<Boolean, Integer, Integer> {
        private Context context;
        private TaskInfo task;
        private boolean isFullTime;
        private List<TaskInfo> reloaded;

        public CheckOutTask(Context context, TaskInfo task, boolean isFullTime) {
            super();
            this.context = context;
            this.task = task;
            this.isFullTime = isFullTime;
            if (dialog == null) {
                dialog = new ProgressDialog(context);
                dialog.setMessage("正在完成工单，请稍后...");
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
            }
            dialog.show();
        }

        @Override
        protected Integer doInBackground(Boolean... params) {
            Prefs prefs = Prefs.getInstance(context);
            long checkInTime = prefs.getCheckInTimeLong("KEY_CHECK_IN_TIME", 0L);
            // A stored value of 0 means the time is absent.
            long checkOutTime = prefs.getCheckOutTimeLong("KEY_CHECK_OUT_TIME", 0L);
            if (checkInTime != 0) {
                int seniorId = 0;
                // The senior is resolved from the stored check id. When the response code is
                // non-zero or its first entry is null, seniorId stays 0 and the comparison below
                // fails unless the task's senior id is also 0.
                Response resp = Protocol.getSeniorByTag(context, prefs.getCheckIdString("KEY_CHECK_ID", ""));
                if (resp.getCode() == 0 && resp.getSeniors().get(0) != null) {
                    seniorId = resp.getSeniors().get(0).getSeniorId();
                }
                if (seniorId == task.getSenior().getSeniorId()) {
                    // The insert runs before the update below, because that update matches the row
                    // by task_id. The senior is reloaded from the local database before saving.
                    if (isFullTime) {
                        int accountId = prefs.getAccountId();
                        task.setSyncFlag(0);//设置同步标志为0
                        SeniorInfo senior = DbUtils.getSenior(context, task.getSeniorId());
                        task.setSenior(senior);
                        ServiceType service = task.getServiceType();
                        DbUtils.saveTask(context, task, accountId);
                        DbUtils.updateServiceType(context, service);
                    }
                    task.setCheckinTime(checkInTime);
                    // A missing check-out time is replaced by the current time, so the stored
                    // check-out is never 0.
                    if (checkOutTime == 0)
                        checkOutTime = System.currentTimeMillis();
                    task.setCheckoutTime(checkOutTime);
                    task.setStatus(InternalProvider.STATUS_COMPLETE);
                    // 更新数据库签出时间和状态
                    ContentValues cv = new ContentValues(2);
                    cv.put("checkin_time", checkInTime);
                    cv.put("checkout_time", checkOutTime);
                    cv.put("status", InternalProvider.STATUS_COMPLETE);
                    // Removes the notification that was posted under the task's notification id.
                    NotificationUtils.cancel(context, task.getNotificationId());
                    cv.put("sync_flag", 0);
                    // The task id is SQL-escaped before being embedded, and DbUtils then adds the
                    // user condition, limiting the update to this user's row.
                    String where = "task_id=" + DatabaseUtils.sqlEscapeString(task.getId());
                    where = DbUtils.withAppendedUserId(context, where);
                    context.getContentResolver().update(InternalProvider.URI_TASK, cv, where, null);
                    // The upload request is sent only after the local update, so the completed
                    // status and cleared sync flag are already written when the service starts.
                    Intent intent = new Intent(context, WorkerService.class);
                    intent.setAction("com.selvezo.enurse.UPLOAD_DATA");
                    context.startService(intent);
                    String order = "status,begin_time DESC";
                    // The reloaded list is only kept in this task here, off the UI thread. It is
                    // shown through setData in onPostExecute, ordered by status and then newest
                    // begin time.
                    reloaded = DbUtils.getTasks(context, null, order);
                } else
                    return -2;
            } else
                return -1;
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (dialog != null) {
                dialog.dismiss();
            }
            switch (result) {
                case -2:
                    showAlertDialog(context, "与当前服务对象身份不匹配！");
                    break;
                case -1:
                    showAlertDialog(context, "暂无定位设备签入工单！");
                    break;
                case 0:
                    // On success the static check info on IBeaconPushService is replaced with a
                    // new instance and the beacon cache in prefs is cleared. The confirmation is
                    // then shown and the reloaded list is swapped in on the UI thread.
                    IBeaconPushService.checkInfo = new IBeaconPushService.CheckInfo();
                    Prefs.getInstance(context).clearBeaconCache();
                    showAlertDialog(context, "工单已完成！");
                    setData(reloaded);
                    break;
                default:
                    break;
            }
        }
    }
}
