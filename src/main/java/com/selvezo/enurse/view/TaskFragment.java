/*
 * Shows the worker's next task from a loader over local task rows and lets the worker accept it,
 * check in and check out, or sign on and off duty. The loader result goes through updateView. It
 * picks either the earliest task that has not been accepted yet or a recently checked-in task to
 * show on a running clock. A slide on the button starts AcceptTask. An NFC tag scan arrives in
 * onDataChanged and starts CheckInTask, which turns the tag into a senior and a task and returns a
 * result code. Some codes become Handler messages, and handleMessage builds picker dialogs whose
 * item clicks come back through onItemClick to start another AcceptTask or CheckInTask run. The
 * negative constants are result codes shared by both tasks, kept apart from the server's own
 * non-negative codes, which are sometimes passed straight through.
 */
package com.selvezo.enurse.view;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.database.DatabaseUtils;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.selvezo.common.alarm.AlarmService;
import com.selvezo.common.util.LoaderHack;
import com.selvezo.common.util.Logger;
import com.selvezo.dsc.json.AddressInfo;
import com.selvezo.dsc.json.Response;
import com.selvezo.dsc.json.SeniorInfo;
import com.selvezo.dsc.json.ServiceType;
import com.selvezo.dsc.json.ServicesInfo;
import com.selvezo.dsc.json.TagInfo;
import com.selvezo.dsc.json.TaskInfo;
import com.selvezo.enurse.MainActivity;
import com.selvezo.enurse.R;
import com.selvezo.enurse.adapter.ServiceTypeAdapter;
import com.selvezo.enurse.adapter.TaskListAdapter;
import com.selvezo.enurse.provider.InternalProvider;
import com.selvezo.enurse.service.WorkerService;
import com.selvezo.enurse.util.DbUtils;
import com.selvezo.enurse.util.LocationFinder;
import com.selvezo.enurse.util.NfcUtils;
import com.selvezo.enurse.util.NotificationUtils;
import com.selvezo.enurse.util.Prefs;
import com.selvezo.enurse.util.Utils;
import com.selvezo.enurse.ws.Protocol;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class TaskFragment extends PagerFragment implements Handler.Callback, 
        LoaderManager.LoaderCallbacks<List<TaskInfo>>, AdapterView.OnItemClickListener {

    /**
     * The negative values keep locally chosen outcomes apart from server response codes, which
     * CheckInTask can return unchanged. NETWORK_ERROR is -1 so that a server code of -1 passed
     * straight through still reaches the network-error branch of onPostExecute.
     */
    private static final int TAG_NOT_FOUND = -2;
    private static final int SELECT_SERVICE = -3;
    private static final int SELECT_TASK = -4;
    private static final int NO_ACTIVE_TASK = -5;
    private static final int CHECK_IN = -6;
    private static final int CHECK_OUT = -7;
    private static final int TASK_COMPLETED = -8;
    private static final int VIOLATION = -9;
    private static final int LOCATION_DISABLED = -10;
    private static final int URGENT_TASK_FINISHED = -11;
    private static final int NETWORK_ERROR = -1;
    private static final int CHECK_FULL_TIME_FAIL = -12;
    /**
     * Message codes sent to the fragment's Handler. Each makes handleMessage build one kind of
     * dialog on the Handler's thread.
     */
    private static final int MSG_SHOW_TASK_PICKER = 4;
    private static final int MSG_SHOW_SERVICE_PICKER = 5;
    private static final int MSG_SHOW_VIOLATION = 6;
    /**
     * Compared with the stored early-checkout counter after it is incremented. For example, a
     * stored count of 5 becomes 6, which exceeds the threshold, so a violation is raised and the
     * counter is reset to 0. A violation therefore needs a sixth consecutive counted early
     * checkout.
     */
    private static final int VIOLATION_THRESHOLD = 5;

    /**
     * Two hours in milliseconds (2 * 3600 * 1000 = 7,200,000). setupAlarm adds it to the elapsed
     * realtime after a successful accept, unless test mode shortens the delay to one minute.
     */
    public static final long TASK_EXPIRATION = 2 * 3600 * 1000;
    private CheckInTask checkInTask;
    private AcceptTask acceptTask;
    private List<TaskInfo> taskInfos;
    /**
     * The first loaded task whose status is below acknowledged. When it is null, a slide on the
     * button does nothing, and updateView may fall back to the clock or to reset.
     */
    private TaskInfo currentTask;
    /**
     * The one picker or violation dialog created through this field. handleMessage dismisses it
     * before building the next one, and onItemClick dismisses it when an item is picked.
     */
    private AlertDialog dialog;
    private Handler handler;
    private ViewPager viewPager;
    private CircleTimerView clockView;
    private TextView tvSlideAction;
    private SlideButton1 slideButton;
    private boolean isSlideBtnEnable=true;
    private View sliderTrackView;

    private SeniorView seniorView;
    private TextView familyContentText;
    private TextView addressText;
    private TextView timeText;

    private TextView instituteContentText;

    private EditText buildingEdit;

    private EditText floorEdit;

    private EditText roomEdit;

    private EditText bedEdit;

    private TextView workTimeText;

    private View familyView;
    private View instituteView;

    /**
     * The Handler uses this fragment as its callback. CheckInTask gets it so that dialogs needing
     * fragment state are built in handleMessage rather than inside the static task.
     */
    public TaskFragment() {
        handler = new Handler(this);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is reused on every call. forceLoad makes the query run now instead of
        // waiting for a content change, and onResume and the "new_data" action repeat the same
        // call.
        LoaderHack.initLoader(getLoaderManager(), 0, null, this).forceLoad();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.task, container, false);
        slideButton=(SlideButton1)view.findViewById(R.id.unlockButton);
        tvSlideAction=(ShimmerTextView)view.findViewById(R.id.tvSlideAction);
        // The label starts as waiting. updateView and AcceptTask later switch it to accept or
        // working.
        tvSlideAction.setText(getText(R.string.waiting).toString());
        slideButton.setSlideButtonListener(new SlideButtonListener() {
			
			@Override
			public void handleSlide() {
			    if (currentTask != null) {
	                // The flag blocks a second accept until AcceptTask.onPostExecute (or
	                // onCancelled) sets it back to true. Repeated slides during the request
	                // therefore neither cancel it nor start more requests.
	                if(isSlideBtnEnable){
	                	if (acceptTask != null) {
	                		acceptTask.cancel(false);
	                	}
	                	acceptTask = new AcceptTask(getActivity(), currentTask, false);
		                acceptTask.execute();
		                isSlideBtnEnable=false;
	                }
	            }
			}
		});
        buildingEdit = (EditText) view.findViewById(R.id.edit_build);
        floorEdit = (EditText) view.findViewById(R.id.edit_floor);
        roomEdit = (EditText) view.findViewById(R.id.edit_room);
        bedEdit = (EditText) view.findViewById(R.id.edit_bed);
        workTimeText = (TextView) view.findViewById(R.id.t_work_time);
        instituteContentText = (TextView) view.findViewById(R.id.t_content_i);
        seniorView = (SeniorView) view.findViewById(R.id.v_senior);
        addressText = (TextView) view.findViewById(R.id.t_address);
        timeText = (TextView) view.findViewById(R.id.t_time);
        familyContentText = (TextView) view.findViewById(R.id.t_content_f);
        familyView = view.findViewById(R.id.v_family);
        instituteView = view.findViewById(R.id.v_institute);
        clockView = (CircleTimerView) view.findViewById(R.id.v_clock);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Prefs prefs=Prefs.getInstance(getActivity());
        // The clock is hidden on every resume. The forced reload at the end of this method shows
        // it again only if updateView finds a task that qualifies for the clock.
        clockView.setVisibility(View.GONE);
        if(prefs.getAppMode()==Prefs.INSTITUTE){
        	familyView.setVisibility(View.GONE);
        	instituteView.setVisibility(View.VISIBLE);
        }else {
        	familyView.setVisibility(View.VISIBLE);
        	instituteView.setVisibility(View.GONE);
        }
        // Reloading on each resume picks up task changes made while the fragment was paused, such
        // as accepts and check-ins written by the background tasks.
        LoaderHack.initLoader(getLoaderManager(), 0, null, this).forceLoad();
    }

    @Override
    public void onPause() {
        // Both running tasks are cancelled without interrupting them. AsyncTask then calls
        // onCancelled instead of onPostExecute, so no toast or dialog appears after the fragment
        // is paused. AcceptTask.onCancelled also re-enables the slide button.
        clockView.setVisibility(View.GONE);
        clockView.stop();
        if (acceptTask != null) {
            acceptTask.cancel(false);
        }
        if (checkInTask != null) {
            checkInTask.cancel(false);
        }
        super.onPause();
    }

    /**
     * One listener serves both pickers. The service-type grid has id tab1 and leads to a new
     * locally created task. Any other list, whether the task picker or the expired-task tab, leads
     * to a check-in run on the clicked task.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The clicked view is inside the dialog held in the field, so the field is non-null here.
        // It is dismissed first so that the result of the next step can open its own dialog.
        dialog.dismiss();
        if (parent.getId() == R.id.tab1) {
            ServiceTypeAdapter.ServiceItem item = (ServiceTypeAdapter.ServiceItem) parent
                    .getItemAtPosition(position);
            ServiceType serviceType = item.getServiceType();
            long now = System.currentTimeMillis();
            TaskInfo taskInfo = new TaskInfo();
            taskInfo.setId(UUID.randomUUID().toString());
            taskInfo.setBeginTime(now);
            // The end time is the service's standard minutes converted to milliseconds and added
            // to now. For example, a standard of 30 gives 30 * 60000 = 1,800,000 ms after now. The
            // L suffix makes the product a long.
            taskInfo.setEndTime(serviceType.getStandard() * 60000L + now);
            // Accept and check-in are both stamped now, and the status is acknowledged. The new
            // task therefore starts already in progress and is saved locally by AcceptTask without
            // a server accept.
            taskInfo.setAcceptTime(now);
            taskInfo.setCheckinTime(now);
            taskInfo.setServiceId(serviceType.getId());
            taskInfo.setServiceType(serviceType);
            taskInfo.setSeniorId(item.getSeniorId());
            taskInfo.setType("D");
            taskInfo.setStatus(InternalProvider.STATUS_ACKNOWOLEDGE);
            taskInfo.setContent(serviceType.getName());
            if (acceptTask != null) {
                acceptTask.cancel(false);
            }
            // Passing true makes AcceptTask save the task and debit a prepaid senior instead of
            // calling the server. This path does not consult isSlideBtnEnable.
            acceptTask = new AcceptTask(getActivity(), taskInfo, true);
            acceptTask.execute();
        } else {
            TaskInfo taskInfo = (TaskInfo) parent
                    .getItemAtPosition(position);
            if (checkInTask != null) {
                checkInTask.cancel(false);
            }
            // Setting the selected task makes doInBackground skip the tag and senior lookup and go
            // straight to updateTask with this task.
            checkInTask = new CheckInTask(getActivity(),
                    taskInfo.getTagNo(), handler);
            checkInTask.setSelectedTask(taskInfo);
            checkInTask.execute();
        }
    }

    @Override
    public void onDataChanged(Intent intent,boolean isSwitched) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            String tagNo = NfcUtils.getTagNo(intent);
            // A tag number that cannot be read only shows a toast. No check-in task is started and
            // any earlier one keeps running.
            if (tagNo == null) {
                Toast.makeText(getActivity(), R.string.not_read_card, Toast.LENGTH_LONG)
                        .show();
            } else {
                if (checkInTask != null) {
                    checkInTask.cancel(false);
                }
                checkInTask = new CheckInTask(getActivity(), tagNo,
                        handler);
                // The isSwitched flag becomes params[0] in doInBackground and decides whether a tag
                // that is not a duty tag continues into the task lookup.
                checkInTask.execute(new Boolean[]{isSwitched});
            }
        } else if ("new_data".equals(action)) {
            Logger.d("TaskFragment ACTION_NEW_DATA");
            LoaderHack.initLoader(getLoaderManager(), 0, null, this).forceLoad();
        }
    }

    @Override
    public Loader<List<TaskInfo>> onCreateLoader(int id, Bundle args) {
        Context context = getActivity();
        Prefs prefs = Prefs
                .getInstance(context);
        String where;
        // In FAMILY mode, rows with status 10 that already have a check-in time are also loaded,
        // so updateView can find an in-progress task for the clock. Other modes load only rows
        // with status below 10.
        if (prefs.getAppMode() ==  Prefs.FAMILY) {
            where = "status<10 OR (status=10 AND checkin_time>0)";
        } else {
            where = "status<10";
        }
        where = DbUtils.withAppendedUserId(
                context, where);
        // Rows are ordered by begin_time, so the first unaccepted task that updateView meets is
        // the one that begins earliest.
        return new TaskInfoLoader(context, where, "begin_time", false);
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        Activity context = getActivity();
        switch (msg.what) {
            // The tasks come as msg.obj from CheckInTask, each already carrying the scanned tag
            // number. A click goes to the task-list branch of onItemClick.
            case MSG_SHOW_TASK_PICKER:
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        context);
                builder.setTitle(R.string.select_task);
                @SuppressWarnings("unchecked")
                List<TaskInfo> tasks = (List<TaskInfo>) msg.obj;
                TaskListAdapter adapter = new TaskListAdapter(
                        context, tasks, false);
                ListView listView = new ListView(context);
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(this);
                builder.setView(listView);
                builder.setNegativeButton(android.R.string.cancel, null);
                dialog = builder.show();
                break;
            // arg1 carries the senior id into ServiceTypeAdapter, so each ServiceItem picked in
            // onItemClick knows which senior the new task is for. The second tab lists the tasks
            // CheckInTask moved aside as ended before today.
            case MSG_SHOW_SERVICE_PICKER:
                int seniorId = msg.arg1;
                Response resp = (Response) msg.obj;
                List<ServiceType> serviceTypes = resp
                        .getServiceTypes();
                List<TaskInfo> pendingTasks = resp.getTasks();
                Resources res = context.getResources();
                TabHost tabs = (TabHost) View.inflate(context,
                        R.layout.select_service, null);
                tabs.setup();
                TabHost.TabSpec tab1 = tabs.newTabSpec("tab1");
                tab1.setIndicator(res.getString(R.string.service_type)).setContent(
                        R.id.tab1);
                tabs.addTab(tab1);
                TabHost.TabSpec tab2 = tabs.newTabSpec("tab2");
                tab2.setIndicator(res.getString(R.string.expired_task)).setContent(R.id.tab2);
                tabs.addTab(tab2);
                tabs.setCurrentTab(0);
                GridView gridView = (GridView) tabs.findViewById(R.id.tab1);
                ServiceTypeAdapter gridAdapter = new ServiceTypeAdapter(
                        context, seniorId, serviceTypes);
                gridView.setAdapter(gridAdapter);
                gridView.setOnItemClickListener(this);
                listView = (ListView) tabs
                        .findViewById(android.R.id.list);
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                TaskListAdapter listAdapter = new TaskListAdapter(
                        context, pendingTasks, false);
                listView.setAdapter(listAdapter);
                TextView emptyView = (TextView) tabs
                        .findViewById(R.id.t_empty);
                // When there are no expired tasks, the list shows the t_empty view in its place.
                listView.setEmptyView(emptyView);
                listView.setOnItemClickListener(this);
                builder = new AlertDialog.Builder(
                        context);
                builder.setTitle(R.string.choose_task_type);
                builder.setView(tabs);
                builder.setNegativeButton(android.R.string.cancel, null);
                dialog = builder.show();
                break;
            // The task in msg.obj is the one updateTask has just checked out. On OK with a
            // non-empty reason, the memo is set and CheckInTask runs again. In FAMILY mode its
            // status is complete and its memo is non-null, so updateTask writes only worker_memo.
            // An empty reason just closes the dialog.
            case MSG_SHOW_VIOLATION:
                builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.early_checkout);
                final TaskInfo task = (TaskInfo) msg.obj;
                View view = View.inflate(context, R.layout.report_bug, null);
                TextView tv = (TextView) view.findViewById(R.id.t_description);
                tv.setText(R.string.early_checkout_reason);
                final EditText descriptionEdit = (EditText) view.findViewById(R.id.edit_bug_description);
                builder.setView(view);
                builder.setNegativeButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                String description = descriptionEdit.getText().toString().trim();
                                if (!description.isEmpty()) {
                                    task.setWorkerMemo(description);
                                    if (checkInTask != null) {
                                        checkInTask.cancel(false);
                                    }
                                    checkInTask = new CheckInTask(getActivity(),
                                            task.getTagNo(), handler);
                                    checkInTask.setSelectedTask(task);
                                    checkInTask.execute();
                                }
                            }
                        });
                dialog = builder.show();
                break;
        }
        // Every message is reported as handled, including unknown codes, which only dismiss the
        // open dialog.
        return true;
    }

    @Override
    public void onLoadFinished(Loader<List<TaskInfo>> loader,
            List<TaskInfo> data) {
        Logger.d("Task count:", data.size());
        updateView(data);
    }

    @Override
    public void onLoaderReset(Loader<List<TaskInfo>> loader) {
    }

    /**
     * Clears currentTask first, so a reload without an unaccepted task disables sliding. It then
     * scans the sorted rows once: the first row below acknowledged wins at once and stops the
     * scan. Acknowledged rows are only candidates for the clock.
     */
    private void updateView(List<TaskInfo> data) {
        currentTask = null;
        if (!data.isEmpty()) {
            Context context = getActivity();
            TaskInfo clockTask = null;
            for (TaskInfo task : data) {
                int status = task.getStatus();
                // Rows are ordered by begin_time, so the earliest unaccepted task always takes
                // priority over any clock task, even one listed later.
                if (status < InternalProvider.STATUS_ACKNOWOLEDGE) {
                    currentTask = task;
                    break;
                } else if (status == InternalProvider.STATUS_ACKNOWOLEDGE) {
                    // A row qualifies for the clock while the time since check-in exceeds its
                    // duration by at most 600000 ms (ten minutes). For example, with a 30-minute
                    // duration, a check-in 35 minutes ago qualifies and one 45 minutes ago does
                    // not. A check-in time of 0 makes t equal to the whole epoch time, so such a
                    // row never qualifies. Among qualifying rows, the most recent check-in is
                    // kept.
                    long duration = task.getDuration();
                    long t = System.currentTimeMillis()
                            - task.getCheckinTime();
                    if (t - duration <= 600000
                            && (clockTask == null || clockTask
                                    .getCheckinTime() < task.getCheckinTime())) {
                        clockTask = task;
                    }
                }
            }
            if (currentTask != null) {
                SeniorInfo senior = currentTask.getSenior();
                tvSlideAction.setText(getText(R.string.accept).toString());
                long beginTime = currentTask.getBeginTime();
                long endTime = currentTask.getEndTime();
                CharSequence taskTime = Utils.getTaskTime(context, beginTime,
                        endTime, false);
                String content = currentTask.getContent();
                content = Utils.getTaskContent(context, content);
                Prefs prefs=Prefs.getInstance(context);
                // INSTITUTE mode fills the building, floor, room and bed fields from the senior.
                // Other modes show the senior view and address. Both read from the senior without
                // a null check.
                if(prefs.getAppMode() ==  Prefs.INSTITUTE){
                	instituteView.setVisibility(View.VISIBLE);
                	workTimeText.setText(taskTime);
                    instituteContentText.setText(content);
                    buildingEdit.setText(senior.getBuilding());
                    floorEdit.setText(senior.getFloor());
                    roomEdit.setText(senior.getRoom());
                    bedEdit.setText(senior.getBed());
                }else{
                	clockView.setVisibility(View.GONE);
                	familyView.setVisibility(View.VISIBLE);
                	timeText.setText(taskTime);
                	familyContentText.setText(content);
                	seniorView.setSenior(senior);
                	AddressInfo addressInfo = senior.getAddress();
                	// When the senior has no address, the address text keeps whatever it showed
                	// before, which after reset is "-".
                	if (addressInfo != null) {
						addressText.setText(addressInfo.getAddress());
					}
                }
            }else if(clockTask != null) {
                long duration = clockTask.getDuration();
                float maxOverTimeRate = clockTask.getDeviationRate();
                long t = System.currentTimeMillis()
                        - clockTask.getCheckinTime();
                
                familyView.setVisibility(View.GONE);
                clockView.setVisibility(View.VISIBLE);
                clockView.start(duration, t, maxOverTimeRate);
                tvSlideAction.setText(getText(R.string.working).toString());
            } else {
                reset();
            }
        } else {
            reset();
        }
    }

    /**
     * Stops the clock, shows the waiting label and clears the task fields for the current mode.
     * INSTITUTE mode blanks the fields to null, while other modes show "-" placeholders and remove
     * the senior.
     */
    private void reset() {
        clockView.setVisibility(View.GONE);
        clockView.stop();
        tvSlideAction.setText(getText(R.string.waiting).toString());
        Prefs prefs=Prefs.getInstance(getActivity());
        if(prefs.getAppMode()==Prefs.INSTITUTE){
        	instituteView.setVisibility(View.VISIBLE);
        	buildingEdit.setText(null);
            floorEdit.setText(null);
            roomEdit.setText(null);
            bedEdit.setText(null);
            workTimeText.setText(null);
            instituteContentText.setText(null);
        }else{
        	familyView.setVisibility(View.VISIBLE);
        	seniorView.setSenior(null);
        	addressText.setText("-");
            timeText.setText("-");
            familyContentText.setText("-");
            
        }
        
        
    }

    /**
     * Static, so it holds only the context and Handler passed in, not the fragment. Dialogs
     * needing fragment state are requested through Handler messages. The single Boolean parameter
     * is read only on the tag path, when no task was preselected. Callers that use setSelectedTask
     * may call execute() with no arguments, because params[0] is then never read.
     */
    public static class CheckInTask extends
            AsyncTask<Boolean, Integer, Integer> {

        private Context context;
        private String tagNo;
        /**
         * These fields are filled in doInBackground and read in onPostExecute, which AsyncTask
         * runs after the background work with its results visible.
         */
        private List<ServiceType> serviceTypes;
        private List<TaskInfo> tasks;
        private int seniorId;
        private Handler handler;
        private TaskInfo selectedTask;
        /**
         * Holds the tasks that ended before midnight today, taken out of the candidate list so
         * they can be shown in the expired-task tab of the service picker.
         */
        private List<TaskInfo> pendingTasks;

        public CheckInTask(Context context, String tagNo,
                Handler handler) {
            this.context = context;
            this.tagNo = tagNo;
            this.handler = handler;
            pendingTasks = new ArrayList<TaskInfo>();
        }

        public void setSelectedTask(TaskInfo selectedTask) {
            this.selectedTask = selectedTask;
        }

        @Override
        protected Integer doInBackground(Boolean... params) {
            pendingTasks.clear();
            if (selectedTask != null) {
                return updateTask(selectedTask);
            } else {
                ContentResolver cr = context.getContentResolver();
                // Duty tags are handled first. Type "X" signs in and type "Y" signs out. When the
                // server answers 0, on_duty is stored as 1 or 0, a beep is played and
                // MainActivity.signIn runs. Any duty response ends the run with its code, so a
                // duty tag never reaches the senior lookup.
                TagInfo tag = DbUtils.getTag(cr, tagNo);
                if (tag != null) {
                    String type = tag.getType();
                    Response response = null;
                    int onDuty = 0;
                    if ("X"
                            .equals(type)) {
                        response = Protocol.signIn(context);
                        onDuty = 1;
                    } else if ("Y"
                            .equals(type)) {
                        response = Protocol.signOut(context);
                    }
                    // A known tag of any other type, or an unknown tag, leaves response null and
                    // continues to the senior lookup below.
                    if (response != null) {
                        int code = response.getCode();
                        if (code == 0) {
                            Prefs prefs = Prefs
                                    .getInstance(context);
                            prefs.putUserInt("on_duty",
                                    onDuty);
                            Uri uri = Uri
                                    .parse("android.resource://com.selvezo.enurse/" + R.raw.duty_beep);
                            Ringtone r = RingtoneManager
                                    .getRingtone(
                                            context,
                                            uri);
                            r.play();
                            Logger.i("on_duty:", onDuty);
                            MainActivity
                                    .signIn(context);
                        }
                        return code;
                    }
                }
                // Without the switched flag, a tag that is not a duty tag stops here with 0.
                // onPostExecute has no case for 0, so nothing is shown.
                if (!params[0]) {
                    return 0;
                }
                SeniorInfo senior = DbUtils.getSeniorByTag(
                        context, tagNo);
                // The senior is fetched from the server when it is not known locally or its stored
                // payment is negative. Server code 1 becomes TAG_NOT_FOUND, and any other non-zero
                // code is returned as is, so -1 shows the network error. On success, the first
                // returned senior and all returned tags are saved locally.
                if (senior == null || senior.getPayment()<0) {
                    Response response = Protocol.getSeniorByTag(
                            context, tagNo);
                    int code = response.getCode();
                    if (code == 1) {
                        return TAG_NOT_FOUND;
                    } else if (code != 0) {
                        return code;
                    }
                    List<SeniorInfo> seniors = response.getSeniors();
                    senior = seniors.get(0);
                    DbUtils.saveSenior(cr, senior);
                    for (TagInfo tagInfo : response.getTags()) {
                        DbUtils.saveTag(cr, tagInfo);
                    }
                }
                seniorId = senior.getSeniorId();
                // Candidates are this senior's status-10 tasks that are missing a check-in or a
                // check-out, so finished rows are never picked again.
                String where = "status=10"
                        + " AND senior_id=" + seniorId
                        + " AND (checkin_time=0 OR checkout_time=0)";
                where = DbUtils.withAppendedUserId(context, where);
                tasks = DbUtils.getTasks(context, where, null);
                tasks=filterFullTimeTask(tasks);
                Prefs prefs = Prefs.getInstance(context);
                // Outside INSTITUTE mode, a check-in requires the high-accuracy location mode.
                // Otherwise the run stops with LOCATION_DISABLED before any task is touched.
                if (prefs.getAppMode() !=  Prefs.INSTITUTE) {
                    if (!LocationFinder
                            .isHighAccuracyLocationMode(context)) {
                        return LOCATION_DISABLED;
                    }
                    int size = tasks.size();
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    long today = calendar.getTimeInMillis();
                    // The list is walked from the end so that removing index i does not shift
                    // items not yet visited. The first task found already checked in ends the run
                    // immediately with updateTask, which checks it out.
                    for (int i = size - 1; i >= 0; --i) {
                        TaskInfo taskInfo = tasks.get(i);
                        if (taskInfo.getCheckinTime() > 0) {
                            // already checked in
                            return updateTask(taskInfo);
                        }
                        long endTime = taskInfo.getEndTime();
                        // today is the current date with the hour, minute and second set to zero.
                        // A task whose end time is before it leaves the candidates and goes to
                        // pendingTasks.
                        if (endTime < today) {
                            tasks.remove(i);
                            pendingTasks.add(taskInfo);
                        }
                    }
                    // No remaining candidate leads to the service picker with the local service
                    // types. More than one leads to the task picker. Exactly one falls through to
                    // updateTask.
                    if (tasks.isEmpty()) {
                        serviceTypes = DbUtils.getServiceTypes(context);
                        return SELECT_SERVICE;
                    } else if (tasks.size() > 1) {
                        return SELECT_TASK;
                    }
                } else {
                    // INSTITUTE mode skips the location check and the expiry split. No task here
                    // only shows the no-active-task toast.
                    if (tasks.isEmpty()) {
                    	 return NO_ACTIVE_TASK;
                    } else if (tasks.size() > 1) {
                        return SELECT_TASK;
                    }
                }
                return updateTask(tasks.get(0));
            }
        }
        /**
         * Lists of zero or one task are returned unchanged without server calls. For longer lists,
         * the server is asked for each task's service. Tasks whose lookup fails or returns nothing
         * are dropped. Regular tasks are kept. Several full-time tasks are cut down to those
         * already checked in, and a single full-time task is kept. For example, regular A,
         * full-time B not checked in and full-time C checked in give A and C.
         */
        private List<TaskInfo> filterFullTimeTask(List<TaskInfo> tasks) {
            if(tasks.size()>1)
                {
                List<TaskInfo> keptTasks=new ArrayList<TaskInfo>();
                List<TaskInfo> fullTaskInfos=new ArrayList<TaskInfo>();
                for(Iterator<TaskInfo> it=tasks.iterator();it.hasNext();)
                    {
                    TaskInfo taskInfo=it.next();
                    int serviceId=taskInfo.getServiceId();
                    Response response = Protocol.getServiceById(context, ""+serviceId);
                    if(response.getCode()==0&&response.getServicesInfo().size()>0)
                    {
                        ServicesInfo servicesInfo=response.getServicesInfo().get(0);
                        if(servicesInfo.getFullTimeFlag())
                        {
                            fullTaskInfos.add(taskInfo);
                        }
                        else{
                            keptTasks.add(taskInfo);
                        }
                    }
                    
                }
                if(fullTaskInfos.size()>1)
                    {
                    for(TaskInfo fullTask:fullTaskInfos)
                        {
                        if(fullTask.getCheckinTime() > 0)
                            {
                            keptTasks.add(fullTask);
                        }
                    }
                }
                else if(fullTaskInfos.size()==1){
                    keptTasks.add(fullTaskInfos.get(0));
                }
                tasks=keptTasks;
            }
            return tasks;
        }
        /**
         * Maps the result code to feedback. Codes without a case, such as 0 from a duty scan or
         * the memo update, show nothing here.
         */
        protected void onPostExecute(Integer result) {
            switch (result) {
                case NETWORK_ERROR:
                    String message = context
                            .getString(R.string.error_no_network);
                    Toast.makeText(context, message, Toast.LENGTH_LONG)
                            .show();
                    break;
                case TAG_NOT_FOUND:
                    message = context
                            .getString(R.string.tag_not_found, tagNo);
                    Toast.makeText(context, message, Toast.LENGTH_LONG)
                            .show();
                    break;
                case SELECT_TASK:
                    // Each task gets the scanned tag number, so the task picked in the dialog
                    // carries it into the next CheckInTask, which is built from getTagNo.
                    for (TaskInfo task : tasks) {
                        task.setTagNo(tagNo);
                    }
                    Message msg = Message.obtain(handler,
                            MSG_SHOW_TASK_PICKER, seniorId,
                            0, tasks);
                    handler.sendMessage(msg);
                    break;
                case SELECT_SERVICE:
                    // An empty service list means there is nothing to choose from, so the
                    // no-active-task toast is shown instead of an empty picker.
                    if (serviceTypes.isEmpty()) {
                        Logger.e("No service type available for this domain.");
                        Toast.makeText(
                                context,
                                R.string.no_active_task,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // A local Response carries both the service types and the expired tasks in
                        // one message object for the service picker.
                        Response response = new Response(
                                0);
                        response.setServiceTypes(serviceTypes);
                        response.setTasks(pendingTasks);
                        msg = Message.obtain(handler,
                                MSG_SHOW_SERVICE_PICKER, seniorId,
                                0, response);
                        handler.sendMessage(msg);
                    }
                    break;
                case NO_ACTIVE_TASK:
                    Toast.makeText(context,
                            R.string.no_active_task, Toast.LENGTH_LONG)
                            .show();
                    break;
                case LOCATION_DISABLED:
                    showDialog(R.string.location_disabled);
                    break;
                // Raised by updateTask when the server's service lookup for a resident senior's
                // task returns a non-zero code.
                case CHECK_FULL_TIME_FAIL:
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle("提示");
                    builder.setMessage("没有对应的工单信息");
                    builder.setNegativeButton(android.R.string.ok, null);
                    builder.show();
                    break;
                case CHECK_IN:
                    showDialog(R.string.checkin_succ);
                    MainActivity.refresh(context);
                    break;
                case CHECK_OUT:
                    showDialog(R.string.checkout_succ);
                    MainActivity.refresh(context);
                    break;
                case TASK_COMPLETED:
                    showDialog(R.string.task_finished);
                    MainActivity.refresh(context);
                    break;
                // selectedTask was set by updateTask to the task just checked out, so the
                // violation dialog re-runs the check-in on that task with the worker's memo.
                case VIOLATION:
                    msg = Message.obtain(handler, MSG_SHOW_VIOLATION,
                            0, 0, selectedTask);
                    handler.sendMessage(msg);
                    MainActivity.refresh(context);
                    break;
            }
        }
        private void showDialog(int resID){
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    context);
            builder.setTitle(R.string.information);
            builder.setMessage(resID);
            builder.setNegativeButton(android.R.string.ok, null);
            builder.show();
        }

        /**
         * Runs in the background and returns a result code. The first branch applies to a
         * resident-mode senior's acknowledged task that has no check-in yet. If the server says
         * its service is full-time, a fresh task of type "D" is created, checked in now and saved,
         * the selected row is left unchanged and CHECK_IN is returned. A non-zero server code
         * returns CHECK_FULL_TIME_FAIL. In every other case the row update below applies.
         */
        private int updateTask(TaskInfo selectedTask) {
            String taskId = selectedTask.getId();
            ContentValues cv = new ContentValues(2);
            int result;
            long now = System.currentTimeMillis();
            SeniorInfo senior = selectedTask.getSenior();
            Logger.d("zxing-->updateTask-->getResidentMode:"+senior.getResidentMode());
            if(selectedTask.getCheckinTime()==0&&senior.getResidentMode()==1&&selectedTask.getStatus()==InternalProvider.STATUS_ACKNOWOLEDGE)
                {
                Response response = Protocol.getServiceById(context, ""+selectedTask.getServiceId());
                if(response.getCode()!=0)
                    {
                    return CHECK_FULL_TIME_FAIL;
                }
                else if(response.getServicesInfo().size()>0){
                    ServicesInfo servicesInfo=response.getServicesInfo().get(0);
                    Logger.d("zxing-->updateTask-->getFullTimeFlag()"+servicesInfo.getFullTimeFlag());
                    if(servicesInfo.getFullTimeFlag()){
                        ServiceType serviceType = selectedTask.getServiceType();
                        TaskInfo taskInfo = new TaskInfo();
                        taskInfo.setId(UUID.randomUUID().toString());
                        taskInfo.setBeginTime(now);
                        taskInfo.setEndTime(serviceType.getStandard() * 60000L + now);
                        taskInfo.setCheckinTime(now);
                        taskInfo.setServiceId(serviceType.getId());
                        taskInfo.setServiceType(serviceType);
                        taskInfo.setSeniorId(selectedTask.getSeniorId());
                        taskInfo.setTagNo(selectedTask.getTagNo());
                        taskInfo.setDomainId(selectedTask.getDomainId());
                        taskInfo.setType("D");
                        taskInfo.setStatus(InternalProvider.STATUS_ACKNOWOLEDGE);
                        taskInfo.setContent(serviceType.getName());
                        Prefs prefs = Prefs.getInstance(context);
                        int accountId = prefs.getAccountId();
                        taskInfo.setSyncFlag(0);
                        SeniorInfo seniorInfo = DbUtils.getSenior(context, taskInfo.getSeniorId());
                        taskInfo.setSenior(seniorInfo);   
                        DbUtils.saveTask(context, taskInfo, accountId);
                        DbUtils.updateServiceType(context, serviceType);
                        return CHECK_IN;
                    }
                }
            }
            Prefs prefs = Prefs.getInstance(context);
            if (prefs.getAppMode() ==  Prefs.FAMILY) {
                // A completed task with a memo comes from the violation dialog. Only the memo is
                // written, and 0 makes onPostExecute show nothing.
                if(selectedTask.getStatus() == InternalProvider.STATUS_COMPLETE && selectedTask.getWorkerMemo() != null){
                    cv.put("worker_memo", selectedTask.getWorkerMemo());
                    result = 0;
                }else if (selectedTask.getCheckinTime() == 0) {
                    Logger.d("Checkin task:", taskId);
                    cv.put("checkin_time", now);
                    selectedTask.setCheckinTime(now);
                    result = CHECK_IN;
                } else {
                    Logger.d("Checkout task:", taskId);
                    cv.put("checkout_time", now);
                    cv.put("status", InternalProvider.STATUS_COMPLETE);
                    selectedTask.setCheckoutTime(now);
                    selectedTask.setStatus(InternalProvider.STATUS_COMPLETE);
                    long duration = selectedTask.getDuration();
                    long actualTime = selectedTask.getCheckoutTime()
                            - selectedTask.getCheckinTime();
                    boolean violation = false;
                    // A checkout counts as early when the actual time is below the duration times
                    // the deviation rate. For example, 60 minutes at a rate of 0.8 gives 48
                    // minutes, so a 40-minute visit increments the stored counter. A checkout that
                    // is not early leaves the counter as it is.
                    if (actualTime < duration
                            * selectedTask.getDeviationRate()) {
                        int times = prefs.getUserInt(
                                "violation", 0) + 1;
                        if (times > VIOLATION_THRESHOLD) {
                            violation = true;
                            times = 0;
                            // The task is stored in the field so onPostExecute can pass it to the
                            // violation dialog.
                            this.selectedTask = selectedTask;
                        }
                        prefs.putUserInt("violation", times);
                    }
                    result = violation ? VIOLATION : CHECK_OUT;
                }
            } else {
                // Outside FAMILY mode, one scan completes the task with check-in and check-out
                // both set to now.
                selectedTask.setCheckinTime(now);
                selectedTask.setCheckoutTime(now);
                selectedTask.setStatus(InternalProvider.STATUS_COMPLETE);
                cv.put("checkin_time", now);
                cv.put("checkout_time", now);
                cv.put("status", InternalProvider.STATUS_COMPLETE);
                result = TASK_COMPLETED;
            }
            ContentResolver cr = context.getContentResolver();
            // Every branch that reaches here also resets sync_flag to 0 and stores the scanned
            // tag. The row is matched by the escaped task id plus DbUtils' user-id condition, and
            // WorkerService is then started with the upload action.
            cv.put("sync_flag", 0);
            cv.put("tag_no", tagNo);
            String where = "task_id=" + DatabaseUtils.sqlEscapeString(taskId);
            where = DbUtils.withAppendedUserId(context,
                    where);
            cr.update(InternalProvider.URI_TASK, cv, where, null);
            selectedTask.setTagNo(tagNo);
            Intent intent = new Intent(context, WorkerService.class);
            intent.setAction("com.selvezo.enurse.UPLOAD_DATA");
            context.startService(intent);
            return result;
        }
    }

    /**
     * An inner class because it updates the fragment's slide label and isSlideBtnEnable and calls
     * getText and getActivity. It reads the label, so it must finish before the views are gone,
     * which onPause aims for by cancelling it.
     */
    public class AcceptTask extends AsyncTask<Void, Integer, Integer> {

        private Context context;
        private TaskInfo task;
        private boolean newTask;
        
        public AcceptTask(Context context, TaskInfo task, boolean newTask) {
            this.context = context;
            this.task = task;
            this.newTask = newTask;
        }
        @Override
        protected Integer doInBackground(Void... params) {
            int result;
            // A locally created task is saved without a server accept. For a senior with recharge
            // set to 1, the service cost is subtracted and the balance saved even when it turns
            // negative. For example, a payment of 10 with a cost of 15 stores -5 and returns
            // TAG_NOT_FOUND, and the task is not saved. onPostExecute shows the not-enough-payment
            // message for that code.
            if (newTask) {
                Prefs prefs = Prefs.getInstance(context);
                int accountId = prefs.getAccountId();
                task.setSyncFlag(0);
                SeniorInfo senior = DbUtils.getSenior(context, task.getSeniorId());
                ServiceType serviceType = task.getServiceType();
                if(senior.getRecharge()==1){
                	//recharge
                	int payment=senior.getPayment()-serviceType.getCost();
                	senior.setPayment(payment);
                	ContentResolver cr = context.getContentResolver();
                	DbUtils.saveSenior(cr, senior);
                	if(payment<0)
                	return TAG_NOT_FOUND;
                }
                DbUtils.saveTask(context, task, accountId);
                DbUtils.updateServiceType(context, serviceType);
                Intent intent = new Intent(context, WorkerService.class);
                intent.setAction("com.selvezo.enurse.UPLOAD_DATA");
                context.startService(intent);
                result = 0;
            } else {
                task.setNotified(0);
                // Content "0" completes the task locally, setting check-in, check-out and
                // completion to now without a server accept. It returns URGENT_TASK_FINISHED.
                if(task.getContent().equals("0"))
                    {
                	Logger.e("AcceptTask-->getContent==0");
                    ContentValues cv = new ContentValues(2);
                    long now = System.currentTimeMillis();
                    task.setCheckinTime(now);
                    task.setCheckoutTime(now);
                    task.setStatus(InternalProvider.STATUS_COMPLETE);
                    cv.put("checkin_time", now);
                    cv.put("checkout_time", now);
                    cv.put("status", InternalProvider.STATUS_COMPLETE);
                    NotificationUtils.cancel(context, task.getNotificationId());
                    cv.put("sync_flag", 0);
                    String where = "task_id=" + DatabaseUtils.sqlEscapeString(task.getId());
                    where = DbUtils.withAppendedUserId(context, where);
                    context.getContentResolver().update(InternalProvider.URI_TASK, cv, where, null);
                    Intent intent = new Intent(context, WorkerService.class);
                    intent.setAction("com.selvezo.enurse.UPLOAD_DATA");
                    context.startService(intent);
                    
                    result=URGENT_TASK_FINISHED;
                }else{
                // Server code -1 returns NETWORK_ERROR without touching the row. Code 0 marks it
                // acknowledged with an accept time, code 2 marks it cancelled and code 1 marks it
                // as an error. Any other code only cancels the notification and writes the sync
                // flag.
                Response response = Protocol.acceptTask(context, task);
                Logger.e("AcceptTask-->resp code"+response.getCode());
                int code = response.getCode();
                ContentValues cv = new ContentValues(2);
                if (code == -1) {
                    result = NETWORK_ERROR;
                } else {
                    if (code == 0) {
                        cv.put("accept_time", System.currentTimeMillis());
                        cv.put("status", InternalProvider.STATUS_ACKNOWOLEDGE);
                        Logger.i("Task accpeted.");
                    } else if (code == 2) {
                        cv.put("status", InternalProvider.STATUS_CANCLLED);
                        Logger.w("Task not found or accepted by others.");
                    } else if(code==1){
                        cv.put("status", InternalProvider.STATUS_ERROR);
                        Logger.w("Task data error.");
                    }
                    NotificationUtils.cancel(context, task.getNotificationId());
                    cv.put("sync_flag", 1);
                    String where = "task_id="
                            + DatabaseUtils.sqlEscapeString(task.getId());
                    where = DbUtils.withAppendedUserId(context,
                            where);
                    context.getContentResolver().update(InternalProvider.URI_TASK, cv, where, null);
                    // Returning the server code means only 0 takes the success path in
                    // onPostExecute. Codes 1, 2 and any others show the task-not-found message.
                    result = code;
                }
            }}
            return result;
        }

        @Override
        protected void onPreExecute() {
        	// Runs on the UI thread before the request, so the label shows working while it runs.
        	tvSlideAction.setText(getText(R.string.working).toString());
        }
        
        @Override
        protected void onCancelled() {
        	// Re-enables the slide button so a new accept is possible after the request was
        	// cancelled, for example by onPause.
        	isSlideBtnEnable=true;
        }

        @Override
        protected void onPostExecute(Integer result) {
        	isSlideBtnEnable=true;
        	// The alarm is stopped for every result, before success and failure are told apart.
        	AlarmService.stopAlarm(getActivity());
        	
            // On success, a task-check alarm is scheduled and the main screen refreshed. The
            // accept toast is shown only for tasks accepted on the server, not for locally created
            // ones.
            if (result == 0) {
                setupAlarm(context);
                MainActivity.refresh(context);
                if (!newTask) {
                    Toast.makeText(context, R.string.accept_succ,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        context);
                builder.setTitle(R.string.information);
                if (result == NETWORK_ERROR) {
                    builder.setMessage(R.string.error_no_network);
                } else if(result == TAG_NOT_FOUND){
                	builder.setMessage(R.string.no_enough_payment);
                }else if(result==URGENT_TASK_FINISHED) {
                	MainActivity.refresh(context);
                    builder.setMessage("紧急工单已完成");
                }else {
                	MainActivity.refresh(context);
                    builder.setMessage(R.string.task_not_found);
                }
                builder.setNegativeButton(android.R.string.ok, null);
                builder.show();
                // After any failure the label goes back to accept, because onPreExecute had
                // switched it to working.
                tvSlideAction.setText(getText(R.string.accept).toString());
            }
        }

        /**
         * Schedules WorkerService's CHECK_TASK action for one minute later in test mode, otherwise
         * TASK_EXPIRATION later, on the elapsed-realtime clock, which does not wake the device.
         * Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each accept
         * replaces the previously set alarm instead of adding another.
         */
        private void setupAlarm(Context context) {
            Intent intent = new Intent(context,
                    WorkerService.class);
            intent.setAction("com.selvezo.enurse.CHECK_TASK");
            PendingIntent operation = PendingIntent.getService(context, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager am = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            long millis = 0;
            if (Prefs.getInstance(
                    context).getBoolean(
                    "test_mode", false)) {
                millis = SystemClock.elapsedRealtime() + 60000;
            } else {
                millis = SystemClock.elapsedRealtime() + TASK_EXPIRATION;
            }
            am.set(AlarmManager.ELAPSED_REALTIME, millis, operation);
        }

    }

    
    

}
