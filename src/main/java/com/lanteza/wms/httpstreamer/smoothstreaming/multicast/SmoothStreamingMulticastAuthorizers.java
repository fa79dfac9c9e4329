/*
 * Shares one authorizer thread per multicast group address among many callers by counting
 * references to it. acquireAuthorizer issues a new client id, creates and registers an entry for
 * an address it has not seen, and calls init outside the lock. releaseAuthorizer drops an id, and
 * when the last id for an address is gone it removes the entry and shuts the thread down. Both
 * maps are guarded by lock, and getInstance lazily creates the singleton under staticLock.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.multicast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SmoothStreamingMulticastAuthorizers
{
	/**
	 * Ties one group address and its thread to the set of client ids currently holding it.
	 */
	class AuthorizerEntry
	{
		Set<Long> clientIds = new HashSet<Long>();
		String groupAddress = null;
		SmoothStreamingMulticastAuthorizer authorizer = null;		
	}
	
	public static Object staticLock = new Object();
	public static SmoothStreamingMulticastAuthorizers instance = null;
	
    /**
     * Incremented on every acquire, so ids start at 1 and are never handed out twice.
     */
    private long nextId = 1;
	private Map<Long, AuthorizerEntry> authorizersById = new HashMap<Long, AuthorizerEntry>();
	private Map<String, AuthorizerEntry> authorizersByAddress = new HashMap<String, AuthorizerEntry>();
	private Object lock = new Object();
	
	public static SmoothStreamingMulticastAuthorizers getInstance()
	{
		synchronized(staticLock)
		{
			if (instance == null)
				instance = new SmoothStreamingMulticastAuthorizers();
			return instance;
		}
	}

	/**
	 * Returns null for an id that was never issued or has already been released.
	 */
	public SmoothStreamingMulticastAuthorizer getAuthorizer(long clientId)
	{
		Long clientIdObj = new Long(clientId);
		
		synchronized(lock)
		{
			AuthorizerEntry entry = authorizersById.get(clientIdObj);
			if (entry != null)
			{
				return entry.authorizer;
			}
		}
		
		return null;
	}

	public boolean releaseAuthorizer(long clientId)
	{
		boolean res = false;
		boolean shutdown = false;
		AuthorizerEntry entry = null;
		
		Long clientIdObj = new Long(clientId);
		
		synchronized(lock)
		{
			// The id is removed from the id map first, so releasing the same id a second time
			// finds nothing and returns false.
			entry = authorizersById.remove(clientIdObj);
			if (entry != null)
			{
				res = true;
				entry.clientIds.remove(clientIdObj);
				// Once no ids remain, the address mapping is dropped, so the next acquire for that
				// address builds a new thread.
				if (entry.clientIds.size() <= 0)
				{
					authorizersByAddress.remove(entry.groupAddress);
					shutdown = true;
				}
			}
		}
		
		// shutdown runs outside lock; the thread stops after its current receive returns or times
		// out.
		if (shutdown)
		{
			try
			{
				entry.authorizer.shutdown();
			}
			catch(Exception e)
			{
	        	WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(Base64.substring("", 94 + 122)+e.toString());
			}
		}
		
		return res;
	}

	public long acquireAuthorizer(String groupAddress)
	{
		return acquireAuthorizer(groupAddress, 0);
	}

	public long acquireAuthorizer(String groupAddress, int localNICId)
	{
		long res = -1;
		boolean init = false;
		AuthorizerEntry entry = null;

		synchronized(lock)
		{
			entry = authorizersByAddress.get(groupAddress);
			// For example, two acquires for the same address return ids 1 and 2 that share one
			// entry, and only the first triggers init.
			if (entry == null)
			{
				entry = new AuthorizerEntry();
				entry.groupAddress = groupAddress;
				entry.authorizer = new SmoothStreamingMulticastAuthorizer(groupAddress);
				init = true;
				authorizersByAddress.put(groupAddress, entry);
			}
		
			res = nextId;
			Long clientIdObj = new Long(nextId);
			entry.clientIds.add(clientIdObj);
			authorizersById.put(clientIdObj, entry);
			
			nextId++;
		}
		
		// init runs outside lock so socket setup does not block other callers, but a concurrent
		// acquire can share the entry before init has finished.
		if (init)
		{
			try
			{
				entry.authorizer.init();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(SmoothStreamingMulticastAuthorizers.class).error(FileChunk.regionMatches(-15 - -52, "")+e.toString());
			}
		}
		
		return res;
	}	
}
