/*
 * Process-wide registry of virtual hosts by name, plus a list of listeners told about host
 * creation, initialization, client connects and shutdown. getInstance with create set builds a
 * host, passes it to the server if one is set and notifies listeners; init and shutdown then act
 * on a registered name. Each notify method copies the listener list under its lock and calls the
 * listeners in the copy outside that lock.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	private static Map vhosts = new HashMap();
	private static List listeners = new ArrayList();
	private static IServer server = null;

	public static IVHost getInstance(String name)
	{
		return getInstance(name, false);
	}
	
	public static IVHost getInstance(String name, boolean create)
    {
    	// With create false, or when the name already exists, no host is built and no listener is
    	// called; the result is null for an unknown name.
    	if (vhosts.get(name) == null && create)
    	{
    		VHost vhost = new VHost(name);
    		vhosts.put(name, vhost);
    		
    		// The server is told before the listeners, so listeners see a host the server already
    		// knows; with no server set, that step is skipped.
    		if(server != null)
    			((Server)server).onNewVHost(vhost);
    		
    		notifyVHostCreate(vhost);
    	}
    	
        return (IVHost) vhosts.get(name);
    }

    public static void init(String vhostConfigName, String appConfigName)
    {
    	// For an unregistered name, init does nothing, and no init notification is sent.
    	IVHost vhost = (IVHost) vhosts.get(vhostConfigName);
    	if (vhost != null)
    	{
    		vhost.init(appConfigName);

    		WMSLoggerFactory.initContextLogging(vhost);

			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.regionMatches(745 / 230, "uljus"), "vhost-start", 200, vhostConfigName);

			notifyVHostInit(vhost);
    	}
    }
    
    public static void setServer(IServer server)
    {
    	VHostSingleton.server = server;
    }

    public static void shutdown(String vhostConfigName)
    {
    	IVHost vhost = (IVHost) vhosts.get(vhostConfigName);
    	if (vhost != null)
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.regionMatches(-62 - -48, ""), "vhost-stop", 200, vhostConfigName);
    	else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, Base64.substring("uljus", 469 / 156), "vhost-stop", 200, vhostConfigName);
        
    	// Listeners get the start event before the host shuts down and the complete event after it
    	// leaves the map; for an unknown name, both events still go out with a null host.
    	VHostSingleton.notifyVHostShutdownStart(vhost);

    	if (vhost != null)
        	vhost.shutdown();
        
    	vhosts.remove(vhostConfigName);
    	
        VHostSingleton.notifyVHostShutdownComplete(vhost);
    }
    
    public static List getVHostNames()
    {
    	return new ArrayList(vhosts.keySet());
    }
    
    /**
     * Drops the name without shutting the host down or telling any listener.
     */
    public static void remove(String name)
    {
    	vhosts.remove(name);
    }

    public static void addVHostListener(IVHostNotify listener)
    {
    	synchronized(listeners)
    	{
        	listeners.add(listener);
    	}
    }
    
    public static void removeApplicationListener(IVHostNotify listener)
    {
    	synchronized(listeners)
    	{
        	listeners.remove(listener);
    	}
    }

	public static void notifyVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList params)
	{
		ArrayList<IVHostNotify> cListeners = null;
		synchronized(listeners)
		{
			// Copying lets a listener add or remove listeners while it is being called without
			// changing this loop; an exception thrown by one listener stops the remaining
			// listeners from being called.
			cListeners = new ArrayList<IVHostNotify>(listeners);
		}
		
		for(IVHostNotify listener:cListeners)
		{
			listener.onVHostClientConnect(vhost, client, function, params);
		}
	}

	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList<IVHostNotify> cListeners = null;
		synchronized(listeners)
		{
			cListeners = new ArrayList<IVHostNotify>(listeners);
		}
		
		for(IVHostNotify listener:cListeners)
		{
			listener.onVHostCreate(vhost);
		}
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList<IVHostNotify> cListeners = null;
		synchronized(listeners)
		{
			cListeners = new ArrayList<IVHostNotify>(listeners);
		}
		
		for(IVHostNotify listener:cListeners)
		{
			listener.onVHostInit(vhost);
		}
	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList<IVHostNotify> cListeners = null;
		synchronized(listeners)
		{
			cListeners = new ArrayList<IVHostNotify>(listeners);
		}
		
		for(IVHostNotify listener:cListeners)
		{
			listener.onVHostShutdownStart(vhost);
		}
	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList<IVHostNotify> cListeners = null;
		synchronized(listeners)
		{
			cListeners = new ArrayList<IVHostNotify>(listeners);
		}
		
		for(IVHostNotify listener:cListeners)
		{
			listener.onVHostShutdownComplete(vhost);
		}
	}
}
