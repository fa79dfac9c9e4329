/*
 * Abstract outgoing connection holding its owning transport, an open flag and a multicast flag;
 * subclasses supply sending.
 */
package com.lanteza.wms.transport.udp;

public abstract class UDPTransportOutgoingConnectionBase implements IUDPTransportOutgoingConnection
{
	protected IUDPTransportOutgoing parent = null;
	protected boolean isOpen = true;
	protected boolean isMulticast = false;

	public abstract void sendMessage(byte[] data, int offset, int length);
}
