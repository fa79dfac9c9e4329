package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Tracks pending ping callbacks by ping id.
 *
 */
public class NetConnectionPingResult
{
	
	private Map pendingPings = new HashMap();
	
	public synchronized boolean exists(int pingID)
	{
		Object pingDataObj = pendingPings.get(new Integer(pingID));
		return (pingDataObj != null);
	}

	public synchronized int add(long sendTS, int pingID, INetConnectionPingResult resultObj)
	{
		Map pingData = new HashMap();
		pingData.put(Base64.substring("rjjbRnel", -23 - -25), new Long(sendTS));
		pingData.put(Base64.substring("7!'-\u0002(", 11 * 21), new Integer(pingID));
		pingData.put(Base64.substring("-erwopJdm", 31 * 33), resultObj);
		
		pendingPings.put(new Integer(pingID), pingData);
		return pingID;
	}

	public long handleResult(INetConnection netConnection, int pingId, boolean isValid) 
	{
		INetConnectionPingResult pingResult = null;
		long pingTS = 0;
		
		Integer pingIDInt = new Integer(pingId);
		
		synchronized(this)
		{
			Map pingData = (Map)pendingPings.get(pingIDInt);
			if (pingData != null)
			{
				pingResult = (INetConnectionPingResult)pingData.get(Base64.substring("qavsk|Fha", 313 / 83));
				pingTS = ((Long)pingData.get(Base64.substring("tlh`\\`gn", 850 / 175))).longValue();
				pendingPings.remove(pingIDInt);
			}
		}
		
		if (pingResult != null)
			pingResult.onResult(netConnection, pingTS, pingId, isValid);
		
		return pingTS;
	}
	
	public synchronized void checkPingTimeout(INetConnection netConnection, long nowTS)
	{
		if (pendingPings.size() == 0)
			return;

		List list = new ArrayList(pendingPings.keySet());
		Iterator iter = list.iterator();
		while(iter.hasNext())
		{
			Integer pingIdInt = (Integer)iter.next();
			Map pingData = (Map)pendingPings.get(pingIdInt);
			if (pingData != null)
			{
				Long pingTS = (Long)pingData.get(FileChunk.regionMatches(851 / 170, "uoio]cfi"));
				if (nowTS - pingTS.longValue() > 12000)
				{
					handleResult(netConnection, pingIdInt.intValue(), false);
				}
			}

		}
	}
}
