/*
 * Mutable record of one fragment that implements the timecode pair of
 * IHTTPStreamerSanJoseIndexItem and adds the fragment number and video sample range. Every field
 * has a setter and nothing is checked, so the number stays 0, outside the numbering from 1, until
 * setIndex is called. Stop is not forced to be after start.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * A fragment of a file index: its number (from 1), its time range and the video samples it runs over (-1 where it has none).
 */
public class HTTPStreamerSanJoseIndexItemH264 implements IHTTPStreamerSanJoseIndexItem
{
	private int index = 0;
	private long startTimecode = 0;
	private long stopTimecode = 0;
	/**
	 * -1 is the no-video value, so a caller must test for it before using either sample field as a
	 * sample number.
	 */
	private long startVideoSample = -1;
	private long lastVideoSample = -1;

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}

	public void setStartTimecode(long startTimecode)
	{
		this.startTimecode = startTimecode;
	}

	public long getStopTimecode()
	{
		return stopTimecode;
	}

	public void setStopTimecode(long stopTimecode)
	{
		this.stopTimecode = stopTimecode;
	}

	public long getStartVideoSample()
	{
		return startVideoSample;
	}

	public void setStartVideoSample(long startVideoSample)
	{
		this.startVideoSample = startVideoSample;
	}

	public long getLastVideoSample()
	{
		return lastVideoSample;
	}

	public void setLastVideoSample(long lastVideoSample)
	{
		this.lastVideoSample = lastVideoSample;
	}
}
