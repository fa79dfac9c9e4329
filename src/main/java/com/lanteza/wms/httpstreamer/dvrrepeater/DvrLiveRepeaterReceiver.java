/*
 * Reassembles DVR repeater messages that arrive as pieces of video packets and applies them to the
 * live stream packetizer that acts as the DVR stream manager. init must run first, because it
 * records the stream, application instance, resolved stream name and packetizer id that every
 * later call uses. Video pieces are copied into videoBuffer until videoLevel reaches packetSize.
 * The full packet is then deserialized into a DvrRepeaterHolder and dispatched by repeater type to
 * manifest, purge, state, reset or repeater-message handling. Audio and data pieces only advance
 * their level counters, and close removes the packetizer registered under the same name and id.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrLiveRepeaterReceiver extends NullLiveReceiver
{

	private static final Class<DvrLiveRepeaterReceiver> logClass = DvrLiveRepeaterReceiver.class;
	private boolean debugLog = false;
	private IMediaStream stream = null;

	private byte[] videoBuffer = null;

	private String streamName = null;
	private String packetizerId = null;

	private IApplicationInstance appInstance = null;
	private boolean firstVideoData = true;

	/**
	 * Starts true and is set false the first time either encryption error path logs, so after one
	 * such error neither path logs again for this receiver.
	 */
	private boolean encryptionErrorReported = true;

	public DvrLiveRepeaterReceiver()
	{
		super();
	}

	@Override
	public void init(IMediaStream stream)
	{
		super.init(stream);

		this.stream = stream;
		appInstance = stream.getStreams().getAppInstance();

		// The current debugLog value, false, is passed as the default for the DVR property lookup.
		debugLog = appInstance.getDvrProperties().getPropertyBoolean(com.lanteza.io.FileChunk.regionMatches(-50-12, ""), debugLog);

		streamName = this.stream.getName();
		// The name parsed from the id string is checked for the marker substring; if found it is
		// decoded as a URL, and the original getName value is kept when decoding returns null;
		// otherwise the parsed name replaces it.
		String streamCompare = MediaCasterItem.parseIdString(streamName).getName();
		if (streamCompare.indexOf(com.lanteza.io.FileChunk.regionMatches(496/140, "")) >= 0)
		{
			String validateName = LiveMediaStreamURL.decodeURLToStreamName(streamCompare);
			if (validateName != null)
				streamName = validateName;
		}
		else
		{
			streamName = streamCompare;
		}
		packetizerId = this.stream.getLiveStreamPacketizer();
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(com.lanteza.util.Base64.substring("",63*45), com.lanteza.util.Base64.substring("",-20+123), getContextStr(), streamName, packetizerId));
	}

	@Override
	public void close()
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(com.lanteza.util.Base64.substring("",485/161), com.lanteza.util.Base64.substring("",104-103), getContextStr()));

		super.close();
		// The packetizer is removed after super.close, using the same streamName and packetizerId
		// that init resolved.
		stream.getStreams().removeLiveStreamPacketizer(streamName,packetizerId);
	}

	/**
	 * Discards any existing packetizer for this name and id and creates a fresh one flagged as a
	 * repeater edge; removal and creation happen together under the map's packetizer lock, so
	 * other holders of that lock never see the gap between them.
	 */
	private final void recreatePacketizer()
	{
	    	MediaStreamMap streams = stream.getStreams();
	    	
		if (debugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(com.lanteza.util.Base64.substring("",58+1), com.lanteza.io.FileChunk.regionMatches(84-5, ""), getContextStr(), streamName, packetizerId));

		synchronized(streams.getLiveStreamPacketizerLock())
		{
			streams.removeLiveStreamPacketizer(streamName,packetizerId);

    			ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamName,packetizerId,true);
    			liveStreamPacketizer.setRepeaterEdge(true);
		}
	}

	/**
	 * Returns the bytes still needed to complete the current packet, and the data and video
	 * variants below work the same way; e.g. packetSize 1000 with audioLevel 600 gives 400.
	 */
	public int getAudioMissing(int packetSize)
	{
		return packetSize - super.audioLevel;
	}

	public int getDataMissing(int packetSize)
	{
		return packetSize - super.dataLevel;
	}

	public int getVideoMissing(int packetSize)
	{
		return packetSize - super.videoLevel;
	}

	/**
	 * Audio pieces are counted but not stored: audioLevel grows by readBytes and wraps to 0 once
	 * it reaches packetSize, e.g. 600 plus 400 with packetSize 1000 resets to 0.
	 */
	public void addAudioData(byte[] inBuffer, int offset, int readBytes, int packetSize, long ts)
	{
		super.audioLevel += readBytes;
		if (super.audioLevel >= packetSize)
			super.audioLevel = 0;
	}

	public void addDataData(byte[] inBuffer, int offset, int readBytes, int packetSize, long ts)
	{
		super.dataLevel += readBytes;
		if (super.dataLevel >= packetSize)
			super.dataLevel = 0;
	}

	/**
	 * Allocates only when no buffer is held; because videoBuffer is nulled after each complete
	 * packet, every new packet gets a fresh array sized to its own packetSize, and videoLevel
	 * restarts at 0.
	 */
	private final void allocateVideoBuffer(int packetSize)
	{
		if (videoBuffer == null)
		{
			videoBuffer = new byte[packetSize];
			super.videoLevel = 0;
		}
	}

	public void addVideoData(byte[] inBuffer, int offset, int readBytes, int packetSize, long ts)
	{
		// The packetizer is recreated once, on the first video piece, before any message can be
		// applied to it.
		if (firstVideoData)
		{
			recreatePacketizer();
			firstVideoData = false;
		}

		allocateVideoBuffer(packetSize);

		try
		{
			// Copies at the current fill position; if the copy throws, the error is only logged
			// and videoLevel is still advanced below.
			System.arraycopy(inBuffer, offset, videoBuffer, super.videoLevel, readBytes);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(com.lanteza.util.Base64.substring("",117+122), com.lanteza.util.Base64.substring("",709/109), getContextStr(), e.toString()));
		}
		super.videoLevel += readBytes;

		try
		{
			// Only a complete packet is parsed; a partial packet goes straight to the
			// end-of-packet check.
			if (super.videoLevel >= packetSize && videoBuffer != null)
			{
				MediaStreamMap streamMap = stream.getStreams();
				ILiveStreamPacketizer liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamName,packetizerId,true);
				
				if (liveStreamPacketizer != null)
				{
					// Messages are applied only when the packetizer is a DvrStreamManagerBase; any
					// other packetizer type leaves the packet unprocessed.
					if (liveStreamPacketizer instanceof DvrStreamManagerBase)
					{
						IDvrStreamManager streamManager = (DvrStreamManagerBase)liveStreamPacketizer;
						// Stamps the manager with the current time in milliseconds for each
						// complete packet.
						streamManager.touch(System.currentTimeMillis());
						
						String repeaterSharedSecret = streamManager.getEncryptionRepeaterSharedSecret();
						
						// A packet that looks encrypted while no shared secret is configured is
						// not deserialized, and the error is logged at most once.
						if (DvrRepeaterHolder.sniffForEncryption(videoBuffer, 0, videoBuffer.length) && StringUtils.isEmpty(repeaterSharedSecret))
						{
							if (encryptionErrorReported)
							{
								WMSLoggerFactory.getLogger(logClass).error(String.format(com.lanteza.util.Base64.substring("",3-17), com.lanteza.util.Base64.substring("",39*13), getContextStr(), com.lanteza.io.FileChunk.regionMatches(88+63, "")));
								encryptionErrorReported = false;
							}
						}
						else
						{
							// Deserialization runs when a secret is present or the packet does not
							// look encrypted; a null result is reported as an error only when a
							// secret is set.
							DvrRepeaterHolder repeaterHolder = DvrRepeaterHolder.deserialize(videoBuffer, 0, videoBuffer.length, repeaterSharedSecret);
							if (repeaterHolder != null)
							{
								String versionedStreamName = repeaterHolder.getVersionedStreamName();

								if (debugLog)
									WMSLoggerFactory.getLogger(logClass).info(String.format(com.lanteza.io.FileChunk.regionMatches(55*39, ""), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), repeaterHolder));

								// Repeater types other than the cases listed are ignored.
								switch(repeaterHolder.getRepeaterType())
								{
								case 4:		// manifest
									streamManager.initialManifest(versionedStreamName, repeaterHolder.getManifest());
									break;
								case 5:		// manifest entries
									streamManager.addManifestEntries(versionedStreamName, repeaterHolder.getManifestEntries());
									break;
								case 6:		// purge manifest entries
									DvrManifestEntryRangeGroup entryRangeList = repeaterHolder.getEntryRanges();
									if (debugLog)
										WMSLoggerFactory.getLogger(logClass).info(String.format(com.lanteza.io.FileChunk.regionMatches(53-19, ""), getContextStr(), DvrRepeaterHolder.repeaterTypeToString(repeaterHolder.getRepeaterType()), entryRangeList));
									streamManager.purgeManifestEntries(versionedStreamName,entryRangeList);
									break;
								case 7:		// state change
									streamManager.stateChange(versionedStreamName, repeaterHolder.getState());
									break;
								case 3:		// reset stream
									streamManager.resetStream();
									break;
								case 100:	// repeater message
									String message = repeaterHolder.getRepeaterMessage();
									// One message text rebuilds the packetizer under the lock, as
									// recreatePacketizer does, and rebinds streamManager to the
									// new instance; the other adds a heartbeat item; any other
									// text is ignored.
									if (message.equals(com.lanteza.util.Base64.substring("",300/45)))
									{
									    synchronized(streamMap.getLiveStreamPacketizerLock())
									    {
									        streamMap.removeLiveStreamPacketizer(streamName,packetizerId);

									        liveStreamPacketizer = streamMap.getLiveStreamPacketizer(streamName,packetizerId,true);
	                                                        liveStreamPacketizer.setRepeaterEdge(true);
	                                                        streamManager = (IDvrStreamManager)liveStreamPacketizer;
									    }
									}
									else if (message.equals(com.lanteza.io.FileChunk.regionMatches(-7 - -53, "")))
									{
										streamManager.addRepeaterHeartBeatItem();
									}
									break;
								}
							}
							else
							{
								if (encryptionErrorReported && !StringUtils.isEmpty(repeaterSharedSecret))
								{
									WMSLoggerFactory.getLogger(logClass).error(String.format(com.lanteza.io.FileChunk.regionMatches(125-43, ""), com.lanteza.util.Base64.substring("",52 - -48), getContextStr(), com.lanteza.io.FileChunk.regionMatches(77+35, "")));
									encryptionErrorReported = false;
								}
							}
						
						
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(com.lanteza.io.FileChunk.regionMatches(35*27, "")+e.toString());
			e.printStackTrace();

		}

		// The level and buffer are reset after every complete packet, whether or not parsing
		// succeeded, so the next piece starts a new packet.
		if (super.videoLevel >= packetSize)
		{
			super.videoLevel = 0;
			videoBuffer = null;
		}
	}

	/**
	 * Builds the prefix used in log lines by concatenating application name, instance name and
	 * stream name, or fixed text plus stream name while appInstance is still null before init.
	 */
	public String getContextStr()
	{
		String ret="";

		if (appInstance != null)
		{
			ret = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamName;
		}
		else
		{
			ret = com.lanteza.io.FileChunk.regionMatches(21*53, "")+streamName;
		}

		return ret;
	}
}
