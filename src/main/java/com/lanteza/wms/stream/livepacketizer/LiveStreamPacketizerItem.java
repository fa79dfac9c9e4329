/*
 * Holds one named packetizer definition: description, base class name, repeater player and
 * receiver class names, a repeater flag and a set of properties. LiveStreamPacketizerBase.init
 * reads the repeater flag from it and copies its properties into the packetizer's own set.
 * toString builds a text form from each field, each preceded by a string from a lookup helper,
 * followed by the properties.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class LiveStreamPacketizerItem
{
	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String liveRepeaterPlayerClass = "";
	private String liveRepeaterReceiverClass = "";
	private boolean repeater = false;
	
	/**
	 * Description and the repeater class names start as empty strings, the properties start empty
	 * and repeater starts false.
	 */
	public LiveStreamPacketizerItem(String name, String baseClass)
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

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	/**
	 * Replaces the whole set. Packetizers initialised afterwards copy from the new set, while
	 * those already initialised keep their earlier copy.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getLiveRepeaterPlayerClass()
	{
		return liveRepeaterPlayerClass;
	}

	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass)
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}

	public String getLiveRepeaterReceiverClass()
	{
		return liveRepeaterReceiverClass;
	}

	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass)
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}
	
	public boolean isRepeater()
	{
		return repeater;
	}

	public void setRepeater(boolean repeater)
	{
		this.repeater = repeater;
	}

	@Override
	public String toString()
	{
		String c = "";

		c += FileChunk.regionMatches(-58 - -52, "") + name;
		c += Base64.substring("", 37 - 20) + description;
		c += FileChunk.regionMatches(118 - 97, "") + baseClass;
		c += FileChunk.regionMatches(27 * 19, "") + repeater;
		c += Base64.substring("", 76 + 104) + liveRepeaterPlayerClass;
		c += FileChunk.regionMatches(22 + 109, "") + liveRepeaterReceiverClass;
		c += Base64.substring("", 19 * 7);
		
		String propStr = "";
		// Entries are joined by single spaces, with each key directly followed by its value and no
		// separator between them. Order follows the key set, and no properties give an empty
		// string.
		for(String key : (Set<String>) properties.keySet())
		{
			if(propStr.length() > 0)
			{
				propStr += " ";
			}
			propStr += key + "" + properties.get(key);
		}
		
		c += propStr + Base64.substring("", 87 + 72);
		return c;
	}
}
