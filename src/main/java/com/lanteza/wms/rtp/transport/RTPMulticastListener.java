/*
 * Runs one thread that either sends to or receives from a single multicast group. bind only stores
 * the config, handler, address, port and mode, so it must come before start because run reads
 * them; the TTL and interface address must also be set before start, since openMulticastSocket
 * applies them once. run opens the socket and joins the group, hands a new
 * RTPMulticastTransportSession to the handler, and then loops. In output mode (2) the loop drains
 * the send queue; otherwise it passes each datagram to udpRunner. unbind leaves the group and sets
 * stopRequested, which the loop checks before closing the session and socket.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

public class RTPMulticastListener extends Thread
{
	/**
	 * True from construction until run leaves its loop; read and written under this object's lock,
	 * as is stopRequested.
	 */
	private boolean running = true;
	private boolean stopRequested = false;
	
	private MulticastSocket socket = null;
	
	private RTPUDPDatagramConfig config = null;

	private IUDPMessageHandler messageHandler = null;
	private String address = null;
	private int port = 0;
	/**
	 * Atomic because the run thread updates the counters while the getters read them from other
	 * threads.
	 */
	private AtomicLong receivedPacketCount = new AtomicLong();		// received packets from address
    private AtomicLong sentPacketCount = new AtomicLong();			// packets sent to address
    private int timeToLive = 63;		// default is 63

    
    class SendMessage 
    {
        public byte[] buffer = null;
        public int offset = 0;
        public int len = 0;
        public SocketAddress destination = null;
    }
    
    /**
     * Guarded by its own monitor: write adds and notifies, and the output loop waits on it.
     */
    private List<SendMessage> sendQueue = new ArrayList<SendMessage>();
    
    private UDPRunner udpRunner = new UDPRunner();
    
    /**
     * 2 selects output mode; any other value selects input.
     */
    private int mode = 1;
    
    private InetAddress groupAddress = null;
    private InetAddress interfaceAddress = null;
    private String loggingContextStr = "";
	
	public RTPMulticastListener()
	{
	}
	
	public synchronized boolean isRunning()
	{
		return running;
	}

	public long getReceivedPacketCount()
	{
        return receivedPacketCount.get();
	}

    public long getSentPacketCount()
    {
        return sentPacketCount.get();
    }
	
	public synchronized void unbind()
	{
		try
		{
			// A null socket skips leaving the group, but the counts are still logged and the stop
			// is still requested.
			if (socket != null)
				socket.leaveGroup(InetAddress.getByName(address));
			
			long receivedPackets = receivedPacketCount.get();
			long sentPackets = sentPacketCount.get();
			
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.regionMatches(1339 / 250, "") + loggingContextStr + Base64.substring("", 1199 / 185) + address + "" + port + Base64.substring("", -44 - 39)+sentPackets+FileChunk.regionMatches(35 * 47, "")+receivedPackets);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.substring("", 335 / 78)+e.toString());
		}
		finally
		{
			// Set in finally so the thread stops even if leaving or logging throws; run only sees
			// it at its next check, up to one wait or socket timeout later.
			stopRequested = true;
		}

	}
	
	public int getTimeToLive()
	{
		return timeToLive;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public synchronized void bind(RTPUDPDatagramConfig config, Executor handlerExecutor, IUDPMessageHandler messageHandler, String address, int port, int mode)
	{
		try
		{
			this.config = config;
			
			this.messageHandler = messageHandler;
			this.address = address;
			this.port = port;
			this.mode = mode;
			udpRunner.setExecutor(handlerExecutor);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(Base64.substring("", 7 * 25)+e.toString());
		}

	}

	private final void openMulticastSocket()
	{
		try
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.regionMatches(-49 - 59, "") + loggingContextStr + Base64.substring("", 11 * 43) + address + "" + port);

			groupAddress = InetAddress.getByName(address);
			socket = null;

			// Output mode binds an ephemeral port and uses the socket only to send.
			if (mode == 2)
			{
				if (socket == null)
				{
					try { socket = new MulticastSocket(); } catch (Exception e) {}
				}
			}
			else
			{
				// Input mode tries the group address and port first when configured, then falls
				// back to the port alone; constructor failures are swallowed, so a null socket
				// makes the next step throw into the outer catch and run then exits.
				if (config.isMulticastBindToAddress())
				{
					if (socket == null)
					{
						try { socket = new MulticastSocket(new InetSocketAddress(groupAddress, port)); } catch (Exception e) {}
					}
				}

				if (socket == null)
				{
					try { socket = new MulticastSocket(port); } catch (Exception e) {}
				}
			}

			socket.setTrafficClass(this.config.getTrafficClass());
			socket.setReceiveBufferSize(this.config.getReceiveBufferSize());
			socket.setReuseAddress(this.config.isReuseAddress());
			// The timeout bounds each receive so the input loop wakes to flush queued sends and
			// check stopRequested.
			socket.setSoTimeout(config.getMulticastTimeout());
			socket.setTimeToLive(this.timeToLive);

			if (interfaceAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.regionMatches(63 * 39, "") + interfaceAddress.toString());
				socket.setInterface(interfaceAddress);
			}
			
			String multicastInterfaceAddress = config.getMulticastInterfaceAddress();
			// A configured interface address joins through its NetworkInterface; otherwise
			// joinGroup uses the socket's current interface.
			if (multicastInterfaceAddress != null)
			{
				NetworkInterface networkInterface = NetworkInterface.getByInetAddress(InetAddress.getByName(multicastInterfaceAddress));
				InetSocketAddress socketAddress = new InetSocketAddress(groupAddress, port);
				
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(FileChunk.regionMatches(9 * 25, "")+socketAddress.toString() + "" + networkInterface.toString());
				socket.joinGroup(socketAddress, networkInterface);
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).debug(Base64.substring("", 988 / 247)+groupAddress.toString());
				socket.joinGroup(groupAddress);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastListener.class).error(FileChunk.regionMatches(-15 - 8, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Only queues the message; the buffer is stored, not copied, so the caller must leave it
	 * unchanged until the run thread has sent it.
	 */
	public void write(byte[] buffer, int offset, int len, SocketAddress destination)
	{
		SendMessage message = new SendMessage();
		
		message.buffer = buffer;
		message.offset = offset;
		message.len = len;
		message.destination = destination;
		
		synchronized(sendQueue)
		{
			sendQueue.add(message);
			sendQueue.notify();
		}
	}
	
	private final void flushSendQueue()
	{
		List<SendMessage> messageList = null;
		
		// Swaps the queue out under the lock so the sends below don't block writers.
		synchronized(sendQueue)
		{
	        if (sendQueue.size() > 0)
	        {
	        	messageList = new ArrayList<SendMessage>();
	        	messageList.addAll(sendQueue);
	        	sendQueue.clear();
	        }
		}
		
        if (messageList == null)
        	return;

        for (SendMessage message : messageList)
        {
        	try
        	{
        		// Counted before sending, so failed sends are counted too; a failure is dropped
        		// silently and the remaining messages still go out.
        		sentPacketCount.incrementAndGet();
        		DatagramPacket packet = new DatagramPacket(message.buffer, message.offset, message.len, this.groupAddress, port);
        		socket.send(packet);
        	}
        	catch(Exception e)
        	{
        	}
        }

	}

	@Override
	public void run()
	{
		openMulticastSocket();
		
		RTPMulticastTransportSession multicastSession = new RTPMulticastTransportSession();
		multicastSession.init(this);
		
		// sessionOpened is called even when no socket could be opened; sessionClosed follows when
		// run ends.
		messageHandler.sessionOpened(multicastSession);
		
		if (socket != null)
		{
			// output mode
			if (mode == 2)
			{
				while(true)
				{
					try
					{
						synchronized(sendQueue)
						{
							if (sendQueue.size() <= 0)
							{
								// Waits up to one second only when the queue is empty; a notify
								// from write or the timeout wakes the loop to flush and check
								// stopRequested.
								sendQueue.wait(1000);
							}
						}
						
					}
					catch(Exception e)
					{
					}
					flushSendQueue();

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
			else
			{
				int receiveBufferSize = config.getDatagramMaximumPacketSize();

				// input mode
				while (true)
				{
					try
					{
						// A new array for each datagram, because ByteBuffer.wrap shares it with
						// what the handler gets, and the next receive must not overwrite it.
						byte[] receiveBuffer = new byte[receiveBufferSize];
						DatagramPacket packet = new DatagramPacket(receiveBuffer, receiveBufferSize);

						socket.receive(packet);

	                    int bytesReceived = packet.getLength();
	                    if (bytesReceived > 0)
	                    {
        					ByteBuffer inputBuffer = ByteBuffer.wrap(receiveBuffer, 0, bytesReceived);
        					udpRunner.handleMessage(packet.getSocketAddress(), messageHandler, inputBuffer);
        					
        					long count = receivedPacketCount.incrementAndGet();
        					// Only the first received packet is logged.
        					if (count == 1)
        					{
        						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.substring("", 5 + 44)+address + "" + port);
        					}
	                    }
	                    
	                    flushSendQueue();
	                    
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
	                    flushSendQueue();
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
						// Other receive errors are ignored, and the loop goes on unless a stop was
						// requested.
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
			}
		}
		else
		{
			synchronized (this)
			{
				running = false;
			}
		}
		// Reached on every exit from the loop; errors while closing are ignored.
		try
		{
			if (multicastSession != null)
				messageHandler.sessionClosed(multicastSession);
			multicastSession = null;
			if (socket != null)
				socket.close();
		}
		catch(Exception e)
		{
		}
		
		WMSLoggerFactory.getLogger(RTPMulticastListener.class).info(Base64.substring("", 15 + 40));
	}

	/**
	 * @return the interfaceAddress
	 */
	public InetAddress getInterfaceAddress()
	{
		return interfaceAddress;
	}

	/**
	 * @param interfaceAddress the interfaceAddress to set
	 */
	public void setInterfaceAddress(InetAddress interfaceAddress)
	{
		this.interfaceAddress = interfaceAddress;
	}

	/**
	 * @return the loggingContextStr
	 */
	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	/**
	 * @param loggingContextStr the loggingContextStr to set
	 */
	public void setLoggingContextStr(String loggingContextStr)
	{
		this.loggingContextStr = loggingContextStr;
	}	
}
