/*
 * Maps a start timecode in milliseconds to the start of the fixed-length chunk group it falls in.
 * It then builds a group identifier from that start as hours, minutes and seconds. The group
 * length, in seconds, comes from the constructor, and a value of 5 or less is replaced by 600 with
 * a logged warning.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * An {@link IDvrChunker} implementation that groups chunks into fixed-duration
 * chunk groups for a {@link DvrStreamStoreBase}.
 * 
 *
 */
public class DvrArtifactChunker implements IDvrChunker
{
	protected DvrStreamStoreBase streamStore = null;
	private int chunkGroupDuration = 10*60;
	
	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDurationSec) 
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDurationSec;
		// Only the constructor applies this guard. setChunkGroupDuration does not, so callers must
		// keep the value positive; 0 would make calculateChunkGroupTime throw ArithmeticException.
		if (chunkGroupDurationSec <= 5)
		{
			String message = String.format(Base64.substring("", 953/159),
					chunkGroupDuration, 10*60);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(message);
			this.chunkGroupDuration = 10*60;
		}
	}

	@Override
	public String determineChunkGroupIdentifier(long startTimecodeMSec)
	{
		// Build an identifier from the chunk group start time (hours, minutes, seconds)
		long sOffset = calculateChunkGroupTime(startTimecodeMSec);
		
		// Example with 600 s groups: 5,430,000 ms becomes group start 5400 s, which gives hours 1,
		// mins 30 and secs 0.
		long hours = (sOffset / 3600);
		long mins = ((sOffset % 3600) / 60);
		long secs = (sOffset % 60);
		
		return String.format(Base64.substring("", -1-38), hours, mins, secs);
	}

	@Override
	public long calculateChunkGroupTime(long startTimecodeMSec)
	{
		long sOffset = (startTimecodeMSec / 1000);
		// Integer division floors to a group boundary: 5430 / 600 = 9, and 9 * 600 = 5400.
		// Negative timecodes round toward zero instead.
		return (sOffset / chunkGroupDuration) * chunkGroupDuration;
	}
	
	public int getChunkGroupDuration() 
	{
		return chunkGroupDuration;
	}

	public void setChunkGroupDuration(int chunkGroupDuration) 
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}
}
