/*
 * Forwards every player-side call of a live stream to the ILivePlayer held in player, adding no
 * logic of its own except in init and setBufferTime.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * The player side of a stream that plays a live stream: every call goes to its live player, which
 * the concrete class sets before {@link #init(IMediaStream, MediaStreamMap)} runs.
 */
public abstract class MediaStreamLivePlayAbstract extends MediaStreamPlay
{
	/**
	 * Apart from init, every method dereferences player without a check, so it must be set before
	 * any of them runs.
	 */
	protected ILivePlayer player = null;

	public MediaStreamLivePlayAbstract()
	{
		super();
	}

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// The base class is initialized first; the player then gets the parent stream and stream
		// map rather than this object.
		super.init(parent, streams);
		// The null check lets init finish even with no player set; a player assigned later does
		// not get this init call.
		if (player != null)
			player.init(parent, streams);
	}

	public void shutdown()
	{
		// Goes only to the player; the base class's shutdown is not called.
		player.shutdown();
	}

	public void reset(boolean flush)
	{
		player.reset(flush);
	}

	public void resetNoLookup()
	{
		player.resetNoLookup();
	}

	public int play(IMediaStream stream, OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] bytesSent)
	{
		return player.play(stream, outputStream, audioObj, videoObj, dataObj, bytesSent);
	}

	public int play(OutputStream outputStream, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] bytesSent)
	{
		return player.play(outputStream, audioObj, videoObj, dataObj, bytesSent);
	}

	public boolean play(IMediaStream stream)
	{
		return player.play(stream);
	}

	public boolean play()
	{
		return player.play();
	}

	public void seek(int time)
	{
		player.seek(time);
	}

	public void pause(int duration, long time)
	{
		player.pause(duration, time);
	}

	public void pauseRaw(int paused, long time)
	{
		player.pauseRaw(paused, time);
	}

	public void setBufferTime(int time)
	{
		// The base class records the buffer time first, then the player gets the same value.
		super.setBufferTime(time);
		player.setBufferTime(time);
	}

	public void setName(String streamName, String absoluteStreamName, String substituteFile, String query, double start, double length, int playType)
	{
		// Name, switch and stop calls pass their seven arguments through in the same order; the
		// player's parameter names differ but the positions match.
		player.setName(streamName, absoluteStreamName, substituteFile, query, start, length, playType);
	}

	public void switchName(String streamName, String absoluteStreamName, String substituteFile, String query, double start, double length, int playType)
	{
		player.switchName(streamName, absoluteStreamName, substituteFile, query, start, length, playType);
	}

	public void stopName(String streamName, String absoluteStreamName, String substituteFile, String query, double start, double length, int playType)
	{
		player.stopName(streamName, absoluteStreamName, substituteFile, query, start, length, playType);
	}

	public void close()
	{
		player.close();
	}

	public void interruptPlay()
	{
		player.interruptPlay();
	}

	public void startPlay()
	{
		player.startPlay();
	}

	public void switchPlay()
	{
		player.switchPlay();
	}

	public void updateLoggingValues()
	{
		player.updateLoggingValues();
	}

	public double length()
	{
		return player.length();
	}

	public long size()
	{
		return player.size();
	}
}
