/*
 * Mutable holder for one built fragment. Timecodes, duration and audio or video media info are set
 * through setters and start as 0 or null. The fragment list is created with the object and has no
 * setter, so getFragmentList is never null and callers append to it in place.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

public class SmoothStreamingFragment
{
	private long startTimecode = 0;
	private long stopTimecode = 0;
	/**
	 * Stored apart from start and stop. Nothing here keeps duration equal to stopTimecode minus
	 * startTimecode.
	 */
	private long duration = 0;
	/**
	 * Either media info may stay null, so readers check before use.
	 */
	private SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	private SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	private RTPPacketFragmentList fragmentList = new RTPPacketFragmentList();

	public SmoothStreamingFragment()
	{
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

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	// fragment header (moof and mdat header) followed by the sample data
	public RTPPacketFragmentList getFragmentList()
	{
		return fragmentList;
	}
}
