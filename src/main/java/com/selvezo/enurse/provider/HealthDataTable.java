/*
 * Defines the health_data table and merges incoming readings into it. A write for a tag_no updates
 * a row for that tag created within the last hour whose status is below 100, and inserts a new row
 * when none matches. Repeated readings of one tag within the hour therefore land on one row.
 */
package com.selvezo.enurse.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.selvezo.common.util.Logger;

public final class HealthDataTable {
	public static interface Projection {
		public static final int IDX_ID = 0;
		public static final int IDX_SENIOR_ID = 1;
		public static final int IDX_TAG_NO = 2;
		public static final int IDX_HB = 3;
		public static final int IDX_BO = 4;
		public static final int IDX_SP = 5;
		public static final int IDX_DP = 6;
		public static final int IDX_ND = 7;
		public static final int IDX_BT = 8;
		public static final int IDX_BG = 9;
		public static final int IDX_PG = 10;
		public static final int IDX_CC = 11;
		public static final int IDX_WT = 12;
		public static final int IDX_CREATION_TIME = 13;
		public static final int IDX_STATUS = 14;
	}

	public static final String TABLE_NAME = "health_data";

	public static final String SENIOR_ID = "senior_id";

	public static final String TAG_NO = "tag_no";

	public static final String HB = "hb";

	public static final String BO = "bo";

	public static final String SP = "sp";

	public static final String DP = "dp";

	public static final String ND = "nd";

	public static final String BT = "bt";

	public static final String BG = "bg";

	public static final String PG = "pg";

	public static final String CC = "cc";

	public static final String WT = "wt";

	public static final String CREATION_TIME = "creation_time";

	public static final String STATUS = "status";

	private HealthDataTable() {
	}

	public static void createTable(SQLiteDatabase db) {
		// Recreating the table discards all stored readings.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE " + TABLE_NAME);
		sb.append("(");
		sb.append(BaseColumns._ID + " integer primary key,");
		sb.append(SENIOR_ID + " integer NOT NULL DEFAULT 0,");
		sb.append(TAG_NO + " text,");
		// Measurement columns default to -1, so any column not sent in cv reads -1 on a fresh row.
		sb.append(HB + " integer NOT NULL DEFAULT -1,");
		sb.append(BO + " integer NOT NULL DEFAULT -1,");
		sb.append(SP + " integer NOT NULL DEFAULT -1,");
		sb.append(DP + " integer NOT NULL DEFAULT -1,");
		sb.append(ND + " integer NOT NULL DEFAULT -1,");
		sb.append(BT + " integer NOT NULL DEFAULT -1,");
		sb.append(BG + " integer NOT NULL DEFAULT -1,");
		sb.append(PG + " integer NOT NULL DEFAULT -1,");
		sb.append(CC + " integer NOT NULL DEFAULT -1,");
		sb.append(WT + " integer NOT NULL DEFAULT -1,");
		// creation_time has no default and must be in cv for an insert; the one-hour match is
		// measured against it.
		sb.append(CREATION_TIME + " integer NOT NULL,");
		sb.append(STATUS + " integer NOT NULL DEFAULT 0");
		sb.append(")");
		db.execSQL(sb.toString());
		Logger.i(TABLE_NAME + " table created.");
	}

	public static long saveOrUpdate(SQLiteDatabase db, ContentValues cv) {
		String tagNo = (String) cv.get(TAG_NO);
		long now = System.currentTimeMillis();
		// For example, at now = 10,000,000 ms the cut-off is 6,400,000. A row for the same tag
		// created at 7,000,000 with status 50 matches, while one created at 6,000,000, or one with
		// status 100, does not.
		String selection = TAG_NO + "=" + DatabaseUtils.sqlEscapeString(tagNo) + " AND " + CREATION_TIME + ">" + (now - 3600 * 1000) + " AND " + STATUS + "<100";
		Cursor cursor = db.query(TABLE_NAME, InternalProvider.PROJECTION, selection, null, null, null, null);
		try {
			if (cursor.moveToNext()) {
				// Column 0 is read as the row id. With several matches, only the first row the
				// cursor returns is updated, and the query sets no order.
				int _id = cursor.getInt(0);
				selection = BaseColumns._ID + "=" + _id;
				db.update(TABLE_NAME, cv, selection, null);
				return 0;
			} else {
				// Returns 0 after an update, or the new row id after an insert.
				return db.insertOrThrow(TABLE_NAME, null, cv);
			}
		} finally {
			cursor.close();
		}
	}
}
