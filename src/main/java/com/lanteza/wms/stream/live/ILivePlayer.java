/*
 * Defines the calls a live stream's player side makes on its player: set-up with init, sending
 * with play, position and buffer control, name changes, and shutdown and close. Implementations
 * decide what each call does; NullLivePlayer answers every one with nothing.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.io.OutputStream;

/**
 * Sends the packets of a live stream to one player stream. A {@link MediaStreamLivePlayAbstract}
 * hands its play calls to one; {@link LivePlayer} plays published streams, a repeater's player
 * class (made by name) plays what a live stream packetizer holds.
 */
public interface ILivePlayer
{
	public void init(IMediaStream stream, MediaStreamMap streamMap);

	/**
	 * The two int-returning play methods write to the given OutputStream and take a long array
	 * through which an implementation can pass back a byte count; one names the source stream, the
	 * other does not.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] bytesSent);

	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long[] bytesSent);

	public boolean play(IMediaStream stream);

	public boolean play();

	public void close();

	public void resetNoLookup();

	public void reset(boolean reset);

	public void interruptPlay();

	public void startPlay();

	public void seek(int offset);

	public void pause(int pause, long timeMS);

	public void pauseRaw(int pause, long timeMS);

	public void setBufferTime(int bufferTime);

	public void shutdown();

	public void setName(String name, String streamName, String toStreamName, String outStreamName, double start, double len, int type);

	public void switchName(String name, String streamName, String toStreamName, String outStreamName, double start, double len, int type);

	public void stopName(String name, String streamName, String toStreamName, String outStreamName, double start, double len, int type);

	public void switchPlay();

	public void updateLoggingValues();

	public double length();

	public long size();
}
