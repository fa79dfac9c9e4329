/*
 * Cuts a live stream of FLV-style AMF packets into chunks that are written through an
 * ICupertinoChunkWriter. Packets enter through handlePacket, can pass through a time-based sorter,
 * and are then sorted into video, audio or data. Along the way codec configuration is recorded,
 * out-of-order timecodes are dropped, and 90 kHz timecodes are derived. Each packet, or each group
 * of audio packets, is wrapped in a CupertinoPacketHolder and passed to handleHolder. There
 * handleHolderInternal decides chunk boundaries from key frames, durations and codec availability,
 * and drives startChunk, addToChunk and endChunk on the writer; holders it keeps back wait in
 * pendingHolders and are replayed when it asks for a flush. All state is held in instance fields,
 * so one instance serves one stream and must see its packets in arrival order.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * Holds per-stream packetizing state; setChunkWriter has to be called before codec detection
 * completes, because handleHolderInternal calls the writer from then on.
 */
public class CupertinoPacketHandler
{
	private static final Class<CupertinoPacketHandler> CLASS = CupertinoPacketHandler.class;
	
	/**
	 * Set by resetStream so that the next usable key frame forces a new chunk, or, with no valid
	 * video codec, forces a split.
	 */
	private boolean discontinuityPending = false;	
	/**
	 * While true, video packets are dropped until a key frame arrives; resetState sets it again.
	 */
	private boolean waitingForKeyFrame = true;
	/**
	 * Last accepted audio timecode in ms, or -1 when none has been seen since the last reset;
	 * older packets are dropped and counted.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	/**
	 * Unlike the audio and video values, resetState leaves this one unchanged.
	 */
	private long lastDataTimecode = -1;
	private boolean logVideoConfig = true;
	private boolean logAudioConfig = true;
	/**
	 * Most recent decoded AAC configuration; its sample rate and samples per frame drive AAC
	 * timecode smoothing.
	 */
	private AACFrame aacConfig = null;
	private int aacSampleRate = -1;
	/**
	 * Running count of AAC samples since the accumulator was seeded from a packet timecode; -1
	 * until the first AAC frame.
	 */
	private long aacSampleAccumulator = -1;
	private int mp3SampleRate = -1;
	/**
	 * Same as the AAC accumulator, but for MP3 frames, using the samples per frame read from each
	 * frame header.
	 */
	private long mp3SampleAccumulator = -1;
	/**
	 * Audio holder being filled; it is handed to handleHolder once it holds audioGroupCount
	 * packets, carrying the timecodes of its first packet.
	 */
	private CupertinoPacketHolder audioGroup = null;
	/**
	 * Codec ids read from the published stream; -1 means not yet known.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;
	/**
	 * Once true, publish codec ids are no longer polled and handleHolderInternal leaves its
	 * waiting phase.
	 */
	private boolean codecDetectionDone = false;
	/**
	 * Timecode of the first holder seen while waiting for codecs; waitForCodecTime is measured
	 * from here.
	 */
	private long firstTimecode = -1;
	private int chunkMode = 1;							// 1 = audio and video, 2 = MP3 audio only, 3 = AAC audio only
	/**
	 * Holders that handleHolderInternal returned as accepted; they are replayed on the next flush.
	 */
	private List<CupertinoPacketHolder> pendingHolders = new ArrayList<CupertinoPacketHolder>();
	
    private int audioGroupCount = 3;					// the default is to group 3 audio packets together into one holder
    private int waitForCodecTime = 9 * 1000;			// the default is to wait up to 9 seconds for the video and audio codecs to become available
    private int chunkDurationTarget = 10 * 1000;		// default to a 10 second target duration
    private int chunkDurationTolerance = 500;			// chunk duration tolerance in ms
    private int maxSaveHolderSize = 500;				// the default is to allow 500 packet holders to be saved
    private int maxChunkKeyCount = 50;					// the default is to limit video chunks to 50 video key frames
    private boolean chunkBreakOnPTS = true;				// the default is to use PTS (rather than DTS) to break chunks on
    private int packetSortTime = 0;						// the default is 0 ms to sort packets before being packetized
    private boolean debugAACTimecodes = false;
    private boolean debugMP3Timecodes = false;
    
    
    /**
     * Scratch buffer and parse state for MP3 frame headers, created on the first MP3 packet and
     * reused for each one after it.
     */
    private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

    
	private boolean enableDataEvents = true;
	/**
	 * Codec info that belongs to the current chunk, plus flags that make sure each is passed to
	 * the writer no more than once per chunk; all are cleared when a chunk ends.
	 */
	private MediaCodecInfoAudio audioHolderCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo videoHolderCodecInfo = null;
	private boolean videoCodecInfoSent = false;

