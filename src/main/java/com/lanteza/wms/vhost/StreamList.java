/*
 * Map from stream type name to StreamItem. getStreamDefs exposes the live map itself, so changes
 * made through it are seen by every caller.
 */
package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stream types of a vhost by name.
 */
public class StreamList
{
	private Map<String, StreamItem> streamDefs = new HashMap<String, StreamItem>();

	public Map<String, StreamItem> getStreamDefs()
	{
		return streamDefs;
	}

	public StreamItem getStreamDef(String streamType)
	{
		// A null type returns null rather than looking up a null key.
		if (streamType == null)
			return null;
		return streamDefs.get(streamType);
	}

	public List<String> getStreamTypeNames()
	{
		// A fresh list of the keys, in the map's unspecified order.
		return new ArrayList<String>(streamDefs.keySet());
	}
}
