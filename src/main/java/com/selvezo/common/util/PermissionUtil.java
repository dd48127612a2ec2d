/*
 * Checks whether permissions are granted to this package, or to a named one, through the
 * PackageManager of the inherited mCtx. That context must be set through init before any check.
 */
package com.selvezo.common.util;

import android.Manifest;
import android.content.pm.PackageManager;

public class PermissionUtil extends BaseUtil {

	public static boolean hasInstallPermission() {
		return hasPermission(Manifest.permission.INSTALL_PACKAGES);
	}
	
	public static boolean hasInternetPermission() {
		return hasPermission(Manifest.permission.INTERNET);
	}
	
	public static boolean hasLocationPermission() {
		return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
	}
	
	public static boolean hasCallPhonePermission() {
		// True only when both permissions are granted.
		return hasPermission(Manifest.permission.CALL_PHONE) 
				&& hasPermission(Manifest.permission.PROCESS_OUTGOING_CALLS);
	}
	
	public static boolean hasWriteSettingPermission() {
		return hasPermission(Manifest.permission.WRITE_SETTINGS);
	}
	
	public static boolean hasPermission(String permission) {
		return hasPermission(mCtx.getPackageName(), permission);
	}
	
	public static boolean hasPermission(String packageName, String permission) {
		// checkPermission returns PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so this
		// comparison holds only for a grant.
		return mCtx.getPackageManager().checkPermission(permission, packageName) >= PackageManager.PERMISSION_GRANTED;
	}
}
