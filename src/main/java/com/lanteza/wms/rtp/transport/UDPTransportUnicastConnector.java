/*
 * Builds a MINA DatagramConnector whose I/O work runs on the vhost's transport thread pool, or on
 * the no-argument constructor's default when there is none. It pairs the connector with an
 * ExpiringSessionRecycler.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ExpiringSessionRecycler;
import org.apache.mina.common.IoSessionRecycler;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.transport.socket.nio.DatagramConnector;

// one MINA datagram connector of the vhost (its I/O thread runs on the transport thread pool) and its session recycler
public class UDPTransportUnicastConnector
{
	private DatagramConnector connector = null;
	private IoSessionRecycler recycler = new ExpiringSessionRecycler();

	public static UDPTransportUnicastConnector newInstance(IVHost vhost)
	{
		UDPTransportUnicastConnector transportConnector = new UDPTransportUnicastConnector();
		// Both the vhost and its pool are checked, so a vhost without a transport pool also gets
		// the default connector.
		if (vhost != null && vhost.getTransportThreadPool() != null)
			transportConnector.connector = new DatagramConnector(new ExecutorExecutor(vhost.getTransportThreadPool().getExecutor()));
		else
			transportConnector.connector = new DatagramConnector();
		return transportConnector;
	}

	public DatagramConnector getConnector()
	{
		return connector;
	}

	public IoSessionRecycler getRecycler()
	{
		return recycler;
	}
}
