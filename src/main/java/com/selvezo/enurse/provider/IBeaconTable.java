/*
 * Creates the ibeacon table and writes single rows into it, updating the row whose _id matches and
 * inserting otherwise.
 */
package com.selvezo.enurse.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

public class IBeaconTable {
	public static final String T_IBEACON = "ibeacon";

	public static final String ROW_MAJOR= "MAJOR";

	public static final String ROW_MINOR = "MINOR";

	/** 距离 */
	public static final String ROW_DISTANCE = "DISTANCE";

	/** 创建时间 */
	public static final String ROW_CREATE_TIME = "CREATE_TIME";

	/** 状态 */
	public static final String ROW_STATE = "STATE";

	/** 工号 */
	public static final String ROW_WORKER_ID = "WORKER_ID";

	public static void createIBeaconTable(SQLiteDatabase db) {
		// Any existing ibeacon rows are lost when the table is created again.
		db.execSQL("DROP TABLE IF EXISTS " + T_IBEACON);
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE" + " ");
		sb.append(T_IBEACON + " ");
		sb.append("(");
		// AUTOINCREMENT keeps SQLite from reusing the ids of deleted rows.
		sb.append(BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,");
		// Major and minor are stored as text, and distance as a real number.
		sb.append(ROW_MAJOR + " TEXT,");
		sb.append(ROW_MINOR + " TEXT,");
		sb.append(ROW_DISTANCE + " REAL,");
		sb.append(ROW_CREATE_TIME + " INTEGER,");
		sb.append(ROW_STATE + " INTEGER,");
		sb.append(ROW_WORKER_ID + " INTEGER");
		sb.append(")");
		db.execSQL(sb.toString());
	}

	// 如果携带_id，则修改；否则插入一条新纪录
	public static long saveOrUpdate(SQLiteDatabase db, ContentValues cv) {
		Integer _id = (Integer) cv.get(BaseColumns._ID);
		if (_id != null) {
			// The id is unboxed so that the int overload below is chosen.
			return saveOrUpdate(db, cv, _id.intValue());
		} else {
			return db.insertOrThrow(T_IBEACON, null, cv);
		}
	}

	/**
	 * Returns 0 after an update, or the inserted row's id; an id with no row falls through to an
	 * insert.
	 */
	public static long saveOrUpdate(SQLiteDatabase db, ContentValues cv, int _id) {
		String selection = BaseColumns._ID + "=" + _id;
		Cursor cursor = db.query(T_IBEACON, InternalProvider.PROJECTION, selection, null, null, null, null);
		try {
			if (cursor.moveToNext()) {
				db.update(T_IBEACON, cv, selection, null);
				return 0;
			} else {
				return db.insertOrThrow(T_IBEACON, null, cv);
			}
		} finally {
			cursor.close();
		}
	}

}
