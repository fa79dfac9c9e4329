/*
 * Holds media writer definitions in a shared map and looks them up by name regardless of case.
 */
package com.lanteza.wms.stream;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The media writers that a vhost knows, by name (the file extension they handle). Filled from the
 * configuration by {@link com.lanteza.wms.util.MediaWriterUtils#loadConfigFile}; names match whatever
 * their case.
 */
public class MediaWriterList
{
	/**
	 * Single map calls are synchronized, but iterating the map that getMediaWriterDefs returns
	 * needs a lock on that map.
	 */
	private Map<String, MediaWriterItem> mediaWriterDefs = Collections.synchronizedMap(new TreeMap<String, MediaWriterItem>(String.CASE_INSENSITIVE_ORDER));

	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return mediaWriterDefs;
	}

	public MediaWriterItem getMediaWriterDef(String name)
	{
		// The case-insensitive comparator throws on a null key, so a null name is answered here.
		if (name == null)
			return null;
		return mediaWriterDefs.get(name);
	}
}
