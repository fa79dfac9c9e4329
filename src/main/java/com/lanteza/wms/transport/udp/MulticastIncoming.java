/*
 * Keeps the multicast receive connections for a virtual host. bind creates a MulticastListener
 * thread for one group address and port, wraps it in a MulticastIncomingConnection and starts it.
 * unbind removes the connection and asks its listener to leave the group and stop. The list and
 * counter change only under lock, and init must run before bind to supply the vhost's transport
 * executor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastIncoming implements IUDPTransportIncoming
{
	private IVHost vhost = null;
	private int initialIndex = -1;
	private List<MulticastIncomingConnection> connections = new ArrayList<MulticastIncomingConnection>();
	private Object lock = new Object();
	private Executor executor = null;

	
	private long connectionCount = 0;

	public void init(int initialIndex,IVHost vhost)
	{
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config,IUDPMessageHandler messageHandler,String address, int port)
	{
		MulticastIncomingConnection connection = null;
		
		try
		{
			// The listener gets its configuration through bind before start, because its run
			// method reads that configuration as soon as the thread begins.
			synchronized(lock)
			{
				MulticastListener multicastListener = new MulticastListener();
				multicastListener.bind(config,executor,messageHandler, address, port);			
				connection = new MulticastIncomingConnection(this,multicastListener);
				
				connections.add(connection);
			
				connectionCount++;
				
				// As a daemon thread, the listener does not keep the JVM alive at exit.
				multicastListener.setDaemon(true);
				multicastListener.setPriority(Thread.MAX_PRIORITY);
				multicastListener.start();
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.regionMatches(29 * 23, "")+e.toString());
			e.printStackTrace();
		}		

		return connection;
	}
	

	public void unbind(IUDPTransportIncomingConnection _connection)
	{
		MulticastIncomingConnection connection = null;
		
		try
		{
			synchronized(lock)
			{
				// Connections of another type, or ones already removed, are ignored, so a repeated
				// unbind does not decrement connectionCount twice.
				if (_connection instanceof MulticastIncomingConnection)
				{
					if (connections.contains(_connection))
					{
						connection = (MulticastIncomingConnection)_connection;
		
						connectionCount--;
						
						connections.remove(connection);
					}
				}
			}
			
			// The listener is stopped outside lock, under the connection's own monitor, after the
			// connection is marked closed.
			if (connection != null)
			{	
				synchronized(connection)
				{
					connection.isOpen = false;
					connection.listener.unbind();
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(UnicastOutgoing.class).error(FileChunk.regionMatches(-36 + 66, "")+e.toString());
			e.printStackTrace();
		}
	}
			
	
	public long getConnectionCount()
	{
		synchronized(lock)
		{
			return connectionCount;
		}
	}
}
