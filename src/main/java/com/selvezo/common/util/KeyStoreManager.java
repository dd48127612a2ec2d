/*
 * Lazily builds one trust store per process and returns it from a synchronized getter. It holds
 * the certificates from a bundled raw resource plus every issuer the platform's default trust
 * manager accepts.
 */
package com.selvezo.common.util;

import android.content.Context;

import com.selvezo.common.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class KeyStoreManager
{
	private static final KeyStoreManager INSTANCE = new KeyStoreManager();
	private KeyStore trustStore;

	private KeyStoreManager()
	{

	}

	public static KeyStoreManager getInstance()
	{
		return INSTANCE;
	}

	public synchronized KeyStore getTrustStore( Context context ) throws GeneralSecurityException, IOException
	{
		if( trustStore == null )
		{
			InputStream in = null;
			try
			{
				in = context.getResources().openRawResource( R.raw.ginkodropcerts );
				CertificateFactory cf = CertificateFactory.getInstance( "X.509" );

				// One counter numbers the aliases across both sources, CA1 to CAn for bundled
				// certificates and then CAn+1 onward for system ones, so no entry overwrites
				// another.
				int index = 0;
				trustStore = KeyStore.getInstance( KeyStore.getDefaultType() );
				// Loading with a null stream creates an empty store.
				trustStore.load( null );
				for( Certificate crt : cf.generateCertificates( in ) )
				{
					trustStore.setCertificateEntry( "CA" + ( ++index ), crt );
				}
				TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory
						.getDefaultAlgorithm() );
				// A null KeyStore makes the factory use the platform's default trust anchors.
				tmf.init( (KeyStore) null );

				X509TrustManager xtm = (X509TrustManager)tmf.getTrustManagers()[0];
				for( X509Certificate cert : xtm.getAcceptedIssuers() )
				{
					trustStore.setCertificateEntry( "CA" + ( ++index ), cert );
				}
			}
			finally
			{
				IOUtils.closeQuietly( in );
			}
		}
		return trustStore;
	}
}
