/*
 * Shares one RTPMulticastListener2 thread per port. Binding several addresses on the same port
 * reuses that thread and adds each host address to it. The port-keyed map is guarded by
 * synchronizing on the map itself. unbind removes one address and stops the thread once the
 * listener reports a count of 0. unbindAll takes a snapshot of the map and clears it under the
 * lock, then stops each listener outside the lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport2 extends UDPTransportBase implements IUDPTransport
{
	private Map<Integer, MulticastListener> listeners = new HashMap<Integer, MulticastListener>();

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String addr, final int port, String altAddr, final int altPort, int destType)
	{
		InetSocketAddress returnedAddress = null;
		
		try
        {
			Executor threadPoolExecutor = getExecutor();
			// Only addr and port are used, and altAddr, altPort and destType are ignored. A null
			// addr gives the wildcard address, and its host address string is what gets bound.
			InetSocketAddress socketAddress = addr != null ? new InetSocketAddress(addr, port) : new InetSocketAddress(port);
			returnedAddress = socketAddress;
			String bindAddress = socketAddress.getAddress().getHostAddress();
			
			Integer listenerPort = new Integer(port);
			RTPMulticastListener2 runnable = null;
			boolean isNew = false;
			
			MulticastListener listener = null;
			
			// The lookup and insert happen under one lock, so two concurrent binds on the same
			// port create only one listener. isNew marks the single caller that has to start it.
			synchronized (listeners)
			{
				listener = listeners.get(listenerPort);
				if (listener == null)
				{
					runnable = new RTPMulticastListener2(config, port, threadPoolExecutor);
					listener = new MulticastListener(socketAddress, runnable);
					listeners.put(listenerPort, listener);
					isNew = true;
				}
			}
			
			// The address is bound outside the lock for both new and reused listeners. For a new
			// listener this happens before start, so the thread begins with its first address
			// already added.
			listener.listener.bind(bindAddress, handler);
			
			if (isNew)
			{
				runnable.setDaemon(true);
				runnable.start();
			}
        }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.regionMatches(3 - 39, "")+e.toString());
			e.printStackTrace();
		}
		return returnedAddress;
	}

	public void unbindAll()
	{
		try
        {
			List<MulticastListener> list = new ArrayList<MulticastListener>();
			
			// The map is copied and cleared under the lock so that the unbindAll and quit calls on
			// each listener run without holding it.
			synchronized (listeners)
			{
				list.addAll(listeners.values());
				listeners.clear();
			}
			
			for(MulticastListener listener : list)
            {
				listener.listener.unbindAll();
				listener.listener.quit();
            }
        }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(FileChunk.regionMatches(927 / 168, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public void unbind(InetSocketAddress socketAddress)
	{
		try
		{
			int port = socketAddress.getPort();
			Integer listenerPort = new Integer(port);
			
			synchronized (listeners)
			{
			
				MulticastListener listener = listeners.get(listenerPort);

				if (listener != null)
				{
					// Only a returned count of 0 stops the thread and frees the port entry. For
					// example, if two groups share port 5004 and this unbind returns 1, the thread
					// keeps running for the other group.
					int count = listener.listener.unbind(socketAddress.getAddress().getHostAddress());
					if (count == 0)
					{
						listener.listener.quit();
						listeners.remove(listenerPort);
					}
				}
			}
        }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport2.class).error(Base64.substring("", 895 / 250)+e.toString());
			e.printStackTrace();
		}
	}
	
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener2 listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress,RTPMulticastListener2 listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
}
