/*
 * Public-field record of a fragment being assembled: its frames in order, size and duration, and
 * the media and PlayReady data gathered for it.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingPendingFragment
{
	public long fragmentId = 0;
	/**
	 * -1 marks that no start time is set yet.
	 */
	public long startTime = -1;
	public long duration = 0;
	public long size = 0;
	public List<SmoothStreamingMediaPacket> frames = new ArrayList<SmoothStreamingMediaPacket>();
	public SmoothStreamingMediaInfoAudio mediaInfoAudio = null;
	public SmoothStreamingMediaInfoVideo mediaInfoVideo = null;
	public PlayReadySampleData playReadySampleData = null;

	public SmoothStreamingPendingFragment()
	{
	}
}
