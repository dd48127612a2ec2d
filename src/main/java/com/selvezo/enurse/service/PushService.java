/*
 * Runs a foreground service that keeps a socket connection to the server alive and pulls nurse
 * task data. onStartCommand forwards each start intent to a Handler on its own HandlerThread, so
 * handleMessage runs one command at a time, off the main thread. Login and check-connect actions
 * connect or send a heartbeat, then schedule the next CHECK_CONNECT wakeup alarm after checkDelay.
 * A pull action uploads data and fetches tasks, and logout stops the service. Failed connects,
 * heartbeats or pulls schedule a CONNECTION_DESTROY alarm, and failed connects back off through
 * DELAYS using the shared attempts counter.
 */
package com.selvezo.enurse.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.coolerfall.daemon.Daemon;
import com.selvezo.common.util.Hex;
import com.selvezo.common.util.IOUtils;
import com.selvezo.common.util.Logger;
import com.selvezo.dsc.json.Response;
import com.selvezo.enurse.MainActivity;
import com.selvezo.enurse.R;
import com.selvezo.enurse.alarm.Alarm;
import com.selvezo.enurse.receiver.WatchDogReceiver;
import com.selvezo.enurse.util.DbUtils;
import com.selvezo.enurse.util.Prefs;
import com.selvezo.enurse.ws.Protocol;

public class PushService extends Service implements Handler.Callback {

	private static final int NOTIFICATION_ID = 1236;
	/**
	 * Retry delays indexed by attempts: the first failed connect waits 5 s and the second 10 s;
	 * the sixth and every later one wait 200 s, because attempts stops growing at 5.
	 */
	private static final long[] DELAYS = { 5 * 1000, 10 * 1000, 20 * 1000, 50 * 1000, 100 * 1000, 200 * 1000 };
	public static final String ACTION_PULL = "com.selvezo.enurse.service.PULL";
	public static final String ACTION_LOGIN = "com.selvezo.enurse.service.LOGIN";
	public static final String ACTION_LOGOUT = "com.selvezo.enurse.service.LOGOUT";
	public static final String ACTION_CHECK_CONNECT = "ccom.selvezo.enurse.service.CHECK_CONNECT";
	private Connection connection;
	private Looper looper;
	private Handler handler;
	private int attempts;
	private Context context;
	boolean isHasActiveNetWork;//是否有网络连接（wifi,2g,3g  有线网络等）
	boolean isConnected;
	/**
	 * 1000 * 100 ms is 100 s between the CHECK_CONNECT alarms.
	 */
	private long checkDelay = 1000 * 100;

	@Override
	public void onCreate() {
		super.onCreate();
		// On API levels above 14 the foreground notification opens MainActivity when tapped; older
		// levels get an empty Notification that only satisfies startForeground.
		if (Build.VERSION.SDK_INT > 14) {
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
					new Intent("com.selvezo.enurse.MainActivity").setClass(this, MainActivity.class)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
					0);
			Notification.Builder builder = new Notification.Builder(this);
			builder.setContentIntent(contentIntent).setSmallIcon(R.drawable.ic_launcher)
					.setWhen(System.currentTimeMillis()).setAutoCancel(false).setContentTitle("e护").setContentText("专业源自爱");
			
			startForeground(NOTIFICATION_ID, builder.getNotification());
		} else {
			startForeground(NOTIFICATION_ID, new Notification());
		}
		context = this;
		connection = new Connection();
		// The handler is bound to this thread's looper, so network work in makeSocketConnected and
		// pullNotification never runs on the main thread.
		HandlerThread thread = new HandlerThread("PushService");
		thread.start();

		looper = thread.getLooper();
		handler = new Handler(looper, this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Message msg = handler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		handler.sendMessage(msg);
		// START_STICKY lets the system recreate the service after it is killed and redeliver a
		// null intent, which handleMessage ignores.
		return START_STICKY;
	}

