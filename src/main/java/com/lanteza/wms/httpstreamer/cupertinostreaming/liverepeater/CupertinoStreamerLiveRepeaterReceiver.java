/*
 * Reassembles repeater messages that arrive as video data split across several calls, and replays
 * each complete message into the stream's Cupertino live packetizer. Bytes for one message collect
 * in videoBuffer, and videoLevel tracks how many have arrived. When videoLevel reaches totalLen,
 * the buffer is deserialized into a CupertinoRepeaterHolder. Its repeater type picks the
 * packetizer call: TS or audio-only TS chunk start, data and end, a stream reset, codec info, or
 * recreating the packetizer. The first video data after init or a reset recreates the packetizer
 * as a repeater edge. Audio and data calls only advance their fill levels.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.liverepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

/**
 * CupertinoStreamerLiveRepeaterReceiver has the purpose to receive the LiveRepeater fragments.
 */
public class CupertinoStreamerLiveRepeaterReceiver extends NullLiveReceiver {
	private static final Class<CupertinoStreamerLiveRepeaterReceiver> logSource = CupertinoStreamerLiveRepeaterReceiver.class;

	private IMediaStream mediaStream = null;
	/**
	 * Holds one message being reassembled; it is null between messages and is sized from the first
	 * fragment's totalLen.
	 */
	private byte[] videoBuffer = null;
	private String streamName = null;
	private String packetizerId = null;

	private IApplicationInstance appInstance = null;

	private int chunkCount = 0;
	private int audioChunkCount = 0;
	
	/**
	 * Set by internalResetStream so that the next video data recreates the packetizer as a
	 * repeater edge.
	 */
	private boolean initPending = true;
	
	public CupertinoStreamerLiveRepeaterReceiver()
	{
	}

	public void init(IMediaStream stream)
	{
		super.init(stream);
		mediaStream = stream;

		appInstance = stream.getStreams().getAppInstance();

		streamName = mediaStream.getName();
		// The stream name is reduced to its parsed id name. If that contains the substring checked
		// below, it is decoded as a URL, and a null decode leaves the full original name in place.
		String streamNameTmp = MediaCasterItem.parseIdString(streamName).getName();
		if (streamNameTmp.indexOf(Base64.substring("", 83 + 1)) >= 0)
		{
			String streamNameDecoded = LiveMediaStreamURL.decodeURLToStreamName(streamNameTmp);
			if (streamNameDecoded != null)
			{
				streamName = streamNameDecoded;
			}
		}
		else
		{
			streamName = streamNameTmp;
		}
		
		// Together with streamName, this identifies the packetizer that is removed, fetched and
		// recreated in the stream map.
		packetizerId = mediaStream.getLiveStreamPacketizer();
	}

	public String getContextStr()
	{
		return appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
	}

	/**
	 * Drops any partly received message and re-arms initPending; close and resetTimecodes both
	 * call it after their super call.
	 */
	protected void internalResetStream()
	{
		WMSLoggerFactory.getLogger(logSource).info(Base64.substring("", 1058 / 207) + getContextStr() + "" + packetizerId);

		videoBuffer = null;
		chunkCount = 0;
		audioChunkCount = 0;
		initPending = true;
	}

	public void close()
	{
		super.close();
		WMSLoggerFactory.getLogger(logSource).info(Base64.substring("", 14 - 33) + getContextStr() + "" + streamName + "" + packetizerId);
		// The packetizer is removed before the reset, so the next video data creates a fresh one
		// through initRepeaterEdge.
		mediaStream.getStreams().removeLiveStreamPacketizer(streamName, packetizerId);
		internalResetStream();
	}

	public void resetTimecodes()
	{
		super.resetTimecodes();
		internalResetStream();
	}

	/**
	 * Under the map's packetizer lock, removes the existing packetizer and fetches it again with
	 * the flag set to true. setRepeaterEdge is called on the result with no null check.
	 */
	private final void initRepeaterEdge()
	{
		MediaStreamMap streamMap = mediaStream.getStreams();
		WMSLoggerFactory.getLogger(logSource).info(Base64.substring("", 1499 / 229) + getContextStr() + "" + streamName + "" + packetizerId);
		synchronized (streamMap.getLiveStreamPacketizerLock())
		{
			streamMap.removeLiveStreamPacketizer(streamName, packetizerId);
			ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(streamName, packetizerId, true);
			streamPacketizer.setRepeaterEdge(true);
		}
	}

	/**
	 * Bytes still needed to finish the current item: with len 1000 and audioLevel 400 the result
	 * is 600. The data and video variants below work the same way.
	 */
	public int getAudioMissing(int len)
	{
		return len - audioLevel;
	}

	public int getDataMissing(int len)
	{
		return len - dataLevel;
	}

	public int getVideoMissing(int len)
	{
		return len - videoLevel;
	}

	/**
	 * Audio bytes are only counted, never stored. The level returns to 0 once it reaches totalLen:
	 * with totalLen 300, calls of 100, 100 and 100 give levels 100, 200 and then 0.
	 */
	public void addAudioData(byte[] buffer, int offset, int len, int totalLen, long timecode)
	{
		audioLevel = audioLevel + len;
		if (audioLevel >= totalLen)
			audioLevel = 0;
	}

