/*
 * Incoming UDP transport contract. init takes a connector count and a vhost. bind returns a
 * connection for a config, handler, local interface and port. unbind releases that connection, and
 * getConnectionCount reports how many connections exist.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportIncoming
{
	public void init(int connectorCount, IVHost vhost);
	public IUDPTransportIncomingConnection bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String localInterface, int localPort);
	public void unbind(IUDPTransportIncomingConnection connection);
	public long getConnectionCount();
}
