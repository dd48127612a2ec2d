/*
 * Defines the night watch table's columns and cursor positions, plus its create and upsert
 * routines. saveOrUpdate inserts a row when the given _id is absent and otherwise overwrites that
 * row unconditionally. Inserts must supply user_id and tag_no, the only NOT NULL columns without a
 * default.
 */
package com.selvezo.enurse.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.selvezo.common.util.Logger;

public final class NightWatchTable {
	public static final String TABLE_NAME = "night_watch";

	public static final String USER_ID = "user_id";
	public static final String TAG_NO = "tag_no";
	public static final String SENIOR_ID = "senior_id";
	public static final String DATA = "data";
	public static final String CREATION_TIME = "creation_time";
	public static final String CLEARED = "cleared";
	public static final String STATUS = "status";

	private NightWatchTable() {
	}

	public interface Projection {
		int IDX_ID = 0;
		int IDX_USER_ID = 1;
		int IDX_TAG_NO = 2;
		int IDX_SENIOR_ID = 3;
		int IDX_DATA = 4;
		int IDX_CREATION_TIME = 5;
		int IDX_CLEARED = 6;
		int IDX_STATUS = 7;
	}

	public static void createTable(SQLiteDatabase db) {
		// Drops any existing table first, so rebuilding erases all stored entries.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(TABLE_NAME).append('(');
		sb.append("_id integer primary key,");
		sb.append(USER_ID).append(" integer NOT NULL,");
		sb.append(TAG_NO).append(" text NOT NULL,");
		sb.append(SENIOR_ID).append(" integer NOT NULL DEFAULT 0,");
		sb.append(DATA).append(" text,");
		sb.append(CREATION_TIME).append(" integer NOT NULL DEFAULT 0,");
		sb.append(CLEARED).append(" integer NOT NULL DEFAULT 0,");
		sb.append(STATUS).append(" integer NOT NULL DEFAULT 0");
		sb.append(')');
		db.execSQL(sb.toString());
		Logger.i(TABLE_NAME + " table created.");
	}

	public static long saveOrUpdate(SQLiteDatabase db, ContentValues cv) {
		// A missing _id means a plain insert that returns the new row id.
		Integer id = (Integer) cv.get(BaseColumns._ID);
		return (id != null) ? saveOrUpdate(db, cv, id) : db.insertOrThrow(TABLE_NAME, null, cv);
	}

	public static long saveOrUpdate(SQLiteDatabase db, ContentValues cv, long id) {
		long ret = 0;
		String selection = BaseColumns._ID + '=' + id;
		// Only _id is fetched, since existence is all that decides between insert and update.
		Cursor cursor = db.query(TABLE_NAME, InternalProvider.PROJECTION, selection, null, null, null, null);
		try {
			if (!cursor.moveToNext()) {
				// cv keeps its _id, so the inserted row takes the requested id and ret returns it.
				ret = db.insertOrThrow(TABLE_NAME, null, cv);
			}
			else {
				db.update(TABLE_NAME, cv, selection, null);
			}
		}
		finally {
			cursor.close();
		}
		// This is 0 after an update, and the new row id after an insert.
		return ret;
	}
}
