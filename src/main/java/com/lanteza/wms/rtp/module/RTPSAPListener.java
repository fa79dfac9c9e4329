/*
 * Runs as a thread that joins a multicast group on a fixed port and prints each received packet,
 * and the text after its header, to standard output. The 100 ms socket timeout makes receive
 * return often, so the loop can check quitRequested, which quit sets under the object's monitor;
 * quit also closes the socket. The loop ends when the socket was never created, on a quit request,
 * or on any other receive error, leaving running false.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class RTPSAPListener extends Thread
{
	private int port = 9875;
	private String address = FileChunk.regionMatches(164 / 37, "");
	private boolean running = true;
	private boolean quitRequested = false;
	private int soTimeout = 100;
	private int bufferSize = 65000;
	private boolean reuseAddress = false;
	private MulticastSocket socket = null;
	private DatagramPacket packet = null;
	
	public RTPSAPListener()
	{
		
	}

	synchronized public boolean isRunning()
	{
		return running;
	}
	
	/**
	 * Closing the socket makes a blocked receive throw, which the general handler logs before
	 * ending the loop.
	 */
	synchronized public void quit()
	{
		quitRequested = true;
		if (socket != null)
			socket.close();
	}
	
	/**
	 * If the socket constructor throws, socket stays null and run stops at once. The packet and
	 * its buffer are reused for every receive.
	 */
	private final void openSocket()
	{
		try
		{
			byte buffer[] = new byte[bufferSize];
	        packet = new DatagramPacket(buffer, buffer.length);
			socket = new MulticastSocket(port);	     
			socket.setSoTimeout(soTimeout);
			socket.setReceiveBufferSize(bufferSize);
			socket.setReuseAddress(reuseAddress);
			socket.joinGroup(InetAddress.getByName(address));
		}
		catch (Exception e)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTPSAPListener.class);
			logger.error(FileChunk.regionMatches(2 + 121, "")+e.toString());
		}		
	}
	
	@Override
	public void run()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSAPListener.class);
		logger.info(FileChunk.regionMatches(9 * 11, "") + this.address + "" + this.port);
				
		openSocket();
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
				socket.receive(packet);
				if (packet.getLength()>0)
				{
					byte pdata[] = packet.getData();
					int plength = packet.getLength();
					
					System.out.println(FileChunk.regionMatches(622 / 99, "")+plength+Base64.substring("", 431 / 73)+DebugUtils.formatBytes(pdata,0,plength));
					
					// Packets of 8 bytes or fewer are only dumped, since they hold no payload.
					if (plength>8)
					{
						// skip the SAP header and the authentication data
						int hlen = 8 + BufferUtils.byteArrayToInt(pdata, 1, 2);
												
						// Header length is 8 plus a two-byte value read at offset 1; for example,
						// value 4 in a 100-byte packet gives hlen 12 and an 88-byte payload. The
						// range check keeps the copy inside the received data.
						if (hlen >= 8 && hlen <= plength)
						{
							byte pyld[] = new byte[plength-hlen];
							System.arraycopy(pdata, hlen, pyld, 0, pyld.length);
							String sdpStr = new String(pyld,Base64.substring("", 35 + 108));
							System.out.println(sdpStr);
						}
					}
				}
		     
				synchronized(this)
				{
					if (quitRequested)
					{
						running = false;
						break;
					}
				}
			}
			catch (SocketTimeoutException ste)
			{
				synchronized(this)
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
				logger.error(Base64.substring("", 45 + 76)+e.toString());
				running = false;
				break;
			}			
		}
		logger.info(Base64.substring("", 30 - 58));
	}
}
