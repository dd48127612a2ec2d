/*
 * Shows the user's tasks on a month calendar grouped by begin day, and colours each day by whether
 * its open tasks are overdue, upcoming or all done. It reloads at start, on each "new_data" intent
 * and after a loader reset, and each load rebuilds a day-keyed map for the CalendarView.
 * ServiceCellRenderer reads each cell's task list to pick the background. A tap on a day opens a
 * dialog whose list items are handled by TaskListAdapter.
 */
package com.selvezo.enurse.view;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvezo.common.util.LoaderHack;
import com.selvezo.common.view.cal.CalendarListener;
import com.selvezo.common.view.cal.CalendarView;
import com.selvezo.common.view.cal.CellInfo;
import com.selvezo.common.view.cal.DefaultCellRenderer;
import com.selvezo.dsc.json.TaskInfo;
import com.selvezo.enurse.R;
import com.selvezo.enurse.adapter.TaskListAdapter;
import com.selvezo.enurse.provider.InternalProvider;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ServiceFragment extends PagerFragment implements
		LoaderManager.LoaderCallbacks<List<TaskInfo>>, CalendarListener {

	/**
	 * Ranks picked by ServiceCellRenderer; CAL_COMPLETED also covers a day on which every task's
	 * status is above STATUS_ACKNOWOLEDGE.
	 */
	private static final int CAL_COMPLETED = 0;
	private static final int CAL_FUTURE = 1;
	private static final int CAL_OVERDUE = 2;

	private CalendarView calendarView;
	/**
	 * Tasks grouped by packed day key; null before the first load and after a reset.
	 */
	private SparseArray<List<TaskInfo>> data;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LoaderHack.initLoader(getLoaderManager(), 0, null, this).forceLoad();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.service, container, false);

		calendarView = (CalendarView) view.findViewById(R.id.v_calendar);
		calendarView.setDate(Calendar.getInstance());
		calendarView.setButtonVisible(true);
		// calendar cell status
		calendarView.setCellRenderer(new ServiceCellRenderer(getActivity()
				.getResources()));
		calendarView.setCalendarListener(this);
		return view;
	}

	@Override
	public void onDataChanged(Intent intent, boolean isSwitched) {
		String action = intent.getAction();
		if ("new_data".equals(action)) {
			LoaderHack.initLoader(getLoaderManager(), 0, null, this)
					.forceLoad();
		}
	}

	@Override
	public Loader<List<TaskInfo>> onCreateLoader(int id, Bundle args) {
		Context context = getActivity();
		return new TaskInfoLoader(context, null, null, true);
	}

	@Override
	public void onLoadFinished(Loader<List<TaskInfo>> loader, List<TaskInfo> tasks) {
		data = new SparseArray<List<TaskInfo>>();
		Calendar cal = Calendar.getInstance();

		for (TaskInfo task : tasks) {

			cal.setTimeInMillis(task.getBeginTime());
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			// Same packing as in the history calendar: the year above bit 16, the zero-based month
			// in bits 8 to 15 and the day below; 5 March gives a low part of 517.
			Integer date = (year << 16) | (month << 8) | day;

			List<TaskInfo> list = data.get(date);
			if (list == null) {
				list = new ArrayList<TaskInfo>();
				data.put(date, list);
			}
			list.add(task);
		}
		calendarView.setUserData(data);
		calendarView.refresh();
	}

	@Override
	public void onLoaderReset(Loader<List<TaskInfo>> loader) {
		data = null;
		// A reset starts a fresh load straight away.
		LoaderHack.initLoader(getLoaderManager(), 0, null, this).forceLoad();
	}

	@Override
	public void onMonthChanged(int year, int month) {
		if (data != null) {
			// Hands the loaded map over again for the newly shown month.
			calendarView.setUserData(data);
		}
	}

	@Override
	public boolean onItemLongClicked(int year, int month, int date,
			CellInfo info) {
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onItemClicked(int year, int month, int date, CellInfo info) {
		Context context = getActivity();

		// The time of day stays at now, so the title shows a time for today and a date for other
		// days.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, date);
		long dayDate = cal.getTime().getTime();
		long now = System.currentTimeMillis();
		CharSequence dateValue = DateUtils.formatSameDayTime(dayDate, now,
				DateFormat.SHORT, DateFormat.SHORT);
		List<TaskInfo> tasks = (List<TaskInfo>) info.getUserData();
		if (tasks == null) {
			Toast.makeText(context, R.string.no_task_today,
					Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			TaskListAdapter adapter = new TaskListAdapter(context, tasks,
					false);
			ListView listView = new ListView(context);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// The adapter serves as both the data source and the click handler for the dialog's
			// rows.
			listView.setOnItemClickListener(adapter);
			CharSequence titleValue = getString(R.string.date, dateValue);
			builder.setTitle(titleValue);
			listView.setAdapter(adapter);
			builder.setView(listView);
			builder.setNegativeButton(android.R.string.ok,null);
			builder.show();
		}
	}

	private static class ServiceCellRenderer extends DefaultCellRenderer {

		public ServiceCellRenderer(Resources res) {
			super(res);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void renderer(TextView cellView, CellInfo info) {
			// The default styling is applied first, then overridden with a background only for
			// cells that have tasks.
			super.renderer(cellView, info);
			List<TaskInfo> tasks = (List<TaskInfo>) info.getUserData();
			if (tasks != null) {
				int rank = CAL_COMPLETED;
				Calendar cal = Calendar.getInstance();
				// Midnight today; open tasks that begin before it count as overdue.
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				long beginOfDay = cal.getTimeInMillis();
				for (TaskInfo task : tasks) {
					// Tasks past the acknowledged status count as done and do not affect the rank.
					if (task.getStatus() > InternalProvider.STATUS_ACKNOWOLEDGE) {
						continue;
					}
					long beginTime = task.getBeginTime();
					// The first open task from before today sets overdue and stops the loop; for
					// example, on a day with one done task and one open task from yesterday, the
					// cell is overdue.
					if (beginOfDay > beginTime) {
						rank = CAL_OVERDUE;
						break;
					}
					// An open task from today or later marks the cell pending unless a later task
					// is overdue; with no open tasks the rank stays completed.
					rank = CAL_FUTURE;
				}
				switch (rank) {
				case CAL_COMPLETED:
					// Each rank has a separate background for today's cell.
					if (info.isToday()) {
						cellView.setBackgroundResource(R.drawable.bg_cal_cell_today_completed);
					} else {
						cellView.setBackgroundResource(R.drawable.bg_cal_cell_completed);
					}
					break;
				case CAL_FUTURE:
					if (info.isToday()) {
						cellView.setBackgroundResource(R.drawable.bg_cal_cell_today_pending);
					} else {
						cellView.setBackgroundResource(R.drawable.bg_cal_cell_pending);
					}
					break;
				case CAL_OVERDUE:
					if (info.isToday()) {
						cellView.setBackgroundResource(R.drawable.bg_cal_cell_today_warning);
					} else {
						cellView.setBackgroundResource(R.drawable.bg_cal_cell_warning);
					}
					break;
				}
			}
		}
	}
}
