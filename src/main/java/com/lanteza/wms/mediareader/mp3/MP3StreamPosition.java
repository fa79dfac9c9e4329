/*
 * Pairs a file offset with a sample count; a negative offset marks the position invalid.
 */
package com.lanteza.wms.mediareader.mp3;

import com.lanteza.wms.stream.IMediaReaderStreamPosition;

/**
 * A position in an MP3 file: the file offset of a frame and the number of audio samples before it.
 */
public class MP3StreamPosition implements IMediaReaderStreamPosition
{
	private long filePos = -1;
	private long sample = 0;

	/**
	 * Gives an invalid position (offset -1, sample 0).
	 */
	public MP3StreamPosition()
	{
	}

	public MP3StreamPosition(long filePos, long sample)
	{
		this.filePos = filePos;
		this.sample = sample;
	}

	public boolean isValid()
	{
		return filePos >= 0;
	}

	public long getFilePos()
	{
		return filePos;
	}

	public void setFilePos(long filePos)
	{
		this.filePos = filePos;
	}

	public long getSample()
	{
		return sample;
	}

	public void setSample(long sample)
	{
		this.sample = sample;
	}
}
