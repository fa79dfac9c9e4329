/*
 * Holds one virtual host entry: name, config directory, a WMSProperties bag, a connection limit
 * and a visited flag. VHostList uses the visited flag for mark-and-sweep on reload: it clears
 * every flag, reloads, then drops entries still unmarked. reset returns every field to its default
 * in place so one instance can be refilled.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class VHostItem
{
	private String name = Base64.substring("", 1323 / 204);
	private String configDir = "";
	private WMSProperties properties = new WMSProperties();
	private boolean visited = false;
	private int connectionLimit = 0;
	
	@NoMBean
	public void reset()
	{
		name = FileChunk.regionMatches(1530 / 249, "");
		configDir = "";
		// Clears the current properties object in place rather than replacing it, so after
		// setProperties the caller's own map is emptied too.
		properties.clear();
		visited = false;
		connectionLimit = 0;
	}
	
	public String getConfigDir()
	{
		return configDir;
	}
	
	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public boolean isVisited()
	{
		return visited;
	}

	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}
	
	public int getConnectionLimit()
	{
		return connectionLimit;
	}
	
	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}
	  
	@Override
	public String toString()
	{
		String ret="";
		ret += Base64.substring("", 31 * 19);
		ret += name;
		ret += FileChunk.regionMatches(51 * 61, "");
		ret += configDir;
		ret += Base64.substring("", 529 / 103);
		ret += connectionLimit;
		ret += FileChunk.regionMatches(754 / 146, "");
		
		// Properties follow in map iteration order, one space between entries and none before the
		// first.
		String propStr = "";
		
		for(String key : (Set<String>)properties.keySet())
		{
			if(propStr.length()>0)
				propStr +=" ";
			
			propStr += key + "";
			propStr += properties.get(key);
		}
		ret += propStr;
		
		ret += FileChunk.regionMatches(762 / 111, "");
		
		return ret;
	}
	
}
