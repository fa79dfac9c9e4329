/*
 * Keeps one shared MINA socket connector and opens outbound TCP sessions with it. getInstance
 * hands out a lazily built singleton, though the public constructor also allows separate
 * instances. The connector and its config are built on the first connect call, from a
 * HostPortConfig that has address reuse and keep-alive turned on. connect blocks until the attempt
 * finishes and returns the open session, or null after logging a RuntimeIOException.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection
{
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	/**
	 * Guards only the lazy creation of the singleton in getInstance.
	 */
	private static Object lock = new Object();
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private HostPortConfig hostPortConfig = new HostPortConfig();
	public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
	{
		synchronized(lock)
		{
			if (instance == null)
				instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
			return instance;
		}
	}

	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostPortConfig.setReuseAddress(true);
		hostPortConfig.setKeepAlive(true);
	}

	/**
	 * Builds the connector and its config together on first use, so connectorConfig is non-null
	 * whenever connector is; the config takes the reuse-address and keep-alive settings set in the
	 * constructor.
	 */
	private final SocketConnector getConnector() {
		if (connector == null)
		{
			connector = new SocketConnector();
			connectorConfig = new SocketConnectorConfig();
			hostPortConfig.configureSocketConnector(connectorConfig);
		}
		return connector;	
	}

	public IoSession connect(IoHandlerAdapter ioHandlerAdapter, String playPath, int port, int timeoutMs, String bindTo)
	{
		IoSession ioSession = null;
		try
		{
			SocketConnector connector = getConnector();
			// The timeout is written into the one shared config, so it stays in force for later
			// connects until another call overwrites it.
			connectorConfig.setConnectTimeout(timeoutMs);
			ConnectFuture connectFuture = null;
			// With bindTo set, the local address uses port 0, so the operating system picks the
			// local port.
			if (bindTo != null)
				connectFuture = connector.connect(new InetSocketAddress(playPath, port), new InetSocketAddress(bindTo, 0), ioHandlerAdapter, connectorConfig);
			else
				connectFuture = connector.connect(new InetSocketAddress(playPath, port), ioHandlerAdapter, connectorConfig);
			// wait for connect
			connectFuture.join();
			// getSession throws RuntimeIOException when the connect failed, which the catch below
			// turns into a null result.
			ioSession = connectFuture.getSession();
		} 
		catch (RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(Base64.substring("", 59 * 57)+playPath+""+port+Base64.substring("", 847 / 126)+e.toString());
		}
		return ioSession;		
	}
}
