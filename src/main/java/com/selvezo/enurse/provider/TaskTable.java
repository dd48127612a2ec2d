/*
 * Defines the task table and an upsert keyed by the text task_id that never lets a task's status
 * go backwards. createTable drops the table and rebuilds it empty, with a foreign key from
 * senior_id to the senior table's _id. saveOrUpdate reads the stored row with all columns and
 * compares its status with the incoming one before updating, or inserts when no row exists. The
 * Projection indices follow the createTable column order, which is what lets the status index work
 * on that all-column cursor.
 */
package com.selvezo.enurse.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.selvezo.common.util.Logger;

@SuppressWarnings("unused")
public final class TaskTable {

    private TaskTable() {
    }

    public static final String TABLE_NAME = "task";

    /**
     * Indices 0 to 21 mirror the 22 columns in createTable order, with _id at 0 and status last at
     * 21.
     */
    public interface Projection {
        int IDX_ID = 0;
        int IDX_USER_ID = 1;
        int IDX_TASK_ID = 2;
        int IDX_SENIOR_ID = 3;
        int IDX_TYPE = 4;
        int IDX_REQUEST_ID = 5;
        int IDX_SERVICE_ID = 6;
        int IDX_BEGIN_TIME = 7;
        int IDX_END_TIME = 8;
        int IDX_CHECKIN_TIME = 9;
        int IDX_CHECKOUT_TIME = 10;
        int IDX_TAG_NO = 11;
        int IDX_CONTENT = 12;
        int IDX_LAT = 13;
        int IDX_LNG = 14;
        int IDX_ACCURACY = 15;
        int IDX_TASK_LEFT = 16;
        int IDX_WORKER_MEMO = 17;
        int IDX_ACCEPT_TIME = 18;
        int IDX_SYNC_FLAG = 19;
        int IDX_NOTIFIED = 20;
        int IDX_STATUS = 21;
    }

    public static final String USER_ID = "user_id";
    public static final String TASK_ID = "task_id";
    public static final String SENIOR_ID = "senior_id";
    public static final String TYPE = "type";
    public static final String REQUEST_ID = "request_id";
    public static final String SERVICE_ID = "service_id";
    public static final String BEGIN_TIME = "begin_time";
    public static final String END_TIME = "end_time";
    public static final String CHECKIN_TIME = "checkin_time";
    public static final String CHECKOUT_TIME = "checkout_time";
    public static final String TAG_NO = "tag_no";
    public static final String CONTENT = "content";
    public static final String LAT = "lat";
    public static final String LNG = "lng";
    public static final String ACCURACY = "accuracy";
    public static final String TASK_LEFT = "task_left";
    public static final String WORKER_MEMO = "worker_memo";
    public static final String ACCEPT_TIME = "accept_time";
    public static final String SYNC_FLAG = "sync_flag";
    public static final String NOTIFIED = "notified";
    public static final String STATUS = "status";

    public static void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE ").append(TABLE_NAME).append("(");
        sb.append(BaseColumns._ID).append(" integer primary key,");
        sb.append(USER_ID).append(" integer NOT NULL,");
        sb.append(TASK_ID).append(" text NOT NULL,");
        sb.append(SENIOR_ID).append(" integer NOT NULL,");
        sb.append(TYPE).append(" text,");
        sb.append(REQUEST_ID).append(" text,");
        sb.append(SERVICE_ID).append(" integer NOT NULL DEFAULT 0,");
        sb.append(BEGIN_TIME).append(" integer NOT NULL DEFAULT 0,");
        sb.append(END_TIME).append(" integer NOT NULL DEFAULT 0,");
        sb.append(CHECKIN_TIME).append(" integer Not NULL DEFAULT 0,");
        sb.append(CHECKOUT_TIME).append(" integer NOT NULL DEFAULT 0,");
        sb.append(TAG_NO).append(" text,");
        sb.append(CONTENT).append(" text,");
        sb.append(LAT).append(" real,");
        sb.append(LNG).append(" real,");
        sb.append(ACCURACY).append(" real,");
        sb.append(TASK_LEFT).append(" integer NOT NULL DEFAULT 0,");
        sb.append(WORKER_MEMO).append(" text,");
        sb.append(ACCEPT_TIME).append(" integer NOT NULL DEFAULT 0,");
        sb.append(SYNC_FLAG).append(" integer NOT NULL DEFAULT 0,");
        sb.append(NOTIFIED).append(" integer NOT NULL DEFAULT 0,");
        sb.append(STATUS).append(" integer NOT NULL DEFAULT 0,");
        // SQLite enforces this foreign key only when foreign key support is switched on for the
        // connection.
        sb.append(" FOREIGN KEY(").append(SENIOR_ID).append(") REFERENCES ").append(
                "senior").append("(").append(BaseColumns._ID).append("))");
        db.execSQL(sb.toString());
        Logger.i(TABLE_NAME + " table created.");
    }

    public static long saveOrUpdate(SQLiteDatabase db, ContentValues cv) {
        // A non-String task_id throws ClassCastException. With no task_id, the row is inserted
        // directly and the status check is skipped.
        String taskId = (String) cv.get(TASK_ID);
        if (taskId != null) {
            return saveOrUpdate(db, cv, taskId);
        } else {
            return db.insertOrThrow(TABLE_NAME, null, cv);
        }
    }

    public static long saveOrUpdate(SQLiteDatabase db, ContentValues cv, String taskId) {
        StringBuilder sb = new StringBuilder();
        sb.append(TASK_ID).append("=").append(DatabaseUtils.sqlEscapeString(taskId));
        String where = sb.toString();
        // A null projection returns every column in table order, so Projection.IDX_STATUS (21)
        // points at status.
        Cursor c = db.query(TABLE_NAME, null, where, null, null, null, null);
        try {
            if (c.moveToNext()) {
                int oldStatus = c.getInt(Projection.IDX_STATUS);
                Integer newStatus = (Integer) cv.get(STATUS);
                // Example: a stored status of 3 and an incoming status of 2 drop both status and
                // sync_flag from cv. The update then keeps 3 and the old sync flag while the other
                // columns still change. An incoming 3 or higher, or no status at all, updates
                // normally.
                if (newStatus != null && newStatus.intValue() < oldStatus) {
                    // This removes keys from the caller's own ContentValues, so they are gone from
                    // it after the call.
                    cv.remove(TaskTable.STATUS);
                    cv.remove(TaskTable.SYNC_FLAG);
                }
                db.update(TABLE_NAME, cv, where, null);
                // Returns 0 after an update and the new row id after an insert; insertOrThrow
                // throws SQLException on failure.
                return 0;
            } else {
                return db.insertOrThrow(TABLE_NAME, null, cv);
            }
        } finally {
            c.close();
        }
    }

}
