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
import com.selvezo.enurse.provider.InternalProvider;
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

    /**
     * Holds only static helpers and is never instantiated.
     */
    private DbUtils() {
    };

    public static List<TaskInfo> getTasks(Context context, String where,
            String order) {
        where = withAppendedUserId(context, where);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(InternalProvider.URI_TASK, null, where,
                null, order);

        try {
            // Columns are read by position, so these indices must follow the task table's column
            // order. Column 1 is not read. One Cache lives for this call only, so its lookups are
            // shared only within this result list.
            List<TaskInfo> tasks = new ArrayList<TaskInfo>(cursor.getCount());
            Cache cache = new Cache();
            while (cursor.moveToNext()) {
                TaskInfo task = new TaskInfo();
                int seniorId = cursor.getInt(3);
                int serviceId = cursor.getInt(6);
                task.setSenior(cache.getSenior(context, seniorId));
                task.setServiceType(cache.getServiceType(context, serviceId));
                task.setNotificationId(cursor.getInt(0));
                task.setId(cursor.getString(2));
                task.setType(cursor.getString(4));
                task.setRequestId(cursor.getString(5));
                task.setServiceId(serviceId);
                task.setBeginTime(cursor.getLong(7));
                task.setEndTime(cursor.getLong(8));
                task.setCheckinTime(cursor.getLong(9));
                task.setCheckoutTime(cursor.getLong(10));
                task.setTagNo(cursor.getString(11));
                task.setContent(cursor.getString(12));
                // Column 13 being null means the task has no location. In that case lat, lng and
                // accuracy are all left unset, which mirrors saveTask writing all three only when
                // lat is non-null.
                if (!cursor.isNull(13)) {
                    task.setLat(cursor.getDouble(13));
                    task.setLng(cursor.getDouble(14));
                    task.setAccuracy(cursor.getFloat(15));
                }
                task.setTaskLeft(cursor.getInt(16));
                task.setWorkerMemo(cursor.getString(17));
                task.setAcceptTime(cursor.getLong(18));
                task.setSyncFlag(cursor.getInt(19));
                task.setNotified(cursor.getInt(20));
                task.setStatus(cursor.getInt(21));
                tasks.add(task);
            }
            return tasks;
        } finally {
            cursor.close();
        }
    }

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

        // Zero or negative times are left out of the insert instead of being written as 0. The
        // same applies to checkout and accept times.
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
        // Only a positive row id counts as saved, and that id becomes the task's notification id.
        int notifyId = (int) ContentUris.parseId(uri);
        if (notifyId > 0) {
            task.setNotificationId(notifyId);
            return true;
        }
        return false;
    }

    /**
     * Rows are limited to the current account before the caller's where applies.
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
                attendance.setAttendanceId(cursor.getString(2));
                attendance.setAttendanceTypeName(cursor.getString(3));
                attendance.setBeginTime(new Date(cursor.getLong(4)));
                attendance.setEndTime(new Date(cursor.getLong(5)));
                attendance.setFloorName(cursor.getString(6));
                attendances.add(attendance);
            }
            return attendances;
        } finally {
            cursor.close();
        }
    }

    /**
     * Only the current account's daily works with status below 10 are returned. Column 2 holds the
     * type and column 3 the name.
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
                work.setId(cursor.getInt(0));
                work.setName(cursor.getString(3));
                work.setType(cursor.getString(2));
                work.setDescription(cursor.getString(4));
                work.setBeginTime(cursor.getInt(5));
                work.setEndTime(cursor.getInt(6));
                work.setStatus(cursor.getInt(7));
                works.add(work);
            }
            return works;
        } finally {
            cursor.close();
        }
    }

    /**
     * Reads the cursor's current row; the caller positions the cursor and closes it.
     */
    public static ServiceType getServiceType(Cursor cursor) {
        ServiceType serviceType = new ServiceType();
        serviceType.setId(cursor.getInt(0));
        serviceType.setType(cursor.getString(1));
        serviceType.setName(cursor.getString(2));
        serviceType.setDescription(cursor.getString(3));
        serviceType.setStandard(cursor.getInt(4));
        serviceType.setDeviation(cursor.getInt(5));
        serviceType.setCost(cursor.getInt(6));
        serviceType.setStatus(cursor.getInt(7));
        return serviceType;
    }

    /**
     * Returns null when no service type has that id.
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
     * Returns only service types with status 0, most used first.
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
     * The new usage is computed from the in-memory object, not from the stored row. An object
     * holding usage 4 always writes 5, whatever the table holds.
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
     * Each service is read with its sid string in column 2 and its service type id in column 3.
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
                service.setId(cursor.getString(2));
                service.setServiceId(cursor.getInt(3));
                service.setSeniorId(cursor.getInt(4));
                service.setScheduledTime(new Date(cursor.getLong(5)));
                service.setCompleteTime(new Date(cursor.getLong(6)));
                service.setFrequency(cursor.getString(7));
                service.setStatus(cursor.getInt(8));
                services.add(service);
            }
            return services;
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns null when the tag is unknown. Column 3 of the tag table is the senior id, as in
     * getTag.
     */
    public static SeniorInfo getSeniorByTag(Context context, String tagNo) {
        SeniorInfo senior = null;
        ContentResolver resolver = context.getContentResolver();
        // The tag number is quoted and escaped, so quotes inside it cannot end the literal.
        String where = "tag_no="
                + DatabaseUtils.sqlEscapeString(tagNo);
        Cursor cursor = resolver.query(InternalProvider.URI_TAG, null, where,
                null, null);
        try {
            if (cursor.moveToNext()) {
                int seniorId = cursor.getInt(3);
                senior = getSenior(context, seniorId);
            }
        } finally {
            cursor.close();
        }
        return senior;
    }

    /**
     * Returns messages newest first. The caller's where is used as given, with no account filter
     * added.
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
     * The server's message id is written as _ID. On success the message's id is replaced with the
     * row id parsed from the returned URI.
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
     * Positional read, so the indices must follow the message table's column order. Column 1 is
     * not read.
     */
    private static MessageInfo getMessage(Cursor cursor) {
        MessageInfo message = new MessageInfo();
        message.setId(cursor.getInt(0));
        message.setSenderId(cursor.getInt(2));
        message.setSenderName(cursor.getString(3));
        message.setSenderIcon(cursor.getString(4));
        message.setType(cursor.getInt(5));
        message.setTitle(cursor.getString(6));
        message.setMessage(cursor.getString(7));
        message.setSendTime(new Date(cursor.getLong(8)));
        message.setSyncFlag(cursor.getInt(9));
        message.setStatus(cursor.getInt(10));
        return message;
    }

    /**
     * Deletes only the current account's messages with status 300. Returns true when at least one
     * row was removed.
     */
    public static boolean cleanMessages(Context context) {
        String where = "status=300";
        where = withAppendedUserId(context, where);
        ContentResolver resolver = context.getContentResolver();
        int conut = resolver.delete(InternalProvider.URI_MESSAGE, where, null);
        return conut > 0;
    }

    /**
     * Never returns null. When no row matches, a blank SeniorInfo is returned and a warning is
     * logged, so callers cannot use null to detect a missing senior.
     */
    public static SeniorInfo getSenior(Context context, int seniorId) {
        ContentResolver resolver = context.getContentResolver();
        String where = BaseColumns._ID + "=" + seniorId;
        Cursor cursor = resolver.query(InternalProvider.URI_SENIOR, null,
                where, null, null);

        try {
            SeniorInfo senior = new SeniorInfo();
            if (cursor.moveToNext()) {
                senior.setSeniorId(cursor.getInt(0));
                senior.setProviderId(cursor.getInt(1));
                senior.setFirstName(cursor.getString(2));
                senior.setLastName(cursor.getString(3));
                senior.setDisplayFormat(cursor.getInt(4));
                senior.setGender(cursor.getString(5));
                senior.setBirthDate(cursor.getString(6));
                senior.setPhone(cursor.getString(7));
                senior.setMobile(cursor.getString(8));
                senior.setEmail(cursor.getString(9));
                senior.setIcon(cursor.getString(10));
                senior.setAddress(getAddress(resolver, cursor.getInt(11)));
                senior.setTimezone(cursor.getString(12));
                senior.setAppointmentCount(cursor.getInt(13));
                senior.setBuilding(cursor.getString(14));
                senior.setFloor(cursor.getString(15));
                senior.setRoom(cursor.getString(16));
                senior.setBed(cursor.getString(17));
                senior.setPayment(cursor.getInt(18));
                senior.setRecharge(cursor.getInt(19));
                senior.setResidentMode(cursor.getInt(20));

                // Downloads icon
                String icon = senior.getIcon();
                // The icon is fetched only when there is no local file named after the senior id.
                // For senior 42 that is senior_42.png in the app's private files directory. A file
                // already present is reused as is.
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
     * Returns null when no address has that id.
     */
    public static AddressInfo getAddress(ContentResolver resolver, int addressId) {
        String where = BaseColumns._ID + "=" + addressId;
        Cursor cursor = resolver.query(InternalProvider.URI_ADDRESS, null,
                where, null, null);

        try {
            if (!cursor.moveToNext()) return null;

            AddressInfo address = new AddressInfo();
            address.setId(cursor.getInt(0));
            address.setStreetLine(cursor.getString(1));
            address.setCity(cursor.getString(2));
            address.setState(cursor.getString(3));
            address.setCountry(cursor.getString(4));
            address.setZipCode(cursor.getString(5));
            address.setLat(cursor.getString(6));
            address.setLng(cursor.getString(7));
            return address;
        } finally {
            cursor.close();
        }
    }

    /**
     * With no ids given, every message row is updated; no account filter is applied here. Ids are
     * joined verbatim into the IN list, e.g. "3","5" gives "_id IN (3,5)". Each updated row also
     * gets sync_flag 1.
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
     * Only readings above zero are stored, so a zero or negative value reads as absent. When no
     * reading is positive, nothing is inserted and -1 is returned. Otherwise the new row id is
     * returned, with creation time set to now and status 0.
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
     * The where clause is used as given, with no account filter. Returns an empty list when
     * nothing matches.
     */
    public static List<HealthBundle> getHeadlthData(ContentResolver resolver,
            String where) {
        List<HealthBundle> healthData = new ArrayList<HealthBundle>();
        Cursor cursor = resolver.query(InternalProvider.URI_HEALTH_DATA, null,
                where, null, null);

        try {
            while (cursor.moveToNext()) {
                HealthBundle data = new HealthBundle();
                data.setId(cursor.getInt(0));
                data.setSeniorId(cursor.getInt(1));
                data.setTagNo(cursor.getString(2));
                data.setHb(cursor.getInt(3));
                data.setBo(cursor.getInt(4));
                data.setSp(cursor.getInt(5));
                data.setDp(cursor.getInt(6));
                data.setNd(cursor.getInt(7));
                data.setBt(cursor.getInt(8));
                data.setBg(cursor.getInt(9));
                data.setPg(cursor.getInt(10));
                data.setCc(cursor.getInt(11));
                data.setWt(cursor.getInt(12));
                data.setCreationTime(cursor.getLong(13));
                data.setStatus(cursor.getInt(14));
                healthData.add(data);
            }
            return healthData;
        } finally {
            cursor.close();
        }
    }

    public static void updateHealthDataState(ContentResolver resolver,
            int status, int healthDataId) {
        ContentValues values = new ContentValues(1);
        values.put("status", status);
        String where = BaseColumns._ID + "=" + healthDataId;
        resolver.update(InternalProvider.URI_HEALTH_DATA, values, where, null);
    }

    /**
     * Only the current account's row with this task_id is updated. The id is quoted and escaped
     * before it goes into the clause.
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
     * Inserts the address before the senior, because the senior row stores the address id.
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

        // The address values object is reused for the senior row. clear() must therefore stay
        // after the address insert, or the address row would be written empty. The senior points
        // at the address through address_id, using the same id written into the address's _ID.
        ContentValues seniorValues = adderssValues;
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
     * Returns null when no tag has this number. Column 0 is not read.
     */
    public static TagInfo getTag(ContentResolver resolver, String tagNo) {
        String where = "tag_no="
                + DatabaseUtils.sqlEscapeString(tagNo);
        Cursor cursor = resolver.query(InternalProvider.URI_TAG, null, where,
                null, null);

        try {
            if (!cursor.moveToNext()) return null;
            TagInfo tag = new TagInfo();
            tag.setTagNo(cursor.getString(1));
            tag.setType(cursor.getString(2));
            tag.setSeniorId(cursor.getInt(3));
            tag.setBuildingId(cursor.getInt(4));
            tag.setFloorId(cursor.getInt(5));
            tag.setRoomId(cursor.getInt(6));
            tag.setBedId(cursor.getInt(7));
            tag.setStatus(cursor.getInt(8));
            return tag;
        } finally {
            cursor.close();
        }
    }

    /**
     * Tag rows carry no user_id, so they are not scoped to an account.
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
     * Each night watch is stored for the current account with data "1", status 0 and the current
     * time.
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
     * No account filter is added to the caller's where. Column 6 is not read, and one Cache is
     * shared across this call's rows.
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
                nightWatch.setId(cursor.getInt(0));
                int seniorId = cursor.getInt(3);
                nightWatch.setSenior(cache.getSenior(context, seniorId));
                nightWatch.setTagNo(cursor.getString(2));
                nightWatch.setData(cursor.getString(4));
                nightWatch.setCreationTime(cursor.getLong(5));
                nightWatch.setStatus(cursor.getInt(7));
                list.add(nightWatch);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public static void updateNightWatchState(ContentResolver resolver,
            int status, int id) {
        ContentValues values = new ContentValues(1);
        values.put("status", status);
        String where = BaseColumns._ID + "=" + id;
        resolver.update(InternalProvider.URI_NIGHT_WATCH, values, where, null);
    }

    /**
     * Rows are marked cleared rather than deleted, and only the current account's uncleared rows
     * change.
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
     * Saves one server response in a fixed order. Seniors and their addresses go in first, so
     * later rows that carry a senior_id can be resolved through getSenior. The stored csn is
     * advanced only after every list has been written. Old rows are purged after that, and the
     * alarm and worker service are started last. Returns true when an alarm was raised, a
     * non-emergency task was saved, or the response carried a non-empty service list.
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
        TaskInfo alarmTask = null;

        if (tasks != null) {
            Logger.d("Saving server data, tasks:", tasks.size());
            for (TaskInfo task : tasks) {
                task.setSyncFlag(1);
                int status = task.getStatus();
                // saveTask always runs, and the status is checked only after a successful insert.
                // A saved task with status below 10 and type "E" raises the alarm. Any other saved
                // open task only triggers the task check. With several "E" tasks, alarmTask ends
                // up as the last one in the list.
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
                // A daily work with status 3 is removed by id instead of being stored. The same
                // rule applies to service types and services below.
                if (work.getStatus() == InternalProvider.STATE_DELETED) { // status 3: deleted
                    Logger.d("Deleting dailyWorks:", workId);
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
                Integer endTime = work.getEndTime();
                // end_time is written only when the server sent one.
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
                values.put("begin_time",
                        attendance.getBeginTime().getTime());
                Date endTime = attendance.getEndTime();
                if (endTime != null) {
                    values.put("end_time", endTime.getTime());
                }
                String floorName = attendance.getFloorName();
                // A missing floor name is stored as an empty string, while a missing end time
                // leaves end_time out of the insert.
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
            // Set from the list size alone, so a response whose services are all deletions still
            // counts as having services.
            hasService = !services.isEmpty();
            for (ServiceInfo service : services) {
                String sid = service.getId();
                if (service.getStatus() == InternalProvider.STATE_DELETED) { // status 3: deleted
                    Logger.d("Deleting service:", sid);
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

        // The csn is written only once all lists above have been stored.
        Prefs prefs = Prefs.getInstance(context);
        prefs.putUserLong("csn", resp.getCsn());

        // Removes expired data
        String where = "status=300";
        resolver.delete(InternalProvider.URI_MESSAGE, where, null);
        where = "accept_time>0 AND accept_time<"
                + (System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000); // 30 days
        resolver.delete(InternalProvider.URI_TASK, where, null);
        where = "status>10";
        resolver.delete(InternalProvider.URI_SERVICE, where, null);
        where = "status>10 AND creation_time<"
                + (System.currentTimeMillis() - 60L * 24 * 60 * 60 * 1000); // 60 days
        resolver.delete(InternalProvider.URI_NIGHT_WATCH, where, null);

        // Alarm
        if (alarm) {
            boolean playSound = prefs.getBoolean("play_sound", true);
            AlarmService.startAlarm(context, playSound);

            // When an emergency task and open messages arrive together, only the task notification
            // is shown. The generic message notification is used only when the alarm came from
            // messages alone.
            if (alarmTask != null) {
                String title = context.getString(R.string.notif_emergency_task);
                NotificationUtils.notify(context, alarmTask, title, false, true);
            } else {
                String title = context.getString(R.string.notif_title_message);
                String text = context.getString(R.string.notif_message);
                NotificationUtils.notify(context, -1, title, text, false, true);
            }
        }

        // Any saved open non-emergency task starts WorkerService with the CHECK_TASK action.
        if (hasNormalTask) {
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
            selection = "user_id=" + accountId + " AND (" + where + ")";
        }

        return selection;
    }
}
