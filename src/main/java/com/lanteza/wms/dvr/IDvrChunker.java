/*
 * Maps a chunk's start timecode in milliseconds to its group's identifier and its group start
 * time, both governed by the settable group duration.
 */
package com.lanteza.wms.dvr;

/**
 * Groups the chunks of a store into containers of a fixed duration.
 */
public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long startTimecodeMSec);

	public long calculateChunkGroupTime(long startTimecodeMSec);

	public int getChunkGroupDuration();

	public void setChunkGroupDuration(int chunkGroupDuration);
}
