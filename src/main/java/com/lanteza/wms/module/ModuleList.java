/*
 * Thin wrapper over an insertion-ordered map from name to module item.
 */
package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The modules of an application instance by name, in the order they were loaded.
 */
public class ModuleList
{
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	/**
	 * Returns the live map, so changes made through it change this list.
	 */
	public Map<String, ModuleItem> getModuleItems()
	{
		return moduleItems;
	}

	public ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	public boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	/**
	 * Putting an existing name replaces its item but keeps its original place in the order.
	 */
	public void put(String name, ModuleItem moduleItem)
	{
		moduleItems.put(name, moduleItem);
	}
}