	/**
	 * End (timecode plus duration) of the latest audio holder; once it reaches chunkStartTimecode,
	 * the audio has caught up with the key frame that opens the next chunk.
	 */
	private long audioEndTimecode = -1;
	/**
	 * DTS of the key frame chosen to open the next chunk.
	 */
	private long chunkStartTimecode = -1;		
	/**
	 * True once that key frame has been chosen; holders handled after it are kept back for the
	 * next chunk.
	 */
	private boolean chunkStarted = false;
	/**
	 * Timecode of the first holder handled since the last chunk end; it is passed to startChunk
	 * and is the base for the audio-only duration check.
	 */
	private long chunkFirstTimecode = -1;
	/**
	 * Key window for the current chunk: a key frame whose chunk timecode reaches keyWindowEnd
	 * opens the next chunk; -1 means the window is not yet set.
	 */
	private long keyWindowStart = -1;
	private long keyWindowEnd = -1;
	/**
	 * Key frames counted in the current chunk; reset when the chunk ends.
	 */
	private long keyFrameCount = 0;
	/**
	 * True after startChunk has been called on the writer and before an end has been scheduled.
	 */
	private boolean chunkStartPending = false;
	/**
	 * When true, the next holder ends the chunk first, using its own timecode as the end time.
	 */
	private boolean chunkEndPending = false;

    private ICupertinoChunkWriter chunkWriter = null;
		
	
	// hold back the codec config while waiting for the first key frame
	private AMFPacket pendingVideoConfigPacket = null;		
		
	private boolean unusedFlag = true;

	/**
	 * Stream name used in the codec warnings; refreshed on each call to handlePacketSorted.
	 */
	private String streamKey = null;
	
	
	/**
	 * Clears the per-stream receive state and logs the stream name. Codec detection, chunk state
	 * and pending holders are not touched.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();
		
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(Base64.substring("", -16 - 56) + buildStreamName(stream) + "");
	}
	
	/**
	 * Does the same reset, then marks a discontinuity so the next key frame starts a fresh chunk.
	 * It is also called from handlePacket after too many dropped packets.
	 */
	public void resetStream(IMediaStream stream)
	{		
		resetState();
		
		discontinuityPending = true;
	}
	
	/**
	 * Resets drop counters, warning flags, last audio and video timecodes and the key-frame wait.
	 * Sample accumulators, the audio group and chunk state are kept.
	 */
	private final void resetState()
	{
		audioDroppedCount = 0;
		videoDroppedCount = 0;
		warnAudioTimecode = true;
		warnVideoTimecode = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitingForKeyFrame = true;

		// Replacing the sorter discards any packets it was still holding.
		packetSorter = new LiveReceiverPacketSorter();							
	}
	
	/**
	 * Joins the application name, the application instance name and the stream name into one label
	 * for log lines.
	 */
	private final String buildStreamName(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();		
	}
	
	
	

	/**
	 * Reorders incoming packets by arrival time when packetSortTime is above zero.
	 */
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	/**
	 * With sorting off, each packet goes straight on. Otherwise it is added with the current
	 * wall-clock time, and whatever packets the sorter hands back for that time and sort window
	 * are processed in the order returned, so one call can emit zero or several packets.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, packet);
		}
		else
		{
			long curTime = System.currentTimeMillis();
			packetSorter.addPacket(packet, curTime);
			List<AMFPacket> packets = packetSorter.getPackets(curTime, packetSortTime);
			if (packets.size() > 0) 
			{
				for(AMFPacket inPacket : packets)
				{
					handlePacketSorted(stream, inPacket);
				}
			}
		}
	}	

	/**
	 * Refreshes streamKey before processing, so codec warnings in handleHolderInternal name the
	 * current stream.
	 */
	public void handlePacketSorted(IMediaStream stream, AMFPacket packet)
	{
		streamKey = buildStreamName(stream);
		
		handlePacket(stream, packet, false);
	}
	
	
	/**
	 * Consecutive drops of out-of-order audio and video packets; an accepted packet sets its
	 * counter back to zero, and more than 10 triggers a reset.
	 */
	private int audioDroppedCount = 0;
	private int videoDroppedCount = 0;
	/**
	 * Each is cleared after its first warning, so one warning is logged per reset.
	 */
	private boolean warnAudioTimecode = true;
	private boolean warnVideoTimecode = true;
	
