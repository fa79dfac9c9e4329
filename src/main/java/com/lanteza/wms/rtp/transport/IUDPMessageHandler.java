/*
 * Callbacks a UDP transport makes: a session opened, a session closed, and each received message
 * with its sender's address.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;

public interface IUDPMessageHandler
{
	public void sessionOpened(IUDPTransportSession session);
	public void sessionClosed(IUDPTransportSession session);
	public void handleMessage(SocketAddress remoteAddress, Object message);
}
