/*
 * Adapts appraisal payment records to list rows. Each row shows the final pay with a ¥ sign, the
 * senior's name with the task content, and the week name with the service duration. Rows are
 * inflated once, and their three text views are kept in a ViewHolder tag for reuse.
 */
package com.selvezo.enurse.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selvezo.dsc.json.TaskInfo;
import com.selvezo.dsc.json.WorkerAppraisalPaymentInfo;
import com.selvezo.enurse.R;

import java.util.List;

public class PerformanceAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private List<WorkerAppraisalPaymentInfo> tasks;
	/**
	 * Holds a row's three text views, so getView looks them up only when it inflates a new row.
	 */
	private static class ViewHolder {
		public TextView pay;
		public TextView content;
		public TextView time;
	}

	public PerformanceAdapter(Context context, List<WorkerAppraisalPaymentInfo> list) {

		inflater = LayoutInflater.from(context);
		tasks = list;
	}

	@Override
	public int getCount() {

		return tasks.size();
	}

	@Override
	public WorkerAppraisalPaymentInfo getItem(int i) {

		return tasks.get(i);
	}

	@Override
	public long getItemId(int i) {

		return i;
	}

	@Override
	public View getView(int position, View convert, ViewGroup parent) {
		ViewHolder holder;
		View view;
		if (convert == null) {
			holder = new ViewHolder();
			view = inflater.inflate(R.layout.task_list_performance_item, null);
			holder.pay = (TextView) view.findViewById(R.id.tv_final_pay);
			holder.content = (TextView) view.findViewById(R.id.tv_content);
			holder.time = (TextView) view.findViewById(R.id.tv_time);
			view.setTag(holder);
		} else {
			view = convert;
			holder = (ViewHolder) view.getTag();
		}
		WorkerAppraisalPaymentInfo info = getItem(position);
		float pay = info.getFinalPay();
		// pay is stored in cents
		holder.pay.setText("¥" + format2(pay / 100));
		TaskInfo taskInfo = info.getTaskInfo();
		holder.content.setText(info.getSeniorName() + "-" + taskInfo.getContent());
		// The duration in whole minutes and seconds. For example, 90,000 ms gives 01分30秒 and an
		// hour and a half gives 90分00秒.
		long duration = taskInfo.getCheckoutTime() - taskInfo.getCheckinTime();
		holder.time.setText(info.getBusinessWeekName() + " 服务时长"
				+ String.format("%02d分%02d秒", duration / 60000, duration / 1000 % 60));
		return view;
	}

	/**
	 * Rounds to two decimals, using the default locale's decimal separator.
	 */
	private static String format2(double   value){
		return String.format("%.2f", value);
	}
}