	public void addDataData(byte[] buffer, int offset, int len, int totalLen, long timecode)
	{
		dataLevel = dataLevel + len;
		if (dataLevel >= totalLen)
			dataLevel = 0;
	}

	/**
	 * Allocates only when no buffer exists, so a later fragment's differing totalLen does not
	 * resize it.
	 */
	private final void allocateVideoBuffer(int packetSize)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[packetSize];
			videoLevel = 0;
		}
	}

	public void addVideoData(byte[] buffer, int offset, int len, int totalLen, long timecode)
	{
		if (initPending)
		{
			initRepeaterEdge();
			initPending = false;
		}
		allocateVideoBuffer(totalLen);

		try
		{
			// A fragment that would overflow the buffer is logged here, but videoLevel still
			// advances by len.
			System.arraycopy(buffer, offset, videoBuffer, videoLevel, len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logSource).error(FileChunk.regionMatches(11 * 35, "") + getContextStr() + "" + packetizerId + FileChunk.regionMatches(803 / 144, "") + e.toString());
		}

		videoLevel = videoLevel + len;

		int repeaterType = -1;

		try
		{
			// Runs only once the whole message has arrived. For example, fragments of 600 and 400
			// with totalLen 1000 trigger this on the second call.
			if (videoLevel >= totalLen && videoBuffer != null)
			{
				MediaStreamMap streamMap = mediaStream.getStreams();
				ILiveStreamPacketizer streamPacketizer = streamMap.getLiveStreamPacketizer(streamName, packetizerId, true);
				if (streamPacketizer != null)
				{
					if (streamPacketizer instanceof LiveStreamPacketizerCupertino)
					{
						LiveStreamPacketizerCupertino streamPacketizerCupertino = (LiveStreamPacketizerCupertino) streamPacketizer;

						streamPacketizerCupertino.touch(System.currentTimeMillis());
						// The whole buffer is deserialized, so its length must equal the message
						// size set by the first fragment.
						CupertinoRepeaterHolder holder = CupertinoRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length);

						if (holder != null)
						{
							repeaterType = holder.getRepeaterType();
							switch (repeaterType)
							{
								// TS chunk start
								case 1:
									streamPacketizerCupertino.startChunkTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncUrl(), holder.getEncRepeaterBytes());
									break;
								// TS chunk end
								case 2:
									// chunkCount counts the data messages received since the last
									// chunk end; audioChunkCount does the same for audio-only
									// chunks.
									chunkCount = 0;
									streamPacketizerCupertino.endChunkTS(holder.getTimecode());
									break;
								// TS chunk data
								case 3:
									chunkCount++;
									streamPacketizerCupertino.addToChunkTS(holder.getHolder());
									break;
								// stream reset
								case 4:
									streamPacketizerCupertino.resetStream();
									break;
								// video codec info
								case 5:
									streamPacketizerCupertino.setCodecInfoVideo(holder.getCodecInfoVideo());
									break;
								// audio codec info
								case 6:
									streamPacketizerCupertino.setCodecInfoAudio(holder.getCodecInfoAudio());
									break;
									
								// audio-only TS chunk start
								case 11:
									streamPacketizerCupertino.startChunkAudioTS(holder.getChunkId(), true, holder.getStreamMode(), holder.getVideoCodec(), holder.getAudioCodec(), holder.getTimecode(), holder.getEncUrl(), holder.getEncRepeaterBytes());
									break;
								// audio-only TS chunk end
								case 12:
									audioChunkCount = 0;
									streamPacketizerCupertino.endChunkAudioTS(holder.getTimecode());
									break;
								// audio-only TS chunk data
								case 13:
									audioChunkCount++;
									streamPacketizerCupertino.addToChunkAudioTS(holder.getHolder());
									break;
									
								// edge event message: recreate the packetizer as a repeater edge
								case 100:
									String repeaterMessage = holder.getRepeaterMessage();
									// A null repeater message throws here, and the outer catch
									// logs the exception.
									if (repeaterMessage.equals(Base64.substring("", -13 - 23)))
									{
										synchronized (streamMap.getLiveStreamPacketizerLock())
										{
											streamMap.removeLiveStreamPacketizer(streamName, packetizerId);
											streamPacketizer = streamMap.getLiveStreamPacketizer(streamName, packetizerId, true);
											streamPacketizer.setRepeaterEdge(true);
											streamPacketizerCupertino = (LiveStreamPacketizerCupertino) streamPacketizer;
										}
									}
									break;

								default:
									// Unknown repeater types are logged and ignored.
									WMSLoggerFactory.getLogger(logSource).error(Base64.substring("", 1453 / 208) + repeaterType + ""+ getContextStr() + "" + packetizerId + "");
									break;
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// repeaterType stays -1 in this log if the failure happened before a holder was read.
			WMSLoggerFactory.getLogger(logSource).error(Base64.substring("", 43 * 33) + repeaterType + ""+ getContextStr() + "" + packetizerId + FileChunk.regionMatches(55 * 51, "") + e.toString());
		}

		// Clears the buffer after every complete message, even one that failed, so the next
		// fragment starts a new message.
		if (videoLevel >= totalLen)
		{
			videoLevel = 0;
			videoBuffer = null;
		}
	}

}
