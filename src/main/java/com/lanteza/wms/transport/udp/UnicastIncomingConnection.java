/*
 * Handle for one bound local port on the unicast side. It keeps the owning transport, the MINA
 * DatagramAcceptor that bound it, that acceptor's index among the connectors, and the RTP handler
 * adapter.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.rtp.transport.RTPUDPHandler;

import java.net.InetSocketAddress;

import org.apache.mina.transport.socket.nio.DatagramAcceptor;

// a local port bound on one of the unicast incoming acceptors
public class UnicastIncomingConnection implements IUDPTransportIncomingConnection
{
	protected UnicastIncoming parent = null;
	protected DatagramAcceptor acceptor = null;
	protected int connectorIndex = -1;
	protected RTPUDPHandler handlerAdapter = null;

	public UnicastIncomingConnection(UnicastIncoming parent, DatagramAcceptor acceptor, int connectorIndex, RTPUDPHandler handlerAdapter)
	{
		this.parent = parent;
		this.acceptor = acceptor;
		this.connectorIndex = connectorIndex;
		this.handlerAdapter = handlerAdapter;
	}

	/**
	 * The address is taken from the handler adapter, not from the acceptor.
	 */
	public InetSocketAddress getAddress()
	{
		return handlerAdapter.getLocalAddress();
	}
}
