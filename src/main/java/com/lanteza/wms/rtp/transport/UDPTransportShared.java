/*
 * Sends each bind either to an inner transport or to the UDPPortSharingManager, deciding per
 * address. The inner transport is multicast or MINA unicast and is created lazily. addressHolders
 * records which route each address took, so unbind and unbindAll can undo it the same way. init
 * must supply the sharing manager before bind. A repeated bind on the same address replaces the
 * earlier holder.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport
{
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	private IUDPTransport transport = null;

	private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, AddressHolder>();

	private Object lock = new Object();
	
	/**
	 * shared is true when the address was handed to the port sharing manager rather than the inner
	 * transport.
	 */
	class AddressHolder
	{
		InetSocketAddress address;
		boolean shared = false;

		AddressHolder(InetSocketAddress address, boolean shared)
		{
			this.address = address;
			this.shared = shared;
		}
	}

	public UDPTransportShared()
	{

	}

	public void init(UDPPortSharingManager portSharingManager, boolean multicast)
	{
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}
	
	/**
	 * The transport is created once, with copyContext(this) so it inherits this wrapper's context.
	 * Calling setMulticast afterwards does not replace it.
	 */
	private final IUDPTransport getTransport()
	{
		synchronized(this.lock)
		{
			if(this.transport==null)
			{
				if(this.multicast==true)
					this.transport = new RTPMulticastTransport();
				else
					this.transport = new RTPUDPTransportMina();
				
				this.transport.copyContext(this);
			}
			return this.transport;
		}
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig udpConfig, IUDPMessageHandler handler, String incomingIP, int incomingPort, String outgoingIP, int outgoingPort, int portDirection)
	{
		InetSocketAddress bindAddress = null;
		if(incomingIP!=null)
		{
			bindAddress = new InetSocketAddress(incomingIP, incomingPort);
		}
		else
			bindAddress = new InetSocketAddress(incomingPort);

		boolean shared = false;
		
		// Example: direction 1 on a configured port is shared. An auto-assigned port, or any other
		// direction, goes to the inner transport.
		if(portDirection==1 && portSharingManager.isPortAutoAssigned(incomingPort)==false)
			shared = true;
		
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(FileChunk.regionMatches(-9 - -51, "") + this.getLoggingContextStr() + FileChunk.regionMatches(133 / 32, "") + incomingPort + FileChunk.regionMatches(29 + 21, "") + (portDirection==1) + Base64.substring("", 7 * 63) + portSharingManager.isPortAutoAssigned(incomingPort) + Base64.substring("", 43 * 59) + shared);		
		
		IUDPTransport transport = null;

		synchronized(lock)
		{
			if(shared==false)
				transport = this.getTransport();
			
			AddressHolder addressHolder = new AddressHolder(bindAddress, shared);
			addressHolders.put(bindAddress, addressHolder);
		}


		Executor executor = this.getExecutor();
		
		// The result of the inner bind is not checked. The requested address is returned and stays
		// in addressHolders either way.
		if(transport!=null)
			transport.bind(udpConfig, handler, incomingIP, incomingPort, outgoingIP, outgoingPort, portDirection);
		else
			portSharingManager.bind(this, bindAddress, handler, executor, udpConfig);
		
		return bindAddress;
	}

	protected void unbind(AddressHolder holder, IUDPTransport transport)
	{
		if(holder!=null)
		{
			if(holder.shared==false)
			{
				transport.unbind(holder.address);
			}
			else
			{
				portSharingManager.unbind(this, holder.address);
			}
		}
	}
	
	public void unbind(InetSocketAddress address)
	{
		AddressHolder holder = null;
		IUDPTransport transport = null;
		synchronized(lock)
		{
			holder = this.addressHolders.remove(address);
			// The transport is needed only for a holder that is not shared, so it is fetched only
			// in that case.
			if(holder!=null && holder.shared==false)
				transport = this.getTransport();
		}
		unbind(holder, transport);
	}

	public void unbindAll()
	{
    	List<AddressHolder> list = new ArrayList<AddressHolder>();
    	
    	IUDPTransport transport = null;

    	synchronized(lock)
    	{
    		// transport is fetched whenever any holder is not shared. Shared holders ignore it, so
    		// passing the one reference to every holder is enough.
    		for(AddressHolder holder : addressHolders.values())
    		{
    			if(holder!=null) 
    			{
    	    		if(holder.shared==false)
    	    			transport = this.getTransport();
    	    		
    				list.add(holder);
    			}
    		}
        	addressHolders.clear();
    	}
    	for(AddressHolder holder : list)
    	{
			unbind(holder, transport);
    	}
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public void setMulticast(boolean multicast)
	{
		this.multicast = multicast;
	}

}
