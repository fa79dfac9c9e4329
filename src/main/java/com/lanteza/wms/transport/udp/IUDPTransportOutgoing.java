/*
 * Contract for an outgoing UDP transport. It is initialised with a connector count and a vhost. It
 * opens connections to a host and port under a datagram config, closes them, and reports how many
 * are open.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.vhost.IVHost;

public interface IUDPTransportOutgoing
{
	public void init(int connectorCount, IVHost vhost);
	public IUDPTransportOutgoingConnection connect(RTPUDPDatagramConfig config, String host, int port);
	public void disconnect(IUDPTransportOutgoingConnection connection);
	public long getConnectionCount();
}
