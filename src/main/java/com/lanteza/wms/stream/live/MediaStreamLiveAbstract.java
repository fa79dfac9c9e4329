/*
 * Provides a live media stream base that forwards nearly every call to a pluggable ILiveReceiver.
 * A concrete subclass supplies the receiver. Init then binds the receiver to this stream, sets its
 * latency and packet-rate limits from the stream properties, and sets its source to the stream
 * uid. Incoming audio, video and data packets go to the receiver along with the stream's current
 * size and timecode fields. The receiver answers every timecode, packet, codec-config and
 * packetizer query, and shutdown and close stop it before the parent stream.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public abstract class MediaStreamLiveAbstract extends MediaStream implements IMediaStreamTimecodeControl
{
	// set by the concrete subclass before init() is called
	protected ILiveReceiver liveReceiver = null;
	
	public MediaStreamLiveAbstract()
	{
		super();
	}
	
	@Override
	public void init(MediaStreamMap mediaStreamMap, int uid, WMSProperties properties)
	{
		super.init(mediaStreamMap, uid, properties);
		
		// This dereferences liveReceiver, so a subclass that has not assigned it gets a
		// NullPointerException here. The receiver is bound to this stream before any of its limits
		// are set.
		liveReceiver.init(this);
		
		// The maximum live latency is read from a stream property whose key comes from
		// FileChunk.regionMatches, with 8000 passed as the default.
		int maxLatency = getProperties().getPropertyInt(FileChunk.regionMatches(-34 - 4, ""), 8000);
		liveReceiver.setMaximumLiveLatency(maxLatency);

		// The packet-rate limit follows the same pattern, with its key from Base64.substring and
		// 200 passed as the default.
		int maxPacketsPerSecond = getProperties().getPropertyInt(Base64.substring("", 98 - 40), 200);
		liveReceiver.setMaximumPacketsPerSecond(maxPacketsPerSecond);
		
		liveReceiver.setSrc(uid);
	}
	
	/**
	 * This is empty in this class, as are stopPublishing and publish, so calling them does nothing
	 * unless a subclass overrides them.
	 */
	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	public int getVideoMissing()
	{
		// The receiver works out the missing amount from the current videoSize field. The data and
		// audio variants below pass dataSize and audioSize the same way.
		return liveReceiver.getVideoMissing(videoSize);
	}
	
	public int getDataMissing()
	{
		return liveReceiver.getDataMissing(dataSize);
	}
	
	public int getAudioMissing()
	{
		return liveReceiver.getAudioMissing(audioSize);
	}
	
	public void addVideoData(byte[] buf, int sizeelta, int packetElapsedTime)
	{
		// This passes the buffer and elapsed time together with the stream's current videoSize and
		// videoTC, so the receiver sees those values as they stand when the packet arrives.
		// addDataData and addAudioData have the same shape.
		liveReceiver.addVideoData(buf, sizeelta, packetElapsedTime, videoSize, videoTC);
	}

	public void addDataData(byte[] buf, int sizeelta, int packetElapsedTime)
	{
		liveReceiver.addDataData(buf, sizeelta, packetElapsedTime, dataSize, dataTC);
	}
	
	public void addAudioData(byte[] buf, int sizeelta, int packetElapsedTime)
	{
		liveReceiver.addAudioData(buf, sizeelta, packetElapsedTime, audioSize, audioTC);
	}
	
	public long getMaxTimecode()
	{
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
	
	public void trim()
	{
		liveReceiver.trim();
	}

	public void publish()
	{
	}

	@Override
	public void shutdown()
	{
		// The receiver is shut down before the parent stream, and close below uses the same order.
		liveReceiver.shutdown();
		super.shutdown();
	}

	@Override
	public void close()
	{
		liveReceiver.close();
		super.close();
	}
	
	public void resetTimecodes()
	{
		liveReceiver.resetTimecodes();
	}

	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();

		// Receiver logging values are refreshed only when this stream is not in play mode.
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
	
	/**
	 * Codec config packets are stored and looked up by timecode in the receiver, and this class
	 * holds no copy of them.
	 */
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
	 * flush and the start*Packet calls below are forwarded without keeping any state in this
	 * class.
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
	 * The publish codec id accessors map to the receiver's plain getVideoCodecId/getAudioCodecId
	 * and the matching setters.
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
	 * Readiness is decided entirely by the receiver for the requested combination of video and
	 * audio.
	 */
	public boolean isPublishStreamReady(boolean isVideo, boolean isAudio)
	{
		return liveReceiver.isPublishStreamReady(isVideo,isAudio);
	}

}
