/*
 * Three sample indexes; audio and video have setters, and the data index is set only through the
 * constructor.
 */
package com.lanteza.wms.mediareader.h264;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * A position in an MP4 file: the audio, video and data sample that reading goes on from (-1: none, for the
 * data track: at its end).
 */
public class H264StreamPosition implements IMediaReaderStreamPosition
{
	private long audioSample = -1;
	private long videoSample = -1;
	private long dataSample = -1;

	/**
	 * Leaves all three at -1, which isValid rejects.
	 */
	public H264StreamPosition()
	{
	}

	public H264StreamPosition(long audioSample, long videoSample, long dataSample)
	{
		this.audioSample = audioSample;
		this.videoSample = videoSample;
		this.dataSample = dataSample;
	}

	public boolean isValid()
	{
		// One track with an index of 0 or more is enough: (-1, 0, -1) is valid and (-1, -1, -1) is
		// not.
		return audioSample >= 0 || videoSample >= 0 || dataSample >= 0;
	}

	public long getAudioSample()
	{
		return audioSample;
	}

	public void setAudioSample(long audioSample)
	{
		this.audioSample = audioSample;
	}

	public long getVideoSample()
	{
		return videoSample;
	}

	public void setVideoSample(long videoSample)
	{
		this.videoSample = videoSample;
	}

	public long getDataSample()
	{
		return dataSample;
	}
}
