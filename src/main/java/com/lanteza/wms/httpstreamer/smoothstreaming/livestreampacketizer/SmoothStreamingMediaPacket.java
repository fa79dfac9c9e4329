/*
 * Holds one media sample: its track type, timecode, composition offset (CTTS), frame type, and
 * payload as a fragment list. The repeater holder serializes and rebuilds exactly these fields.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

public class SmoothStreamingMediaPacket
{
	private int type = 9;
	private long timecode = 0;
	private long ctts = 0;
	private int frameType = 0;
	/**
	 * Starts as an empty list, so getSize is 0 before a payload is set. setFragmentList may also
	 * store null, which getSize treats as 0.
	 */
	private RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();

	public SmoothStreamingMediaPacket()
	{
	}

	// payload size in bytes (the sample size written to trun)
	public int getSize()
	{
		return fragmentList == null ? 0 : fragmentList.size();
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getCTTS()
	{
		return ctts;
	}

	public void setCTTS(long ctts)
	{
		this.ctts = ctts;
	}

	public int getFrameType()
	{
		return frameType;
	}

	public void setFrameType(int frameType)
	{
		this.frameType = frameType;
	}

	public RTPPacketFragmentList getFragmentList()
	{
		return fragmentList;
	}

	public void setFragmentList(RTPPacketFragmentList fragmentList)
	{
		this.fragmentList = fragmentList;
	}
}
