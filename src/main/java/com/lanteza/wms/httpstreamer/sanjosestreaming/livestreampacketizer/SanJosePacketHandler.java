/*
 * Cuts a live stream's audio (type 8), video (type 9) and data (type 18) packets into time-bounded
 * chunks and hands them to an ISanJoseChunkWriter. handlePacket can first reorder packets through
 * a LiveReceiverPacketSorter. handlePacketSorted then pulls codec settings out of H.264, AAC and
 * MP3 packets, drops video until the first key frame and drops audio or video whose timecode goes
 * backwards. It wraps each accepted packet in a SanJosePacketHolder and passes it to handleHolder,
 * which asks handleHolderInternal to either write the holder into the open chunk or hold it in
 * pendingHolders; a flush replays that queue. A chunk is ended lazily by the holder that follows a
 * flush. setChunkWriter must be called before packets arrive, because chunk start, end and
 * codec-info calls use chunkWriter without a null check.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SanJosePacketHandler
{
	/**
	 * Set by resetStream and consumed by handleHolderInternal at the next key frame (or at the
	 * next holder, for audio-only streams) to force a chunk break.
	 */
	private boolean resetPending = false;
	/**
	 * While true, handlePacketSorted drops every video packet that is not a key frame.
	 */
	private boolean awaitingFirstKeyFrame = true;	
	/**
	 * A value of -1 means no packet accepted yet; audio or video packets older than the last
	 * accepted one are dropped.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	
	private boolean videoConfigPending = true;
	private boolean audioConfigPending = true;
		
	/**
	 * Decoded from the last AAC config packet; its sample rate and frame size drive the AAC
	 * timecode tracking below.
	 */
	private AACFrame aacFrame = null;
	private int audioSampleRate = -1;
	/**
	 * Running AAC position in samples rather than milliseconds; it is reset whenever the sample
	 * rate changes.
	 */
	private long audioSampleTimecode = -1;

	private SanJosePacketHolder lastHolder = null;
	
	/**
	 * Milliseconds of stream time to keep queuing holders while either publish codec id is still
	 * unknown.
	 */
	private int waitForCodecTime = 9000;
	/**
	 * Chunk length in milliseconds; video chunk ends snap to multiples of it, and audio-only
	 * chunks end once they span it.
	 */
	private int chunkDurationTarget =  10000;
	private int chunkDurationTolerance = 500;
	/**
	 * Cap on queued holders; beyond it, both the codec wait and a pending break are cut short.
	 */
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;

	/**
	 * A value of 0 or less bypasses the packet sorter.
	 */
	private int packetSortTime = 0;
	private boolean debugAACTimecodes = false;

	/**
	 * Both stay -1 until the stream reports a publish codec; which ones are set picks the
	 * audio+video, video-only or audio-only chunking rules.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Becomes true once the initial codec wait ends, after which the codec ids stop being polled.
	 */
	private boolean codecWaitDone = false;
	private long firstTimecode = -1;

	/**
	 * End timecode of the last audio holder seen since the last chunk break.
	 */
	private long lastAudioEndTimecode = -1;
	/**
	 * Timecode of the key frame that started a pending break; the break completes once audio
	 * reaches it.
	 */
	private long chunkKeyTimecode = -1;
	private boolean chunkBreakPending = false;
	

	/**
	 * Set by the first holder after a chunk ends; -1 means no chunk has begun.
	 */
	private long chunkStartTimecode = -1;
	private long chunkVideoStart = -1;
	/**
	 * Grid boundary that a key frame's timecode must reach to end the chunk.
	 */
	private long chunkVideoEnd = -1;
	private long keyFrameCount = 0;
	private boolean chunkOpen = false;
	/**
	 * Set by a flush; the next holder ends the chunk at its own timecode before anything else
	 * happens.
	 */
	private boolean chunkEndPending = false;
	private int chunkIndex = 1;
	
	private ISanJoseChunkWriter chunkWriter = null;
	
	/**
	 * Per-chunk counts; a zero count makes writeHolder emit a codec config packet ahead of the
	 * chunk's first audio or video packet.
	 */
	private int chunkAudioCount = 0;
	private int chunkVideoCount = 0;
	private int chunkDataCount = 0;

	private boolean packetizeEnabled = true;
	
	private MediaCodecInfoAudio audioCodecInfo = null;
	private MediaCodecInfoVideo videoCodecInfo = null;

	/**
	 * Codec info for the current chunk, written once per chunk and cleared when the chunk ends.
	 */
	private MediaCodecInfoAudio chunkAudioCodecInfo = null;
	private boolean audioInfoWritten = false;
	private MediaCodecInfoVideo chunkVideoCodecInfo = null;
	private boolean videoInfoWritten = false;
	
	/**
	 * Latest metadata packet, copied into every holder so that each chunk can get its own copy.
	 */
	private AMFPacket metaDataPacket = null;
	private boolean metaDataWritten = false;
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	/**
	 * True means the next out-of-order packet may still log a warning; after one warning it stays
	 * false until a reset.
	 */
	private boolean audioOutOfOrderWarned = true;
	private boolean videoOutOfOrderWarned = true;

	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	/**
	 * Holders kept back during the codec wait or a pending chunk break, in arrival order.
	 */
	private List<SanJosePacketHolder> pendingHolders = new ArrayList<SanJosePacketHolder>();
	
	public void startStream(IMediaStream stream)
	{
		// Starts from a clean timing state without setting resetPending, so the first chunk is not
		// forced to break.
		resetTimestamps();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.regionMatches(64 + 113, "") + buildStreamLabel(stream) + "");
	}
	
	public void resetStream(IMediaStream stream)
	{
		// Unlike resetTimestamps, this also sets resetPending, so the next key frame closes the
		// current chunk. The packet sorter is replaced, and any packets it still held are
		// discarded.
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;
		audioOutOfOrderWarned = true;
		videoOutOfOrderWarned = true;		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		awaitingFirstKeyFrame = true;
		resetPending = true;
		packetSorter = new LiveReceiverPacketSorter();
	}
	
	private final void resetTimestamps()
	{
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;
		audioOutOfOrderWarned = true;
		videoOutOfOrderWarned = true;		
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		awaitingFirstKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	private final String buildStreamLabel(IMediaStream stream)
	{
		// Joins the application, instance and stream names for log messages.
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}
			
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		handlePacket(stream,packet,false);
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet, boolean isLive)
	{			
		// With sorting enabled, each packet is stored with its arrival time, and only the packets
		// the sorter returns for that time and window are processed, in the order they are
		// returned.
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream,packet,isLive);
		}
		else
		{
			long curTime = System.currentTimeMillis();
			
			packetSorter.addPacket(packet, curTime);
			List<AMFPacket> packets = packetSorter.getPackets(curTime, packetSortTime);
			if (packets.size() > 0)
			{
				for(AMFPacket packetTmp : packets)
				{
					handlePacketSorted(stream,packetTmp,isLive);
				}
			}
		}
	}
	
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet, boolean isLive)
	{	
		try
		{
			// Absolute timecode in milliseconds; it drives ordering checks, the codec wait and
			// chunk boundaries.
			long timecode = packet.getAbsTimecode();

			int packetType = packet.getType();
			if (packet.getSize() > 0)
			{
				// build a reference to the metadata packet
				if (packetType == 18)
				{
					try
					{
						byte[] packetData = packet.getData();
						if (packetData != null && packetData.length > 0)
						{
							int offset = 0;
							// A leading zero byte is skipped so AMF decoding starts at the first
							// value.
							if (packetData[0] == 0)
								offset++;

							AMFDataList amfData = new AMFDataList(packetData, offset, packetData.length - offset);
							if (amfData.size() > 1)
							{
								// When the first string matches a fixed name it is removed, so the
								// following string is read as the key.
								if (amfData.get(0).getType() == 2 && amfData.getString(0).equals(Base64.substring("", -8 - 19)))
									amfData.remove(0);

								if (amfData.size() > 1 && amfData.get(0).getType() == 2)
								{
									String keyName = amfData.getString(0);
									// Only a data packet whose key matches the fixed name becomes
									// the metadata reference; other data packets still pass
									// through as ordinary data.
									if (keyName.equalsIgnoreCase(FileChunk.regionMatches(88 - 83, "")))
										metaDataPacket = packet;
								}
							}
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(SanJosePacketHandler.class).error(FileChunk.regionMatches(-1 - 5, "") + e.toString());
					}
				}

				// Without in-band metadata, the stream's metadata provider is asked for packets at
				// this timecode, and the first one found is used.
				if (metaDataPacket == null)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List<AMFPacket> metaDataList = new ArrayList<AMFPacket>();
						metaDataProvider.onStreamStart(metaDataList, timecode);

						if (metaDataList.size() > 0)
						{
							AMFPacket metaDataPacketTmp = metaDataList.get(0);
							if (metaDataPacketTmp != null)
							{
								metaDataPacket = metaDataPacketTmp;
							}
						}
					}
				}

				// Codec ids are polled from the publish side on every packet until the codec wait
				// ends, because they may become known only after streaming starts.
				if (!codecWaitDone)
				{
					if (videoCodecId == -1)
					{
						int vc = stream.getPublishVideoCodecId();
						if (vc != -1)
						{
							videoCodecId = vc;

							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.regionMatches(21 * 5, "") + buildStreamLabel(stream) + FileChunk.regionMatches(27 * 27, "") + FLVUtils.videoCodecToString(vc));
						}
					}

					if (audioCodecId == -1)
					{
						int ac = stream.getPublishAudioCodecId();
						if (ac != -1)
						{
							audioCodecId = ac;

							WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.substring("", 23 + 28) + buildStreamLabel(stream) + Base64.substring("", 38 - -58) + FLVUtils.audioCodecToString(ac));
						}
					}
				}
				
				boolean process = true;
				boolean codecConfig = false;
				boolean key = false;
				int videoCodec = -1;
				int audioCodec = -1;
								
				if (packetType == 9)
				{				
					codecConfig = FLVUtils.isVideoCodecConfig(packet);							
					key = FLVUtils.isVideoKeyFrame(packet);
					videoCodec = FLVUtils.getVideoCodec(packet.getFirstByte());

					// The switch uses the stream's publish codec id rather than the packet's own
					// codec, so config is decoded only when the stream is H.264 (7).
					if (codecConfig)
					{
						switch (videoCodecId)
						{
							case 7:
								// The AVC decoder configuration follows the 5-byte FLV video tag
								// header; the raw bytes after it are kept so writeHolder can
								// rebuild a sequence header for each chunk.
								H264CodecConfigInfo h264info = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5) : null;
								if (h264info != null)
								{
									byte codecConfigByes[] = new byte[packet.getSize() - 5];
									System.arraycopy(packet.getData(), 5, codecConfigByes, 0, codecConfigByes.length);

									videoCodecInfo = new MediaCodecInfoVideo();
									videoCodecInfo.setCodecId(7);
									videoCodecInfo.setVideoLevel(h264info.levelIDC);
									videoCodecInfo.setVideoProfile(h264info.profileIDC);
									videoCodecInfo.setVideoWidth(h264info.width);
									videoCodecInfo.setVideoHeight(h264info.height);
									videoCodecInfo.setDisplayWidth(h264info.displayWidth);
									videoCodecInfo.setDisplayHeight(h264info.displayHeight);
									videoCodecInfo.setFrameRate(h264info.frameRate);
									videoCodecInfo.setCodecConfig(codecConfigByes);
									if (videoConfigPending)
										videoConfigPending = false;
								}
								break;
						}
					}
					
					// Gating happens before the ordering checks, so leading non-key video never
					// becomes a holder, and a reset makes the stream wait for a key frame again.
					if (awaitingFirstKeyFrame)
					{
						if (key)
							awaitingFirstKeyFrame = false;
						else
							process = false;
					}			
				}
				else if (packetType == 8)
				{				
					codecConfig = FLVUtils.isAudioCodecConfig(packet);							
					audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());					
					if (codecConfig)
					{
						switch (audioCodec)
						{
							case 10:
								// AAC config starts after the 2-byte FLV audio header; a size of
								// at least 4 ensures at least two config bytes.
								aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
								
								if (aacFrame != null)
								{
									byte codecConfigByes[] = new byte[packet.getSize() - 2];
									System.arraycopy(packet.getData(), 2, codecConfigByes, 0, codecConfigByes.length);

									audioCodecInfo = new MediaCodecInfoAudio();
									audioCodecInfo.setCodecId(10);
									audioCodecInfo.setAudioObjectType(aacFrame.getProfileObjectType());
									audioCodecInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
									audioCodecInfo.setAudioChannels(aacFrame.getChannels());
									audioCodecInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
									audioCodecInfo.setCodecConfig(codecConfigByes);
								
									if (audioConfigPending)
										audioConfigPending = false;
								}
								break;
						}
					}

					// MP3 has no config packet, so codec info is built once from the frame header
					// in bytes 1 to 4 of the first MP3 packet large enough to hold one.
					if (audioCodec == 2 && audioCodecInfo == null)
					{
						if (packet.getSize() >= 5)
						{
							byte mp3Header[] = new byte[4];
							MP3HeaderData hdr = new MP3HeaderData();
							System.arraycopy(packet.getData(), 1, mp3Header, 0, mp3Header.length);
				            int mp3HeaderInt = MP3BufferedDecoder.syncHeader((byte)0, mp3Header, hdr);
				            if (mp3HeaderInt != 0)
				            {
				            	MP3BufferedDecoder.decodeHeader(mp3HeaderInt, 0, hdr);
				            	int channels = 2;
				            	// Channel mode 3 is mono; every other mode counts as two channels.
				            	switch(hdr.h_mode)
				            	{
					            	case 0: channels = 2; break;
					            	case 1: channels = 2; break;
					            	case 2: channels = 2; break;
					            	case 3: channels = 1; break;
				            	}
				            	
								audioCodecInfo = new MediaCodecInfoAudio();
								audioCodecInfo.setCodecId(2);
								audioCodecInfo.setAudioObjectType(MP3Utils.layerToObjectType(hdr.h_layer)); 
								audioCodecInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hdr)); 
								audioCodecInfo.setAudioChannels(channels);
								audioCodecInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hdr));

								if (audioConfigPending)
								{
									String codecsStr = audioCodecInfo.toCodecsStr();
									// An object type other than 34 only triggers a warning, logged
									// once while audioConfigPending is still set.
									if (audioCodecInfo.getAudioObjectType() != 34) // MP3 codec
										WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.regionMatches(424 / 105, "") + buildStreamLabel(stream) + FileChunk.regionMatches(-50 - -43, "") + codecsStr + FileChunk.regionMatches(-18 - -25, ""));
									
									audioConfigPending = false;
								}
				            }
						}
					}				
				}
				else if (packetType != 18)
				{
					// Packet types other than audio, video and data are ignored.
					process = false;
				}
						
				if (process)
				{
					if (packetType == 9)
					{
											
						// An out-of-order video packet is counted and dropped, and
						// lastVideoTimecode does not move, so it stays the bar for the following
						// packets.
						if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
						{
							if (videoOutOfOrderWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(FileChunk.regionMatches(1313 / 193, "") + buildStreamLabel(stream) + FileChunk.regionMatches(510 / 88, "") + timecode + "" + lastVideoTimecode);
								videoOutOfOrderWarned = false;
							}
							videoOutOfOrderCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							videoOutOfOrderCount = 0;
							if (process)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, 9, videoCodec, codecConfig, timecode);
								holder.setKey(key);
								holder.setCodecInfo(videoCodecInfo);
								holder.setMetaDataPacket(metaDataPacket);

								handleHolder(holder);
							}
						}
						
					}
					else if (packetType == 8)
					{
						// Audio follows the same rule as video: a packet with an older timecode is
						// counted and dropped.
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (audioOutOfOrderWarned)
							{
								WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.substring("", 299 / 53) + buildStreamLabel(stream) + Base64.substring("", -62 - -47) + timecode + "" + lastAudioTimecode);
								audioOutOfOrderWarned = false;
							}
							audioOutOfOrderCount++;
						}
						else
						{
							lastAudioTimecode = timecode;
							audioOutOfOrderCount = 0;
							// Converts milliseconds to 90 kHz units; AAC tracking may replace this
							// value with one derived from the sample position.
							long timecode_90 = timecode * 90;
							
							// track the AAC sample position to smooth the timecodes
							if (!codecConfig && audioCodec == 10 && aacFrame != null)
							{
								// A first AAC frame, or a change in sample rate, re-bases the
								// sample position on the packet timecode.
								if (this.audioSampleRate == -1 || (this.audioSampleRate != aacFrame.getSampleRate()))
								{
									this.audioSampleRate = aacFrame.getSampleRate();
									audioSampleTimecode = Math.round((timecode * this.audioSampleRate) / 1000.0);
								}
								else
								{
									// advance by one frame if the packet timecode is close to the expected one
									long nextSampleTimecode = audioSampleTimecode + aacFrame.getSampleCount();
									// Example: at 44100 Hz with 1024-sample frames and a position
									// of 44100 (1000 ms), the next position is 45124, which gives
									// round(1023.22) = 1023 ms.
									long nextTimecode = Math.round((nextSampleTimecode * 1000.0) / this.audioSampleRate);									
									long diff = timecode - nextTimecode;
									
									int diffAbs = (int)Math.abs(diff);
									if (debugAACTimecodes)
										System.out.println(Base64.substring("", 859 / 169) + diffAbs + Base64.substring("", 117 + 46) + nextTimecode + "" + timecode + ""+ this.audioSampleRate);
									
									// A packet at 1022 to 1024 ms advances the position by exactly
									// one frame, and the 90 kHz value becomes round(45124 * 90000
									// / 44100) = 92090. Any larger gap re-bases the position on
									// the packet's own timecode.
									if (diffAbs <= 1)
									{
										timecode_90 = Math.round((double)(nextSampleTimecode * 90000L) / this.audioSampleRate);
										audioSampleTimecode = nextSampleTimecode;							
									}
									else
									{
										audioSampleTimecode = (long)Math.round((timecode * this.audioSampleRate) / 1000.0);
										if (debugAACTimecodes)
											System.out.println(FileChunk.regionMatches(44 - -37, "") + (long)audioSampleTimecode);
									}
									
								}
							}
							
							if (process)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, 8, audioCodec, codecConfig, timecode);
								holder.setCodecInfo(audioCodecInfo);	
								holder.setMetaDataPacket(metaDataPacket);
								
								handleHolder(holder);
							}
						}
						
					}
					else if (packetType == 18)
					{
						// Data packets at the same timecode are accepted; older ones are dropped
						// silently and do not count toward a reset.
						if (lastDataTimecode < 0 || timecode >= lastDataTimecode)
						{
							lastDataTimecode = timecode;
							
							if (process)
							{
								SanJosePacketHolder holder = new SanJosePacketHolder(packet, 18, -1, false, timecode);
								holder.setMetaDataPacket(metaDataPacket);
								handleHolder(holder);
							}
						}					
					}
				}
			}
		}	
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.regionMatches(1044 / 251, "") + e.toString());
			e.printStackTrace();
		}	
		
		// Counters go back to 0 on every accepted packet, so this fires only after more than 10
		// out-of-order packets in a row on one track. The reset lets the next packets through and
		// forces a new chunk.
		if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10)
		{
			WMSLoggerFactory.getLogger(SanJosePacketHandler.class).warn(Base64.substring("", 9 + 78) + buildStreamLabel(stream) + FileChunk.regionMatches(32 - -11, "") + audioOutOfOrderCount + "" + videoOutOfOrderCount + Base64.substring("", -12 - 23));

			audioOutOfOrderCount = 0;
			videoOutOfOrderCount = 0;
			
			resetStream(stream);
		}		
	}
	
	public void handleHolder(SanJosePacketHolder holder)
	{
		try
		{
			// The new holder is judged against the current queue size, which handleHolderInternal
			// compares with maxSaveHolderSize.
			HandlerHolderResult handlerResult = handleHolderInternal(holder,false,pendingHolders.size());
			if (handlerResult.addToQueue)
				pendingHolders.add(holder);
			// On a flush, every queued holder, including the one just added, is replayed in order
			// with size 0, so the size cap cannot trigger again during the replay. Holders that
			// come back as queued are kept for the next flush.
			if (handlerResult.flushQueue)
			{
				List<SanJosePacketHolder> saveHolders = new ArrayList<SanJosePacketHolder>();
				for(SanJosePacketHolder pendingHolder : pendingHolders)
				{
					handlerResult = handleHolderInternal(pendingHolder,true,0);
					if (handlerResult.addToQueue)
						saveHolders.add(pendingHolder);
				}
				pendingHolders.clear();
				pendingHolders = saveHolders;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.substring("", -58 - -17) + e.toString());
			e.printStackTrace();
		}	
	}
	
	/**
	 * addToQueue means the holder was not written and must be kept back; flushQueue means the
	 * queued holders should now be replayed.
	 */
	class HandlerHolderResult
	{
		boolean addToQueue = false;
		boolean flushQueue = false;
	}
	
	/**
	 * Decides whether a holder is written into the current chunk, held back, or closes the chunk.
	 * Closing happens in two steps: a flush sets chunkEndPending, and the next holder ends the
	 * chunk at its own timecode.
	 */
	public HandlerHolderResult handleHolderInternal(SanJosePacketHolder holder, boolean forced, int size)
	{
		HandlerHolderResult handlerResult = new HandlerHolderResult();
		
		long timecode = holder.getTimecode();
		long timecodeEnd = timecode + holder.getDuration();
		
		int type = holder.getType();
		holder.getCodec();
		
		long chunkTimecode = holder.getTimecode();
		long timecodeOffset = 0;
		// For video, the composition offset is added so that chunkTimecode is the presentation
		// time when chunkBreakOnPTS is set.
		if (type == 9 && holder.getPacket() != null)
			timecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		
		// break on presentation timecode
		if (chunkBreakOnPTS)
			chunkTimecode += timecodeOffset;	
		
		// During the codec wait, every holder is queued. The wait ends when both codec ids are
		// known, when the queue exceeds maxSaveHolderSize, or when stream time passes
		// waitForCodecTime; the holder that ends it asks for a flush, and the backlog is replayed
		// through the chunking below.
		if (!codecWaitDone)
		{
			boolean addtoQueue = false;
			
			if (firstTimecode == -1)
				firstTimecode = timecode;
			
			if (videoCodecId != -1 && audioCodecId != -1)
			{
				codecWaitDone = true;

				handlerResult.addToQueue = true;
				handlerResult.flushQueue = true;
				addtoQueue = true;
			}
			else
			{
				// max buffer check
				if (size <= maxSaveHolderSize)
				{			
					// Example: with a first timecode of 5000 and a wait of 9000, a holder at 14001
					// forces the start; a holder at 14000 does not.
					if ((timecode - firstTimecode) > waitForCodecTime)
					{
						// force start
						codecWaitDone = true;
						handlerResult.addToQueue = true;
						handlerResult.flushQueue = true;
						addtoQueue = true;
					}
					else
					{
						handlerResult.addToQueue = true;
						addtoQueue = true;						
					}
				}
				else
				{
					codecWaitDone = true;
					handlerResult.addToQueue = true;
					handlerResult.flushQueue = true;
					addtoQueue = true;						
				}
			}
			
			if (addtoQueue)
				return handlerResult;
		}
		
		// Ending the chunk before this holder is placed makes the replayed key frame the first
		// packet of the new chunk. All per-chunk state is cleared so that codec info and metadata
		// are written again.
		if (chunkEndPending)
		{
			endChunkAt(timecode);
			
			lastAudioEndTimecode = -1;
			chunkKeyTimecode = -1;
			chunkStartTimecode = -1;
			chunkVideoStart = -1;
			chunkVideoEnd = -1;
			chunkBreakPending = false;
			chunkAudioCodecInfo = null;
			audioInfoWritten = false;
			chunkVideoCodecInfo = null;
			videoInfoWritten = false;
			metaDataWritten = false;
			keyFrameCount = 0;
			chunkEndPending = false;
		}

		// The first holder after a chunk ends fixes the start timecode that startChunkAt will use.
		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;

		boolean flushHolders = false;
		
		if (videoCodecId != -1 && audioCodecId != -1)
		{
			boolean keyFound = false;

			if (type == 9)
			{
				// While a break is pending, every video packet is held back for the next chunk; a
				// second key frame completes the break at once.
				if (chunkBreakPending)
				{
					// keep adding until we get an audio packet
					handlerResult.addToQueue = true;
					keyFound = holder.isKey();
				}
				else if (holder.isKey())
				{				
					// does video codec config change
					boolean videoInfoChanged = false;
					// Compared with the codec info of the chunk's first key frame, a changed H.264
					// config forces a new chunk.
					MediaCodecInfoVideo curVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
					if (curVideoCodecInfo != null)
					{
						if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(curVideoCodecInfo))
							videoInfoChanged = true;
						
						if (chunkVideoCodecInfo == null)
							chunkVideoCodecInfo = curVideoCodecInfo;
					}					
					// a stream reset forces a new chunk
					if (resetPending)
					{
						videoInfoChanged = true;
						resetPending = false;
					}
					
					keyFrameCount++;
					if (chunkVideoStart < 0)
					{
						chunkVideoStart = chunkTimecode;
						// Rounds up to the next multiple of the target. Example: a target of 10000
						// and a first key at 23500 give an end of 30000, so the first key frame at
						// or after 30000 breaks the chunk.
						chunkVideoEnd = (((chunkTimecode / chunkDurationTarget) + 1) * chunkDurationTarget);
					}
									
					
					// A break also happens after too many key frames, or when the timecode falls
					// before the chunk start. The key frame itself is held back and begins the
					// next chunk.
					if (videoInfoChanged || 
						((keyFrameCount > maxChunkKeyCount) || (timecode < chunkStartTimecode) || (chunkTimecode >= chunkVideoEnd))
						)
					{
						chunkKeyTimecode = timecode;
						chunkBreakPending = true;
						
						handlerResult.addToQueue = true;
					}
				}
			}
			else if (type == 8)
			{
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				// Audio keeps being written to the old chunk while a break is pending, so the
				// audio covers the gap up to the key frame.
				lastAudioEndTimecode = timecodeEnd;	
			}
			
			if (chunkBreakPending)
			{
				// The break completes when audio reaches the key frame's timecode, when another
				// key frame arrives, or when the queue exceeds the cap. The audio packet that
				// completes it is held back for the new chunk.
				if (
						(size > maxSaveHolderSize)
						||
						(keyFound || (lastAudioEndTimecode >= chunkKeyTimecode))						
					)
				{
					flushHolders = true;
					
					if (type == 8)
						handlerResult.addToQueue = true;
				}
			}
		}
		else if (videoCodecId != -1) // video only
		{
			// Without audio to wait for, a key frame that breaks the chunk flushes at once and is
			// held back for the next chunk.
			if (holder.isKey())
			{
				boolean videoInfoChanged = false;

				MediaCodecInfoVideo curVideoCodecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (curVideoCodecInfo != null)
				{
					if (chunkVideoCodecInfo != null && !chunkVideoCodecInfo.equals(curVideoCodecInfo))
						videoInfoChanged = true;
					
					if (chunkVideoCodecInfo == null)
						chunkVideoCodecInfo = curVideoCodecInfo;
				}					

				// a stream reset forces a new chunk
				if (resetPending)
				{
					videoInfoChanged = true;
					resetPending = false;
				}
				
				keyFrameCount++;
				if (chunkVideoStart < 0)
				{
					chunkVideoStart = chunkTimecode;
					chunkVideoEnd = (((chunkTimecode / chunkDurationTarget) + 1) * chunkDurationTarget);
				}
								
				if (videoInfoChanged || 
					((keyFrameCount > maxChunkKeyCount) || (timecode < chunkStartTimecode) || (chunkTimecode >= chunkVideoEnd))
					)
				{
					chunkKeyTimecode = timecode;
					chunkBreakPending = true;
					flushHolders = true;
					handlerResult.addToQueue = true;
				}
			}
		}
		else // audio only
		{
			boolean videoInfoChanged = false;
			
			if (resetPending)
			{
				videoInfoChanged = true;
				resetPending = false;
			}	

			// In audio-only mode the holder is still written to the current chunk; the chunk then
			// closes once it spans the target. Example: a start of 0, a target of 10000 and a
			// packet ending at 10003 close it.
			if (videoInfoChanged || (size > maxSaveHolderSize)
					|| 
					(
						(timecodeEnd < chunkStartTimecode) || (timecodeEnd - chunkStartTimecode) >= chunkDurationTarget
					)
				)
			{
				flushHolders = true;			
			}
		}
		
		// Writing path: the chunk opens lazily, metadata and codec info are written once per
		// chunk, and holders whose type the writer does not packetize are skipped.
		if (!handlerResult.addToQueue)
		{
			if (!chunkOpen)
			{
				startChunkAt(chunkStartTimecode);
				chunkOpen = true;
			}
			
			if (!metaDataWritten)
			{
				// write metadata to chunk
				AMFPacket metaDataPacket = holder.getMetaDataPacket();

				if (metaDataPacket != null)
				{
					// The metadata is stamped with the current holder's timecode, not with its
					// original one.
					SanJosePacketHolder metadataHolder = new SanJosePacketHolder(metaDataPacket, 18, -1, false, holder.getTimecode());
					chunkWriter.setMetaData(metadataHolder);
					metaDataWritten = true;
				}
			}
			
			if (holder.getType() == 8)
			{
				if (chunkAudioCodecInfo == null)
					chunkAudioCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			}
			
			// If no codec info is known yet, it is written later, by the first holder in the same
			// chunk that has it.
			if (chunkAudioCodecInfo != null && !audioInfoWritten)
			{
				chunkWriter.setCodecInfoAudio(chunkAudioCodecInfo);
				audioInfoWritten = true;
			}
			
			if (chunkVideoCodecInfo != null && !videoInfoWritten)
			{
				chunkWriter.setCodecInfoVideo(chunkVideoCodecInfo);
				videoInfoWritten = true;
			}

			boolean addHolder = true;
			switch (holder.getType())
			{
			case 8:
				if (!chunkWriter.isPacketizeAudio())
					addHolder = false;
				break;
			case 9:
				if (!chunkWriter.isPacketizeVideo())
					addHolder = false;
				break;
			case 18:
				if (!chunkWriter.isPacketizeData())
					addHolder = false;
				break;
			}

			if (addHolder)
				writeHolder(holder);
		}
		
		if (flushHolders)
		{
			// A flush with no open chunk only prints a line and leaves chunkEndPending false, so
			// no endChunk call follows.
			if(!chunkOpen)
				System.out.println(FileChunk.regionMatches(29 * 51, ""));
			
			if (chunkOpen)
			{
				chunkEndPending = true;	
				chunkOpen = false;
			}
				
			handlerResult.flushQueue = true;			
		}
		
		return handlerResult;
	}
	
	/**
	 * Passes the chunk index and the stream-level codec ids to the writer, and resets the
	 * per-chunk packet counts.
	 */
	private final void startChunkAt(long timecode)
	{
		chunkWriter.startChunk(chunkIndex,videoCodecId,audioCodecId,timecode);	
		chunkAudioCount = 0;
		chunkVideoCount = 0;
		chunkDataCount = 0;
	}

	/**
	 * Also clears the counts, so the next chunk again gets a codec config packet before its first
	 * audio or video packet.
	 */
	private final void endChunkAt(long timecode)
	{
		chunkWriter.endChunk(timecode);
		chunkAudioCount = 0;
		chunkVideoCount = 0;
		chunkDataCount = 0;
	}

	/**
	 * Adds a holder to the chunk. The first H.264 video or AAC audio packet of each chunk is
	 * preceded by a rebuilt sequence header, so each chunk carries the decoder config it needs.
	 */
	private final void writeHolder(SanJosePacketHolder holder)
	{
		int htype = holder.getType();
		
		if (chunkWriter != null)
		{
			long timecode = holder.getTimecode();
			
			// Only the first video packet of a chunk gets the header, and only when its holder
			// carries codec info with config bytes.
			if (htype == 9 && chunkVideoCount == 0 && holder.getCodec() == 7)
			{
				MediaCodecInfoVideo codecInfo = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (codecInfo != null)
				{
					byte codecConfig[] = codecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						byte codecConfigData[] = new byte[codecConfig.length + 5];
						// Rebuilds the 5-byte FLV video tag header that handlePacketSorted
						// stripped: the key-frame H.264 byte, a 0 packet type for the sequence
						// header, and a zero composition offset.
						codecConfigData[0] = (byte)0x17;
						codecConfigData[1] = (byte)0x00;

						System.arraycopy(codecConfig, 0, codecConfigData, 5, codecConfig.length);
						AMFPacket codecConfigPacket = new AMFPacket(9,0,codecConfigData.length);
						codecConfigPacket.setAbsTimecode(timecode);
						codecConfigPacket.addData(codecConfigData, 0, codecConfigData.length);
						
						SanJosePacketHolder codecHolder = new SanJosePacketHolder(codecConfigPacket, 9, 7, false, timecode);
						chunkWriter.addToChunk(codecHolder);
					}
				}				
			}	
			
			if (htype == 8 && chunkAudioCount == 0 && holder.getCodec() == 10)
			{
				MediaCodecInfoAudio codecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				if (codecInfo != null)
				{
					byte codecConfig[] = codecInfo.getCodecConfig();
					if (codecConfig != null)
					{
						byte codecConfigData[] = new byte[codecConfig.length + 2];
						// Rebuilds the 2-byte FLV AAC audio header, with a 0 packet type marking
						// the AAC sequence header.
						codecConfigData[0] = (byte)0xAF;
						codecConfigData[1] = (byte)0x00;

						System.arraycopy(codecConfig, 0, codecConfigData, 2, codecConfig.length);
						AMFPacket codecConfigPacket = new AMFPacket(8,0,codecConfigData.length);
						codecConfigPacket.setAbsTimecode(timecode);
						codecConfigPacket.addData(codecConfigData, 0, codecConfigData.length);
						
						SanJosePacketHolder codecHolder = new SanJosePacketHolder(codecConfigPacket, 8, 10, false, timecode);
						chunkWriter.addToChunk(codecHolder);
					}
				}				
			}
			
			// The holder is added after any config packet, and both carry the same timecode.
			chunkWriter.addToChunk(holder);
		}
		
		// Counts are bumped even when no writer is set; data holders also fall into the last case.
		if (htype == 9)
			chunkVideoCount++;
		else if (htype == 8)
			chunkAudioCount++;
		else
			chunkDataCount++;
	}
	
	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Stream time in milliseconds, measured from the first holder, before chunking starts without
	 * both codec ids.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
	    this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return this.chunkDurationTarget;
	}

	/**
	 * Used as a divisor in handleHolderInternal, so it must be nonzero; zero would throw an
	 * ArithmeticException that handleHolder only logs.
	 */
	public void setChunkDurationTarget(int v)
	{
		this.chunkDurationTarget = v;
	}

	public int getChunkDurationTolerance()
	{
		return this.chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int v)
	{
		this.chunkDurationTolerance = v;
	}

	/**
	 * Must be set before the first holder is processed.
	 */
	public void setChunkWriter(ISanJoseChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}
	
	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	/**
	 * When true, AAC timecode tracking prints its gaps and resyncs to standard output.
	 */
	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize() 
	{
		return maxSaveHolderSize;
	}

	/**
	 * Bounds both the codec-wait queue and the queue held during a pending chunk break.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	/**
	 * Number of key frames a chunk may hold before the next key frame forces a break.
	 */
	public void setMaxChunkKeyCount(int maxChunkKeyCount) 
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * @param packetSortTime in milliseconds
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * When true, video chunk boundaries use presentation time (decode time plus composition
	 * offset) rather than decode time.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS) 
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}	
	
}
