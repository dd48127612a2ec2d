/*
 * Stand-in for the app's server (stubs/server): its state and the work behind each route and
 * /z4 command. Loaded from the seed file, changed in memory by what the app sends; nothing is
 * written back. Every change gets the next number of a change counter (csn), and GET_NURSE_TASKS
 * answers what changed after the csn the client sends.
 */
package stubserver;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.Model.Account;
import stubserver.Model.AppraisalPayment;
import stubserver.Model.Attendance;
import stubserver.Model.DailyWork;
import stubserver.Model.Message;
import stubserver.Model.Seed;
import stubserver.Model.Senior;
import stubserver.Model.Service;
import stubserver.Model.ServiceType;
import stubserver.Model.Tag;
import stubserver.Model.Task;
import stubserver.Model.Worker;
import stubserver.Model.WorkerPayment;

final class Store {

    /** The app's Gson date format (Protocol.GSON). */
    static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ssZ";

    /** Replies: the app's date format; the server's own (@Local) fields left out. */
    static final Gson OUT = new GsonBuilder().setDateFormat(DATE_FORMAT)
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return f.getAnnotation(Model.Local.class) != null;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    return false;
                }
            }).create();

    /** "D+1 09:30": that time of the day n days from today (local time). */
    private static final Pattern DAY_TIME = Pattern.compile("D([+-]\\d+)? (\\d{1,2}):(\\d{2})");

    /** Seed and test input: times as epoch ms, "D+n HH:mm" or the app's date format. */
    static final Gson IN;
    static {
        TypeAdapter<Long> time = new TypeAdapter<Long>() {
            @Override
            public void write(JsonWriter out, Long value) throws IOException {
                out.value(value);
            }

            @Override
            public Long read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                return in.peek() == JsonToken.STRING ? parseTime(in.nextString()) : in.nextLong();
            }
        };
        TypeAdapter<Date> date = new TypeAdapter<Date>() {
            @Override
            public void write(JsonWriter out, Date value) throws IOException {
                out.value(value == null ? null : new SimpleDateFormat(DATE_FORMAT).format(value));
            }

            @Override
            public Date read(JsonReader in) throws IOException {
                if (in.peek() == JsonToken.NULL) {
                    in.nextNull();
                    return null;
                }
                return new Date(in.peek() == JsonToken.STRING ? parseTime(in.nextString()) : in.nextLong());
            }
        };
        IN = new GsonBuilder().registerTypeAdapter(long.class, time).registerTypeAdapter(Long.class, time)
                .registerTypeAdapter(Date.class, date).create();
    }

    private static final String[] WEEK_DAYS = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };

    /** A request the server refuses: the reply's code and error text. */
    static final class Refused extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        Refused(int code, String error) {
            super(error);
            this.code = code;
        }
    }

    private final SecureRandom random = new SecureRandom();
    volatile String minAppVersion;
    volatile int latestVersionCode;
    volatile String apk;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<Integer, Worker> workers = new LinkedHashMap<>();
    private final Map<Integer, Senior> seniors = new LinkedHashMap<>();
    /** By lower-case tag number: NFC ids and beacon ids arrive in lower case. */
    private final Map<String, Tag> tags = new LinkedHashMap<>();
    private final Map<Integer, ServiceType> serviceTypes = new LinkedHashMap<>();
    private final Map<String, Service> services = new LinkedHashMap<>();
    private final Map<String, Task> tasks = new LinkedHashMap<>();
    private final Map<Integer, DailyWork> dailyWorks = new LinkedHashMap<>();
    private final Map<Integer, Message> messages = new LinkedHashMap<>();
    private final Map<String, Attendance> attendances = new LinkedHashMap<>();
    private final List<WorkerPayment> workerPayments = new ArrayList<>();
    /** By task id: one appraisal pay per task. */
    private final Map<String, AppraisalPayment> appraisals = new LinkedHashMap<>();
    /** What the app reports: health, nightWatch, beacon, crash. */
    private final Map<String, List<JsonObject>> records = new HashMap<>();
    /**
     * The change counter. It starts at the clock, so a csn a client kept from an earlier run is
     * below every change of this run and that client gets everything again.
     */
    private long csn = System.currentTimeMillis();

    Store(Path seedFile) throws IOException {
        Seed seed;
        try (Reader reader = Files.newBufferedReader(seedFile, StandardCharsets.UTF_8)) {
            seed = IN.fromJson(reader, Seed.class);
        }
        minAppVersion = seed.minAppVersion;
        latestVersionCode = seed.latestVersionCode;
        apk = seed.apk;
        for (Account a : seed.accounts)
            accounts.put(a.userName, a);
        for (Worker w : seed.workers)
            workers.put(w.id, w);
        for (Senior s : seed.seniors) {
            s.csn = csn;
            seniors.put(s.seniorId, s);
        }
        for (Tag t : seed.tags) {
            t.csn = csn;
            tags.put(t.tagNo.toLowerCase(Locale.ROOT), t);
        }
        for (ServiceType t : seed.serviceTypes) {
            t.csn = csn;
            serviceTypes.put(t.id, t);
        }
        for (Service s : seed.services) {
            s.csn = csn;
            services.put(s.id, s);
        }
        for (Task t : seed.tasks) {
            t.csn = csn;
            tasks.put(t.id, t);
        }
        for (DailyWork d : seed.dailyWorks) {
            d.csn = csn;
            dailyWorks.put(d.id, d);
        }
        for (Message m : seed.messages) {
            m.csn = csn;
            messages.put(m.id, m);
        }
        for (Attendance a : seed.attendances) {
            a.csn = csn;
            attendances.put(a.attendanceId, a);
        }
        Calendar cal = Calendar.getInstance();
        for (WorkerPayment p : seed.workerPayments) {
            if (p.year == 0) {
                cal.setTimeInMillis(System.currentTimeMillis());
                cal.add(Calendar.MONTH, -p.monthsAgo);
                p.year = cal.get(Calendar.YEAR);
                p.month = cal.get(Calendar.MONTH) + 1;
            }
            workerPayments.add(p);
        }
        for (AppraisalPayment p : seed.appraisalPayments)
            appraisals.put(p.taskId, p);
    }

    // ---- /auth ----

    /** POST /icare/auth: the query the app sends. */
    synchronized JsonObject auth(Map<String, String> query) {
        Account a = accounts.get(query.get("user_name"));
        String pwd = query.get("pwd");
        if (a == null || pwd == null || !md5Hex(a.password).equalsIgnoreCase(pwd))
            return authError("-3");
        if ("disabled".equals(a.status))
            return authError("-1");
        if ("locked".equals(a.status))
            return authError("-2");
        if (!"worker".equals(a.role) || !"1".equals(query.get("login_as")) || workerOf(a) == null)
            return authError("INVALID_MODE");
        if (compareVersions(query.get("app_version"), minAppVersion) < 0)
            return authError("UPGRADE_REQUIRED");
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        a.ticket = hex(bytes);
        JsonObject r = code(0);
        r.addProperty("ticket", a.ticket);
        r.addProperty("accountId", a.accountId);
        r.addProperty("onDuty", a.onDuty);
        return r;
    }

    private static JsonObject authError(String error) {
        JsonObject r = code(1);
        JsonObject extra = new JsonObject();
        extra.addProperty("error", error);
        r.add("extraMap", extra);
        return r;
    }

    /** The account whose current ticket this is (hex, any case), or null. */
    synchronized Account signedIn(String userName, String ticket) {
        Account a = userName == null ? null : accounts.get(userName);
        return a != null && a.ticket != null && a.ticket.equalsIgnoreCase(ticket) ? a : null;
    }

    // ---- /z4 ----

    /** One /z4 command of a signed-in account; null for a command the app does not have. */
    synchronized JsonObject execute(String cmd, Account a, JsonObject req) throws Refused {
        Worker w = workerOf(a);
        if (w == null)
            throw new Refused(1, "not a worker");
        JsonObject p = req.has("parameters") && req.get("parameters").isJsonObject()
                ? req.getAsJsonObject("parameters") : new JsonObject();
        try {
            switch (cmd) {
            case "SIGN_IN":
                return signIn(a, p);
            case "GET_NURSE_TASKS":
                return nurseTasks(a, w, p);
            case "GET_WORKER_BY_USER_ID":
                return workerByUserId(a, w, p);
            case "ACCEPT_NURSE_TASK":
                return acceptTask(w, req, p);
            case "GET_TASK_STATUS":
                return taskStatus(w, req);
            case "ACCEPT_NURSE_MESSAGES":
                return acceptMessages(w, req);
            case "ACCEPT_ATTENDANCE":
                return acceptAttendance(w, p);
            case "GET_SENIOR_BY_TAG":
                return seniorByTag(w, p);
            case "NIGHT_WATCH":
                return nightWatch(w, req, p);
            case "GET_WORKER_PAYMENT":
                return workerPayment(w, p);
            case "GET_APPRAISAL_PAYMENT_BY_WORKER_ID":
                return appraisalPayments(w, req, p);
            case "SUBMIT_SENIOR_HEALTH":
                return seniorHealth(w, req, p);
            case "SAVE_IBEACON_LOCATION":
                return beaconLocations(w, p);
            case "GET_TASKS_UNASSIGNED":
                return tasksUnassigned(w, req);
            case "GRAP_TASK_BY_WORKER":
                return grabTask(w, p);
            case "GET_SERVICE_BY_ID":
                return serviceById(w, p);
            case "CREATE_APPAISAL_PAYMENT":
                return createAppraisalPayment(w, p);
            default:
                return null;
            }
        } catch (RuntimeException e) {
            // a value of the wrong type (e.g. text where a number belongs)
            throw new Refused(1, "bad request: " + e.getMessage());
        }
    }

    private JsonObject signIn(Account a, JsonObject p) throws Refused {
        int onDuty = (int) number(p, "on_duty");
        if (onDuty != 0 && onDuty != 1)
            throw new Refused(1, "on_duty must be 0 or 1");
        a.onDuty = onDuty;
        return code(0);
    }

    private JsonObject nurseTasks(Account a, Worker w, JsonObject p) throws Refused {
        long since = number(p, "csn");
        JsonObject r = code(0);
        r.addProperty("csn", csn);
        JsonObject account = new JsonObject();
        account.addProperty("accountId", a.accountId);
        account.add("seniors", tree(seniors.values(), s -> s.domainId == w.domainId && s.csn > since));
        r.add("account", account);
        r.add("tasks", tree(tasks.values(), t -> t.workerId == w.id && t.csn > since));
        r.add("dailyWorks", tree(dailyWorks.values(), d -> d.domainId == w.domainId && d.csn > since));
        r.add("messages", tree(messages.values(), m -> m.workerId == w.id && m.csn > since));
        r.add("tags", tree(tags.values(), t -> t.domainId == w.domainId && t.csn > since));
        r.add("attendances", tree(attendances.values(), t -> t.workerId == w.id && t.csn > since));
        r.add("serviceTypes", tree(serviceTypes.values(), t -> t.domainId == w.domainId && t.csn > since));
        r.add("services", tree(services.values(), s -> s.workerId == w.id && s.csn > since));
        return r;
    }

    private JsonObject workerByUserId(Account a, Worker w, JsonObject p) throws Refused {
        if (number(p, "userId") != a.accountId)
            throw new Refused(1, "userId is not the signed-in account");
        JsonObject r = code(0);
        JsonArray list = new JsonArray();
        list.add(OUT.toJsonTree(w));
        r.add("workers", list);
        return r;
    }

    /**
     * Accept (no times), check-in (checkIn) or check-out (checkOut) of a task of this worker; a
     * task id the server does not know is a task the device made, created here (a prepaid senior
     * pays its service type's cost). Repeating a call changes nothing more.
     */
    private JsonObject acceptTask(Worker w, JsonObject req, JsonObject p) throws Refused {
        String taskId = text(p, "taskId");
        long checkIn = optNumber(p, "checkIn", 0);
        long checkOut = optNumber(p, "checkOut", 0);
        int serviceId = (int) optNumber(p, "serviceId", 0);
        int seniorId = (int) optNumber(req, "seniorId", 0);
        String tagNo = optText(p, "tagNo");
        if (checkOut > 0 && checkIn <= 0)
            throw new Refused(1, "check-out without check-in");
        Task t = tasks.get(taskId);
        Senior payer = null;
        if (t == null) {
            ServiceType st = serviceTypes.get(serviceId);
            Senior s = seniors.get(seniorId);
            if (st == null || st.status != 0 || st.domainId != w.domainId)
                throw new Refused(1, "unknown service type " + serviceId);
            if (s == null || s.domainId != w.domainId)
                throw new Refused(1, "unknown senior " + seniorId);
            if (s.recharge == 1) {
                if (s.payment < st.cost)
                    throw new Refused(1, "balance too small");
                payer = s;
            }
            t = new Task();
            t.id = taskId;
            t.seniorId = seniorId;
            t.type = "D";
            t.serviceId = serviceId;
            t.beginTime = checkIn > 0 ? checkIn : System.currentTimeMillis();
            t.endTime = t.beginTime + st.standard * 60000L;
            t.content = st.name;
            t.domainId = w.domainId;
            t.workerId = w.id;
        } else {
            if (t.workerId != w.id || t.status == 200 || t.status == 300)
                throw new Refused(2, "task not found or taken");
            if (t.status == 400)
                throw new Refused(1, "task in error");
            if (seniorId != 0 && seniorId != t.seniorId)
                throw new Refused(1, "senior " + seniorId + " is not the task's senior");
            if (serviceId != 0 && serviceId != t.serviceId)
                throw new Refused(1, "service " + serviceId + " is not the task's service");
        }
        if (tagNo != null) {
            Tag tag = tags.get(tagNo.toLowerCase(Locale.ROOT));
            if (tag == null || tag.seniorId == null || tag.seniorId != t.seniorId)
                throw new Refused(1, "tag " + tagNo + " is not the senior's tag");
        }
        if (payer != null) {
            payer.payment -= serviceTypes.get(serviceId).cost;
            payer.csn = ++csn;
        }
        tasks.put(t.id, t);
        if (t.acceptTime == 0)
            t.acceptTime = System.currentTimeMillis();
        if (checkIn > 0)
            t.checkinTime = checkIn;
        if (checkOut > 0)
            t.checkoutTime = checkOut;
        t.status = Math.max(t.status, checkOut > 0 ? 100 : 10);
        String memo = optText(p, "memo");
        if (memo != null)
            t.workerMemo = memo;
        if (p.has("lat") && p.has("lng")) {
            t.lat = p.get("lat").getAsDouble();
            t.lng = p.get("lng").getAsDouble();
            t.accuracy = p.has("accuracy") ? p.get("accuracy").getAsFloat() : null;
        }
        if (tagNo != null)
            t.tagNo = tagNo;
        t.csn = ++csn;
        return code(0);
    }

    private JsonObject taskStatus(Worker w, JsonObject req) throws Refused {
        JsonArray list = new JsonArray();
        for (String id : ids(req)) {
            Task t = tasks.get(id);
            if (t != null && t.workerId == w.id) {
                JsonObject o = new JsonObject();
                o.addProperty("id", t.id);
                o.addProperty("status", t.status);
                list.add(o);
            }
        }
        JsonObject r = code(0);
        r.add("tasks", list);
        return r;
    }

    private JsonObject acceptMessages(Worker w, JsonObject req) throws Refused {
        List<Message> read = new ArrayList<>();
        for (String id : ids(req)) {
            Message m = messages.get(Integer.valueOf(id));
            if (m == null || m.workerId != w.id)
                throw new Refused(1, "unknown message " + id);
            read.add(m);
        }
        for (Message m : read) {
            if (m.status < 100) {
                m.status = 100;
                m.csn = ++csn;
            }
        }
        return code(0);
    }

    private JsonObject acceptAttendance(Worker w, JsonObject p) throws Refused {
        Attendance a = attendances.get(text(p, "attendanceId"));
        int status = (int) number(p, "status");
        if (a == null || a.workerId != w.id)
            throw new Refused(1, "unknown attendance");
        if (status != 100 && status != 300)
            throw new Refused(1, "status must be 100 or 300");
        a.status = status;
        a.csn = ++csn;
        return code(0);
    }

    private JsonObject seniorByTag(Worker w, JsonObject p) throws Refused {
        Tag tag = tags.get(text(p, "tagNo").toLowerCase(Locale.ROOT));
        Senior s = tag == null || tag.seniorId == null ? null : seniors.get(tag.seniorId);
        if (s == null || s.domainId != w.domainId)
            throw new Refused(1, "no senior has this tag");
        JsonObject r = code(0);
        JsonArray list = new JsonArray();
        list.add(OUT.toJsonTree(s));
        r.add("seniors", list);
        r.add("tags", tree(tags.values(), t -> t.seniorId != null && t.seniorId == s.seniorId));
        return r;
    }

    private JsonObject nightWatch(Worker w, JsonObject req, JsonObject p) throws Refused {
        Senior s = domainSenior(w, (int) number(req, "seniorId"));
        String tagNo = text(p, "tagNo");
        Tag tag = tags.get(tagNo.toLowerCase(Locale.ROOT));
        if (tag == null || tag.seniorId == null || tag.seniorId != s.seniorId)
            throw new Refused(1, "tag " + tagNo + " is not the senior's tag");
        JsonObject o = new JsonObject();
        o.addProperty("workerId", w.id);
        o.addProperty("seniorId", s.seniorId);
        o.addProperty("tagNo", tagNo);
        o.addProperty("data", text(p, "data"));
        o.addProperty("startTime", number(req, "startTime"));
        record("nightWatch", o);
        return code(0);
    }

    private JsonObject workerPayment(Worker w, JsonObject p) throws Refused {
        long year = number(p, "year");
        long month = number(p, "month");
        if (month < 1 || month > 12)
            throw new Refused(1, "month must be 1 to 12");
        JsonObject r = code(0);
        for (WorkerPayment pay : workerPayments) {
            if (pay.workerId == w.id && pay.year == year && pay.month == month)
                r.add("workerPay", OUT.toJsonTree(pay));
        }
        return r;
    }

    private JsonObject appraisalPayments(Worker w, JsonObject req, JsonObject p) throws Refused {
        long start = number(req, "startTime");
        long end = number(req, "endTime");
        if (number(p, "workerId") != w.id)
            throw new Refused(1, "无权查看其他护理员的绩效");
        JsonArray list = new JsonArray();
        int total = 0;
        Calendar cal = Calendar.getInstance();
        for (AppraisalPayment pay : appraisals.values()) {
            long day = pay.businessDate.getTime();
            Task t = tasks.get(pay.taskId);
            if (pay.workerId != w.id || day < start || day > end || t == null)
                continue;
            cal.setTime(pay.businessDate);
            Senior s = seniors.get(t.seniorId);
            JsonObject o = new JsonObject();
            o.addProperty("taskId", pay.taskId);
            o.addProperty("finalPay", pay.finalPay);
            o.addProperty("seniorName", s == null ? "" : displayName(s));
            o.addProperty("businessWeekName", WEEK_DAYS[cal.get(Calendar.DAY_OF_WEEK) - 1]);
            JsonObject task = new JsonObject();
            task.addProperty("content", t.content);
            task.addProperty("checkinTime", t.checkinTime);
            task.addProperty("checkoutTime", t.checkoutTime);
            o.add("taskInfo", task);
            list.add(o);
            total += pay.finalPay;
        }
        JsonObject r = code(0);
        r.add("workerAppraisalPaymentInfo", list);
        r.addProperty("appraisalPayment", total);
        return r;
    }

    private static final String[] HEALTH_KEYS = { "hb", "bo", "sp", "dp", "nd", "bt", "bg", "pg", "cc", "wt" };

    /** Readings taken offline for a tag the phone did not know come with senior 0: the tag names the senior. */
    private JsonObject seniorHealth(Worker w, JsonObject req, JsonObject p) throws Refused {
        int seniorId = (int) number(req, "seniorId");
        String tagNo = optText(p, "tagNo");
        Tag tag = seniorId != 0 || tagNo == null ? null : tags.get(tagNo.toLowerCase(Locale.ROOT));
        if (tag != null && tag.seniorId != null)
            seniorId = tag.seniorId;
        Senior s = domainSenior(w, seniorId);
        JsonObject o = new JsonObject();
        o.addProperty("workerId", w.id);
        o.addProperty("seniorId", s.seniorId);
        o.addProperty("tagNo", tagNo);
        o.addProperty("startTime", number(req, "startTime"));
        for (String key : HEALTH_KEYS)
            o.addProperty(key, (int) number(p, key));
        record("health", o);
        return code(0);
    }

    private JsonObject beaconLocations(Worker w, JsonObject p) throws Refused {
        JsonArray list;
        try {
            list = JsonParser.parseString(text(p, "info")).getAsJsonArray();
        } catch (JsonParseException | IllegalStateException e) {
            throw new Refused(1, "info is not a JSON array");
        }
        List<JsonObject> readings = new ArrayList<>();
        for (JsonElement e : list) {
            JsonObject in = e.getAsJsonObject();
            if (number(in, "workerId") != w.id)
                throw new Refused(1, "workerId is not the signed-in worker");
            JsonObject o = new JsonObject();
            o.addProperty("workerId", w.id);
            o.addProperty("tagNo", text(in, "tagNo"));
            o.addProperty("distance", Double.parseDouble(text(in, "distance")));
            o.addProperty("approach", (int) number(in, "approach"));
            o.addProperty("creationTime", number(in, "creationTime"));
            readings.add(o);
        }
        for (JsonObject o : readings)
            record("beacon", o);
        return code(0);
    }

    private JsonObject tasksUnassigned(Worker w, JsonObject req) throws Refused {
        if (number(req, "domainId") != w.domainId)
            throw new Refused(1, "不是您所在区域的工单");
        JsonArray list = new JsonArray();
        for (Task t : tasks.values()) {
            if (t.workerId == 0 && t.domainId == w.domainId && t.status < 10) {
                JsonObject o = OUT.toJsonTree(t).getAsJsonObject();
                o.add("senior", OUT.toJsonTree(seniors.get(t.seniorId)));
                list.add(o);
            }
        }
        JsonObject r = code(0);
        r.add("tasks", list);
        return r;
    }

    private JsonObject grabTask(Worker w, JsonObject p) throws Refused {
        Task t = tasks.get(text(p, "taskId"));
        if (t == null || t.domainId != w.domainId)
            throw new Refused(1, "工单不存在");
        if (t.status == 300)
            throw new Refused(2, "task cancelled");
        if (t.workerId != 0 || t.status >= 10)
            throw new Refused(1, "工单已被抢");
        t.workerId = w.id;
        t.status = 10;
        t.acceptTime = System.currentTimeMillis();
        t.csn = ++csn;
        return code(0);
    }

    private JsonObject serviceById(Worker w, JsonObject p) throws Refused {
        ServiceType st = serviceTypes.get(Integer.valueOf(text(p, "serviceId")));
        if (st == null || st.domainId != w.domainId)
            throw new Refused(1, "no such service");
        JsonObject o = new JsonObject();
        o.addProperty("id", st.id);
        o.addProperty("name", st.name);
        o.addProperty("fullTimeFlag", st.fullTimeFlag);
        JsonArray list = new JsonArray();
        list.add(o);
        JsonObject r = code(0);
        r.add("servicesInfo", list);
        return r;
    }

    private JsonObject createAppraisalPayment(Worker w, JsonObject p) throws Refused {
        if (number(p, "workerId") != w.id)
            throw new Refused(1, "workerId is not the signed-in worker");
        Task t = tasks.get(text(p, "taskId"));
        if (t == null || t.workerId != w.id)
            throw new Refused(1, "not a task of this worker");
        if (!appraisals.containsKey(t.id)) {
            ServiceType st = serviceTypes.get(t.serviceId);
            AppraisalPayment pay = new AppraisalPayment();
            pay.taskId = t.id;
            pay.workerId = w.id;
            pay.finalPay = (int) Math.round((st == null ? 0 : st.cost) * w.coefficient);
            pay.businessDate = new Date();
            appraisals.put(t.id, pay);
        }
        return code(0);
    }

    // ---- what the app does not send: icons, crash reports, and the hooks for tests ----

    synchronized void record(String kind, JsonObject o) {
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(o);
    }

    /** Copies of what the app reported: health, nightWatch, beacon, crash. */
    synchronized List<JsonObject> records(String kind) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject o : records.getOrDefault(kind, List.of()))
            list.add(o.deepCopy());
        return list;
    }

    /** Adds or replaces a task of the user's worker. */
    synchronized void addTask(String userName, String json) {
        Worker w = workerOf(accounts.get(userName));
        Task t = IN.fromJson(json, Task.class);
        if (w == null || t.id == null || t.content == null || !seniors.containsKey(t.seniorId))
            throw new IllegalArgumentException("a task needs a worker, id, content and a known seniorId");
        t.workerId = w.id;
        if (t.domainId == 0)
            t.domainId = w.domainId;
        t.csn = ++csn;
        tasks.put(t.id, t);
    }

    /** Adds or replaces a message to the user's worker (sendTime defaults to now). */
    synchronized void addMessage(String userName, String json) {
        Worker w = workerOf(accounts.get(userName));
        Message m = IN.fromJson(json, Message.class);
        if (w == null || m.id == 0)
            throw new IllegalArgumentException("a message needs a worker and an id");
        m.workerId = w.id;
        if (m.sendTime == null)
            m.sendTime = new Date();
        m.csn = ++csn;
        messages.put(m.id, m);
    }

    /** Adds or replaces a booked service of the user's worker. */
    synchronized void addService(String userName, String json) {
        Worker w = workerOf(accounts.get(userName));
        Service s = IN.fromJson(json, Service.class);
        if (w == null || s.id == null || !seniors.containsKey(s.seniorId))
            throw new IllegalArgumentException("a service needs a worker, id and a known seniorId");
        s.workerId = w.id;
        s.csn = ++csn;
        services.put(s.id, s);
    }

    /** The server's view of a task (its worker included), or null. */
    synchronized JsonObject task(String id) {
        Task t = tasks.get(id);
        if (t == null)
            return null;
        JsonObject o = OUT.toJsonTree(t).getAsJsonObject();
        o.addProperty("workerId", t.workerId);
        return o;
    }

    synchronized JsonObject senior(int id) {
        Senior s = seniors.get(id);
        return s == null ? null : OUT.toJsonTree(s).getAsJsonObject();
    }

    synchronized JsonObject message(int id) {
        Message m = messages.get(id);
        return m == null ? null : OUT.toJsonTree(m).getAsJsonObject();
    }

    synchronized int onDuty(String userName) {
        return accounts.get(userName).onDuty;
    }

    synchronized boolean hasAppraisalPayment(String taskId) {
        return appraisals.containsKey(taskId);
    }

    // ---- helpers ----

    private Worker workerOf(Account a) {
        if (a == null || !"worker".equals(a.role))
            return null;
        for (Worker w : workers.values()) {
            if (w.accountId == a.accountId)
                return w;
        }
        return null;
    }

    private Senior domainSenior(Worker w, int seniorId) throws Refused {
        Senior s = seniors.get(seniorId);
        if (s == null || s.domainId != w.domainId)
            throw new Refused(1, "unknown senior " + seniorId);
        return s;
    }

    private static <T> JsonArray tree(Collection<T> items, Predicate<T> filter) {
        JsonArray list = new JsonArray();
        for (T item : items) {
            if (filter.test(item))
                list.add(OUT.toJsonTree(item));
        }
        return list;
    }

    private static List<String> ids(JsonObject req) throws Refused {
        if (!req.has("ids") || !req.get("ids").isJsonArray())
            throw new Refused(1, "ids missing");
        List<String> ids = new ArrayList<>();
        for (JsonElement e : req.getAsJsonArray("ids"))
            ids.add(e.getAsString());
        return ids;
    }

    static JsonObject code(int code) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        return r;
    }

    private static long number(JsonObject o, String key) throws Refused {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull())
            throw new Refused(1, key + " missing");
        return e.getAsLong();
    }

    private static long optNumber(JsonObject o, String key, long fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsLong();
    }

    private static String text(JsonObject o, String key) throws Refused {
        String s = optText(o, key);
        if (s == null)
            throw new Refused(1, key + " missing");
        return s;
    }

    private static String optText(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** Display name as the app builds it: 0 last+first, 1 "first last", else "last, first". */
    private static String displayName(Senior s) {
        switch (s.displayFormat) {
        case 0:
            return s.lastName + s.firstName;
        case 1:
            return s.firstName + " " + s.lastName;
        default:
            return s.lastName + ", " + s.firstName;
        }
    }

    /** Dotted version numbers compared part by part; a missing or non-numeric part counts 0. */
    static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.split("\\.");
        String[] y = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(part(x, i), part(y, i));
            if (c != 0)
                return c;
        }
        return 0;
    }

    private static int part(String[] parts, int i) {
        try {
            return i < parts.length ? Integer.parseInt(parts[i].trim()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static long parseTime(String s) {
        Matcher m = DAY_TIME.matcher(s.trim());
        if (m.matches()) {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            if (m.group(1) != null)
                cal.add(Calendar.DAY_OF_YEAR, Integer.parseInt(m.group(1)));
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(2)));
            cal.set(Calendar.MINUTE, Integer.parseInt(m.group(3)));
            return cal.getTimeInMillis();
        }
        try {
            return new SimpleDateFormat(DATE_FORMAT).parse(s).getTime();
        } catch (ParseException e) {
            throw new JsonParseException("not a time: " + s);
        }
    }

    static String md5Hex(String text) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes)
            sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }
}
