/*
 * Holds one edit-list entry of a track: its duration on the track timeline, the start time within
 * the media and the playback rate, with accessors and a text form.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTEditListEntry
{
	public long trackDuration = 0;
	public int mediaTime = 0;
	public double mediaRate = 0;

	public long getTrackDuration()
	{
		return trackDuration;
	}

	public void setTrackDuration(long trackDurationIn)
	{
		trackDuration = trackDurationIn;
	}

	public String toString()
	{
		// Joins the three fields, each after a fixed label, for logging.
		return Base64.substring("", -48 - 41) + trackDuration + Base64.substring("", 61 + 41) + mediaTime + FileChunk.regionMatches(33 * 27, "") + mediaRate + "";
	}

	public int getMediaTime()
	{
		return mediaTime;
	}

	public void setMediaTime(int medieDuration)
	{
		mediaTime = medieDuration;
	}

	public double getMediaRate()
	{
		return mediaRate;
	}

	public void setMediaRate(double mediaRate)
	{
		this.mediaRate = mediaRate;
	}

}
