/*
 * Settings and debug screen for beacon ranging. It reads five thresholds from Prefs into fields,
 * shows them in edit boxes, and on commit checks and saves them, then asks IBeaconPushService to
 * reload its config when the beacon switch is on. A shared observer feeds live ranging text and
 * error messages through the listener that onCreate registers and onDestroy removes. Another
 * button loads the current worker's beacon rows from the local database in a background task and
 * lists them in a dialog.
 */
package com.selvezo.enurse;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvezo.dsc.json.IBeaconEntity;
import com.selvezo.dsc.json.IBeaconInfo;
import com.selvezo.dsc.json.IbeaconConfig;
import com.selvezo.enurse.service.IBeaconPushService;
import com.selvezo.enurse.util.IBeaconDBUtils;
import com.selvezo.enurse.util.IBeaconDataObserver;
import com.selvezo.enurse.util.Prefs;
import com.radiusnetworks.ibeacon.IBeaconManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class IBeaconActivity extends Activity {

	/**
	 * Working copies of the thresholds; commit overwrites them from the edit boxes before any
	 * range check, so a rejected value stays here: entering 12 in the count box sets the field to
	 * 12 and fails, and a later commit with that box blank checks 12 again.
	 */
	private int preMinSize, preMaxDistance, preNearRoomDistance, preNearElderDistance;

	private float preServeMaxDistance;
	// Beacon的监听器
	private IBeaconDataObserver observer = IBeaconDataObserver.getInstance();

	/**
	 * Both callbacks post to the UI thread, so widgets are changed there whichever thread the
	 * observer calls from; onNearElderChange does nothing on this screen.
	 */
	private IBeaconDataObserver.BeaconListener listener = new IBeaconDataObserver.BeaconListener() {
		@Override
		public void refresh(final String string) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Appends, so the log grows for the life of the activity, with a blank line
					// after each entry.
					editText.append(string + "\n\n");
				}
			});
		}

		@Override
		public void respError(final String respError) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					errorMsg.setText(respError);
				}
			});
		}

		@Override
		public void onNearElderChange(String nearelder) {

		}
	};

	private EditText editText;
	private EditText minSize, maxDistance, serveMaxDistance, nearRoomDistance, nearElderDistance;
	private TextView errorMsg;
	private Button commitBtn, dataBtn;

	private Prefs preference;

	/**
	 * Keys shared by initData and the commit handler; the serve distance, check-in and check-out
	 * times, and worker id use literal keys instead.
	 */
	private static final String KEY_MIN_SIZE = "KEY_MIN_SIZE";
	private static final String KEY_MAX_DISTANCE = "KEY_MAX_DISTANCE";

	private static final String KEY_ROOM_DISTANCE = "KEY_ROOM_DISTANCE";
	private static final String KEY_ELDER_DISTANCE = "KEY_ELDER_DISTANCE";

	/**
	 * Built once in initData from the values stored at start; commit does not rebuild it.
	 */
	public IbeaconConfig mIbeaconConfig;
	public int lastMinor;
	public IBeaconEntity minIBeaconEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preference = Prefs.getInstance(this);

		setContentView(R.layout.activity_ranging);
		initData();
		// initData must run before initView, which copies the loaded fields into the edit boxes.
		initView();
		// 注册Beacon的监听器
		observer.register(listener);
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		preMinSize = preference.getInt(KEY_MIN_SIZE, 3);

		preMaxDistance = preference.getInt(KEY_MAX_DISTANCE, 8);

		preNearRoomDistance = preference.getInt(KEY_ROOM_DISTANCE, 5);
		preNearElderDistance = preference.getInt(KEY_ELDER_DISTANCE, 5);
		preServeMaxDistance = preference.getFloat("KEY_CONFIRM_SERVICE_MAX_DISTANCE", 0.6f);

		mIbeaconConfig = new IbeaconConfig(preMinSize, preMaxDistance,preNearRoomDistance, preNearElderDistance, preServeMaxDistance);
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		editText = (EditText) findViewById(R.id.ranging_text);
		minSize = (EditText) findViewById(R.id.min_size);
		maxDistance = (EditText) findViewById(R.id.max_distance);
		nearRoomDistance = (EditText) findViewById(R.id.near_room_distance);
		nearElderDistance = (EditText) findViewById(R.id.near_elder_distance);
		serveMaxDistance = (EditText) findViewById(R.id.serve_max_distance);
		errorMsg = (TextView) findViewById(R.id.error_text);
		commitBtn = (Button) findViewById(R.id.commit_btn);
		dataBtn = (Button) findViewById(R.id.data_btn);

		minSize.setText(preMinSize + "");
		maxDistance.setText(preMaxDistance + "");
		nearRoomDistance.setText(preNearRoomDistance + "");
		nearElderDistance.setText(preNearElderDistance + "");
		serveMaxDistance.setText(preServeMaxDistance + "");
		// When no time is stored, the 0 default is formatted as the epoch in the device's time
		// zone, and the id falls back to "0".
		TextView check_time = (TextView) findViewById(R.id.check_time);
		// 格式化时间输出
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// 获得签入签出时间
		check_time.setText("签入时间:" + sdf.format(new Date(preference.getCheckInTimeLong("KEY_CHECK_IN_TIME", 0L))) + "\n签出时间:"
				+ sdf.format(new Date(preference.getCheckOutTimeLong("KEY_CHECK_OUT_TIME", 0L))) + "\nid:"
				+ preference.getCheckIdString("KEY_CHECK_ID", "0"));

		// A blank field keeps its previous value. Text that is no number (such as "." or a value
		// too large for an int) shows a message, and nothing is saved.
		commitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 首先检查用户是否更改了阀值，如果更改就更新
				try {
					if (minSize.getText().toString().trim().length() != 0)
						preMinSize = Integer.parseInt(minSize.getText().toString().trim());
					if (maxDistance.getText().toString().trim().length() != 0)
						preMaxDistance = Integer.parseInt(maxDistance.getText().toString().trim());
					if (nearRoomDistance.getText().toString().trim().length() != 0)
						preNearRoomDistance = Integer.parseInt(nearRoomDistance.getText().toString().trim());
					if (nearElderDistance.getText().toString().trim().length() != 0)
						preNearElderDistance = Integer.parseInt(nearElderDistance.getText().toString().trim());
					if (serveMaxDistance.getText().toString().trim().length() != 0)
						preServeMaxDistance = Float.valueOf(serveMaxDistance.getText().toString().trim());
				} catch (NumberFormatException e) {
					Toast.makeText(IBeaconActivity.this, "注意阀值是否填写正确！", Toast.LENGTH_SHORT).show();
					return;
				}

				// Checks run in order and stop at the first failure, which clears only that box
				// and saves nothing: count 1 to 10, max distance 6 to 10, room and elder 0 to 6,
				// all inclusive. For example, count 5 with max distance 4 passes the first check,
				// fails the second, and empties the max distance box. The serve distance has no
				// range check here.
				if ((1 <= preMinSize && preMinSize <= 10)) {
					if ((6 <= preMaxDistance && preMaxDistance <= 10)) {

						if (preNearRoomDistance >= 0 && preNearRoomDistance <= 6) {
							if (preNearElderDistance >= 0 && preNearElderDistance <= 6) {
								// 将这些阀值存入到sp文件中
								preference.putInt(KEY_MIN_SIZE, preMinSize);
								preference.putInt(KEY_MAX_DISTANCE, preMaxDistance);
								preference.putInt(KEY_ROOM_DISTANCE, preNearRoomDistance);
								preference.putInt(KEY_ELDER_DISTANCE, preNearElderDistance);
								preference.putFloat("KEY_CONFIRM_SERVICE_MAX_DISTANCE", preServeMaxDistance);
								Toast.makeText(IBeaconActivity.this, "设置成功！", Toast.LENGTH_SHORT).show();
								// The action string tells the service to reread its config; with
								// the switch off (it defaults to on) the values are only saved.
								if (preference.getBoolean("ibeacon_switch", true)) {
									// 修改服务里面的配置参数
									// 启动Beacon后台服务
									Intent intent = new Intent(IBeaconActivity.this, IBeaconPushService.class);
									intent.setAction("com.selvezo.enurse.service.IBeaconPushService.CHANGE_CONFIG");
									startService(intent);
								}
							} else {
								Toast.makeText(IBeaconActivity.this, "注意靠近老人是否填写正确！", Toast.LENGTH_SHORT).show();
								nearElderDistance.setText("");
							}

						} else {
							Toast.makeText(IBeaconActivity.this, "注意靠近房间是否填写正确！", Toast.LENGTH_SHORT).show();
							nearRoomDistance.setText("");
						}
					} else {
						Toast.makeText(IBeaconActivity.this, "注意最远距离是否填写正确！", Toast.LENGTH_SHORT).show();
						maxDistance.setText("");
					}
				} else {
					Toast.makeText(IBeaconActivity.this, "注意最少次数是否填写正确！", Toast.LENGTH_SHORT).show();
					minSize.setText("");
				}

			}
		});

		dataBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int workerId = preference.getInt("KEY_WORKER_ID", 0);
				// 0 is the default when no worker id is stored and is taken to mean no login;
				// otherwise the query runs off the UI thread.
				if (workerId == 0) {
					Toast.makeText(IBeaconActivity.this, "workerId=0,请确认您是否登陆或网络连接是否正常！", Toast.LENGTH_SHORT).show();
				} else {
					BeaconDbData dbData = new BeaconDbData(IBeaconActivity.this, workerId);
					dbData.execute();
				}
			}
		});
	}

	/**
	 * Offers the Bluetooth settings when Bluetooth is off; a RuntimeException from the
	 * availability check is treated as no Bluetooth LE support, and the activity finishes once
	 * that dialog is dismissed.
	 */
	@TargetApi(17)
	private void verifyBluetooth() {
		try {
			if (!IBeaconManager.getInstanceForApplication(this).checkAvailability()) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Bluetooth not enabled");
				builder.setMessage("Want to go to the settings and enable bluetooth?");
				builder.setPositiveButton("Go to settings", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivityForResult(new Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS), 0);
					}
				});
				builder.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			} else {
				Toast.makeText(getApplicationContext(), "Device supported!", Toast.LENGTH_SHORT).show();

			}
		} catch (RuntimeException e) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Bluetooth LE not available");
			builder.setMessage("Sorry, this device does not support Bluetooth LE.");
			builder.setPositiveButton(android.R.string.ok, null);
			builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					dialog.dismiss();
					IBeaconActivity.this.finish();
				}
			});
			builder.show();
		}

	}

	@Override
	protected void onDestroy() {
		// Unregistering stops the shared observer from calling into this destroyed activity's
		// views.
		super.onDestroy(); 
		// 注销Beacon的监听器
		observer.unRegister(listener);
	}


	/**
	 * The worker id is fixed at construction, so execute() needs no parameters; the query runs in
	 * doInBackground, and the dialog is built in onPostExecute on the UI thread.
	 */
	private class BeaconDbData extends AsyncTask<Integer, Integer, List<IBeaconInfo>> {
		int workerId;
		Context context;

		public BeaconDbData(Context context, int workerId) {
			this.context = context;
			this.workerId = workerId;
		}

		@Override
		protected List<IBeaconInfo> doInBackground(Integer... params) {
			IBeaconDBUtils operations = new IBeaconDBUtils(context);
			return operations.queryAllByWorkerId(workerId);
		}

		@Override
		protected void onPostExecute(List<IBeaconInfo> result) {
			super.onPostExecute(result);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// The title carries the row count; with rows, each one becomes a line in a list,
			// otherwise a padded text view shows a message instead. With 3 rows, for example, the
			// title shows 3 and the list has three lines.
			builder.setTitle("本地数据" + result.size() + "条");
			ListView lv = new ListView(context);
			TextView tv = new TextView(context);
			tv.setPadding(20, 20, 20, 20);
			if (result.size() > 0) {
				List<String> beaconLines = new ArrayList<String>();
				for (IBeaconInfo info : result) {
					beaconLines.add("workerId:" + info.getWorkerId() + " majorId:" + info.getMajor() + " minorId:"
							+ info.getMinor() + " state:" + info.getState() + " distance:" + info.getDistance());
				}
				ArrayAdapter adapter = new ArrayAdapter(context,
						R.layout.item_beacon_db, R.id.db_tv_msg, beaconLines);
				lv.setAdapter(adapter);
				builder.setView(lv);
			} else {
				tv.setText("手机数据库没有数据");
				builder.setView(tv);
			}
			builder.setNegativeButton("确定", null);
			builder.show();
		}

	}
}
