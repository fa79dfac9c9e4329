/*
 * Drives playback for one stream. MediaStreamFactory builds it, hands it its parent and map
 * through init, and only then attaches it with the parent's setPlayer. As a result, during init
 * the parent does not yet return this player from getPlayer.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;

import java.io.OutputStream;

/**
 * The player behind a stream: it reads a file, a live stream or a list and writes the packets to
 * the stream's client.
 */
public interface IMediaStreamPlay
{
	/**
	 * MediaStreamFactory calls this right after creating the player with its no-argument
	 * constructor.
	 */
	public void init(IMediaStream parent, MediaStreamMap streams);

	public IMediaStream getParent();

	public void shutdown();

	public void reset(boolean flush);

	public void resetNoLookup();

	public int play(OutputStream outputStream, AMFObj amfRequest, AMFObj amfPacket, AMFObj amfData, long[] audioOffsetSeek);

	public boolean play();

	public void seek(int time);

	public void pause(int duration, long time);

	public void pauseRaw(int paused, long time);

	public void setBufferTime(int time);

	public void setName(String streamName, String absoluteStreamName, String substituteFile, String query, double start, double length, int playType);

	public void switchName(String streamName, String absoluteStreamName, String substituteFile, String query, double start, double length, int playType);

	public void stopName(String streamName, String absoluteStreamName, String substituteFile, String query, double start, double length, int playType);

	public void close();

	public void initLiveStreamRepeating(String streamName, String packetizerName);

	public void interruptPlay();

	public void startPlay();

	public void switchPlay();

	public void updateLoggingValues();

	public double length();

	public long size();
}
