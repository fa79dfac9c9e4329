/*
 * Routes the datagrams received for one multicast address and port to their handler through a
 * UDPRunner and counts them. toString prints the group as address:port.
 */
package com.lanteza.wms.rtp.transport;

import java.net.SocketAddress;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;

// one multicast group joined on a shared socket: its handler and its own in-order runner
public class RTPMulticastGroup
{
	private String address = null;
	private int port = 0;
	private IUDPMessageHandler handler = null;
	private UDPRunner runner = new UDPRunner();
	private AtomicLong packetCount = new AtomicLong();

	public RTPMulticastGroup(String address, int port, IUDPMessageHandler handler)
	{
		this.address = address;
		this.port = port;
		this.handler = handler;
	}

	public void handleMessage(Executor executor, SocketAddress remoteAddress, ByteBuffer buffer)
	{
		// The executor is set again on every call, so the runner always uses the one the caller
		// passes now. A null executor makes the runner call the handler on this thread.
		runner.setExecutor(executor);
		runner.handleMessage(remoteAddress, handler, buffer);
	}

	public long incPacketCount()
	{
		// Atomic, so receive threads can count at the same time; it returns the count including
		// this packet, so the first packet gives 1.
		return packetCount.incrementAndGet();
	}

	@Override
	public String toString()
	{
		return address + ":" + port;
	}
}
