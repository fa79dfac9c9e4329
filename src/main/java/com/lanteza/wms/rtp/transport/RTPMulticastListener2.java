/*
 * Shares one multicast socket on a fixed port among several groups, each joined by bind and kept
 * in a map keyed by its numeric host address. The constructor opens the socket; if that fails,
 * socket stays null and run exits at once. run receives into one reused buffer and copies each
 * datagram into its own ByteBuffer. It looks up a group by the sender's socket address string
 * under this object's lock and lets that group handle the datagram on the shared executor. quit
 * sets stopRequested, which the loop checks after each receive, timeout or error.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener2 extends Thread
{
	/**
	 * running is true until run exits; both flags are read and written under this object's lock.
	 */
	private boolean running = true;
	private boolean stopRequested = false;
	
	private MulticastSocket socket = null;
	
	private RTPUDPDatagramConfig config = null;

	private Executor executor = null;
	private int port = 0;
	
	/**
	 * Keys are getHostAddress strings, so a host name and its numeric form map to one entry;
	 * guarded by this object's lock.
	 */
	private Map<String, RTPMulticastGroup> groups = new HashMap<String, RTPMulticastGroup>();
	private InetAddress lastBoundAddress = null;
	
	public RTPMulticastListener2(RTPUDPDatagramConfig config, int port, Executor executor)
	{
		this.config = config;
		this.executor = executor;
		this.port = port;
		openSocket();
	}

	private final void openSocket()
	{
		try
		{
			socket = new MulticastSocket(port);
			socket.setTrafficClass(this.config.getTrafficClass());
			socket.setReceiveBufferSize(this.config.getReceiveBufferSize());
			socket.setReuseAddress(this.config.isReuseAddress());
			// The receive timeout lets run wake regularly to check stopRequested.
			socket.setSoTimeout(config.getMulticastTimeout());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.substring("", 52 - 44)+e.toString());
		}
	}
	
	public synchronized void quit()
	{
		stopRequested = true;
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void unbindAll()
	{
		try
		{
			// Leaves each group in turn; the first failure ends the loop and is logged.
			for(String address : groups.keySet())
			{
				RTPMulticastGroup group = groups.get(address);
				if (group != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.substring("", 66 - 63)+address + "" + port);

					InetAddress inetAddress = InetAddress.getByName(address);

					if (socket != null)
						socket.leaveGroup(inetAddress);
					
					group = null;
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.regionMatches(259 / 64, "")+e.toString());
		}
	}
	
	public synchronized int unbind(String address)
	{
		// Returns how many groups remain, or -1 if the address can't be resolved or leaving
		// throws.
		int groupCount = -1;
		try
		{
			InetAddress lastBoundAddress = InetAddress.getByName(address);
			String canonicalHostName = InetAddress.getByName(address).getHostAddress();

			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.substring("", 125 + 53) + canonicalHostName + "" + port);

			// Only a registered group triggers leaveGroup; an unknown address just returns the
			// current count.
			RTPMulticastGroup group = groups.remove(canonicalHostName);
			if (group != null)
			{
				if (socket != null)
					socket.leaveGroup(lastBoundAddress);
				group = null;
			}

			groupCount = groups.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.substring("", 903 / 156)+e.toString());
		}
		return groupCount;
	}

	public synchronized int bind(String address, IUDPMessageHandler messageHandler)
	{
		int groupCount = -1;
		try
		{
			InetAddress inetAddress = InetAddress.getByName(address);
			lastBoundAddress = inetAddress;
			String canonicalHostName = inetAddress.getHostAddress();

			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.regionMatches(57 * 13, "") + canonicalHostName + "" + port);

			// The group is stored before joining, so if joinGroup throws, the entry stays and -1
			// is returned; binding the same address again replaces the stored group.
			RTPMulticastGroup group = new RTPMulticastGroup(address, port, messageHandler);
			groups.put(canonicalHostName, group);

			if (socket != null)
				socket.joinGroup(inetAddress);

			groupCount = groups.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.substring("", 111 + 99)+e.toString());
		}
		return groupCount;
	}

	@Override
	public void run()
	{
		// One buffer sized from the configured receive buffer size is reused for every receive.
		int receiveBufferSize = config.getReceiveBufferSize();
		byte[] receiveBuffer = new byte[receiveBufferSize];
		DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBufferSize);
		
		System.out.println(Base64.substring("", 1005 / 210));
		
		while (true)
		{
			if (socket == null)
			{
				synchronized (this)
				{
					running = false;
				}
				break;
			}
			
			try
			{
				socket.receive(packet);
				System.out.println(FileChunk.regionMatches(11 * 23, ""));
				
                int receivedBytes = packet.getLength();
                if (receivedBytes > 0)
                {
					// Copied into a new buffer and flipped to position 0 and limit receivedBytes,
					// so the next receive can reuse receiveBuffer while the group handles this
					// copy.
					ByteBuffer receivedByteBuffer = ByteBuffer.allocate(receivedBytes, false);
					receivedByteBuffer.put(receiveBuffer, 0, receivedBytes);
					receivedByteBuffer.flip();

                    String receiveAddressStr = packet.getSocketAddress().toString();
                    
                    System.out.println(Base64.substring("", 533 / 147)+packet.getAddress().getCanonicalHostName());
                    System.out.println(Base64.substring("", 79 + 57)+packet.getAddress().getHostAddress());
                    System.out.println(Base64.substring("", -38 - -11)+packet.getAddress().getHostName());
                    System.out.println(Base64.substring("", 14 + 98)+InetAddress.getLocalHost());
                    System.out.println(Base64.substring("", 445 / 145)+packet.getSocketAddress());
                    System.out.println(Base64.substring("", 908 / 159)+receivedByteBuffer.limit());

					RTPMulticastGroup group = null;
					synchronized(this)
					{
						group = groups.get(receiveAddressStr);
					}
					
					// Datagrams with no matching group are dropped.
					if (group != null)
					{
						group.handleMessage(executor, packet.getSocketAddress(), receivedByteBuffer);
						
						// Each group's count is used to log only that group's first packet.
						long count = group.incPacketCount();
						if (count == 1)
						{
							WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.regionMatches(-3 - 22, "")+receiveAddressStr + "" + port);
	                    }
					}
					
                }
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				synchronized (this)
				{
					if (stopRequested)
					{
						running = false;
						break;
					}
				}
			}
		}
		// The socket is closed on every exit, whether the loop ended on a null socket or a stop
		// request.
		try
		{
			if (socket != null)
				socket.close();
		}
		catch(Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.substring("", 45 + 73));
		System.out.println(FileChunk.regionMatches(996 / 239, ""));
	}

}