	/**
	 * Codec info built from the latest config packet; it is attached to every later holder of that
	 * media type.
	 */
	private MediaCodecInfoAudio audioCodecConfig = null;
	private MediaCodecInfoVideo videoCodecConfig = null;

	
	/**
	 * Classifies the packet, records codec config, drops packets whose timecode goes backwards,
	 * derives a 90 kHz timecode and passes holders on. Exceptions are logged and swallowed, so the
	 * drop-count check at the end still runs.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean isDataOnly)
	{		
		try 
		{
			// Absolute timecode in milliseconds; multiplying by 90 gives 90 kHz units, so 1000 ms
			// becomes 90000.
			long timecode = amfPacket.getAbsTimecode();

			int type = amfPacket.getType();
			
			int packetLen = amfPacket.getSize();
			
			// Empty packets are skipped entirely, but the dropped-packet check below still runs.
			if (packetLen > 0)
			{    
				boolean isKeyFrame = false;
				boolean isConfigPacket = false;
				boolean isPacketValid = true;

				// detect the audio and video codec when the stream is started
				if (!codecDetectionDone)
				{
					// Polls the published codec ids on each packet until they are known; each one
					// is logged once, together with whether it is supported.
					if (videoCodecId == -1)
					{
						int fd = stream.getPublishVideoCodecId();					
						if (fd != -1)
						{
							videoCodecId = fd;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", -59 - 33)+buildStreamName(stream)+FileChunk.regionMatches(31 * 63, "")+FLVUtils.videoCodecToString(fd)+FileChunk.regionMatches(1058 / 218, "")+isValidVideoCodec(fd));
						}
					}
					
					if (audioCodecId == -1)
					{
						int fd = stream.getPublishAudioCodecId();					
						if (fd != -1)
						{
							audioCodecId = fd;
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 45 * 31)+buildStreamName(stream)+FileChunk.regionMatches(-30 - 37, "")+FLVUtils.audioCodecToString(fd)+Base64.substring("", 33 - 4)+isValidAudioCodec(fd));
						}
					}
				}
				
				int videoCodec = -1;
				int audioCodec = -1;
				
				// packet types: 9 = video, 8 = audio, 18 = data
				if (type == 9)
				{					
                    isConfigPacket = FLVUtils.isVideoCodecConfig(amfPacket);
                    isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
                    videoCodec =  FLVUtils.getVideoCodec(amfPacket.getFirstByte());

                    if (isConfigPacket)
                    {
                    	// get the video codec info
                    	switch(videoCodecId)
                    	{
                    		case 7:
                            	// The AVC configuration starts at byte 5, after the FLV video tag
                            	// header (codec byte, packet type, 3-byte composition time).
                            	H264CodecConfigInfo avcc = (amfPacket.getSize() > 5)?H264Utils.decodeAVCC(amfPacket.getData(), 5):null;
                            	if (avcc != null)
                            	{
                            		// Keeps everything from byte 5 on as raw codec config; a
                            		// 40-byte packet gives 35 bytes.
                            		byte[] videoCodecConfig = new byte[amfPacket.getSize() - 5];
                            		System.arraycopy(amfPacket.getData(), 5, videoCodecConfig, 0, videoCodecConfig.length);

                            		this.videoCodecConfig = new MediaCodecInfoVideo();
                            		this.videoCodecConfig.setCodecId(7);
                            		this.videoCodecConfig.setVideoLevel(avcc.levelIDC);
                            		this.videoCodecConfig.setVideoProfile(avcc.profileIDC);
                            		this.videoCodecConfig.setVideoWidth(avcc.width);
                            		this.videoCodecConfig.setVideoHeight(avcc.height);
                            		this.videoCodecConfig.setDisplayWidth(avcc.displayWidth);
                            		this.videoCodecConfig.setDisplayHeight(avcc.displayHeight);
                            		this.videoCodecConfig.setFrameRate(avcc.frameRate);
                            		this.videoCodecConfig.setCodecConfig(videoCodecConfig);
                            		
                            		// Logged once per instance; profile 66 with level 30 or lower
                            		// takes the first log branch.
                            		if (logVideoConfig)
                            		{
                            			String codecs = FileChunk.regionMatches(-26 + 113, "") + avcc.profileIDC + "" + avcc.levelIDC;
                            			
                            			if (avcc.profileIDC == 66 && avcc.levelIDC <= 30)
                            				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 57 * 19)+buildStreamName(stream)+FileChunk.regionMatches(17 * 51, "")+codecs+FileChunk.regionMatches(1286 / 210, "")+avcc.toString());
                            			else
                            				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 19 * 45)+buildStreamName(stream)+FileChunk.regionMatches(1237 / 212, "")+codecs+FileChunk.regionMatches(63 * 15, "")+avcc.toString());
                            			logVideoConfig = false;
                            		}
                            	}
                    			break;				
                    	}                		
                    }	
	  				                               
					// Until the first key frame, other video is dropped. A config packet seen in
					// that time is held, and a later one replaces an earlier one.
					if (waitingForKeyFrame)
					{
						if (isKeyFrame)
						{
							waitingForKeyFrame = false;
						}
						else
						{
							isPacketValid = false;
							
							if (isConfigPacket)
							{
								pendingVideoConfigPacket = amfPacket;
							}
						}
					}
				}
				else if (type == 8)
				{						
	                isConfigPacket = FLVUtils.isAudioCodecConfig(amfPacket);
    				audioCodec = FLVUtils.getAudioCodec(amfPacket.getFirstByte());
	                
					// AAC config starts at byte 2, after the FLV sound format byte and the AAC
					// packet type byte; 4 bytes is the minimum that covers both plus a 2-byte
					// configuration.
					if (isConfigPacket && audioCodec == 10)
					{
	                	this.aacConfig = (amfPacket.getSize() >= 4)?AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2):null;
	                	if (this.aacConfig != null)
	                	{
                    		// Copies the bytes after the 2-byte header as raw codec config.
                    		byte[] audioCodecConfig = new byte[amfPacket.getSize() - 2];
                    		System.arraycopy(amfPacket.getData(), 2, audioCodecConfig, 0, audioCodecConfig.length);

                    		this.audioCodecConfig = new MediaCodecInfoAudio();
	                		
	                		this.audioCodecConfig.setCodecId(10);
	                		this.audioCodecConfig.setAudioObjectType(this.aacConfig.getProfileObjectType());
	                		this.audioCodecConfig.setAudioSamplesPerFrame(this.aacConfig.getSampleCount());
	                		this.audioCodecConfig.setAudioChannels(this.aacConfig.getChannels());
	                		this.audioCodecConfig.setAudioSampleFrequency(this.aacConfig.getSampleRate());
                    		this.audioCodecConfig.setCodecConfig(audioCodecConfig);
	                		
                    		if (logAudioConfig)
                    		{
                    			String codecs = FileChunk.regionMatches(1032 / 224, "") + this.aacConfig.getProfileObjectType();
                    			
                    			// Logged once per instance; streams with at most 2 channels and at
                    			// most 48000 Hz take the first branch.
                    			if (this.aacConfig.getChannels() <= 2 && this.aacConfig.getSampleRate() <= 48000)
                    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 533 / 134)+buildStreamName(stream)+Base64.substring("", 883 / 210)+codecs+Base64.substring("", 1478 / 221)+this.aacConfig.toString());
                    			else
                    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 38 + 80)+buildStreamName(stream)+Base64.substring("", 59 * 61)+codecs+FileChunk.regionMatches(56 - -38, "")+this.aacConfig.toString());
                    			logAudioConfig = false;
                    		}
	                	}
					}
					
					// Builds MP3 codec info from the first packet that has a parsable frame
					// header, as long as no audio codec info exists yet.
					if (audioCodec == 2 && audioCodecConfig == null)
					{
						if (amfPacket.getSize() >= 5)
						{
							byte mp3HeaderBytes[] = new byte[4];
							MP3HeaderData mp3HeaderData = new MP3HeaderData();
							// The 4-byte frame header follows the single FLV audio tag byte.
							System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);
							int mp3HeaderInt = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
							// A zero result counts as no header found, so the config stays unset
							// and the next packet tries again.
							if (mp3HeaderInt != 0)
							{
								MP3BufferedDecoder.decodeHeader(mp3HeaderInt, 0, mp3HeaderData);
								
								int channels = 2;
								// Header mode 3 counts as one channel; every other mode counts as
								// two.
								switch(mp3HeaderData.h_mode)
								{
									case 0:
										channels = 2;
										break;
									case 1:
										channels = 2;
										break;
									case 2:
										channels = 2;
										break;
									case 3:
										channels = 1;
										break;
								}
								
								audioCodecConfig = new MediaCodecInfoAudio();
								
								audioCodecConfig.setCodecId(2);
								audioCodecConfig.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
								audioCodecConfig.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
								audioCodecConfig.setAudioChannels(channels);
								audioCodecConfig.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
								
								if (logAudioConfig)
								{
                    				String codecs = audioCodecConfig.toCodecsStr();
                    				
	                    			// Logged once per instance: object type 34 is logged as info,
	                    			// any other type as a warning.
	                    			if (audioCodecConfig.getAudioObjectType() != 34)
	                    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.substring("", 55 - 31)+buildStreamName(stream)+Base64.substring("", 614 / 136)+codecs+FileChunk.regionMatches(106 + 38, ""));
	                    			else
	                    				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 19 * 27)+buildStreamName(stream)+Base64.substring("", 11 * 49)+codecs+FileChunk.regionMatches(255 / 85, ""));
	                    			logAudioConfig = false;
								}
							}
							
    					}
					}
				}
				else if (type != 18)
				{
					// Types other than video, audio and data are dropped.
					isPacketValid = false;
				}
			
				if (isPacketValid)
				{				
					if (type == 9)
					{
						// drop video packets with invalid timecodes
						if ((lastVideoTimecode >= 0 && timecode < lastVideoTimecode))
						{
							if (warnVideoTimecode)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.regionMatches(876 / 206, "")+buildStreamName(stream)+Base64.substring("", 15 * 63)+timecode+""+lastVideoTimecode);
								warnVideoTimecode = false;
							}
							
							videoDroppedCount++;
						}
						else
						{
							lastVideoTimecode = timecode;
							videoDroppedCount = 0;
						
							if (isPacketValid)
							{
								// send the config packet held back before the first key frame
								if (pendingVideoConfigPacket != null)
								{                                                                         
                                           CupertinoPacketHolder holder = new CupertinoPacketHolder(pendingVideoConfigPacket, 9, videoCodec, true, timecode, timecode  * 90);
                                           pendingVideoConfigPacket = null;                         
                                           handleHolder(holder); 
								}

								// The 90 kHz time is the DTS in ms multiplied by 90; the
								// composition offset is applied later in handleHolderInternal.
								CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket, 9, videoCodec, isConfigPacket, timecode, timecode  * 90);
								holder.setKey(isKeyFrame);
								holder.setCodecInfo(videoCodecConfig);
							
                     			handleHolder(holder); 
							}
						}
					}
					else if (type == 8)
					{
						// drop audio packets with invalid timecodes
						if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
						{
							if (warnAudioTimecode)
							{
								WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.regionMatches(56 + 122, "")+buildStreamName(stream)+FileChunk.regionMatches(274 / 52, "")+timecode+""+lastAudioTimecode);
								warnAudioTimecode = false;
							}
							audioDroppedCount++;
						}
						else
						{							
							lastAudioTimecode = timecode;
							audioDroppedCount = 0;
	
							// Default 90 kHz time; the MP3 and AAC branches below can replace it
							// with a value derived from sample counts.
							long timecode90 = timecode * 90;
							
							// estimate MP3 timecodes from the sample count
							if (packetLen >= 5 && audioCodec == 2)
							{
								if (this.mp3HeaderBytes == null)
								{
									this.mp3HeaderBytes = new byte[4];
									this.mp3HeaderData = new MP3HeaderData();
								}
								
								System.arraycopy(amfPacket.getData(), 1, mp3HeaderBytes, 0, 4);
								
								int headerInt = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
								if (headerInt != 0)
								{									
									MP3BufferedDecoder.decodeHeader(headerInt, 0, mp3HeaderData);
									
									int samplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
									int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
									// A first frame, or a change in sample rate, seeds the
									// accumulator from the packet timecode instead of smoothing.
									if (mp3SampleRate != -1 && mp3SampleRate == sampleRate)
									{
										// Example: at 44100 Hz the accumulator is 44100 at 1000
										// ms; a 1152-sample frame at 1026 ms gives 45252 samples,
										// which rounds to 1026 ms, so diff is 0 and timecode90
										// becomes 92351 rather than 92340.
										long tAccum = this.mp3SampleAccumulator + (long)samplesPerFrame;
										long tCheckMS = Math.round(tAccum * 1000.0 / this.mp3SampleRate);
										int mp3TimecodeTolerance = 1;		// 1 ms tolerance
										
										int diff = (int)Math.abs(tCheckMS - timecode);
										
										if (debugMP3Timecodes)
											System.out.println(FileChunk.regionMatches(-40 - 56, "")+diff+Base64.substring("", 19 + 124)+tCheckMS+""+timecode+""+this.mp3SampleRate);
										
										// adjust for difference
										if  (diff <= mp3TimecodeTolerance)
										{
											timecode90 = Math.round((double)(tAccum * 90000) / (double)this.mp3SampleRate);
											this.mp3SampleAccumulator = tAccum;
										}
										else
										{
											// Outside the 1 ms tolerance, the accumulator is
											// re-seeded from the packet timecode and timecode90
											// stays at the timecode times 90.
											this.mp3SampleAccumulator = Math.round((double)(timecode  * this.mp3SampleRate) / 1000.0);
											
											if (debugMP3Timecodes)
												System.out.println(FileChunk.regionMatches(2 + 87, "")+this.mp3SampleAccumulator);
										}
									}
									else
									{
										// set initial values using the current audio sample rate
										this.mp3SampleRate = sampleRate;
										this.mp3SampleAccumulator = Math.round((double)(timecode  * this.mp3SampleRate) / 1000.0);
									}
								}
							}
							else if (!isConfigPacket && audioCodec == 10)
							{	
								if (this.aacConfig != null)
								{
									if (this.aacSampleRate == -1 || this.aacSampleRate != this.aacConfig.getSampleRate())
									{
										// set initial values using the current audio sample rate
										this.aacSampleRate = this.aacConfig.getSampleRate();
										this.aacSampleAccumulator = Math.round((double)(timecode  * this.aacSampleRate) / 1000.0);
									}
									else
									{
										// AAC frames all use the sample count from the last
										// config. Example at 48000 Hz: the accumulator is 0 at 0
										// ms; a 1024-sample frame at 21 ms gives 1024 samples,
										// which rounds to 21 ms, so timecode90 becomes 1920 rather
										// than 1890.
										long tAccum = this.aacSampleAccumulator + (long)this.aacConfig.getSampleCount();
										long tCheckMS = Math.round(tAccum * 1000.0 / this.aacSampleRate);
										int aacTimecodeTolerance = 1;		// 1 ms tolerance
										
										int diff = (int)Math.abs(tCheckMS - timecode);
										
										if (debugAACTimecodes)
											System.out.println(FileChunk.regionMatches(973 / 193, "")+diff+FileChunk.regionMatches(-41 - 10, "")+tCheckMS+""+timecode+""+this.aacSampleRate);
										
										// adjust for difference
										if  (diff <= aacTimecodeTolerance)
										{
											timecode90 = Math.round((double)(tAccum * 90000) / (double)this.aacSampleRate);
											this.aacSampleAccumulator = tAccum;
										}
										else
										{
											// Timecodes that drift more than 1 ms from the sample
											// count re-seed the accumulator from the packet
											// timecode.
											this.aacSampleAccumulator = Math.round((double)(timecode  * this.aacSampleRate) / 1000.0);

											if (debugAACTimecodes)
												System.out.println(FileChunk.regionMatches(-57 - -55, "")+this.aacSampleAccumulator);
										}
									}
								}
							}
							
							if (isPacketValid)
							{
								// group the audio packets into a single holder
								
								CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket, 8, audioCodec, isConfigPacket, timecode, timecode90);
								holder.setCodecInfo(audioCodecConfig);
								
								if (audioGroup == null)
								{
									// The group holder has no packet of its own; its timecodes and
									// codec come from the first packet added.
									audioGroup = new CupertinoPacketHolder(null, 8, audioCodec, false, timecode, timecode90);
									audioGroup.setCodecInfo(audioCodecConfig);
								}
								
								audioGroup.addHolder(holder);
								
								// With a group size of 3, the first two packets wait in audioGroup
								// and the third sends all three on.
								if (audioGroup.getPacketCount() >= audioGroupCount)
								{
									handleHolder(audioGroup); 
									audioGroup = null;
								}									
							}
						}
					}
					// drop data packets with invalid timecodes
					else if (type == 18 && (lastDataTimecode < 0 || timecode >= lastDataTimecode)) 
					{
						lastDataTimecode = timecode;
						
						if (isPacketValid)
						{
							// Data holders carry codec -1.
							CupertinoPacketHolder holder = new CupertinoPacketHolder(amfPacket, 18, -1, isConfigPacket, timecode, timecode * 90);
							holder.setKey(isKeyFrame);
							
							handleHolder(holder);
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.regionMatches(23 * 57, "")	+ e.toString());
			e.printStackTrace();
		}
		
		// send a reset if too many dropped packets
		if (audioDroppedCount > 10 || videoDroppedCount > 10)
		{
			WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).warn(FileChunk.regionMatches(-39 - 55, "")+buildStreamName(stream)+FileChunk.regionMatches(36 - 27, "")+audioDroppedCount+""+videoDroppedCount+FileChunk.regionMatches(522 / 101, ""));
			audioDroppedCount = 0;
			videoDroppedCount = 0;
			
			resetStream(stream);	
			
		}
	}	
	
	
	
	/**
	 * Return value of handleHolderInternal, read by handleHolder.
	 */
	class HandlerHolderResult
	{
		boolean accepted = false;			// the holder was not written to a chunk and is kept for later
		boolean flushRequired = false;		// the kept holders are to be handled again
	}
	
	
	/**
	 * H.264 (codec id 7) is the only video codec accepted.
	 */
	public boolean isValidVideoCodec(int videoCodecId)
	{
		switch(videoCodecId)
		{
			case 7:
				return true;
		}
		
		return false;
	}
	
