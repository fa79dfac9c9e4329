/*
 * Opens outgoing unicast UDP sessions through a fixed-size pool of MINA DatagramConnectors,
 * created lazily and chosen by the same slot scan as the incoming side. connect resolves the
 * remote address, starts a connect with an executor-backed filter chain and an RTPUDPHandler built
 * without a message handler, and records the connection together with its ConnectFuture.
 * disconnect reverses the counts and closes the session taken from that future. init must run
 * first, and lock guards the pool, the list and the counters.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastOutgoing implements IUDPTransportOutgoing
{
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;
	private int connectorCount = -1;
	private ConnectorHolder[] connectors = null;
	private List<UnicastOutgoingConnection> connections = new ArrayList<UnicastOutgoingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;

	/**
	 * count tracks live connections on this connector and is updated only under lock.
	 */
	class ConnectorHolder
	{
		public DatagramConnector connector = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramConnector connector)
		{
			this.connector = connector;
		}
	}
	
	public void init(int connectorCount, IVHost vhost)
	{
		this.connectorCount = connectorCount;
    	this.connectors = new ConnectorHolder[connectorCount];
		this.vhost = vhost;
		executor = this.vhost.getTransportThreadPool().getExecutor();
	}

	/**
	 * Same rule as the incoming side: the first empty slot gets a new connector, otherwise the
	 * first slot under MINCONNECTIONS is taken; the caller must hold lock.
	 */
	private final int findConnectorIndex()
	{
		int connectorIndex = 0;
		int minCount = 0;
		for(int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				DatagramConnector connector = new DatagramConnector(new ExecutorExecutor(executor));
				connectors[i] = new ConnectorHolder(connector);
				connectorIndex = i;
				break;
			}
			
			if (connectors[i].count < MINCONNECTIONS)
			{
				connectorIndex = i;
				break;
			}

			if (connectors[i].count < minCount)
			{
				minCount = connectors[i].count;
				connectorIndex = i;
			}
		}
		
		return connectorIndex;
	}
	
	/**
	 * Returns without waiting; the ConnectFuture stored in the connection completes later. Returns
	 * null if setup throws.
	 */
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String host, int port)
	{
		UnicastOutgoingConnection connection = null;
		try
		{
			synchronized(lock)
			{
				int connectorIndex = findConnectorIndex();
				ConnectorHolder connectorHolder = connectors[connectorIndex];
				
				InetSocketAddress remote = null; 
				// A null host targets the wildcard address on port.
				if (host == null)
					remote = new InetSocketAddress(port);
				else
					remote = new InetSocketAddress(host, port);
	
		        DatagramConnectorConfig dgc = new DatagramConnectorConfig();

		        dgc.setThreadModel(ThreadModel.MANUAL);
		        dgc.getFilterChain().addLast(Base64.substring("", 63 * 51), new ExecutorFilter(new ExecutorExecutor(executor)));
		        dgc.setSessionRecycler(new ExpiringSessionRecycler(0));

		        // set configuration
		        IoSessionConfig sessionConfig = dgc.getSessionConfig();
				if (config != null && sessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)sessionConfig);
		        
		        // Built with a null message handler, unlike the incoming side, and with the remote
		        // address.
		        RTPUDPHandler rtpudpHandler = new RTPUDPHandler(null, remote, null);
		        ConnectFuture connectFuture = connectorHolder.connector.connect(remote, rtpudpHandler, dgc);

				connection = new UnicastOutgoingConnection(this, connectorHolder.connector, connectorIndex, rtpudpHandler, connectFuture);

				connections.add(connection);
				connectorHolder.count++;
				connectionCount++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.substring("", 5 - 21) + e.toString());
			e.printStackTrace();
		}
		
		return connection;
	}

	/**
	 * Ignores connections that are not UnicastOutgoingConnection or were already removed. The
	 * session is read from the future while still under lock; then, under the connection's own
	 * monitor and outside lock, the connection is marked closed before its session is closed.
	 */
	public void disconnect(IUDPTransportOutgoingConnection connection)
	{
		IoSession session = null;
		UnicastOutgoingConnection unicastOut = null;
		
		try
		{
			synchronized(this.lock)
			{
				if (connection instanceof UnicastOutgoingConnection && this.connections.contains(connection))
				{
					unicastOut = (UnicastOutgoingConnection)connection;
					int connectorIndex = unicastOut.connectorIndex;
					connectors[connectorIndex].count--;
					connectionCount--;
					
					session = unicastOut.connectFuture.getSession();
					connections.remove(unicastOut);
				}
			}
			
			if (unicastOut != null)
			{
				synchronized(unicastOut)
				{
					unicastOut.isOpen = false;
					
					// When the future has no session, only isOpen is cleared.
					if (session != null)
						session.close();
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.regionMatches(1408 / 216, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Read under lock to match the updates in connect and disconnect.
	 */
	public long getConnectionCount()
	{
		long count;
		synchronized(lock)
		{
			count = connectionCount;
		}
		return count;
	}
}
