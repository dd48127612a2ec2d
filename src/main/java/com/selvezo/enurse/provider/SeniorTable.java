/*
 * Defines the senior table's columns and cursor positions, with create and upsert routines and
 * icon file handling. Icons are stored as "senior_<id>.png" in the app files directory, the same
 * name InternalProvider.openFile reads. saveIcon fills that file through Protocol.downloadIcon,
 * and saveOrUpdate deletes it when an update changes the icon column. saveOrUpdate inserts when
 * the given _id is absent and otherwise updates the row, returning 0 in that case.
 */
package com.selvezo.enurse.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.selvezo.common.util.Logger;
import com.selvezo.enurse.ws.Protocol;

import java.io.File;

public final class SeniorTable {
	public static final String TABLE_NAME = "senior";

	public static final String PROVIDER_ID = "provider_id";
	public static final String FIRST_NAME = "first_name";
	public static final String LAST_NAME = "last_name";
	public static final String DISPLAY_FORMAT = "display_format";
	public static final String GENDER = "gender";
	public static final String BIRTH_DATE = "birth_date";
	public static final String PHONE = "phone";
	public static final String MOBILE = "mobile";
	public static final String EMAIL = "email";
	public static final String ICON = "icon";
	public static final String ADDRESS_ID = "address_id";
	public static final String TIMEZONE = "timezone";
	public static final String APPOINTMENTCOUNT="appointmentCount";
	public static final String BUILDING="building";
	public static final String FLOOR="floor";
	public static final String ROOM="room";
	public static final String BED="bed";
	public static final String PAYMENT="payment";
	public static final String RECHARGE="recharge";
	public static final String RESIDENTMODE="residentMode";

	private SeniorTable() {
	}

	/**
	 * Positions follow createTable's column order; saveOrUpdate reads IDX_ICON (10) from a
	 * full-row query.
	 */
	public interface Projection {
		int IDX_ID = 0;
		int IDX_PROVIDER_ID = 1;
		int IDX_FIRST_NAME = 2;
		int IDX_LAST_NAME = 3;
		int IDX_DISPLAY_FORMAT = 4;
		int IDX_GENDER = 5;
		int IDX_BIRTH_DATE = 6;
		int IDX_PHONE = 7;
		int IDX_MOBILE = 8;
		int IDX_EMAIL = 9;
		int IDX_ICON = 10;
		int IDX_ADDRESS_ID = 11;
		int IDX_TIMEZONE = 12;
		int IDX_APPOINTMENTCOUNT = 13;
		int IDX_BUILDING=14;
		int IDX_FLOOR=15;
		int IDX_ROOM=16;
		int IDX_BED=17;
		int IDX_PAYMENT=18;
		int IDX_RECHARGE=19;
		int IDX_RESIDENTMODE=20;
	}

	public static void createTable(SQLiteDatabase db) {
		// Drops any existing table first, so rebuilding erases all seniors.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(TABLE_NAME).append('(');
		sb.append("_id integer primary key,");
		sb.append(PROVIDER_ID).append(" integer NOT NULL,");
		sb.append(FIRST_NAME).append(" text,");
		sb.append(LAST_NAME).append(" text,");
		sb.append(DISPLAY_FORMAT).append(" integer NOT NULL,");
		sb.append(GENDER).append(" text,");
		sb.append(BIRTH_DATE).append(" text,");
		sb.append(PHONE).append(" text,");
		sb.append(MOBILE).append(" text,");
		sb.append(EMAIL).append(" text,");
		sb.append(ICON).append(" text,");
		sb.append(ADDRESS_ID).append(" integer NOT NULL,");
		sb.append(TIMEZONE).append(" text,");
		sb.append(APPOINTMENTCOUNT).append(" integer NOT NULL DEFAULT 0,");
		sb.append(BUILDING).append(" text,");
		sb.append(FLOOR).append(" text,");
		sb.append(ROOM).append(" text,");
		sb.append(BED).append(" text,");
		sb.append(PAYMENT).append(" integer NOT NULL DEFAULT 0,");
		sb.append(RECHARGE).append(" integer NOT NULL DEFAULT 0,");
		sb.append(RESIDENTMODE).append(" integer NOT NULL DEFAULT 0,");
		// Ties address_id to an address row. address_id is also NOT NULL, so every insert must
		// supply one, as well as provider_id and display_format.
		sb.append(" FOREIGN KEY(address_id) REFERENCES address(_id)");
		sb.append(')');
		db.execSQL(sb.toString());
		Logger.i(TABLE_NAME + " table created.");
	}

	public static long saveOrUpdate(Context ctx, SQLiteDatabase db, ContentValues cv) {
		Integer id = (Integer) cv.get(BaseColumns._ID);
		// A missing _id means a plain insert that returns the new row id.
		return (id != null) ? saveOrUpdate(ctx, db, cv, id) : db.insertOrThrow(TABLE_NAME, null, cv);
	}

	public static long saveOrUpdate(Context ctx, SQLiteDatabase db, ContentValues cv, long id) {
		long ret = 0;
		String selection = BaseColumns._ID + '=' + id;
		// A null projection returns every column, so Projection indices line up with the cursor.
		Cursor cursor = db.query(TABLE_NAME, null, selection, null, null, null, null);
		try {
			if (!cursor.moveToNext()) {
				// cv keeps its _id, so the inserted row takes the requested id and ret returns it.
				ret = db.insertOrThrow(TABLE_NAME, null, cv);
			}
			else {
				String savedIcon = cursor.getString(Projection.IDX_ICON);
				String newIcon = cv.getAsString(ICON);
				// The stored icon file is deleted when the saved icon value differs from the
				// incoming one. A cv without an ICON key keeps the column, and so the file. Nothing
				// is deleted when the saved value is null.
				if (savedIcon != null && cv.containsKey(ICON) && !savedIcon.equals(newIcon)) {
					// This name matches saveIcon and openFile, so the deleted file is the one
					// openFile would have served for this id.
					String name = "senior_" + id + ".png";
					File file = ctx.getFileStreamPath(name);
					if (file.exists() && !file.delete()) {
						Logger.e("Failed to remove icon file: " + name);
					}
				}
				// The row is updated even when deleting the icon file failed, which is only
				// logged.
				db.update(TABLE_NAME, cv, selection, null);
			}
		}
		finally {
			cursor.close();
		}
		return ret;
	}
	
	 /**
	  * Writes to the same "senior_<id>.png" path that openFile reads and saveOrUpdate deletes,
	  * passing the target file and url to Protocol.downloadIcon.
	  */
	 public static void saveIcon(Context ctx, long id, String url) {
	        String name = "senior_" + id + ".png";
	        File file = ctx.getFileStreamPath(name);
	        Protocol.downloadIcon(ctx, file, url);
	    }
}
