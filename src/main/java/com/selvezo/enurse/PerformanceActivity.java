/*
 * Lets a worker pick a year and month and fetches that month's appraisal payments for the stored
 * worker id. The query button turns the chosen month into a start and an end timestamp, shows a
 * progress dialog that cannot be cancelled and starts AppraisalPaymentTask. The task's
 * onPostExecute closes the dialog and then fills the list and total or shows a toast. The task and
 * dialog are kept in fields so that onDestroy can cancel and close them.
 */
package com.selvezo.enurse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.selvezo.common.util.Logger;
import com.selvezo.dsc.json.Response;
import com.selvezo.enurse.adapter.PerformanceAdapter;
import com.selvezo.enurse.util.Prefs;
import com.selvezo.enurse.util.Utils;
import com.selvezo.enurse.ws.Protocol;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PerformanceActivity extends Activity {

	private ProgressDialog dialog;

	private TextView tv_total;

	private PerformanceAdapter performanceAdapter;

	private ListView payListVw;//账单列表
	AppraisalPaymentTask task;

	/**
	 * Filled in onCreate with the current year at index 0 down to nine years earlier at index 9,
	 * so the spinner starts on the current year.
	 */
	String[] yearArray = new String[10];

	/**
	 * On query, the labels are turned back into numbers by dropping their last character, so each
	 * label must be the month number followed by exactly one character.
	 */
	String[] monthArray = { "1月", "2月", "3月", "4月", "5月", "6月", "7月", "8月", "9月",
			"10月", "11月", "12月" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_worker_pay);

		int curYear = Calendar.getInstance().get(Calendar.YEAR);
		for (int i = 9;i > -1;i--) {
			yearArray[i] = String.format("%d",curYear - i); 
		}
		
		final Spinner yearSpin = (Spinner) findViewById(R.id.p_year);
		ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, yearArray);
		yearSpin.setAdapter(yearAdapter);

		final Spinner monthSpin = (Spinner) findViewById(R.id.p_month);
		ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, monthArray);
		monthSpin.setAdapter(monthAdapter);
		
		// Calendar.MONTH counts from zero, so it matches the index into monthArray directly: March
		// gives 2, which selects the third label.
		int curMonth = Calendar.getInstance().get(Calendar.MONTH);
		Logger.d("Performance-->curMonth" + curMonth);
		if (curMonth < monthArray.length) {
			monthSpin.setSelection(curMonth);
		}
		payListVw = (ListView) findViewById(R.id.lv_worker_pay);
		tv_total = (TextView) findViewById(R.id.tv_total);

		Button queryButton = (Button) findViewById(R.id.p_query);
		
		queryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int year = Integer
						.parseInt(yearSpin.getSelectedItem().toString());
				String strMon = monthSpin.getSelectedItem().toString();
				// For the October label, dropping the last character leaves 10.
				int month = Integer.parseInt(strMon.substring(0, strMon.length() - 1));
				String monString;
				// Pads one-digit months to two digits so the text matches the MM field of the
				// pattern: month 3 becomes 03.
				if (month > 9) {
					monString = "" + month;
				} else {
					monString = "0" + month;
				}
				// The range starts one second after midnight on the first day of the month.
				String firstDateText = String.format("%d-%s-01 00:00:01", year,monString);
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				Date firstDate = null;
				try {
					firstDate = sdf.parse(firstDateText);
				} catch (ParseException e) {
					Log.e("error" ,e.getMessage());
				}

				Date lastDate = null;
				// If the start text fails to parse, nothing is queried and no message is shown.
				if (firstDate != null) {
					lastDate = Utils.getLastDayOfMonth(firstDate);
					SimpleDateFormat dayFormat = new SimpleDateFormat(
							"yyyy-MM-dd");
					// Only the day part of the date from getLastDayOfMonth is kept. Its time is
					// replaced by 23:59:59 so the range covers the whole last day.
					String lastDateText = String.format("%s 23:59:59",dayFormat.format(lastDate));
					try {
						lastDate = sdf.parse(lastDateText);
					} catch (ParseException e) {
						Log.e("error" ,e.getMessage());
					}
					if (dialog == null) {
						dialog = new ProgressDialog(PerformanceActivity.this);
						dialog.setMessage("正在查询本月绩效...");
						dialog.setIndeterminate(true);
						// The dialog cannot be cancelled; only onPostExecute (or onDestroy) dismisses it.
						dialog.setCancelable(false);
					}
					dialog.show();

					Prefs prefs = Prefs.getInstance(PerformanceActivity.this);
					// Falls back to 0 when no worker id has been stored by LoginActivity.
					int workerId = prefs.getInt("KEY_WORKER_ID", 0);
					task = new AppraisalPaymentTask(PerformanceActivity.this, firstDate.getTime(), lastDate.getTime(),workerId);
					task.execute();
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A query still running ends with the screen: its result touches no view, and its dialog
		// closes with the screen.
		if (task != null)
			task.cancel(true);
		if (dialog != null)
			dialog.dismiss();

	}

	@Override
	protected void onRestart() {
		super.onRestart();

	}

	/**
	 * Holds the range as epoch milliseconds taken from Date.getTime; doInBackground ignores its
	 * params and uses these fields instead.
	 */
	public class AppraisalPaymentTask
			extends
			AsyncTask<String, Integer, Response> {
		private long startTime;
		private long endTime;
		private int workerId;
		private Context context;

		public AppraisalPaymentTask(Context context, long startTime, long endTime,int workerId) {
			this.context = context;
			this.startTime = startTime;
			this.endTime = endTime;
			this.workerId = workerId;
		}

		@Override
		protected Response doInBackground(String... params) {
			return Protocol.getAppraisalPayment(context, startTime, endTime,workerId);
		}

		@Override
		protected void onPostExecute(Response result) {
			if (dialog != null)
				dialog.dismiss();

			// Codes other than 0 and 1 leave the screen as it was, apart from closing the dialog.
			switch (result.getCode()) {
			case 0:
				if (result.getWorkerAppraisalPaymentInfo().size() > 0) {
					performanceAdapter =
							new PerformanceAdapter(PerformanceActivity.this,
									result.getWorkerAppraisalPaymentInfo());
					payListVw.setAdapter(performanceAdapter);
					if (result.getAppraisalPayment() != 0) {
						tv_total.setVisibility(View.VISIBLE);
						// The payment is divided by 100 and shown with two decimals, so 12345
						// displays as ¥123.45; a zero total hides the line.
						tv_total.setText("本月绩效: ¥" + String.format("%.2f", result.getAppraisalPayment()/100.0f));
					} else {
						tv_total.setVisibility(View.GONE);
					}
				} else {
					Toast.makeText(context, "未找到绩效信息", Toast.LENGTH_LONG).show();
				}
				break;
			case 1:
				if (result.getError() != null) {
					Toast.makeText(context, result.getError(), Toast.LENGTH_SHORT).show();
				}
				break;
			}
			
		}
	}

}
