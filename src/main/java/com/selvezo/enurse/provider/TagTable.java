/*
 * Defines the tag table and an upsert keyed by the tag_no text column rather than by _id.
 * createTable drops the table and rebuilds it empty. saveOrUpdate always looks for an existing row
 * with the incoming tag_no before choosing to update or insert.
 */
package com.selvezo.enurse.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.selvezo.common.util.Logger;

@SuppressWarnings("unused")
public final class TagTable {

    private TagTable() {
    }


    public static final String TABLE_NAME = "tag";

    public interface Projection {
        int IDX_ID = 0;
        int IDX_TAG_NO = 1;
        int IDX_TYPE = 2;
        int IDX_SENIOR_ID = 3;
        int IDX_BUILDING_ID = 4;
        int IDX_FLOOR_ID = 5;
        int IDX_ROOM_ID = 6;
        int IDX_BED_ID = 7;
        int IDX_STATUS = 8;
    }

    public static final String TAG_NO = "tag_no";
    public static final String TYPE = "type";
    public static final String SENIOR_ID = "senior_id";
    public static final String BUILDING_ID = "building_id";
    public static final String FLOOR_ID = "floor_id";
    public static final String ROOM_ID = "room_id";
    public static final String BED_ID = "bed_id";
    public static final String STATUS = "status";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(TABLE_NAME).append("(");
        sb.append(BaseColumns._ID).append(" integer primary key,");
        sb.append(TAG_NO).append(" text NOT NULL,");
        sb.append(TYPE).append(" text NOT NULL,");
        // The senior, building, floor, room and bed links are all nullable, so a tag row can carry
        // any subset of them.
        sb.append(SENIOR_ID).append(" integer,");
        sb.append(BUILDING_ID).append(" integer,");
        sb.append(FLOOR_ID).append(" integer,");
        sb.append(ROOM_ID).append(" integer,");
        sb.append(BED_ID).append(" integer,");
        sb.append(STATUS).append(" integer NOT NULL DEFAULT 0)");
        db.execSQL(sb.toString());
        Logger.i(TABLE_NAME + " table created.");
    }

    public static long saveOrUpdate(SQLiteDatabase db, ContentValues cv) {
        // The tag_no is read as a String and escaped with quotes, so tag_no A1 gives the clause
        // tag_no='A1'.
        String tagNo = (String) cv.get(TAG_NO);
        StringBuilder sb = new StringBuilder();
        sb.append(TAG_NO).append("=").append(DatabaseUtils.sqlEscapeString(tagNo));
        String where = sb.toString();
        // The projection only serves the existence test; no column of the result is read.
        Cursor c = db.query(TABLE_NAME, InternalProvider.PROJECTION, where, null, null, null, null);
        try {
            if (c.moveToNext()) {
                db.update(TABLE_NAME, cv, where, null);
                // Returns 0 for an update and the new row id for an insert. insertOrThrow raises
                // SQLException when the insert fails, for example on a NOT NULL violation.
                return 0;
            } else {
                return db.insertOrThrow(TABLE_NAME, null, cv);
            }
        } finally {
            c.close();
        }
    }

}