	@Override
	 public boolean handleMessage(Message msg) {
		// A null intent or null action does nothing; returning true marks the message as handled
		// either way.
		Intent intent = (Intent) msg.obj;
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_LOGIN)) {
					Daemon.run(this, PushService.class, 120);//每120秒拉起一次
						
					makeSocketConnected();//初始化
					Alarm.scheduleWakeupAlarm(context, "com.selvezo.enurse.receiver.CHECK_CONNECT", WatchDogReceiver.class, checkDelay);//设置心跳定时器
					
				} else if (action.equals(ACTION_LOGOUT)) {
					logout(context);//退出pushservice等相关后台服务
				} else if (action.equals(ACTION_PULL)) {
					pullNotification();//直接请求数据
				} else if(action.equals(ACTION_CHECK_CONNECT)){//心跳
					makeSocketConnected();
					Alarm.scheduleWakeupAlarm(context, "com.selvezo.enurse.receiver.CHECK_CONNECT", WatchDogReceiver.class, checkDelay);//设置下次心跳alarm
				}
			}
		}
		return true;
	 }

	public void logout(Context context) {
		// stopSelf leads to onDestroy, which stops the thread and connection and then schedules
		// the PUSH_DESTROY alarm.
		stopSelf();
	}

	/**
	 * The looper quit and the socket close run on a new thread so that closing the connection does
	 * not block the caller; any exception here is swallowed.
	 */
	public void stop() {
		try {
			stopForeground(true);
			new Thread() {
				public void run() {
					looper.quit();
					connection.close();
				};
			}.start();
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		stop();
		Alarm.scheduleWakeupAlarm(context, "com.selvezo.enurse.receiver.PUSH_DESTROY", WatchDogReceiver.class, 30 * 1000L);//销毁后，强制闹钟
	}


	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void makeSocketConnected() {
		//定义连接管理器
		ConnectivityManager  connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null NetworkInfo means no active network, so no connect or heartbeat is tried;
		// handleMessage still schedules the next check alarm.
		NetworkInfo networkNetInfo = connMgr.getActiveNetworkInfo();

		if (networkNetInfo == null) {
			isHasActiveNetWork = false;
		}else{
			isHasActiveNetWork = true;
			if (!connection.isConnected()) {//如果socket已经断开
				try{
					// Exceptions from connecting are only printed; the next CHECK_CONNECT alarm
					// tries again.
					initConnection();
				}catch(Exception e){
					e.printStackTrace();
				}
			} else {//如果socket存在，发送心跳包
				isConnected = true;
				if(!sendHeartBeat()){//如果发送心跳包不成功
					//20秒alarm，关闭socket
					Alarm.scheduleWakeupAlarm(context, "com.selvezo.enurse.receiver.CONNECTION_DESTROY ", WatchDogReceiver.class, 20 * 1000L);
				}
			}
		}
		
	}
	
	/**
	 * 初始化socket
	 * */
	private boolean initConnection() {
		// A connection needs both the stored user name and ticket; the ticket is a hex string that
		// Hex.toByteArray turns into bytes.
		Prefs prefs = Prefs.getInstance(this);
		String userName = prefs.getUserName();
		String ticket = prefs.getTicket();
		boolean connect = false;
		if (userName != null && ticket != null) {
			byte[] userNameByte = IOUtils.toByteArrayQuietly(userName);
			byte[] ticketByte = Hex.toByteArray(ticket);
			connect = connection.connect(context,userNameByte, ticketByte);//连接
			if (connect) {
				// A successful connect resets the backoff, so the next failure waits 5 s again.
				attempts = 0;
				if(!sendHeartBeat()){//如果成功连接了，发送心跳包不成功
					Alarm.scheduleWakeupAlarm(context, "com.selvezo.enurse.receiver.CONNECTION_DESTROY ", WatchDogReceiver.class, 30 * 1000L);//30秒销毁生成的socket
				}
				pullNotification();
			} else {
				// The delay is read before attempts is incremented: with attempts at 0 this alarm
				// fires after 5 s and attempts becomes 1, so the next failure waits 10 s.
				Alarm.scheduleWakeupAlarm(context, "com.selvezo.enurse.receiver.CONNECTION_DESTROY ", WatchDogReceiver.class, DELAYS[attempts]);
				MainActivity.connectionLost(this);
				if (attempts < DELAYS.length - 1) {
					attempts++;
				}
			}
		} else {
			Logger.e("User is not logged in.");
		}
		return connect;
	}

	/**
	 * Returns false when credentials are missing or the send fails, and callers treat both cases
	 * as a broken socket.
	 */
	private boolean sendHeartBeat() {
		boolean sendSuccess = false;
		Prefs prefs = Prefs.getInstance(this);
		String userName = prefs.getUserName();
		String ticket = prefs.getTicket();
		if (userName != null && ticket != null) {
			byte[] userNameByte = IOUtils.toByteArrayQuietly(userName);
			sendSuccess = connection.sendHeartBeat(userNameByte);
		} else {
			Logger.e("Missing userName.");
		}
		return sendSuccess;
	}



	private void pullNotification() {
		// Local data is uploaded before new tasks are fetched.
		Protocol.uploadData(this);
		Response resp = Protocol.getNurseTasks(this);//拉取数据
		// Code 0 means success; -1 is handled as a lost connection, and any other code broadcasts
		// the LOGOUT action.
		if (resp.getCode() == 0) {
			boolean changed = DbUtils.saveServerData(this, resp);//保存到本地数据库，如果有数据有变化，就返回true
			if (changed) {//更新ui
				MainActivity.refresh(this);
			}
			saveWorkerId(resp);
		} else {
			 if(resp.getCode() == -1){
				 Alarm.scheduleWakeupAlarm(context, "com.selvezo.enurse.receiver.CONNECTION_DESTROY ", WatchDogReceiver.class, 20 * 1000L);//去掉原socket
				 MainActivity.connectionLost(this);//更新ui
			 }else{
				 Intent intentLogout = new Intent();
				 intentLogout.setAction("com.selvezo.enurse.receiver.LOGOUT");
				 PushService.this.sendBroadcast(intentLogout);
			 }
		}
	}

	private void saveWorkerId(Response resp) {
		// Only the first service's worker id is stored; an empty list keeps the previous value.
		if (resp.getServices().size() > 0) {
			Prefs prefs = Prefs.getInstance(this);
			prefs.putInt("KEY_WORKER_ID", resp.getServices().get(0).getWorkerId());
		}
	}
}
