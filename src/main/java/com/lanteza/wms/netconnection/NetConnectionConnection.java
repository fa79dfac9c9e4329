/*
 * Opens outgoing socket sessions for a virtual host. A single MINA SocketConnector is built on
 * first use from the host's processor count, thread pool and host/port settings, with an RTMP
 * codec filter and a write listener filter added to its chain. Each connect sets the timeout on
 * the shared config, blocks until the attempt ends and returns the session, or null when it fails.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.support.WriteListenerFilter;
import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
	private VHost vhost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	private Object lock = new Object();
	
	public NetConnectionConnection(VHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Built once under the lock; connectorConfig is created with it, and connect reads that field
	 * after calling this.
	 */
	private final SocketConnector ensureConnector()
	{
		synchronized(lock)
		{
			if (connector == null)
			{
				connector = new SocketConnector(vhost.getNetConnectionProcessorCount(), new ExecutorExecutor(vhost.getThreadPool().getExecutor()));

				connectorConfig = new SocketConnectorConfig();
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);
				// Added last, after any filters the host/port config put in the chain.
				connectorConfig.getFilterChain().addLast(FileChunk.regionMatches(21 + 91, "3>667"), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
				WriteListenerFilter.install(connectorConfig.getFilterChain());
			}
		}
		
		return connector;
	}
	
	public IoSession connect(INetConnection netConnection, String hostname, int port, int rto)
	{
		return connect(netConnection, hostname, port, rto, null);
	}
	
	public IoSession connect(INetConnection netConnection, String hostname, int port, int rto, IoHandlerAdapter sessionHandlerAdapter)
	{
		IoSession session = null;
		SocketConnector nioSocketConnector = ensureConnector();
		try
		{
			// With no handler given, each call gets a new handler bound to this netConnection.
			if (sessionHandlerAdapter == null)
				sessionHandlerAdapter = new NetConnectionSessionHandler(netConnection);

			int connTO;
			// rto is cut to whole seconds, the unit the connector config takes: 2500 gives 2, and
			// 500 gives 0, which is raised to 1 so the timeout is never zero.
			connTO = rto/1000;
			if (connTO == 0)
				connTO = 1;
			// Set on the shared config, so it also applies to later connects until changed.
			connectorConfig.setConnectTimeout(connTO);
			
			ConnectFuture connFuture = nioSocketConnector.connect(new InetSocketAddress(hostname, port), sessionHandlerAdapter, connectorConfig);
			// Blocks the calling thread; on failure getSession throws RuntimeIOException, caught
			// below.
			connFuture.join();

			session = connFuture.getSession();
		}
		catch (RuntimeIOException e)
		{
			// Logged only as a warning; callers must check for the null return.
			WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(FileChunk.regionMatches(1121 / 164, "Hb|Jeebhm{y~|P{{xr{mstr3}pnog`p?&Ai`fnh-z`0r}}zpucC") + hostname + ":" + port + FileChunk.regionMatches(27 * 57, "^>%") + e.toString());
			session = null;
		}
		
		return session;
	}
}
