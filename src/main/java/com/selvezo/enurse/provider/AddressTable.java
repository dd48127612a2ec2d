/*
 * Defines the address table's columns, creates the table and writes single rows into it. A write
 * updates the row whose _id exists and inserts otherwise. Projection's indexes follow the column
 * order used in createTable.
 */
package com.selvezo.enurse.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.selvezo.common.util.Logger;

public final class AddressTable {

	private AddressTable() {
	}

	public static interface Projection {
		public static final int IDX_ID = 0;
		public static final int IDX_STREET_LINE = 1;
		public static final int IDX_CITY = 2;
		public static final int IDX_STATE = 3;
		public static final int IDX_COUNTRY = 4;
		public static final int IDX_ZIP_CODE = 5;
		public static final int IDX_LAT = 6;
		public static final int IDX_LNG = 7;
	}

	public static final String TABLE_NAME = "address";

	public static final String STREET_LINE = "street_line";

	public static final String CITY = "city";

	public static final String STATE = "state";

	public static final String COUNTRY = "country";

	public static final String ZIP_CODE = "zip_code";

	public static final String LAT = "lat";

	public static final String LNG = "lng";

	public static void createTable(SQLiteDatabase db) {
		// Dropping first means stored addresses are lost whenever the table is created again.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE " + TABLE_NAME);
		sb.append("(");
		sb.append(BaseColumns._ID + " integer primary key,");
		sb.append(STREET_LINE + " text,");
		sb.append(CITY + " text,");
		sb.append(STATE + " text,");
		sb.append(COUNTRY + " text,");
		sb.append(ZIP_CODE + " text,");
		// Coordinates are kept as text, not numbers.
		sb.append(LAT + " text,");
		sb.append(LNG + " text");
		sb.append(")");
		db.execSQL(sb.toString());
		Logger.i(TABLE_NAME + " table created.");
	}

	public static long saveOrUpdate(SQLiteDatabase db, ContentValues cv) {
		// With no _id in cv, the row is inserted and gets a new id.
		Integer _id = (Integer) cv.get(BaseColumns._ID);
		if (_id != null) {
			return saveOrUpdate(db, cv, _id);
		} else {
			return db.insertOrThrow(TABLE_NAME, null, cv);
		}
	}

	/**
	 * Returns 0 after an update, or the row id from the insert; insertOrThrow throws rather than
	 * returning on a failed insert.
	 */
	public static long saveOrUpdate(SQLiteDatabase db, ContentValues cv, long _id) {
		String selection = BaseColumns._ID + "=" + _id;
		Cursor cursor = db.query(TABLE_NAME, InternalProvider.PROJECTION, selection, null, null, null, null);
		try {
			if (cursor.moveToNext()) {
				db.update(TABLE_NAME, cv, selection, null);
				return 0;
			} else {

				// When this is reached from the one-argument overload, cv still holds the _id, so
				// the inserted row takes that id.
				return db.insertOrThrow(TABLE_NAME, null, cv);
			}
		} finally {
			cursor.close();
		}
	}
}
