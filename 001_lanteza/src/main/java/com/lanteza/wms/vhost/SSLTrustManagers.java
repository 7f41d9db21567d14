package com.lanteza.wms.vhost;

import com.lanteza.wms.logging.WMSLoggerFactory;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

// the trust managers of the server's SSL contexts: the Java runtime's default ones (its trusted certificate authorities)
public class SSLTrustManagers
{
	public static final TrustManager[] trustManagers = createTrustManagers();

	private static TrustManager[] createTrustManagers()
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((java.security.KeyStore) null);
			return factory.getTrustManagers();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SSLTrustManagers.class).error("SSLTrustManagers: " + e.toString());
		}
		return null;
	}
}
