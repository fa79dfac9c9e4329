/*
 * Hands out multicast send connections for a virtual host and spreads them over a fixed pool of
 * UDPSender slots. connect opens a MulticastSocket that joins and connects to the group, picks a
 * slot with selectConnector and records the connection. disconnect undoes that bookkeeping and
 * closes the socket. The slots, counts and list change only under lock, and init must run first to
 * size the pool and get the executor.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class MulticastOutgoing implements IUDPTransportOutgoing
{
	/**
	 * Per-slot connection count below which selectConnector stops searching and takes that slot.
	 */
	public static int MINCONNECTIONS = 20;

	private int connectorLimit = -1;
	private IVHost vhost = null;
	private Executor executor = null;
	private ConnectorHolder[] connectors = null;
	private List<MulticastOutgoingConnection> connections = new ArrayList<MulticastOutgoingConnection>();
	private Object lock = new Object();
	private long connectionCount = 0;

	public MulticastOutgoing()
	{
	}

	public void init(int connectorLimit,IVHost vhost)
	{
		this.connectorLimit = connectorLimit;
		this.connectors = new ConnectorHolder[connectorLimit];		
		this.vhost = vhost;
		this.executor = this.vhost.getTransportThreadPool().getExecutor();
	}
	
	class ConnectorHolder
	{
		public int count = 0;
		public UDPSender sender = null;
		
		public ConnectorHolder(UDPSender sender)
		{
			this.sender = sender;
		}
	}
	
	/**
	 * Scans the slots in order. The first empty slot gets a new UDPSender, and the first slot with
	 * fewer than MINCONNECTIONS connections is taken as it is; failing both, the least-loaded slot
	 * wins. With counts [25, 22] and an empty third slot, the scan passes both and creates slot 2;
	 * with counts [25, 22, 30] it returns 1.
	 */
	private final int selectConnector()
	{
		int selectedIndex = 0;
		int minConnectionCount = Integer.MAX_VALUE;
		for(int i=0;i<connectors.length; i++)
		{
			if (connectors[i] == null)
			{
				connectors[i] = new ConnectorHolder(new UDPSender(this.executor));
				selectedIndex = i;
				break;
			}
			else if (connectors[i].count < MINCONNECTIONS)
			{
				selectedIndex = i;
				break;
			}
			else if (connectors[i].count < minConnectionCount)
			{
				minConnectionCount =  connectors[i].count;
				selectedIndex = i;
			}
		}

		return selectedIndex;
	}
	
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig rtpConfig,String remoteAddr,int remotePort)
	{
		MulticastOutgoingConnection miconn = null;
		MulticastSocket mc = null;
		
		try
		{	
			synchronized(lock)
			{
				// With a connector limit of zero the array is empty, so indexing slot 0 throws and
				// connect logs the error and returns null.
				int selectedIndex = selectConnector();
				ConnectorHolder holder = connectors[selectedIndex];
				
				InetAddress group = InetAddress.getByName(remoteAddr);
				mc = new MulticastSocket(remotePort);  
				
				mc.setTrafficClass(rtpConfig.getTrafficClass());
				mc.setReceiveBufferSize(rtpConfig.getReceiveBufferSize());
				mc.setSendBufferSize(rtpConfig.getSendBufferSize());
				mc.setReuseAddress(rtpConfig.isReuseAddress());
				mc.setSoTimeout(rtpConfig.getMulticastTimeout());
				
				mc.joinGroup(group);		            
				// Connecting the socket to the group lets later sends use packets that carry no
				// destination address.
				mc.connect(group, remotePort);

				miconn = new MulticastOutgoingConnection(this, mc, holder.sender,selectedIndex);

				connections.add(miconn);
				
				holder.count++;
				connectionCount++;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(FileChunk.regionMatches(22 - 9, "")+e.toString());
		}
		
		// A socket opened before a failure is closed here, so it does not stay bound to the port.
		if (miconn == null)
		{
			if (mc != null)
			{
				try
				{
					mc.close();
				}
				catch (Exception e) {}
			}
			mc = null;
		}
		
		return miconn;
	}

	public void disconnect(IUDPTransportOutgoingConnection _conn)
	{
		MulticastOutgoingConnection connection = null;
		MulticastSocket socket = null;
		
		try
		{
			synchronized(lock)
			{
				if (_conn instanceof MulticastOutgoingConnection)
				{
					if (connections.contains(_conn))
					{
						connection = (MulticastOutgoingConnection)_conn;
						int selectedIndex = connection.connectorIndex;
						ConnectorHolder holder = connectors[selectedIndex];
						holder.count--;
						connectionCount--;
						socket = connection.socket;
						
						connections.remove(connection);
					}
				}
			}
		
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MulticastOutgoing.class).error(FileChunk.regionMatches(41 * 17, "")+e.toString());
		}
		
		// The socket is closed outside lock but under the connection's monitor, which its
		// synchronized send methods also hold. A send in progress therefore finishes first, and
		// later sends see isOpen false.
		if (connection != null)
		{
			synchronized(connection)
			{
				connection.isOpen = false;
				if (socket != null)
				{
					try
					{
						socket.close();
					}
					catch (Exception e) {}
				}
				
				connection = null;
				socket = null;
			}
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
