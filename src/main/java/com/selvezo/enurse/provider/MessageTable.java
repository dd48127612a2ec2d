/*
 * Defines the message table's columns and the cursor positions of a full-row query. It also holds
 * the create and upsert routines that InternalProvider's helper and insert call. saveOrUpdate
 * inserts when no row has the given _id, and otherwise overwrites the row only while its stored
 * status is below STATUS_ACKNOWOLEDGE.
 */
package com.selvezo.enurse.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.selvezo.common.util.Logger;

public final class MessageTable {
	public static final String TABLE_NAME = "message";
	
	public static final String USER_ID = "user_id";
	public static final String SENDER_ID = "sender_id";
	public static final String SENDER_NAME = "sender_name";
	public static final String SENDER_ICON = "sender_icon";
	public static final String TYPE = "type";
	public static final String TITLE = "title";
	public static final String MESSAGE = "message";
	public static final String SEND_TIME = "send_time";
	public static final String SYNC_FLAG = "sync_flag";
	public static final String STATUS = "status";

	private MessageTable() {
	}
	
	/**
	 * Positions follow the column order in createTable. They are valid only for cursors queried
	 * with a null projection, as in saveOrUpdate.
	 */
	public interface Projection {
		int IDX_ID = 0;
		int IDX_USER_ID = 1;
		int IDX_SENDER_ID = 2;
		int IDX_SENDER_NAME = 3;
		int IDX_SENDER_ICON = 4;
		int IDX_TYPE = 5;
		int IDX_TITLE = 6;
		int IDX_MESSAGE = 7;
		int IDX_SEND_TIME = 8;
		int IDX_SYNC_FLAG = 9;
		int IDX_STATUS = 10;
	}
	
	/**
	 * Drops any existing table first, so every call erases all stored messages.
	 */
	public static void createTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ").append(TABLE_NAME).append('(');
		sb.append("_id integer primary key,");
		sb.append(USER_ID).append(" integer NOT NULL,");
		sb.append(SENDER_ID).append(" integer NOT NULL,");
		sb.append(SENDER_NAME).append(" text,");
		sb.append(SENDER_ICON).append(" text,");
		sb.append(TYPE).append(" integer NOT NULL,");
		sb.append(TITLE).append(" text,");
		sb.append(MESSAGE).append(" text,");
		sb.append(SEND_TIME).append(" integer NOT NULL,");
		sb.append(SYNC_FLAG).append(" integer NOT NULL DEFAULT 0,");
		sb.append(STATUS).append(" integer NOT NULL DEFAULT 0");
		sb.append(')');
		db.execSQL(sb.toString());
		Logger.i(TABLE_NAME + " table created.");
	}
	
	public static long saveOrUpdate(SQLiteDatabase db, ContentValues cv) {
		// Without an _id the values are inserted and the new row id is returned. insertOrThrow
		// throws SQLException if user_id, sender_id, type or send_time is absent, since those are
		// NOT NULL with no default.
		Integer id = (Integer) cv.get(BaseColumns._ID);
		return (id != null) ? saveOrUpdate(db, cv, id) : db.insertOrThrow(TABLE_NAME, null, cv);
	}

	public static long saveOrUpdate(SQLiteDatabase db, ContentValues cv, long id) {
		long ret = 0;
		// The id is concatenated into the clause, e.g. "_id=7".
		String selection = BaseColumns._ID + '=' + id;
		Cursor cursor = db.query(TABLE_NAME, null, selection, null, null, null, null);
		try {
            // With no row, the values are inserted; because cv still holds _id, the row takes that
            // id and ret becomes it.
            if (!cursor.moveToNext()) {
                ret = db.insertOrThrow(TABLE_NAME, null, cv);
            }
            else {
                // A stored status of 1 lets cv overwrite the row. A status of 10, 100 or 300
                // leaves it unchanged and drops cv without notice.
                int status = cursor.getInt(Projection.IDX_STATUS);
                if (status < InternalProvider.STATUS_ACKNOWOLEDGE) {
                    db.update(TABLE_NAME, cv, selection, null);
                }
            }
        }
        finally {
            cursor.close();
        }
		// This is 0 whenever the row already existed, whether or not it was updated.
		return ret;
	}
}
