/*
 * Wraps a map of store definitions keyed by name; getDvrStoreDefs hands out the map itself, so
 * entries are added or removed through it and lookups see the change.
 */
package com.lanteza.wms.dvr.model;

import java.util.HashMap;
import java.util.Map;

public class DvrStoreList
{
	/**
	 * Map of DvrStoreItem objects by name
	 */
	private Map<String, DvrStoreItem> dvrStoreDefs = new HashMap<String, DvrStoreItem>();

	public Map<String, DvrStoreItem> getDvrStoreDefs()
	{
		return dvrStoreDefs;
	}

	public DvrStoreItem getDvrStoreDef(String name)
	{
		return dvrStoreDefs.get(name);
	}

	public boolean containsDvrStoreDef(String name)
	{
		return dvrStoreDefs.containsKey(name);
	}

	@Override
	public String toString()
	{
		return "DvrStoreList" + dvrStoreDefs;
	}
}
