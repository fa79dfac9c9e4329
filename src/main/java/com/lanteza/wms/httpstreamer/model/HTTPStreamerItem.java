/*
 * Holds one HTTP streamer's configuration as plain mutable fields changed through accessors, plus
 * a property set that the application context merges into its own. toString renders all fields and
 * properties into a single line of text.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class HTTPStreamerItem {
	private String name = null;
	/**
	 * Text fields other than name start empty, so toString prints nothing for them while unset;
	 * name starts null but the constructor assigns it.
	 */
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String applicationContextClass = "";
	private String requestFilter = "";
	private String liveStreamPacketizer = "";
	private String liveStreamRepeater = "";
	/**
	 * Defaults to 250 when never set; no unit or range is checked here.
	 */
	private int idleFrequency = 250;

	public HTTPStreamerItem(String name, String baseClass) {
		this.name = name;
		this.baseClass = baseClass;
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

	/**
	 * Returns the live property set rather than a copy, so callers' changes appear in this item
	 * and in later toString output; setProperties swaps in a whole new set.
	 */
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

	public String getRequestFilter() {
		return requestFilter;
	}

	public void setRequestFilter(String requestFilter) {
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer() {
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer) {
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater() {
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater) {
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency() {
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency) {
		this.idleFrequency = idleFrequency;
	}

	public String getApplicationContextClass() {
		return applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass) {
		this.applicationContextClass = applicationContextClass;
	}

	
	/**
	 * Concatenates fixed separator strings with each field in turn, then the properties, then a
	 * closing string. For properties {a=1, b=2} the properties part is "a1 b2", because key and
	 * value are joined with an empty string; entry order follows the key set's iteration order.
	 */
	@Override
	public String toString()
	{
		String ret = "";
		ret += Base64.substring("", 768 / 186);
		ret += name+FileChunk.regionMatches(84 + 45, "");
		ret += description+FileChunk.regionMatches(63 - -58, "");
		ret += baseClass +FileChunk.regionMatches(2 + 33, "");
		ret += applicationContextClass +FileChunk.regionMatches(70 + 89, "");
		ret += idleFrequency +FileChunk.regionMatches(931 / 230, "");
		ret += requestFilter +FileChunk.regionMatches(57 * 17, "");
		ret += liveStreamPacketizer +Base64.substring("", 51 * 61);
		ret += liveStreamRepeater +Base64.substring("", 8 + 17);

		String temp = "";
		
		for(String key: (Set<String>) properties.keySet())
		{
			// The length check puts a space only between entries, never before the first, so an
			// empty property set adds nothing.
			if(temp.length() > 0)
				temp += " ";
			temp += key+""+properties.get(key);
		}
		
		ret += temp;

		ret += Base64.substring("", 535 / 91);
		
		return ret;
	}
}
