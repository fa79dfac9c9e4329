/*
 * Holds a DVR playlist range: a start, an end and the time scale they are in, defaulting to DVR
 * time with both bounds at 0. An end of 0 or less means the range is open-ended, and an open-ended
 * request is treated as live.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * The DvrPlaylistRequest is used to represent a request
 * for a DVR playlist.
 */
public class DvrPlaylistRequest
{
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = 0;
	private long playlistEnd = 0;

	public DvrPlaylistRequest()
	{
	}

	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public void setPlaylistStart(long playlistStart)
	{
		this.playlistStart = playlistStart;
	}

	public long getPlaylistStart()
	{
		return this.playlistStart;
	}

	public void setPlaylistEnd(long playlistEnd)
	{
		this.playlistEnd = playlistEnd;
	}

	public long getPlaylistEnd()
	{
		return this.playlistEnd;
	}

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return this.timeScale;
	}

	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}

	public boolean hasSpecifiedEnd()
	{
		// Only a positive end makes a recorded range, so a negative end is treated like 0.
		return (this.playlistEnd > 0);
	}
	
	@Override
	public String toString()
	{
		// Formats the live or recorded state, the time scale, the start, and either the end or a
		// placeholder when no end is set.
		return String.format(FileChunk.regionMatches(79 - 77, ""), 
				(isLiveRequest()) ? Base64.substring("", 9 * 39) : FileChunk.regionMatches(365 / 84, ""), this.timeScale,
				this.playlistStart, (hasSpecifiedEnd()) ? "" + this.playlistEnd : Base64.substring("", 55 - 36));
	}

}
