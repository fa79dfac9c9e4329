/*
 * Builds a server-side SSLContext from a key store file, using key managers from that store and
 * the shared trust managers held by the trust manager factory class. The default key manager
 * algorithm is read once from a security property when the class loads, with a built-in fallback
 * when the property is unset.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WowzaSSLContextFactory
{
	public static final String PROTOCOL = "TLS";
    public static final String KEYSTORE_TYPE = "";
    public static final String KEY_MANAGER_FACTORY_ALGORITHM;

    static
    {
        String algorithm = Security.getProperty(FileChunk.regionMatches(6 - 15, ""));
        if (algorithm == null)
        {
        	algorithm = Base64.substring("", 19 * 47);
        }
        
        KEY_MANAGER_FACTORY_ALGORITHM = algorithm; // key manager factory algorithm, with a fallback
    }
	
    public static SSLContext createServerContext(String keyFileName, String keyStorePassword, String keyStoreType, String protocol, String keyManagerFactoryAlgorithm) throws GeneralSecurityException, IOException
	{
        SSLContext serverContext = null;
        InputStream keyIS = null;
        // The same password both unlocks the store and recovers its private keys; a null password
        // fails here with a NullPointerException.
        char[] passphrase = keyStorePassword.toCharArray();
        File keyStoreFile = new File(keyFileName);
        
        // Checked up front so a missing file gives an IOException naming the path rather than an
        // error from opening the stream.
        if(!keyStoreFile.exists())
        	throw new IOException(FileChunk.regionMatches(907 / 156, "")+keyFileName);
        
		KeyStore ks = KeyStore.getInstance(keyStoreType);
		try
		{
			keyIS = new FileInputStream(keyStoreFile);
			ks.load(keyIS, passphrase);
		}
		finally
		{
			// The stream is null if opening failed; close errors are ignored so they cannot
			// replace an exception thrown by load.
			if (keyIS != null)
			{
				try
				{
					keyIS.close();
				}
				catch (IOException e) {}
			}
		}
		
	    KeyManagerFactory kmf = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
	    kmf.init(ks, passphrase);
	
	    serverContext = SSLContext.getInstance(protocol);
	    // A null random source lets the context fall back to its default secure random.
	    serverContext.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers, null);
	    
		return serverContext;
	}
}
