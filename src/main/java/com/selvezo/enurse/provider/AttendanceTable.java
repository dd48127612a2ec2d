/*
 * Defines the attendance table and upserts rows keyed by the text attendance_id rather than _id. A
 * write finds the existing row for that id and updates it, keeping its status from decreasing, or
 * inserts a new row. Projection's indexes follow the column order in createTable.
 */
package com.selvezo.enurse.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.selvezo.common.util.Logger;

public final class AttendanceTable {
	public static interface Projection {
		public static final int IDX_ID = 0;
		public static final int IDX_USER_ID = 1;
		public static final int IDX_ATTENDANCE_ID = 2;
		public static final int IDX_TYPE = 3;
		public static final int IDX_BEGIN_TIME = 4;
		public static final int IDX_END_TIME = 5;
		public static final int IDX_FLOOR_NAME = 6;
		public static final int IDX_STATUS = 7;
	}

	public static final String TABLE_NAME = "attendance";

	public static final String USER_ID = "user_id";

	public static final String ATTENDANCE_ID = "attendance_id";

	public static final String TYPE = "type";

	public static final String BEGIN_TIME = "begin_time";

	public static final String END_TIME = "end_time";

	public static final String FLOOR_NAME = "floor_name";

	public static final String STATUS = "status";

	private AttendanceTable() {
	}

	public static void createTable(SQLiteDatabase db) {
		// Recreating the table drops every stored attendance row.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE " + TABLE_NAME);
		sb.append("(");
		sb.append(BaseColumns._ID + " integer primary key,");
		// user_id, attendance_id, type and floor_name have no default, so an insert missing any of
		// them throws.
		sb.append(USER_ID + " integer NOT NULL,");
		sb.append(ATTENDANCE_ID + " text NOT NULL,");
		sb.append(TYPE + " text NOT NULL,");
		sb.append(BEGIN_TIME + " integer NOT NULL DEFAULT 0,");
		sb.append(END_TIME + " integer NOT NULL DEFAULT 0,");
		sb.append(FLOOR_NAME + " text NOT NULL,");
		sb.append(STATUS + " integer NOT NULL DEFAULT 0");
		sb.append(")");
		db.execSQL(sb.toString());
		Logger.i(TABLE_NAME + " table created.");
	}

	public static long saveOrUpdate(SQLiteDatabase db, ContentValues cv) {
		String attendanceId = (String) cv.get(ATTENDANCE_ID);
		// Rows are matched by attendance_id; without one, cv goes straight to insert.
		if (attendanceId != null) {
			return saveOrUpdate(db, cv, attendanceId);
		} else {
			return db.insertOrThrow(TABLE_NAME, null, cv);
		}
	}

	public static long saveOrUpdate(SQLiteDatabase db, ContentValues cv, String attendanceId) {
		// The id is quoted and escaped as an SQL string literal, so ids holding quotes still
		// match.
		String selection = ATTENDANCE_ID + "=" + DatabaseUtils.sqlEscapeString(attendanceId);
		// A null projection returns all columns in table order, which lets IDX_STATUS (7) read the
		// status column.
		Cursor cursor = db.query(TABLE_NAME, null, selection, null, null, null, null);
		try {
			if (cursor.moveToNext()) {
				int currentStatus = cursor.getInt(Projection.IDX_STATUS);
				Integer nextStatus = (Integer) cv.get(STATUS);
				// The stored status never goes back to a lower value
				if (nextStatus != null && nextStatus < currentStatus) {
					// This removes STATUS from the caller's own cv. For example, stored 3 with
					// incoming 1 updates the other columns and keeps 3, while incoming 5 is
					// written.
					cv.remove(STATUS);
				}
				db.update(TABLE_NAME, cv, selection, null);
				// Returns 0 after an update, otherwise the new row id.
				return 0;
			} else {
				return db.insertOrThrow(TABLE_NAME, null, cv);
			}
		} finally {
			cursor.close();
		}
	}
}
