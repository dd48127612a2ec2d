/*
 * Converts between the local content-provider tables and the JSON model objects. Read methods
 * query an InternalProvider URI, map each row by that table's Projection column indexes, and close
 * the cursor in a finally block. Write methods build ContentValues and insert, update or delete
 * through the ContentResolver. Methods taking a Context and a where clause mostly scope it to the
 * signed-in account via withAppendedUserId, which reads the account id from Prefs; those taking a
 * bare ContentResolver pass the caller's clause through unchanged. Lookups chain: task and
 * night-watch reads fetch seniors, and getSenior in turn fetches the address and may start an icon
 * download. saveServerData is the bulk path: it stores a whole server Response, prunes expired
 * rows, and raises alarms, notifications and the worker service.
 */
package com.selvezo.enurse.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.selvezo.common.alarm.AlarmService;
import com.selvezo.common.util.Logger;
import com.selvezo.dsc.json.AccountInfo;
import com.selvezo.dsc.json.AddressInfo;
import com.selvezo.dsc.json.AttendanceInfo;
import com.selvezo.dsc.json.DailyWorkInfo;
import com.selvezo.dsc.json.HealthBundle;
import com.selvezo.dsc.json.MessageInfo;
import com.selvezo.dsc.json.NightWatchInfo;
import com.selvezo.dsc.json.Response;
import com.selvezo.dsc.json.SeniorInfo;
import com.selvezo.dsc.json.ServiceInfo;
import com.selvezo.dsc.json.ServiceType;
import com.selvezo.dsc.json.TagInfo;
import com.selvezo.dsc.json.TaskInfo;
import com.selvezo.enurse.R;
import com.selvezo.enurse.provider.AddressTable;
import com.selvezo.enurse.provider.AttendanceTable;
import com.selvezo.enurse.provider.DailyWorkTable;
import com.selvezo.enurse.provider.HealthDataTable;
import com.selvezo.enurse.provider.InternalProvider;
import com.selvezo.enurse.provider.MessageTable;
import com.selvezo.enurse.provider.NightWatchTable;
import com.selvezo.enurse.provider.SeniorTable;
import com.selvezo.enurse.provider.ServiceTable;
import com.selvezo.enurse.provider.ServiceTypeTable;
import com.selvezo.enurse.provider.TagTable;
import com.selvezo.enurse.provider.TaskTable;
import com.selvezo.enurse.service.WorkerService;
import com.selvezo.enurse.ws.Protocol;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Query utility class
 * 
 */
public final class DbUtils {

    private DbUtils() {
    };

    /**
     * Reads the current account's task rows using the caller's clause and order, turning each into
     * a TaskInfo with its senior and service type attached. A fresh Cache is created for each
     * call, so rows sharing a senior or service type go through the same Cache object and nothing
     * carries over between calls. A null where returns all of the account's tasks.
     */
    public static List<TaskInfo> getTasks(Context context, String where,
            String order) {
        where = withAppendedUserId(context, where);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(InternalProvider.URI_TASK, null, where,
                null, order);

        try {
            List<TaskInfo> tasks = new ArrayList<TaskInfo>(cursor.getCount());
            Cache cache = new Cache();
            while (cursor.moveToNext()) {
                TaskInfo task = new TaskInfo();
                // The senior and service ids are read first because they feed the Cache lookups;
                // the service id is also written back below through setServiceId.
                int seniorId = cursor.getInt(TaskTable.Projection.IDX_SENIOR_ID);
                int serviceId = cursor.getInt(TaskTable.Projection.IDX_SERVICE_ID);
                task.setSenior(cache.getSenior(context, seniorId));
                task.setServiceType(cache.getServiceType(context, serviceId));
                // The row's local _ID becomes the notification id, while IDX_TASK_ID holds the
                // server's string id. saveTask sets the same notification id from its insert
                // result.
                task.setNotificationId(cursor.getInt(TaskTable.Projection.IDX_ID));
                task.setId(cursor.getString(TaskTable.Projection.IDX_TASK_ID));
                task.setType(cursor.getString(TaskTable.Projection.IDX_TYPE));
                task.setRequestId(cursor.getString(TaskTable.Projection.IDX_REQUEST_ID));
                task.setServiceId(serviceId);
                task.setBeginTime(cursor.getLong(TaskTable.Projection.IDX_BEGIN_TIME));
                task.setEndTime(cursor.getLong(TaskTable.Projection.IDX_END_TIME));
                task.setCheckinTime(cursor.getLong(TaskTable.Projection.IDX_CHECKIN_TIME));
                task.setCheckoutTime(cursor.getLong(TaskTable.Projection.IDX_CHECKOUT_TIME));
                task.setTagNo(cursor.getString(TaskTable.Projection.IDX_TAG_NO));
                task.setContent(cursor.getString(TaskTable.Projection.IDX_CONTENT));
                // Location is read only when lat is non-null, and lng and accuracy are taken to
                // come with it. This matches saveTask, which writes all three only when lat is
                // set.
                if (!cursor.isNull(TaskTable.Projection.IDX_LAT)) {
                    task.setLat(cursor.getDouble(TaskTable.Projection.IDX_LAT));
                    task.setLng(cursor.getDouble(TaskTable.Projection.IDX_LNG));
                    task.setAccuracy(cursor.getFloat(TaskTable.Projection.IDX_ACCURACY));
                }
                task.setTaskLeft(cursor.getInt(TaskTable.Projection.IDX_TASK_LEFT));
                task.setWorkerMemo(cursor.getString(TaskTable.Projection.IDX_WORKER_MEMO));
                task.setAcceptTime(cursor.getLong(TaskTable.Projection.IDX_ACCEPT_TIME));
                task.setSyncFlag(cursor.getInt(TaskTable.Projection.IDX_SYNC_FLAG));
                task.setNotified(cursor.getInt(TaskTable.Projection.IDX_NOTIFIED));
                task.setStatus(cursor.getInt(TaskTable.Projection.IDX_STATUS));
                tasks.add(task);
            }
            return tasks;
        } finally {
            // Closing in finally releases the cursor even when a mapping call such as a Cache
            // lookup throws; the other readers below follow the same pattern.
            cursor.close();
        }
    }