	/**
	 * Audio codecs 10 (AAC) and 2 (MP3) are accepted.
	 */
	public boolean isValidAudioCodec(int audioCodecId)
	{
		switch(audioCodecId)
		{
			case 10:
				return true;
			case 2:
				return true;
		}
		
		return false;
	}	
	
	
	/**
	 * Passes in the number of holders already kept, so handleHolderInternal can force a split once
	 * more than maxSaveHolderSize are waiting. On a flush, every kept holder, including the one
	 * just added, is offered again with a count of 0, so the save limit cannot trigger during a
	 * replay.
	 */
	public void handleHolder(CupertinoPacketHolder holder)
	{
		try
		{
			// try to add the packet to the current chunk
			HandlerHolderResult result = handleHolderInternal(holder, false, pendingHolders.size());
			
			// keep the holder if it was not written to a chunk
			if (result.accepted)
				pendingHolders.add(holder);

			// if a flush is required then handle the kept holders again and keep those still not written
			if (result.flushRequired)
			{
				// Holders still accepted during the replay go into a new list, which replaces the
				// old one after the loop; this avoids changing the list while it is being
				// iterated.
				List<CupertinoPacketHolder> newPendingHolders = new ArrayList<CupertinoPacketHolder>();
				for(CupertinoPacketHolder pendingHolder : pendingHolders)
				{
					if (handleHolderInternal(pendingHolder, true, 0).accepted)
						newPendingHolders.add(pendingHolder);
				}
				
				pendingHolders.clear();
				pendingHolders = newPendingHolders;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.substring("", 1427 / 231)	+ e.toString());
			e.printStackTrace();
		}			
	}
	
	
	


