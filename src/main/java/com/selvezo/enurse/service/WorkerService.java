/*
 * Handles background intents one at a time on the IntentService worker thread: task reminders, app
 * upgrades and data upload. checkTasks loads unnotified tasks with status below 100 and drops
 * those the server reports as past acknowledgement. It then notifies the tasks whose begin time is
 * at most 90 minutes away and re-arms ACTION_CHECK_TASK for the nearest remaining reminder.
 * syncTaskStatus asks the server at most once per hour, tracked by the lastSync preference.
 */
package com.selvezo.enurse.service;

import android.app.IntentService;
import android.content.Intent;

import com.selvezo.common.util.Logger;
import com.selvezo.dsc.json.Response;
import com.selvezo.dsc.json.TaskInfo;
import com.selvezo.enurse.R;
import com.selvezo.enurse.provider.InternalProvider;
import com.selvezo.enurse.upgrade.Upgrade;
import com.selvezo.enurse.util.DbUtils;
import com.selvezo.enurse.util.NotificationUtils;
import com.selvezo.enurse.util.Prefs;
import com.selvezo.enurse.ws.Protocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class WorkerService extends IntentService {

	public static final String ACTION_CHECK_TASK = "com.selvezo.enurse.CHECK_TASK";
	public static final String ACTION_UPLOAD_DATA = "com.selvezo.enurse.UPLOAD_DATA";
	public static final String ACTION_UPGRADE = "com.selvezo.enurse.UPGRADE";
	/**
	 * 90 * 60 * 1000 = 5,400,000 ms.
	 */
	public static final long NITY_MINTUES = 90 * 60 * 1000L;//提前90分钟逻辑支持

	public WorkerService() {
		super("WorkerService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = intent.getAction();
		Logger.d("WorkerService:", action);
		if (ACTION_CHECK_TASK.equals(action)) {
			checkTasks();//检查每个任务，提前90分钟发出Notification通知
		} else if (ACTION_UPGRADE.equals(action)) {
			boolean force = intent.getBooleanExtra("force", false);
			Upgrade.upgrade(this, force);
		} else if (ACTION_UPLOAD_DATA.equals(action)) {
			Protocol.uploadData(this);
		}
	}

	private void checkTasks() {
		String where = "status<100 AND notified=0";
		List<TaskInfo> tasks = DbUtils.getTasks(this, where, null);//未通知且状态小于100的任务
		if (!tasks.isEmpty()) {
			// The set is empty when a sync ran less than an hour ago or the request failed, and
			// then no task is skipped here.
			Set<String> taskIds = syncTaskStatus(tasks);//与服务器同步状态，返回状态大于10的任务
			Prefs prefs = Prefs.getInstance(this);
			int accountId = prefs.getAccountId();//登陆账号
			long minTime = 0;
			for (TaskInfo task : tasks) {//遍历
				String taskId = task.getId();
				if (taskIds.contains(taskId)) {//服务器上状态已推进的任务跳过
					continue;
				}
				int taskState = task.getStatus();
				long now = System.currentTimeMillis();
				// Acknowledged tasks are neither notified nor counted toward the next alarm.
				if (taskState == InternalProvider.STATUS_ACKNOWOLEDGE) {
					if (task.getAcceptTime() < now - 2 * 60 * 60 * 1000L) {
					}
					continue;//状态为10的任务不处理
				}

				// Tasks of type E get no reminder and do not affect the next alarm time.
				if (!"E".equals(task.getType())){//非E类型任务
					// With the task starting at 10:00 and now at 8:00, the delay is 2 h minus 1.5
					// h, i.e. 30 min; at 8:45 it is -15 min, so the task is notified now.
					long delay = task.getBeginTime() - NITY_MINTUES - now;//提前NITY_MINTUES
					if (delay <= 0) {//已到通知时间
						// Saving notified=1 first keeps the notified=0 query from picking this
						// task again.
						task.setNotified(1);
						DbUtils.saveTask(this, task, accountId);//设置为已通知
						String contentText = getString(R.string.notif_task);
						NotificationUtils.notify(this, task, contentText, true, false);//弹出通知
						continue;
					}
					// minTime holds the smallest positive delay; 0 means no pending reminder, so
					// no alarm is set.
					if (minTime == 0 || delay < minTime) {
						minTime = delay;
					}
				}
			}
			if (minTime > 0) {
				NotificationUtils.scheduleAlarm(this,
						WorkerService.ACTION_CHECK_TASK, WorkerService.class, minTime);//按所有任务中最小的delay设置下次检查
			}
		}
	}

	/**
	 * 
	 * @param tasks
	 * @return the taskIds in finished state
	 */
	private Set<String> syncTaskStatus(List<TaskInfo> tasks) {
		if (tasks.isEmpty()) {
			return Collections.emptySet();
		}
		Prefs prefs = Prefs.getInstance(this);
		long lastSync = prefs.getUserLong("lastSync", 0);
		long now = System.currentTimeMillis();
		// Within 60 minutes of the last successful sync the server is not contacted.
		if (now - lastSync < 60 * 60 * 1000L) {
			return Collections.emptySet();
		}
		List<String> taskIds = new ArrayList<String>(tasks.size());
		for (TaskInfo task : tasks) {
			taskIds.add(task.getId());
		}
		Response resp = Protocol.getTaskStatus(this, taskIds);//拿到任务的状态
		if (resp.getCode() != 0) {
			return Collections.emptySet();
		}
		// lastSync is updated only when the response code is 0, so a failed request is retried on
		// the next check.
		prefs.putUserLong("lastSync", System.currentTimeMillis());
		HashSet<String> result = new HashSet<String>();
		List<TaskInfo> taskStatus = resp.getTasks();//response变成任务
		for (TaskInfo task : taskStatus) {
			String taskId = task.getId();
			// Every returned task updates its local state, but only those above
			// STATUS_ACKNOWOLEDGE are returned for skipping.
			if (task.getStatus() > InternalProvider.STATUS_ACKNOWOLEDGE) {
				result.add(taskId);
			}
			DbUtils.updateTaskState(this, task.getStatus(), taskId);//更新本地任务状态
		}
		return result;
	}
}
