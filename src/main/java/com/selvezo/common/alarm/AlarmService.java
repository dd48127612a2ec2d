/*
 * Plays an alarm from a started service and stops it after ten minutes or when asked. startAlarm
 * takes the CPU wake lock and sends START_ALARM. onStartCommand then starts AlarmKlaxon and sets a
 * wake-up alarm that later sends STOP_ALARM back to this service. STOP_ALARM calls stopSelf, and
 * onDestroy stops the klaxon and releases the wake lock, so the lock is held from startAlarm until
 * the service is destroyed.
 */
package com.selvezo.common.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;

import com.selvezo.common.util.Logger;

public class AlarmService extends Service 
{
    	
    private static final String ACTION_START_ALARM = "START_ALARM";
    private static final String ACTION_STOP_ALARM = "STOP_ALARM";
    private static final String EXTRA_PLAY_SOUND = "PLAY_SOUND";
    private static final long INTERVAL_TEN_MINUTES = DateUtils.MINUTE_IN_MILLIS * 10;

	private TelephonyManager telephonyManager;

	@Override
	public void onCreate() 
	{
		super.onCreate();
        telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	@Override
	public int onStartCommand( Intent intent, int flag, int startId )
	{
		String action = intent.getAction();
		Logger.v( "onStartCommand with intent: " + action );
        if (ACTION_START_ALARM.equals(action)) 
        {
			AlarmAlertWakeLock.acquireCpuWakeLock(this);
        	// Ringing and off-hook both count as being in a call.
        	boolean inCall = (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE);
			// If the extra is missing, sound is played.
			boolean playSound = intent.getBooleanExtra(EXTRA_PLAY_SOUND, true);
			AlarmKlaxon.start( this, inCall, playSound );
			scheduleStop();
        } else if( ACTION_STOP_ALARM.equals( intent.getAction() ) )
        {
        	stopSelf();
        }

		// If the process is killed, the system does not recreate the service, so an interrupted
		// alarm stays stopped.
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		AlarmKlaxon.stop( this );
		AlarmAlertWakeLock.releaseCpuLock();
	}
	
	@Override
	public IBinder onBind( Intent intent )
	{
		return null;
	}
	
	public static void startAlarm( Context context, boolean playSound )
	{
		Intent intent = new Intent( context, AlarmService.class );
		intent.setAction( ACTION_START_ALARM );
		intent.putExtra( EXTRA_PLAY_SOUND, playSound );
		// The lock is taken before startService so the CPU stays awake until onStartCommand runs;
		// the second acquire there does nothing.
		AlarmAlertWakeLock.acquireCpuWakeLock( context );
		context.startService( intent );
	}
	
	public static void stopAlarm( Context context ) 
	{
		Intent intent = new Intent( context, AlarmService.class );
		intent.setAction( ACTION_STOP_ALARM );
		context.startService( intent );
		cancelPendingStop( context );
	}

	private void scheduleStop() 
	{
		Intent intent = new Intent( this, AlarmService.class );
		intent.setAction( ACTION_STOP_ALARM );
		// Every call uses the same action and request code 0 with FLAG_UPDATE_CURRENT, so a
		// repeated start replaces the earlier stop alarm and the ten minutes count from the latest
		// start.
		PendingIntent pendingIntent = PendingIntent.getService( this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT );

		AlarmManager alarmManager = (AlarmManager)getSystemService( Context.ALARM_SERVICE );
		alarmManager.set( AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL_TEN_MINUTES,
				pendingIntent );
	}

	private static void cancelPendingStop( Context context )
	{
		// Create a pending intent that delivers the stop message.
		Intent intent = new Intent( context, AlarmService.class );
		intent.setAction( ACTION_STOP_ALARM );
		// The intent is rebuilt with the same component, action and request code 0 as
		// scheduleStop, so PendingIntent matching finds the scheduled one and cancel removes it.
		PendingIntent pendingIntent = PendingIntent.getService( context, 0, intent, 0 );

		AlarmManager am = (AlarmManager)context.getSystemService( ALARM_SERVICE );
		am.cancel( pendingIntent );
	}
}
