package com.selvezo.enurse.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.selvezo.common.util.FileUtils;
import com.selvezo.dsc.json.SeniorInfo;
import com.selvezo.dsc.json.ServiceType;

import java.util.HashMap;

/**
 * Remembers lookups for the life of one instance; nothing is shared between instances. The
 * senior lookup may download an icon, so getSenior must run off the UI thread.
 */
public class Cache {

	private final SparseArray<SeniorInfo> seniors = new SparseArray<SeniorInfo>();

	private final HashMap<Integer, ServiceType> serviceTypes = new HashMap<Integer, ServiceType>();

	private final HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();

	/**
	 * Never null: an unknown id gives a blank senior (DbUtils.getSenior).
	 */
	public SeniorInfo getSenior(Context context, int seniorId) {
		SeniorInfo senior = seniors.get(seniorId);
		if (senior == null) {
			senior = DbUtils.getSenior(context, seniorId);
			seniors.put(seniorId, senior);
		}
		return senior;
	}

	/**
	 * Null for an unknown id; the miss is remembered too.
	 */
	public ServiceType getServiceType(Context context, int serviceId) {
		if (!serviceTypes.containsKey(serviceId)) {
			serviceTypes.put(serviceId, DbUtils.getServiceType(context, serviceId));
		}
		return serviceTypes.get(serviceId);
	}

	/**
	 * The image saved under fileName in the app's files, or null. Only found images are kept, so
	 * an icon saved later still shows.
	 */
	public Bitmap loadImage(Context context, String fileName) {
		Bitmap bitmap = images.get(fileName);
		if (bitmap == null) {
			bitmap = FileUtils.loadImageFile(context, fileName);
			if (bitmap != null) {
				images.put(fileName, bitmap);
			}
		}
		return bitmap;
	}
}
