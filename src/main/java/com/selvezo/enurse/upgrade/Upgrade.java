package com.selvezo.enurse.upgrade;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.selvezo.common.util.FileUtils;
import com.selvezo.common.util.Logger;
import com.selvezo.enurse.ws.Protocol;

import java.io.File;

public final class Upgrade {

	private static final String APK_FILE = "enurse.apk";

	private Upgrade() {
	}

	/**
	 * Runs on WorkerService's thread. A downloaded APK is handed to the package installer, which
	 * asks the user. With force, the user also hears of "no update" and of a failure; without it
	 * those pass silently.
	 */
	public static void upgrade(Context context, boolean force) {
		// External storage, so that the installer can read the file.
		File file = FileUtils.getCacheFile(context, APK_FILE);
		int result = file == null ? -1 : Protocol.downloadApk(context, file);
		Logger.d("Upgrade result:", result);
		if (result == 0) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else if (force) {
			toast(context, result == 1 ? "已是最新版本" : "检查更新失败");
		}
	}

	private static void toast(final Context context, final String text) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_LONG).show();
			}
		});
	}
}
