package com.selvezo.enurse.util;

import android.content.res.Resources;

public final class BitmapHelper {

	private BitmapHelper() {
	}

	/**
	 * The dimension resource dimenId in whole pixels.
	 */
	public static int dipToPixels(Resources res, int dimenId) {
		return res.getDimensionPixelSize(dimenId);
	}
}
