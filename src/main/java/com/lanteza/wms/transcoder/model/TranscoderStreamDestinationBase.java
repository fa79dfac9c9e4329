/*
 * Keeps the settings that a destination's audio, video and data tracks share. The pass-through and
 * disable checks are both derived from the single codec value. The codec, bitrate and GPU fields
 * are plain fields with no locking. The log-stop flag is guarded by the object's own monitor, so
 * the start logging and the stop logging agree on whether a stop line is due.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Base of a destination's audio, video and data settings: the codec (TranscoderStream.TRANSCODING_PASSTHROUGH
 * passes the source through, TRANSCODING_DISABLE drops the track), implementation, bitrate, GPU and
 * whether the encoder's start has been logged (so that its stop is logged too).
 */
public abstract class TranscoderStreamDestinationBase
{
	protected TranscoderStreamDestination destination = null;
	/**
	 * Defaults to pass-through, so a track with no codec set keeps the source's data.
	 * isPassThrough and isDisable can never both be true, because both compare this one value.
	 */
	protected int codec = TranscoderStream.TRANSCODING_PASSTHROUGH;
	protected int implementation = TranscoderStream.ENCODING_IMPLEMENTATION_DEFAULT;
	protected int bitrate = 0;
	protected String bitrateStr = null;
	/**
	 * Starts at -1 and stays there until setGPUID is called.
	 */
	protected int GPUID = -1;
	protected int sampleRate = 0;
	protected boolean logStop = false;

	public void init(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	public TranscoderStreamDestination getDestination()
	{
		return destination;
	}

	public boolean isPassThrough()
	{
		return codec == TranscoderStream.TRANSCODING_PASSTHROUGH;
	}

	public boolean isDisable()
	{
		return codec == TranscoderStream.TRANSCODING_DISABLE;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getImplementation()
	{
		return implementation;
	}

	public void setImplementation(int implementation)
	{
		this.implementation = implementation;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	public void setBitrateStr(String bitrateStr)
	{
		this.bitrateStr = bitrateStr;
	}

	public int getGPUID()
	{
		return GPUID;
	}

	public void setGPUID(int GPUID)
	{
		this.GPUID = GPUID;
	}

	public int getSampleRate()
	{
		return sampleRate;
	}

	public void setSampleRate(int sampleRate)
	{
		this.sampleRate = sampleRate;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	/**
	 * Marks the encoder's start as logged; true when it already was.
	 */
	public synchronized boolean getAndSetLogStop()
	{
		// The read and the write happen under one monitor. When several callers race, exactly one
		// of them gets false and logs the start.
		boolean wasLogged = logStop;
		logStop = true;
		return wasLogged;
	}
}
