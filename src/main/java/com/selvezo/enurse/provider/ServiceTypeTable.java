/*
 * Defines the serviceType table and an upsert keyed by the _id column. createTable drops the table
 * and rebuilds it empty. saveOrUpdate looks for a row with the given _id and updates it, otherwise
 * inserts, and Projection lists column positions in createTable order.
 */
package com.selvezo.enurse.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.selvezo.common.util.Logger;

@SuppressWarnings("unused")
public final class ServiceTypeTable {

    private ServiceTypeTable() {
    }

    public static final String TABLE_NAME = "serviceType";

    public interface Projection {
        int IDX_ID = 0;
        int IDX_TYPE = 1;
        int IDX_NAME = 2;
        int IDX_DESCRIPTION = 3;
        int IDX_STANDARD = 4;
        int IDX_DEVIATION = 5;
        int IDX_COST = 6;
        int IDX_STATUS = 7;
        int IDX_USAGE = 8;
    }

    public static final String TYPE = "type";
    public static final String NAME = "name";
    public static final String DESCRIPTION = "description";
    public static final String STANDARD = "standard";
    public static final String DEVIATION = "deviation";
    public static final String COST = "cost";
    public static final String STATUS = "status";
    public static final String USAGE = "usage";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(TABLE_NAME).append("(");
        sb.append(BaseColumns._ID).append(" integer primary key,");
        sb.append(TYPE).append(" text NOT NULL,");
        sb.append(NAME).append(" text NOT NULL,");
        sb.append(DESCRIPTION).append(" text,");
        sb.append(STANDARD).append(" integer NOT NULL,");
        sb.append(DEVIATION).append(" integer NOT NULL,");
        sb.append(COST).append(" integer NOT NULL,");
        sb.append(STATUS).append(" integer NOT NULL,");
        // usage is the only column here with a default, so inserts may omit it but must supply
        // every other NOT NULL column.
        sb.append(USAGE).append(" integer NOT NULL DEFAULT 0)");
        db.execSQL(sb.toString());
        Logger.i(TABLE_NAME + " table created.");
    }

    public static long saveOrUpdate(SQLiteDatabase db, ContentValues cv) {
        // The value must be stored as an Integer, since a Long under _id throws
        // ClassCastException. Without an _id, the row is inserted and SQLite assigns the key.
        Integer serviceId = (Integer) cv.get(BaseColumns._ID);
        if (serviceId != null) {
            return saveOrUpdate(db, cv, serviceId.intValue());
        } else {
            return db.insertOrThrow(TABLE_NAME, null, cv);
        }
    }


    public static long saveOrUpdate(SQLiteDatabase db, ContentValues cv, int serviceId) {
        StringBuilder sb = new StringBuilder();
        // The integer is appended directly with no quoting, so _id 7 gives the clause _id=7.
        sb.append(BaseColumns._ID).append("=").append(serviceId);
        String where = sb.toString();
        Cursor c = db.query(TABLE_NAME, InternalProvider.PROJECTION, where, null, null, null, null);
        try {
            if (c.moveToNext()) {
                db.update(TABLE_NAME, cv, where, null);
                // Returns 0 after an update, otherwise the new row id from insertOrThrow, which
                // throws SQLException if the insert fails.
                return 0;
            } else {
                return db.insertOrThrow(TABLE_NAME, null, cv);
            }
        } finally {
            c.close();
        }
    }

}
