package com.selvezo.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

/**
 * The app's default shared preferences (the file the settings screen edits). Every write commits
 * at once, since the crash record is written just before the process dies. Needs no BaseUtil
 * context, so it works before Application.onCreate.
 */
public class BasePrefs {

	protected SharedPreferences settings;

	public BasePrefs(Context context) {
		settings = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getString(String key, String def) {
		return settings.getString(key, def);
	}

	public void putString(String key, String value) {
		settings.edit().putString(key, value).commit();
	}

	public int getInt(String key, int def) {
		return settings.getInt(key, def);
	}

	public void putInt(String key, int value) {
		settings.edit().putInt(key, value).commit();
	}

	public float getFloat(String key, float def) {
		return settings.getFloat(key, def);
	}

	public void putFloat(String key, float value) {
		settings.edit().putFloat(key, value).commit();
	}

	public boolean getBoolean(String key, boolean def) {
		return settings.getBoolean(key, def);
	}

	/**
	 * For values the preference screen stores as text (list and edit-text preferences); def when
	 * the value is absent or not a number.
	 */
	public int getAsInt(String key, int def) {
		Object value = settings.getAll().get(key);
		if (value instanceof Integer) {
			return (Integer) value;
		}
		if (value instanceof String) {
			try {
				return Integer.parseInt(((String) value).trim());
			} catch (NumberFormatException e) {
				Logger.w("Not a number:", key, value);
			}
		}
		return def;
	}

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(e);
		}
		return "";
	}

	public static int getVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(e);
		}
		return 0;
	}
}
