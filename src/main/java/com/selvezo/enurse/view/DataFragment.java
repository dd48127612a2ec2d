/*
 * Runs one round of health measurement for a senior: it identifies the senior, lets the nurse
 * confirm, collects readings and submits them. The senior is found from an NFC tag scan, a
 * nearby-beacon change, or a stored near-elder id, and is looked up first in the local database
 * and then on the server. Readings are typed in or arrive from a Bluetooth device through BtUtils,
 * which posts messages to this fragment's Handler. Every step reads and writes the shared
 * HealthBundle `data`, and the screen moves from prompt to confirm, then data entry, then
 * complete. The step buttons follow a fixed order: connect, start, stop, submit.
 */
package com.selvezo.enurse.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selvezo.common.util.Logger;
import com.selvezo.dsc.json.HealthBundle;
import com.selvezo.dsc.json.Response;
import com.selvezo.dsc.json.SeniorInfo;
import com.selvezo.dsc.json.TagInfo;
import com.selvezo.enurse.App;
import com.selvezo.enurse.DeviceListActivity;
import com.selvezo.enurse.MainActivity;
import com.selvezo.enurse.R;
import com.selvezo.enurse.alarm.Alarm;
import com.selvezo.enurse.listener.TextChangeWatcher;
import com.selvezo.enurse.receiver.WatchDogReceiver;
import com.selvezo.enurse.util.BtUtils;
import com.selvezo.enurse.util.DbUtils;
import com.selvezo.enurse.util.IBeaconDataObserver;
import com.selvezo.enurse.util.NfcUtils;
import com.selvezo.enurse.util.Prefs;
import com.selvezo.enurse.ws.Protocol;

import java.util.List;
import java.util.Locale;