	/**
	 * Returns accepted to keep the holder for later, and flushRequired to replay kept holders. It
	 * first waits for codec detection, then drops unsupported codecs, closes any pending chunk,
	 * picks one of three split strategies (audio and video, video only, or audio or data only),
	 * and writes holders that were not kept.
	 */
	public HandlerHolderResult handleHolderInternal(CupertinoPacketHolder holder, boolean isFlush, int pendingHolderCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		long timecode = holder.getTimecode();
		// Chunk boundaries are compared on PTS when chunkBreakOnPTS is set: a DTS of 10000 with a
		// composition offset of 66 gives 10066.
		long chunkTimecode = holder.getTimecode();
		int holderType = holder.getType();
		long timecodeOffset = 0;

		if (holderType == 9 && holder.getPacket() != null)
		{
			timecodeOffset = FLVUtils.getVideoTimecodeOffset(holder.getPacket());
		}
			
		if (chunkBreakOnPTS)
			chunkTimecode += timecodeOffset;
		
		// The end time uses DTS plus holder duration and feeds both the audio catch-up check and
		// the audio-only duration check.
		long endTimecode =  timecode + holder.getDuration();
		int codec =  holder.getCodec();
		
		// wait for both the audio and video codec to be known; holders are kept until then,
		// or until too many holders are saved or the wait time has passed
		
		if (!codecDetectionDone)
		{
			// set the first timecode for this segment
			if (firstTimecode == -1)
				firstTimecode = timecode;
				
			// if we have a video and audio codec then we continue
			if (videoCodecId != -1 && audioCodecId != -1)
			{
				// Both codecs are now known: this holder is kept and a flush replays all kept
				// holders through the normal path below.
				codecDetectionDone = true;
				result.accepted = true;
				result.flushRequired = true;
			}
			else if (pendingHolderCount <= maxSaveHolderSize && (timecode - firstTimecode) <= waitForCodecTime)
			{
				// keep a holder ref while waiting for audio and video codec
				result.accepted = true;
			}
			else
			{
				// Waited too long or kept too many: detection is ended with whatever codecs are
				// known, and kept holders are replayed.
				codecDetectionDone = true;
				result.accepted = true;
				result.flushRequired = true;
			}
			
			if (codecDetectionDone)
			{
				// warn if the video codec is not H.264 or the audio codec is not AAC or MP3
				if (videoCodecId != -1 && videoCodecId != 7)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.regionMatches(-1 - 2, ""), Base64.substring("", 12 - 1), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId)));
				}
				
				if (videoCodecId == 7 && audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(FileChunk.regionMatches(781 / 245, ""), FileChunk.regionMatches(1334 / 207, ""), StringUtils.valueOf(streamKey), FLVUtils.videoCodecToString(videoCodecId) + Base64.substring("", 59 - 18) + FLVUtils.audioCodecToString(audioCodecId)));
				}
				
				if (audioCodecId != -1 && audioCodecId != 10 && audioCodecId != 2)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(String.format(Base64.substring("", 30 - -43), FileChunk.regionMatches(47 * 23, ""), StringUtils.valueOf(streamKey), FLVUtils.audioCodecToString(audioCodecId)));
				}
				
				// MP3 audio only
				if (audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
				{
					chunkMode = 2;
					return result;
				}

				// AAC audio only
				if (audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.isPacketizeVideo()))
				{
					chunkMode = 3;
					return result;
				}					
			}
			
			return result;
		}
		
		// skip packets with unsupported codecs and video packets in MP3 audio only mode
		if (holderType == 8)
		{
			if (!isValidAudioCodec(codec))
				return result;
		}
		else if (holderType == 9)
		{
			if (!isValidVideoCodec(codec) || chunkMode == 2)
				return result;
		}
		
		// With both codecs valid, chunks split on key frames synchronized with audio; with only
		// video valid, they split on key frames alone; otherwise they split on duration.
		boolean hasValidCodecs = isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId);
		boolean doSplitChunks = false;
		boolean isChunkKeyFrame = false;
		
		// The end of a chunk is deferred to the next holder, so endChunk receives that holder's
		// timecode; the per-chunk state is then cleared, and the key window is rebuilt at the next
		// key frame.
		if (chunkEndPending)
		{
			endChunk(timecode);
			
			// reset the chunk state variables
			audioEndTimecode = -1;		
			chunkStartTimecode = -1;		
			chunkFirstTimecode = -1;
			keyWindowStart = -1;
			keyWindowEnd = -1;
			chunkStarted = false;
			audioHolderCodecInfo = null;
			audioCodecInfoSent = false;
			videoHolderCodecInfo = null;
			videoCodecInfoSent = false;
			keyFrameCount = 0;
			
			chunkEndPending = false;
		}

		if (chunkFirstTimecode == -1)
		{
			chunkFirstTimecode = timecode;
		}
			
		if (hasValidCodecs)
		{				
			// wait for a key frame before we start any new chunks
			if (holderType == 9)
			{
				// After the next chunk's key frame is chosen, later video is kept back for that
				// chunk, and a further key frame forces the split.
				if (chunkStarted)
				{
					result.accepted = true;
					isChunkKeyFrame = holder.isKey();
				}
				else
				{
					// Until then, non-key video is written to the current chunk, and each key
					// frame is tested as a possible chunk start.
					if (holder.isKey())
					{
						// begin a new segment if the video config changes
						boolean videoCodecChange = false;

						MediaCodecInfoVideo videoConfig = (MediaCodecInfoVideo)holder.getCodecInfo();
						if (videoConfig != null)
						{
							if (videoHolderCodecInfo != null && !videoHolderCodecInfo.equals(videoConfig))
								videoCodecChange = true;
							
							// the first video config needs to be detected
							if (videoHolderCodecInfo == null)
								videoHolderCodecInfo = videoConfig;
						}

						if (discontinuityPending)
						{
							videoCodecChange = true;
							discontinuityPending = false;
						}
						
						// count the key frames in this chunk
						keyFrameCount++;
						
						// create the initial key timecode window
						if (keyWindowStart < 0l)
						{
							keyWindowStart = chunkTimecode;
							
							// if we don't get a key within the duration target we save the chunk anyway 
							keyWindowEnd = ((chunkTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
						}

						
						// A key frame opens the next chunk when the codec config changes or a
						// discontinuity is pending, when the key count exceeds maxChunkKeyCount,
						// when timecodes went back past the chunk's first holder, or when the
						// window end is reached; the key frame itself is kept back.
						if (videoCodecChange || (keyFrameCount > maxChunkKeyCount) || (timecode < chunkFirstTimecode) || (chunkTimecode >= keyWindowEnd))
						{
							chunkStartTimecode = timecode;
							chunkStarted = true;
							result.accepted = true;
						}
					}
				}
			}
			else if (holderType == 8)
			{
				// audioEndTimecode is updated for each audio holder, including those written to
				// the current chunk.
				if (audioHolderCodecInfo == null)
					audioHolderCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
				
				audioEndTimecode = endTimecode;
			}
			
			// once the next chunk start is known
			if (chunkStarted)
			{
				// split if too many holders are saved, on a key frame or once the audio reaches the chunk start
				if (pendingHolderCount > maxSaveHolderSize || isChunkKeyFrame || (audioEndTimecode >= chunkStartTimecode))
				{
					doSplitChunks = true;
					
					// make sure audio packets past the timecode cut off get queued for the next chunk
					if (holderType == 8)
					{
						result.accepted = true;
					}
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// Without valid audio there is nothing to wait for, so the same key frame test splits
			// at once and keeps the key frame back for the next chunk.
			if (holder.isKey())
			{
				// begin a new segment if the video config changes
				boolean videoCodecChange = false;

				MediaCodecInfoVideo videoConfig = (MediaCodecInfoVideo)holder.getCodecInfo();
				if (videoConfig != null)
				{
					if (videoHolderCodecInfo != null && !videoHolderCodecInfo.equals(videoConfig))
						videoCodecChange = true;
					
					// the first video config needs to be detected
					if (videoHolderCodecInfo == null)
						videoHolderCodecInfo = videoConfig;
				}
				
				if (discontinuityPending)
				{
					videoCodecChange = true;
					discontinuityPending = false;
				}

				// count the key frames in this chunk
				keyFrameCount++;

				// create the initial key timecode window
				if (keyWindowStart < 0l)
				{
					keyWindowStart = chunkTimecode;
					
					// if we don't get a key within the duration target we save the chunk anyway 
					keyWindowEnd = ((chunkTimecode / chunkDurationTarget) + 1) * chunkDurationTarget;
				}

				if (videoCodecChange || (keyFrameCount > maxChunkKeyCount) || (timecode < chunkFirstTimecode) || (chunkTimecode >= keyWindowEnd))
				{
					chunkStartTimecode = timecode;
					chunkStarted = true;						
					doSplitChunks = true;
					result.accepted = true;
				}
			}
		}
		else
		{						
			// Audio or data only: chunks split by duration. Example: with a target of 10000 and a
			// first timecode of 20000, a holder ending at 30010 is written and then triggers the
			// split.
			if (discontinuityPending)
			{
				doSplitChunks = true;
				discontinuityPending = false;
			}

			// split if there are too many holders
			if (pendingHolderCount > maxSaveHolderSize)
			{
				doSplitChunks = true;
			}
			
			// split if the timecode went back or the target duration is reached
			else if ((endTimecode < chunkFirstTimecode) || ((endTimecode - chunkFirstTimecode) >= chunkDurationTarget))
			{
				doSplitChunks = true;
			}
		}
		
		// Holders not kept back are written now; the chunk is opened lazily with its first holder,
		// starting at chunkFirstTimecode.
		if (!result.accepted)
		{		
			if (!chunkStartPending)
			{
				startChunk(chunkFirstTimecode);
				chunkStartPending = true;
			}
						
			// set the audio codec info for this chunk
			if (holder.getType() == 8 && audioHolderCodecInfo == null)
			{
				audioHolderCodecInfo = (MediaCodecInfoAudio)holder.getCodecInfo();
			}
			
			// Codec info goes to the writer once per chunk, before the first holder that follows
			// it.
			if (audioHolderCodecInfo != null && !audioCodecInfoSent)
			{
				this.chunkWriter.setCodecInfoAudio(audioHolderCodecInfo);
				this.audioCodecInfoSent = true;
			}

			if (videoHolderCodecInfo != null && !videoCodecInfoSent)
			{
				this.chunkWriter.setCodecInfoVideo(videoHolderCodecInfo);
				this.videoCodecInfoSent = true;
			}
			
			// A holder of a type the writer does not packetize is still counted as handled, so it
			// is neither written nor kept.
			boolean addToChunk = true;
			switch(holder.getType())
			{
				case 8:
					if (!chunkWriter.isPacketizeAudio())
						addToChunk = false;						
					break;
				case 9:
					if (!chunkWriter.isPacketizeVideo())
						addToChunk = false;						
					break;
				case 18:
					if (!chunkWriter.isPacketizeData())
						addToChunk = false;						
					break;
			}

			if (addToChunk)
			{
				addToChunk(holder);
			}
		}
		
		// end the current chunk with the next holder
		if (doSplitChunks)
		{
			if (chunkStartPending)
			{
				chunkEndPending = true;
				chunkStartPending = false;
			}
			
			result.flushRequired = true;
		}
		
		return result;
	}
	
	private final void startChunk(long timecode)
	{
		// Passes the chunk mode and both codec ids so the writer can lay out the chunk.
		chunkWriter.startChunk(this.chunkMode, videoCodecId, audioCodecId, timecode);
	}
	
	private final void endChunk(long timecode)
	{
		chunkWriter.endChunk(timecode);
	}
	
	private final void addToChunk(CupertinoPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * The group is sent on when its packet count, checked after each add, reaches this value.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Measured in ms from the first holder's timecode.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * In ms; it must be non-zero, because the key window computation divides by it.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before codec detection completes, because handleHolderInternal calls the writer
	 * from then on.
	 */
	public void setChunkWriter(ICupertinoChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Bounds both the holders kept during codec detection and the kept count that forces a chunk
	 * split.
	 */
	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	/**
	 * A chunk ends at the key frame that makes the count exceed this value, for example the 51st
	 * with the default of 50.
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
	 * A value of 0 or less sends packets straight through without the sorter.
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
	 * When false, chunk boundaries are tested on DTS alone, ignoring the video composition offset.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}


	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}


}
