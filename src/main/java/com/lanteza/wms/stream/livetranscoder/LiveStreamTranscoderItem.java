/*
 * Holds one transcoder configuration entry: its name, a free-text description, a property set and
 * the fully qualified class name that LiveStreamTranscoderFactory loads and instantiates.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem
{
	private String name = null;
	private String description = "";
	/**
	 * Starts as an empty property set, so getProperties returns a non-null value unless
	 * setProperties was given null.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * The factory passes this to Class.forName; the constructor replaces the empty default.
	 */
	private String baseClass = "";
	
	public LiveStreamTranscoderItem(String name,String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	/**
	 * Builds a single string from fixed labels plus the name, description and baseClass; the
	 * properties are left out.
	 */
	@Override
	public String toString()
	{
		StringBuffer toString = new StringBuffer();
		
		toString.append(FileChunk.regionMatches(60 - -58, ""));
		toString.append(FileChunk.regionMatches(36 + 100, "")+name+FileChunk.regionMatches(41 * 59, ""));
		toString.append(FileChunk.regionMatches(1370 / 225, "")+description+Base64.substring("", -19 - -47));
		toString.append(Base64.substring("", 20 - 15)+baseClass+"");
		toString.append("");
		
		return toString.toString();
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public WMSProperties getProperties() {
		return properties;
	}
	public void setProperties(WMSProperties properties) {
		this.properties = properties;
	}
	public String getBaseClass() {
		return baseClass;
	}
	public void setBaseClass(String baseClass) {
		this.baseClass = baseClass;
	}
}
