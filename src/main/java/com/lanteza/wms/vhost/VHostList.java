/*
 * Keeps the virtual host items keyed by name and tells registered listeners when items are
 * created, updated or destroyed. loadConfig hands the configuration URL from Bootstrap to
 * VHostListUtils to fill the map; reloadConfig wraps it in a mark-and-sweep that removes and
 * announces items the load did not mark visited. Map reads and the sweep lock on vhostMap, and
 * listener changes lock on itemListeners; notifications copy the listener list under its lock and
 * call out after releasing it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
	private Map<String, VHostItem> vhostMap = new HashMap<String, VHostItem>();
	private List<IVHostItemNotify> itemListeners = new ArrayList<IVHostItemNotify>();
	
	public void loadConfig()
	{
		String configURL = Bootstrap.getVHostsXMLURL();
		// With no URL nothing is loaded and only a message goes to standard output; under
		// reloadConfig every existing item then stays unvisited and is removed.
		if (configURL != null)
			VHostListUtils.loadConfigFile(this, configURL);
		else
			System.out.println(FileChunk.regionMatches(-12 - -1, ""));
	}

	public void reloadConfig()
	{
		// Order matters: flags are cleared before loading so the loader can re-mark the items it
		// still finds, and the sweep comes after; without a load that marks items, every item
		// would be removed.
		resetVisitedFlags();
		loadConfig();
		removeUnvisitedItems();
	}

	private final void resetVisitedFlags()
	{
		synchronized(vhostMap)
		{
			for(VHostItem item : vhostMap.values())
				item.setVisited(false);
		}
	}

	private final void removeUnvisitedItems()
	{
		synchronized(vhostMap)
		{
	        // Keys are copied first so entries can be removed from vhostMap while looping.
	        List<String> itemKeys = new ArrayList<String>(vhostMap.keySet());
	        for(String itemKey : itemKeys)
	        {
	        	VHostItem item = vhostMap.get(itemKey);
	        	if (!item.isVisited())
	        	{
	        		// Destroy listeners run while the vhostMap lock is held and before the item
	        		// leaves the map, so they still see it there.
	        		notifyVHostItemDestroy(item);
	        		vhostMap.remove(itemKey);
	        	}
	        }
		}
	}
	
	public Map<String, VHostItem> getVHostMap()
	{
		// Returns the live map, not a copy; outside code that iterates or changes it must
		// synchronize on it to match the locking used here.
		return vhostMap;
	}

	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(itemListeners)
		{
			// No duplicate check: a listener added twice is notified twice, and one removal drops
			// only one occurrence.
			itemListeners.add(listener);
		}
	}
	
	public void removeVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(itemListeners)
		{
			itemListeners.remove(listener);
		}
	}
	
	public void notifyVHostItemCreate(VHostItem item)
	{
		List<IVHostItemNotify> listeners = null;
		
		synchronized(itemListeners)
		{
			// Copying under the lock and notifying outside it lets a listener add or remove
			// listeners during its callback without a ConcurrentModificationException.
			listeners = new ArrayList<IVHostItemNotify>(itemListeners);
		}
		
		for(IVHostItemNotify listener : listeners)
			listener.onVHostItemCreate(item);
	}
	
	public void notifyVHostItemUpdate(VHostItem item)
	{
		List<IVHostItemNotify> listeners = null;

		synchronized(itemListeners)
		{
			listeners = new ArrayList<IVHostItemNotify>(itemListeners);
		}
		
		for(IVHostItemNotify listener : listeners)
			listener.onVHostItemUpdate(item);
	}

	public void notifyVHostItemDestroy(VHostItem item)
	{
		List<IVHostItemNotify> listeners = null;

		synchronized(itemListeners)
		{
			listeners = new ArrayList<IVHostItemNotify>(itemListeners);
		}
			
		for(IVHostItemNotify listener : listeners)
			listener.onVHostItemDestroy(item);
	}
	
	public List<String> getVHostNames()
	{
		List<String> ret = null;
		
		synchronized(vhostMap)
		{
			// Returns a snapshot in HashMap order, which is unspecified; later changes to the map
			// do not show in it.
			ret = new ArrayList<String>(vhostMap.keySet());
		}
		
		return ret;
	}
	
	public List<VHostItem> getVHostItems()
	{
		List<VHostItem> ret = null;
		
		synchronized(vhostMap)
		{
			ret = new ArrayList<VHostItem>(vhostMap.values());
		}
		
		return ret;
	}
	
}
