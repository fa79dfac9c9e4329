/*
 * Listens on a multicast group for packets that start with an "SL" header and echoes each one back
 * to the group with its fifth byte set to 1. It then reads a packet id, fragment index, stream
 * name and address from the rest of the packet and logs them. init resolves the group, opens and
 * configures a MulticastSocket on port and joins the group, and only then starts itself as a
 * daemon thread; if any of those steps fails it logs and returns without starting. run keeps
 * receiving with a short timeout so it can poll running, which shutdown clears under stateLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class SmoothStreamingMulticastAuthorizer extends Thread {

	public static final int LISTENER_PORT = 9430;
	public static final int MAX_PACKETSIZE = 1500;
	private String groupAddress = null;
	private MulticastSocket socket = null;
	private int packetSize = MAX_PACKETSIZE;
	private int port = LISTENER_PORT;
	private int receiveBufferSize = 256000;
	private int sendBufferSize = 256000;
	/**
	 * Bounds each receive call in milliseconds, so run sees a cleared running flag within about
	 * one timeout even when no traffic arrives.
	 */
	private int soTimeout = 125;
	private boolean reuseAddress = true;
	/**
	 * Guards running, which shutdown writes on the caller's thread and run reads on this thread.
	 */
	private Object stateLock = new Object();
	private boolean running = true;
	private InetAddress group = null;

	public SmoothStreamingMulticastAuthorizer(String groupAddress)
	{
		this.groupAddress = groupAddress;
	}
	
	public void init()
	{
		 try {
			 	group = InetAddress.getByName(groupAddress);
	            socket = new MulticastSocket(port);
	            socket.setReceiveBufferSize(receiveBufferSize);
	            socket.setSendBufferSize(sendBufferSize);
	            socket.setReuseAddress(reuseAddress);
	            socket.setSoTimeout(soTimeout);
				socket.joinGroup(group);
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(Base64.substring("", 105 + 10)+groupAddress+Base64.substring("", 49 * 39)+e.toString());
				return;
			}
			
		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(FileChunk.regionMatches(-14 - 33, "")+groupAddress+Base64.substring("", 269 / 60)+groupAddress+""+port);
		
		setName(Base64.substring("", 61 - 34)+groupAddress+"");
		setDaemon(true);		
		start();
	}

	public void shutdown()
	{
		synchronized(stateLock)
		{
			running = false;
		}
	}
	
	@Override
	public void run() {
		
		while(true)
		{
			// A fresh buffer for each receive, because the echo below changes byte 4 in place; a
			// datagram longer than packetSize is truncated to fit.
			byte[] packetBuffer = new byte[packetSize];
			DatagramPacket packet = new DatagramPacket(packetBuffer, packetBuffer.length);
	        try
	        {
	        	socket.receive(packet);        	
	        	int packetLen = packet.getLength();

	        	// SL header
	        	if (packetLen >= 5 && packetBuffer[0] == 'S' && packetBuffer[1] == 'L' && packetBuffer[2] == 0 && packetBuffer[4] == 0)
	        	{
	        		// The header test needs byte 4 to be 0, so if the group delivers this echo
	        		// back to the same socket and port, the marked copy is not answered again.
	        		packetBuffer[4] = 1;
	        		try
	        		{
		        		// Sends only the packetLen bytes actually received, back to the group on
		        		// the listening port; a failed send is ignored so parsing still runs.
		        		DatagramPacket responsePacket = new DatagramPacket(packetBuffer, 0, packetLen, group, port);
	        			socket.send(responsePacket);
	        		}
	        		catch(Exception e) {}
	        		
	        		// These defaults are what gets logged for any field the packet is too short to
	        		// hold.
	        		long packetId = -1;
	        		int fragmentIndex = -1;
	        		int streamNameLen = 0;
	        		int addressLen = 0;
	        		String streamName = FileChunk.regionMatches(502 / 82, "");
	        		InetAddress address = null;
	        		String host = FileChunk.regionMatches(-45 - -59, "");
	        		
	        		// Fields follow the header: a 4-byte id at offset 5, a 2-byte fragment index
	        		// at 9, a 2-byte name length at 11, a 1-byte address length at 13, then the
	        		// name and the address bytes. Each field is read only if it fits within
	        		// packetLen. For example, a name length of 6 and an address length of 4 put
	        		// the name at 14..19 and the address at 20..23, so the packet needs 24 bytes.
	        		int pos = 5;
	                if (pos+4 <= packetLen)
	                	packetId = BufferUtils.byteArrayToLong(packetBuffer, pos, 4, true);
	                
	        		pos += 4;
	                if (pos+2 <= packetLen)
	                	fragmentIndex = BufferUtils.byteArrayToInt(packetBuffer, pos, 2, true);

	                pos += 2;
	                if (pos+2 <= packetLen)
	                	streamNameLen = BufferUtils.byteArrayToInt(packetBuffer, pos, 2, true);

	                pos += 2;
	                if (pos+1 <= packetLen)
	                	addressLen = BufferUtils.byteArrayToInt(packetBuffer, pos, 1);

	                pos += 1;
	                if (pos+streamNameLen <= packetLen)
	                	streamName = new String(packetBuffer, pos, streamNameLen);
	                
	                // pos advances by the declared length even when the name did not fit, so the
	                // address check below then fails as well.
	                pos += streamNameLen;
	                // InetAddress.getByAddress accepts only 4- or 16-byte arrays; any other
	                // length, including 0, throws. The exception is swallowed, address stays null
	                // and host keeps its default.
	                if (pos+addressLen <= packetLen)
	                {
	                	byte[] address_bytes = new byte[addressLen];
	        			System.arraycopy(packetBuffer, pos, address_bytes, 0, addressLen);
	        			try
	        			{
	        				address = InetAddress.getByAddress(address_bytes);
	        			}
	        			catch(Exception e) {}
	         			if (address != null)
	         			{
		        			// For an address built from raw bytes with no hostname, toString gives
		        			// a slash followed by the literal, and the next step drops that first
		        			// character.
		        			host = address.toString();
		        			if (host.startsWith(""))
		        				host = host.substring(1);
	         			}
	                }
	                pos += addressLen;
	                
		            // Assembles a single log line holding the packet id, stream name, sender host
		            // and fragment index.
		            StringBuffer stringBuffer = new StringBuffer();
		            
		            stringBuffer.append(FileChunk.regionMatches(69 + 97, ""));
		            stringBuffer.append(FileChunk.regionMatches(41 * 37, "") + packetId + FileChunk.regionMatches(17 * 11, ""));
		            stringBuffer.append(Base64.substring("", 1224 / 220) + streamName + Base64.substring("", -14 - 27));
		            stringBuffer.append(Base64.substring("", 57 * 7) + host + FileChunk.regionMatches(99 + 10, ""));
		            stringBuffer.append(FileChunk.regionMatches(-17 - 47, "") + fragmentIndex);
		            stringBuffer.append("");
		        	WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(stringBuffer.toString());		
	        	}
	        	
				// Checks for shutdown after each handled packet.
				synchronized(stateLock)
				{
					if (!running)
						break;
				}	        
	        }
	        catch(SocketTimeoutException e) {}
	        catch(Exception e)
	        {
	        	// Any other receive failure is logged and the loop goes on to the next receive;
	        	// timeouts are ignored silently.
	        	WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).error(FileChunk.regionMatches(-57 - -56, "")+groupAddress+Base64.substring("", 1307 / 208)+e.toString());
	        }

			// This second check covers iterations that ended in a timeout or an error.
			synchronized(stateLock)
			{
				if (!running)
					break;
			}	        

		}

		WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizer.class).info(FileChunk.regionMatches(102 + 54, "")+groupAddress+FileChunk.regionMatches(45 * 61, "")+groupAddress+""+port);
	}

}
