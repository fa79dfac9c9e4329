/*
 * A UDP transport that binds sockets for a handler and unbinds them by address or all at once. The
 * setters and copyContext hand it the RTP context, multicast TTL and interface, and log prefix
 * that UDPTransportBase keeps.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public interface IUDPTransport
{
	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String incomingIP, int incomingPort, String outgoingIP, int outgoingPort, int portDirection);
	public void unbind(InetSocketAddress address);
	public void unbindAll();
	public void copyContext(UDPTransportBase transport);
	public void setRTPContext(RTPContext rtpContext);
	public void setTimeToLive(int timeToLive);
	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress);
	public void setLoggingContextStr(String loggingContextStr);
}
