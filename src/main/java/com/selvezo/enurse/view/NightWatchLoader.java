/*
 * Loads night-watch records off the main thread: DbUtils extends the given selection, which may be
 * null, with the current user's id and then queries it. Callers start it with forceLoad.
 */
package com.selvezo.enurse.view;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.selvezo.dsc.json.NightWatchInfo;
import com.selvezo.enurse.util.DbUtils;

import java.util.List;

public class NightWatchLoader extends AsyncTaskLoader<List<NightWatchInfo>>{

	private String where;
	public NightWatchLoader(Context context,String where) {
		super(context);
		this.where = where;
	}

	@Override
	public List<NightWatchInfo> loadInBackground() {
		Context context = getContext();
		String where = DbUtils.withAppendedUserId(context, this.where);
		return DbUtils.getNightWatch(context,where);
	}
}
