/*
 * One outgoing UDP destination, fed from a byte range of the caller's array.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPTransportOutgoingConnection
{
	public void sendMessage(byte[] data, int offset, int length);
}
