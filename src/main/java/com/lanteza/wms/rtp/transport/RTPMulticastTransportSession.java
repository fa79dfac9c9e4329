/*
 * Forwards writes to the RTPMulticastListener given to init. Before init, or after init with null,
 * writes are dropped without error.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

// the session of a multicast listener thread: writes go out on its multicast socket
public class RTPMulticastTransportSession implements IUDPTransportSession
{
	private RTPMulticastListener listener = null;

	public void init(RTPMulticastListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] data, int offset, int length, SocketAddress remoteAddress)
	{
		if (listener != null)
			listener.write(data, offset, length, remoteAddress);
	}
}
