/*
 * Forwards writes to the RTPUDPListener given to init. Until init is called with a listener,
 * writes are dropped without error.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

// the session of a plain UDP listener thread: writes are queued on the listener's socket
public class RTPUDPTransportSession implements IUDPTransportSession
{
	private RTPUDPListener listener = null;

	public void init(RTPUDPListener listener)
	{
		this.listener = listener;
	}

	public void write(byte[] data, int offset, int length, SocketAddress remoteAddress)
	{
		if (listener != null)
			listener.write(data, offset, length, remoteAddress);
	}
}
