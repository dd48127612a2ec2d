/*
 * Reads, deletes and inserts beacon readings for one worker through the content resolver at
 * InternalProvider.URI_I_BEACON. Queries and deletes select rows by worker id with one bound
 * argument, and insert copies every IBeaconInfo field into a new row.
 */
package com.selvezo.enurse.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.selvezo.dsc.json.IBeaconInfo;
import com.selvezo.enurse.provider.IBeaconTable;
import com.selvezo.enurse.provider.InternalProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Beacon readings kept offline in the provider's ibeacon table until they are uploaded.
 */
public class IBeaconDBUtils {

	/**
	 * queryAllByWorkerId reads the cursor by index 0 to 5, which relies on this column order;
	 * reordering these columns means changing those reads.
	 */
	private static final String[] PROJECTION = { IBeaconTable.ROW_MAJOR, IBeaconTable.ROW_MINOR,
			IBeaconTable.ROW_DISTANCE, IBeaconTable.ROW_CREATE_TIME, IBeaconTable.ROW_STATE,
			IBeaconTable.ROW_WORKER_ID };

	/**
	 * The worker id is bound as a selection argument, never joined into the text.
	 */
	private static final String WHERE_WORKER = IBeaconTable.ROW_WORKER_ID + "=?";

	private ContentResolver resolver;

	public IBeaconDBUtils(Context context) {
		resolver = context.getContentResolver();
	}

	/**
	 * In the order they were stored.
	 */
	public List<IBeaconInfo> queryAllByWorkerId(int workerId) {
		List<IBeaconInfo> list = new ArrayList<IBeaconInfo>();
		Cursor cursor = resolver.query(InternalProvider.URI_I_BEACON, PROJECTION, WHERE_WORKER,
				new String[] { String.valueOf(workerId) }, BaseColumns._ID);
		try {
			// The cursor is closed in finally, even when building an IBeaconInfo throws.
			while (cursor.moveToNext()) {
				IBeaconInfo info = new IBeaconInfo();
				info.setMajor(cursor.getInt(0));
				info.setMinor(cursor.getInt(1));
				info.setDistance(cursor.getDouble(2));
				info.setCreationTime(cursor.getLong(3));
				info.setState(cursor.getInt(4));
				info.setWorkerId(cursor.getInt(5));
				list.add(info);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public int deleteAllByWorkerId(int workerId) {
		// Returns the number of rows removed, which is 0 when the worker has none.
		return resolver.delete(InternalProvider.URI_I_BEACON, WHERE_WORKER,
				new String[] { String.valueOf(workerId) });
	}

	public void insert(IBeaconInfo info) {
		// No _id: the table gives a new row.
		ContentValues cv = new ContentValues();
		cv.put(IBeaconTable.ROW_MAJOR, info.getMajor());
		cv.put(IBeaconTable.ROW_MINOR, info.getMinor());
		cv.put(IBeaconTable.ROW_DISTANCE, info.getDistance());
		cv.put(IBeaconTable.ROW_CREATE_TIME, info.getCreationTime());
		cv.put(IBeaconTable.ROW_STATE, info.getState());
		cv.put(IBeaconTable.ROW_WORKER_ID, info.getWorkerId());
		resolver.insert(InternalProvider.URI_I_BEACON, cv);
	}
}
