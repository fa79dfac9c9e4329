/*
 * Plain holder for the parts of a media caster id: stream name, packetizer and repeater.
 * MediaCasterItem.parseIdString fills these through the package-private fields.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;

public class MediaCasterStreamId
{
	String name = null;
	String liveStreamPacketizer = null;
	String liveStreamRepeater = null;
	
	public String getName()
	{
		return name;
	}
	public void setName(String name)
	{
		this.name = name;
	}
	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}
	public void setLiveStreamPacketizer(String liveStreamOnDemand)
	{
		this.liveStreamPacketizer = liveStreamOnDemand;
	}
	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}
	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	@Override
	public String toString()
	{
		// Concatenation writes null parts as the text null.
		return FileChunk.regionMatches(11 - -53, "")+name+FileChunk.regionMatches(-50 - -54, "")+liveStreamPacketizer+FileChunk.regionMatches(145 / 36, "")+liveStreamRepeater+"";
	}

}
