/*
 * Lets several UDPTransportShared instances share one bound UDP socket per local address. bind
 * looks up or creates a SharedPort for the address, backed by a multicast or Mina transport bound
 * with the SharedPort as its message handler, then registers the caller's handler on it; unbind
 * removes that handler and unbinds the underlying transport once the last one leaves. Incoming
 * datagrams reach SharedPort.handleMessage, which fans them out to every registered handler
 * through each handler's own UDPRunner. The manager lock guards the address map and is always
 * taken before a SharedPort's own lock, and init must run before isPortAutoAssigned.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;
import com.lanteza.wms.server.IServer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

public class UDPPortSharingManager
{
	/**
	 * Set by init from the server; isPortAutoAssigned calls through it, so calling that before
	 * init throws a NullPointerException.
	 */
	private UDPPortManager portManager = null;
	/**
	 * One entry per bound local address, added in bind and removed in unbind only after its last
	 * handler is gone, always under lock.
	 */
	private Map<InetSocketAddress, SharedPort> sharedPorts = new HashMap<InetSocketAddress, SharedPort>();
	private Object lock = new Object();
	
    public void init(IServer server)
    {
    	portManager = server.getUDPPortManager();
    }

    public void shutdown()
    {
    }

	public boolean isPortAutoAssigned(int localPort)
	{
		return portManager.isPortAutoAssigned(localPort);
	}
	
	/**
	 * Each call returns a new shared transport initialised with this manager and the mode flag.
	 */
	public IUDPTransport getTransport(boolean isServerMode)
	{
		UDPTransportShared udpTransport = new UDPTransportShared();
		udpTransport.init(this, isServerMode);
		return udpTransport;
	}

    /**
     * Registers msgHandler on the shared socket for localAddress, creating and binding that socket
     * the first time the address is seen. Only the first caller's isMulticast setting and context
     * decide the kind of underlying transport; later callers for the same address reuse it. A
     * second bind with the same udpTransport replaces its earlier handler, since handlers are
     * keyed by transport.
     */
    public void bind(UDPTransportShared udpTransport, InetSocketAddress localAddress, IUDPMessageHandler msgHandler, Executor executor, RTPUDPDatagramConfig config)
	{
		SharedPort sharedPort = null;
		
    	synchronized(lock)
    	{
    		sharedPort = sharedPorts.get(localAddress);
    		if (sharedPort == null)
    		{
    			sharedPort = new SharedPort();
				try
				{
					if (udpTransport.isMulticast())
						sharedPort.transport = new RTPMulticastTransport();
					else
						sharedPort.transport = new RTPUDPTransportMina();

					sharedPort.transport.copyContext(udpTransport);
					// The SharedPort itself is passed as the handler, so every datagram on this
					// socket arrives at SharedPort.handleMessage.
					sharedPort.transport.bind(config, sharedPort, localAddress.getHostName(), localAddress.getPort(), null, -1, 1);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(Base64.substring("", -36 - 16) + udpTransport.getLoggingContextStr() + "" + (sharedPort != null) + FileChunk.regionMatches(98 - 8, "") + localAddress.toString() + Base64.substring("", 114 - 48) + e.toString());
				}
				sharedPorts.put(localAddress, sharedPort);
    		}
    		// Called while holding the manager lock, so the lock order is manager first, then
    		// SharedPort.
    		sharedPort.addHandler(udpTransport, msgHandler, executor);
    	}
    	
		// Runs outside the manager lock with the SharedPort as the session, so handler code does
		// not hold up other binds or unbinds.
		msgHandler.sessionOpened(sharedPort);
    	
    	WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.substring("", 857 / 200) + udpTransport.getLoggingContextStr() + "" + (sharedPort != null) + FileChunk.regionMatches(-41 - 19, "") + localAddress.toString());
	}

	/**
	 * Removes udpTransport's handler from the socket at localAddress; an address or transport that
	 * was never bound changes nothing and fires no sessionClosed.
	 */
	public void unbind(UDPTransportShared udpTransport, InetSocketAddress localAddress)
	{
		SharedHandler sharedHandler = null;
		SharedPort sharedPort = null;

		synchronized(lock)
		{
			sharedPort = sharedPorts.get(localAddress);
			if (sharedPort != null)
			{
				sharedHandler = sharedPort.removeHandler(udpTransport);
				// release the underlying transport once the last handler is gone
				if (sharedPort.isEmpty())
				{
					// The map entry is dropped first, so the next bind for this address, which
					// waits on the same lock, creates a fresh SharedPort and transport.
					sharedPorts.remove(localAddress);
					try
					{
						sharedPort.transport.unbind(localAddress);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error(FileChunk.regionMatches(19 * 41, "") + udpTransport.getLoggingContextStr() + "" + (sharedPort != null) + FileChunk.regionMatches(55 * 37, "") + localAddress.toString() + Base64.substring("", 603 / 169) + e.toString());
					}
				}
			}
		}

		// Null when the transport had no handler here; like sessionOpened in bind, the callback
		// runs outside the lock.
		if (sharedHandler != null)
			sharedHandler.handler.sessionClosed(sharedPort);

		WMSLoggerFactory.getLogger(UDPPortSharingManager.class).info(Base64.substring("", 184 / 38) + udpTransport.getLoggingContextStr() + "" + (sharedPort != null) + Base64.substring("", 51 * 43) + localAddress.toString());
	}
	
	/**
	 * Pairs a registered handler with its own UDPRunner using the caller's executor, so each
	 * handler's messages are dispatched through its own runner.
	 */
	class SharedHandler
	{
		UDPTransportShared transport = null;
		IUDPMessageHandler handler = null;
		UDPRunner runner = new UDPRunner();
		
		public SharedHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
		{
			this.transport = transport;
			this.handler = handler;
			this.runner.setExecutor(executor);
		}
	}

	/**
	 * handlers is the authoritative map, guarded by this.lock; handlerArray is a snapshot rebuilt
	 * after every change and never modified once published, so handleMessage reads it without
	 * locking.
	 */
	class SharedPort implements IUDPMessageHandler, IUDPTransportSession
	{
		private IUDPTransport transport = null;
		private Map<UDPTransportShared, SharedHandler> handlers = new HashMap<UDPTransportShared, SharedHandler>();
		private AtomicReference<SharedHandler[]> handlerArray = new AtomicReference<SharedHandler[]>(new SharedHandler[0]);

		private Object lock = new Object();
		
		public SharedPort()
		{
		}

		/**
		 * Delivers each datagram to every handler in the snapshot current at arrival, so a handler
		 * removed at the same moment may still get a message already being dispatched.
		 */
		public void handleMessage(SocketAddress remoteAddress, Object message)
		{
			SharedHandler[] list = this.handlerArray.get();
			if (list != null)
				for (int i = 0; i < list.length; i++)
					list[i].runner.handleMessage(remoteAddress, list[i].handler, message);
		}
		
		public void sessionOpened(IUDPTransportSession session)
		{
		}

		public void sessionClosed(IUDPTransportSession session)
		{
		}

		/**
		 * Must run while holding this.lock; publishing a new array rather than changing the old
		 * one keeps readers in handleMessage consistent.
		 */
		private final void updateHandlerArray()
		{             
			SharedHandler[] list = this.handlers.values().toArray(new SharedHandler[0]);
			this.handlerArray.set(list);
		}

		public void addHandler(UDPTransportShared transport, IUDPMessageHandler handler, Executor executor)
		{
			synchronized(this.lock)
			{
				this.handlers.put(transport, new SharedHandler(transport, handler, executor));
				updateHandlerArray();
			}
		}
		
		public boolean isEmpty()
		{
			boolean isEmpty = true;
			synchronized(this.lock)
			{
				isEmpty = this.handlers.isEmpty();
			}
			return isEmpty;
		}

		public SharedHandler removeHandler(UDPTransportShared transport)
		{
			SharedHandler handler = null;
			synchronized(this.lock)
			{
				handler = this.handlers.remove(transport);
				updateHandlerArray();
			}
			return handler;
		}

		public void write(byte[] data, int size, int offset, SocketAddress remoteAddress)
		{
		}
	}
}
