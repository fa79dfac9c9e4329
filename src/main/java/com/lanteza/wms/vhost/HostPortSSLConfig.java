/*
 * Plain holder for a host port's SSL settings: keystore path, password and type, protocol name,
 * key manager algorithm, and optional cipher suite and protocol lists. The type and protocol
 * default to fixed strings, and the algorithm defaults to a constant from the SSL context factory
 * class. The setters store values as given, with no checks.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * HostPortSSLConfig for SSL Encryption based connections
 */    
public class HostPortSSLConfig
{
    /**
     * The path and password have no default and stay null until set.
     */
    String keyStorePath = null;
    String keyStorePass = null;
    String keyStoreType = FileChunk.regionMatches(106 - 88, "");
    String sslProtocol = Base64.substring("", 45 + 52);
    String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;

    /**
     * Null means no explicit list has been set. Arrays are stored and returned by reference, so a
     * change made through either side is shared.
     */
    String[] cipherSuites = null;
    String[] protocols = null;

    public HostPortSSLConfig()
    {
    }
    
    public String getKeyStorePath()
    {
        return keyStorePath;
    }
    
    public void setKeyStorePath(String keyStorePath)
    {
        this.keyStorePath = keyStorePath;
    }
    
    public String getKeyStorePass()
    {
        return keyStorePass;
    }
    
    public void setKeyStorePass(String keyStorePass)
    {
        this.keyStorePass = keyStorePass;
    }
    
    public String getKeyStoreType()
    {
        return keyStoreType;
    }
    
    public void setKeyStoreType(String keyStoreType)
    {
        this.keyStoreType = keyStoreType;
    }
    
    public String getSSLProtocol()
    {
        return this.sslProtocol;
    }

    public void setSSLProtocol(String sslProtocol)
    {
        this.sslProtocol = sslProtocol;
    }

    public String getAlgorithm()
    {
        return algorithm;
    }

    public void setAlgorithm(String algorithm)
    {
        this.algorithm = algorithm;
    }
    
    public String[] getCipherSuites()
    {
        return cipherSuites;
    }
    
    public void setCipherSuites(String[] cipherSuites)
    {
        this.cipherSuites = cipherSuites;
    }
    
    public String[] getProtocols()
    {
        return this.protocols;
    }
    
    public void setProtocols(String[] protocols)
    {
        this.protocols = protocols;
    }
}
