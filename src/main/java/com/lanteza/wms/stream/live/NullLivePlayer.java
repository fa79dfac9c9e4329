/*
 * Answers every ILivePlayer call without doing anything. Void methods return at once, the play
 * methods report nothing sent, and the size queries report zero.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * A live player that sends nothing: the player of a repeater origin stream until its configured
 * player class takes over, and the base of those player classes, which override what they need.
 */
public class NullLivePlayer implements ILivePlayer
{
	public NullLivePlayer()
	{
	}

	/**
	 * Keeps neither the stream nor the map, so a subclass that needs them must override init and
	 * store them.
	 */
	public void init(IMediaStream stream, MediaStreamMap streamMap)
	{
	}

	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] bytesSent)
	{
		// Zero is returned and bytesSent is left untouched.
		return 0;
	}

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] bytesSent)
	{
		return 0;
	}

	public boolean play(IMediaStream stream)
	{
		// Both boolean play methods return false whatever stream is given.
		return false;
	}

	public boolean play()
	{
		return false;
	}

	public void close()
	{
	}

	public void resetNoLookup()
	{
	}

	public void reset(boolean reset)
	{
	}

	public void interruptPlay()
	{
	}

	public void startPlay()
	{
	}

	public void seek(int offset)
	{
	}

	public void pause(int pause, long timeMS)
	{
	}

	public void pauseRaw(int pause, long timeMS)
	{
	}

	public void setBufferTime(int bufferTime)
	{
	}

	/**
	 * shutdown and close have no resources to release here.
	 */
	public void shutdown()
	{
	}

	public void setName(String name, String streamName, String toStreamName, String outStreamName, double start, double len, int type)
	{
	}

	public void switchName(String name, String streamName, String toStreamName, String outStreamName, double start, double len, int type)
	{
	}

	public void stopName(String name, String streamName, String toStreamName, String outStreamName, double start, double len, int type)
	{
	}

	public void switchPlay()
	{
	}

	public void updateLoggingValues()
	{
	}

	public double length()
	{
		// length and size both report zero, as for a stream with no content.
		return 0;
	}

	public long size()
	{
		return 0;
	}
}
