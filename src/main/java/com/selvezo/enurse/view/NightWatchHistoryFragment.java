/*
 * Shows all of the user's night-watch records on a month calendar, grouped by the day each record
 * was created. The loader runs at start, on each "new_data" intent, whatever the isSwitched flag
 * is, and again after a loader reset. onLoadFinished rebuilds a day-keyed map and hands it to the
 * CalendarView. A tap on a day opens a dialog listing that day's records, or shows a toast when
 * the cell has none.
 */
package com.selvezo.enurse.view;

import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.selvezo.common.util.LoaderHack;
import com.selvezo.common.view.cal.CalendarListener;
import com.selvezo.common.view.cal.CalendarView;
import com.selvezo.common.view.cal.CellInfo;
import com.selvezo.dsc.json.NightWatchInfo;
import com.selvezo.enurse.R;
import com.selvezo.enurse.adapter.NightWatchAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class NightWatchHistoryFragment extends PagerFragment implements
		LoaderManager.LoaderCallbacks<List<NightWatchInfo>>, CalendarListener {

	private CalendarView calendarView;
	/**
	 * Records grouped by packed day key; null before the first load and after a reset, which
	 * onMonthChanged checks.
	 */
	private SparseArray<List<NightWatchInfo>> data;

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
	public Loader<List<NightWatchInfo>> onCreateLoader(int id, Bundle args) {
		Context context = getActivity();
		// A null selection leaves only the user filter, so cleared and uncleared records both
		// appear here.
		return new NightWatchLoader(context, null);
	}

	@Override
	public void onLoadFinished(Loader<List<NightWatchInfo>> loader,
			List<NightWatchInfo> nightWatches) {
		// Rebuilt from scratch on each load, so records removed from the database drop off the
		// calendar.
		data = new SparseArray<List<NightWatchInfo>>();
		Calendar cal = Calendar.getInstance();

		for (NightWatchInfo nightWatch : nightWatches) {

			cal.setTimeInMillis(nightWatch.getCreationTime());
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);
			// Year above bit 16, the zero-based month in bits 8 to 15, and the day in bits 0 to 7;
			// for example 5 March gives a low part of 2<<8|5 = 517. The day is at most 31 and the
			// month at most 11, so each day gets its own key.
			Integer date = (year << 16) | (month << 8) | day;

			List<NightWatchInfo> list = data.get(date);
			if (list == null) {
				list = new ArrayList<NightWatchInfo>();
				data.put(date, list);
			}
			list.add(nightWatch);
		}
		calendarView.setUserData(data);
		calendarView.refresh();
	}

	@Override
	public void onLoaderReset(Loader<List<NightWatchInfo>> loader) {
		data = null;
		// A reset does not leave the calendar empty; it immediately starts a fresh load.
		LoaderHack.initLoader(getLoaderManager(), 0, null, this).forceLoad();
	}

	@Override
	public void onMonthChanged(int year, int month) {
		if (data != null) {
			// Hands the same map over again for the newly shown month.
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

		// Only the date fields are set and the time of day stays at now, so formatSameDayTime
		// shows a time for today and a date for any other day.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month);
		cal.set(Calendar.DAY_OF_MONTH, date);
		long dayDate = cal.getTime().getTime();
		long now = System.currentTimeMillis();
		CharSequence dateValue = DateUtils.formatSameDayTime(dayDate, now,
				DateFormat.SHORT, DateFormat.SHORT);
		List<NightWatchInfo> nightWatches = (List<NightWatchInfo>) info
				.getUserData();
		// A cell with no user data has no records for that day.
		if (nightWatches == null) {
			Toast.makeText(context, R.string.no_night_watch_today,
					Toast.LENGTH_SHORT).show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			NightWatchAdapter adapter = new NightWatchAdapter(context,
					nightWatches);
			ListView listView = new ListView(context);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			CharSequence titleValue = getString(R.string.date, dateValue);
			builder.setTitle(titleValue);
			listView.setAdapter(adapter);
			builder.setView(listView);
			builder.setNegativeButton(android.R.string.ok,null);
			builder.show();
		}
	}
}
