/*
 * Rebuilds repeater messages for one Smooth Streaming live stream from incoming video chunks and
 * feeds them to that stream's Smooth Streaming packetizer. init must run first: it stores the
 * stream and derives the stream name and packetizer id used for every packetizer lookup. Each
 * addVideoData call appends a chunk to videoBuffer. Once videoLevel reaches bufferSize, the buffer
 * is deserialized into a SmoothStreamingRepeaterHolder, dispatched by its type, then cleared.
 * Audio and data chunks only move their fill levels. close and resetTimecodes drop the partial
 * message and set needsRepeaterSetup, so the next video chunk recreates the packetizer first.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingRepeaterHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class SmoothStreamerLiveRepeaterReceiver extends NullLiveReceiver
{
	private static final Class<SmoothStreamerLiveRepeaterReceiver> logClass = SmoothStreamerLiveRepeaterReceiver.class;
	/**
	 * Set by init, together with appInstance, streamName and packetizerId; every other method
	 * relies on init having run.
	 */
	private IMediaStream stream = null;
	/**
	 * Holds the one repeater message being assembled from video chunks; null between messages, and
	 * sized by the bufferSize of the first chunk of each message.
	 */
	private byte[] videoBuffer = null;
	
 	private String streamName = null;
	private String packetizerId = null;
	private IApplicationInstance appInstance = null;
	
	private int repeatCount = 0;
	/**
	 * True after construction and after every reset or close, so the next video chunk rebuilds the
	 * packetizer before any bytes are stored.
	 */
	private boolean needsRepeaterSetup = true;
	
	public SmoothStreamerLiveRepeaterReceiver()
	{
	}
	
	public void init(IMediaStream stream)
	{
		super.init(stream);

		this.stream = stream;
		this.appInstance = stream.getStreams().getAppInstance();
		this.streamName = this.stream.getName();
		
		// The id part is stripped first. If the remaining name contains the marker, the
		// URL-decoded name is used; if decoding returns null, the full original stream name is
		// kept rather than the stripped one.
		String streamOnlyName = MediaCasterItem.parseIdString(this.streamName).getName();
		if(streamOnlyName.indexOf(Base64.substring("", 12 - 34)) >= 0)
		{
			String decodedName = LiveMediaStreamURL.decodeURLToStreamName(streamOnlyName);
			if(decodedName!= null)
				this.streamName = decodedName;
		}
		else
			this.streamName = streamOnlyName;
		
		this.packetizerId = this.stream.getLiveStreamPacketizer();
	}
	
	public String getContextStr()
	{
		// Used as the context in every log line of this class.
		return this.appInstance.getApplication().getName()+""+this.appInstance.getName()+""+this.streamName;
	}
	
    /**
     * Discards any partly assembled message and arms needsRepeaterSetup, so the next video chunk
     * starts a fresh message against a freshly created packetizer.
     */
    protected void internalResetStream()
    {
    	WMSLoggerFactory.getLogger(logClass).info(Base64.substring("", 12 + 44)+this.getContextStr()+""+this.packetizerId);
    	videoBuffer = null;	
    	repeatCount = 0;
    	needsRepeaterSetup = true;
    }
	
    public void close()
    {
    	super.close();
    	WMSLoggerFactory.getLogger(logClass).info(FileChunk.regionMatches(74 - 30, "")+getContextStr()+""+streamName+""+this.packetizerId);
    	
    	// The packetizer is dropped from the stream map before the reset, under the same name and
    	// id that init derived.
    	stream.getStreams().removeLiveStreamPacketizer(this.streamName, this.packetizerId);
    	
    	internalResetStream();
    }

	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}
	
	/**
	 * Removal and re-fetch happen inside the map's packetizer lock, so other code synchronizing on
	 * that lock cannot run between them. The re-fetched packetizer, looked up with the flag true
	 * as on the video path, is flagged as a repeater edge.
	 */
	private final void reattachPacketizer()
	{
		MediaStreamMap streams = this.stream.getStreams();
		
		WMSLoggerFactory.getLogger(logClass).info(FileChunk.regionMatches(-36 - -31, "")+getContextStr()+""+streamName+""+this.packetizerId);
		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(this.streamName, this.packetizerId);
			ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerId, true);
			packetizer.setRepeaterEdge(true);
		}
	}
	
	/**
	 * Reports how many bytes of the current message are still due, e.g. bufferSize 500 with
	 * audioLevel 200 gives 300; the data and video variants below work the same way on their own
	 * levels.
	 */
	public int getAudioMissing(int bufferSize)
	{
		return bufferSize - audioLevel;
	}
	
    public int getDataMissing(int bufferSize)
    {
		return bufferSize - dataLevel;
	}
    
	public int getVideoMissing(int bufferSize)
	{
		return bufferSize - videoLevel;
	}
	
	/**
	 * Audio bytes are not kept: only the level advances, and it returns to 0 once a full
	 * bufferSize has arrived, e.g. chunks of 300 and 200 for bufferSize 500 end at 0.
	 */
	public void addAudioData(byte[] dataBuffer, int offset, int length, int bufferSize, long timecode)
	{
		audioLevel += length;
		if (audioLevel >= bufferSize)
			audioLevel = 0;

	}
	
	/**
	 * Counts data chunks the same way as audio; the bytes are dropped.
	 */
	public void addDataData(byte[] dataBuffer, int offset, int length, int bufferSize, long timecode)
	{
		dataLevel += length;
		if (dataLevel >= bufferSize)
			dataLevel = 0;
	}


	/**
	 * Allocates only when no message is in progress, so later chunks append into the same array
	 * and the size stays that of the first chunk even if bufferSize changes.
	 */
	private final void allocateVideoBuffer(int bufferSize)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[bufferSize];
			videoLevel = 0;
		}
	}
	
	public void addVideoData(byte[] dataBuffer, int offset, int length, int bufferSize, long timecode)
	{
		// Runs once per setup cycle, before any bytes of the first message are stored.
		if(this.needsRepeaterSetup)
		{
			reattachPacketizer();
			this.needsRepeaterSetup = false;
		}
		
		allocateVideoBuffer(bufferSize);
		
		try
		{
			// A copy failure is logged, but videoLevel still advances below, so the message still
			// reaches its end and the buffer is released.
			System.arraycopy(dataBuffer, offset, videoBuffer, videoLevel, length);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 2 - -63)+getContextStr()+""+this.packetizerId+FileChunk.regionMatches(26 - 55, "")+e.toString());
		}
		
		videoLevel += length;
		
		int repeaterMessageType = -1;
		
		try
		{
			// Only a complete message is parsed: for bufferSize 500 and chunks of 200, 200 and
			// 100, the level goes 200, 400, then 500, and only the third call dispatches.
			if (videoLevel >= bufferSize && videoBuffer != null)
			{
				MediaStreamMap streams = stream.getStreams();
				ILiveStreamPacketizer packetizer = streams.getLiveStreamPacketizer(this.streamName, this.packetizerId, true);
				if (packetizer != null && packetizer instanceof LiveStreamPacketizerSmoothStreaming)
				{
					LiveStreamPacketizerSmoothStreaming fstpacketizer = (LiveStreamPacketizerSmoothStreaming) packetizer;

					// Marks the packetizer active with the current time on every complete message,
					// whatever its type.
					fstpacketizer.touch(System.currentTimeMillis());

					// The whole buffer is decoded; a null result skips dispatch, but the buffer is
					// still released at the end.
					SmoothStreamingRepeaterHolder repeaterData = SmoothStreamingRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);
					
					if(repeaterData!=null)
					{
						repeaterMessageType = repeaterData.getRepeaterType();

						// Type 100 is tested before the track type; with the expected message it
						// rebuilds the packetizer the same way reattachPacketizer does.
						if (repeaterMessageType == 100)
						{
							String pktStr = repeaterData.getRepeaterMessage();
							if (pktStr.equals(Base64.substring("", 12 - -21)))
							{
								synchronized(streams.getLiveStreamPacketizerLock())
								{
									streams.removeLiveStreamPacketizer(this.streamName, this.packetizerId);

									ILiveStreamPacketizer test =streams.getLiveStreamPacketizer(this.streamName, this.packetizerId, true);
									test.setRepeaterEdge(true);
									fstpacketizer = (LiveStreamPacketizerSmoothStreaming) test;
								}
							}
						}
						else if (repeaterMessageType == 6)
						{
							fstpacketizer.setPlayReadKeyInfo(repeaterData.getPlayReadyKeyInfo());
						}
						else if (repeaterData.getType() == 9)
						{
							switch (repeaterMessageType)
							{
								case 1:
									fstpacketizer.startFragmentVideo(repeaterData.getStartTime());
									break;
								case 2:
									fstpacketizer.addFragmentVideoMediaPacket(repeaterData.getStartTime(), repeaterData.getMediaPacket());
									break;
								case 3:
									fstpacketizer.setFragmentVideoHeader(repeaterData.getStartTime(), repeaterData.getFragmentHeader(), repeaterData.getMediaInfoVideo());
									break;
								case 4:
									fstpacketizer.endFragmentVideo(repeaterData.getStartTime(), repeaterData.getEndTime());
									break;
								case 5:
									fstpacketizer.clearFragmentVideo();
									break;
								default:
									WMSLoggerFactory.getLogger(logClass).error(FileChunk.regionMatches(757 / 208, "")+repeaterMessageType+""+getContextStr()+""+this.packetizerId+"");
									break;
							}
						}
						else if (repeaterData.getType() == 8)
						{
							switch (repeaterMessageType)
							{
								case 1:
									fstpacketizer.startFragmentAudio(repeaterData.getStartTime());
									break;
								case 2:
									fstpacketizer.addFragmentAudioMediaPacket(repeaterData.getStartTime(), repeaterData.getMediaPacket());
									break;
								case 3:
									fstpacketizer.setFragmentAudioHeader(repeaterData.getStartTime(), repeaterData.getFragmentHeader(), repeaterData.getMediaInfoAudio());
									break;
								case 4:
									fstpacketizer.endFragmentAudio(repeaterData.getStartTime(), repeaterData.getEndTime());
									break;
								case 5:
									fstpacketizer.clearFragmentAudio();
									break;
								default:
									WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 49 + 96)+repeaterMessageType+""+getContextStr()+""+this.packetizerId+"");
									break;
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 39 * 29)+repeaterMessageType+""+getContextStr()+""+this.packetizerId+Base64.substring("", 57 * 59)+e.toString());
		}	  	
		
		// Resets after every complete message, whether dispatch succeeded or not, so the next
		// chunk starts a new buffer.
		if (videoLevel >= bufferSize)
		{
			videoLevel = 0;
			videoBuffer = null;
		}
	}

}
