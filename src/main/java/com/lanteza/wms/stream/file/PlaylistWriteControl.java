/*
 * Holds the per-write limits a reader checks before sending each packet, plus a chunk size that
 * lasts across writes.
 */
package com.lanteza.wms.stream.file;

/**
 * What a media reader may write in one call: the timecode to stop at, the video frame types to let
 * through, whether audio is dropped, and the chunk size of the connection it writes to.
 */
public class PlaylistWriteControl
{
	public static final int DEFAULT_CHUNKSIZE = 128;

	/**
	 * Starts at DEFAULT_CHUNKSIZE, and reset never touches it, so only setChunkSize changes it.
	 */
	private int chunkSize = DEFAULT_CHUNKSIZE;
	private long maxTC = 0;
	/**
	 * The default 7 has bits 0 to 2 set; reset restores it, along with maxTC 0 and both audio
	 * flags false.
	 */
	private int videoFilter = 7;
	private boolean audioFilter = false;
	private boolean skipAudio = false;

	public PlaylistWriteControl()
	{
	}

	/**
	 * Clears the limits of the last write; the chunk size stays.
	 */
	public void reset()
	{
		maxTC = 0;
		videoFilter = 7;
		audioFilter = false;
		skipAudio = false;
	}

	/**
	 * Whether a video frame whose FLV first byte is given passes the filter: bit 0 lets key frames
	 * through, bit 1 inter frames, bit 2 disposable inter frames (7 lets every frame through).
	 */
	public boolean testVideoFrame(int firstByte)
	{
		if (videoFilter == 7)
			return true;
		// The frame type is the high nibble: 0x27 gives 2, which needs bit 1, so a filter of 1
		// (key frames only) rejects it while 3 accepts it.
		int frameType = (firstByte & 0xF0) >> 4;
		// Types outside 1 to 3 never pass unless the filter is exactly 7.
		if (frameType < 1 || frameType > 3)
			return false;
		return (videoFilter & (1 << (frameType - 1))) != 0;
	}

	public int getChunkSize()
	{
		return chunkSize;
	}

	public void setChunkSize(int chunkSize)
	{
		this.chunkSize = chunkSize;
	}

	public long getMaxTC()
	{
		return maxTC;
	}

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}

	public int getVideoFilter()
	{
		return videoFilter;
	}

	public void setVideoFilter(int videoFilter)
	{
		this.videoFilter = videoFilter;
	}

	public boolean isAudioFilter()
	{
		return audioFilter;
	}

	public void setAudioFilter(boolean audioFilter)
	{
		this.audioFilter = audioFilter;
	}

	public boolean isSkipAudio()
	{
		return skipAudio;
	}

	public void setSkipAudio(boolean skipAudio)
	{
		this.skipAudio = skipAudio;
	}
}
