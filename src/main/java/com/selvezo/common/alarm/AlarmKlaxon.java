package com.selvezo.common.alarm;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import com.selvezo.common.R;
import com.selvezo.common.util.Logger;

/**
 * Sounds the alarm tone in a loop and vibrates until stop. Called on the main thread by
 * AlarmService.
 */
public class AlarmKlaxon 
{
	private static final long[] VIBRATE_PATTERN = { 500, 500 };

	private static MediaPlayer mediaPlayer;
	private static boolean vibrating;

	/**
	 * The tone plays only when playSound and not during a call; vibration always. A second start
	 * replaces whatever the first one started.
	 */
	public static void start( Context context, boolean inCall, boolean playSound )
	{
		stop( context );
		if( playSound && !inCall )
		{
			MediaPlayer player = new MediaPlayer();
			try
			{
				Uri uri = Uri.parse( "android.resource://" + context.getPackageName() + "/" + R.raw.alarm );
				player.setDataSource( context, uri );
				player.setAudioStreamType( AudioManager.STREAM_ALARM );
				player.setLooping( true );
				player.prepare();
				player.start();
				mediaPlayer = player;
			}
			catch( Exception e )
			{
				// The vibration below still gives the alarm.
				Logger.e( e, "Failed to play alarm sound" );
				player.release();
			}
		}
		Vibrator vibrator = (Vibrator)context.getSystemService( Context.VIBRATOR_SERVICE );
		if( vibrator != null )
		{
			vibrator.vibrate( VIBRATE_PATTERN, 0 );
			vibrating = true;
		}
	}

	/**
	 * Does nothing when nothing plays.
	 */
	public static void stop( Context context )
	{
		if( mediaPlayer != null )
		{
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if( vibrating )
		{
			Vibrator vibrator = (Vibrator)context.getSystemService( Context.VIBRATOR_SERVICE );
			if( vibrator != null )
				vibrator.cancel();
			vibrating = false;
		}
	}
}
