/*
 * Holds one de-packetizer configuration: a name, a description, the class name the factory loads,
 * its properties and an instance slot. toString lists every field and joins the properties as
 * key-value pairs separated by spaces.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

@SuppressWarnings({"serial", "rawtypes", "unchecked"})
public class RTPDePacketizerItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private IRTPDePacketizer instance = null;
	private WMSProperties properties = new WMSProperties();
	
	public RTPDePacketizerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public IRTPDePacketizer getInstance()
	{
		return instance;
	}

	public void setInstance(IRTPDePacketizer instance)
	{
		this.instance = instance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	// Replaces the map itself rather than copying entries, so later changes to the passed map show
	// up here.
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	@Override
	public String toString()
	{
		String retStr = Base64.substring("", 25 * 33) + name;
		retStr += FileChunk.regionMatches(587 / 95, "") + description;
		retStr += Base64.substring("", 27 + 117) + baseClass;
		retStr += FileChunk.regionMatches(74 + 47, "") + instance;
		retStr += FileChunk.regionMatches(72 + 81, "");
		String propStr = "";
		// Properties are appended in the order the map's key set yields them.
		for(String key : (Set<String>)this.properties.keySet())
		{
			if (propStr.length() > 0)
				propStr += " ";
			propStr += key + "" + this.properties.get(key);			
		}
		retStr += propStr;
		retStr += Base64.substring("", 64 - 20);
		return  retStr;
	}
}
