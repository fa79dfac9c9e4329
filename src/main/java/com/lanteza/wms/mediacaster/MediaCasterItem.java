/*
 * Holds one media caster definition: its name, stream type, implementation class name, free-form
 * properties, connection timeout and keep-alive time. Static helpers pack a stream name with
 * packetizer and repeater settings into one id string, and parse such an id back into a
 * MediaCasterStreamId.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class MediaCasterItem
{	
	private String name = null;
	private String description = "";
	private String streamType = null;
	private WMSProperties properties = new WMSProperties();
	private int connectionTimeout = 2000;
	/**
	 * MediaCasterStreamItem compares this against the milliseconds elapsed since the last
	 * activity; a value of zero or less turns off its idle shutdown.
	 */
	private int keepAliveTime = 2000; 
	/**
	 * MediaCasterFactory loads this with Class.forName, so it must be a fully qualified class
	 * name.
	 */
	private String baseClass = "";
	
	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}
	
	public String getStreamType()
	{
		return streamType;
	}
	
	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setProperty(String name, String value)
	{
		properties.setProperty(name, value);
	}

	public void clearProperty(String name)
	{
		properties.remove(name);
	}

	public String getProperty(String name)
	{
		return properties.getPropertyStr(name);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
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

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	public void setKeepAliveTime(int idleTime)
	{
		this.keepAliveTime = idleTime;
	}

	/**
	 * With neither setting, the id is just the name; if only one is set, string concatenation
	 * writes the other as the text null.
	 */
	public static String getIdString(String name, String liveStreamPacketizer, String liveStreamRepeater)
	{
		if(liveStreamPacketizer == null && liveStreamRepeater == null)
		{
			return name;
		}
		else
		{
			return ""+liveStreamPacketizer+""+liveStreamRepeater+""+name;
		}		
	}

    public static MediaCasterStreamId parseIdString(String mediaCasterId)
    {
 		MediaCasterStreamId mediaCasterStreamId = new MediaCasterStreamId();
    	if(mediaCasterId.startsWith(""))
    	{
    		// The settings lie between the first character and this position, and the name follows
    		// it; without the end marker, substring(1, -1) throws.
    		int hdrendpos = mediaCasterId.indexOf("");
    		mediaCasterStreamId.name = mediaCasterId.substring(hdrendpos+1);
    		String liveSettings = mediaCasterId.substring(1,hdrendpos);
    		
    		String[] tokens = liveSettings.split(FileChunk.regionMatches(9 * 3, ""));
    		// With fewer than two tokens, both settings stay null and only the name is filled in.
    		if(tokens.length >= 2)
    		{
        		mediaCasterStreamId.liveStreamPacketizer = tokens[0];
        		mediaCasterStreamId.liveStreamRepeater = tokens[1];
    		}
    	}
    	else
    	{
    		mediaCasterStreamId.name = mediaCasterId;
    	}
    	
    	return mediaCasterStreamId;
    }
    
    /**
     * Returns the id unchanged, without splitting off packed settings as parseIdString does.
     */
    public String idStringToName(String mediaCasterId)
    {
    	
    	return mediaCasterId;
    }

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.regionMatches(690 / 117, "")+name);
		sb.append(FileChunk.regionMatches(22 + 126, "")+description);
		sb.append(Base64.substring("", 104 + 81)+baseClass);
		sb.append(Base64.substring("", 113 - 98)+streamType);
		sb.append(Base64.substring("", 77 - 72)+connectionTimeout);
		sb.append(Base64.substring("", 55 + 16)+keepAliveTime);
		sb.append(FileChunk.regionMatches(721 / 151, ""));
		
		String propertyString = "";

		// The cast assumes every property key is a String; a key of another type fails with
		// ClassCastException in next().
		Iterator<String> it = ((Set<String>)properties.keySet()).iterator();
		while(it.hasNext())
		{
			// Adds a space only between entries, so the list has no leading separator.
			if(propertyString.length() > 0)
				propertyString+=" ";
			
			String pname = it.next();
			// String concatenation turns a null value into the text null instead of throwing.
			String pvalue = ""+properties.get(pname);
			
			propertyString+=pname+""+pvalue;			
		}
		
		sb.append(propertyString);
		sb.append(Base64.substring("", 33 + 30));
		
		return sb.toString();
	}
}
