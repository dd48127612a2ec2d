/*
 * Keeps app settings and the signed-in user's session on top of BasePrefs, shared through the
 * single instance returned by getInstance. Global values such as server, push port, app mode, user
 * name, ticket and account id go through the inherited getters, and user name, ticket and app mode
 * are cached in fields after their first read. Per-user values live in a separate
 * SharedPreferences file named after the current user name. Every per-user getter and setter
 * therefore depends on a user stored through setTicket: without one, reads return the caller's
 * default and writes are dropped.
 */
package com.selvezo.enurse.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.selvezo.common.util.BasePrefs;
import com.selvezo.common.util.Logger;

public final class Prefs extends BasePrefs {

	public static final String PREF_DOMAINID = "domain_id";

	public static final String PREF_SERVER = "server";

	public static final String PREF_INTERVAL = "interval";

	public static final String PREF_PUSH_PORT = "push_port";

	public static final String PREF_VIOLATION = "violation";

	public static final String PREF_ON_DUTY = "on_duty";

	public static final String PREF_APP_MODE = "app_mode";

	public static final String PREF_HELP = "help";

	public static final String PREF_PLAY_SOUND = "play_sound";

	public static final String PREF_USE_BLUETOOTH = "use_bluetooth";

	public static final String PREF_CSN = "csn";

	public static final String PREF_TEST_MODE = "test_mode";

	public static final String PREF_UPDATE = "update";

	public static final String PREF_SHOW_SPLASH = "show_splash";

	public static final String PREF_VERSION = "version";

	public static final String PREF_BT_MAC_KEY = "bt_mac";

	public static final String PREF_REMEMBER_BT = "remember_bt";

	public static final String PREF_CRASH = "Crash";

	public static final String DEFAULT_SERVER = "www.service.example";

	private static final int DEFAULT_PORT = 5000;

	public static final String PREF_USER_NAME = "UserName";

	public static final String PREF_TICKET = "Ticket";

	public static final String PREF_ACCOUNT_ID = "AccountId";

	/**
	 * App mode values stored under PREF_APP_MODE; getAppMode falls back to FAMILY when nothing is
	 * stored.
	 */
	public static final int INSTITUTE = 0;

	public static final int FAMILY = 1;

	public static final int NIGHT_WATCH = 2;

	public static final String KEY_ROOM_DISTANCE = "KEY_ROOM_DISTANCE";

	public static final String KEY_ELDER_DISTANCE = "KEY_ELDER_DISTANCE";

	public static final String KEY_MAX_DISTANCE = "KEY_MAX_DISTANCE";

	public static final String I_BEACON = "ibeacon";

	public static final String I_BEACON_SWITCH = "ibeacon_switch";

	public static final String KEY_CHECK_IN_TIME = "KEY_CHECK_IN_TIME";

	public static final String KEY_CHECK_OUT_TIME = "KEY_CHECK_OUT_TIME";

	public static final String KEY_CHECK_ID = "KEY_CHECK_ID";

	public static final String KEY_NEAR_ELDER_ID = "KEY_NEAR_ELDER_ID";

	public static final String KEY_MIN_SIZE = "KEY_MIN_SIZE";

	public static final String KEY_WORKER_ID = "KEY_WORKER_ID";

	public static final String KEY_CONFIRM_SERVICE_MAX_DISTANCE = "KEY_CONFIRM_SERVICE_MAX_DISTANCE";

	/**
	 * Created on the first getInstance call and kept for the life of the process; the context
	 * passed on that first call is the one every later call uses.
	 */
	private static Prefs instance;

	private Context context;

	private String userName;

	private String ticket;

	private int accountId;

	/**
	 * -1 marks the mode as not yet read; getAppMode loads it and resetAppMode sets it back to -1.
	 */
	private int appMode = -1;

	private Prefs(Context context) {
		super(context);
		this.context = context;
	}
	
	/**
	 * Synchronized so two threads calling at once cannot create two instances; later calls ignore
	 * their context argument.
	 */
	public synchronized static Prefs getInstance(Context context) {
		if (instance == null) {
			instance = new Prefs(context);
		}
		return instance;
	}

	public String getServerHost() {
		String server = getString(PREF_SERVER, DEFAULT_SERVER);
		// Drops a port from a stored "host:port" value, e.g. "example:8443" gives "example"; pos >
		// 0 leaves a value that starts with ':' as it is.
		int pos = server.indexOf(':');
		if (pos > 0) {
			server = server.substring(0, pos);
		}
		return server;
	}

	public int getPushPort() {
		return getAsInt(PREF_PUSH_PORT, DEFAULT_PORT);
	}

	public String getServerUrl() {
		String server = getString(PREF_SERVER, DEFAULT_SERVER);
		return "https://" + server + "/icare";
	}

	public int getAppMode() {
		// Read once and cached; a later change to the stored mode is not seen until resetAppMode
		// is called.
		if (appMode == -1) {
			appMode = getAsInt(PREF_APP_MODE, FAMILY);
		}
		return appMode;
	}

	public void resetAppMode() {
		appMode = -1;
	}

	public String getUserName() {
		// Cached after the first non-null read; while nothing is stored, this goes back to storage
		// on every call.
		if (userName == null) {
			userName = getString(PREF_USER_NAME, null);
		}
		return userName;
	}

	public String getTicket() {
		if (ticket == null) {
			ticket = getString(PREF_TICKET, null);
		}
		return ticket;
	}

	public int getAccountId() {
		// The in-memory id is used only when positive; otherwise the stored value is read, which
		// itself defaults to 0.
		return accountId > 0 ? accountId : getInt(PREF_ACCOUNT_ID, 0);
	}

