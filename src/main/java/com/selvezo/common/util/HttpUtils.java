/*
 * Builds an Apache HttpClient whose https scheme uses the app trust store from KeyStoreManager,
 * with 5 s connect and 60 s read timeouts and automatic redirects turned off.
 */
package com.selvezo.common.util;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class HttpUtils
{
	private HttpUtils()
	{}

    public static final int CONNECTION_TIME = 5000;
    public static final int READ_TIME = 60000;

	public static HttpClient getHttpClient( Context context, String url, boolean disableSSLHostVerification )
	{
		HttpClient httpClient = new DefaultHttpClient();
		try
		{
			URL _url = new URL( url );
			int port = _url.getPort();
			if (port == -1) 
			{
				port = _url.getDefaultPort();
			}
			KeyStore trustStore = KeyStoreManager.getInstance().getTrustStore( context );
			SSLSocketFactory sf = new SSLSocketFactory( trustStore );
			if( disableSSLHostVerification )
			{
				// Only when asked are certificates accepted for any host name; the chain must
				// still verify against the trust store.
				sf.setHostnameVerifier( SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER );
			}
	        Scheme sch = new Scheme( "https", sf, port );
	        httpClient.getConnectionManager().getSchemeRegistry().register( sch );
	        HttpParams params = httpClient.getParams();
            HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIME);
            HttpConnectionParams.setSoTimeout(params, READ_TIME);
            params.setParameter( "http.protocol.handle-redirects", false);
            params.setParameter( "http.protocol.expect-continue", false);
		}
		catch (IOException e) 
		{
			Logger.e( e );
		}
		catch (GeneralSecurityException e)
		{
			Logger.e( e );
		}
		return httpClient;
	}
}
