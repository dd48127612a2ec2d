/*
 * Defines the service table's schema and an upsert that uses the text sid column as the natural
 * key. createTable drops the table and recreates it, so each call leaves it empty. saveOrUpdate
 * looks the row up by sid, then updates it or inserts a new one. The Projection indices follow the
 * column order written in createTable.
 */
package com.selvezo.enurse.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.selvezo.common.util.Logger;

@SuppressWarnings("unused")
public final class ServiceTable {

    private ServiceTable() {
    }

    public static final String TABLE_NAME = "service";

    /**
     * Column positions in createTable order, with _id at 0, for cursors whose columns come back in
     * that order.
     */
    public interface Projection {
        int IDX_ID = 0;
        int IDX_USER_ID = 1;
        int IDX_SID = 2;
        int IDX_SERVICE_ID = 3;
        int IDX_SENIOR_ID = 4;
        int IDX_SCHEDULED_TIME = 5;
        int IDX_COMPLETE_TIME = 6;
        int IDX_FREQUENCY = 7;
        int IDX_STATUS = 8;
    }

    public static final String USER_ID = "user_id";
    public static final String SID = "sid";
    public static final String SERVICE_ID = "service_id";
    public static final String SENIOR_ID = "senior_id";
    public static final String SCHEDULED_TIME = "scheduled_time";
    public static final String COMPLETE_TIME = "complete_time";
    public static final String FREQUENCY = "frequency";
    public static final String STATUS = "status";

    public static void createTable(SQLiteDatabase db) {
        // Dropping first discards every existing row whenever the table is rebuilt.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(TABLE_NAME).append("(");
        sb.append(BaseColumns._ID).append(" integer primary key,");
        sb.append(USER_ID).append(" integer NOT NULL,");
        sb.append(SID).append(" text NOT NULL,");
        sb.append(SERVICE_ID).append(" integer NOT NULL,");
        sb.append(SENIOR_ID).append(" integer NOT NULL,");
        sb.append(SCHEDULED_TIME).append(" integer NOT NULL DEFAULT 0,");
        sb.append(COMPLETE_TIME).append(" integer NOT NULL DEFAULT 0,");
        sb.append(FREQUENCY).append(" text,");
        sb.append(STATUS).append(" integer NOT NULL DEFAULT 0)");
        db.execSQL(sb.toString());
        Logger.i(TABLE_NAME + " table created.");
    }

    public static long saveOrUpdate(SQLiteDatabase db, ContentValues cv) {
        // The cast throws ClassCastException if sid holds a non-String value. With no sid, the row
        // is inserted without a lookup.
        String sId = (String) cv.get(SID);
        if (sId != null) {
            return saveOrUpdate(db, cv, sId);
        } else {
            return db.insertOrThrow(TABLE_NAME, null, cv);
        }
    }

    public static long saveOrUpdate(SQLiteDatabase db, ContentValues cv, String sId) {
        StringBuilder sb = new StringBuilder();
        // sqlEscapeString quotes the value and doubles inner quotes, so a sid of ab'c becomes the
        // clause sid='ab''c'.
        sb.append(SID).append("=").append(DatabaseUtils.sqlEscapeString(sId));
        String where = sb.toString();
        Cursor c = db.query(TABLE_NAME, InternalProvider.PROJECTION, where, null, null, null, null);
        try {
            if (c.moveToNext()) {
                db.update(TABLE_NAME, cv, where, null);
                // An update returns 0 rather than a row count. An insert returns the new row id,
                // and insertOrThrow throws SQLException on failure.
                return 0;
            } else {
                return db.insertOrThrow(TABLE_NAME, null, cv);
            }
        } finally {
            c.close();
        }
    }

}
