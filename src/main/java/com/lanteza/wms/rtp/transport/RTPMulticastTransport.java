/*
 * Starts one RTPMulticastListener thread per bind request and keeps each in a map keyed by the
 * socket address it was bound for, so that unbind and the packet-count queries can find it again.
 * bind chooses the primary or alternate address by destType, binds the listener, registers it,
 * applies the inherited TTL and interface settings, and starts it as a daemon thread. unbind
 * removes and stops one listener, and unbindAll stops every listener before clearing the map.
 * Count queries return 0 for an address that has no listener.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	private Map<InetSocketAddress, MulticastListener> listeners = new HashMap<InetSocketAddress, MulticastListener>();

	public InetSocketAddress bind(RTPUDPDatagramConfig config, IUDPMessageHandler handler, String addr, final int port, String altAddr, final int altPort, int destType)
	{
		InetSocketAddress returnedAddress = null;
		try
        {
			RTPMulticastListener runnable = null;
			InetSocketAddress socketAddress = null;
			String bindAddress = null;
			int bindPort = 0;
			if (destType == 1)
			{
				bindAddress = addr;
				bindPort = port;
				socketAddress = addr != null ? new InetSocketAddress(addr, port) : new InetSocketAddress(port);
			}
			else
			{
				bindAddress = altAddr;
				bindPort = altPort;
				socketAddress = altAddr != null ? new InetSocketAddress(altAddr, altPort) : new InetSocketAddress(altPort);
			}
			// This is the key that callers pass back to unbind and the count methods. It is set
			// before the listener is created, so if a later step throws, the address is still
			// returned even though no listener may be registered.
			returnedAddress = socketAddress;
			
			runnable = new RTPMulticastListener();
			Executor threadPoolExecutor = getExecutor();
			runnable.setLoggingContextStr(loggingContextStr);
			runnable.bind(config, threadPoolExecutor, handler, bindAddress, bindPort, destType);
            // An equal address that is already in the map has its entry replaced. The earlier
            // listener is not unbound.
            listeners.put(socketAddress, new MulticastListener(socketAddress, runnable));
            
            // timeToLive, multicastInterfaceAddress and loggingContextStr are fields inherited
            // from UDPTransportBase.
            runnable.setTimeToLive(timeToLive);
            runnable.setInterfaceAddress(multicastInterfaceAddress);

			// Thread requires setDaemon to be called before start. As a daemon, the listener does
			// not keep the JVM alive.
			runnable.setDaemon(true);
			runnable.setPriority(Thread.MAX_PRIORITY);
			runnable.start();
        }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.substring("", 38 - 2)+e.toString());
			e.printStackTrace();
		}
		return returnedAddress;
	}

	public void unbindAll()
	{
		try
        {
            // An exception from one listener's unbind ends the loop, and clear is then skipped, so
            // the remaining entries stay in the map.
            for(InetSocketAddress socketAddress : listeners.keySet())
            {
                MulticastListener listener = listeners.get(socketAddress);
                if (listener != null)
                {
                	listener.listener.unbind();
                }
            }
            listeners.clear();
        }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.substring("", 350 / 86)+e.toString());
			e.printStackTrace();
		}
	}
	
	public void unbind(InetSocketAddress socketAddress)
	{
		try
        {
			// The entry is removed before unbinding, so it is gone from the map even if unbind
			// throws.
			MulticastListener listener = listeners.remove(socketAddress);
            if (listener != null)
            {
            	listener.listener.unbind();
            }
        }
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error(Base64.substring("", 919 / 189)+e.toString());
			e.printStackTrace();
		}
	}
	
	@Override
	public long getReceivedPacketCount(InetSocketAddress socketAddress)
	{
		long returnCount = 0;
		MulticastListener listener = listeners.get(socketAddress);
		if (listener != null)
		{
			returnCount = listener.listener.getReceivedPacketCount();
		}
		return returnCount;
	}
	
	@Override
	public long getSentPacketCount(InetSocketAddress socketAddress)
	{
		long returnCount = 0;
		MulticastListener listener = listeners.get(socketAddress);
		if (listener != null)
		{
			returnCount = listener.listener.getSentPacketCount();
		}
		return returnCount;
	}

	/**
	 * Pairs a map key with its listener thread. Only the listener field is read in this class.
	 */
	class MulticastListener
	{
		public InetSocketAddress socketAddress = null;
		public RTPMulticastListener listener = null;
		
		public MulticastListener(InetSocketAddress socketAddress,RTPMulticastListener listener)
		{
			this.socketAddress = socketAddress;
			this.listener = listener;
		}
	}
}
