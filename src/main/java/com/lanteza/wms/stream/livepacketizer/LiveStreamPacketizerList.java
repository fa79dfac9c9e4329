/*
 * Keeps packetizer definitions keyed by name in a HashMap. getLiveStreamPacketizerDefs returns
 * that map itself, so callers add or remove definitions through it. Lookups by an unknown name
 * return null or false.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	/**
	 * Map of LiveStreamPacketizerItem objects by name
	 */
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();
	
	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs()
	{
		return liveStreamPacketizerDefs;
	}

	public List<String> getLiveStreamPacketizerNames()
	{
		// Returns a new list, so changing it does not touch the map. Its order follows the hash
		// map, not the order of insertion.
		return new ArrayList<String>(liveStreamPacketizerDefs.keySet());
	}

	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.get(name);
	}
	
	public boolean containsLiveStreamPacketizerDef(String name)
	{
		return liveStreamPacketizerDefs.containsKey(name);
	}
	
	@Override
	public String toString()
	{
		// The map is formatted through its own toString.
		return String.format(Base64.substring("", 30 - 44), liveStreamPacketizerDefs);
	}
}
