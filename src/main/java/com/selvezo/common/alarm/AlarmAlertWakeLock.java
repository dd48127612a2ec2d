/*
 * Holds at most one process-wide partial wake lock, which keeps the CPU running but not the
 * screen. The acquire and release methods are synchronized on the class.
 */
package com.selvezo.common.alarm;

import android.content.Context;
import android.os.PowerManager;

public class AlarmAlertWakeLock 
{
	private static PowerManager.WakeLock cpuWakeLock;

	public static synchronized void acquireCpuWakeLock(Context context) 
	{
		if (cpuWakeLock == null) 
		{
			cpuWakeLock = createPartialWakeLock(context);
			cpuWakeLock.acquire();
		}
    }
    
	public static synchronized void releaseCpuLock() 
	{
		if( cpuWakeLock != null )
		{
			cpuWakeLock.release();
			// Clearing the field lets the next acquire build a fresh lock. Repeated acquires
			// without a release are ignored, so one release always balances them.
			cpuWakeLock = null;
		}
	}
	
//	 ***************************** Private Methods *****************************
    
	private static PowerManager.WakeLock createPartialWakeLock(Context context) 
	{
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AlarmWakeLock");
    }
	
}
