/*
 * Play handler for HTTP streaming that accepts every call in the MediaStreamPlay contract without
 * doing any playback. The control methods (reset, seek, pause, set/switch/stop name, start,
 * switch, interrupt, close) have empty bodies. Both public play forms report failure or nothing
 * sent (false, 0), length and size report 0, and the timecode and video-filter getters report -1.
 * Only init does real work, storing the parent stream and stream map through the base class so
 * getParent returns them; setBufferTime passes its value to the base, whose body is empty.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

public class MediaStreamHTTPStreamerPlay extends MediaStreamPlay
{
	/**
	 *	Constructor
	 */
	public MediaStreamHTTPStreamerPlay()
	{
		super();
	}
	
    /**
     * Adds nothing to the base init; the parent and stream map it stores are the only state this
     * class holds.
     */
    public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);	
	}

	public void shutdown()
	{
	}

	/**
	 * @see com.lanteza.wms.stream.MediaStreamPlay#reset(boolean)
	 */
	public void reset(boolean flush)
	{
	}

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamPlay#resetNoLookup()
	 */
	public void resetNoLookup()
	{
	}

	
	/**
	 * Protected overload that takes an explicit stream and is not part of the base contract; like
	 * the public form it returns 0 and writes nothing to outputStream.
	 */
	protected int play(IMediaStream stream, OutputStream outputStream, AMFObj amfRequest, AMFObj amfPacket, AMFObj amfData, long[] audioOffsetSeek)
	{
		return 0;
	}

	/**
	 * @see com.lanteza.wms.stream.MediaStreamPlay#play(java.io.OutputStream, com.lanteza.wms.amf.AMFObj, com.lanteza.wms.amf.AMFObj, com.lanteza.wms.amf.AMFObj, long[])
	 */
	public int play(OutputStream outputStream, AMFObj amfRequest, AMFObj amfPacket, AMFObj amfData, long[] audioOffsetSeek)
	{
		return 0;
	}
	
	/**
	 * Protected overload with an explicit stream; it returns false, the same as the public play().
	 */
	protected boolean play(IMediaStream stream)
	{
		return false;
	}

	/* @see com.lanteza.wms.stream.IMediaStreamPlay#play()
	 */
	public boolean play()
	{
		return false;
	}

	/* @see com.lanteza.wms.stream.IMediaStreamPlay#seek(int)
	 */
	public void seek(int time)
	{
	}

	/* @see com.lanteza.wms.stream.IMediaStreamPlay#pause(int, long)
	 */
	public void pause(int duration, long time)
	{
	}

	/* @see com.lanteza.wms.stream.IMediaStreamPlay#pauseRaw(int, long)
	 */
	public void pauseRaw(int paused, long time)
	{
	}

	/* @see com.lanteza.wms.stream.IMediaStreamPlay#setBufferTime(int)
	 */
	public void setBufferTime(int time)
	{
		super.setBufferTime(time);
	}

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamPlay#close()
	 */	
	public void close()
	{
	}

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamPlay#stopName(java.lang.String, java.lang.String, java.lang.String, java.lang.String, double, double, int)
	 */	
	public void stopName(String streamName, String absoluteStreamName, String substituteFile, String query, double start, double length, int playType)
	{
	}

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamPlay#switchName(java.lang.String, java.lang.String, java.lang.String, java.lang.String, double, double, int)
	 */	
	public void switchName(String streamName, String absoluteStreamName, String substituteFile, String query, double start, double length, int playType)
	{
	}

	/**
	 * @see com.lanteza.wms.stream.IMediaStreamPlay#setName(java.lang.String, java.lang.String, java.lang.String, java.lang.String, double, double, int)
	 */	
	public void setName(String streamName, String absoluteStreamName, String substituteFile, String query, double start, double length, int playType)
	{
	}

	/**
	 *  Live streaming related
	 */
	
	
	/* @see com.lanteza.wms.stream.IMediaStreamPlay#interruptPlay()
	 */
	public void interruptPlay()
	{
	}
	
	/* @see com.lanteza.wms.stream.IMediaStreamPlay#startPlay()
	 */
	public void startPlay()
	{
	}

	/* @see com.lanteza.wms.stream.IMediaStreamPlay#switchPlay()
	 */
	public void switchPlay()
	{
	}

	/**
	 * Has no counterpart in MediaStreamPlay; the body is empty, so nothing is updated.
	 */
	public void updateLoggingValues()
	{
	}
	
	/**
	 * @see com.lanteza.wms.stream.IMediaStreamPlay#length()
	 */
	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}
	
	/**
	 * This getter and the three that follow, plus getLastVideoFilter, return -1, whereas length
	 * and size return 0.
	 */
	public long getLastTimecodeOffset()
	{
		return -1;
	}
	
	public long getLastSentVideoTC()
	{
		return -1;
	}
	
	public long getLastSentAudioTC()
	{
		return -1;
	}
	
	public long getLastSentDataTC()
	{
		return -1;
	}
	
	public int getLastVideoFilter()
	{
		return -1;
	}
}
