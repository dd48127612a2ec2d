/*
 * Records night-watch check-ins for residents identified by a nearby beacon or by an NFC tag scan,
 * and lists the records not yet cleared. Either source cancels the running NightWatchTask and
 * starts a new one. That task resolves the senior from the local database, or from the server on a
 * miss, then saves and submits a record and reloads the list through loader 0. The beacon listener
 * is registered in onResume and unregistered in onPause, which also cancels the task. The button
 * clears all records in the background and empties the adapter.
 */
package com.selvezo.enurse.view;

import android.app.LoaderManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.selvezo.common.util.LoaderHack;
import com.selvezo.common.util.Logger;
import com.selvezo.dsc.json.NightWatchInfo;
import com.selvezo.dsc.json.Response;
import com.selvezo.dsc.json.SeniorInfo;
import com.selvezo.dsc.json.TagInfo;
import com.selvezo.enurse.MainActivity;
import com.selvezo.enurse.R;
import com.selvezo.enurse.adapter.NightWatchAdapter;
import com.selvezo.enurse.provider.InternalProvider;
import com.selvezo.enurse.util.DbUtils;
import com.selvezo.enurse.util.IBeaconDataObserver;
import com.selvezo.enurse.util.NfcUtils;
import com.selvezo.enurse.util.Prefs;
import com.selvezo.enurse.ws.Protocol;

import java.util.List;

