/*
 * Manages one output rendition of a transcoding session by owning the Publisher that republishes
 * encoded media under a destination stream name, and by keeping that output's AMF metadata in line
 * with the encoder's codec settings. init creates and publishes the output stream, then replaces
 * any earlier publisher with it; reset, close and shutdown undo that setup to progressively
 * greater degrees. Codec-info updates and incoming metadata packets all pass through
 * updateWaitingOnMetadata, which rebuilds an AMF data list and stores it as pending.
 * sendOnMetadataUpdate later serializes the pending list and hands it to the session's
 * data-encoder worker for this destination's name. Shared state is guarded by one lock object.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.amf.IAMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.util.ModuleUtils;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class TranscoderSessionDestination
{
	private String name = null;
	private TranscoderSession session = null;
	private TranscoderStreamDestination streamDestination = null;
	
	private String dstStreamName = null;
	private String dstStreamExt = null;
	private String srcStreamName = null;
	
	private Publisher publisher = null;

	/**
	 * Guards the fields read and written by the accessors and the metadata methods. getLock
	 * exposes it so a caller can hold it across several calls.
	 */
	private Object lock = new Object();
	
	private MediaCodecInfoVideo videoCodecInfo=null;
	private MediaCodecInfoAudio audioCodecInfo=null;
	
	/**
	 * Raw bytes of the latest metadata packet. They are parsed again on every rebuild, so
	 * codec-info updates reuse the most recent source metadata.
	 */
	private byte[] metadataBytes=null;
	/**
	 * Serialized list from the last hand-off, taken before any leading item is prepended. A
	 * rebuild that produces identical bytes is not marked pending unless it is forced.
	 */
	private byte[] lastMetadataBytes=null;
	
	/**
	 * Latest rebuilt list waiting to be sent, with its timecode. pendingMetadataUpdate set to true
	 * means the list is sent without the extra leading item.
	 */
	private AMFDataList pendingMetadata=null;
	private long pendingTimecode = -1;
	private boolean pendingMetadataUpdate = false;
	
	/**
	 * These start true and are set back to true by reset and close, so codec config is flagged for
	 * sending again after either call. Callers clear them through the setters.
	 */
	private boolean sendCodecConfigVideo = true;
	private boolean sendCodecConfigAudio = true;
	
	/**
	 * One-shot flags that getAndClear methods consume, so an encoder-start log line is written
	 * once per arming.
	 */
	private boolean logEncoderStartAudio = true;
	private boolean logEncoderStartVideo = true;
	
	public TranscoderSessionDestination(TranscoderSession session, TranscoderStreamDestination streamDestination)
	{
		this.streamDestination = streamDestination;
		this.session = session;
		
		this.name = streamDestination.getName();
		
		// decodeStreamExtension returns the stream name at index 0 and the extension at index 1.
		// The name may still hold a variable that init expands.
		String[] streamNameExt = ModuleUtils.decodeStreamExtension(streamDestination.getStreamName(), FileChunk.regionMatches(-57 - -38, ""));
		dstStreamName = streamNameExt[0];
		dstStreamExt = streamNameExt[1];
	}
	
	public Object getLock()
	{
		return lock;
	}

	public Publisher getPublisher()
	{
		synchronized (lock)
		{
			return publisher;
		}
	}
	
	public void init(IMediaStream stream)
	{
		synchronized (lock)
		{
			// The destination name is expanded with the source stream's name as a variable. The
			// result overwrites dstStreamName, so a later init starts from the already expanded
			// name.
			srcStreamName = stream.getName();
			Map<String,String> vars = new HashMap<String,String>();
			vars.put(FileChunk.regionMatches(-27 - 57, ""), srcStreamName);
			dstStreamName = SystemUtils.expandEnvironmentVariables(dstStreamName, vars);
		}

		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		WMSLoggerFactory.getLogger(TranscoderSession.class).debug(FileChunk.regionMatches(9 - -26, "")+appInstance.getContextStr()+""+stream.getName()+FileChunk.regionMatches(750 / 128, "")+dstStreamName);
		
		// The publisher is built outside the lock, so accessors are not blocked while publishing.
		// If a step after createInstance throws, newPublisher is already set and still replaces
		// the old publisher below.
		Publisher newPublisher = null;
		try
		{
			newPublisher = Publisher.createInstance(appInstance);
			newPublisher.setFileExtension(dstStreamExt);
			newPublisher.setStreamType(appInstance.getStreamType());
			
			// publish must come before getStream, which reads the stream this call creates.
			newPublisher.publish(dstStreamName);

			MediaStreamMap streams = appInstance.getStreams();
			IMediaStream publishedStream = newPublisher.getStream();
			publishedStream.setTranscodeResult(true);
			
			// The lookup must yield a BigInteger, or the cast throws and the catch below logs the
			// failure. Its bytes are hex-encoded into the string that is hashed.
			byte[] sinfoBytes = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
			String tssStr = publishedStream.getExt() + "" + publishedStream.getName() + "" + BufferUtils.encodeHexString(sinfoBytes) + FileChunk.regionMatches(82 - 63, "");
			byte[] tssBytes = tssStr.getBytes();
			// hash the published stream's identity into its tss value
	        int tss = 0x7FFFFFFF;
	        for (int i = 0; i < tssBytes.length; i++) {
	        	tss = tss + ((tss<<1)+(tss<<4)+(tss<<7)+(tss<<8)+(tss<<24))^tssBytes[i];
	        }

			((MediaStream)publishedStream).setTss(tss & 0x7FFFFFFF);
			streams.addLicense(publishedStream, 2);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 1229 / 217)+appInstance.getContextStr()+""+stream.getName()+Base64.substring("", 45 + 104)+dstStreamName+Base64.substring("", 42 - 47)+e.toString());
			e.printStackTrace();
		}
		
		synchronized (lock)
		{
			// The old publisher is unpublished and closed only when a new one exists, so a failed
			// init keeps the previous output live. A failure while closing the old publisher is
			// logged, and the swap still happens.
			if (newPublisher != null)
			{
				if (publisher != null)
				{
					try
					{
						publisher.unpublish();
						publisher.close();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 1103 / 174)+dstStreamName+Base64.substring("", 55 - 24)+e.toString());
						e.printStackTrace();
					}
				}
				publisher = newPublisher;
			}
		}

	}

	/**
	 * Re-arms codec-config sending and restarts the published stream's timecodes when the stream
	 * supports timecode control. The publisher stays published.
	 */
	public void reset()
	{
		synchronized (lock)
		{
			sendCodecConfigVideo = true;
			sendCodecConfigAudio = true;
			if (publisher != null)
			{
				try
				{
					IMediaStream pubStream = publisher.getStream();
					if (pubStream != null && pubStream instanceof IMediaStreamTimecodeControl)
						((IMediaStreamTimecodeControl)pubStream).resetTimecodes();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.regionMatches(145 / 42, "")+dstStreamName+FileChunk.regionMatches(86 + 20, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Unlike shutdown, this keeps the publisher reference. It closes the published stream and then
	 * sets it open again through setOpen(true).
	 */
	public void close()
	{
		synchronized (lock)
		{
			sendCodecConfigVideo = true;
			sendCodecConfigAudio = true;
			if (publisher != null)
			{
				try
				{
					IMediaStream pubStream = publisher.getStream();
					if (pubStream != null)
					{
						pubStream.close();
						pubStream.setOpen(true);
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 57 - -5)+dstStreamName+FileChunk.regionMatches(11 + 70, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The publisher is dropped even if unpublish or close throws. getPublisher then returns null
	 * until the next init.
	 */
	public void shutdown()
	{
		synchronized (lock)
		{
			if (publisher != null)
			{
				try
				{
					publisher.unpublish();
					publisher.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.substring("", 96 + 58)+dstStreamName+FileChunk.regionMatches(3 * 5, "")+e.toString());
					e.printStackTrace();
				}
			}
			publisher = null;
		}
	}
	
	public String getName()
	{
		synchronized (lock)
		{
			return name;
		}
	}

	public void setName(String name)
	{
		synchronized (lock)
		{
			this.name = name;
		}
	}
	
	public TranscoderStreamDestination getDestination()
	{
		synchronized (lock)
		{
			return streamDestination;
		}
	}

	public void setDestination(TranscoderStreamDestination streamDestination)
	{
		synchronized (lock)
		{
			this.streamDestination = streamDestination;
		}
	}

	public String getSrcStreamName()
	{
		synchronized (lock)
		{
			return srcStreamName;
		}
	}
	
	public String getDstStreamExt()
	{
		synchronized (lock)
		{
			return dstStreamExt;
		}
	}
	
	public String getDstStreamName()
	{
		synchronized (lock)
		{
			return dstStreamName;
		}
	}
	
	/**
	 * Stores the codec info, then rebuilds the metadata without forcing. The rebuild becomes
	 * pending only if its bytes differ from the last list sent.
	 */
	public void updateEncodeCodecInfoVideo(long	timecodeMS, MediaCodecInfoVideo encodeCodecInfo)
	{
		synchronized (lock)
		{
			videoCodecInfo=encodeCodecInfo;
		}
		
		updateWaitingOnMetadata(timecodeMS, false);
	}

	public void updateEncodeCodecInfoAudio(long	timecodeMS,MediaCodecInfoAudio encodeCodecInfo)
	{
		synchronized (lock)
		{
			audioCodecInfo=encodeCodecInfo;
		}

		updateWaitingOnMetadata(timecodeMS, false);
	}

	/**
	 * Only the raw bytes are kept and parsed later. The flag is inverted before it is passed on: a
	 * caller's true arrives as false, so the rebuild is pending only if it changed; false arrives
	 * as true, so it is always pending and sent without the leading item.
	 */
	public void updateOnMetadata(AMFPacket metaData, long timecodeMS, boolean isSourceMeta)
	{
		
		synchronized (lock)
		{
			metadataBytes = metaData.getData();
			isSourceMeta = !isSourceMeta;
		}

		updateWaitingOnMetadata(timecodeMS, isSourceMeta);
	}
	
	/**
	 * Parses the stored metadata into a list and data object, or builds fresh ones. It then strips
	 * keys and track entries for each media type that is re-encoded rather than passed through,
	 * adds values from the current codec info, and stores the result as pending.
	 */
	public void updateWaitingOnMetadata(long timecodeMS, boolean isSourceMeta)
	{
		synchronized (lock)
		{
			AMFDataList amfList = null;
			IAMFDataObj amfData = null;
			AMFDataArray amfDataArray = null;

			if (metadataBytes != null)
			{
				try
				{
					int startIdx = 0;
					byte[] bb = metadataBytes;
					if (bb.length > 0)
					{
						// A leading zero byte is skipped. For example, bytes starting 0x00 are
						// parsed from index 1.
						if (bb[0] == 0)
						{
							startIdx++;
							
						}
						
						AMFDataList amf = new AMFDataList(bb, startIdx, bb.length - startIdx);
						
						// The parsed list is adopted only when it holds more than one item and
						// starts with string items. One known leading string may be skipped before
						// the command name is compared. Any other shape falls through to the fresh
						// list built below.
						if (amf.size() > 1 && amf.get(0).getType() == 2)
						{
							startIdx = 0;
							if (amf.getString(0).equals(Base64.substring("", 56 - 39)))
							{
								startIdx++;
							}
		
							if (amf.size() > startIdx+1 && amf.get(startIdx).getType() == 2)
							{
								String commandName = amf.getString(startIdx);
								if (commandName.equalsIgnoreCase(Base64.substring("", 169 / 39)))
								{
									amfList = amf;
									if (amfList.size() > 1)
										amfData = (IAMFDataObj)amfList.get(1);
								}
							}
						}
					}

				}
				catch (Exception e)
				{
					// A parse failure is only logged. amfList then stays null and a new list
					// replaces the source metadata.
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.regionMatches(4 - -11, "")+name+Base64.substring("", 337 / 90)+e.toString());
				}
			}
			
			if (amfData == null)
				amfData = new AMFDataMixedArray();
			
			// The fallback list holds the command item followed by the data object, matching the
			// shape accepted when parsing.
			if (amfList == null)
			{
				amfList = new AMFDataList();
				amfList.add(new AMFDataItem(Base64.substring("", -41 - 12)));
				amfList.add((AMFData)amfData);
			}
			
			if (amfData != null)
				amfDataArray = (AMFDataArray)amfData.get(Base64.substring("", 1461 / 229));
			
			// The track array is created and stored when it is absent, so the code below can
			// append to it.
			if (amfDataArray == null)
			{
				amfDataArray = new AMFDataArray();
				amfData.put(FileChunk.regionMatches(98 + 66, ""), amfDataArray);
			}
			
			// When video is re-encoded, the source's video keys would describe the wrong stream,
			// so they are removed before new values are written.
			if (!streamDestination.isVideoPassThru())
			{
				
				amfData.remove(Base64.substring("", 916 / 193));
				amfData.remove(Base64.substring("", 422 / 98));
				amfData.remove(Base64.substring("", -39 - -58));
				amfData.remove(Base64.substring("", 526 / 125));
				amfData.remove(FileChunk.regionMatches(5 + 115, ""));
				amfData.remove(FileChunk.regionMatches(1403 / 210, ""));
				amfData.remove(FileChunk.regionMatches(89 - 75, ""));
				amfData.remove(Base64.substring("", 51 - 17));
				
				if (amfDataArray != null)
				{
					// The scan runs from the end and stops after the first match, so only the last
					// matching entry is removed. For [v1, a, v2], only v2 goes. Every entry must
					// be an AMFDataObj, or the cast throws out of the method.
					for (int j = amfDataArray.size()-1; j>=0; j--)
					{
						String trackStr = ((AMFDataObj)amfDataArray.get(j)).getString(FileChunk.regionMatches(869 / 186, ""));
						if (trackStr != null && trackStr.equalsIgnoreCase(Base64.substring("", 37 + 98)))
						{
							amfDataArray.remove(j);
							break;
						}
					}
				}
				
				if (videoCodecInfo != null)
				{
					// Sizes start from the codec info. Values from the H.264 config replace them
					// only when both width and height are non-positive.
					int videoWidth = videoCodecInfo.getVideoWidth();
					int videoHeight = videoCodecInfo.getVideoHeight();
					
					int srcVideoWidth = videoCodecInfo.getVideoWidth();
					int srcVideoHeight = videoCodecInfo.getVideoHeight();
					
					int lastVideoDisplayWidth = videoCodecInfo.getDisplayWidth();
					int lastVideoDisplayHeight = videoCodecInfo.getDisplayHeight();
					
					double lastVideoFrameRate = 0;
					
					
					AMFDataObj amfTrackInfo= new AMFDataObj();
					amfTrackInfo.put(Base64.substring("", 722 / 138),"");
					
					byte[] codecConfig = videoCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						switch (videoCodecInfo.getCodecId())
						{
							// 7 is the FLV video codec id for H.264/AVC, whose config is parsed
							// here as AVCC.
							case 7:
								try
								{
									H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig,0,codecConfig.length);

									if (parts != null)
									{
										String profileLevelIdStr = parts.getProfileLevelIdStr();
										String spropParameterSetsStr = parts.getSpropParameterSetsStr();

										amfTrackInfo.put(Base64.substring("", 26 - -32), profileLevelIdStr);
										amfTrackInfo.put(FileChunk.regionMatches(42 + 38, ""), spropParameterSetsStr);
									}

									H264CodecConfigInfo configInfo = H264Utils.decodeAVCC(codecConfig);
									if (configInfo != null)
									{
										
										amfTrackInfo.put(FileChunk.regionMatches(5 * 49, ""), configInfo.toString());
										
										// For example, codec info reporting 0x0 takes its display
										// size and coded size from the decoded config. A size of
										// 640x0 keeps both values, and the check below then skips
										// writing any size.
										if (videoWidth <= 0 && videoHeight <= 0)
										{
											videoWidth = configInfo.displayWidth;
											videoHeight = configInfo.displayHeight;
											
											srcVideoWidth = configInfo.width;
											srcVideoHeight = configInfo.height;
											
											lastVideoDisplayWidth = configInfo.displayWidth;
											lastVideoDisplayHeight = configInfo.displayHeight;
										}
										
										lastVideoFrameRate = configInfo.frameRate;
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.regionMatches(745 / 107, "")+name+FileChunk.regionMatches(47 * 5, "")+e.toString());
								}
								break;
							default:
								break;
						}
					}
					
					String videoCodec = FLVUtils.videoCodecToMetaDataString(videoCodecInfo.getCodecId());
					amfData.put(FileChunk.regionMatches(101 + 8, ""), videoCodec);
					
					if (videoWidth > 0 && videoHeight > 0)
					{
						amfData.put(Base64.substring("", 27 - 17),new AMFDataItem(videoWidth));
						amfData.put(FileChunk.regionMatches(115 - 100, ""),new AMFDataItem(videoHeight));
						
						amfData.put(Base64.substring("", 41 + 42),new AMFDataItem(srcVideoWidth));
						amfData.put(Base64.substring("", 410 / 87),new AMFDataItem(srcVideoHeight));
						
						amfData.put(FileChunk.regionMatches(34 + 37, ""),new AMFDataItem(lastVideoDisplayWidth));
						amfData.put(Base64.substring("", -38 - -32),new AMFDataItem(lastVideoDisplayHeight));
					}
					// The frame rate is set only from a decoded AVC config. Other codecs leave it
					// at 0, and the key is not written.
					if (lastVideoFrameRate > 0)
						amfData.put(FileChunk.regionMatches(25 * 15, ""),new AMFDataItem(lastVideoFrameRate));
					
					// The track entry is appended even when there is no codec config, carrying
					// only its first key.
					amfDataArray.add(amfTrackInfo);
				}
				
			}
			
			if (!streamDestination.isAudioPassThru())
			{
				// Audio follows the video pattern: strip the source's audio keys, remove the last
				// matching track entry, then write values from the new codec info.
				amfData.remove(Base64.substring("", 169 / 52));
				amfData.remove(FileChunk.regionMatches(-34 - 1, ""));
				amfData.remove(FileChunk.regionMatches(329 / 53, ""));
				
				if (amfDataArray != null)
				{
					for (int j = amfDataArray.size()-1; j>=0; j--)
					{
						String trackStr = ((AMFDataObj)amfDataArray.get(j)).getString(Base64.substring("", 441 / 105));
						if (trackStr != null && trackStr.equalsIgnoreCase(Base64.substring("", 982 / 246)))
						{
							amfDataArray.remove(j);
							break;
						}
					}
				}
				
				if (audioCodecInfo != null)
				{
					AMFDataObj amfTrackInfo= new AMFDataObj();
					amfTrackInfo.put(FileChunk.regionMatches(-27 - -52, ""),"");
					
					int audioChannels = audioCodecInfo.getAudioChannels();
					int audioSampleRate = audioCodecInfo.getAudioSampleFrequency();
					
					byte[] codecConfig = audioCodecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						amfTrackInfo.put(Base64.substring("", 2 + 108),BufferUtils.encodeHexString(codecConfig));

						switch (audioCodecInfo.getCodecId())
						{
							// 10 is the FLV audio codec id for AAC. A decoded AAC config overrides
							// the channel count and sample rate reported by the codec info.
							case 10:
								try
								{
									AACFrame aacInfo = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacInfo != null)
									{
										amfTrackInfo.put(FileChunk.regionMatches(291 / 43, ""), aacInfo.toString());
										audioChannels = aacInfo.getChannels();
										audioSampleRate = aacInfo.getSampleRate();
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.regionMatches(4 + 3, "")+name+Base64.substring("", 96 + 122)+e.toString());
								}
								break;
							default:
								break;
						}
					}
					String audioCodec = FLVUtils.audioCodecToMetaDataString(audioCodecInfo.getCodecId());
					amfData.put(FileChunk.regionMatches(19 * 9, ""), new AMFDataItem(audioChannels));
					amfData.put(FileChunk.regionMatches(-61 - -36, ""), new AMFDataItem(audioSampleRate));
					amfData.put(FileChunk.regionMatches(316 / 65, ""), new AMFDataItem(audioCodec));
				}
			}
			
			byte[] amfListBytes = null;
			try
			{
				amfListBytes = amfList.serialize();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(Base64.substring("", 67 - 32)+name+FileChunk.regionMatches(-66 - -21, "")+e.toString());
			}
			if (amfListBytes != null)
			{
				// A forced rebuild is always stored. Otherwise only bytes that differ from
				// lastMetadataBytes replace the pending list, so repeated identical codec updates
				// send nothing.
				if (isSourceMeta || !Arrays.equals(amfListBytes, lastMetadataBytes))
				{
					pendingMetadata = amfList;
					pendingTimecode = timecodeMS;
					if (isSourceMeta)
						pendingMetadataUpdate = true;
				}
			}
		}
	}
	
	/**
	 * Takes the pending list under the lock, sends it outside the lock, and clears the pending
	 * state in both cases.
	 */
	public void sendOnMetadataUpdate()
	{
		byte[] amfListBytes = null;
		synchronized (lock)
		{
			if (pendingMetadata != null)
			{
				try
				{
					amfListBytes = pendingMetadata.serialize();
					// lastMetadataBytes records the list before the leading item is added, so it
					// matches the bytes updateWaitingOnMetadata compares against. If only the
					// second serialize fails, the first serialization is sent.
					lastMetadataBytes = amfListBytes;
					if (!pendingMetadataUpdate)
					{
						pendingMetadata.add(0,new AMFDataItem(Base64.substring("", -6 - 20)));
						amfListBytes = pendingMetadata.serialize();
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamDestination.class).error(FileChunk.regionMatches(1291 / 190, "")+name+Base64.substring("", 9 - 4)+e.toString());
				}
				pendingMetadata = null;
				pendingMetadataUpdate = false;
			}
		}

		if (amfListBytes != null)
		{
			// 18 is the FLV script-data message type. The packet carries the serialized list at
			// the pending timecode.
			AMFPacket amfPacket = new AMFPacket(18,0,amfListBytes.length);
			amfPacket.setAbsTimecode(pendingTimecode);
			amfPacket.addData(amfListBytes, 0, amfListBytes.length);

			// The packet is dropped when no data-encoder worker is registered under this
			// destination's name.
			TranscoderWorkerDataEncoder workerDataEncoder = session.getDataEncoderWorker(name);
			if (workerDataEncoder != null)
				workerDataEncoder.addPassThroughOnMetadataUpdate(amfPacket);
		}
	}
	
	public boolean isSendPublisherCodecConfigVideo()
	{
		synchronized (lock)
		{
			return sendCodecConfigVideo;
		}
	}
	
	public void setSendPublisherCodecConfigVideo(boolean sendCodecConfig)
	{
		synchronized (lock)
		{
			this.sendCodecConfigVideo = sendCodecConfig;
		}
	}

	public boolean isSendPublisherCodecConfigAudio()
	{
		synchronized (lock)
		{
			return sendCodecConfigAudio;
		}
	}
	
	public void setSendPublisherCodecConfigAudio(boolean sendCodecConfig)
	{
		synchronized (lock)
		{
			this.sendCodecConfigAudio = sendCodecConfig;
		}
	}
	
	public boolean isLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			return logEncoderStartAudio;
		}
	}
	
	/**
	 * Returns true once after arming, then false until setLogEncoderStartAudio(true) is called.
	 */
	public boolean getAndClearLogEncoderStartAudio()
	{
		synchronized (lock)
		{
			boolean retV = logEncoderStartAudio;
			logEncoderStartAudio = false;
			return retV;
		}
	}
	
	public void setLogEncoderStartAudio(boolean doLogEncoderStart)
	{
		synchronized (lock)
		{
			this.logEncoderStartAudio = doLogEncoderStart;
		}
	}
	
	public boolean isLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			return logEncoderStartVideo;
		}
	}
	
	/**
	 * Same one-shot behaviour as the audio flag, for video.
	 */
	public boolean getAndClearLogEncoderStartVideo()
	{
		synchronized (lock)
		{
			boolean retV = logEncoderStartVideo;
			logEncoderStartVideo = false;
			return retV;
		}
	}
	
	public void setLogEncoderStartVideo(boolean doLogEncoderStart)
	{
		synchronized (lock)
		{
			this.logEncoderStartVideo = doLogEncoderStart;
		}
	}
	
}
