/*
 * Every receiver call is a no-op or a fixed answer except byte counting. Each add call adds its
 * length to the level of its kind. The missing calls give the size minus that level, so a caller
 * that feeds a packet in parts can tell how much is left. Levels go back to zero when a packet
 * completes, and close clears them. Timecode getters answer -1 and packet getters null or an empty
 * list. Subclasses inherit the counting and the codec ids.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.ArrayList;
import java.util.List;

/**
 * A live receiver that keeps no packets: it counts the bytes of each packet as they come in (so
 * the stream knows how many are still missing) and drops them. It stands in for a repeater edge's
 * receiver until its class is set, and is the base of those receiver classes.
 */
public class NullLiveReceiver implements ILiveReceiver
{
	/**
	 * Bytes counted so far of the audio, video and data packet now arriving; after each add call a
	 * level is below its packet's size.
	 */
	protected int audioLevel = 0;
	protected int videoLevel = 0;
	protected int dataLevel = 0;

	protected int src = 0;
	/**
	 * -1 until a setter gives an id.
	 */
	protected int videoCodecId = -1;
	protected int audioCodecId = -1;

	public NullLiveReceiver()
	{
	}

	public void init(IMediaStream stream)
	{
	}

	public void setMaximumLiveLatency(int maxLatency)
	{
	}

	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond)
	{
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	/**
	 * With size 100 and 60 bytes counted this gives 40; at the start of a packet the level is 0,
	 * so the whole size is missing.
	 */
	public int getVideoMissing(int size)
	{
		return size - videoLevel;
	}

	public int getDataMissing(int size)
	{
		return size - dataLevel;
	}

	public int getAudioMissing(int size)
	{
		return size - audioLevel;
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}

	public void startAudioPacket()
	{
	}

	public void addVideoData(byte[] buf, int offset, int len, int size, long tc)
	{
		// Counts without storing anything. Once the count reaches the packet size, the packet is
		// complete and the level returns to 0 for the next one. For example, with size 100 and
		// parts of 60 and 40, the level goes 60, then 100, then resets to 0. Data and audio work
		// the same way.
		videoLevel += len;
		if (videoLevel >= size)
			videoLevel = 0;
	}

	public void addDataData(byte[] buf, int offset, int len, int size, long tc)
	{
		dataLevel += len;
		if (dataLevel >= size)
			dataLevel = 0;
	}

	public void addAudioData(byte[] buf, int offset, int len, int size, long tc)
	{
		audioLevel += len;
		if (audioLevel >= size)
			audioLevel = 0;
	}

	public long getMaxTimecode()
	{
		return -1;
	}

	public int getPacketCount()
	{
		return 0;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public List<AMFPacket> getPlayPackets()
	{
		// A fresh empty list on each call, so a caller may change it without touching any receiver
		// state.
		return new ArrayList<AMFPacket>();
	}

	public void trim()
	{
	}

	public void flush()
	{
	}

	public void shutdown()
	{
	}

	public void close()
	{
		// Clears a partly counted packet, so a stream reopened later starts its first packet at
		// level 0.
		audioLevel = 0;
		videoLevel = 0;
		dataLevel = 0;
	}

	public void resetTimecodes()
	{
	}

	public void updateLoggingValues()
	{
	}

	public long getTimecodeOffset()
	{
		return 0;
	}

	public long getLastReceivedAudioTC()
	{
		return -1;
	}

	public long getLastReceivedVideoTC()
	{
		return -1;
	}

	public long getLastReceivedDataTC()
	{
		return -1;
	}

	public long getLastSentAudioTC()
	{
		return -1;
	}

	public long getLastSentVideoTC()
	{
		return -1;
	}

	public long getLastSentDataTC()
	{
		return -1;
	}

	public long getLastFlushAudioTC()
	{
		return -1;
	}

	public long getLastFlushVideoTC()
	{
		return -1;
	}

	public long getLastFlushDataTC()
	{
		return -1;
	}

	public long getLastFlushTimecode()
	{
		return -1;
	}

	public long getLastFlushRTTimecode()
	{
		return -1;
	}

	public long getLastFlushTime()
	{
		return -1;
	}

	public long getLastPacketTC()
	{
		return -1;
	}

	public long getFirstPacketTC()
	{
		return -1;
	}

	public AMFPacket getAudioCodecConfigPacket(long tc)
	{
		return null;
	}

	public AMFPacket getVideoCodecConfigPacket(long tc)
	{
		return null;
	}

	public void addAudioCodecConfigPacket(long tc, AMFPacket packet)
	{
	}

	public void addVideoCodecConfigPacket(long tc, AMFPacket packet)
	{
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return null;
	}

	public int getVideoCodecId()
	{
		return videoCodecId;
	}

	public int getAudioCodecId()
	{
		return audioCodecId;
	}

	public void setVideoCodecId(int codecId)
	{
		this.videoCodecId = codecId;
	}

	public void setAudioCodecId(int codecId)
	{
		this.audioCodecId = codecId;
	}

	public boolean isPublishStreamReady(boolean doAudio, boolean doVideo)
	{
		return false;
	}
}