public class NightWatchFragment extends PagerFragment implements
		View.OnClickListener, LoaderManager.LoaderCallbacks<List<NightWatchInfo>> {

	/**
	 * Returned by NightWatchTask.doInBackground; a server code of -1 from the tag lookup passes
	 * through the default branch and so shows the no-network toast.
	 */
	private static final int NETWORK_ERROR = -1;

	/**
	 * The tag lookup's server code 1 is mapped to this value, which shows the tag-not-found toast
	 * with the tag number.
	 */
	private static final int TAG_NOT_FOUND = -2;

	private NightWatchAdapter nightWatchAdapter;

	/**
	 * A shared singleton; this fragment receives its events only between onResume and onPause.
	 */
	private IBeaconDataObserver observer = IBeaconDataObserver.getInstance();

	private IBeaconDataObserver.BeaconListener listener = new IBeaconDataObserver.BeaconListener() {

		@Override
		public void onNearElderChange(String elderId) {
			// The ids "0" and "" are ignored, so no lookup, vibration or record happens for them.
			if (!elderId.equals("0") && !elderId.equals("")) {
				Prefs prefs = Prefs.getInstance(getActivity());
				// Beacon changes are acted on only while the app is in night-watch mode.
				if (prefs.getAppMode() == Prefs.NIGHT_WATCH) {
					// A cancelled AsyncTask skips onPostExecute, so only the newest lookup toasts
					// or reloads; records an older task already saved stay.
					if (task != null) {
						task.cancel(true);
					}
					// 震动提示
					Vibrator vibrator = (Vibrator) getActivity()
							.getSystemService(Context.VIBRATOR_SERVICE);
					// Wait 500 ms, then vibrate for 1000 ms; the repeat index -1 plays the pattern
					// once.
					long[] pattern = { 500, 1000 };
					vibrator.vibrate(pattern, -1);
					// The beacon's elder id is passed where a tag number goes, so both sources use
					// the same lookup and the record stores this id as its tag.
					task = new NightWatchTask(getActivity(), elderId);
					task.execute();
				}
			}
		}

		@Override
		public void refresh(String param) {
		}

		@Override
		public void respError(String error) {
		}
	};

	/**
	 * The latest lookup, shared by the beacon listener, the NFC path and onPause so that only one
	 * runs at a time.
	 */
	private NightWatchTask task;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// forceLoad starts the query at once; NightWatchTask.onPostExecute repeats the same call
		// to reload after each save.
		LoaderHack.initLoader(getLoaderManager(), 0, null, this).forceLoad();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.night_watch, container, false);

		ListView nightWatchListView = (ListView) view
				.findViewById(R.id.lv_night_watch);
		Button clearBtn = (Button) view.findViewById(R.id.btn_submit);
		clearBtn.setOnClickListener(this);
		nightWatchAdapter = new NightWatchAdapter(getActivity());
		nightWatchListView.setAdapter(nightWatchAdapter);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		observer.register(listener);
	}

	@Override
	public void onPause() {
		// Stops background work and beacon events while the page is not in front; onResume
		// registers the listener again.
		if (task != null) {
			task.cancel(true);
		}
		observer.unRegister(listener);
		super.onPause();
	}

	@Override
	public void onDataChanged(Intent intent, boolean isSwitched) {
		String action = intent.getAction();
		// NFC intents are handled only when isSwitched is true; other actions are ignored.
		if (isSwitched) {
			if ("android.nfc.action.TECH_DISCOVERED".equals(action)) {
				String tagNo = NfcUtils.getTagNo(intent);
				if (tagNo == null) {
					Toast.makeText(getActivity(), R.string.not_read_card,
							Toast.LENGTH_LONG).show();
				} else {
					if (task != null) {
						task.cancel(true);
					}
					task = new NightWatchTask(getActivity(), tagNo);
					task.execute();
				}
			}
		}
	}

	@Override
	public Loader<List<NightWatchInfo>> onCreateLoader(int id, Bundle args) {
		Context context = getActivity();
		// Only records whose cleared column is 0; the loader adds the current user filter.
		return new NightWatchLoader(context, "cleared=0");
	}

	@Override
	public void onLoadFinished(Loader<List<NightWatchInfo>> loader,
							   List<NightWatchInfo> data) {
		nightWatchAdapter.setData(data);
	}

	@Override
	public void onLoaderReset(Loader<List<NightWatchInfo>> loader) {
		nightWatchAdapter.clear();
	}

	@Override
	public void onClick(View v) {
		// Empties the list in onPostExecute without a reload, so the list stays empty until the
		// next save triggers a load.
		new ClearNightWatchTask(getActivity(), nightWatchAdapter).execute();
	}

	private static class ClearNightWatchTask extends
			AsyncTask<String, Boolean, Void> {

		private Context context;
		private NightWatchAdapter adapter;

		public ClearNightWatchTask(Context context, NightWatchAdapter adapter) {
			this.context = context;
			this.adapter = adapter;
		}

		@Override
		protected Void doInBackground(String... params) {
			DbUtils.clearNightWatch(context);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			adapter.clear();
		}

	}

	/**
	 * Not static, so onPostExecute can reach the fragment's loader manager.
	 */
	public class NightWatchTask extends AsyncTask<String, Integer, Integer> {
		private Context context;
		private String tagNo;

		public NightWatchTask(Context context, String tagNo) {
			this.context = context;
			this.tagNo = tagNo;
		}

		@Override
		protected Integer doInBackground(String... params) {
			ContentResolver cr = context.getContentResolver();
			// The local database is checked first; the server is asked only when no senior is
			// stored for this tag.
			SeniorInfo senior = DbUtils.getSeniorByTag(context, tagNo);
			int code;
			if (senior == null) {
				Response resp = Protocol.getSeniorByTag(context, tagNo);
				code = resp.getCode();
				switch (code) {
				case 0:
					// On success, only the first returned senior is used, but every returned tag
					// is saved.
					senior = resp.getSeniors().get(0);
					DbUtils.saveSenior(cr, senior);
					for (TagInfo tag : resp.getTags()) {
						Logger.d("zxing-->NightWatchTask-->saveTag" + tag.getTagNo());
						DbUtils.saveTag(cr, tag);
					}
					break;
				case 1:
					return TAG_NOT_FOUND;
				default:
					return code;
				}
			}
			NightWatchInfo nightWatch = new NightWatchInfo();
			nightWatch.setData("1");
			nightWatch.setCreationTime(System.currentTimeMillis());
			nightWatch.setSenior(senior);
			nightWatch.setTagNo(tagNo);
			// Saved locally before submitting, so the record exists even if the submit fails; the
			// returned id is used to update its state.
			int nightWatchId = DbUtils.saveNightWatch(context, nightWatch);
			Response resp = Protocol.submitNightWatch(context, nightWatch);
			code = resp.getCode();
			// Code 0 (sent) marks the local record with state 100, as Protocol.uploadData does.
			// Code -1 asks for a connection check. Any outcome still returns 0, so the list reloads.
			switch (code) {
				case 0:
					DbUtils.updateNightWatchState(cr, InternalProvider.STATUS_COMPLETE, nightWatchId);
					break;
				case -1:
					Intent intent = new Intent();
					intent.setAction("com.selvezo.enurse.receiver.CHECK_CONNECT");
					context.sendBroadcast(intent);
					break;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer code) {
			switch (code) {
			case 0:
				MainActivity.refresh(context);
				// The reload runs only while the fragment is attached, since getLoaderManager
				// needs an attached fragment; codes other than 0, -1 and -2 show nothing.
				if (NightWatchFragment.this.isAdded()) {
					LoaderHack.initLoader(getLoaderManager(), 0, null,
							NightWatchFragment.this).forceLoad();
				}
				break;
			case NETWORK_ERROR:
				String error = context.getString(R.string.error_no_network);
				Toast.makeText(context, error, Toast.LENGTH_LONG).show();
				break;
			case TAG_NOT_FOUND:
				error = context.getString(R.string.tag_not_found, tagNo);
				Toast.makeText(context, error, Toast.LENGTH_LONG).show();
				break;
			}
		}
	}
}