    /**
     * Inserts one task row for the given account. Optional values are left out of the insert
     * rather than written as 0 or null: check-in, check-out and accept times only when above 0,
     * the tag number only when non-null, and location only when lat is non-null. Returns true, and
     * stores the new row id on the task as its notification id, only when the id parsed from the
     * returned URI is positive.
     */
    public static boolean saveTask(Context context, TaskInfo task, int accountId) {
        ContentValues values = new ContentValues();
        values.put("user_id", accountId);
        values.put("task_id", task.getId());
        values.put("senior_id", task.getSeniorId());
        values.put("type", task.getType());
        values.put("request_id", task.getRequestId());
        values.put("service_id", task.getServiceId());
        values.put("begin_time", task.getBeginTime());
        values.put("end_time", task.getEndTime());
        values.put("worker_memo", task.getWorkerMemo());
        values.put("sync_flag", task.getSyncFlag());
        values.put("notified", task.getNotified());

        long checkInTime = task.getCheckinTime();
        if (checkInTime > 0) {
            values.put("checkin_time", checkInTime);
        }

        long checkOutTime = task.getCheckoutTime();
        if (checkOutTime > 0) {
            values.put("checkout_time", checkOutTime);
        }
        if (task.getTagNo() != null) {
            values.put("tag_no", task.getTagNo());
        }
        if (task.getLat() != null) {
            values.put("lat", task.getLat());
            values.put("lng", task.getLng());
            values.put("accuracy", task.getAccuracy());
        }
        values.put("content", task.getContent());
        values.put("task_left", task.getTaskLeft());
        long acceptTime = task.getAcceptTime();
        if (acceptTime > 0) {
            values.put("accept_time", acceptTime);
        }
        values.put("status", task.getStatus());
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(InternalProvider.URI_TASK, values);
        int notifyId = (int) ContentUris.parseId(uri);
        if (notifyId > 0) {
            task.setNotificationId(notifyId);
            return true;
        }
        return false;
    }

