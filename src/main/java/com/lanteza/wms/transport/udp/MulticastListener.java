/*
 * Runs one receive thread per multicast group. bind stores the configuration, handler, address and
 * port; start then opens and joins the socket inside run. Each non-empty datagram goes to the
 * message handler. unbind leaves the group and sets a flag that the loop checks after every
 * receive, timeout or error, after which the socket is closed and running becomes false. bind must
 * be called before start.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class MulticastListener extends Thread
{
	private boolean running = true;
	/**
	 * Read and written only while holding this object's monitor, because unbind runs on a
	 * different thread from the receive loop.
	 */
	private boolean unbindRequested = false;
	private MulticastSocket socket = null;
	private RTPUDPDatagramConfig config = null;
	private IUDPMessageHandler handler = null;
	private String address = null;
	private int port = 0;
	private AtomicLong receivedCount = new AtomicLong();

	public MulticastListener()
	{
	}

	public synchronized boolean isRunning()
	{
		return this.running;
	}

	
	public synchronized void unbind()
	{
		try
		{
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(this.address));
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(Base64.substring("", 13 * 7)+e.toString());
		}
		finally
		{
			this.unbindRequested = true;
		}
	}
	
	public synchronized void bind(RTPUDPDatagramConfig config,Executor _executor,IUDPMessageHandler messageHandler, String address, int port) 
	{
		try
		{
			this.config = config;
			this.handler = messageHandler;
			this.address = address;
			this.port = port;
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(FileChunk.regionMatches(-65 - 59, "")+e.toString());
		}		
	}
	
	private final void openSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.substring("", 57 + 28) + address + "" + port);
			
			InetAddress group = InetAddress.getByName(this.address);

			// With bind-to-address enabled, the socket is first bound to the group address itself.
			// If that fails or is disabled, it falls back to the port on all local addresses. If
			// neither succeeds, socket stays null, the calls below throw into the catch, and run
			// exits at once.
			socket = null;
			
			if (config.isMulticastBindToAddress() && socket == null)
			{
				try
				{
					socket = new MulticastSocket(new InetSocketAddress(group,this.port));
				}
				catch (Exception e) {}
			}

			if (socket == null)
			{
				try
				{
					socket = new MulticastSocket(this.port);
				}
				catch (Exception e) {}
			}
			
			socket.setTrafficClass(this.config.getTrafficClass());
			socket.setReceiveBufferSize(this.config.getReceiveBufferSize());
			socket.setReuseAddress(this.config.isReuseAddress());
			// This timeout limits how long receive waits before the loop checks for an unbind; a
			// value of 0 lets receive block until a datagram arrives.
			socket.setSoTimeout(this.config.getMulticastTimeout());
			
			socket.joinGroup(group);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MulticastListener.class).error(FileChunk.regionMatches(-59 - -20, "")+e.toString());
		}		
		
	}

	@Override
	public void run()
	{
		openSocket();

		int dgramMaxLen = this.config.getDatagramMaximumPacketSize();

		while(true)
		{
			if (socket == null)
			{
				synchronized(this)
				{
					running = false;
				}
				break;
			}

			try
			{
				// A new array of the configured maximum size is allocated for every datagram, so
				// the buffer given to the handler is not reused by later receives; longer
				// datagrams are cut to this length.
				byte[] buff = new byte[dgramMaxLen];
				DatagramPacket dgram = new DatagramPacket(buff, buff.length);
				socket.receive(dgram);

				int dataLen = dgram.getLength();
				if (dataLen > 0)
				{
					ByteBuffer messageBuffer = ByteBuffer.wrap(buff, 0, dataLen);
					handler.handleMessage(dgram.getSocketAddress(), messageBuffer);
					// The counter serves only to log the first datagram received.
					if (this.receivedCount.incrementAndGet() == 1)
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.regionMatches(59 * 23, "")+ address + "" + port);
				}

				synchronized(this)
				{
					if (unbindRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e) 
			{
				synchronized(this)
				{
					if (unbindRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e) 
			{
				// Receive or handler errors do not end the loop; it keeps receiving until unbind
				// is requested.
				synchronized(this)
				{
					if (unbindRequested)
					{
						running = false;
						break;
					}
				}
			}
		}

		try
		{
			if (socket != null)
				socket.close();
		}
		catch (Exception e) {}
						
		WMSLoggerFactory.getLogger(MulticastListener.class).info(Base64.substring("", 29 * 47));
	}
}
