/*
 * Binds incoming unicast UDP sockets through a fixed-size pool of MINA DatagramAcceptors that are
 * created lazily. bind chooses a pool slot, builds an acceptor config whose filter chain hands
 * events to the virtual host's transport thread pool, wraps the caller's handler in an
 * RTPUDPHandler and binds it, retrying on the wildcard address if a specific interface fails. Each
 * connection is kept in a list and counted on its slot; unbind reverses the counts and unbinds the
 * address. init must be called first to size the pool and fetch the executor, and lock guards all
 * pool state.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPHandler;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class UnicastIncoming implements IUDPTransportIncoming
{
	/**
	 * Per-acceptor load below which findConnectorIndex keeps using an existing slot instead of
	 * moving on; static and mutable, so it is shared by every instance.
	 */
	public static int MINCONNECTIONS = 20;
	
	private IVHost vhost = null;
	private int connectorCount = -1;
	private ConnectorHolder[] connectors = null;
	private List<UnicastIncomingConnection> connections = new ArrayList<UnicastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;
	private long connectionCount = 0;

	/**
	 * count is the number of live connections on this acceptor, changed only under the outer lock
	 * in bind and unbind.
	 */
	class ConnectorHolder
	{
		public DatagramAcceptor acceptor = null;
		public int count = 0;
		
		public ConnectorHolder(DatagramAcceptor acceptor)
		{
			this.acceptor = acceptor;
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
	 * Scans slots in order and stops at the first empty one, filling it with a new acceptor on the
	 * shared executor, or at the first existing one with fewer than MINCONNECTIONS connections.
	 * With three slots where slot 0 holds 20 connections and slot 1 is null, slot 1 gets a new
	 * acceptor and 1 is returned; if slot 0 held 5, 0 is returned. The caller must hold lock.
	 */
	private final int findConnectorIndex()
	{
		int connectorIndex = 0;
		int minCount = 0;
		for(int i = 0; i < connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				DatagramAcceptor acceptor = new DatagramAcceptor(new ExecutorExecutor(executor));
				connectors[i] = new ConnectorHolder(acceptor);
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
	 * Returns the new connection, or null if building it throws; the caller's handler receives
	 * datagrams through the RTPUDPHandler wrapper.
	 */
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String localInterface, int localPort)
	{
		UnicastIncomingConnection connection = null;
		try
		{
			synchronized(lock)
			{
				int connectorIndex = findConnectorIndex();
				ConnectorHolder connectorHolder = connectors[connectorIndex];
				
				InetSocketAddress local = null; 
				// A null interface binds the wildcard address on localPort.
				if (localInterface == null)
					local = new InetSocketAddress(localPort);
				else
					local = new InetSocketAddress(localInterface, localPort);
	
		        DatagramAcceptorConfig dgc = new DatagramAcceptorConfig();

		        // The MANUAL thread model leaves threading to the ExecutorFilter added next, which
		        // passes events to the vhost transport executor.
		        dgc.setThreadModel(ThreadModel.MANUAL);

		        dgc.getFilterChain().addLast(FileChunk.regionMatches(-20 + 110, ""), new ExecutorFilter(new ExecutorExecutor(executor)));

				// set configuration
		        IoSessionConfig sessionConfig = dgc.getSessionConfig();
				if (config != null && sessionConfig instanceof DatagramSessionConfig)
					config.configureSessionConfig((DatagramSessionConfig)sessionConfig);
		        
				RTPUDPHandler rtpudpHandler = new RTPUDPHandler(handler, local, null);
	
				boolean isBound = false;
				String errStr = Base64.substring("", 435 / 76);
				try
				{
					connectorHolder.acceptor.bind(local, rtpudpHandler, dgc);
					isBound = true;
				}
				catch(Exception e1)
				{
					errStr = e1.toString();
				}
				
				// bind to any interface
				if (!isBound && local.getAddress() != null)
				{
					// Only tried when the first bind failed on a resolved address; the
					// RTPUDPHandler is rebuilt because it carries the local address.
					local = new InetSocketAddress(local.getPort());
					rtpudpHandler = new RTPUDPHandler(handler, local, null);
					
					try
					{
						connectorHolder.acceptor.bind(local, rtpudpHandler, dgc);
						isBound = true;
					}
					catch(Exception e2)
					{
						errStr = e2.toString();
					}
				}
	
				if (isBound)
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.substring("", 405 / 70) + local.toString());
				else
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.regionMatches(49 * 55, "") + local.toString() + FileChunk.regionMatches(47 * 21, "") + errStr);
				
				// The connection keeps its slot index so unbind can decrement the right counter.
				connection = new UnicastIncomingConnection(this, connectorHolder.acceptor, connectorIndex, rtpudpHandler);
	
				connections.add(connection);
				connectorHolder.count++;
				connectionCount++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(Base64.substring("", 670 / 110) + e.toString());
			e.printStackTrace();
		}
		
		return connection;
	}

	/**
	 * Acts only on a UnicastIncomingConnection still in the list, so a foreign or repeated unbind
	 * does nothing. Counts change under lock; the socket is released afterwards, synchronized on
	 * the connection, so a slow unbind does not hold up other binds.
	 */
	public void unbind(IUDPTransportIncomingConnection connection)
	{
		UnicastIncomingConnection unicastInc = null;
		
		try
		{
			synchronized(this.lock)
			{
				if (connection instanceof UnicastIncomingConnection && this.connections.contains(connection))
				{
					unicastInc = (UnicastIncomingConnection)connection;
					int connectorIndex = unicastInc.connectorIndex;
					connectors[connectorIndex].count--;
					connectionCount--;
					
					connections.remove(unicastInc);
				}
			}
			
			if (unicastInc != null)
			{
				synchronized(unicastInc)
				{
					unicastInc.handlerAdapter.unbind();
					unicastInc.acceptor.unbind(unicastInc.getAddress());
					
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.regionMatches(68 + 57, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Read under lock because bind and unbind change this long counter under the same lock.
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
