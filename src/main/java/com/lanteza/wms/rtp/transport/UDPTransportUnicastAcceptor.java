/*
 * Builds a MINA DatagramAcceptor whose I/O work runs on the vhost's transport thread pool, or on
 * the no-argument constructor's default when there is none. It pairs the acceptor with an
 * ExpiringSessionRecycler.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;

// one MINA datagram acceptor of the vhost (its I/O thread runs on the transport thread pool) and its session recycler
public class UDPTransportUnicastAcceptor
{
	private DatagramAcceptor acceptor = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastAcceptor newInstance(IVHost vhost)
	{
		UDPTransportUnicastAcceptor transportAcceptor = new UDPTransportUnicastAcceptor();
		// Both the vhost and its pool are checked, so a vhost without a transport pool also gets
		// the default acceptor.
		if (vhost != null && vhost.getTransportThreadPool() != null)
			transportAcceptor.acceptor = new DatagramAcceptor(new ExecutorExecutor(vhost.getTransportThreadPool().getExecutor()));
		else
			transportAcceptor.acceptor = new DatagramAcceptor();
		return transportAcceptor;
	}

	public DatagramAcceptor getAcceptor()
	{
		return acceptor;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
