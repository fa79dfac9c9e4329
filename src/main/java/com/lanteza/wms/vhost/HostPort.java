/*
 * Holds the settings for one listening endpoint: port, bind address, processor count, SSL factory
 * class and SSL config, socket options in a HostPortConfig, HTTP providers, streamer adapter IDs
 * and a suspended flag. The bind address is resolved through InetAddress as soon as a domain name
 * or IP is set. While address is null, the string methods return a fixed text instead of a host.
 * configureSocketAcceptor passes straight through to the HostPortConfig, and the list getters
 * return the live lists.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{

	private int port = 0;

	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;

	/**
	 * Set by whichever of setDomainName or setIpAddress last succeeded. An empty string clears it,
	 * and a failed lookup keeps the previous value.
	 */
	private InetAddress address = null;
	private int processorCount = 1;

	private String domainName = null;
	private String ipAddress = null;

	private HostPortConfig configuration = new HostPortConfig();

	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();

	private List<String> httpStreamerAdapterIDs = null;

	private boolean suspended = false;

	public HostPort()
	{
	}

	public void setDomainName(String domainName)
	{
		try
		{
			this.domainName = domainName;
			// domainName is stored before the lookup, so it is kept even if resolution fails. A
			// null argument makes equals throw, and that NullPointerException is caught and logged
			// just like a lookup failure.
			if (domainName.equals(""))
				address = null;
			else
				address = InetAddress.getByName(domainName);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.substring("", 7 + 54) + ex.toString());
		}
	}

	public InetAddress getAddress()
	{
		return address;
	}

	public String getAddressStr()
	{
		String ret = "";
		if (address == null)
			ret = FileChunk.regionMatches(146 / 47, "");
		else if (domainName != null)
			ret = domainName;
		else if (ipAddress != null)
			ret = ipAddress;
		return ret;
	}
	
	public String getAddressRawStr()
	{
		String ret = "";
		if (address == null)
			ret = Base64.substring("", 43 * 63);
		else if (domainName != null)
			ret = domainName;
		else if (ipAddress != null)
			ret = ipAddress;
		return ret;
	}

	public void setIpAddress(String ipAddress)
	{
		try
		{
			this.ipAddress = ipAddress;
			// Unlike setDomainName, this accepts null: the null is stored and address is left
			// unchanged.
			if ("".equals(ipAddress))
				address = null;
			else if (ipAddress != null)
				address = InetAddress.getByName(ipAddress);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(FileChunk.regionMatches(-18 - -49, "") + ex.toString());
		}
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	/**
	 * Both branches join the address text and the port with no separator. For example,
	 * "host.example" with port 1935 gives "host.example1935". Only the text used when address is
	 * null differs between the branches.
	 */
	public String toString(boolean includeProto)
	{
		String ret = "";
		if (includeProto)
		{
			if (address == null)
				ret = Base64.substring("", 31 + 71);
			else if (domainName != null)
				ret = domainName;
			else if (ipAddress != null)
				ret = ipAddress;
			ret += port;
		}
		else
		{
			if (address == null)
				ret = FileChunk.regionMatches(124 - 31, "");
			else if (domainName != null)
				ret = domainName;
			else if (ipAddress != null)
				ret = ipAddress;
			ret += port;
		}

		return ret;
	}

	@Override
	public String toString()
	{
		return toString(false);
	}

	public HostPortConfig getConfiguation()
	{
		return configuration;
	}

	public void configureSocketAcceptor(SocketAcceptorConfig sac)
	{
		configuration.configureSocketAcceptor(sac);
	}
	
	public List<IHTTPProvider> getHttpProviders()
	{
		return httpProviders;
	}
	
	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		httpProviders.add(httpProvider);
	}
	
	/**
	 * This overload takes IHTTPProvider2 and adds it to the same list as the IHTTPProvider
	 * overload.
	 */
	public void addHttpProvider(IHTTPProvider2 httpProvider)
	{
		httpProviders.add(httpProvider);
	}
	
	public boolean isSuspended()
	{
		return suspended;
	}
	
	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}
	
	/**
	 * This list is null until the first addHTTPStreamerAdapterID call, so callers must handle a
	 * null return.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		return httpStreamerAdapterIDs;
	}
	
	public void addHTTPStreamerAdapterID(String streamerAdapterID)
	{
		if (httpStreamerAdapterIDs == null)
			httpStreamerAdapterIDs = new ArrayList<String>();
		httpStreamerAdapterIDs.add(streamerAdapterID);
	}
	
	/**
	 * Null unless setSSLConfig has been called.
	 */
	public HostPortSSLConfig getSSLConfig()
	{
		return sslConfig;
	}
	
	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}
}
