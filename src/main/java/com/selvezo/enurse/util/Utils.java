/*
 * Stateless helpers for task screens and month ranges. They format a task's time span, turn a task
 * status or alert code into display text from string resources, and find the first and last days
 * of a month with Calendar arithmetic.
 */
package com.selvezo.enurse.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.format.DateUtils;

import com.selvezo.common.util.Common;
import com.selvezo.dsc.json.TaskInfo;
import com.selvezo.enurse.R;
import com.selvezo.enurse.provider.InternalProvider;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public final class Utils {

	private Utils() {

	}

	/**
	 * Changes the caller's calendar and returns midnight of the first and of the last day of its
	 * month; milliseconds keep their old value.
	 */
	public static Date[] getBeginAndEndDate(Calendar calendar) {
		int endMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
		int startMonth = calendar.getActualMinimum(Calendar.DAY_OF_MONTH);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.DAY_OF_MONTH, startMonth);
		Date beginDate = calendar.getTime();
		calendar.set(Calendar.DAY_OF_MONTH, endMonth);
		Date endDate = calendar.getTime();

		return new Date[] { beginDate, endDate };
	}

	public static CharSequence getTaskTime(Context context, long startTime,
			long endTime, boolean includeDate) {
		CharSequence time;
		// An endTime of 0 means no end is known, so only the start is shown; formatSameDayTime
		// gives just the time when the start falls on today, otherwise the date.
		if (endTime == 0) {
			if (includeDate) {
				long now = System.currentTimeMillis();
				time = DateUtils.formatSameDayTime(startTime, now, DateFormat.SHORT, DateFormat.SHORT);
			} else {
				time = DateFormat.getTimeInstance(DateFormat.SHORT).format(startTime);
			}
		} else {
			if (includeDate) {
				time = Common.FORMAT_DAY_TIME.format(new Date(startTime))
						+ " - "
						+ Common.FORMAT_TIME.format(new Date(endTime));
			} else {
				// A span of 9 hours (32,400,000 ms) or more shows the all-day text, so 08:00 to
				// 17:00 qualifies, while 08:00 to 16:59 shows both formatted times.
				time = endTime - startTime >= 9 * 3600 * 1000 ? context
						.getText(R.string.all_day) : Common.FORMAT_TIME
						.format(new Date(startTime))
						+ " - " + Common.FORMAT_TIME.format(new Date(endTime));
			}
		}
		return time;
	}

	public static CharSequence getTaskStatus(Context context, TaskInfo task) {
		CharSequence status;
		int state = task.getStatus();
		switch (state) {
		case InternalProvider.STATUS_NEW:
			status = context.getString(R.string.status_new);
			break;
		case InternalProvider.STATUS_PENDING:
			status = context.getString(R.string.status_pending);
			break;
		case InternalProvider.STATUS_ACKNOWOLEDGE:
			// An acknowledged task that has a check-in time shows the working text instead.
			if (task.getCheckinTime() > 0) {
				status = context.getString(R.string.status_working);
			} else {
				status = context.getString(R.string.status_acknowoledge);
			}
			break;
		case InternalProvider.STATUS_COMPLETE:
			status = context.getString(R.string.status_complete);
			break;
		case InternalProvider.STATUS_EXPIRED:
			status = context.getString(R.string.status_expired);
			break;
		case InternalProvider.STATUS_CANCLLED:
		case InternalProvider.STATUS_ERROR:
			status = context.getString(R.string.status_canclled);
			break;
		default:
			// A status outside the listed constants throws, so callers may only pass tasks whose
			// status is one of them.
			throw new IllegalArgumentException("Invalid status: " + state);
		}
		return status;
	}

	public static String getTaskContent(Context context, String content) {
		int id = 0;
		try {
			// Non-numeric content throws here and is returned unchanged. Codes 100 to 107 keep
			// their digits, 1 and 2 get their own texts, and any other number, e.g. 3, gets the
			// alert_type_c text.
			id = Integer.parseInt(content);
			switch (id) {
			case 1:
				// 护士需要
				content = context.getString(R.string.alert_type_f);
				break;
			case 2:
				// 护士介入
				content = context.getString(R.string.alert_type_i);
				break;
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
				break;
			default:
				// 老人呼叫
				content = context.getString(R.string.alert_type_c);
				break;
			}
		} catch (NumberFormatException ignored) {

		}
		return content;
	}

	// 获取指定日期的月末日期
	@SuppressLint("SimpleDateFormat")
	public static Date getLastDayOfMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Stepping from the first of the next month back one day handles short months. From 31
		// January, adding a month lands in February, day 1 is set, and one day back gives 31
		// January, with the time of day kept.
		cal.add(Calendar.MONTH, 1);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.add(Calendar.DATE, -1);
		return cal.getTime();
	}

	// 获取指定日期的月初日期
	@SuppressLint("SimpleDateFormat")
	public static Date getFirstDayOfMonth(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		// Only the day changes, so the input's time of day is kept.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return cal.getTime();
	}
}
