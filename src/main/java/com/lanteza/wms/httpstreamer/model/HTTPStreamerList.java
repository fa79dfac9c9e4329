/*
 * Keeps streamer definitions by name in an unsynchronized HashMap. The getter returns the map
 * itself, so callers fill and change it directly, and lookup of an unknown name returns null.
 */
package com.lanteza.wms.httpstreamer.model;

import java.util.HashMap;
import java.util.Map;

public class HTTPStreamerList
{
	/**
	 * Map of HTTPStreamerItem objects by name
	 */
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new HashMap<String, HTTPStreamerItem>();

	public Map<String, HTTPStreamerItem> getHTTPStreamerDefs()
	{
		return httpStreamerDefs;
	}

	public HTTPStreamerItem getHTTPStreamerDef(String name)
	{
		return httpStreamerDefs.get(name);
	}

	public boolean containsHTTPStreamerDef(String name)
	{
		return httpStreamerDefs.containsKey(name);
	}
}
