/*
 * Holds the video encode state of one rendition in a transcoder session. Every accessor except the
 * name and lock ones is guarded by a single monitor object. setLock replaces that monitor without
 * taking it, so any swap belongs before the object is shared between threads.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * One video rendition of a transcoder session: its encoder size and rate once set up, its codec
 * info, and the frame skipping that the behind filter and the rendition's settings ask for.
 */
public class TranscoderSessionVideoEncode
{
	private String name = null;
	/**
	 * Monitor for all the state below. getLock lets a caller hold it across several getter and
	 * setter calls so that related fields change together.
	 */
	private Object lock = new Object();
	private boolean setup = false;
	private MediaCodecInfoVideo codecInfo = null;

	private int encoderWidth = 0;
	private int encoderHeight = 0;
	private double encoderFrameRate = 0.0;

	/**
	 * This class only stores skipFrameCount and framesSkipped and never advances either one
	 * itself. A caller that reads one and updates the other must hold getLock across both steps.
	 */
	private int skipFrameCount = 0;
	private int framesSkipped = 0;
	private boolean keyFramesOnly = false;

	public TranscoderSessionVideoEncode(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * isSetup and the field setters take the same lock. A reader that holds getLock therefore sees
	 * the setup flag and the encoder values as one consistent set.
	 */
	public boolean isSetup()
	{
		synchronized(lock)
		{
			return setup;
		}
	}

	public void setSetup(boolean setup)
	{
		synchronized(lock)
		{
			this.setup = setup;
		}
	}

	public MediaCodecInfoVideo getCodecInfo()
	{
		synchronized(lock)
		{
			return codecInfo;
		}
	}

	public void setCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		synchronized(lock)
		{
			this.codecInfo = codecInfo;
		}
	}

	public void setEncoderWidth(int encoderWidth)
	{
		synchronized(lock)
		{
			this.encoderWidth = encoderWidth;
		}
	}

	public void setEncoderHeight(int encoderHeight)
	{
		synchronized(lock)
		{
			this.encoderHeight = encoderHeight;
		}
	}

	public void setEncoderFrameRate(double encoderFrameRate)
	{
		synchronized(lock)
		{
			this.encoderFrameRate = encoderFrameRate;
		}
	}

	public int getSkipFrameCount()
	{
		synchronized(lock)
		{
			return skipFrameCount;
		}
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		synchronized(lock)
		{
			this.skipFrameCount = skipFrameCount;
		}
	}

	public int getFramesSkipped()
	{
		synchronized(lock)
		{
			return framesSkipped;
		}
	}

	public void setFramesSkipped(int framesSkipped)
	{
		synchronized(lock)
		{
			this.framesSkipped = framesSkipped;
		}
	}

	public boolean isKeyFramesOnly()
	{
		synchronized(lock)
		{
			return keyFramesOnly;
		}
	}
}
