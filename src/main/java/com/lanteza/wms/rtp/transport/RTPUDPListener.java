/*
 * Receives UDP datagrams on a dedicated thread with a plain DatagramSocket. run opens the socket,
 * opens an RTPUDPTransportSession with the handler, and loops. Each packet is passed through
 * UDPRunner to the handler, and outgoing datagrams queued by write from other threads are drained.
 * The loop ends when the socket is null, because opening failed or unbind closed it, or when quit
 * was requested and a receive returns, times out or fails. The handler's sessionClosed is then
 * called and the socket is closed. sendQueue is locked on itself, while running, quitRequested and
 * the socket teardown use this object's monitor.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPUDPListener extends Thread
{
	private boolean running = true;
	private boolean quitRequested = false;
	private DatagramSocket socket = null;
	
	private RTPUDPDatagramConfig config = null;
	/**
	 * configuredAddress keeps the requested address for logging. address may be replaced by the
	 * port-only fallback.
	 */
	private InetSocketAddress configuredAddress = null;
	private InetSocketAddress address = null;
	private AtomicLong receivedCount = new AtomicLong();
	private UDPRunner runner = null;
	private IUDPMessageHandler handler = null;

	private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
	private SocketAddress remoteAddress = null;

	public RTPUDPListener(RTPUDPDatagramConfig config, InetSocketAddress socketAddress, IUDPMessageHandler handler, UDPRunner runner)
	{
		this.config = config;
		this.configuredAddress = socketAddress;
		this.address = socketAddress;
		this.handler = handler;
		this.runner = runner;
	}
	
	private final void openSocket()
	{
		try {
			// error holds the text of the most recent failure for the warning log.
			String error = FileChunk.regionMatches(33 * 29, "");
			try {socket = new DatagramSocket(address);}catch(Exception e) {error=e.toString();}
			// If binding to the address failed, retry on the port alone
			if (socket == null && address.getAddress() != null)
			{
				try {
					address = new InetSocketAddress(address.getPort());
					socket = new DatagramSocket(address);
				}catch(Exception e) {error=e.toString();}
			}
			if (socket != null)
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.substring("", 25 + 76)+address.toString());
			else
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.regionMatches(9 * 9, "")+this.configuredAddress.toString()+""+address.toString()+FileChunk.regionMatches(36 - -62, "")+error);
			
			if (socket != null)
			{
				// Options are applied after binding. The SO_TIMEOUT from getMulticastTimeout makes
				// receive wake up periodically, so the loop can flush sends and check quit without
				// traffic. A value of 0 makes receive block with no limit.
				socket.setTrafficClass(config.getTrafficClass());
				socket.setReceiveBufferSize(config.getReceiveBufferSize());
				socket.setSendBufferSize(config.getSendBufferSize());
				socket.setReuseAddress(config.isReuseAddress());
				socket.setSoTimeout(config.getMulticastTimeout());
			}
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.regionMatches(-26 - -34, "")+e.toString());
		}
	}
	
	public long getReceivedPacketCount()
	{
		return receivedCount.get();
	}
	
	/**
	 * Only sets the flag. The thread exits once the pending receive returns, times out or fails.
	 */
	public synchronized void quit()
	{
		quitRequested = true;
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized int unbind()
	{
		// Returns -1 in every case.
		int count = -1;
		try
		{
			if (socket != null)
			{
				// Closing the socket makes a blocked receive throw. If quit was not requested, the
				// next pass sees a null socket and ends the loop.
				socket.close();					
			}
			socket = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.substring("", 848 / 141)+e.toString());
		}
		return count;
	}
	
	/**
	 * The caller's array is referenced, not copied, so it must stay unchanged until the send
	 * thread flushes it.
	 */
	public void write(byte[] buf, int offset, int len, SocketAddress dest)
	{
		SendMessage sm = new SendMessage();
		sm.buffer = buf; sm.offset = offset; sm.len = len; sm.destination = dest;
		synchronized(sendQueue)
		{
			sendQueue.add(sm);
		}
	}

	private final void flushSendQueue()
	{
		List<SendMessage> sendList = null;
		// The queue is swapped out under the lock so that sending happens without blocking
		// writers.
		synchronized(sendQueue)
		{
			if (sendQueue.size() > 0)
			{
				sendList = new ArrayList<SendMessage>();
				sendList.addAll(sendQueue);
				sendQueue.clear();
			}
		}
		if (sendList == null)
			return;
		for(SendMessage sm : sendList)
		{
			// Without an explicit destination, reply to the last sender
			if (sm.destination == null)
			{
				sm.destination = remoteAddress;
			}
			// Messages queued before any packet has arrived have no destination and are dropped.
			if (sm.destination == null)
				continue;
			try
			{
				DatagramPacket sendPacket =	new DatagramPacket(sm.buffer, sm.offset, sm.len, sm.destination);
				// Send failures are ignored, and the rest of the batch still goes out.
				socket.send(sendPacket);
			}catch (Exception e) {
			}
		}
	}
	
	public void run()
	{
		openSocket();
		
		// DatagramSocket truncates a longer datagram to this size.
		int packetSize = config.getDatagramMaximumPacketSize();
		byte[] buf = null;
		
		RTPUDPTransportSession session = new RTPUDPTransportSession();
		session.init(this);
		handler.sessionOpened(session);

		while(true)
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
				// A fresh array is used for each packet because the wrapped ByteBuffer is handed
				// on and may outlive this pass.
				buf = new byte[packetSize];
				DatagramPacket packet = new DatagramPacket(buf, packetSize);
				socket.receive(packet);
				
				int sizeRead = packet.getLength();
				
				// Zero-length datagrams are not delivered or counted, but they still trigger a
				// flush.
				if (sizeRead > 0)
				{
					ByteBuffer buffer = ByteBuffer.wrap(buf, 0, sizeRead);
					remoteAddress = packet.getSocketAddress();
					runner.handleMessage(remoteAddress, handler,buffer);
					long ucount = receivedCount.incrementAndGet();
					if (ucount == 1)
					{
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.substring("", 107 + 73)+address.toString());
					}
				}
				
				// Queued writes go out only after a receive or a timeout, so with no traffic they
				// can wait up to the timeout.
				flushSendQueue();
				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException e)
			{
				flushSendQueue();
				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (Exception e)
			{
				// Other errors are ignored unless quit was requested, and the loop then tries to
				// receive again.
				synchronized (this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
		}
		
		try
		{
			if (session != null)
			{
				// This runs even when the socket never opened, which pairs it with the earlier
				// sessionOpened call.
				handler.sessionClosed(session);
			}
			synchronized (this)
			{
				// Closed under the same monitor as unbind, so only one of them closes the socket.
				if (socket != null)
				{
					socket.close();					
				}
				socket = null;
			}
		}
		catch (Exception e) {}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.substring("", 39 - -3)+(this.configuredAddress == null ? "": this.configuredAddress.toString())); 
	}

	class SendMessage
	{
		public byte[] buffer = null;
	    public int offset = 0;
	    public int len = 0;
	    public SocketAddress destination = null;
	}
}
