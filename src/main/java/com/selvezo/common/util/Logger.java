/*
 * Writes messages to the Android log under one shared tag, and keeps the latest 100 timestamped
 * entries in a memory buffer that dumpLogs can write out. Each logging call builds its text
 * through getMessage, which also stores any non-empty message. The Throwable forms of i, w and e
 * also store the exception's own message. getDeviceId hashes the device's ANDROID_ID with MD5 and
 * returns it as hex, or null if hashing fails.
 */
package com.selvezo.common.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * Logging tools
 */
public class Logger {
    public static final String DEFAULT_MESSAGE = "Exception caught";
    
    private static String tag = "g-drop";
    /**
     * A bounded deque of 100 entries, oldest first, shared by every caller. saveLog drops the head
     * when it is full.
     */
    private static LinkedBlockingDeque<String> logs = new LinkedBlockingDeque<String>(100);
    
    public static void setTag(String tag) {
        Logger.tag = tag;
    }
    
    public static void v(Object... obj) {
        Log.v(tag, getMessage(obj));
    }
    
    public static void d(Object... obj) {
        Log.d(tag, getMessage(obj));
    }
    
    public static void i(Object... obj) {
        Log.i(tag, getMessage(obj));
    }
    
    public static void w(Object... obj) {
        Log.w(tag, getMessage(obj));
    }
    
    public static void e(Object... obj) {
        Log.e(tag, getMessage(obj));
    }
    
    public static void v(Throwable t, Object... obj) {
    }
    
    public static void d(Throwable t, Object... obj) {
        Log.d(tag, getMessage(obj), t);
    }
    
    public static void i(Throwable t, Object... obj) {
        saveLog(t.getMessage());
        Log.i(tag, getMessage(obj), t);
    }
    
    public static void w(Throwable t, Object... obj) {
        saveLog(t.getMessage());
        Log.w(tag, getMessage(obj), t);
    }
    
    public static void e(Throwable t, Object... obj) {
        saveLog(t.getMessage());
        Log.e(tag, getMessage(obj), t);
    }
    
    public static String getDeviceId(Context ctx) {
        String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID); 
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // Hashing null throws here if the secure setting has no ANDROID_ID; only encoding and
            // algorithm errors are caught below.
            byte[] digested = md.digest(androidId.getBytes("UTF-8"));
            return Hex.toHexString(digested);
        } catch (IOException e) {
            e(e);
        } catch (NoSuchAlgorithmException e) {
            e(e);
        } 
        return null;
    }
    
    public static void dumpLogs(Appendable a) {
        try {
            // Entries come out oldest first, each preceded by a newline.
            for (String log : logs) {
                if (log != null) {
                    a.append('\n');
                    a.append(log);
                }
            }
        } catch (IOException e) {
            e(e);
        }
    }
    
    private static String getMessage(Object... obj) {
        String ret;
        // A call with no arguments logs DEFAULT_MESSAGE and stores nothing.
        if (obj.length == 0) {
            ret = DEFAULT_MESSAGE;
        } else {
            StringBuilder builder = new StringBuilder(64);
            for (Object o : obj) {
                // Nested arrays are flattened by recursion, so ("a", new Object[]{1, 2}) yields "
                // a 1 2".
                if (o instanceof Object[]) {
                    builder.append(getMessage((Object[])o));
                } else {
                    // Each element gets a leading space, so ("id", 7) gives " id 7".
                    builder.append(' ').append(o);
                }
            }
            ret = builder.toString();
            saveLog(ret);
        }
        return ret;
    }
    
    private static void saveLog(String message) {
        // A Throwable without a message still leaves a stored entry.
        if (message == null) message = "NullPointerException";
        message = Common.FORMAT_TIME.format(new Date()) + ": " + message;
        // Drop the oldest entry when the buffer is full
        if (!logs.offer(message)) {
            logs.poll();
            logs.offer(message);
        }
    }
}
