/*
 * Defines the daily_work table and writes single rows into it by _id. A row whose _id exists is
 * updated; otherwise a new row is inserted. Projection's indexes follow the column order in
 * createTable.
 */
package com.selvezo.enurse.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.selvezo.common.util.Logger;

public final class DailyWorkTable {
	public static interface Projection {
		public static final int IDX_ID = 0;
		public static final int IDX_USER_ID = 1;
		public static final int IDX_TYPE = 2;
		public static final int IDX_NAME = 3;
		public static final int IDX_DESCRIPTION = 4;
		public static final int IDX_BEGIN_TIME = 5;
		public static final int IDX_END_TIME = 6;
		public static final int IDX_STATUS = 7;
	}

	public static final String TABLE_NAME = "daily_work";

	public static final String USER_ID = "user_id";

	public static final String TYPE = "type";

	public static final String NAME = "name";

	public static final String DESCRIPTION = "description";

	public static final String BEGIN_TIME = "begin_time";

	public static final String END_TIME = "end_time";

	public static final String STATUS = "status";

	private DailyWorkTable() {
	}

	public static void createTable(SQLiteDatabase db) {
		// Recreating the table discards all stored daily work rows.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE " + TABLE_NAME);
		sb.append("(");
		sb.append(BaseColumns._ID + " integer primary key,");
		// user_id, type and name must be present on insert, while begin_time, end_time and status
		// fall back to 0.
		sb.append(USER_ID + " integer NOT NULL,");
		sb.append(TYPE + " text NOT NULL,");
		sb.append(NAME + " text NOT NULL,");
		sb.append(DESCRIPTION + " text,");
		sb.append(BEGIN_TIME + " integer NOT NULL DEFAULT 0,");
		sb.append(END_TIME + " integer NOT NULL DEFAULT 0,");
		sb.append(STATUS + " integer NOT NULL DEFAULT 0");
		sb.append(")");
		db.execSQL(sb.toString());
		Logger.i(TABLE_NAME + " table created.");
	}

	public static long saveOrUpdate(SQLiteDatabase db, ContentValues cv) {
		// An absent _id means a plain insert with a fresh id.
		Integer _id = (Integer) cv.get(BaseColumns._ID);
		if (_id != null) {
			return saveOrUpdate(db, cv, _id);
		} else {
			return db.insertOrThrow(TABLE_NAME, null, cv);
		}
	}

	/**
	 * Returns 0 when an existing row was updated, or the inserted row's id; insertOrThrow throws
	 * on failure instead of returning -1.
	 */
	public static long saveOrUpdate(SQLiteDatabase db, ContentValues cv, long _id) {
		String selection = BaseColumns._ID + "=" + _id;
		Cursor cursor = db.query(TABLE_NAME, InternalProvider.PROJECTION, selection, null, null, null, null);
		try {
			if (cursor.moveToNext()) {
				db.update(TABLE_NAME, cv, selection, null);
				return 0;
			} else {
				// When the given _id has no row, the row is inserted, and it keeps that _id only
				// if cv carries it.
				return db.insertOrThrow(TABLE_NAME, null, cv);
			}
		} finally {
			cursor.close();
		}
	}
}
