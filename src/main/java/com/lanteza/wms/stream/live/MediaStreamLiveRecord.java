/*
 * Combines recording with live delivery. Each incoming packet is handled first by the
 * MediaStreamRecord parent and then by a LiveReceiver owned by this stream. The receiver is
 * created with the object, and init binds it, sets its latency and packet-rate limits and source
 * uid, and registers it as the metadata provider. A property decides whether data packets are
 * recorded, but they reach the receiver either way. The receiver answers the timecode, packet and
 * codec queries, while trim and resetTimecodes act on both the recording and the receiver.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.record.MediaStreamRecord;

import java.util.List;

public class MediaStreamLiveRecord extends MediaStreamRecord implements IMediaStreamTimecodeControl
{
	/**
	 * The receiver is created at construction, unlike in the abstract live stream where a subclass
	 * must assign it, so init can use it straight away.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();
	/**
	 * This is true by default. Init replaces it with a stream property value and passes the
	 * current value as the default.
	 */
	protected boolean recordDataPackets = true;
	
	public MediaStreamLiveRecord()
	{
		super();
	}
	
	@Override
	public void init(MediaStreamMap mediaStreamMap, int uid, WMSProperties properties)
	{
		super.init(mediaStreamMap, uid, properties);
		
		liveReceiver.init(this);
		
		// The latency limit property key comes from Base64.substring with 8000 as the default. The
		// packet-rate limit below uses 200.
		int maxLatency = getProperties().getPropertyInt(Base64.substring("", 98 + 72), 8000);
		liveReceiver.setMaximumLiveLatency(maxLatency);

		int maxPacketsPerSecond = getProperties().getPropertyInt(Base64.substring("", 47 * 25), 200);
		liveReceiver.setMaximumPacketsPerSecond(maxPacketsPerSecond);

		liveReceiver.setSrc(uid);
		
		// The receiver also acts as the metadata provider for the recording.
		setMetaDataProvider(liveReceiver);
		
		// This is read last, after the receiver is configured, and its key is built by
		// FileChunk.regionMatches.
		recordDataPackets = getProperties().getPropertyBoolean(FileChunk.regionMatches(182 / 43, ""), recordDataPackets);
	}
	
	@Override
	public void addVideoData(byte[] buf, int sizeelta, int packetElapsedTime)
	{
		// The recording parent sees the packet before the receiver, and both get the same buffer,
		// size and elapsed time. The receiver also gets the current videoSize and videoTC.
		super.addVideoData(buf, sizeelta, packetElapsedTime);
		liveReceiver.addVideoData(buf, sizeelta, packetElapsedTime, videoSize, videoTC);
	}

	@Override
	public void addDataData(byte[] buf, int sizeelta, int packetElapsedTime)
	{
		// data packets are only recorded when enabled, but always passed to the live receiver
		if (recordDataPackets)
			super.addDataData(buf, sizeelta, packetElapsedTime);
		liveReceiver.addDataData(buf, sizeelta, packetElapsedTime, dataSize, dataTC);
	}

	@Override
	public void addAudioData(byte[] buf, int sizeelta, int packetElapsedTime)
	{
		super.addAudioData(buf, sizeelta, packetElapsedTime);
		// This uses the same order as video: recording first, then the receiver with audioSize and
		// audioTC.
		liveReceiver.addAudioData(buf, sizeelta, packetElapsedTime, audioSize, audioTC);
	}
	
	public long getMaxTimecode()
	{
		// Playback queries are answered by the receiver alone, not by the recording parent.
		return liveReceiver.getMaxTimecode();
	}

	public int getPacketCount()
	{
		return liveReceiver.getPacketCount();
	}

	public AMFPacket getLastPacket()
	{
		return liveReceiver.getLastPacket();
	}
	
	public AMFPacket getLastKeyFrame()
	{
		return liveReceiver.getLastKeyFrame();
	}

	public List<AMFPacket> getPlayPackets()
	{
		return liveReceiver.getPlayPackets();
	}

	@Override
	public void shutdown()
	{
		// The receiver is shut down before the parent, as in the abstract live stream.
		liveReceiver.shutdown();

		super.shutdown();
	}

	@Override
	public void close()
	{
		// Here the parent closes first and the receiver after it, the reverse of the order used in
		// shutdown.
		super.close();
		liveReceiver.close();		
	}

	@Override
	public void trim()
	{
		// Both the recording and the receiver are trimmed, with the parent first.
		super.trim();
		liveReceiver.trim();
	}

	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		// As in the abstract live stream, receiver logging is refreshed only outside play mode.
		if (!isPlay())
			liveReceiver.updateLoggingValues();
	}

	public long getTimecodeOffset() 
	{
		return liveReceiver.getTimecodeOffset();
	}

	public long getLastReceivedAudioTC() 
	{
		return liveReceiver.getLastReceivedAudioTC();
	}

	public long getLastReceivedVideoTC() 
	{
		return liveReceiver.getLastReceivedVideoTC();
	}

	public long getLastReceivedDataTC() 
	{
		return liveReceiver.getLastReceivedDataTC();
	}

	public long getLastSentAudioTC() 
	{
		return liveReceiver.getLastSentAudioTC();
	}

	public long getLastSentVideoTC() 
	{
		return liveReceiver.getLastSentVideoTC();
	}

	public long getLastSentDataTC() 
	{
		return liveReceiver.getLastSentDataTC();
	}

	
	public long getLastFlushAudioTC() 
	{
		return liveReceiver.getLastFlushAudioTC();
	}

	public long getLastFlushVideoTC() 
	{
		return liveReceiver.getLastFlushVideoTC();
	}

	public long getLastFlushDataTC() 
	{
		return liveReceiver.getLastFlushDataTC();
	}

	public long getLastFlushTimecode() 
	{
		return liveReceiver.getLastFlushTimecode();
	}

	public long getLastFlushRTTimecode() 
	{
		return liveReceiver.getLastFlushRTTimecode();
	}
	
	public long getLastFlushTime() 
	{
		return liveReceiver.getLastFlushTime();
	}

	
	public long getLastPacketTC() 
	{
		return liveReceiver.getLastPacketTC();
	}

	public long getFirstPacketTC() 
	{
		return liveReceiver.getFirstPacketTC();
	}
	
	public void resetTimecodes()
	{
		// Resetting timecodes also resets the recording through resetRecord, before the receiver's
		// timecodes are reset.
		super.resetRecord();
		liveReceiver.resetTimecodes();
	}	
	
	public AMFPacket getAudioCodecConfigPacket(long tc)
	{
		return liveReceiver.getAudioCodecConfigPacket(tc);
	}

	public AMFPacket getVideoCodecConfigPacket(long tc)
	{
		return liveReceiver.getVideoCodecConfigPacket(tc);
	}

	public void addAudioCodecConfigPacket(long tc,AMFPacket packet)
	{
		liveReceiver.addAudioCodecConfigPacket(tc,packet);
	}

	public void addVideoCodecConfigPacket(long tc,AMFPacket packet)
	{
		liveReceiver.addVideoCodecConfigPacket(tc,packet);
	}

	/**
	 * flush and the start*Packet calls go only to the receiver, and the recording parent is not
	 * called.
	 */
	public void flush()
	{
		liveReceiver.flush();
	}

	public void startAudioPacket()
	{
		liveReceiver.startAudioPacket();
	}

	public void startVideoPacket()
	{
		liveReceiver.startVideoPacket();
	}

	public void startDataPacket()
	{
		liveReceiver.startDataPacket();
	}
	
	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return liveReceiver.getLiveStreamPacketizer(name);
	}
	
	/**
	 * The publish codec ids map to the receiver's getVideoCodecId/getAudioCodecId and the matching
	 * setters.
	 */
	public int getPublishVideoCodecId()
	{
		return liveReceiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int value)
	{
		liveReceiver.setVideoCodecId(value);
	}
	
	public void setPublishAudioCodecId(int value)
	{
		liveReceiver.setAudioCodecId(value);
	}

	/**
	 * Readiness for the requested video and audio combination is decided by the receiver alone,
	 * without the recording parent.
	 */
	public boolean isPublishStreamReady(boolean isVideo, boolean isAudio)
	{
		return liveReceiver.isPublishStreamReady(isVideo,isAudio);
	}

}
