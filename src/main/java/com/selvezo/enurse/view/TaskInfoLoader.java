/*
 * Loads task rows on a background loader thread and, when includeFuture is set, appends tasks
 * generated for upcoming days from every stored service. For each service the loop walks forward
 * one day at a time from tomorrow: a service with no parsed frequency yields at most one task, on
 * its scheduled day, while a recurring one yields a task on each matching day until its end date.
 * createTask turns a service and a day into a TaskInfo, and one Cache is shared across all of them
 * for senior and service-type lookups.
 */
package com.selvezo.enurse.view;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.selvezo.common.util.Logger;
import com.selvezo.dsc.json.Frequency;
import com.selvezo.dsc.json.ServiceInfo;
import com.selvezo.dsc.json.ServiceType;
import com.selvezo.dsc.json.TaskInfo;
import com.selvezo.enurse.util.Cache;
import com.selvezo.enurse.util.DbUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TaskInfoLoader extends AsyncTaskLoader<List<TaskInfo>> {
	private boolean includeFuture;
	private String where, order;

	public TaskInfoLoader(Context context, String where, String order,
			boolean includeFuture) {
		super(context);
		this.where = where;
		this.order = order;
		this.includeFuture = includeFuture;
	}

	@Override
	public List<TaskInfo> loadInBackground() {
		Context context = this.getContext();
		List<TaskInfo> tasks = DbUtils.getTasks(context, where, order);
		if (includeFuture) {
			try {
				Calendar cal = Calendar.getInstance();
				int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
				int day = cal.get(Calendar.DAY_OF_MONTH);
				// The window runs to the end of this month plus 31 days: on the 10th of a 30-day
				// month, total is 30 + 31 - 10 = 51 days, from tomorrow to 51 days ahead.
				int total = maxDay + 31 - day;
				long now = System.currentTimeMillis();
				List<ServiceInfo> services = DbUtils.getServices(context, null);
				Cache cache = new Cache();
				for (ServiceInfo service : services) {
					// Each service restarts from now; the loop adds a day before checking, so
					// tomorrow is the first day checked and today is never generated.
					cal.setTimeInMillis(now);
					Date taskBegin = service.getScheduledTime();
					Frequency frequency = Frequency.parse(service.getFrequency());
					for (int i = 0; i < total; i++) {
						cal.add(Calendar.DAY_OF_YEAR, 1);
						Date date = cal.getTime();
						if (frequency == null) {
							if (Frequency.isSameDay(date, taskBegin)) {
								TaskInfo info = createTask(context, service, date, cache);
								tasks.add(info);
								// A one-off service has only one date, so the search stops once
								// found; if that date is outside the window it adds nothing.
								break;
							}
						} else {
							Date until = frequency.getUntil();
							// Days are visited in order, so once past the until date no later day
							// can match.
							if (until != null && until.before(date))
								break;
							if (frequency.match(date, taskBegin)) {
								TaskInfo info = createTask(context, service, date, cache);
								tasks.add(info);
							}
						}
					}
				}
			} catch (ParseException e) {
				// A parse failure stops generation for the remaining services, but the database
				// tasks and any already generated are still returned.
				Logger.e(e);
			}
		}

		return tasks;
	}

	private TaskInfo createTask(Context context, ServiceInfo sr, Date date, Cache cache) {
		TaskInfo task = new TaskInfo();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		Calendar tmp = Calendar.getInstance();
		tmp.setTime(sr.getScheduledTime());
		// Keeps the day from date but takes hour and minute from the scheduled time, and below for
		// the end time from the completion time; seconds are zeroed while milliseconds stay as in
		// date.
		cal.set(Calendar.HOUR_OF_DAY, tmp.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, tmp.get(Calendar.MINUTE));
		cal.set(Calendar.SECOND, 0);
		task.setBeginTime(cal.getTimeInMillis());

		tmp.setTime(sr.getCompleteTime());
		cal.set(Calendar.HOUR_OF_DAY, tmp.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, tmp.get(Calendar.MINUTE));
		cal.set(Calendar.SECOND, 0);
		task.setEndTime(cal.getTimeInMillis());

		task.setSeniorId(sr.getSeniorId());
		task.setRequestId(sr.getId());
		task.setServiceId(sr.getServiceId());

		int seniorId = sr.getSeniorId();
		task.setSenior(cache.getSenior(context, seniorId));
		int serviceId = sr.getServiceId();
		ServiceType type = cache.getServiceType(context, serviceId);
		task.setType("D");
		if (type == null) {
			Logger.e("Missing service type for:", serviceId);
			task.setContent("Unkown");
		} else {
			task.setContent(type.getName());
		}
		return task;
	}

}
