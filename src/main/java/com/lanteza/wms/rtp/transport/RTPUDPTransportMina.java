/*
 * Binds RTP UDP endpoints through Apache MINA. bind first reserves the address under the base
 * class's socket lock. It then either connects a DatagramConnector (portDirection 2) or binds a
 * DatagramAcceptor, each taken round-robin from the rtpContext's UDPTransportManager. Every
 * successful bind is stored in acceptorHolders under the requested address together with its
 * RTPUDPHandler, which also holds the packet counters. unbind and unbindAll remove holders,
 * release the reservation, and close each handler's sessions. A failed bind releases its
 * reservation right away.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

@SuppressWarnings({"unused","deprecation"})
public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport
{
	// acceptor is null for connector bindings (direction 2), so teardown skips acceptor.unbind for
	// them. bindAddress is the address actually bound, which can differ from the map key.
	class AcceptorHolder
	{
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int direction = 0;
		public InetSocketAddress bindAddress = null;

		public AcceptorHolder(RTPUDPHandler handlerAdapter, DatagramAcceptor acceptor, int direction, InetSocketAddress bindAddress)
		{
			this.acceptor = acceptor;
			this.handlerAdapter = handlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}

	// Keyed by the address the caller asked for. bind, unbind and unbindAll synchronize on the map
	// itself.
	Map<InetSocketAddress, AcceptorHolder> acceptorHolders = new HashMap<InetSocketAddress, RTPUDPTransportMina.AcceptorHolder>();

	public RTPUDPTransportMina()
	{
		super();
	}
	
    // Tests an address by opening a DatagramSocket on it and closing it straight away. It returns
    // true only if the constructor succeeded.
    private final boolean isAddressAvailable(InetSocketAddress bindAddress)
    {
        boolean available = false;
        
        DatagramSocket serverSocket = null;
        try
        {
            serverSocket = new DatagramSocket(bindAddress);
            available = true;
        }
        catch (Exception e)
        {
        }
        try
        {
            if (serverSocket != null)
            {
                serverSocket.close();
            }
        }
        catch (Exception e)
        {
        }
        
        return available;
    }


    public InetSocketAddress bind(RTPUDPDatagramConfig udpConfig, IUDPMessageHandler handler, String incomingIP, int incomingPort, String outgoingIP, int outgoingPort, int portDirection)
    {
        InetSocketAddress bindAddress = null;
		if(incomingIP!=null)
			bindAddress = new InetSocketAddress(incomingIP, incomingPort);
		else
			bindAddress = new InetSocketAddress(incomingPort);

        InetSocketAddress retBindAddress = bindAddress;
        
		boolean bindAllowed = false;
		
		// acquireSocketAddress returning false means the address is already reserved. In that case
		// nothing is bound and null is returned.
		synchronized(this.getSocketLock())
		{
			if (acquireSocketAddress(bindAddress) == false)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.regionMatches(92 + 30, "") + loggingContextStr + Base64.substring("", 63 * 21) + bindAddress.toString());
			}
			else
			{
				// Example: incomingIP names an interface but port 5000 cannot be opened on it.
				// retBindAddress then becomes the wildcard address on 5000, while the map key and
				// the return value stay as the requested address.
				if (incomingIP != null && !isAddressAvailable(retBindAddress))
					retBindAddress = new InetSocketAddress(incomingPort);
				
				bindAllowed = true;
			}
		}

	    if(!bindAllowed)
	    	return null;
        
        boolean bindSuccess = false;
        boolean bindCompleted = false;
        
		Executor executor = this.getExecutor();

		try
		{
			// Direction 2 uses a connector, which needs a remote address. Any other direction
			// value binds a listening acceptor.
			if (portDirection == 2)
			{
				InetSocketAddress outgoingAddress = null;
				
				// An outgoingPort of zero or less leaves outgoingAddress null for connect.
				if (outgoingPort > 0)
				{
					if (outgoingIP != null)
						outgoingAddress = new InetSocketAddress(outgoingIP, outgoingPort);
					else
						outgoingAddress = new InetSocketAddress(outgoingPort);
				}

				DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
				
				UDPTransportUnicastConnector transportConnector = rtpContext.getUDPTransportManager().getNextConnector();
				
				DatagramConnector connector = transportConnector.getConnector();
				
				// With the MANUAL thread model, MINA adds no threads of its own. The
				// ExecutorFilter added next moves event handling onto the base class's executor.
				connectorConfig.setThreadModel(ThreadModel.MANUAL);

				String handlerName = FileChunk.regionMatches(638 / 184, "");
				connectorConfig.getFilterChain().addLast(handlerName, new ExecutorFilter(new ExecutorExecutor(executor)));
				
				connectorConfig.setSessionRecycler(transportConnector.getRecycler());

			    IoSessionConfig sessionConfig = connectorConfig.getSessionConfig();
			    // udpConfig is optional; it is applied only when the session config is a
			    // DatagramSessionConfig.
			    if(udpConfig!=null && sessionConfig instanceof DatagramSessionConfig)
			    {
			        udpConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);
			    }
			    
			    RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, retBindAddress, rtpContext);
			    			    
			    String errorStr = Base64.substring("", 882 / 243);
			    try
			    {
					connector.connect(outgoingAddress, retBindAddress, handlerAdapter, connectorConfig);
			        bindSuccess = true;
			    }
			    catch (Exception e)
			    {
			    	errorStr = e.toString();
				}
				if (bindSuccess)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.regionMatches(268 / 72, "") + loggingContextStr + FileChunk.regionMatches(738 / 214, "") + retBindAddress.toString() + Base64.substring("", 36 + 34) +(outgoingAddress==null ?FileChunk.regionMatches(3 - 60, ""):outgoingAddress.toString()  )  );
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.regionMatches(1092 / 165, "") + loggingContextStr + Base64.substring("", 8 + 54) + retBindAddress.toString() + FileChunk.regionMatches(39 * 3, "") + errorStr);
				}

				// Stays false if anything throws before this line. The catch below then skips
				// registration and the cleanup at the end releases the reservation.
				bindCompleted = bindSuccess;
				
				synchronized (acceptorHolders)
				{
					if (bindSuccess)
						acceptorHolders.put(bindAddress, new AcceptorHolder(handlerAdapter, null, portDirection, retBindAddress));
				}
				
			}
			else
			{
				
				DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
				
				UDPTransportUnicastAcceptor transportAcceptor = rtpContext.getUDPTransportManager().getNextAcceptor();

				DatagramAcceptor acceptor = transportAcceptor.getAcceptor();

				acceptorConfig.setThreadModel(ThreadModel.MANUAL);

				String handlerName = Base64.substring("", 6 + 125);
				acceptorConfig.getFilterChain().addLast(handlerName, new ExecutorFilter(new ExecutorExecutor(executor)));

				// Sessions are not closed when the acceptor unbinds. unbind and unbindAll close
				// them explicitly through the handler's active sessions.
				acceptorConfig.setDisconnectOnUnbind(false);
				
				acceptorConfig.setSessionRecycler(transportAcceptor.getRecycler());
			    
			    IoSessionConfig sessionConfig = acceptorConfig.getSessionConfig();
			    if(udpConfig!=null && sessionConfig instanceof DatagramSessionConfig)
			    {
			        udpConfig.configureSessionConfig((DatagramSessionConfig)sessionConfig);
			    }

			    RTPUDPHandler handlerAdapter = new RTPUDPHandler(handler, retBindAddress, rtpContext);
			    
			    String errorStr = Base64.substring("", 63 * 7);
			    try
			    {
					acceptor.bind(retBindAddress, handlerAdapter, acceptorConfig);
			        bindSuccess = true;
			    }
			    catch (Exception e)
			    {
			    	errorStr = e.toString();
				}
				if (bindSuccess)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.regionMatches(8 - 50, "") + loggingContextStr + Base64.substring("", -47 - -35) + retBindAddress.toString());
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.regionMatches(45 * 39, "") + loggingContextStr + Base64.substring("", 233 / 54) + retBindAddress.toString() + FileChunk.regionMatches(-25 - 60, "") + errorStr);					
				}

				bindCompleted = bindSuccess;
				
				synchronized (acceptorHolders)
				{
					if (bindSuccess)
						acceptorHolders.put(bindAddress, new AcceptorHolder(handlerAdapter, acceptor, portDirection, retBindAddress));
				}				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.regionMatches(42 - -39, "") + loggingContextStr + FileChunk.regionMatches(1409 / 231, "") + e.toString());
			e.printStackTrace();
		}

		
		// Releasing the failed reservation lets a later bind on the same address try again.
		if (bindCompleted == false)
		{
			if (bindAddress != null)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.substring("", 59 - 6) + loggingContextStr + FileChunk.regionMatches(123 - 72, "") + bindAddress.toString());
				releaseSocketAddress(bindAddress);
			}
		}
				
		// Returns the requested address, not retBindAddress, so callers use the same key for
		// unbind and the packet counters.
		return bindCompleted ? bindAddress : null;
	}
	
	

	public void unbindAll()
	{
		try
		{
			// Takes a snapshot and clears the map under the lock, then does the slower teardown
			// without holding it.
			Map<InetSocketAddress, AcceptorHolder> acceptorHoldersTmp = new HashMap<InetSocketAddress, AcceptorHolder>();
        
			synchronized (acceptorHolders)
			{
			   acceptorHoldersTmp.putAll(acceptorHolders);

			   acceptorHolders.clear(); 
			}
        
			Set<InetSocketAddress> addressKeys = acceptorHoldersTmp.keySet();
        
			for (InetSocketAddress address: addressKeys)
			{
				AcceptorHolder holder = acceptorHoldersTmp.get(address);
				if (holder != null)
				{
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.regionMatches(68 - 21, "") + loggingContextStr + FileChunk.regionMatches(885 / 176, "") + address.toString());
					// Exceptions during each holder's teardown are swallowed, so one failure does
					// not stop the remaining addresses from being released.
					releaseSocketAddress(address);
					try
					{
						if (holder.acceptor != null)
							holder.acceptor.unbind(holder.bindAddress);
						holder.handlerAdapter.unbind();
					
						for (IoSession session: holder.handlerAdapter.getActiveSessions())
							session.close();
					}
					catch (Exception e)
					{
					}
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.substring("", 695 / 171) + loggingContextStr + Base64.substring("", 649 / 125) + e.toString());
			e.printStackTrace();
		}
	}
	
	// Returns 0 for an address that is not bound or was already unbound. The same applies to
	// getSentPacketCount.
	@Override
	public long getReceivedPacketCount(InetSocketAddress address)
	{
		long receivedPacketCount = 0;
		AcceptorHolder acceptorHolder = acceptorHolders.get(address);
		if (acceptorHolder != null)
			receivedPacketCount = acceptorHolder.handlerAdapter.getReceivedPacketCount();
		return receivedPacketCount;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress address)
	{
		long sentPacketCount = 0;
		AcceptorHolder acceptorHolder = acceptorHolders.get(address);
		if (acceptorHolder != null)
			sentPacketCount = acceptorHolder.handlerAdapter.getSentPacketCount();
		return sentPacketCount;
	}

	public void unbind(InetSocketAddress address)
	{
		AcceptorHolder holder = null;
		
		try
		{
			synchronized (acceptorHolders)
			{
				holder = acceptorHolders.remove(address);
			}
			if (holder != null)
			{
				// The counters are read before teardown so the final totals can be logged.
				long receivedPacketCount = holder.handlerAdapter.getReceivedPacketCount();
				long sentPacketCount = holder.handlerAdapter.getSentPacketCount();
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.regionMatches(550 / 107, "") + loggingContextStr + FileChunk.regionMatches(6 - -22, "") + address.toString() + Base64.substring("", 1037 / 213) + sentPacketCount + Base64.substring("", -50 - -10) + receivedPacketCount);
				releaseSocketAddress(address);
				try
				{
					if (holder.acceptor != null)
						holder.acceptor.unbind(holder.bindAddress);
					holder.handlerAdapter.unbind();
				
					for (IoSession session: holder.handlerAdapter.getActiveSessions())
						session.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.substring("", 993 / 214) + loggingContextStr + Base64.substring("", 265 / 87) + e.toString());
			e.printStackTrace();
		}
	}

}
