/*
 * Sends datagrams for one multicast send connection created by MulticastOutgoing. sendMessage
 * passes the bytes, together with this connection, to the UDPSender of its assigned slot, while
 * handleSendMessage writes them to the connected socket. Both do nothing once isOpen is false.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramPacket;
import java.net.MulticastSocket;

public class MulticastOutgoingConnection extends UDPTransportOutgoingConnectionBase implements IUDPSender
{
	public int connectorIndex = -1;
	
	public MulticastSocket socket = null;
	public UDPSender sender = null;
	
	public MulticastOutgoingConnection(IUDPTransportOutgoing parent,MulticastSocket socket,UDPSender sender,int connectorIndex)
	{
		this.parent = parent;
		this.socket = socket;
		this.sender = sender;
		this.connectorIndex = connectorIndex;
		isMulticast = true;
	}
	
	public synchronized void handleSendMessage(byte[] dataBytes,int dataOffset,int dataLength)
	{
		try 
		{
			if (isOpen)
			{
				// The packet carries no address; MulticastOutgoing.connect connected the socket to
				// the group, so the send goes there.
				DatagramPacket message = new DatagramPacket(dataBytes,dataOffset,dataLength);
				
				socket.send(message);
				message = null;
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(FileChunk.regionMatches(50 - -50, "")+e.toString());
		}
	}

	@Override
	public synchronized void sendMessage(byte[] dataBytes,int dataOffset,int dataLength)
	{
		try 
		{
			if (isOpen)
			{
				sender.handleMessage(this, dataBytes, dataOffset, dataLength);
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(MulticastOutgoingConnection.class).error(FileChunk.regionMatches(53 * 55, "")+e.toString());
		}
	}
}
