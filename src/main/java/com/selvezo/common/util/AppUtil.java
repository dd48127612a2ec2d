package com.selvezo.common.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import java.util.List;

/**
 * isServiceRunning reads mCtx, so UtilsMgr.init must have run.
 */
public class AppUtil extends BaseUtil {

	/**
	 * Best effort: keeps Wi-Fi on while the screen is off. A refused write (no WRITE_SETTINGS, or
	 * a system that keeps the setting to itself) is only logged.
	 */
	@SuppressWarnings("deprecation")
	public static void setWifiNeverSleep(Context context) {
		try {
			if (PermissionUtil.hasWriteSettingPermission()) {
				ContentResolver cr = context.getContentResolver();
				int policy = Settings.System.getInt(cr, Settings.System.WIFI_SLEEP_POLICY,
						Settings.System.WIFI_SLEEP_POLICY_DEFAULT);
				if (policy != Settings.System.WIFI_SLEEP_POLICY_NEVER) {
					Settings.System.putInt(cr, Settings.System.WIFI_SLEEP_POLICY,
							Settings.System.WIFI_SLEEP_POLICY_NEVER);
				}
			}
		} catch (Exception e) {
			Logger.w(e, "Wifi sleep policy not set");
		}
	}

	/**
	 * Silent installation needs INSTALL_PACKAGES (UtilsMgr.allowInstallation checks it); there is
	 * nothing to prepare beforehand.
	 */
	public static void prepareSilentActions() {
	}

	public static boolean isServiceRunning(String className) {
		ActivityManager am = (ActivityManager) mCtx.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
		if (services != null) {
			for (ActivityManager.RunningServiceInfo info : services) {
				if (className.equals(info.service.getClassName())) {
					return true;
				}
			}
		}
		return false;
	}
}
