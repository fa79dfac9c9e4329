/*
 * Plain mutable record of one media entry: source name, stream name, extension, query parameters,
 * media type and bitrate. Each field has its own getter and setter, and the setters do no
 * checking. toString joins every field behind a label, so string fields that were never set show
 * as "null" and an unset bitrate shows as -1.
 */
package com.lanteza.wms.media.smil;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmilMediaItem
{
	private String srcName = null;
	private String streamName = null;
	/**
	 * Starts at -1, so an item whose bitrate was never set shows -1 rather than 0.
	 */
	private int systemBitrate = -1;
	private String streamExt = null;
	private String queryParams = null;
	private int mediaType = 0;
	
	public String getStreamName()
	{
		return streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public int getSystemBitrate()
	{
		return systemBitrate;
	}
	
	public void setSystemBitrate(int systemBitrate)
	{
		this.systemBitrate = systemBitrate;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public String getQueryParams()
	{
		return queryParams;
	}

	public void setQueryParams(String queryParams)
	{
		this.queryParams = queryParams;
	}

	public int getMediaType()
	{
		return mediaType;
	}

	public void setMediaType(int mediaType)
	{
		this.mediaType = mediaType;
	}

	public String getSrcName()
	{
		return srcName;
	}

	public void setSrcName(String srcName)
	{
		this.srcName = srcName;
	}
	
	/**
	 * String concatenation turns null fields into the text "null" instead of throwing, so this
	 * works on a partly filled item.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append(Base64.substring("", 1036/201));
		buf.append(Base64.substring("", 83+90)+srcName+FileChunk.regionMatches(57 - -45, ""));
		buf.append(FileChunk.regionMatches(1126/239, "")+streamName+Base64.substring("", 907/243));
		buf.append(FileChunk.regionMatches(1266/246, "")+streamExt+FileChunk.regionMatches(19 - -31, ""));
		buf.append(FileChunk.regionMatches(37*3, "")+queryParams+FileChunk.regionMatches(15-3, ""));
		buf.append(FileChunk.regionMatches(260/77, "")+mediaType+"");
		buf.append(FileChunk.regionMatches(239/39, "")+systemBitrate+"");
		buf.append("");
		return buf.toString();
	}	
}
