/*
 * Accumulates counts and timecodes during a single write and is cleared by reset before the next.
 */
package com.lanteza.wms.stream.file;

/**
 * What one write of a media reader did: packets written by type, the first and last timecode
 * written, the bytes written and whether the reader hit the end of its media.
 */
public class PlaylistReaderWriteResults
{
	private int audioPackets = 0;
	private int videoPackets = 0;
	private int dataPackets = 0;
	/**
	 * -1 marks both timecodes as unset until setLastTC records a packet; hitEnd and the counts
	 * start at false and zero.
	 */
	private long firstTC = -1;
	private long lastTC = -1;
	private long totalSize = 0;
	private boolean hitEnd = false;

	public PlaylistReaderWriteResults()
	{
	}

	public void reset()
	{
		audioPackets = 0;
		videoPackets = 0;
		dataPackets = 0;
		firstTC = -1;
		lastTC = -1;
		totalSize = 0;
		hitEnd = false;
	}

	public void incAudioPackets()
	{
		audioPackets++;
	}

	public void incVideoPackets()
	{
		videoPackets++;
	}

	public void incDataPackets()
	{
		dataPackets++;
	}

	public int getAudioPackets()
	{
		return audioPackets;
	}

	public int getVideoPackets()
	{
		return videoPackets;
	}

	public long getFirstTC()
	{
		return firstTC;
	}

	public long getLastTC()
	{
		return lastTC;
	}

	/**
	 * Records the timecode of a packet just written; the first one since the last reset is kept as
	 * the first timecode.
	 */
	public void setLastTC(long lastTC)
	{
		// Example: after reset, setLastTC(400) then setLastTC(440) leaves firstTC 400 and lastTC
		// 440; firstTC changes again only after the next reset.
		if (firstTC == -1)
			firstTC = lastTC;
		this.lastTC = lastTC;
	}

	public void setTotalSize(long totalSize)
	{
		// This replaces rather than adds, so the writer passes the running total.
		this.totalSize = totalSize;
	}

	public boolean isHitEnd()
	{
		return hitEnd;
	}

	public void setHitEnd(boolean hitEnd)
	{
		this.hitEnd = hitEnd;
	}
}
