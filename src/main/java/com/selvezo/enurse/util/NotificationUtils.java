package com.selvezo.enurse.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.selvezo.dsc.json.SeniorInfo;
import com.selvezo.dsc.json.TaskInfo;
import com.selvezo.enurse.AlarmActivity;
import com.selvezo.enurse.MainActivity;
import com.selvezo.enurse.R;

public final class NotificationUtils {

	/**
	 * Keeps these ids apart from other notifications of the app (PushService's foreground one).
	 */
	private static final String TAG = "enurse";

	private NotificationUtils() {
	}

	/**
	 * A task's notification, under its notification id (the task's row id), so cancel removes
	 * it. The text is the title; the task's senior, time and content follow.
	 */
	public static void notify(Context context, TaskInfo task, String text, boolean sound,
			boolean alarm) {
		StringBuilder content = new StringBuilder();
		SeniorInfo senior = task.getSenior();
		if (senior != null) {
			content.append(senior.getDisplayName()).append(' ');
		}
		content.append(Utils.getTaskTime(context, task.getBeginTime(), 0L, true));
		String taskContent = Utils.getTaskContent(context, task.getContent());
		if (taskContent != null) {
			content.append(' ').append(taskContent);
		}
		notify(context, task.getNotificationId(), text, content.toString(), sound, alarm);
	}

	/**
	 * sound: the default sound and vibration. alarm: also opens AlarmActivity with the title;
	 * AlarmService sounds the alarm itself. Tapping the notification opens MainActivity.
	 */
	@SuppressWarnings("deprecation")
	public static void notify(Context context, int id, String title, String text, boolean sound,
			boolean alarm) {
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		Notification.Builder builder = new Notification.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher).setTicker(title).setContentTitle(title)
				.setContentText(text).setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setContentIntent(contentIntent);
		if (sound) {
			builder.setDefaults(Notification.DEFAULT_ALL);
		}
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(TAG, id, builder.getNotification());
		if (alarm) {
			Intent alarmIntent = new Intent(context, AlarmActivity.class);
			alarmIntent.putExtra("alarm", title);
			alarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(alarmIntent);
		}
	}

	public static void cancel(Context context, int id) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(TAG, id);
	}

	/**
	 * Starts the service cls with action after delayMillis from now. The PendingIntent (request
	 * code 0, FLAG_UPDATE_CURRENT) is the one TaskFragment and WorkerGrabFragment set for
	 * CHECK_TASK, so each replaces the other's alarm.
	 */
	public static void scheduleAlarm(Context context, String action, Class<?> cls,
			long delayMillis) {
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		PendingIntent pi = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayMillis, pi);
	}
}
