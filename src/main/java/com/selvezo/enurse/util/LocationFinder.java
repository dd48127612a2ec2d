package com.selvezo.enurse.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

public class LocationFinder {

	private final Context context;

	public LocationFinder(Context context) {
		this.context = context;
	}

	/**
	 * The newest of the providers' last known locations, or null when none has one.
	 */
	public Location getLastLocation() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location newest = null;
		for (String provider : lm.getAllProviders()) {
			Location location = lm.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return newest;
	}

	/**
	 * Whether the location mode setting is high accuracy (GPS and network).
	 */
	public static boolean isHighAccuracyLocationMode(Context context) {
		int mode = Settings.Secure.getInt(context.getContentResolver(),
				Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
		return mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
	}
}
