/*
 * Sends a crash and log report to a server off the main thread and, if asked, shows the user the
 * outcome in a toast. doInBackground takes the server URL and a data string and reads any saved
 * crash text from BasePrefs. It posts device details plus the data and crash text as a form to the
 * URL with "/crash" appended. The saved crash text is cleared only after an HTTP 200, and
 * onPostExecute maps the Boolean result to one of two toasts.
 */
package com.selvezo.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.selvezo.common.R;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class BugReportTask extends AsyncTask<String, Integer, Boolean>
{
	private static final String PREF_CRASH = "Crash";

	private Context context;
	private boolean withLog;
	private boolean showResult;

	public BugReportTask( Context context, boolean withLog, boolean showResult )
	{
		this.context = context;
		this.withLog = withLog;
		this.showResult = showResult;
	}

	@Override
	protected Boolean doInBackground( String... params )
	{
		// execute must get the server URL first and a non-null data string second.
		final String serverUrl = params[0];
		String data = params[1];
		try
		{
			ConnectivityManager connMgr = (ConnectivityManager)context
					.getSystemService( Context.CONNECTIVITY_SERVICE );
			NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
			if( networkInfo == null )
				return false;

			BasePrefs prefs = new BasePrefs( context );
			String crash = prefs.getString( PREF_CRASH, "" );
			// When there is no saved crash, the data is empty and no log dump was requested, there
			// is nothing to send, so no request is made.
			if( crash.isEmpty() && data.isEmpty() && !withLog )
				return false;

			// Sets up parameters
			HttpClient httpClient = HttpUtils.getHttpClient( context, serverUrl, false );
			// These one-second limits replace the longer timeouts HttpUtils set on the client.
			httpClient.getParams().setParameter( "http.connection.timeout", 1000 );
			httpClient.getParams().setParameter( "http.socket.timeout", 1000 );
			httpClient.getParams().setParameter( "http.protocol.expect-continue", false );

			HttpPost httppost = new HttpPost( serverUrl + "/crash" );

			ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>( 7 );

			nameValuePairs.add( new BasicNameValuePair( Common.PARAM_DEVICE_ID, Logger.getDeviceId( context ) ) );
			nameValuePairs.add( new BasicNameValuePair( Common.PARAM_DEVICE_TYPE, "1" ) );
			nameValuePairs.add( new BasicNameValuePair( Common.PARAM_MANUFACTURER, Build.MANUFACTURER ) );
			nameValuePairs.add( new BasicNameValuePair( Common.PARAM_MODEL, Build.MODEL ) );
			nameValuePairs.add( new BasicNameValuePair( Common.PARAM_OS_VERSION, String
					.valueOf( Build.VERSION.SDK_INT ) ) );
			nameValuePairs.add( new BasicNameValuePair( Common.PARAM_APP_VERSION, 
					BasePrefs.getVersionName( context ) ) );

			if( withLog )
			{
				// The log dump is appended after the caller's data and sent in the same field.
				StringBuilder sb = new StringBuilder( data );
				Logger.dumpLogs( sb );
				data = sb.toString();
			}

			nameValuePairs.add( new BasicNameValuePair( Common.PARAM_DATA, data ) );
			nameValuePairs.add( new BasicNameValuePair( Common.PARAM_CRASH, crash ) );

			httppost.setEntity( new UrlEncodedFormEntity( nameValuePairs, "UTF-8" ) );
			if( httpClient.execute( httppost ).getStatusLine().getStatusCode() != HttpStatus.SC_OK )
				return false;

			// Only an HTTP 200 reaches here, so any other status or an IOException keeps the crash
			// text for the next report.
			prefs.putString( PREF_CRASH, "" );

			return true;
		}
		catch( IOException e )
		{
			Logger.v( "Failed to report bug to server." );
		}
		return false;
	}

	@Override
	protected void onPostExecute( Boolean result )
	{
		if( showResult )
		{
			if( result )
			{
				Toast.makeText( context, R.string.bug_reported, Toast.LENGTH_LONG ).show();
			}
			else
			{
				// Every false result, including a server error or having nothing to send, shows
				// this message.
				Toast.makeText( context, R.string.error_no_network, Toast.LENGTH_LONG ).show();
			}
		}
	}

}
