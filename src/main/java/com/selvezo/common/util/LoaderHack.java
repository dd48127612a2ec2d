package com.selvezo.common.util;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;

/**
 * Restarts a loader that has been reset instead of initializing it again.
 */
public final class LoaderHack {
	private LoaderHack() {
	}
	
	/**
	 * A reset loader is restarted, since initLoader would reuse the existing instance for that id
	 * unchanged.
	 */
	public static <T> Loader<T> initLoader(
    		LoaderManager lm, 
    		int id, 
    		Bundle args, 
    		LoaderManager.LoaderCallbacks<T> callback) {
		Loader<T> loader = lm.getLoader(id);
		return (loader != null && loader.isReset()) ? 
				lm.restartLoader(id, args, callback) :
					lm.initLoader(id, args, callback);
	}
}
