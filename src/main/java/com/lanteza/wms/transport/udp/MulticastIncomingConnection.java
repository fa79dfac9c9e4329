/*
 * Handle that pairs the multicast incoming transport with one of its listeners. It starts open,
 * and its fields are protected so the transport's package can read and change them.
 */
package com.lanteza.wms.transport.udp;

// a multicast group joined by a listener thread of the multicast incoming transport
public class MulticastIncomingConnection implements IUDPTransportIncomingConnection
{
	protected MulticastIncoming parent = null;
	protected MulticastListener listener = null;
	protected boolean isOpen = true;

	public MulticastIncomingConnection(MulticastIncoming parent, MulticastListener listener)
	{
		this.parent = parent;
		this.listener = listener;
	}
}
