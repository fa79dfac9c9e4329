/*
 * Live publish stream that hands receiving, buffering, timecode tracking and codec-config storage
 * to its own LiveReceiver; almost every method forwards to it. init must run before data arrives:
 * it finishes base setup, configures the receiver from stream properties and registers it as the
 * metadata provider. The add*Data methods pass each chunk with the base class's current size and
 * timecode fields for that media type, and the get*Missing methods pass the same size fields.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

public class MediaStreamLive extends MediaStream implements IMediaStreamTimecodeControl
{

	/**
	 * One receiver per stream, created with the object but unusable until init links it to this
	 * stream.
	 */
	protected LiveReceiver liveReceiver = new LiveReceiver();

	@Override
	public void init(MediaStreamMap streamMap, int src, WMSProperties props)
	{
		super.init(streamMap, src, props);
		liveReceiver.init(this);
		// Integer property given to the receiver as maximum live latency; 8000 when the property
		// is absent.
		int maximumLiveLatency = getProperties().getPropertyInt(FileChunk.regionMatches(17 * 43, "6=%266$#6 ,)+)=/%/4"), 8000);
		liveReceiver.setMaximumLiveLatency(maximumLiveLatency);
		// Integer property given to the receiver as maximum packets per second; 200 when absent.
		int maximumPacketsPerSecond = getProperties().getPropertyInt(FileChunk.regionMatches(41 * 47, "jiqZjofk{cAwaGpuxv}"), 200);
		liveReceiver.setMaximumPacketsPerSecond(maximumPacketsPerSecond);
		liveReceiver.setSrc(src);
		// Registering the receiver makes it the source of this stream's metadata.
		this.setMetaDataProvider(liveReceiver);
	}

	/**
	 * Publishing hooks do nothing at this level.
	 */
	public void startPublishing()
	{

	}

	public void stopPublishing()
	{

	}

	public int getVideoMissing()
	{
		// The size passed in is the base-class video size field as it stands at call time.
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

	public void addVideoData(byte[] data, int offset, int size)
	{
		// Size and timecode come from base-class fields at call time, so they must be set before
		// the chunk is added.
		liveReceiver.addVideoData(data, offset, size, this.videoSize, this.videoTC);
	}

	public void addDataData(byte[] data, int offset, int size)
	{
		liveReceiver.addDataData(data, offset, size, this.dataSize, this.dataTC);
	}

	public void addAudioData(byte[] data, int offset, int size)
	{
		liveReceiver.addAudioData(data, offset, size, this.audioSize, this.audioTC);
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
		// Packets the receiver has ready for players; their contents are decided by LiveReceiver.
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
		liveReceiver.shutdown();
		// The receiver is shut down first, then the base stream.
		super.shutdown();
	}

	@Override
	public void close()
	{
		liveReceiver.close();
		// Same order as shutdown: the receiver closes before the base stream.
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
		// Receiver logging values are refreshed only for publish streams, not play streams.
		if (!isPlay())
			liveReceiver.updateLoggingValues();

		RTPStream rtpStream = getRTPStream();
		// RTP session values are refreshed only when both an RTP stream and its session exist.
		if (rtpStream != null)
		{
			RTPSession rtpSession = rtpStream.getSession();
			if (rtpSession != null)
				rtpSession.updateLoggingValues();
		}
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

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		// LiveStreamTranscoderRunner calls this to fetch config to inject ahead of an AAC frame.
		return liveReceiver.getAudioCodecConfigPacket(timecode);
	}
	
	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		// LiveStreamTranscoderRunner calls this to fetch config to inject ahead of an H.264 frame.
		return liveReceiver.getVideoCodecConfigPacket(timecode);
	}

	public void addAudioCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addAudioCodecConfigPacket(timecode, packet);
	}
	
	public void addVideoCodecConfigPacket(long timecode, AMFPacket packet)
	{
		liveReceiver.addVideoCodecConfigPacket(timecode, packet);
	}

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
	
	public int getPublishVideoCodecId()
	{
		// The publish codec ids are held by the receiver, not by this stream.
		return liveReceiver.getVideoCodecId();
	}
	
	public int getPublishAudioCodecId()
	{
		return liveReceiver.getAudioCodecId();
	}
	
	public void setPublishVideoCodecId(int codecId)
	{
		liveReceiver.setVideoCodecId(codecId);
	}
	
	public void setPublishAudioCodecId(int codecId)
	{
		liveReceiver.setAudioCodecId(codecId);
	}

	public boolean isPublishStreamReady(boolean audioReady, boolean videoReady)
	{
		// The result depends only on the receiver and the two flags passed in.
		return liveReceiver.isPublishStreamReady(audioReady, videoReady);
	}

}
