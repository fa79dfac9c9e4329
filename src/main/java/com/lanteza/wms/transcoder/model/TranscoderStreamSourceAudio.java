/*
 * Holds the source audio's back reference and a log-stop flag that is read and written under this
 * object's monitor. toString returns a fixed label.
 */
package com.lanteza.wms.transcoder.model;

/**
 * The source's audio decoding settings.
 */
public class TranscoderStreamSourceAudio
{
	private TranscoderStreamSource source = null;
	private boolean logStop = false;

	public void init(TranscoderStreamSource source)
	{
		this.source = source;
	}

	public synchronized boolean isLogStop()
	{
		return logStop;
	}

	public synchronized void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}

	public String toString()
	{
		return "{audio}";
	}
}
