/*
 * Holds a data-track quality level's bitrate, codec private data and four-character code, all
 * fixed by the constructor, plus an attribute map that callers fill through its getter.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.HashMap;
import java.util.Map;

/**
 * One QualityLevel of a smooth streaming data track.
 */
public class SmoothStreamingDataTrackQualityLevel
{
	private String bitrate = null;
	private String codecPrivateData = null;
	private String fourCC = null;
	/**
	 * Returned directly, not copied, so extra attributes are added in place.
	 */
	private Map<String, String> attributes = new HashMap<String, String>();

	public SmoothStreamingDataTrackQualityLevel(String bitrate, String codecPrivateData, String fourCC)
	{
		this.bitrate = bitrate;
		this.codecPrivateData = codecPrivateData;
		this.fourCC = fourCC;
	}

	public String getBitrate()
	{
		return bitrate;
	}

	public String getCodecPrivateData()
	{
		return codecPrivateData;
	}

	public String getFourCC()
	{
		return fourCC;
	}

	public Map<String, String> getAttributes()
	{
		return attributes;
	}
}
