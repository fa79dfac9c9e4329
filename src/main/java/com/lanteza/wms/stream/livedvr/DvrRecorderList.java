/*
 * A thin wrapper over one hash map. The getter hands out the map itself, so entries can only be
 * added through the returned map. A name that is not present gives null.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;
import java.util.Map;

/**
 * The DVR recorders that a vhost knows, by name. Filled from the configuration by
 * {@link com.lanteza.wms.util.DvrUtils#loadDvrRecorderList}.
 */
public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> dvrRecorderDefs = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return dvrRecorderDefs;
	}

	public DvrRecorderItem getDvrRecorderDef(String name)
	{
		return dvrRecorderDefs.get(name);
	}

	public boolean containsDvrRecorderDef(String name)
	{
		return dvrRecorderDefs.containsKey(name);
	}
}
