/*
 * A hash map of definitions by name plus one limit field. The map getter returns the map itself,
 * which is how entries get in. A missing name gives null.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.util.HashMap;
import java.util.Map;

/**
 * The live stream transcoders that a vhost knows, by name, and the most transcodes that may run
 * at once (0 or less: no limit). Filled from the configuration by
 * {@link com.lanteza.wms.util.LiveStreamTranscoderUtils#loadLiveStreamTranscoderList}.
 */
public class LiveStreamTranscoderList
{
	private Map<String, LiveStreamTranscoderItem> liveStreamTranscoderDefs = new HashMap<String, LiveStreamTranscoderItem>();
	/**
	 * Starts at -1, inside the no-limit range, until the loader sets a value.
	 */
	private int maximumConcurrentTranscodes = -1;

	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return liveStreamTranscoderDefs;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderDef(String name)
	{
		return liveStreamTranscoderDefs.get(name);
	}

	public boolean containsLiveStreamTranscoderDef(String name)
	{
		return liveStreamTranscoderDefs.containsKey(name);
	}

	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	/**
	 * No range check; a negative value is stored as it is.
	 */
	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}
}
