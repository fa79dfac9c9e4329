/*
 * Holds media caster definitions keyed by name; the getter hands out the map field itself, so
 * callers fill it directly.
 */
package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

public class MediaCasterList
{
	/**
	 * Map of MediaCasterItem objects by name
	 */
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		// Null when no definition has that name.
		return mediaCasterDefs.get(name);
	}
}
