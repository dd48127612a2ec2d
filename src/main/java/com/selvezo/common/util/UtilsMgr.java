/*
 * Gives one context to each utility helper. init must run before allowInstallation, which prepares
 * silent actions only if INSTALL_PACKAGES is granted.
 */
package com.selvezo.common.util;

import android.content.Context;

public final class UtilsMgr {
	private static Context sCtx;
	
	public static void init(Context context) {
		sCtx = context;
		AppUtil.init(sCtx);
		PackageUtil.init(sCtx);
		PermissionUtil.init(sCtx);
	}
	
	public static void allowInstallation() {
		if (PermissionUtil.hasInstallPermission())
			AppUtil.prepareSilentActions();
	}
}