public class DataFragment extends PagerFragment implements View.OnClickListener,
		Handler.Callback {

	/**
	 * Request codes for startActivityForResult; onActivityResult tells the device picker and the
	 * Bluetooth-enable prompt apart by these values.
	 */
	private static final int REQUEST_CONNECT_DEVICE = 3;
	private static final int REQUEST_ENABLE_BT = 4;

	private View buttonsView;
	private View healthDataView;
	private View completeView;
	private View confirmView;
	private TextView messageText;
	private Button requestSenior;
	private SeniorView seniorView;

	private EditText hbEdit;
	private EditText boEdit;
	private EditText spEdit;
	private EditText dpEdit;
	private EditText btEdit;
	private EditText bgEdit;
	private EditText pgEdit;
	private EditText ccEdit;
	private EditText wtEdit;

	private Button startConnBtn;
	private Button startMeasureBtn;
	private Button stopMeasureBtn;
	private Button submitBtn;
	private Button confirmBtn;
	/**
	 * Holds the five step buttons that showButton switches between; the cancel button is not
	 * included, so it keeps its own visibility.
	 */
	private Button[] buttons;

	private NfcAdapter nfcAdapter;
	/**
	 * The Handler is created when the fragment is constructed and uses the fragment itself as its
	 * callback, so messages posted by BtUtils are handled in handleMessage on that thread.
	 */
	private Handler handler = new Handler(this);
	private BtUtils btUtils = new BtUtils(handler);
	private ProgressDialog dialog;

	/**
	 * Carries the tag number, senior id and every reading between the lookup, measurement and
	 * submit steps; it is cleared only after a successful submit.
	 */
	public HealthBundle data = new HealthBundle();
	

	private IBeaconDataObserver observer = IBeaconDataObserver.getInstance();
	private IBeaconDataObserver.BeaconListener listener = new IBeaconDataObserver.BeaconListener() {
		@Override
		public void refresh(String result) {}
		@Override
		public void respError(String message) {}
		// An id of "0" or an empty id means no beacon is near, so it is ignored; any other id
		// starts a senior lookup using the application context.
		@Override
		public void onNearElderChange(String beaconId) {
			if(beaconId.equals("0")||beaconId.equals("")) {
				return;
			}else {
				data.setTagNo(beaconId);
				new LoadSeniorTask(App.getCtx()).execute(new String[] { beaconId });
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The adapter is null on devices without NFC, and the NFC calls in onResume and onPause
		// are skipped in that case.
		nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
		if (nfcAdapter == null) {
		}

		Logger.v("DataFragment.onCreate()");
	}
	
	@Override
	public void onResume() {
		super.onResume();

		Activity context = getActivity();
		// Foreground dispatch sends tech-discovered tag intents to MainActivity as a single-top
		// intent while this fragment is resumed. The matching disable call in onPause must come
		// before super.onPause.
		if (nfcAdapter != null) {
			Intent intent = new Intent(context, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			PendingIntent pi = PendingIntent.getActivity(context, 0, intent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			IntentFilter filter = new IntentFilter(
					NfcAdapter.ACTION_TECH_DISCOVERED);
			IntentFilter[] filters = new IntentFilter[] { filter };
			nfcAdapter.enableForegroundDispatch(context, pi, filters, null);
		}
		
		// Registering here and unregistering only in onDestroy means beacon changes still start
		// lookups while the fragment is paused.
		observer.register(listener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		observer.unRegister(listener);
	}

	@Override
	public void onPause() {
		Activity context = getActivity();
		Prefs prefs = Prefs.getInstance(context);
		if (prefs.getBoolean("use_bluetooth", false)) {
			btUtils.stop();
		}

		if (nfcAdapter != null) {
			nfcAdapter.disableForegroundDispatch(context);
		}

		// The connecting dialog is dismissed so that it does not outlive the paused screen; the
		// instance is kept and reused by the next connection.
		if (dialog != null) {
			dialog.dismiss();
		}

		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.data, container, false);

		buttonsView = view.findViewById(R.id.v_buttons);
		healthDataView = view.findViewById(R.id.v_data);
		completeView = view.findViewById(R.id.v_complete);
		confirmView = view.findViewById(R.id.v_confirm);

		messageText = (TextView) view.findViewById(R.id.t_message);
		requestSenior = (Button) view.findViewById(R.id.btn_request_senior);
		requestSenior.setOnClickListener(this);

		seniorView = (SeniorView) view.findViewById(R.id.v_senior);

		completeView.setOnClickListener(this);

		Context context = getActivity();
		Typeface ledFace = Typeface.createFromAsset(context.getAssets(),
				"fonts/LED.ttf");
		hbEdit = (EditText) view.findViewById(R.id.edit_hb);
		boEdit = (EditText) view.findViewById(R.id.edit_bo);
		spEdit = (EditText) view.findViewById(R.id.edit_sp);
		dpEdit = (EditText) view.findViewById(R.id.edit_dp);
		btEdit = (EditText) view.findViewById(R.id.edit_bt);
		bgEdit = (EditText) view.findViewById(R.id.edit_bg);
		pgEdit = (EditText) view.findViewById(R.id.edit_pg);
		ccEdit = (EditText) view.findViewById(R.id.edit_cc);
		wtEdit = (EditText) view.findViewById(R.id.edit_wt);

		hbEdit.setTypeface(ledFace);
		boEdit.setTypeface(ledFace);
		spEdit.setTypeface(ledFace);
		dpEdit.setTypeface(ledFace);
		btEdit.setTypeface(ledFace);
		bgEdit.setTypeface(ledFace);
		pgEdit.setTypeface(ledFace);
		ccEdit.setTypeface(ledFace);
		wtEdit.setTypeface(ledFace);

		hbEdit.addTextChangedListener(new TextChangeWatcher(context, hbEdit));
		boEdit.addTextChangedListener(new TextChangeWatcher(context, boEdit));
		spEdit.addTextChangedListener(new TextChangeWatcher(context, spEdit));
		dpEdit.addTextChangedListener(new TextChangeWatcher(context, dpEdit));
		btEdit.addTextChangedListener(new TextChangeWatcher(context, btEdit));
		bgEdit.addTextChangedListener(new TextChangeWatcher(context, bgEdit));
		pgEdit.addTextChangedListener(new TextChangeWatcher(context, pgEdit));
		ccEdit.addTextChangedListener(new TextChangeWatcher(context, ccEdit));
		wtEdit.addTextChangedListener(new TextChangeWatcher(context, wtEdit));

		startConnBtn = (Button) view.findViewById(R.id.btn_start_conn);
		startMeasureBtn = (Button) view.findViewById(R.id.btn_start_measure);
		stopMeasureBtn = (Button) view.findViewById(R.id.btn_stop_measure);
		submitBtn = (Button) view.findViewById(R.id.btn_submit_data);
		confirmBtn = (Button) view.findViewById(R.id.btn_confirm);
		Button cancelBtn = (Button) view.findViewById(R.id.btn_cancel);

		startConnBtn.setOnClickListener(this);
		startMeasureBtn.setOnClickListener(this);
		stopMeasureBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);
		confirmBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		// When Bluetooth is enabled in settings but the device has no adapter, the data area is
		// hidden and the prompt and request button are shown instead.
		if (Prefs.getInstance(getActivity())
				.getBoolean("use_bluetooth", false)) {
			if (!btUtils.isBtAvailable()) {
				healthDataView.setVisibility(View.GONE);
				messageText.setVisibility(View.VISIBLE);
				messageText.setText(R.string.bt_unavailable);
				requestSenior.setVisibility(View.VISIBLE);
			}
		}

		buttons = new Button[] { startConnBtn, startMeasureBtn, stopMeasureBtn,
				submitBtn, confirmBtn };
		return view;
	}

	@Override
	public void onDataChanged(Intent intent, boolean top) {
		String action = intent.getAction();
		if (top && NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
			Context context = getActivity();
			String tagNo = NfcUtils.getTagNo(intent);
			if (tagNo == null) {
				Toast.makeText(context, R.string.not_read_card,
						Toast.LENGTH_LONG).show();
			} else {
				data.setTagNo(tagNo);
				Logger.v("setTagNo:", tagNo);
				new LoadSeniorTask(context).execute(new String[] { tagNo });
			}
		}
	}

	/**
	 * Starts the same lookup as an NFC scan for a tag number supplied by the caller, after storing
	 * that number in the bundle.
	 */
	public void loadSenior(Context context,String tagNo) {
		data.setTagNo(tagNo);
		Logger.v("setTagNo:", tagNo);
		new LoadSeniorTask(context).execute(new String[] { tagNo });
	}

	/**
	 * Resolves a tag number to a senior off the main thread and then moves the screen to the
	 * confirm step. networkError separates an unreachable server from a tag the server does not
	 * know, because both give a null result.
	 */
	public class LoadSeniorTask extends AsyncTask<String, Boolean, SeniorInfo> {

		private Context context;
		private boolean networkError;

		public LoadSeniorTask(Context context) {
			this.context = context;
		}

		@Override
		protected SeniorInfo doInBackground(String... params) {
			String tagNo = params[0];
			// The local database is tried first. The server is asked only when nothing is found
			// locally, and a server hit is cached together with its tags so later scans of the
			// same tag stay local.
			SeniorInfo senior = DbUtils.getSeniorByTag(context, tagNo);
			if (senior == null) {
				Response resp = Protocol.getSeniorByTag(context, tagNo);
				// A code of -1 marks a network failure. Only code 0 carries a senior; any other
				// code falls through and leaves senior null.
				if (resp.getCode() == -1) {
					networkError = true;
				} else if (resp.getCode() == 0) {
					List<SeniorInfo> seniors = resp.getSeniors();
					senior = seniors.get(0);
					ContentResolver cr = context.getContentResolver();
					DbUtils.saveSenior(cr, senior);

					List<TagInfo> tags = resp.getTags();
					for (TagInfo tag : tags) {
						DbUtils.saveTag(cr, tag);
					}
				}
			}
			return senior;
		}

		@Override
		protected void onPostExecute(SeniorInfo senior) {
			if (senior != null) {
				messageText.setVisibility(View.GONE);
				requestSenior.setVisibility(View.GONE);
				confirmView.setVisibility(View.VISIBLE);
				seniorView.setSenior(senior);
				data.setSeniorId(senior.getSeniorId());
			} else {
				// A tag that no lookup can resolve, without a network error, is told in a toast
				// and leaves the rest of the screen as it is.
				if (!networkError) {
					Toast.makeText(context, context.getString(R.string.tag_not_found, data.getTagNo()),
							Toast.LENGTH_LONG).show();
					return;
				}else {
					data.setSeniorId(0);
					String message = context.getString(R.string.not_read_senior,data.getTagNo());
					messageText.setText(message);
				}
			}
			// Only these five readings are zeroed before a new senior; bg, pg, cc and wt keep
			// whatever they held.
			data.setDp(0);
			data.setSp(0);
			data.setBo(0);
			data.setBt(0);
			data.setHb(0);
			refreshView();

			completeView.setVisibility(View.GONE);
			healthDataView.setVisibility(View.GONE);
			buttonsView.setVisibility(View.VISIBLE);
			showButton(confirmBtn);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_request_senior:
			// Reads the near-elder id saved in preferences, with "0" as the default. The same
			// "0"-or-empty rule as the beacon listener applies.
			String newBeaconId = Prefs.getInstance(getActivity()).getNearElderString("KEY_NEAR_ELDER_ID", "0");

			if(newBeaconId.equals("0")||newBeaconId.isEmpty()) {
				return;
			}else {
				data.setTagNo(newBeaconId);
				new LoadSeniorTask(App.getCtx()).execute(new String[] { newBeaconId });
			}
			break;
		// Tapping the completion view returns to the swipe-card prompt for the next senior.
		case R.id.v_complete:
			completeView.setVisibility(View.GONE);
			confirmView.setVisibility(View.GONE);
			healthDataView.setVisibility(View.GONE);
			buttonsView.setVisibility(View.GONE);
			messageText.setVisibility(View.VISIBLE);
			messageText.setText(R.string.swipe_card);
			requestSenior.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_cancel:
			// Cancel also stops any Bluetooth session before returning to the swipe-card prompt,
			// but it leaves the bundle's values as they are.
			btUtils.stop();
			confirmView.setVisibility(View.GONE);
			healthDataView.setVisibility(View.GONE);
			completeView.setVisibility(View.GONE);
			buttonsView.setVisibility(View.GONE);
			messageText.setVisibility(View.VISIBLE);
			messageText.setText(R.string.swipe_card);
			requestSenior.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_start_conn:
			Logger.v("btn_start_conn");
			// If Bluetooth is off, the system enable prompt runs first, and connectDevice follows
			// only when onActivityResult reports RESULT_OK.
			if (!btUtils.isBtEnabled()) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			} else {
				connectDevice();
			}
			break;
		case R.id.btn_stop_measure:
			Logger.v("btn_stop_measure");
			// Stopping a measurement moves on to submit, and starting one moves on to stop, which
			// keeps the connect, start, stop, submit order.
			btUtils.measure(false);
			showButton(submitBtn);
			break;
		case R.id.btn_start_measure:
			Logger.v("btn_start_measure");
			btUtils.measure(true);
			showButton(stopMeasureBtn);
			break;
		case R.id.btn_submit_data:
			submitBtnClicked();
			break;
		case R.id.btn_confirm:
			confirmView.setVisibility(View.GONE);
			messageText.setVisibility(View.GONE);
			requestSenior.setVisibility(View.GONE);
			healthDataView.setVisibility(View.VISIBLE);
			buttonsView.setVisibility(View.VISIBLE);

			// With Bluetooth in use the flow begins at the connect button. Otherwise submit is
			// shown at once and readings are typed in by hand.
			if (Prefs
					.getInstance(getActivity())
					.getBoolean("use_bluetooth", false)) {
				startConnBtn.setEnabled(true);
				showButton(startConnBtn);
			} else {
				showButton(submitBtn);
			}
			
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CONNECT_DEVICE:
			// A cancelled picker does nothing, so the connect button stays available for another
			// try.
			if (resultCode == Activity.RESULT_OK) {
				if (dialog == null) {
					dialog = new ProgressDialog(getActivity());
					dialog.setMessage(getString(R.string.connecting));
					dialog.setIndeterminate(true);
					dialog.setCancelable(false);
				}
				dialog.show();

				Bundle bundle = data.getExtras();
				// The picker returns the device address under the "device_name" extra, and that
				// value is what connect receives.
				String address = bundle.getString("device_name");
				startConnBtn.setEnabled(true);
				btUtils.connect(address);
			}
			break;
		case REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				connectDevice();
			}
			break;
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// msg.what selects the event. For a reading, obj is the type key that updateDataView
		// matches and arg1 is the value.
		switch (msg.what) {
		case 3: // measured value
			String type = msg.obj.toString();
			int value = msg.arg1;
			updateDataView(type, value);
			break;
		case 1: // connected
			if (dialog != null) {
				dialog.dismiss();
			}
			Prefs prefs = Prefs.getInstance(getActivity());
			// Saving the connected address lets connectDevice reconnect to it next time without
			// the picker when remember_bt is set.
			prefs.putString("bt_mac", msg.obj.toString());
			showButton(startMeasureBtn);
			break;
		case 2: // connection failed
			if (dialog != null) {
				dialog.dismiss();
			}
			Toast.makeText(getActivity(), R.string.bt_conn_failed,
					Toast.LENGTH_LONG).show();
			// After a failed connection the flow jumps to submit, so readings can still be typed
			// in and sent.
			showButton(submitBtn);
			break;
		}
		return true;
	}

	/**
	 * Connects straight to the stored address only when remember_bt is set and BtUtils accepts
	 * that address as the preferred device. Otherwise the picker opens, and its result comes back
	 * through onActivityResult.
	 */
	private void connectDevice() {
		Activity activity = getActivity();
		Prefs prefs = Prefs.getInstance(activity);
		String btAddr = prefs.getString("bt_mac", null);
		boolean rememberBt = prefs.getBoolean("remember_bt", false);
		if (rememberBt && btUtils.isPreferredDevice(btAddr)) {
			if (dialog == null) {
				dialog = new ProgressDialog(activity);
				dialog.setMessage(getString(R.string.connecting));
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
			}
			dialog.show();
			// The connect button stays disabled while this direct connection runs, so it cannot be
			// started twice.
			startConnBtn.setEnabled(false);
			btUtils.connect(btAddr);
		} else {
			Intent intent = new Intent(getActivity(), DeviceListActivity.class);
			startActivityForResult(intent, REQUEST_CONNECT_DEVICE);
		}
	}

	/**
	 * Keys it does not recognise leave the bundle unchanged, but the fields are still redrawn from
	 * the bundle.
	 */
	private void updateDataView(String type, int value) {
		if ("hb".equals(type)) {
			data.setHb(value);
		} else if ("bo".equals(type)) {
			data.setBo(value);
		} else if ("dp".equals(type)) {
			data.setDp(value);
		} else if ("sp".equals(type)) {
			data.setSp(value);
		} else if ("bt".equals(type)) {
			data.setBt(value);
		} else if ("bg".equals(type)) {
			data.setBg(value);
		} else if ("pg".equals(type)) {
			data.setPg(value);
		} else if ("cc".equals(type)) {
			data.setCc(value);
		} else if ("wt".equals(type)) {
			data.setWt(value);
		}

		refreshView();
	}

	/**
	 * Copies the bundle into the fields, and a value of 0 shows as an empty field rather than "0".
	 * Because of this, submitBtnClicked reads an empty field back as 0.
	 */
	private void refreshView() {
		int hb = data.getHb();
		if (hb == 0) {
			hbEdit.setText(null);
		} else {
			hbEdit.setText(String.valueOf(hb));
		}

		int bo = data.getBo();
		if (bo == 0) {
			boEdit.setText(null);
		} else {
			boEdit.setText(String.valueOf(bo));
		}

		int sp = data.getSp();
		if (sp == 0) {
			spEdit.setText(null);
		} else {
			spEdit.setText(String.valueOf(sp));
		}

		int dp = data.getDp();
		if (dp == 0) {
			dpEdit.setText(null);
		} else {
			dpEdit.setText(String.valueOf(dp));
		}

		int bt = data.getBt();
		if (bt == 0) {
			btEdit.setText(null);
		} else {
			// Stored in tenths, so 365 shows as "36.5" (with a point in every locale); the inverse
			// of the parsing in submitBtnClicked.
			btEdit.setText(String.format(Locale.US, "%.1f", bt / 10f));
		}

		int bg = data.getBg();
		if (bg == 0) {
			bgEdit.setText(null);
		} else {
			// Blood glucose and the pg value are also stored in tenths, so 72 shows as "7.2".
			bgEdit.setText(String.format(Locale.US, "%.1f", bg / 10f));
		}

		int pg = data.getPg();
		if (pg == 0) {
			pgEdit.setText(null);
		} else {
			pgEdit.setText(String.format(Locale.US, "%.1f", pg / 10f));
		}

		int cc = data.getCc();
		if (cc == 0) {
			ccEdit.setText(null);
		} else {
			ccEdit.setText(String.valueOf(cc));
		}

		int wt = data.getWt();
		if (wt == 0) {
			wtEdit.setText(null);
		} else {
			wtEdit.setText(String.valueOf(wt));
		}
	}

	/**
	 * Shows exactly the one given button from the step array and hides the other four.
	 */
	private void showButton(final Button btn) {
		for (Button button : buttons) {
			button.setVisibility(btn == button ? View.VISIBLE : View.GONE);
		}
	}

	private void submitBtnClicked() {
		Logger.v("btn_submit_data");

		String hb = hbEdit.getText().toString();
		String bo = boEdit.getText().toString();
		String sp = spEdit.getText().toString();
		String dp = dpEdit.getText().toString();
		String bt = btEdit.getText().toString();
		String bg = bgEdit.getText().toString();
		String pg = pgEdit.getText().toString();
		String cc = ccEdit.getText().toString();
		String wt = wtEdit.getText().toString();

		// An empty field becomes 0, which the bundle treats as "not measured".
		if (!TextUtils.isEmpty(hb)) {
			data.setHb(Integer.parseInt(hb));
		} else {
			data.setHb(0);
		}
		if (!TextUtils.isEmpty(bo)) {
			data.setBo(Integer.parseInt(bo));
		} else {
			data.setBo(0);
		}
		if (!TextUtils.isEmpty(sp)) {
			data.setSp(Integer.parseInt(sp));
		} else {
			data.setSp(0);
		}
		if (!TextUtils.isEmpty(dp)) {
			data.setDp(Integer.parseInt(dp));
		} else {
			data.setDp(0);
		}
		if (!TextUtils.isEmpty(bt)) {
			// Decimal fields are stored in tenths and the cast drops any extra digit. For example
			// "36.5" becomes 365 and "36.57" becomes 365.
			data.setBt((int) (Double.parseDouble(bt) * 10));
		} else {
			data.setBt(0);
		}
		if (!TextUtils.isEmpty(bg)) {
			data.setBg((int) (Double.parseDouble(bg) * 10));
		} else {
			data.setBg(0);
		}
		if (!TextUtils.isEmpty(pg)) {
			data.setPg((int) (Double.parseDouble(pg) * 10));
		} else {
			data.setPg(0);
		}
		if (!TextUtils.isEmpty(cc)) {
			data.setCc(Integer.parseInt(cc));
		} else {
			data.setCc(0);
		}
		if (!TextUtils.isEmpty(wt)) {
			data.setWt(Integer.parseInt(wt));
		} else {
			data.setWt(0);
		}

		// The else-if chain stops at the first invalid field, so only that field gets focus even
		// when several are wrong.
		boolean hasError = false;
		if (!data.isValidData("hb")) {
			hbEdit.requestFocus();
			hasError = true;
		} else if (!data.isValidData("bo")) {
			boEdit.requestFocus();
			hasError = true;
		} else if (!data.isValidData("sp")) {
			spEdit.requestFocus();
			hasError = true;
		} else if (!data.isValidData("dp")) {
			dpEdit.requestFocus();
			hasError = true;
		} else if (!data.isValidData("bt")) {
			btEdit.requestFocus();
			hasError = true;
		}  else if (!data.isValidData("bg")) {
			bgEdit.requestFocus();
			hasError = true;
		} else if (!data.isValidData("pg")) {
			pgEdit.requestFocus();
			hasError = true;
		} else if (!data.isValidData("cc")) {
			ccEdit.requestFocus();
			hasError = true;
		} else if (!data.isValidData("wt")) {
			wtEdit.requestFocus();
			hasError = true;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// An empty bundle is reported before any invalid value. Submission is only offered when
		// there is data and every checked field passed.
		if (!data.hasData()) {
			builder.setTitle(R.string.title_error);
			builder.setMessage(R.string.empty_health_data);
			builder.setNegativeButton(android.R.string.ok, null);
		} else if (hasError) {
			builder.setTitle(R.string.title_error);
			builder.setMessage(R.string.invalid_health_data);
			builder.setNegativeButton(android.R.string.ok, null);
		} else {
			builder.setTitle(R.string.confirm);
			builder.setMessage(R.string.confirm_submit);
			builder.setNegativeButton(android.R.string.cancel, null);
			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new SubmitTask(getActivity()).execute();
						}
					});
		}
		builder.show();
	}

	/**
	 * Saves the bundle locally and then uploads. The result is -1 when the local save fails, 1
	 * when the upload fails, and 0 on success.
	 */
	private class SubmitTask extends AsyncTask<String, Boolean, Integer> {

		private Context context;

		public SubmitTask(Context context) {
			this.context = context;
		}

		@Override
		protected Integer doInBackground(String... params) {

			int result = 0;
			ContentResolver cr = context.getContentResolver();
			int code = DbUtils.saveHealthData(cr, data);
			if (code == -1) {
				result = -1;
			} else {
				// The upload runs only after a successful local save. If it fails, the record
				// stays saved locally and the task reports result 1.
				if (!Protocol.uploadData(context)) {
					result = 1;
					Prefs prefs = Prefs.getInstance(context);
					// In night-watch mode a failed upload also schedules the watchdog broadcast to
					// fire after 20000 ms, which is 20 seconds.
					if (prefs.getAppMode() == Prefs.NIGHT_WATCH) {
						Alarm.scheduleWakeupAlarm(context,
								"com.selvezo.enurse.receiver.CHECK_CONNECT",
								WatchDogReceiver.class, 20000L);
					}
				}
			}
			return result;
		}

		@Override
		protected void onPreExecute() {

			// Submit is disabled while the task runs so the same data is not saved twice. Every
			// result path in onPostExecute enables it again.
			submitBtn.setEnabled(false);
		}

		@Override
		protected void onPostExecute(Integer result) {
			switch (result) {
			case -1:
				Toast.makeText(context, R.string.empty_health_data,
						Toast.LENGTH_LONG).show();
				submitBtn.setEnabled(true);
				break;
			case 1:
				Toast.makeText(context, "上传失败,请稍后重试！",
						Toast.LENGTH_SHORT).show();
				submitBtn.setEnabled(true);
				break;
			default:
				// After a successful submit the whole bundle is cleared, including the tag and
				// senior, so the next round must identify a senior again.
				data.setHb(0);
				data.setBo(0);
				data.setSp(0);
				data.setDp(0);
				data.setBt(0);
				data.setBg(0);
				data.setPg(0);
				data.setCc(0);
				data.setWt(0);
				data.setTagNo(null);
				data.setSeniorId(0);

				healthDataView.setVisibility(View.GONE);
				buttonsView.setVisibility(View.GONE);
				completeView.setVisibility(View.VISIBLE);
				submitBtn.setEnabled(true);

				refreshView();
				break;
			}
		}
	}
}
