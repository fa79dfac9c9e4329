/*
 * The back reference to the live index is set once in the constructor and has no setter. The
 * stream name and bitrate start as null and 0 and are filled in through setters.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One rendition of a live multi-bitrate index: the live stream's name and its bitrate.
 */
public class HTTPStreamerSanJoseLiveIndexItem
{
	protected HTTPStreamerSanJoseLiveIndex index = null;
	protected String streamName = null;
	protected long bitrate = 0;

	public HTTPStreamerSanJoseLiveIndexItem(HTTPStreamerSanJoseLiveIndex index)
	{
		this.index = index;
	}

	public HTTPStreamerSanJoseLiveIndex getIndex()
	{
		return index;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public long getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(long bitrate)
	{
		this.bitrate = bitrate;
	}
}
