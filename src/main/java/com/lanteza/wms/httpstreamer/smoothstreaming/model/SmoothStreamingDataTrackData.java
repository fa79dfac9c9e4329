/*
 * Immutable entry pairing a timecode with a data string and a CDATA flag, all fixed by the
 * constructor.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

/**
 * One timed entry of a smooth streaming data track; CDATA entries carry text that the manifest wraps in a CDATA section.
 */
public class SmoothStreamingDataTrackData
{
	private long timecode = 0;
	/**
	 * Stored as given, including null.
	 */
	private String dataStr = null;
	private boolean isCDATA = false;

	public SmoothStreamingDataTrackData(long timecode, String dataStr, boolean isCDATA)
	{
		this.timecode = timecode;
		this.dataStr = dataStr;
		this.isCDATA = isCDATA;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public String getDataStr()
	{
		return dataStr;
	}

	public boolean isCDATA()
	{
		return isCDATA;
	}
}
