/*
 * Runs one RTPUDPListener thread for each local UDP address. The listeners are kept in a map keyed
 * by the bound address. bind picks either the wildcard address or a specific interface, stops any
 * listener already at that address, and starts a new one. All listeners share one lazily created
 * UDPRunner that uses the base class's executor. unbind stops a single listener and unbindAll
 * stops them all. The outgoing address, outgoing port and portDirection arguments are accepted but
 * never read.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport
{
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	private UDPRunner udpRunner = null;

	public RTPUDPTransport()
	{
		super();
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig udpConfig, IUDPMessageHandler handler, String incomingIP, int incomingPort, String outgoingIP, int outgoingPort, int portDirection)
	{
		InetSocketAddress bindAddress = null;
		
		try
		{
			Executor executor = this.getExecutor();
			// The runner is created on the first bind and then reused by every later listener, so
			// the executor is taken from the base class only once.
			if(udpRunner==null)
			{
				udpRunner = new UDPRunner();
				udpRunner.setExecutor(executor);
			}			

			if(incomingIP!=null)
			{
				// Some incomingIP values, including the empty string, select the wildcard address
				// on incomingPort instead of a specific interface.
				if(incomingIP.equals(Base64.substring("", -19 - 46)) || incomingIP.equals(Base64.substring("", 111 - 65)) || incomingIP.equals(""))
				{
					bindAddress = new InetSocketAddress(incomingPort);
				}
				else
					bindAddress = new InetSocketAddress(incomingIP, incomingPort);
			}
			else
				bindAddress = new InetSocketAddress(incomingPort);

			// Removing any existing entry first means a repeated bind on the same address stops
			// the old listener, so the map holds at most one listener per address.
			RTPUDPListener listener = listeners.remove(bindAddress);
			if(listener!=null)
			{
				listener.unbind();
				listener.quit();
			}
			
			listener = new RTPUDPListener(udpConfig, bindAddress, handler, udpRunner);				
			listeners.put(bindAddress, listener);

			// Daemon threads do not keep the JVM alive. The address is appended to the thread name
			// so each listener's thread can be told apart.
			listener.setDaemon(true);
			listener.setName(Base64.substring("", 114 / 34) +bindAddress.toString());
			listener.setPriority(Thread.MAX_PRIORITY);
			listener.start();
		}
		catch (Exception e)
		{
			// If the exception happens before bindAddress is assigned, for example when
			// InetSocketAddress rejects an out-of-range port, null is logged and returned.
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.substring("", 648 / 210) + bindAddress + Base64.substring("", 61 * 27) + e.toString());
		}

		return bindAddress;
	}

	public void unbind(InetSocketAddress address)
	{
		try
		{
			RTPUDPListener listener = listeners.remove(address);
			if(listener!=null)
			{
				listener.unbind();
				listener.quit();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.substring("", 39 + 33) + address + Base64.substring("", 23 * 25) + e.toString());
		}
	}
	
	public void unbindAll()
	{
    	// The keys are copied first because unbind removes entries from the map, and iterating the
    	// live keySet would throw ConcurrentModificationException.
    	List<SocketAddress> list = new ArrayList<SocketAddress>(listeners.keySet());
    	for(SocketAddress address : list)
    		unbind((InetSocketAddress)address);
	}
}
