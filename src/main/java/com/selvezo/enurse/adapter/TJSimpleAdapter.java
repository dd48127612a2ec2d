package com.selvezo.enurse.adapter;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The payslip rows of WorkerPayActivity: each key of from goes to the view of the same index in
 * to.
 */
public class TJSimpleAdapter extends SimpleAdapter {

	public TJSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
			String[] from, int[] to) {
		super(context, data, resource, from, to);
	}
}
