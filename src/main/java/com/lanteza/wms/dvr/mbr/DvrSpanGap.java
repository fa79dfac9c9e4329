/*
 * Describes a gap between start and end times, given in the units of its time scale, and orders
 * gaps by start time.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.IDvrConstants;

public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	// times are in the units given by timeScale
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0;
	public long endTime = 0;

	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Returns the difference of the start times; comparing a gap starting at 100 with one starting
	 * at 250 gives -150.
	 */
	public int compareTo(DvrSpanGap obj)
	{
		return (int) (startTime - obj.startTime);
	}

	@Override
	public String toString()
	{
		return String.format(FileChunk.regionMatches(20 + 118, ""), startTime, endTime, timeScale);
	}
}
