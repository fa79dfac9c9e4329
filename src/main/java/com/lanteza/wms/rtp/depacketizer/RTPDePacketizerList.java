/*
 * Keeps depacketizer items by name and locks the instance in every method. The LinkedHashMap holds
 * the names in insertion order, and the name list is handed out as a copy.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

// depacketizers by name, in the order they were configured (the first that can handle a track wins)
public class RTPDePacketizerList
{
	private Map<String, RTPDePacketizerItem> items = new LinkedHashMap<String, RTPDePacketizerItem>();

	public synchronized void put(String name, RTPDePacketizerItem item)
	{
		// Putting a name that already exists replaces its item but keeps the name at its first
		// position in the order.
		items.put(name, item);
	}

	public synchronized boolean exists(String name)
	{
		return items.containsKey(name);
	}

	public synchronized RTPDePacketizerItem getDePacketizerItem(String name)
	{
		return items.get(name);
	}

	public synchronized Collection<String> getDePacketizerItemNames()
	{
		return new ArrayList<String>(items.keySet());
	}
}