    /**
     * Reads the current account's attendance rows and turns the stored begin and end millis into
     * Date objects. The floor name comes back as stored; saveServerData writes "" for a missing
     * one.
     */
    public static List<AttendanceInfo> getAttendances(Context context,
            String where, String order) {
        where = withAppendedUserId(context, where);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(InternalProvider.URI_ATTENDANCE, null,
                where, null, order);

        try {
            List<AttendanceInfo> attendances = new ArrayList<AttendanceInfo>(
                    cursor.getCount());
            while (cursor.moveToNext()) {
                AttendanceInfo attendance = new AttendanceInfo();
                attendance.setAttendanceId(cursor.getString(AttendanceTable.Projection.IDX_ATTENDANCE_ID));
                attendance.setAttendanceTypeName(cursor.getString(AttendanceTable.Projection.IDX_TYPE));
                attendance.setBeginTime(new Date(cursor.getLong(AttendanceTable.Projection.IDX_BEGIN_TIME)));
                attendance.setEndTime(new Date(cursor.getLong(AttendanceTable.Projection.IDX_END_TIME)));
                attendance.setFloorName(cursor.getString(AttendanceTable.Projection.IDX_FLOOR_NAME));
                attendances.add(attendance);
            }
            return attendances;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns the current account's daily works whose status is below 10. No sort order is given,
     * so rows come back in the provider's default order. Begin and end times are read as ints, not
     * as millisecond longs.
     */
    public static List<DailyWorkInfo> getDailyWorks(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String where = "status<10";
        where = withAppendedUserId(context, where);
        Cursor cursor = resolver.query(InternalProvider.URI_DAILY_WORK, null,
                where, null, null);

        try {
            List<DailyWorkInfo> works = new ArrayList<DailyWorkInfo>(
                    cursor.getCount());
            while (cursor.moveToNext()) {
                DailyWorkInfo work = new DailyWorkInfo();
                work.setId(cursor.getInt(DailyWorkTable.Projection.IDX_ID));
                work.setName(cursor.getString(DailyWorkTable.Projection.IDX_NAME));
                work.setType(cursor.getString(DailyWorkTable.Projection.IDX_TYPE));
                work.setDescription(cursor.getString(DailyWorkTable.Projection.IDX_DESCRIPTION));
                work.setBeginTime(cursor.getInt(DailyWorkTable.Projection.IDX_BEGIN_TIME));
                work.setEndTime(cursor.getInt(DailyWorkTable.Projection.IDX_END_TIME));
                work.setStatus(cursor.getInt(DailyWorkTable.Projection.IDX_STATUS));
                works.add(work);
            }
            return works;
        } finally {
            cursor.close();
        }
    }

    /**
     * Maps whichever row the cursor is on. The caller positions and closes the cursor. Both
     * getServiceType(Context, int) and getServiceTypes use this method, so they build a
     * ServiceType from the same columns.
     */
    public static ServiceType getServiceType(Cursor cursor) {
        ServiceType serviceType = new ServiceType();
        serviceType.setId(cursor.getInt(ServiceTypeTable.Projection.IDX_ID));
        serviceType.setType(cursor.getString(ServiceTypeTable.Projection.IDX_TYPE));
        serviceType.setName(cursor.getString(ServiceTypeTable.Projection.IDX_NAME));
        serviceType.setDescription(cursor.getString(ServiceTypeTable.Projection.IDX_DESCRIPTION));
        serviceType.setStandard(cursor.getInt(ServiceTypeTable.Projection.IDX_STANDARD));
        serviceType.setDeviation(cursor.getInt(ServiceTypeTable.Projection.IDX_DEVIATION));
        serviceType.setCost(cursor.getInt(ServiceTypeTable.Projection.IDX_COST));
        serviceType.setStatus(cursor.getInt(ServiceTypeTable.Projection.IDX_STATUS));
        return serviceType;
    }

    /**
     * Looks up a service type by its _ID and returns null when no row matches. Service types carry
     * no user_id, so the lookup is not scoped to an account.
     */
    public static ServiceType getServiceType(Context context, int serviceId) {
        ServiceType serviceType = null;
        String where = BaseColumns._ID + "=" + serviceId;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(InternalProvider.URI_SERVICE_TYPE, null,
                where, null, null);
        try {
            if (cursor.moveToNext()) {
                serviceType = getServiceType(cursor);
            }
        } finally {
            cursor.close();
        }
        return serviceType;
    }

    /**
     * Returns active service types (status 0) for all accounts, most-used first by the usage
     * column. For example, rows with usages 9, 4 and 0 come out in that order.
     */
    public static List<ServiceType> getServiceTypes(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String where = "status=0";
        String orderBy = "usage DESC";
        Cursor cursor = resolver.query(InternalProvider.URI_SERVICE_TYPE, null,
                where, null, orderBy);

        try {
            List<ServiceType> services = new ArrayList<ServiceType>(
                    cursor.getCount());
            while (cursor.moveToNext()) {
                ServiceType serviceType = getServiceType(cursor);
                services.add(serviceType);
            }
            return services;
        } finally {
            cursor.close();
        }
    }

    /**
     * Sets usage to the object's in-memory usage plus one (for example 4 becomes 5) rather than
     * incrementing in SQL, so the stored value is only as current as the caller's object. Returns
     * true when at least one row was updated.
     */
    public static boolean updateServiceType(Context context,
            ServiceType serviceType) {
        ContentValues values = new ContentValues();
        values.put("usage", serviceType.getUsage() + 1);

        String where = BaseColumns._ID + "=" + serviceType.getId();
        ContentResolver resolver = context.getContentResolver();
        int cnt = resolver.update(InternalProvider.URI_SERVICE_TYPE, values,
                where, null);
        return cnt > 0;
    }

    /**
     * Reads the current account's services; a null where returns all of them. saveServerData
     * stores complete_time as 0 for a service not yet done, so such a service comes back with new
     * Date(0), the epoch, rather than null.
     */
    public static List<ServiceInfo> getServices(Context context, String where) {
        where = withAppendedUserId(context, where);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(InternalProvider.URI_SERVICE, null,
                where, null, null);

        try {
            List<ServiceInfo> services = new ArrayList<ServiceInfo>(
                    cursor.getCount());
            while (cursor.moveToNext()) {
                ServiceInfo service = new ServiceInfo();
                service.setId(cursor.getString(ServiceTable.Projection.IDX_SID));
                service.setServiceId(cursor.getInt(ServiceTable.Projection.IDX_SERVICE_ID));
                service.setSeniorId(cursor.getInt(ServiceTable.Projection.IDX_SENIOR_ID));
                service.setScheduledTime(new Date(cursor.getLong(ServiceTable.Projection.IDX_SCHEDULED_TIME)));
                service.setCompleteTime(new Date(cursor.getLong(ServiceTable.Projection.IDX_COMPLETE_TIME)));
                service.setFrequency(cursor.getString(ServiceTable.Projection.IDX_FREQUENCY));
                service.setStatus(cursor.getInt(ServiceTable.Projection.IDX_STATUS));
                services.add(service);
            }
            return services;
        } finally {
            cursor.close();
        }
    }

    /**
     * Resolves a tag number to its senior through the tag table. sqlEscapeString quotes the value
     * and doubles any single quote, so O'Brien becomes 'O''Brien' and the value cannot break the
     * clause. Returns null when no tag matches. When the tag exists but its senior row does not,
     * getSenior still returns an empty SeniorInfo.
     */
    public static SeniorInfo getSeniorByTag(Context context, String tagNo) {
        SeniorInfo senior = null;
        ContentResolver resolver = context.getContentResolver();
        String where = "tag_no="
                + DatabaseUtils.sqlEscapeString(tagNo);
        Cursor cursor = resolver.query(InternalProvider.URI_TAG, null, where,
                null, null);
        try {
            if (cursor.moveToNext()) {
                int seniorId = cursor.getInt(TagTable.Projection.IDX_SENIOR_ID);
                senior = getSenior(context, seniorId);
            }
        } finally {
            cursor.close();
        }
        return senior;
    }

    /**
     * Takes a resolver and an unscoped clause, so filtering by user_id is left to the caller.
     * Results come back newest first by send_time.
     */
    public static List<MessageInfo> getMessages(ContentResolver resolver,
            String where) {
        Cursor cursor = resolver.query(InternalProvider.URI_MESSAGE, null,
                where, null, "send_time DESC");

        try {
            List<MessageInfo> messages = new ArrayList<MessageInfo>(
                    cursor.getCount());
            while (cursor.moveToNext()) {
                MessageInfo message = getMessage(cursor);
                messages.add(message);
            }
            return messages;
        } finally {
            cursor.close();
        }
    }

    /**
     * Looks up one message by its _ID and returns null when no row matches.
     */
    public static MessageInfo getMessage(ContentResolver resolver, int messageId) {
        MessageInfo message = null;
        String where = BaseColumns._ID + "=" + messageId;
        Cursor cursor = resolver.query(InternalProvider.URI_MESSAGE, null,
                where, null, null);
        try {
            if (cursor.moveToNext()) {
                message = getMessage(cursor);
            }
        } finally {
            cursor.close();
        }
        return message;
    }

    /**
     * Inserts a message under the server's own id as _ID, for the given account. getSendTime()
     * must be non-null, since its millis are read directly. Returns true, and writes the parsed id
     * back onto the message, only when that id is positive.
     */
    public static boolean saveMessage(ContentResolver resolver,
            MessageInfo message, int accountId) {
        ContentValues values = new ContentValues();
        values.put(BaseColumns._ID, message.getId());
        values.put("user_id", accountId);
        values.put("sender_id", message.getSenderId());
        values.put("sender_name", message.getSenderName());
        values.put("sender_icon", message.getSenderIcon());
        values.put("sender_id", message.getSenderId());
        values.put("send_time", message.getSendTime().getTime());
        values.put("type", message.getType());
        values.put("title", message.getTitle());
        values.put("message", message.getMessage());
        values.put("message", message.getMessage());
        values.put("status", message.getStatus());
        Uri uri = resolver.insert(InternalProvider.URI_MESSAGE, values);
        int messageId = (int) ContentUris.parseId(uri);
        if (messageId > 0) {
            message.setId(messageId);
            return true;
        }
        return false;
    }

    /**
     * Maps the row the cursor is on. Both getMessages and getMessage(ContentResolver, int) use it,
     * so they read the same columns; the caller owns the cursor.
     */
    private static MessageInfo getMessage(Cursor cursor) {
        MessageInfo message = new MessageInfo();
        message.setId(cursor.getInt(MessageTable.Projection.IDX_ID));
        message.setSenderId(cursor.getInt(MessageTable.Projection.IDX_SENDER_ID));
        message.setSenderName(cursor.getString(MessageTable.Projection.IDX_SENDER_NAME));
        message.setSenderIcon(cursor.getString(MessageTable.Projection.IDX_SENDER_ICON));
        message.setType(cursor.getInt(MessageTable.Projection.IDX_TYPE));
        message.setTitle(cursor.getString(MessageTable.Projection.IDX_TITLE));
        message.setMessage(cursor.getString(MessageTable.Projection.IDX_MESSAGE));
        message.setSendTime(new Date(cursor.getLong(MessageTable.Projection.IDX_SEND_TIME)));
        message.setSyncFlag(cursor.getInt(MessageTable.Projection.IDX_SYNC_FLAG));
        message.setStatus(cursor.getInt(MessageTable.Projection.IDX_STATUS));
        return message;
    }

    /**
     * Deletes the current account's messages with status 300 and reports whether any row was
     * removed. saveServerData deletes the same status with no account filter.
     */
    public static boolean cleanMessages(Context context) {
        String where = "status=300";
        where = withAppendedUserId(context, where);
        ContentResolver resolver = context.getContentResolver();
        int conut = resolver.delete(InternalProvider.URI_MESSAGE, where, null);
        return conut > 0;
    }

    /**
     * Never returns null. When no row has this _ID it logs a warning and returns an empty
     * SeniorInfo, so callers cannot spot a missing senior by checking for null. The address comes
     * from a second query and may be null.
     */
    public static SeniorInfo getSenior(Context context, int seniorId) {
        ContentResolver resolver = context.getContentResolver();
        String where = BaseColumns._ID + "=" + seniorId;
        Cursor cursor = resolver.query(InternalProvider.URI_SENIOR, null,
                where, null, null);

        try {
            SeniorInfo senior = new SeniorInfo();
            if (cursor.moveToNext()) {
                senior.setSeniorId(cursor.getInt(SeniorTable.Projection.IDX_ID));
                senior.setProviderId(cursor.getInt(SeniorTable.Projection.IDX_PROVIDER_ID));
                senior.setFirstName(cursor.getString(SeniorTable.Projection.IDX_FIRST_NAME));
                senior.setLastName(cursor.getString(SeniorTable.Projection.IDX_LAST_NAME));
                senior.setDisplayFormat(cursor.getInt(SeniorTable.Projection.IDX_DISPLAY_FORMAT));
                senior.setGender(cursor.getString(SeniorTable.Projection.IDX_GENDER));
                senior.setBirthDate(cursor.getString(SeniorTable.Projection.IDX_BIRTH_DATE));
                senior.setPhone(cursor.getString(SeniorTable.Projection.IDX_PHONE));
                senior.setMobile(cursor.getString(SeniorTable.Projection.IDX_MOBILE));
                senior.setEmail(cursor.getString(SeniorTable.Projection.IDX_EMAIL));
                senior.setIcon(cursor.getString(SeniorTable.Projection.IDX_ICON));
                // The address query runs while this cursor is still open; getAddress opens its own
                // cursor and closes it before returning.
                senior.setAddress(getAddress(resolver, cursor.getInt(SeniorTable.Projection.IDX_ADDRESS_ID)));
                senior.setTimezone(cursor.getString(SeniorTable.Projection.IDX_TIMEZONE));
                senior.setAppointmentCount(cursor.getInt(SeniorTable.Projection.IDX_APPOINTMENTCOUNT));
                senior.setBuilding(cursor.getString(SeniorTable.Projection.IDX_BUILDING));
                senior.setFloor(cursor.getString(SeniorTable.Projection.IDX_FLOOR));
                senior.setRoom(cursor.getString(SeniorTable.Projection.IDX_ROOM));
                senior.setBed(cursor.getString(SeniorTable.Projection.IDX_BED));
                senior.setPayment(cursor.getInt(SeniorTable.Projection.IDX_PAYMENT));
                senior.setRecharge(cursor.getInt(SeniorTable.Projection.IDX_RECHARGE));
                senior.setResidentMode(cursor.getInt(SeniorTable.Projection.IDX_RESIDENTMODE));

                // Downloads icon
                String icon = senior.getIcon();
                // The icon is stored in the app's private files as senior_<id>.png, for example
                // senior_12.png for senior 12. It is fetched only when that file is absent, so an
                // existing file is never refreshed here.
                if (icon != null) {
                    String fileName = "senior_" + senior.getSeniorId() + ".png";
                    File file = context.getFileStreamPath(fileName);
                    if (!file.exists()) {
                        Protocol.downloadIcon(context, file, icon);
                    }
                }
            } else {
                Logger.w("Senior not found:", seniorId);
            }
            return senior;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null when no address has this _ID. Lat and lng are kept as strings, as stored.
     */
    public static AddressInfo getAddress(ContentResolver resolver, int addressId) {
        String where = BaseColumns._ID + "=" + addressId;
        Cursor cursor = resolver.query(InternalProvider.URI_ADDRESS, null,
                where, null, null);

        try {
            if (!cursor.moveToNext()) return null;

            AddressInfo address = new AddressInfo();
            address.setId(cursor.getInt(AddressTable.Projection.IDX_ID));
            address.setStreetLine(cursor.getString(AddressTable.Projection.IDX_STREET_LINE));
            address.setCity(cursor.getString(AddressTable.Projection.IDX_CITY));
            address.setState(cursor.getString(AddressTable.Projection.IDX_STATE));
            address.setCountry(cursor.getString(AddressTable.Projection.IDX_COUNTRY));
            address.setZipCode(cursor.getString(AddressTable.Projection.IDX_ZIP_CODE));
            address.setLat(cursor.getString(AddressTable.Projection.IDX_LAT));
            address.setLng(cursor.getString(AddressTable.Projection.IDX_LNG));
            return address;
        } finally {
            cursor.close();
        }
    }

    /**
     * Sets the status and also marks sync_flag 1 on the given messages. With no ids, every message
     * row in the table is changed, with no account filter. The ids are joined without escaping, so
     * they must be numeric strings: "3" and "8" give "_id IN (3,8)".
     */
    public static void updateMessageState(ContentResolver resolver, int status,
            String... messageIds) {
        ContentValues values = new ContentValues(2);
        values.put("status", status);
        values.put("sync_flag", 1);

        if (messageIds.length == 0) {
            resolver.update(InternalProvider.URI_MESSAGE, values, null, null);
        } else {
            String where = BaseColumns._ID + " IN ("
                    + TextUtils.join(",", messageIds) + ")";
            resolver.update(InternalProvider.URI_MESSAGE, values, where, null);
        }
    }

    /**
     * Stores only readings above 0. If none of the ten readings is positive, nothing is inserted
     * and -1 is returned. Otherwise the row gets the current time and STATUS_NEW, and its new id
     * is returned. For example, a bundle with only hb 72 yields a row with hb set and the other
     * readings left out of the insert.
     */
    public static int saveHealthData(ContentResolver resolver,
            HealthBundle healthData) {
        ContentValues values = new ContentValues();
        values.put("senior_id", healthData.getSeniorId());
        values.put("tag_no", healthData.getTagNo());
        boolean hasData = false;
        if (healthData.getHb() > 0) {
            values.put("hb", healthData.getHb());
            hasData = true;
        }
        if (healthData.getBo() > 0) {
            values.put("bo", healthData.getBo());
            hasData = true;
        }
        if (healthData.getSp() > 0) {
            values.put("sp", healthData.getSp());
            hasData = true;
        }
        if (healthData.getDp() > 0) {
            values.put("dp", healthData.getDp());
            hasData = true;
        }
        if (healthData.getNd() > 0) {
            values.put("nd", healthData.getNd());
            hasData = true;
        }
        if (healthData.getBt() > 0) {
            values.put("bt", healthData.getBt());
            hasData = true;
        }
        if (healthData.getBg() > 0) {
            values.put("bg", healthData.getBg());
            hasData = true;
        }
        if (healthData.getPg() > 0) {
            values.put("pg", healthData.getPg());
            hasData = true;
        }
        if (healthData.getCc() > 0) {
            values.put("cc", healthData.getCc());
            hasData = true;
        }
        if (healthData.getWt() > 0) {
            values.put("wt", healthData.getWt());
            hasData = true;
        }
        if (!hasData) {
            return -1;
        }
        values.put("creation_time", System.currentTimeMillis());
        values.put("status", InternalProvider.STATUS_NEW);
        Uri uri = resolver.insert(InternalProvider.URI_HEALTH_DATA, values);
        return (int) ContentUris.parseId(uri);
    }

    /**
     * Reads health rows matching an unscoped clause, in the provider's order. Every reading is
     * read back as an int.
     */
    public static List<HealthBundle> getHeadlthData(ContentResolver resolver,
            String where) {
        List<HealthBundle> healthData = new ArrayList<HealthBundle>();
        Cursor cursor = resolver.query(InternalProvider.URI_HEALTH_DATA, null,
                where, null, null);

        try {
            while (cursor.moveToNext()) {
                HealthBundle data = new HealthBundle();
                data.setId(cursor.getInt(HealthDataTable.Projection.IDX_ID));
                data.setSeniorId(cursor.getInt(HealthDataTable.Projection.IDX_SENIOR_ID));
                data.setTagNo(cursor.getString(HealthDataTable.Projection.IDX_TAG_NO));
                data.setHb(cursor.getInt(HealthDataTable.Projection.IDX_HB));
                data.setBo(cursor.getInt(HealthDataTable.Projection.IDX_BO));
                data.setSp(cursor.getInt(HealthDataTable.Projection.IDX_SP));
                data.setDp(cursor.getInt(HealthDataTable.Projection.IDX_DP));
                data.setNd(cursor.getInt(HealthDataTable.Projection.IDX_ND));
                data.setBt(cursor.getInt(HealthDataTable.Projection.IDX_BT));
                data.setBg(cursor.getInt(HealthDataTable.Projection.IDX_BG));
                data.setPg(cursor.getInt(HealthDataTable.Projection.IDX_PG));
                data.setCc(cursor.getInt(HealthDataTable.Projection.IDX_CC));
                data.setWt(cursor.getInt(HealthDataTable.Projection.IDX_WT));
                data.setCreationTime(cursor.getLong(HealthDataTable.Projection.IDX_CREATION_TIME));
                data.setStatus(cursor.getInt(HealthDataTable.Projection.IDX_STATUS));
                healthData.add(data);
            }
            return healthData;
        } finally {
            cursor.close();
        }
    }

    /**
     * Sets the status on one health row, found by its local id. Nothing else changes, unlike
     * updateMessageState, which also sets sync_flag.
     */
    public static void updateHealthDataState(ContentResolver resolver,
            int status, int healthDataId) {
        ContentValues values = new ContentValues(1);
        values.put("status", status);
        String where = BaseColumns._ID + "=" + healthDataId;
        resolver.update(InternalProvider.URI_HEALTH_DATA, values, where, null);
    }

    /**
     * Matches the task by the server's task id string, escaped and limited to the current account,
     * so a task with the same id under another account is left untouched.
     */
    public static void updateTaskState(Context context, int status,
            String taskId) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues(1);
        values.put("status", status);
        String where = "task_id="
                + DatabaseUtils.sqlEscapeString(taskId);
        where = withAppendedUserId(context, where);
        resolver.update(InternalProvider.URI_TASK, values, where, null);
    }

    /**
     * Writes the senior's address first and then the senior, which refers to that address through
     * address_id. The address must be non-null. One ContentValues object serves both inserts.
     */
    public static void saveSenior(ContentResolver resolver, SeniorInfo senior) {
        AddressInfo address = senior.getAddress();
        ContentValues adderssValues = new ContentValues();
        adderssValues.put(BaseColumns._ID, address.getId());
        adderssValues.put("street_line", address.getStreetLine());
        adderssValues.put("city", address.getCity());
        adderssValues.put("state", address.getState());
        adderssValues.put("country", address.getCountry());
        adderssValues.put("zip_code", address.getZipCode());
        adderssValues.put("lat", address.getLat());
        adderssValues.put("lng", address.getLng());
        resolver.insert(InternalProvider.URI_ADDRESS, adderssValues);

        ContentValues seniorValues = adderssValues;
        // Clearing is needed before reuse: without it, the address columns, including the address
        // _ID, would be sent with the senior insert.
        seniorValues.clear();
        seniorValues.put(BaseColumns._ID, senior.getSeniorId());
        seniorValues.put("address_id", address.getId());
        seniorValues.put("provider_id", senior.getProviderId());
        seniorValues.put("first_name", senior.getFirstName());
        seniorValues.put("last_name", senior.getLastName());
        seniorValues.put("display_format", senior.getDisplayFormat());
        seniorValues.put("gender", senior.getGender());
        seniorValues.put("birth_date", senior.getBirthDate());
        seniorValues.put("phone", senior.getPhone());
        seniorValues.put("mobile", senior.getMobile());
        seniorValues.put("email", senior.getEmail());
        seniorValues.put("icon", senior.getIcon());
        seniorValues.put("timezone", senior.getTimezone());
        seniorValues.put("appointmentCount",
                senior.getAppointmentCount());
        seniorValues.put("building", senior.getBuilding());
        seniorValues.put("floor", senior.getFloor());
        seniorValues.put("room", senior.getRoom());
        seniorValues.put("bed", senior.getBed());
        seniorValues.put("payment", senior.getPayment());
        seniorValues.put("recharge", senior.getRecharge());
        seniorValues.put("residentMode", senior.getResidentMode());
        resolver.insert(InternalProvider.URI_SENIOR, seniorValues);
    }

    /**
     * Returns the first tag row whose number matches, or null when none does.
     */
    public static TagInfo getTag(ContentResolver resolver, String tagNo) {
        String where = "tag_no="
                + DatabaseUtils.sqlEscapeString(tagNo);
        Cursor cursor = resolver.query(InternalProvider.URI_TAG, null, where,
                null, null);

        try {
            if (!cursor.moveToNext()) return null;
            TagInfo tag = new TagInfo();
            tag.setTagNo(cursor.getString(TagTable.Projection.IDX_TAG_NO));
            tag.setType(cursor.getString(TagTable.Projection.IDX_TYPE));
            tag.setSeniorId(cursor.getInt(TagTable.Projection.IDX_SENIOR_ID));
            tag.setBuildingId(cursor.getInt(TagTable.Projection.IDX_BUILDING_ID));
            tag.setFloorId(cursor.getInt(TagTable.Projection.IDX_FLOOR_ID));
            tag.setRoomId(cursor.getInt(TagTable.Projection.IDX_ROOM_ID));
            tag.setBedId(cursor.getInt(TagTable.Projection.IDX_BED_ID));
            tag.setStatus(cursor.getInt(TagTable.Projection.IDX_STATUS));
            return tag;
        } finally {
            cursor.close();
        }
    }

    /**
     * Tag rows carry no user_id, so a tag saved while one account is signed in is found by lookups
     * for any account.
     */
    public static void saveTag(ContentResolver resolver, TagInfo tag) {
        ContentValues values = new ContentValues();
        values.put("tag_no", tag.getTagNo());
        values.put("type", tag.getType());
        values.put("senior_id", tag.getSeniorId());
        values.put("building_id", tag.getBuildingId());
        values.put("floor_id", tag.getFloorId());
        values.put("room_id", tag.getRoomId());
        values.put("bed_id", tag.getBedId());
        values.put("status", tag.getStatus());
        resolver.insert(InternalProvider.URI_TAG, values);
    }

    /**
     * Records a night-watch entry for the current account, with data fixed to "1", the current
     * time and STATUS_NEW, and returns the new row id. nightWatch.getSenior() must be non-null.
     */
    public static int saveNightWatch(Context context, NightWatchInfo nightWatch) {
        Prefs prefs = Prefs.getInstance(context);
        int accountId = prefs.getAccountId();

        ContentValues values = new ContentValues();
        values.put("user_id", accountId);
        values.put("tag_no", nightWatch.getTagNo());
        values.put("senior_id", nightWatch.getSenior().getSeniorId());
        values.put("data", "1");
        values.put("creation_time", System.currentTimeMillis());
        values.put("status", InternalProvider.STATUS_NEW);

        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(InternalProvider.URI_NIGHT_WATCH, values);
        return (int) ContentUris.parseId(uri);
    }

    /**
     * Reads night-watch rows matching an unscoped clause. One Cache serves the senior lookups for
     * all rows of the call. Returns an empty list when nothing matches.
     */
    public static List<NightWatchInfo> getNightWatch(Context context,
            String where) {
        List<NightWatchInfo> list = new ArrayList<NightWatchInfo>();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(InternalProvider.URI_NIGHT_WATCH, null,
                where, null, null);

        try {
            Cache cache = new Cache();
            while (cursor.moveToNext()) {
                NightWatchInfo nightWatch = new NightWatchInfo();
                nightWatch.setId(cursor.getInt(NightWatchTable.Projection.IDX_ID));
                int seniorId = cursor.getInt(NightWatchTable.Projection.IDX_SENIOR_ID);
                nightWatch.setSenior(cache.getSenior(context, seniorId));
                nightWatch.setTagNo(cursor.getString(NightWatchTable.Projection.IDX_TAG_NO));
                nightWatch.setData(cursor.getString(NightWatchTable.Projection.IDX_DATA));
                nightWatch.setCreationTime(cursor.getLong(NightWatchTable.Projection.IDX_CREATION_TIME));
                nightWatch.setStatus(cursor.getInt(NightWatchTable.Projection.IDX_STATUS));
                list.add(nightWatch);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Sets the status on one night-watch row, found by its _ID.
     */
    public static void updateNightWatchState(ContentResolver resolver,
            int status, int id) {
        ContentValues values = new ContentValues(1);
        values.put("status", status);
        String where = BaseColumns._ID + "=" + id;
        resolver.update(InternalProvider.URI_NIGHT_WATCH, values, where, null);
    }

    /**
     * Flags the current account's uncleared entries with cleared=1 instead of deleting them. The
     * rows remain until the 60-day cleanup in saveServerData removes those with status above 10.
     */
    public static void clearNightWatch(Context context) {
        ContentValues values = new ContentValues(1);
        values.put("cleared", 1);
        String where = "cleared=0";
        where = withAppendedUserId(context, where);
        ContentResolver resolver = context.getContentResolver();
        resolver.update(InternalProvider.URI_NIGHT_WATCH, values, where, null);
    }

    /**
     * Writes a whole server Response into the local tables, then prunes old rows and raises
     * alerts. Seniors (with their addresses) are saved first, then tasks, daily works, messages,
     * attendances, tags, service types and services. A null list is skipped, but the account and
     * its senior list must be non-null. Returns true when an alarm was raised, a new non-emergency
     * task arrived, or the server sent any services.
     */
    public static boolean saveServerData(Context context, Response resp) {
        ContentResolver resolver = context.getContentResolver();

        AccountInfo account = resp.getAccount();
        int accountId = account.getAccountId();
        List<SeniorInfo> seniors = account.getSeniors();
        for (SeniorInfo senior : seniors) {
            saveSenior(resolver, senior);
        }

        Logger.d("Saving server data, seniors:", seniors.size(), ", csn:",
                resp.getCsn());

        List<TaskInfo> tasks = resp.getTasks();
        List<DailyWorkInfo> works = resp.getDailyWorks();
        List<MessageInfo> messages = resp.getMessages();
        List<TagInfo> tags = resp.getTags();
        List<AttendanceInfo> attendances = resp.getAttendances();
        List<ServiceType> serviceTypes = resp.getServiceTypes();
        List<ServiceInfo> services = resp.getServices();

        boolean alarm = false;
        boolean hasNormalTask = false;
        boolean hasService = false;
        // alarm becomes true for any newly saved emergency task, or any saved message, whose
        // status is below STATUS_ACKNOWOLEDGE. alarmTask keeps the last such emergency task so the
        // notification can name it.
        TaskInfo alarmTask = null;

        if (tasks != null) {
            Logger.d("Saving server data, tasks:", tasks.size());
            for (TaskInfo task : tasks) {
                // Tasks that come from the server are stored with sync_flag 1.
                task.setSyncFlag(1);
                int status = task.getStatus();
                // saveTask runs for every task. The status, read before saving, is compared only
                // when the save succeeds. Tasks of type "E" raise the alarm; any other type sets
                // hasNormalTask.
                if (saveTask(context, task, accountId) && status < InternalProvider.STATUS_ACKNOWOLEDGE) {
                    if ("E".equals(task.getType())) {
                        alarmTask = task;
                        alarm = true;
                    } else {
                        hasNormalTask = true;
                    }
                }
            }
        }

        if (works != null) {
            Logger.d("Saving server data, dailyWorks:", works.size());
            for (DailyWorkInfo work : works) {
                int workId = work.getId();
                if (work.getStatus() == InternalProvider.STATE_DELETED) { // status 3: deleted
                    Logger.d("Deleting dailyWorks:", workId);
                    // A deleted work is removed by its server id, which is also its local _ID
                    // because the insert below writes it there.
                    String where = BaseColumns._ID + "=" + workId;
                    resolver.delete(InternalProvider.URI_DAILY_WORK, where,
                            null);
                    continue;
                }

                ContentValues values = new ContentValues();
                values.put(BaseColumns._ID, workId);
                values.put("user_id", accountId);
                values.put("type", work.getType());
                values.put("name", work.getName());
                values.put("description", work.getDescription());
                values.put("begin_time", work.getBeginTime());
                // end_time is optional: a null end leaves the key out of the insert.
                Integer endTime = work.getEndTime();
                if (endTime != null) {
                    values.put("end_time", endTime);
                }
                values.put("status", work.getStatus());
                resolver.insert(InternalProvider.URI_DAILY_WORK, values);
            }
        }

        if (messages != null) {
            Logger.d("Saving server data, messages:", messages.size());
            for (MessageInfo message : messages) {
                int status = message.getStatus();
                // saveMessage runs first. The alarm is set only for a saved message whose status
                // is below STATUS_ACKNOWOLEDGE, and messages never set alarmTask.
                if (saveMessage(resolver, message, accountId)
                        && status < InternalProvider.STATUS_ACKNOWOLEDGE) {
                    alarm = true;
                }
            }
        }

        if (attendances != null) {
            Logger.d("Saving server data, attendances:", attendances.size());
            for (AttendanceInfo attendance : attendances) {
                ContentValues values = new ContentValues();
                values.put("user_id", accountId);
                values.put("attendance_id", attendance.getAttendanceId());
                values.put("type", attendance.getAttendanceTypeName());
                // The begin time must be non-null, while the end time is optional.
                values.put("begin_time",
                        attendance.getBeginTime().getTime());
                Date endTime = attendance.getEndTime();
                if (endTime != null) {
                    values.put("end_time", endTime.getTime());
                }
                String floorName = attendance.getFloorName();
                // A missing floor name is stored as "" rather than null.
                if (floorName == null) {
                    floorName = "";
                }
                values.put("floor_name", floorName);
                resolver.insert(InternalProvider.URI_ATTENDANCE, values);
            }
        }

        if (tags != null) {
            Logger.d("Saving server data, tags:", tags.size());
            for (TagInfo tag : tags) {
                saveTag(resolver, tag);
            }
        }

        if (serviceTypes != null) {
            Logger.d("Saving server data, serviceTypes:", serviceTypes.size());
            for (ServiceType serviceType : serviceTypes) {
                int typeId = serviceType.getId();
                if (serviceType.getStatus() == InternalProvider.STATE_DELETED) { // status 3: deleted
                    Logger.d("Deleting serviceType:", typeId);
                    // As with daily works, a deleted service type is removed by its server id,
                    // which the insert below also uses as _ID.
                    String where = BaseColumns._ID + "=" + typeId;
                    resolver.delete(InternalProvider.URI_SERVICE_TYPE, where,
                            null);
                    continue;
                }

                ContentValues values = new ContentValues();
                values.put(BaseColumns._ID, typeId);
                values.put("type", serviceType.getType());
                values.put("name", serviceType.getName());
                values.put("description", serviceType.getDescription());
                values.put("standard",
                        serviceType.getStandard());
                values.put("deviation",
                        serviceType.getDeviation());
                values.put("cost", serviceType.getCost());
                values.put("status", serviceType.getStatus());
                resolver.insert(InternalProvider.URI_SERVICE_TYPE, values);
            }
        }

        if (services != null) {
            Logger.d("Saving server data, services:", services.size());
            // hasService is true whenever the list is non-empty, even if every entry is a
            // deletion.
            hasService = !services.isEmpty();
            for (ServiceInfo service : services) {
                String sid = service.getId();
                if (service.getStatus() == InternalProvider.STATE_DELETED) { // status 3: deleted
                    Logger.d("Deleting service:", sid);
                    // Services are deleted by their escaped string sid, not by _ID, and the delete
                    // is not limited to the current account.
                    String where = "sid="
                            + DatabaseUtils.sqlEscapeString(sid);
                    resolver.delete(InternalProvider.URI_SERVICE, where, null);
                    continue;
                }

                ContentValues values = new ContentValues();
                values.put("user_id", accountId);
                values.put("sid", sid);
                values.put("service_id", service.getServiceId());
                values.put("senior_id", service.getSeniorId());
                values.put("scheduled_time", service.getScheduledTime().getTime());
                // A service not done yet has no completion time: 0, the column's default.
                values.put("complete_time", service.getCompleteTime() == null ? 0
                        : service.getCompleteTime().getTime());
                values.put("frequency", service.getFrequency());
                values.put("status", service.getStatus());
                resolver.insert(InternalProvider.URI_SERVICE, values);
            }
        }

        Prefs prefs = Prefs.getInstance(context);
        // csn is written only after every section has been saved, so an exception in an earlier
        // step leaves the stored csn unchanged.
        prefs.putUserLong("csn", resp.getCsn());

        // Removes expired data
        String where = "status=300";
        // These deletes carry no user_id, so they prune rows of every account. They remove
        // messages with status 300, tasks accepted more than 30 days ago, services with status
        // above 10, and night-watch entries with status above 10 created more than 60 days ago.
        resolver.delete(InternalProvider.URI_MESSAGE, where, null);
        where = "accept_time>0 AND accept_time<"
                + (System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000); // 30 days
        // The 30L literal keeps the product in long arithmetic: 30*24*60*60*1000 is 2,592,000,000,
        // which exceeds Integer.MAX_VALUE (2,147,483,647) and would overflow as an int.
        // accept_time>0 keeps tasks that were never accepted.
        resolver.delete(InternalProvider.URI_TASK, where, null);
        where = "status>10";
        resolver.delete(InternalProvider.URI_SERVICE, where, null);
        where = "status>10 AND creation_time<"
                + (System.currentTimeMillis() - 60L * 24 * 60 * 60 * 1000); // 60 days
        // Sixty days is 5,184,000,000 ms, also beyond the int range, hence the 60L literal.
        resolver.delete(InternalProvider.URI_NIGHT_WATCH, where, null);

        // Alarm
        if (alarm) {
            // play_sound defaults to true when it has never been set.
            boolean playSound = prefs.getBoolean("play_sound", true);
            AlarmService.startAlarm(context, playSound);

            // When any emergency task was saved, the notification is about that task. Otherwise
            // the alarm came only from messages, and a generic message notification with id -1 is
            // shown.
            if (alarmTask != null) {
                String title = context.getString(R.string.notif_emergency_task);
                NotificationUtils.notify(context, alarmTask, title, false, true);
            } else {
                String title = context.getString(R.string.notif_title_message);
                String text = context.getString(R.string.notif_message);
                NotificationUtils.notify(context, -1, title, text, false, true);
            }
        }

        if (hasNormalTask) {
            // The worker service is started with CHECK_TASK only when a new non-emergency task was
            // saved; a batch with only emergency tasks does not start it.
            Intent serviceIntent = new Intent(context, WorkerService.class);
            serviceIntent.setAction("com.selvezo.enurse.CHECK_TASK");
            context.startService(serviceIntent);
        }

        return alarm || hasNormalTask || hasService;
    }

    /**
     * Scopes a selection to the current account. A null where becomes just the account filter.
     * Otherwise the caller's clause follows " AND " in parentheses, e.g. account 7 with "status<10" gives
     * "user_id=7 AND (status<10)".
     */
    public static String withAppendedUserId(Context context, String where) {
        Prefs prefs = Prefs.getInstance(context);
        int accountId = prefs.getAccountId();

        String selection;
        if (where == null) {
            selection = "user_id=" + accountId;
        } else {
            // The parentheses keep an OR in the caller's clause inside the account filter. "a OR
            // b" becomes "user_id=7 AND (a OR b)", not a clause where b alone would match rows of
            // other accounts.
            selection = "user_id=" + accountId + " AND (" + where + ")";
        }

        return selection;
    }
}
