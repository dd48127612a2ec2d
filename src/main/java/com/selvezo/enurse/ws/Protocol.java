/*
 * Static client for the app's HTTP server. login posts an MD5 hex digest of the password to /auth.
 * Most other calls fill a Request, serialize it with Gson into a form field named "payload", and
 * post it to /z4 with a cmd query parameter through executeRequest. That method returns code 1 for
 * missing credentials or a non-200 status, and -1 for connection failures. createUrl attaches the
 * stored user name, ticket and device id. uploadData sends pending local rows in four passes
 * (health, messages, tasks, night watch), marking rows in the content provider as it goes.
 */
package com.selvezo.enurse.ws;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.selvezo.common.util.Hex;
import com.selvezo.common.util.HttpUtils;
import com.selvezo.common.util.IOUtils;
import com.selvezo.common.util.Logger;
import com.selvezo.dsc.json.HealthBundle;
import com.selvezo.dsc.json.MessageInfo;
import com.selvezo.dsc.json.NightWatchInfo;
import com.selvezo.dsc.json.Request;
import com.selvezo.dsc.json.Response;
import com.selvezo.dsc.json.TaskInfo;
import com.selvezo.enurse.provider.InternalProvider;
import com.selvezo.enurse.util.DbUtils;
import com.selvezo.enurse.util.LocationFinder;
import com.selvezo.enurse.util.Prefs;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public final class Protocol
{
	/**
	 * Gson is thread-safe, so one instance serves every call; any Date fields are written and
	 * parsed with this pattern and a numeric zone offset.
	 */
	private static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ssZ").create();
	private Protocol() {
		super();
	}

	/**
	 * Returns the parsed server reply, or null on a non-200 status or any caught exception. It
	 * uses the server URL directly rather than createUrl(Context, ...), because no ticket exists
	 * before login.
	 */
	public static Response login(final Context context, String userName, String passwd) {
	    InputStream is = null;
	    Reader reader = null;
		try {
            Logger.i("Login:", userName);
            // The password is sent only as the hex string of its MD5 digest, as the "pwd" query
            // parameter.
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] buf = md5.digest(IOUtils.toByteArrayQuietly(passwd));
            String hexDigest = Hex.toHexString(buf);
            Prefs prefs = Prefs.getInstance(context);
            String serverUrl = prefs.getServerUrl();
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", String.valueOf(2));
            params.put("login_as", String.valueOf(1));
            params.put("udid", Logger.getDeviceId(context));
            params.put("manufacturer", Build.MANUFACTURER);
            params.put("model", Build.MODEL);
            params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
            params.put("app_version", Prefs.getVersionName(context));
            params.put("user_name", userName);
            params.put("pwd", hexDigest);
            // Every field travels in the query string; the POST below carries no body.
            String url = createUrl(serverUrl, "/auth?", params);
            HttpClient httpClient = HttpUtils.getHttpClient(context, url, false);
            HttpPost post = new HttpPost(url);
            HttpResponse httpResponse = httpClient.execute(post);
            if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                Logger.w("login failed:", httpResponse.getStatusLine());
                // Consuming the entity releases the connection before the early return.
                httpResponse.getEntity().consumeContent();
                return null;
            }
            is = httpResponse.getEntity().getContent();
            reader = new InputStreamReader(is, "UTF-8");
            // The whole body is read into a string before parsing; this request sends no
            // Accept-Encoding header, so no gzip handling is done here.
            String res = "";
            int ch;
            while ((ch = reader.read()) != -1) {
                res += String.valueOf((char) ch);
            }
            Response response = GSON.fromJson(res, Response.class);
            return response;
	    }
		catch (ClientProtocolException e) {
			Logger.e(e);
		}
        catch (IOException e) {
            Logger.d("Failed to connect to server for login:", e.getMessage());
        }
		catch (NoSuchAlgorithmException e) {
			Logger.e(e);
		}
		finally {
		    // The reader is closed before the stream it wraps; closeQuietly ignores errors, so
		    // double closing does not throw.
		    IOUtils.closeQuietly(reader);
		    IOUtils.closeQuietly(is);
		}
		return null;
	}

	/**
	 * signIn and signOut send the same SIGN_IN command and differ only in on_duty, 1 here and 0
	 * below.
	 */
	public static Response signIn(Context context) {
	    Request payload = new Request();
	    payload.setParameter("on_duty", 1);
	    return executeRequest(context, "SIGN_IN", payload);
	}

	public static Response signOut(Context context) {
	    Request payload = new Request();
	    payload.setParameter("on_duty", 0);
	    return executeRequest(context, "SIGN_IN", payload);
	}

	/**
	 * Returns true only when a 200 response was copied into the file. It returns false when no
	 * user name or ticket is stored (createUrl yields null), on any other status, and on I/O
	 * errors.
	 */
	public static boolean downloadIcon(Context context, File file, String iconUrl) {
	    InputStream is = null;
	    OutputStream os = null;
	    try {
	        Map<String, String> params = new HashMap<String, String>();
	        // The params map is empty here, but createUrl adds user_name, ticket and udid to it,
	        // so the icon request is authenticated.
	        String url = createUrl(context, iconUrl, params);
	        if (url == null)
	            return false;
	        HttpClient httpClient = HttpUtils.getHttpClient(context, url, false);
	        HttpGet get = new HttpGet(url);
	        HttpResponse response = httpClient.execute(get);
	        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
	            Logger.w("downloadIcon failed:", response.getStatusLine());
	            response.getEntity().consumeContent();
	            return false;
	        }
	        is = response.getEntity().getContent();
	        os = new FileOutputStream(file);
	        IOUtils.copy(is, os);
	        return true;
	    }
	    catch (ClientProtocolException e) {
            Logger.e(e);
        }
        catch (IOException e) {
            Logger.v("Failed to download icon file:", e.getMessage());
        }
	    finally {
	        IOUtils.closeQuietly(is);
	        IOUtils.closeQuietly(os);
	    }
	    return false;
	}

	public static Response getNurseTasks(Context context) {
	    // The csn value comes from per-user preferences and defaults to 0 when none has been
	    // stored.
	    long csn = Prefs.getInstance(context).getUserLong("csn", 0);
	    Logger.d("getNurseTasks, csn:", csn);
	    Request payload = new Request();
	    payload.setParameter("csn", csn);
	    return executeRequest(context, "GET_NURSE_TASKS", payload);
	}

	public static Response getWorkerByUserId(Context context, int userId) {
	    Prefs.getInstance(context);
	    Request payload = new Request();
	    payload.setParameter("userId", userId);
	    return executeRequest(context, "GET_WORKER_BY_USER_ID", payload);
	}

	/**
	 * Sends the task's times, service, memo and position. The tag number is added only in FAMILY
	 * mode, and the senior id goes on the Request itself rather than in the parameter map.
	 */
	public static Response acceptTask(Context context, TaskInfo task) {
	    Request payload = new Request();
	    payload.setParameter("taskId", task.getId());
	    payload.setParameter("checkIn", task.getCheckinTime());
	    payload.setParameter("checkOut", task.getCheckoutTime());
	    payload.setParameter("serviceId", task.getServiceId());
	    payload.setParameter("memo", task.getWorkerMemo());
	    payload.setParameter("lat", task.getLat());
	    payload.setParameter("lng", task.getLng());
	    payload.setParameter("accuracy", task.getAccuracy());
        Prefs prefs = Prefs.getInstance(context);
	    if (prefs.getAppMode() == Prefs.FAMILY) {
	        payload.setParameter("tagNo", task.getTagNo());
	    }
	    payload.setSeniorId(task.getSeniorId());
	    return executeRequest(context, "ACCEPT_NURSE_TASK", payload);
	}

	public static Response getTaskStatus(Context context, List<String> taskIds) {
	    Request payload = new Request();
	    payload.setIds(taskIds);
	    return executeRequest(context, "GET_TASK_STATUS", payload);
	}

	public static Response acceptMessages(Context context, List<String> messageIds) {
	    Request payload = new Request();
	    payload.setIds(messageIds);
	    return executeRequest(context, "ACCEPT_NURSE_MESSAGES", payload);
	}

	/**
	 * Type 1 maps to the complete status and type 2 to the cancelled status. Any other value
	 * throws IllegalArgumentException before a request is made.
	 */
	public static Response acceptAttendance(Context context, int type, String attendanceId) {
	    Request payload = new Request();
	    payload.setParameter("attendanceId", attendanceId);
	    switch(type) {
	    case 1:
	        payload.setParameter("status", InternalProvider.STATUS_COMPLETE);
	        break;
	    case 2:
	        payload.setParameter("status", InternalProvider.STATUS_CANCLLED);
	        break;
	    default:
	        throw new IllegalArgumentException("Unknown type: " + type);
	    }
	    return executeRequest(context, "ACCEPT_ATTENDANCE", payload);
	}

	public static Response getSeniorByTag(Context context, String tagNo) {
	    Request payload = new Request();
	    payload.setParameter("tagNo", tagNo);
	    return executeRequest(context, "GET_SENIOR_BY_TAG", payload);
	}

	public static Response submitNightWatch(Context context, NightWatchInfo nightWatch) {
        Request payload = new Request();
        payload.setSeniorId(nightWatch.getSenior().getSeniorId());
        payload.setStartTime(nightWatch.getCreationTime());
        payload.setParameter("tagNo", nightWatch.getTagNo());
        payload.setParameter("data", nightWatch.getData());
        return executeRequest(context, "NIGHT_WATCH", payload);
	}

	/**
	 * Year and month are passed through unchanged; no range check is done here.
	 */
	public static Response getWorkerPayment(Context context, int year, int month) {
	    Request payload = new Request();
	    payload.setParameter("year", year);
	    payload.setParameter("month", month);
	    return executeRequest(context, "GET_WORKER_PAYMENT", payload);
	}

	public static Response getAppraisalPayment(Context context, long startTime, long endTime, int workerId){
		Request payload = new Request();
		payload.setStartTime(startTime);
		payload.setEndTime(endTime);
		payload.setParameter("workerId", workerId);
		return executeRequest(context, "GET_APPRAISAL_PAYMENT_BY_WORKER_ID", payload);
	}
	
	/**
	 * Returns false as soon as a health, message or night-watch submission gets a nonzero code.
	 * Rows already marked before that point stay marked, and the rest are picked up on the next
	 * call. Task failures never stop the run.
	 */
	public static boolean uploadData(Context context) {
	    ContentResolver cr = context.getContentResolver();

	    String where = "status<100";
        List<HealthBundle> healthList = DbUtils.getHeadlthData(cr, where);
        for (HealthBundle healthData : healthList) {
            Response resp = submitSeniorHealth(context, healthData);
            // A nonzero code stops the whole upload, so later health bundles, and all messages,
            // tasks and night watches, wait for the next run.
            if (resp.getCode() != 0)
                return false;
            int id = healthData.getId();
            DbUtils.updateHealthDataState(cr, InternalProvider.STATUS_COMPLETE, id);
        }

        where = "status>=10 AND sync_flag=1";
        List<MessageInfo> messsages = DbUtils.getMessages(cr, where);
        int size = messsages.size();
        if (size > 0) {
            List<String> messageIds = new ArrayList<String>(size);
            for (MessageInfo message : messsages) {
                messageIds.add(String.valueOf(message.getId()));
            }
            Response resp = acceptMessages(context, messageIds);
            if (resp.getCode() != 0)
                return false;
            ContentValues cv = new ContentValues(1);
            cv.put("sync_flag", 0);
            // After success, this update clears sync_flag on every row that still has it set,
            // including rows whose status was below 10 and were not sent.
            cr.update(InternalProvider.URI_MESSAGE, cv, "sync_flag=1", null);
        }

        where = "sync_flag=0 AND status>1";
        List<TaskInfo> taskList = DbUtils.getTasks(context, where, null);
        ContentValues cv = new ContentValues(1);
        long now = System.currentTimeMillis();
        Prefs prefs = Prefs.getInstance(context);
        for (TaskInfo task : taskList) {
            if (prefs.getAppMode() == Prefs.FAMILY && ! task.getContent().equals("0")) {
                long checkout = task.getCheckoutTime();
                // A missing position is filled from the last known location only when checkout was
                // less than 60000 ms ago. For example, a checkout at now-30000 gives 30000 and
                // qualifies, while now-90000 does not; a checkout later than now gives a negative
                // difference and also qualifies.
                if (now - checkout < 60000 && (task.getLat() == null || task.getLng() == null)) {
                    LocationFinder lf = new LocationFinder(context);
                    Location location = lf.getLastLocation();
                    if (location != null) {
                        task.setLat(location.getLatitude());
                        task.setLng(location.getLongitude());
                        task.setAccuracy(location.getAccuracy());
                    }
                }
            }
            Response resp = acceptTask(context, task);
            // -1 (no connection) and 1 (an HTTP error, or a missing or refused ticket) leave the task
            // to be sent again.
            if (resp.getCode() != -1 && resp.getCode() != 1) {
                // Any other code, including nonzero server errors, marks the task as synced, so it
                // is not sent again.
                cv.put("sync_flag", 1);
                where = "task_id=" + DatabaseUtils.sqlEscapeString(task.getId());
                cr.update(InternalProvider.URI_TASK, cv, where, null);
                // Only a zero code, for tasks whose content is not "0", also creates an appraisal
                // payment. The worker id comes from prefs and defaults to 0, and the result is
                // only logged.
                if (resp.getCode() == 0) {
                	Logger.e("AppAisalPayment-->taskId" + task.getId() + "workerId" + prefs.getInt("KEY_WORKER_ID", 0));
                	if (!task.getContent().equals("0")) {
	                	Response response = createAppAisalPayment(context, task.getId(), "" + prefs.getInt("KEY_WORKER_ID", 0));
	                	Logger.e("AppAisalPayment-->code" + response.getCode());
                	}
                }
            }
        }

        where = "status<100";
        List<NightWatchInfo> nightWatchList = DbUtils.getNightWatch(context, where);
        // cv still holds sync_flag from the task pass; clearing it makes the night-watch update
        // set only status.
        cv.clear();
        for (NightWatchInfo nightWatch : nightWatchList) {
            Response resp = submitNightWatch(context, nightWatch);
            if (resp.getCode() != 0)
                return false;
            cv.put("status", InternalProvider.STATUS_COMPLETE);
            where = "_id=" + nightWatch.getId();
            cr.update(InternalProvider.URI_NIGHT_WATCH, cv, where, null);
        }

        return true;
	}

	/**
	 * Returns 0 when the APK was written to the file, 1 when the server answers 404 (no update
	 * available), and -1 for any other status or failure. It sends the numeric version code,
	 * whereas login sends the version name.
	 */
	public static int downloadApk(Context context, File file) {
	    InputStream is = null;
	    OutputStream os = null;
	    try {
            Prefs prefs = Prefs.getInstance(context);
            String serverUrl = prefs.getServerUrl();
            Map<String, String> params = new HashMap<String, String>();
            params.put("type", String.valueOf(2));
            params.put("udid", Logger.getDeviceId(context));
            params.put("manufacturer", Build.MANUFACTURER);
            params.put("model", Build.MODEL);
            params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
            params.put("app_version", String.valueOf(Prefs.getVersionCode(context)));
            params.put("app_name", "enurse");
            // The upgrade request uses the server URL directly, so it needs no stored user name or
            // ticket.
            String url = createUrl(serverUrl, "/upgrade?", params);
            HttpClient httpClient = HttpUtils.getHttpClient(context, url, false);
            HttpGet get = new HttpGet(url);
            HttpResponse response = httpClient.execute(get);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                switch(statusCode) {
                case HttpStatus.SC_NOT_FOUND:
                    Logger.d("No update available");
                    response.getEntity().consumeContent();
                    return 1;
                default:
                    Logger.w("downloadApk failed:", response.getStatusLine());
                    response.getEntity().consumeContent();
                    return -1;
                }
            }
            is = response.getEntity().getContent();
            os = new FileOutputStream(file);
            IOUtils.copy(is, os);
            return 0;
        }
        catch (ClientProtocolException e) {
            Logger.e(e);
        }
        catch (IOException e) {
            Logger.v("Failed to download apk file:", e.getMessage());
        }
        finally {
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
        return -1;
	}

	/**
	 * Each measurement goes out under its own short key, and the bundle's creation time is sent as
	 * the request's start time.
	 */
	private static Response submitSeniorHealth(Context context, HealthBundle data) {
	    Request payload = new Request();
	    payload.setSeniorId(data.getSeniorId());
	    payload.setParameter("tagNo", data.getTagNo());
	    payload.setParameter("hb", data.getHb());
	    payload.setParameter("bo", data.getBo());
	    payload.setParameter("sp", data.getSp());
	    payload.setParameter("dp", data.getDp());
	    payload.setParameter("nd", data.getNd());
	    payload.setParameter("bt", data.getBt());
	    payload.setParameter("bg", data.getBg());
	    payload.setParameter("pg", data.getPg());
	    payload.setParameter("cc", data.getCc());
	    payload.setParameter("wt", data.getWt());
	    payload.setStartTime(data.getCreationTime());
	    return executeRequest(context, "SUBMIT_SENIOR_HEALTH", payload);
	}

	/**
	 * The caller chooses the parameter name as well as its value.
	 */
	public static Response submitIBeaconData(Context context, String key, String values) {
	    Request payload = new Request();
	    payload.setParameter(key, values);
	    return executeRequest(context, "SAVE_IBEACON_LOCATION", payload);
	}
	
	/**
	 * The domain id goes on the Request itself rather than in the parameter map.
	 */
	public static Response getTasksUnassinged(Context context, int domainId){
	    Request payload = new Request();
        payload.setDomainId(domainId);
        return executeRequest(context, "GET_TASKS_UNASSIGNED", payload);
	}
	
	public static Response grapTaskByWorker(Context context, String taskId){
	    Request payload = new Request();
        payload.setParameter("taskId", taskId);
        return executeRequest(context, "GRAP_TASK_BY_WORKER", payload);
	}
	
	public static Response getServiceById(Context context, String serviceId){
        Request payload = new Request();
        payload.setParameter("serviceId", serviceId);
        return executeRequest(context, "GET_SERVICE_BY_ID", payload);
	}
	
	public static Response createAppAisalPayment(Context context, String taskId, String workerId){
        Request payload = new Request();
        payload.setParameter("taskId", taskId);
        payload.setParameter("workerId", workerId);
        return executeRequest(context, "CREATE_APPAISAL_PAYMENT", payload);
	}
	
	/**
	 * Builds the /z4 URL with cmd plus credentials, posts the JSON payload as a URL-encoded form,
	 * and parses the JSON reply into a Response. Returns Response(1) for missing credentials or a
	 * non-200 status, and Response(-1) for connection errors. uploadData retries tasks only for
	 * these two codes.
	 */
	private static Response executeRequest(Context context, String cmd, Request payload) {
	    InputStream is = null;
	    Reader reader = null;
	    try {
	        Map<String, String> params = new HashMap<String, String>();
            params.put("cmd", cmd);
            String url = createUrl(context, "/z4?", params);
            if (url == null) {
                // Missing credentials yield the same code as an HTTP error, so callers treat them
                // alike.
                return new Response(1);
            }
            Prefs prefs = Prefs.getInstance(context);
            // With test_mode set, the command, URL, payload and parsed reply are logged.
            boolean testMode = prefs.getBoolean("test_mode", false);
            if (testMode)
                Logger.d("Sending request:", cmd, url);
            HttpClient httpClient = HttpUtils.getHttpClient(context, url, false);
            HttpPost post = new HttpPost(url);
            // Gzip is only requested; the body is decompressed below only if the server's
            // Content-Encoding header says gzip.
            post.addHeader("Accept-Encoding", "gzip");
            // With a null payload, the POST is sent without a body or Content-Type.
            if (payload != null) {
                post.addHeader("Content-Type", "application/x-www-form-urlencoded");
                List<BasicNameValuePair> list = new ArrayList<BasicNameValuePair>();
                String payloadStr = GSON.toJson(payload);
                BasicNameValuePair nv = new BasicNameValuePair("payload", payloadStr);
                list.add(nv);
                HttpEntity entity = new UrlEncodedFormEntity(list, "UTF-8");
                post.setEntity(entity);
                if (testMode)
                    Logger.d("Payload:", payloadStr);
            }
            HttpResponse resp = httpClient.execute(post);
            int statusCode = resp.getStatusLine().getStatusCode();
            if (statusCode != HttpStatus.SC_OK) {
                Logger.w(cmd, " failed:", resp.getStatusLine());
                resp.getEntity().consumeContent();
                return new Response(1);
            }
            is = resp.getEntity().getContent();
             Header contentEncoding = resp.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && "gzip".equalsIgnoreCase(contentEncoding.getValue())) {
                is = new GZIPInputStream(is);
            }
            reader = new InputStreamReader(is, "UTF-8");
            Response response = GSON.fromJson(reader, Response.class);
            if (testMode)
                Logger.d("Response:", cmd, GSON.toJson(response));
            return response;
	    }
        catch (ClientProtocolException e) {
            Logger.e(e);
        }
        catch (IOException e) {
            Logger.v(cmd, "connection failed:", e.getMessage());
        }
        finally {
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(is);
        }
        return new Response(-1);
	}

	/**
	 * Adds user_name, ticket and udid to the caller's map, which is modified in place. Returns
	 * null when either the user name or the ticket is empty, which is how callers detect that no
	 * one is logged in.
	 */
	private static String createUrl(Context context, String baseUrl, Map<String, String> params) {
	    Prefs prefs = Prefs.getInstance(context);
	    String serverUrl = prefs.getServerUrl();
	    String userName = prefs.getUserName();
	    String ticket = prefs.getTicket();
	    if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(ticket)) {
	        Logger.e("userName or ticket is null.");
	        return null;
	    }
	    params.put("user_name", userName);
	    params.put("ticket", ticket);
	    params.put("udid", Logger.getDeviceId(context));
	    return createUrl(serverUrl, baseUrl, params);
	}

	private static String createUrl(String serverUrl, String baseUrl, Map<String, String> params) {
	    try {
	        StringBuilder sb = new StringBuilder(512);
            sb.append(serverUrl);
            if (! baseUrl.startsWith("/")) {
                sb.append('/');
            }
            sb.append(baseUrl);
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                sb.append('&').append(key).append('=');
                // Only values are URL-encoded as UTF-8; keys are appended as they are.
                sb.append(URLEncoder.encode(value, "UTF-8"));
            }
            return sb.toString();
        }
	    catch (IOException e) {
            Logger.e(e);
        }
	    return null;
	}
}
