/*
 * Settings shared by the UDP transports of one stream. The executor, the socket lock and the
 * socket-address bookkeeping all go through the RTPContext. Without a context each falls back: no
 * executor, a per-object lock, and an acquire and release that always succeed.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executor;

// what every UDP transport of a stream shares: its RTP context (ports, executors), multicast TTL and interface, log context
public abstract class UDPTransportBase
{
	protected RTPContext rtpContext = null;
	/**
	 * Multicast time-to-live, 63 unless set; copyContext passes it on.
	 */
	protected int timeToLive = 63;
	protected InetAddress multicastInterfaceAddress = null;
	protected String loggingContextStr = "";

	private Object localSocketLock = new Object();

	/**
	 * Copies references, so both transports share the same RTPContext and interface address object
	 * afterwards.
	 */
	public void copyContext(UDPTransportBase transport)
	{
		this.rtpContext = transport.rtpContext;
		this.timeToLive = transport.timeToLive;
		this.multicastInterfaceAddress = transport.multicastInterfaceAddress;
		this.loggingContextStr = transport.loggingContextStr;
	}

	public void setRTPContext(RTPContext rtpContext)
	{
		this.rtpContext = rtpContext;
	}

	public void setTimeToLive(int timeToLive)
	{
		this.timeToLive = timeToLive;
	}

	public void setMulticastInterfaceAddress(InetAddress multicastInterfaceAddress)
	{
		this.multicastInterfaceAddress = multicastInterfaceAddress;
	}

	public String getLoggingContextStr()
	{
		return loggingContextStr;
	}

	public void setLoggingContextStr(String loggingContextStr)
	{
		// Null is stored as an empty string, so log lines that concatenate it never print null.
		this.loggingContextStr = loggingContextStr == null ? "" : loggingContextStr;
	}

	// the executor that runs the message handlers: the vhost's handler thread pool
	protected Executor getExecutor()
	{
		// Returns null when there is no context, vhost or handler pool. A null executor makes
		// UDPRunner call handlers on the caller's thread.
		IVHost vhost = rtpContext == null ? null : rtpContext.getVHost();
		if (vhost == null || vhost.getHandlerThreadPool() == null)
			return null;
		return vhost.getHandlerThreadPool().getExecutor();
	}

	protected Object getSocketLock()
	{
		// Without a context each transport locks only itself. Socket setup is serialised across
		// transports only when they share an RTPContext.
		return rtpContext == null ? localSocketLock : rtpContext.getLock();
	}

	protected boolean acquireSocketAddress(InetSocketAddress address)
	{
		// Without a context nothing tracks addresses, so acquiring and releasing always report
		// success.
		return rtpContext == null ? true : rtpContext.acquireSocketAddress(address);
	}

	protected boolean releaseSocketAddress(InetSocketAddress address)
	{
		return rtpContext == null ? true : rtpContext.releaseSocketAddress(address);
	}

	public long getReceivedPacketCount(InetSocketAddress address)
	{
		return 0;
	}

	public long getSentPacketCount(InetSocketAddress address)
	{
		return 0;
	}
}
