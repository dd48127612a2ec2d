/*
 * Adapts night-watch records to rows showing the senior's photo, name and creation time. Each row
 * is a NightWatchView that inflates its layout into itself. getView builds a new one for an empty
 * slot, and for a recycled one it casts it back and calls setItem to refill it. One Cache instance
 * is shared by all rows.
 */
package com.selvezo.enurse.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvezo.dsc.json.NightWatchInfo;
import com.selvezo.dsc.json.SeniorInfo;
import com.selvezo.enurse.R;
import com.selvezo.enurse.util.Cache;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

public class NightWatchAdapter extends BaseAdapter {

	private Context context;

	private List<NightWatchInfo> nightWatches;

	private Cache cache;

	public NightWatchAdapter(Context context) {
		this(context, new ArrayList<NightWatchInfo>());
	}

	public NightWatchAdapter(Context context, List<NightWatchInfo> nightWatches) {
		this.context = context;
		this.nightWatches = nightWatches;
		cache = new Cache();
	}

	/**
	 * Replaces the list reference rather than copying it, then redraws.
	 */
	public void setData(List<NightWatchInfo> data) {
		nightWatches = data;
		notifyDataSetChanged();
	}

	/**
	 * Empties the current list in place, and that is the caller's own list when it came from the
	 * constructor or setData.
	 */
	public void clear() {
		nightWatches.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return nightWatches.size();
	}

	@Override
	public Object getItem(int position) {
		return nightWatches.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NightWatchInfo nightWatch = nightWatches.get(position);
		NightWatchView nightWatchView;
		if (null == convertView) {
			nightWatchView = new NightWatchView(context, nightWatch, cache);
		} else {
			nightWatchView = (NightWatchView) convertView;
			nightWatchView.setItem(nightWatch, cache);
		}
		return nightWatchView;
	}

	private static class NightWatchView extends LinearLayout {

		private ImageView iconView;

		private TextView nameText, timeText;

		public NightWatchView(Context context) {
			super(context);
			View v = View.inflate(context, R.layout.night_watch_item, this);
			iconView = (ImageView) v.findViewById(R.id.i_senior);
			nameText = (TextView) v.findViewById(R.id.t_name);
			timeText = (TextView) v.findViewById(R.id.t_time);
		}

		public NightWatchView(Context context, NightWatchInfo nightWatch, Cache cache) {
			this(context);
			setItem(nightWatch, cache);
		}

		/**
		 * Called both from the constructor and for recycled rows; final keeps a subclass from
		 * changing what runs during construction.
		 */
		public final void setItem(NightWatchInfo nightWatch, Cache cache) {
			Context context = getContext();
			SeniorInfo senior = nightWatch.getSenior();
			String gender = senior.getGender();
			// If no cached image is found, the male drawable is used for M in either case and the
			// female drawable for anything else.
			Bitmap bitmap = cache.loadImage(context, "senior_" + senior.getSeniorId() + ".png");
			if (null == bitmap) {
				if ("M".equalsIgnoreCase(gender)) {
					iconView.setImageResource(R.drawable.elderly_male);
				} else {
					iconView.setImageResource(R.drawable.elderly_female);
				}
			} else {
				iconView.setImageBitmap(bitmap);
			}
			nameText.setText(senior.getDisplayName());
			// Shows only the short time when the record is from today, and otherwise the short
			// date.
			CharSequence time = DateUtils.formatSameDayTime(nightWatch.getCreationTime(),
					System.currentTimeMillis(), DateFormat.SHORT, DateFormat.SHORT);
			timeText.setText(time);
		}

	}
}
