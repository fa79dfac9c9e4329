/*
 * Wraps one synchronized map of reader definitions and a lookup into it that tolerates a null
 * name.
 */
package com.lanteza.wms.stream;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * The media readers that a vhost knows, by name (the file extension they handle). Filled from the
 * configuration by {@link com.lanteza.wms.util.MediaReaderUtils#loadConfigFile}; names match whatever
 * their case.
 */
public class MediaReaderList
{
	/**
	 * The comparator makes "MP4" and "mp4" one key. Callers iterating the map from
	 * getMediaReaderDefs must hold its lock, as Collections.synchronizedMap requires.
	 */
	private Map<String, MediaReaderItem> mediaReaderDefs = Collections.synchronizedMap(new TreeMap<String, MediaReaderItem>(String.CASE_INSENSITIVE_ORDER));

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return mediaReaderDefs;
	}

	public MediaReaderItem getMediaReaderDef(String name)
	{
		// Needed because a TreeMap ordered by String.CASE_INSENSITIVE_ORDER throws
		// NullPointerException on a null key.
		if (name == null)
			return null;
		return mediaReaderDefs.get(name);
	}
}
