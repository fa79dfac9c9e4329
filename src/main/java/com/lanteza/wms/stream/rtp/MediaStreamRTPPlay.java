/*
 * Overrides the player calls so that all real work goes to one RTPPlayer. Play, reset, switch,
 * close and shutdown calls only reset that player, while the name, pause and interrupt calls do
 * nothing. play with an output stream sends what the player finds due. Length and size come from
 * the RTP stream's media reader, which live streams lack.
 */
package com.lanteza.wms.stream.rtp;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.OutputStream;

/**
 * The player of the streams that RTSP/RTP clients play. The RTP stream drives it from its idle
 * loop; the packets go out through the RTP tracks' packetizers by its {@link RTPPlayer}.
 */
public class MediaStreamRTPPlay extends MediaStreamPlay
{
	protected RTPPlayer player = new RTPPlayer(this);

	public RTPPlayer getInternalPlayer()
	{
		return player;
	}

	public void setRTPTargetAudioPacketSeq(long seq)
	{
		// Narrowed to int; the player falls back on this number when its track has no packet
		// count.
		player.setTargetAudioSeq((int)seq);
	}

	public void setRTPTargetVideoPacketSeq(long seq)
	{
		player.setTargetVideoSeq((int)seq);
	}

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);
	}

	public int play(OutputStream outputStream, AMFObj amfRequest, AMFObj amfPacket, AMFObj amfData, long[] audioOffsetSeek)
	{
		// Nothing is sent while the parent stream is not playing, and 0 is returned as the byte
		// count.
		if (parent == null || !parent.isPlaying())
			return 0;
		return player.play(outputStream);
	}

	public boolean play()
	{
		return parent != null && parent.isOpen();
	}

	public void reset(boolean flush)
	{
		player.reset();
	}

	public void resetNoLookup()
	{
		player.reset();
	}

	public void startPlay()
	{
		player.reset();
	}

	public void switchPlay()
	{
		player.reset();
	}

	public void interruptPlay()
	{
	}

	public void seek(int time)
	{
		// The time becomes the new timecode and pacing restarts from now, so seek(60000) resumes
		// sending from 60000 ms.
		player.resetVODThrottling(time);
	}

	public void pause(int duration, long time)
	{
	}

	public void pauseRaw(int paused, long time)
	{
	}

	public void setName(String streamName, String absoluteStreamName, String substituteFile, String query, double start, double length, int playType)
	{
	}

	public void switchName(String streamName, String absoluteStreamName, String substituteFile, String query, double start, double length, int playType)
	{
	}

	public void stopName(String streamName, String absoluteStreamName, String substituteFile, String query, double start, double length, int playType)
	{
	}

	public void close()
	{
		player.reset();
	}

	public void shutdown()
	{
		player.reset();
	}

	public void updateLoggingValues()
	{
	}

	protected IMediaReader getMediaReader()
	{
		RTPStream rtpStream = parent == null ? null : parent.getRTPStream();
		// Live RTP streams give no reader, so their length and size are 0.
		return (rtpStream == null || rtpStream.isLive()) ? null : rtpStream.getMediaReader();
	}

	public double length()
	{
		IMediaReader reader = getMediaReader();
		// Milliseconds to seconds: 90500 gives 90.5.
		return reader == null ? 0.0 : reader.getDuration() / 1000.0;
	}

	public long size()
	{
		IMediaReader reader = getMediaReader();
		return reader == null ? 0 : reader.getLength();
	}
}
