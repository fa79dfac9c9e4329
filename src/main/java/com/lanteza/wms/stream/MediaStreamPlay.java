package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

public abstract class MediaStreamPlay implements IMediaStreamPlay
{
	protected IMediaStream	     parent      = null;

    protected MediaStreamMap streams     = null;
	
	public abstract void shutdown();

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamPlay#reset(boolean)
	 */
	public abstract void reset(boolean flush);

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamPlay#resetNoLookup()
	 */
	public abstract void resetNoLookup();

	
	/**
	 * @see com.lanteza.wms.stream.IMediaStreamPlay#init(com.lanteza.wms.stream.IMediaStream, com.lanteza.wms.stream.MediaStreamMap)
	 */
    public void init(IMediaStream parent, MediaStreamMap streams)
	{
		this.parent = parent;
		this.streams = streams;
	}
	/**
	 * @see com.lanteza.wms.stream.IMediaStreamPlay#getParent()
	 */
	public IMediaStream getParent()
	{
		return parent;
	}

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamPlay#play(java.io.OutputStream, com.lanteza.wms.amf.AMFObj, com.lanteza.wms.amf.AMFObj, com.lanteza.wms.amf.AMFObj, long[])
	 */
	public abstract int play(OutputStream outputStream, AMFObj amfRequest, AMFObj amfPacket, AMFObj amfData, long[] audioOffsetSeek);

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamPlay#play()
	 */
	public abstract boolean play();

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamPlay#seek(int)
	 */
	public abstract void seek(int time);

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamPlay#pause(int, long)
	 */
	public abstract void pause(int duration, long time);

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamPlay#pauseRaw(int, long)
	 */
	public abstract void pauseRaw(int paused, long time);

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamPlay#setBufferTime(int)
	 */
	public void setBufferTime(int time)
	{	
	}
	
	/**
	 * @see com.lanteza.wms.stream.IMediaStreamPlay#setName(java.lang.String, java.lang.String, java.lang.String, java.lang.String, double, double, int)
	 */
	public abstract void setName(String streamName, String absoluteStreamName, String substituteFile, String query, double start, double length, int playType);

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamPlay#switchName(java.lang.String, java.lang.String, java.lang.String, java.lang.String, double, double, int)
	 */
	public abstract void switchName(String streamName, String absoluteStreamName, String substituteFile, String query, double start, double length, int playType);

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamPlay#stopName(java.lang.String, java.lang.String, java.lang.String, java.lang.String, double, double, int)
	 */
	public abstract void stopName(String streamName, String absoluteStreamName, String substituteFile, String query, double start, double length, int playType);

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamPlay#close()
	 */
	public abstract void close();
	
	public void initLiveStreamRepeating(String streamName, String packetizerName)
	{
	}

	/**
	 *  Live streaming related
	 */
	
	
	/* @see com.lanteza.wms.stream.IMediaStreamPlay#interruptPlay()
	 */
	public abstract void interruptPlay();
	
	/* @see com.lanteza.wms.stream.IMediaStreamPlay#startPlay()
	 */
	public abstract void startPlay();
	
	/* @see com.lanteza.wms.stream.IMediaStreamPlay#switchPlay()
	 */
	public abstract void switchPlay();
	

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamPlay#length()
	 */
	public abstract double length();

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamPlay#size()
	 */
	public abstract long size();
	
}
