/*
 * Defines the publish side of a live stream. The raw incoming data arrives here by packet type.
 * The receiver exposes the packets it holds, the last key frame, the codec configuration packets
 * and a set of timecode values to players and packetizers.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * Takes in the packets published to a live stream, chunk by chunk, and keeps them for the
 * stream's players. A {@link MediaStreamLiveAbstract} hands its publish side to one:
 * {@link LiveReceiver}, {@link NullLiveReceiver} or a repeater's receiver class (made by name).
 */
public interface ILiveReceiver
{
	public void init(IMediaStream stream);

	public void setMaximumLiveLatency(int maxLatency);

	public void setMaximumPacketsPerSecond(int maxPacketsPerSecond);

	public void setSrc(int src);

	/**
	 * The start, add and missing methods come in matching sets for video, data and audio; each add
	 * call hands over len bytes from offset in buf together with a separate size and timecode.
	 */
	public int getVideoMissing(int size);

	public int getDataMissing(int size);

	public int getAudioMissing(int size);

	public void startVideoPacket();

	public void startDataPacket();

	public void startAudioPacket();

	public void addVideoData(byte[] buf, int offset, int len, int size, long tc);

	public void addDataData(byte[] buf, int offset, int len, int size, long tc);

	public void addAudioData(byte[] buf, int offset, int len, int size, long tc);

	public long getMaxTimecode();

	public int getPacketCount();

	public AMFPacket getLastPacket();

	public AMFPacket getLastKeyFrame();

	public List<AMFPacket> getPlayPackets();

	public void trim();

	public void flush();

	public void shutdown();

	public void close();

	public void resetTimecodes();

	public void updateLoggingValues();

	/**
	 * The timecode getters split into last received, last sent and last flushed per type, plus
	 * overall flush, packet and offset values.
	 */
	public long getTimecodeOffset();

	public long getLastReceivedAudioTC();

	public long getLastReceivedVideoTC();

	public long getLastReceivedDataTC();

	public long getLastSentAudioTC();

	public long getLastSentVideoTC();

	public long getLastSentDataTC();

	public long getLastFlushAudioTC();

	public long getLastFlushVideoTC();

	public long getLastFlushDataTC();

	public long getLastFlushTimecode();

	public long getLastFlushRTTimecode();

	public long getLastFlushTime();

	public long getLastPacketTC();

	public long getFirstPacketTC();

	/**
	 * Codec configuration packets are added and asked for with a timecode, one pair of methods for
	 * audio and one for video.
	 */
	public AMFPacket getAudioCodecConfigPacket(long tc);

	public AMFPacket getVideoCodecConfigPacket(long tc);

	public void addAudioCodecConfigPacket(long tc, AMFPacket packet);

	public void addVideoCodecConfigPacket(long tc, AMFPacket packet);

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name);

	public int getVideoCodecId();

	public int getAudioCodecId();

	public void setVideoCodecId(int codecId);

	public void setAudioCodecId(int codecId);

	/**
	 * Takes separate audio and video flags, so readiness can be asked for either kind of media
	 * alone or both together.
	 */
	public boolean isPublishStreamReady(boolean doAudio, boolean doVideo);
}