	/**
	 * Stores the session in the fields and in the global preferences with one commit. A null
	 * userName keeps the current user and their per-user data, while a non-null one replaces the
	 * user and empties that user's per-user file.
	 */
	public void setTicket(String userName, String ticket, int accountId) {
		if (userName != null) {
			this.userName = userName;
		}
		this.ticket = ticket;
		this.accountId = accountId;
		SharedPreferences.Editor editor = settings.edit();
		if (userName != null) {
			editor.putString(PREF_USER_NAME, userName);
			// Runs after this.userName was replaced, so clearUserPrefs sees the new name and
			// empties the file of the incoming user; the editor above is still uncommitted at this
			// point.
			clearUserPrefs();
		}
		editor.putString(PREF_TICKET, ticket);
		editor.putInt(PREF_ACCOUNT_ID, accountId);
		// commit writes synchronously, so the ticket and account id are on disk when this method
		// returns.
		editor.commit();
	}

	public void clearUserPrefs() {
		Logger.i("Clearing user data:", getUserName());
		SharedPreferences sp = context.getSharedPreferences(getUserName(),
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.apply();
	}

	public String getUserString(String key, String def) {
		// Same pattern in every per-user getter below: with no user the default passes straight
		// through, otherwise it is the fallback for a missing key.
		String user = getUserName();
		if (user != null) {
			SharedPreferences sp = context.getSharedPreferences(user,
					Context.MODE_PRIVATE);
			def = sp.getString(key, def);
		}
		return def;
	}

	@SuppressLint("CommitPrefEdits")
	public void putUserString(String key, String value) {
		// Same pattern in every per-user setter below: with no user the value is discarded,
		// otherwise apply writes it asynchronously.
		String user = getUserName();
		if (user != null) {
			SharedPreferences sp = context.getSharedPreferences(user,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(key, value);
			editor.apply();
		}
	}

	public long getUserLong(String key, long def) {
		String user = getUserName();
		if (user != null) {
			SharedPreferences sp = context.getSharedPreferences(user,
					Context.MODE_PRIVATE);
			def = sp.getLong(key, def);
		}
		return def;
	}

	@SuppressLint("CommitPrefEdits")
	public void putUserLong(String key, long value) {
		String user = getUserName();
		if (user != null) {
			SharedPreferences sp = context.getSharedPreferences(user,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong(key, value);
			editor.apply();
		}
	}

	public int getUserInt(String key, int def) {
		String user = getUserName();
		if (user != null) {
			SharedPreferences sp = context.getSharedPreferences(user,
					Context.MODE_PRIVATE);
			def = sp.getInt(key, def);
		}
		return def;
	}

	@SuppressLint("CommitPrefEdits")
	public void putUserInt(String key, int value) {
		String user = getUserName();
		if (user != null) {
			SharedPreferences sp = context.getSharedPreferences(user,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putInt(key, value);
			editor.apply();
		}
	}

	// 获取上次签到时间
	public long getCheckInTimeLong(String key, long def) {
		// Behaves exactly like getUserLong; clearBeaconCache resets KEY_CHECK_IN_TIME to 0 through
		// the matching setter.
		String user = getUserName();
		if (user != null) {
			SharedPreferences sp = context.getSharedPreferences(user,
					Context.MODE_PRIVATE);
			def = sp.getLong(key, def);
		}
		return def;
	}

	//设置签到时间
	@SuppressLint("CommitPrefEdits")
	public void putCheckInTimeLong(String key, long value) {
		String user = getUserName();
		if (user != null) {
			SharedPreferences sp = context.getSharedPreferences(user,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong(key, value);
			editor.apply();
		}
	}

	//获取签出时间
	public long getCheckOutTimeLong(String key, long def) {
		String user = getUserName();
		if (user != null) {
			SharedPreferences sp = context.getSharedPreferences(user,
					Context.MODE_PRIVATE);
			def = sp.getLong(key, def);
		}
		return def;
	}

	//设置签出时间
	@SuppressLint("CommitPrefEdits")
	public void putCheckOutTimeLong(String key, long value) {
		String user = getUserName();
		if (user != null) {
			SharedPreferences sp = context.getSharedPreferences(user,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putLong(key, value);
			editor.apply();
		}
	}

	// 上次签到id
	public String getCheckIdString(String key, String def) {
		// After clearBeaconCache, KEY_CHECK_ID holds an empty string, which is returned instead of
		// def.
		String user = getUserName();
		if (user != null) {
			SharedPreferences sp = context.getSharedPreferences(user,
					Context.MODE_PRIVATE);
			def = sp.getString(key, def);
		}
		return def;
	}

	@SuppressLint("CommitPrefEdits")
	public void putCheckIdString(String key, String value) {
		String user = getUserName();
		if (user != null) {
			SharedPreferences sp = context.getSharedPreferences(user,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(key, value);
			editor.apply();
		}
	}

	// 近处老人
	public String getNearElderString(String key, String def) {
		String user = getUserName();
		if (user != null) {
			SharedPreferences sp = context.getSharedPreferences(user,
					Context.MODE_PRIVATE);
			def = sp.getString(key, def);
		}
		return def;
	}

	@SuppressLint("CommitPrefEdits")
	public void putNearElderString(String key, String value) {
		String user = getUserName();
		if (user != null) {
			SharedPreferences sp = context.getSharedPreferences(user,
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			editor.putString(key, value);
			editor.apply();
		}
	}

	// 清除签到或者签出时的缓存（信标）
	public void clearBeaconCache() {
		//签到时间
		putCheckInTimeLong(KEY_CHECK_IN_TIME, 0);
		//签出时间
		putCheckOutTimeLong(KEY_CHECK_OUT_TIME, 0);
		//签到id
		putCheckIdString(KEY_CHECK_ID, "");
	}
}
