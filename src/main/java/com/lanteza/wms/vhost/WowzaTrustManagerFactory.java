/*
 * The static initialiser runs once at class load. It asks the default-algorithm factory,
 * initialised with a null KeyStore, for its trust managers. On failure the error is logged and
 * trustManagers stays null.
 */
package com.lanteza.wms.vhost;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * The trust managers of the server's SSL contexts: the JVM's default ones.
 */
public class WowzaTrustManagerFactory
{
	public static TrustManager[] trustManagers = null;

	static
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore)null);
			trustManagers = factory.getTrustManagers();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(WowzaTrustManagerFactory.class).error("Trust managers: " + e.toString());
		}
	}
}
