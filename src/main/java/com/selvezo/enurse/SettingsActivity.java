/*
 * Shows the app's preferences from R.xml.preferences inside a PreferenceFragment. Several
 * developer entries (test mode, push port, app mode and the ibeacon items) are removed on
 * creation, and the server entry is disabled; tapping the version entry six times puts them back.
 * Summaries are refreshed from Prefs on resume and whenever a shared preference changes while the
 * screen is in front. Server and port edits are checked before they are saved.
 */
package com.selvezo.enurse;

import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.selvezo.enurse.service.WorkerService;
import com.selvezo.enurse.util.Prefs;

import java.net.URI;

public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FragmentTransaction transaction = getFragmentManager()
				.beginTransaction();
		transaction.replace(android.R.id.content, new PrefsFragment());
		transaction.commit();
	}

	public static class PrefsFragment extends PreferenceFragment implements
			SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener,
			Preference.OnPreferenceChangeListener {

		private PreferenceCategory category;
		private Preference serverHostPref;
		private Preference pushPortPref;
		private Preference testModePref;
		private Preference appModePref;
		private Preference versionPref;
		private Preference ibeaconPref;
		private Preference ibeaconSwitchPref;
		private Preference helpPref;
		private Preference updatePref;

		/**
		 * Counts taps on the version entry. Once the hidden entries are shown it is set to
		 * Integer.MIN_VALUE, so passing the threshold again would take over two billion more taps,
		 * which keeps the entries from being added twice.
		 */
		private int count;
		private String version;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);

			category = (PreferenceCategory) findPreference("category_settings");

			versionPref = findPreference("version");
			versionPref.setOnPreferenceClickListener(this);

			serverHostPref = findPreference("server");
			serverHostPref.setOnPreferenceChangeListener(this);

			pushPortPref = findPreference("push_port");
			pushPortPref.setOnPreferenceChangeListener(this);

			testModePref = findPreference("test_mode");
			appModePref = findPreference("app_mode");

			helpPref = findPreference("help");
			helpPref.setOnPreferenceClickListener(this);

			updatePref = findPreference("update");
			updatePref.setOnPreferenceClickListener(this);

			ibeaconPref = findPreference("ibeacon");
			ibeaconSwitchPref = findPreference("ibeacon_switch");
			ibeaconPref.setOnPreferenceClickListener(this);

			Context ctx = getActivity();
			version = Prefs.getVersionName(ctx);

			// The fields keep references to these entries, so onPreferenceClick can add them back
			// later; removing them only takes them out of the category.
			serverHostPref.setEnabled(false);
			category.removePreference(testModePref);
			category.removePreference(pushPortPref);
			category.removePreference(appModePref);
			category.removePreference(ibeaconPref);
			category.removePreference(ibeaconSwitchPref);
		}

		@Override
		public void onResume() {
			super.onResume();
			// The listener is registered only between onResume and onPause; changes made while
			// paused are picked up by the full update(null) on the next resume.
			getPreferenceScreen().getSharedPreferences()
					.registerOnSharedPreferenceChangeListener(this);
			update(null);
		}

		@Override
		public void onPause() {
			super.onPause();
			getPreferenceScreen().getSharedPreferences()
					.unregisterOnSharedPreferenceChangeListener(this);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
			update(key);
		}

		@Override
		public boolean onPreferenceChange(Preference pref, Object newValue) {
			boolean ok = false;
			if (pref == serverHostPref) {
				try {
					URI.create("https://" + newValue);
					ok = true;
				} catch (IllegalArgumentException e) {
					ok = false;
				}
			} else if (pref == pushPortPref) {
				try {
					Integer.parseInt((String) newValue);
					ok = true;
				} catch (NumberFormatException e) {
					ok = false;
				}
			} else {
				ok = true;
			}
			return ok;
		}

		/**
		 * A null key refreshes every summary; any other key refreshes only the summary for that
		 * key. Summaries of removed entries are updated too, so they are current when the entries
		 * are shown.
		 */
		private void update(String key) {
			Context ctx = getActivity();
			Prefs prefs = Prefs.getInstance(ctx);

			if (key == null || "version".equals(key)) {
				versionPref.setSummary(version);
			}
			if (key == null || "server".equals(key)) {
				String host = prefs.getServerUrl();
				serverHostPref.setSummary(host);
			}
			if (key == null || "push_port".equals(key)) {
				int port = prefs.getPushPort();
				String pushPort = String.valueOf(port);
				pushPortPref.setSummary(pushPort);
			}
			if (key == null || "app_mode".equals(key)) {
				// resetAppMode runs before the mode is read. The mode is then used as an index
				// into app_mode_entries, so it must stay within that array.
				prefs.resetAppMode();
				int mode = prefs.getAppMode();
				String[] entries = ctx.getResources().getStringArray(
						R.array.app_mode_entries);
				appModePref.setSummary(entries[mode]);
			}
		}

		@Override
		public boolean onPreferenceClick(Preference pref) {
			if (pref == versionPref) {
				count++;
				// The sixth tap passes count > 5, which restores the hidden entries and enables
				// the server field.
				if (count > 5) {
					serverHostPref.setEnabled(true);
					category.addPreference(testModePref);
					category.addPreference(pushPortPref);
					category.addPreference(appModePref);
					category.addPreference(ibeaconPref);
					category.addPreference(ibeaconSwitchPref);
					count = Integer.MIN_VALUE;
				}
			} else if (pref == updatePref) {
				Context ctx = getActivity();
				Intent i = new Intent(ctx, WorkerService.class);
				i.setAction("com.selvezo.enurse.UPGRADE");
				// Unlike the UPGRADE request that LoginActivity sends, this one carries
				// force=true.
				i.putExtra("force", true);
				ctx.startService(i);
			} else if (pref == helpPref) {
				Context ctx = getActivity();
				Prefs prefs = Prefs.getInstance(ctx);
				String server = prefs.getServerUrl();
				String url = server + "/open/help";
				Uri uri = Uri.parse(url);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				try {
					ctx.startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(ctx, R.string.error_no_browser,
							Toast.LENGTH_LONG).show();
				}
			} else if (pref == ibeaconPref) {
				Context ctx = getActivity();
				Intent i = new Intent(ctx, IBeaconActivity.class);
				startActivity(i);
			}
			// Every click is reported as handled.
			return true;
		}
	}
}
