/*
 * Routes broadcast actions to starting or stopping PushService and IBeaconPushService, depending
 * on whether a login ticket is stored and which of the two services is running. onReceive holds a
 * wake lock while it dispatches. It first records both running states in fields that the helper
 * methods read, so those helpers rely on onReceive having set them. Logging out also clears the
 * ticket and the cached tag and service type rows, opens the login screen and resets the beacon
 * state.
 */
package com.selvezo.enurse.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.selvezo.common.util.AppUtil;
import com.selvezo.enurse.App;
import com.selvezo.enurse.LoginActivity;
import com.selvezo.enurse.alarm.AlarmWakeLock;
import com.selvezo.enurse.provider.InternalProvider;
import com.selvezo.enurse.service.IBeaconPushService;
import com.selvezo.enurse.service.PushService;
import com.selvezo.enurse.util.Prefs;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WatchDogReceiver extends BroadcastReceiver {

    public static final String ACTION_LOGIN = "com.selvezo.enurse.receiver.LOGIN";
    public static final String ACTION_LOGOUT = "com.selvezo.enurse.receiver.LOGOUT";
    public static final String ACTION_PULL = "com.selvezo.enurse.receiver.PULL";
    public static final String ACTION_CHECK_CONNECT = "com.selvezo.enurse.receiver.CHECK_CONNECT";
    public static final String ACTION_PUSH_DESTROY = "com.selvezo.enurse.receiver.PUSH_DESTROY";
    public static final String ACTION_CONNECTION_DESTROY = "com.selvezo.enurse.receiver.CONNECTION_DESTROY ";


    /**
     * Set at the start of each onReceive call; on a fresh instance they stay false until then.
     */
    boolean isPushServiceRunning;
    boolean isIBeaconServiceRunning;

    @Override
    public void onReceive(Context context, Intent intent) {
        AlarmWakeLock.acquireWakeLock(context);
        isPushServiceRunning = AppUtil.isServiceRunning(PushService.class.getName());
        isIBeaconServiceRunning = AppUtil.isServiceRunning(IBeaconPushService.class.getName());
        // Branch order matters: LOGOUT matches only while PushService runs, and PUSH_DESTROY only
        // while it does not. A PUSH_DESTROY that arrives with the service still up falls through
        // every branch and does nothing.
        if (intent.getAction().equals(ACTION_LOGIN)) {
            login();
        } else if (isPushServiceRunning && intent.getAction().equals(ACTION_LOGOUT)) {
            logout(context);
        } else if (intent.getAction().equals(ACTION_PULL)) {
            if (isPushServiceRunning) {
                pull(context);
            }
        } else if (intent.getAction().equals(ACTION_CHECK_CONNECT)) {
            checkConnect(context);
        } else if (!isPushServiceRunning && intent.getAction().equals(ACTION_PUSH_DESTROY)) {
            checkTicketLogin(context);
        } else if (intent.getAction().equals(ACTION_CONNECTION_DESTROY)) {
            checkTicketLogin(context);
        }
        AlarmWakeLock.releaseWakeLock();
    }

    /**
     * With a stored ticket, the services are started again through login. Without one, logout runs
     * only if PushService is still up.
     */
    private void checkTicketLogin(Context context) {
        Prefs prefs = Prefs.getInstance(App.getCtx());
        String ticket = prefs.getTicket();
        if (ticket != null) {
            login();
        } else {
            if (isPushServiceRunning) {
                logout(context);
            }
        }
    }

    private void checkConnect(Context context) {
        Prefs prefs = Prefs.getInstance(App.getCtx());
        String ticket = prefs.getTicket();
        if (ticket != null) {
            Intent intent = new Intent(context, PushService.class);
            intent.setAction("ccom.selvezo.enurse.service.CHECK_CONNECT");
            context.startService(intent);
        }
    }

    private void pull(Context context) {
        Prefs prefs = Prefs.getInstance(App.getCtx());
        String ticket = prefs.getTicket();
        // PULL is sent only when there is a ticket and PushService is running.
        if (ticket != null && isPushServiceRunning) {
            Intent intent = new Intent(context, PushService.class);
            intent.setAction("com.selvezo.enurse.service.PULL");
            context.startService(intent);
        }
    }

    // 启动推送服务和iBeacon扫描服务
    public void login() {
        // Sends LOGIN even when PushService is already running; in that case startService delivers
        // the intent to the running instance.
        Intent intent = new Intent(App.getCtx(), PushService.class);
        intent.setAction("com.selvezo.enurse.service.LOGIN");
        App.getCtx().startService(intent);
        startIBeaconService();
    }

    public void startIBeaconService(){
        // The ibeacon_switch preference defaults to true, so scanning starts unless the user has
        // turned it off. When it is off, a running scan service is stopped here.
        if (Prefs.getInstance(App.getCtx()).getBoolean("ibeacon_switch", true)) {
            if(!isIBeaconServiceRunning) {
                Intent intent = new Intent(App.getCtx(), IBeaconPushService.class);
                App.getCtx().startService(intent);
            }
        }else{
            stopIBeaconService();
        }
    }

    // 停止iBeacon扫描服务
    public void stopIBeaconService(){
        // Relies on isIBeaconServiceRunning set in onReceive; when it is false, no stop request is
        // sent.
        if(isIBeaconServiceRunning){
            Intent intent = new Intent(App.getCtx(), IBeaconPushService.class);
            App.getCtx().stopService(intent);
        }
    }

    // 关闭推送服务和iBeacon扫描服务
    public void logout(Context context) {
        Intent intent = new Intent(context, PushService.class);
        intent.setAction("com.selvezo.enurse.service.LOGOUT");
        context.startService(intent);
        Prefs prefs = Prefs.getInstance(App.getCtx());
        // Clearing the ticket makes later checkConnect and pull calls do nothing, and makes
        // checkTicketLogin take its logout path.
        prefs.setTicket(null, null, 0);
        // Removes only tag rows whose type is one of the two listed values. Service type rows are
        // deleted with a null selection.
        String where = "type IN ('X', 'Y')";
        ContentResolver cr = App.getCtx().getContentResolver();
        cr.delete(InternalProvider.URI_TAG, where, null);
        cr.delete(InternalProvider.URI_SERVICE_TYPE, null, null);
        Intent i = new Intent(App.getCtx(), LoginActivity.class);
        // NEW_TASK is required because the application context is not an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getCtx().startActivity(i);
        stopIBeaconService();
        // Replaces the shared static check state with a fresh instance before the beacon cache in
        // Prefs is cleared.
        IBeaconPushService.checkInfo = new IBeaconPushService.CheckInfo();
        prefs.clearBeaconCache();
    }

    private void logInfo() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss   ");
        Date curDate = new Date(System.currentTimeMillis());//获取当前时间
        formatter.format(curDate);
    }

    /**
     * Appends text to vis_log.txt under /sdcard/. It returns early when external storage is not
     * mounted, and it logs and then swallows any exception.
     */
    public void writeFileToSD(String text) {
        String sdStatus = Environment.getExternalStorageState();
        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            Log.d("TestFile", "SD card is not avaiable/writeable right now.");
            return;
        }
        String pathName = "/sdcard/";
        String fileName = "vis_log.txt";
        try {
            File path = new File(pathName);
            File file = new File(pathName + fileName);

            if (!path.exists()) {
                Log.d("TestFile", "Create the path:" + pathName);
                path.mkdir();
            }
            if (!file.exists()) {
                Log.d("TestFile", "Create the file:" + fileName);
                file.createNewFile();
            }
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            // Seeking to the current length makes the write append; getBytes uses the platform
            // default charset.
            raf.seek(file.length());
            raf.write(text.getBytes());
            raf.close();
        } catch (Exception e) {
            Log.e("TestFile", "Error on writeFilToSD.");
        }
    }


}
