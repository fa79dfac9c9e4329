/*
 * Plain settings holder for exposing JMX over RMI: connection and registry ports (defaults 8084
 * and 8085), bind address, RMI server host name, password and access file paths, and flags for
 * SSL, enabling and authentication. The setters store values without any checks, and enabled, ssl
 * and authenticate all default to false. Fields have package access, so classes in this package
 * can read them without the accessors.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;

public class JMXRemoteConfig
{
	int rmiConnectionPort = 8084;
	int rmiRegistryPort = 8085;
	String ipAddress = FileChunk.regionMatches(652 / 135, "");
	/**
	 * Left null until set; the password and access file paths also default to null.
	 */
	String rmiServerHostName = null;
	String passwordFile = null;
	String accessFile = null;
	boolean ssl = false;
	boolean enabled = false;
	boolean authenticate = false;
	
	public String getAccessFile()
	{
		return accessFile;
	}
	
	public void setAccessFile(String accessFile)
	{
		this.accessFile = accessFile;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}
	
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public boolean isSSL()
	{
		return ssl;
	}
	
	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}

	public String getPasswordFile()
	{
		return passwordFile;
	}
	
	public void setPasswordFile(String passwordFile)
	{
		this.passwordFile = passwordFile;
	}

	public int getRmiConnectionPort()
	{
		return rmiConnectionPort;
	}
	public void setRmiConnectionPort(int rmiConnectionPort)
	{
		this.rmiConnectionPort = rmiConnectionPort;
	}
	public int getRmiRegistryPort()
	{
		return rmiRegistryPort;
	}
	public void setRmiRegistryPort(int rmiRegistryPort)
	{
		this.rmiRegistryPort = rmiRegistryPort;
	}

	public boolean isEnabled()
	{
		return enabled;
	}
	
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isAuthenticate()
	{
		return authenticate;
	}
	
	public void setAuthenticate(boolean authenticate)
	{
		this.authenticate = authenticate;
	}
	
	public String getRmiServerHostName()
	{
		return rmiServerHostName;
	}
	
	public void setRmiServerHostName(String rmiServerHostName)
	{
		this.rmiServerHostName = rmiServerHostName;
	}
	
}
