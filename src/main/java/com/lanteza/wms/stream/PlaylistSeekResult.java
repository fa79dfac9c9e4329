/*
 * Carries the outcome of a seek from a media reader back to its caller. The constructor fills
 * every timecode with the requested one. setResults records the main position, timecode, type and
 * code. The video key-frame position and timecode are set separately.
 */
package com.lanteza.wms.stream;

/**
 * What a media reader's seek found: the position to read from and its timecode, and, where the
 * file has video, the position and timecode of the key frame to start from.
 */
public class PlaylistSeekResult
{
	private long searchTimecode = 0;
	private long resultTimecode = 0;
	private long resultVideoTimecode = 0;
	private IMediaReaderStreamPosition streamPos = null;
	private IMediaReaderStreamPosition videoStreamPos = null;
	private int resultType = 0;
	private int resultCode = 0;

	public PlaylistSeekResult(long searchTimecode)
	{
		// All three timecodes start at the requested one, so a result nobody fills in reports the
		// requested time rather than zero.
		this.searchTimecode = searchTimecode;
		this.resultTimecode = searchTimecode;
		this.resultVideoTimecode = searchTimecode;
	}

	public void setResults(IMediaReaderStreamPosition streamPos, long resultTimecode, int resultType, int resultCode)
	{
		// Neither the video position nor the video timecode is changed here; a caller with video
		// sets them through their own setters.
		this.streamPos = streamPos;
		this.resultTimecode = resultTimecode;
		this.resultType = resultType;
		this.resultCode = resultCode;
	}

	public void setSearchTimecode(long searchTimecode)
	{
		this.searchTimecode = searchTimecode;
	}

	public long getResultTimecode()
	{
		return resultTimecode;
	}

	public void setResultTimecode(long resultTimecode)
	{
		this.resultTimecode = resultTimecode;
	}

	public long getResultVideoTimecode()
	{
		return resultVideoTimecode;
	}

	public void setResultVideoTimecode(long resultVideoTimecode)
	{
		this.resultVideoTimecode = resultVideoTimecode;
	}

	public IMediaReaderStreamPosition getStreamPos()
	{
		return streamPos;
	}

	public IMediaReaderStreamPosition getVideoStreamPos()
	{
		return videoStreamPos;
	}

	public void setVideoStreamPos(IMediaReaderStreamPosition videoStreamPos)
	{
		this.videoStreamPos = videoStreamPos;
	}
}
