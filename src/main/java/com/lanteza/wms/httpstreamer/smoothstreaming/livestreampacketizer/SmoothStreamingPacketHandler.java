/*
 * Turns sorted FLV-style audio and video packets into Smooth Streaming fragments and hands them to
 * the owning LiveStreamPacketizerSmoothStreaming. handlePacket optionally reorders packets through
 * a LiveReceiverPacketSorter, then handlePacketSorted reads codec config (AAC, MP3, H.264),
 * converts each media frame into a SmoothStreamingMediaPacket in 100 ns units and adds it to the
 * open audio or video pending fragment. A fragment closes when audio passes its target duration or
 * when video reaches a new key frame. Closed fragments queue until enough read-ahead fragments
 * exist for buildAudioFragmentHeaders or buildVideoFragmentHeaders to write their moof/mdat
 * headers. init must be called before startStream, because clearing the stream state calls into
 * the packetizer.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class SmoothStreamingPacketHandler
{
	/**
	 * Split AVC config from the last video sequence header; a video frame is only queued once this
	 * is non-null.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded AVC config giving frame size and the NAL length-prefix size of incoming frames.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;

	/**
	 * Track properties filled in from codec config and measured bitrate; passed along with every
	 * fragment header.
	 */
	protected SmoothStreamingMediaInfoAudio mediaInfoAudio = new SmoothStreamingMediaInfoAudio();
	protected SmoothStreamingMediaInfoVideo mediaInfoVideo = new SmoothStreamingMediaInfoVideo();
	/**
	 * Fragment currently collecting frames; null between closing one fragment and the next frame
	 * that opens another.
	 */
	protected SmoothStreamingPendingFragment pendingVideoFragment = null;
	protected SmoothStreamingPendingFragment pendingAudioFragment = null;
	/**
	 * Closed fragments waiting for a header; the header builders remove entries from the front
	 * once enough later fragments exist.
	 */
	protected List<SmoothStreamingPendingFragment> pendingVideoFragments = new ArrayList<SmoothStreamingPendingFragment>();
	protected List<SmoothStreamingPendingFragment> pendingAudioFragments = new ArrayList<SmoothStreamingPendingFragment>();

	/**
	 * True until the first video key frame, so that video output starts at a decodable frame.
	 */
	protected boolean waitingForKeyFrame = true;
	
	/**
	 * Last accepted timecodes in 100 ns units; -1 means none yet, so the next packet is accepted
	 * whatever its value.
	 */
	protected long lastAdjAudioTimecode = -1;
	protected long lastAdjVideoTimecode = -1;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;
	/**
	 * Consecutive packets rejected for going backwards; more than 10 on either track triggers
	 * resetStream.
	 */
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	
	protected boolean videoExists = false;
	protected boolean videoHitKeyFrame = false;
	/**
	 * Number of key frames in a row that did not cut a fragment because it was still under the
	 * minimum duration.
	 */
	protected int videoMinDurationSkipBreakCount = 0;

	/**
	 * Owning packetizer, set by init; every method that uses it assumes init has already run.
	 */
	protected LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer = null;
	
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;	
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;	

	/**
	 * Ring of the last three closed video fragment durations, used once to log the fragment
	 * cadence.
	 */
	protected long fragmentDurations[] = new long[3];
	protected int fragmentDurationIndex = 0;

	/**
	 * Reorders packets when packetSortTime is positive; replaced on every reset, so buffered
	 * packets are dropped.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();
	
	public SmoothStreamingPacketHandler()
	{
	}

	/**
	 * Must run before startStream, because clearStreamState calls clearFragmentAudio and
	 * clearFragmentVideo on this reference.
	 */
	public void init(LiveStreamPacketizerSmoothStreaming smoothStreamingPacketizer)
	{
		this.smoothStreamingPacketizer = smoothStreamingPacketizer;
    }

	
	public void startStream(IMediaStream stream)
	{
		// Full reset, including pending fragments and the packetizer's fragments, before the start
		// is logged.
		clearStreamState();

		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.regionMatches(52 - 18, "") + smoothStreamingPacketizer.getContextStr() + "");
	}

	/**
	 * Lighter reset used after repeated backwards timecodes: it re-arms the timecode checks and
	 * the sorter but keeps the pending fragments, the codec config and the key-frame state.
	 */
	public void resetStream(IMediaStream stream)
	{
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;

		packetSorter = new LiveReceiverPacketSorter();
	}


	/**
	 * Unlike resetStream, this also drops the pending and queued fragments on both sides, and
	 * requires a new key frame before video resumes.
	 */
	private final void clearStreamState()
	{
		waitingForKeyFrame = true;
		lastAdjAudioTimecode = -1;
		lastAdjVideoTimecode = -1;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		videoMinDurationSkipBreakCount = 0;

		videoExists = false;
		videoHitKeyFrame = false;
		
		fragmentDurations = new long[3];
		fragmentDurationIndex = 0;

		packetSorter = new LiveReceiverPacketSorter();

		pendingAudioFragment = null;
		pendingVideoFragment = null;
		pendingAudioFragments.clear();
		pendingVideoFragments.clear();
		smoothStreamingPacketizer.clearFragmentAudio();
		smoothStreamingPacketizer.clearFragmentVideo();
	}
	
	/**
	 * Sums the gaps between the fragment's frame timecodes plus the gap from the last frame to
	 * lastTs. A negative gap is replaced by the last non-negative one. Example: frames 0, 400000,
	 * 300000, 700000 and lastTs 1100000 give 400000 + 400000 (backwards step reused) + 400000 +
	 * 400000 = 1600000. An empty fragment returns 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment, long lastTs)
	{
		long totalDuration = 0;
		long frameDuration = 0;
		long skippedDuration = 0;
		
		long streamLastTime = -1;
		for (SmoothStreamingMediaPacket mediaPacket : pendingFragment.frames)
		{
			long nextTime = mediaPacket.getTimecode();
			if (streamLastTime >= 0)
			{
				// a backwards step reuses the last valid frame duration
				frameDuration = nextTime - streamLastTime;
				if (frameDuration < 0)
					frameDuration = skippedDuration;
				else
					skippedDuration = frameDuration;
				
				totalDuration += frameDuration;
			}
			
			streamLastTime = nextTime;
		}
		
		// Only when at least one frame was seen; the final gap runs to the timecode that closed
		// the fragment.
		if (streamLastTime >= 0)
		{
			frameDuration = lastTs - streamLastTime;
			if (frameDuration < 0)
				frameDuration = skippedDuration;

			totalDuration += frameDuration;
		}
		
		return totalDuration;
	}
	

	/**
	 * The ts passed on is the current one for every released packet; handlePacketSorted takes its
	 * timing from each packet's absolute timecode instead.
	 */
	public void handlePacket(long ts, IMediaStream stream, AMFPacket packet)
	{
		if (smoothStreamingPacketizer.packetSortTime <= 0)
		{
			handlePacketSorted(ts, stream, packet);
		}
		else
		{
			packetSorter.addPacket(packet, ts);
			// The sorter holds packets back for up to packetSortTime relative to ts and returns
			// those now ready, possibly none.
			List<AMFPacket> sortedPackets = packetSorter.getPackets(ts, smoothStreamingPacketizer.packetSortTime);
			if (sortedPackets.size() > 0)
			{
				for(AMFPacket sortedPacket: sortedPackets)
					handlePacketSorted(ts, stream, sortedPacket);
			}
		}
	}
	
	@SuppressWarnings("static-access")
	public void handlePacketSorted(long ts, IMediaStream stream, AMFPacket packet)
	{
		int packetType = packet.getType();
		int packetSize = packet.getSize();
		int codecId = 0;
		int frameType = 0;
		long timecode100ns = 0;

		long timecode = packet.getAbsTimecode();

		// Milliseconds to 100 ns units, e.g. 1500 ms becomes 15000000.
		timecode100ns = timecode * 10000;

		try
		{
			// FLV tag types: 8 is audio and 9 is video; other types are ignored.
			if (packetType == 8)
			{
				// Needs the audio flags byte and the AAC packet-type byte.
				if (packetSize >= 2)
				{
    				byte[] audioHeaderData = packet.getData();
    				
					// Masking with 0xFF reads the signed bytes as 0 to 255.
					int audioFlags = (int)(audioHeaderData[0] & 0x00FF);
    				int packetFlags = (int)(audioHeaderData[1] & 0x00FF);
    				
    				codecId = FLVUtils.getAudioCodec(audioFlags);
    				
    				// Only AAC (10) and MP3 (2) are handled. An AAC packet with flag 0 is a config
    				// packet; flag 1, and every MP3 packet, carries media.
    				if (codecId == 10 || codecId == 2)
    				{
    					if (codecId == 10 && packetFlags != 1)
    					{
    						if (packetFlags == 0) 
    						{
    							// The AAC config starts after the two header bytes; if it cannot
    							// be decoded, the sample rate and channels keep their previous
    							// values.
    							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioHeaderData, 2);
    							if (aacFrame != null)
    							{
    								mediaInfoAudio.setAudioSamplingRate(aacFrame.getSampleRate());
    								mediaInfoAudio.setAudioChannels(aacFrame.getChannels());
    								mediaInfoAudio.setAudioBitsPerSample(16);
    								// Bytes per sample frame at 16 bits per channel, e.g. 2
    								// channels give 4.
    								mediaInfoAudio.setAudioPacketSize(aacFrame.getChannels()<<1);
    							}
    							
    							mediaInfoAudio.setAudioFourCC(FileChunk.regionMatches(65 + 83, ""));
    							mediaInfoAudio.setAudioTag(Base64.substring("", 60 + 31));

    							byte[] waveFormatEX = AACUtils.codecConfigToWaveFormatEX(audioHeaderData, 2, packetSize-2);
    							mediaInfoAudio.setAudioWaveFormatEx(waveFormatEX);
    						}
    					}
    					else
    					{
    						// MP3 has no separate config packet, so the format is taken once from
    						// the first media packet with at least 4 bytes after the flag byte;
    						// once a wave format exists this block is skipped.
    						if (codecId == 2 && mediaInfoAudio.getAudioWaveFormatEx() == null && packetSize >= 5)
    						{
    							byte[] mp3Packet = new byte[4];
    							// Copies the four bytes after the FLV flag byte for header
    							// parsing.
    							System.arraycopy(audioHeaderData, 1, mp3Packet, 0, mp3Packet.length);
    							
    							byte[] waveFormatEX = MP3Utils.mp3FrameToWaveFormatEX(mp3Packet);
    							if (waveFormatEX != null)
    							{
    								mediaInfoAudio.setAudioWaveFormatEx(waveFormatEX);
    							}

    							MP3HeaderData mp3HeaderData = new MP3HeaderData();					
    							// A result of 0 means no valid MP3 header was found, so the rate
    							// and channel fields stay as they were.
    							int headerInt = MP3BufferedDecoder.syncHeader((byte)0, mp3Packet, mp3HeaderData);
    							
    							if (headerInt != 0)
    							{
    								MP3BufferedDecoder.decodeHeader(headerInt, 0, mp3HeaderData);
    								
    								int channels = 2;
    								int samplingRate = MP3BufferedDecoder.frequency(mp3HeaderData);
    								switch (mp3HeaderData.h_mode)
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
    									// Mode 3 is the only case that gives one channel.
    									case 3:
    										channels = 1;
    										break;
    								}
    								
    								mediaInfoAudio.setAudioSamplingRate(samplingRate);
    								mediaInfoAudio.setAudioChannels(channels);
    								mediaInfoAudio.setAudioBitsPerSample(16);
    								mediaInfoAudio.setAudioPacketSize(channels<<1);
    							}
    							
    							mediaInfoAudio.setAudioFourCC(Base64.substring("", -19 - 51));
    							mediaInfoAudio.setAudioTag((mp3HeaderData.h_layer < 3)?Base64.substring("", 51 * 63):Base64.substring("", 943 / 218));
    							
    							// Layers below 3 get a different tag and a warning that names the
    							// object type.
    							if (mp3HeaderData.h_layer < 3)
    							{
    								String mp3ObjType = FileChunk.regionMatches(-25 - 37, "")+MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
    								WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.regionMatches(126 - 60, "")+stream.getContextStr()+Base64.substring("", 850 / 149)+mp3ObjType+FileChunk.regionMatches(9 * 23, ""));
    							}
    						}

    						// Media is dropped until a wave format exists, e.g. AAC frames that
    						// arrive before their config packet.
    						if (mediaInfoAudio.getAudioWaveFormatEx() != null)
    						{
    							if (pendingAudioFragment != null)
    							{
    								// Closes the fragment when the timecode is before its start or
    								// more than the target past it. Example: target 2000 ms is
    								// 20000000; start 10000000 and packet 30100000 differ by
    								// 20100000, so it closes.
    								if ((pendingAudioFragment.startTime >= 0 && (timecode100ns < pendingAudioFragment.startTime || timecode100ns-pendingAudioFragment.startTime > smoothStreamingPacketizer.smoothFragmentTargetAudioDuration*10000)))
    								{
    									if (videoHitKeyFrame)
    									{
    										videoHitKeyFrame = false;
    									}
    									
    									// A negative span falls back to summing the frame gaps.
    									pendingAudioFragment.duration = timecode100ns-pendingAudioFragment.startTime;
    									if (pendingAudioFragment.duration < 0)
    										pendingAudioFragment.duration = recalculateDuration(pendingAudioFragment, timecode100ns);
    									
    									pendingAudioFragments.add(pendingAudioFragment);
    									
    									// Closing this fragment gives the next start time that
    									// earlier queued fragments need as read-ahead, so headers
    									// can only be built now.
    									smoothStreamingPacketizer.endFragmentAudio(pendingAudioFragment.startTime, timecode100ns);
    									
    									Map<Long, SmoothStreamingFragmentHeader> headerMap = buildAudioFragmentHeaders(pendingAudioFragments);
    									
    									// HashMap iteration, so headers reach the packetizer in no
    									// particular start-time order.
    									Iterator<Long> iter = headerMap.keySet().iterator();
    									while(iter.hasNext())
    									{
    										Long startTime = iter.next();
    										SmoothStreamingFragmentHeader fragmentHeader = headerMap.get(startTime);
    										smoothStreamingPacketizer.setFragmentAudioHeader(startTime, fragmentHeader, mediaInfoAudio);
    									}
    									
    									headerMap.clear();

    									pendingAudioFragment = null;
    								}
    							}
    							
    							if (pendingAudioFragment == null)
    							{
    								pendingAudioFragment = new SmoothStreamingPendingFragment();
    								// The start is set only while the new object still holds the
    								// -1 unset value.
    								if (pendingAudioFragment.startTime == -1)
    									pendingAudioFragment.startTime = timecode100ns;
    								
    								smoothStreamingPacketizer.startFragmentAudio(pendingAudioFragment.startTime);
    								// Each fragment gets its own sample-data collector when
    								// encryption is on.
    								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
    									pendingAudioFragment.playReadySampleData = new PlayReadySampleData();
    							}

    							// Equal timecodes are accepted; only a strictly earlier one is
    							// rejected and counted.
    							if (lastAdjAudioTimecode < 0 || timecode100ns >= lastAdjAudioTimecode)
    							{
    								lastAdjAudioTimecode = timecode100ns;
    								lastAdjAudioTimecodeBackwardsCount = 0;
    								
    								int realAudioOffset = 0;
    								
    								if (codecId == 10)
    									realAudioOffset = 2; // skip audio flags and AAC packet type
    								else
    									realAudioOffset = 1; // first byte not data
    								
    								// Payload length after the one or two header bytes.
    								int realAudioSize = packetSize - realAudioOffset; 
    								
    								SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
    								mediaPacket.setType(8);
    								mediaPacket.setTimecode(timecode100ns);

    								if (smoothStreamingPacketizer.playReadyEncryptorAudio != null)
    								{
    									// On success the encrypted fragments replace the packet's
    									// payload list, and the result is also kept for the
    									// fragment's PlayReady box.
    									PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptAudio(smoothStreamingPacketizer.playReadyEncryptorAudio, audioHeaderData, realAudioOffset, realAudioSize);
    									if (encryptionResult != null)
    									{
    										mediaPacket.setFragmentList(encryptionResult.getFragments());
    										pendingAudioFragment.playReadySampleData.add(encryptionResult);
    									}
    								}
    								else
    								{
    									mediaPacket.getFragmentList().addPacketFragment(new RTPPacketFragment(audioHeaderData, realAudioOffset, realAudioSize));							
    								}
    								// The packet goes both to the packetizer under the fragment
    								// start and to the local frame list used for durations and
    								// header writing.
    								smoothStreamingPacketizer.addFragmentAudioMediaPacket(pendingAudioFragment.startTime, mediaPacket);
    								pendingAudioFragment.frames.add(mediaPacket);
    								
    								pendingAudioFragment.size += mediaPacket.getSize();									
    							}
    							else
    							{
    								// Warns once per reset; the counter keeps growing until the
    								// check at the end of the method.
    								if (lastAdjAudioTimecodeWarning)
    								{
    									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.substring("", -10 - 63)+smoothStreamingPacketizer.getContextStr()+FileChunk.regionMatches(174 / 50, "")+timecode100ns+""+lastAdjAudioTimecode);
    									lastAdjAudioTimecodeWarning = false;						
    								}
    								lastAdjAudioTimecodeBackwardsCount++;									
    							}
    						}
    					}
    				}
				}
			}
			else if (packetType == 9)
			{
				// Needs the five-byte video tag header before any payload.
				if (packetSize >= 5)
				{
					byte[] videoHeaderData = packet.getData();
					int videoHeaderSize = 5;
					// Bytes after the five-byte header, e.g. 1205 - 5 = 1200.
					int videoDataSize = packetSize - videoHeaderSize;
					
    				int videoFlags = (int)(videoHeaderData[0] & 0x00FF);
    				int packetFlags = (int)(videoHeaderData[1] & 0x00FF);
    				
    				// Only H.264 (7) is handled; config packets have flag 0 and frames have flag
    				// 1.
    				codecId = FLVUtils.getVideoCodec(videoFlags);

    				if (codecId == 7)
    				{
    					if (codecId == 7 && packetFlags != 1) 
    					{
    						if (packetFlags == 0)
    						{
    							// Both parse the AVC config that starts after the five header
    							// bytes.
    							h264CodecConfigPart = H264Utils.breakApartAVCC(videoHeaderData, videoHeaderSize, videoDataSize);
    							h264CodecConfigInfo = H264Utils.decodeAVCC(videoHeaderData, videoHeaderSize);
    							
    							if (h264CodecConfigPart != null)
    							{
    								byte[] privateData = H264Utils.configPartsToSmoothPrivateData(h264CodecConfigPart);
    								mediaInfoVideo.setVideoCodecPrivateData(privateData);
    							}
    							
    							mediaInfoVideo.setVideoWidth(h264CodecConfigInfo.width);
    							mediaInfoVideo.setVideoHeight(h264CodecConfigInfo.height);
    							mediaInfoVideo.setDisplayWidth(h264CodecConfigInfo.displayWidth);
    							mediaInfoVideo.setDisplayHeight(h264CodecConfigInfo.displayHeight);

    							mediaInfoVideo.setVideoFourCC(FileChunk.regionMatches(781 / 126, ""));
    						}
    					}
    					else
    					{
    						// Frame type 1 is a key frame; it is used for skipping and for
    						// fragment cuts.
    						frameType = FLVUtils.getFrameType(videoFlags);
    						
    						videoExists = true;
    						
    						int timecodeOffset = 0;
    						// The composition time offset in ms, scaled to 100 ns like the
    						// timecode and stored as the packet's CTTS.
    						if (codecId == 7 && packetSize >= 5)
    							timecodeOffset = FLVUtils.getVideoTimecodeOffset(videoHeaderData)*10000;
    						
    						// This return also skips the backwards-count check at the end of the
    						// method.
    						if (waitingForKeyFrame && frameType != 1)
    							return;
    						
    						videoHitKeyFrame = (frameType == 1);
    						
    						waitingForKeyFrame = false; 

    						if (h264CodecConfigPart == null)
    						{
    							// Falls back to the config packet the stream keeps for this
    							// timecode, skipping its five header bytes; if that is also
    							// missing the frame is not queued.
    							AMFPacket videoCodecConfigPacket = stream.getVideoCodecConfigPacket(timecode);
    							if (videoCodecConfigPacket != null)
    							{
    								byte[] videoCodecConfigData = videoCodecConfigPacket.getData();
    								h264CodecConfigPart = H264Utils.breakApartAVCC(videoCodecConfigData, 5, videoCodecConfigPacket.getSize()-5);
    							}
    						}
    						
    						if (h264CodecConfigPart != null)
    						{
    							if (pendingVideoFragment != null)
    							{
    								// Cuts only at a key frame and never leaves an empty fragment.
    								boolean createNewFragment = (frameType == 1) && pendingVideoFragment.frames.size() > 0;
    								if (createNewFragment && smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration > 0)
    								{
    									long videoFragementDuration = timecode100ns - pendingVideoFragment.startTime; 
    									
    									// A key frame that comes too soon, e.g. 1500 ms into a
    									// 2000 ms minimum, does not cut; the fourth such key frame
    									// in a row (count reaches 4) cuts anyway.
    									if (videoFragementDuration > 0 && videoFragementDuration < smoothStreamingPacketizer.smoothMinimumVideoFragmentDuration*10000)
    									{
    										videoMinDurationSkipBreakCount++;
    										if (videoMinDurationSkipBreakCount < 4)
    										{
    											createNewFragment = false;
    										}
    									}
    								}
    								
    								if (createNewFragment)
    								{
    									pendingVideoFragment.duration = timecode100ns-pendingVideoFragment.startTime;
    									if (pendingVideoFragment.duration < 0)
    										pendingVideoFragment.duration = recalculateDuration(pendingVideoFragment, timecode100ns);
    									
    									pendingVideoFragments.add(pendingVideoFragment);
    									
    									smoothStreamingPacketizer.endFragmentVideo(pendingVideoFragment.startTime, timecode100ns);
    									
    									videoMinDurationSkipBreakCount = 0;
    									
    									// Ring write: the fourth closed fragment overwrites slot
    									// 0.
    									fragmentDurations[fragmentDurationIndex%fragmentDurations.length] = pendingVideoFragment.duration;
    									fragmentDurationIndex++;
    									
    									// Because the index keeps counting up, this is true only
    									// once, after the third fragment following a clear.
    									if (fragmentDurationIndex == fragmentDurations.length)
    									{
    										String fragDurString = "";
    										boolean durationsGood = true;
    										for(int d=0;d<fragmentDurations.length;d++)
    										{
    											if (d > 0)
    												fragDurString += "";
    											// Divides down to whole tenths of a second, then to
    											// seconds, e.g. 20500000 gives 20, so 2.0; 41000000
    											// gives 4.1, which marks the set as not good.
    											double fragDur = fragmentDurations[d] / 1000000L / 10.0;
    											if (fragDur >= 4.1)
    												durationsGood = false;
    											fragDurString += fragDur+"";
    										}
    										
    										if (durationsGood)
    											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.substring("", -16 - -44)+smoothStreamingPacketizer.getContextStr()+FileChunk.regionMatches(59 * 41, "")+fragDurString+"");
    										else
    											WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.regionMatches(306 / 50, "")+smoothStreamingPacketizer.getContextStr()+FileChunk.regionMatches(875 / 132, "")+fragDurString+"");
    									}
    									
    									Map<Long, SmoothStreamingFragmentHeader> headerMap = buildVideoFragmentHeaders(pendingVideoFragments);
    									
    									Iterator<Long> iter = headerMap.keySet().iterator();
    									while(iter.hasNext())
    									{
    										Long startTime = iter.next();
    										SmoothStreamingFragmentHeader fragmentHeader = headerMap.get(startTime);
    										smoothStreamingPacketizer.setFragmentVideoHeader(startTime, fragmentHeader, mediaInfoVideo);
    									}
    									
    									headerMap.clear();
    									
    									pendingVideoFragment = null;								
    								}	    	
    							}
    							
    							if (pendingVideoFragment == null)
    							{
    								pendingVideoFragment = new SmoothStreamingPendingFragment();
    								if (pendingVideoFragment.startTime == -1)
    									pendingVideoFragment.startTime = timecode100ns;
    								
    								// The fragment is registered under the same timecode that set
    								// its start.
    								smoothStreamingPacketizer.startFragmentVideo(timecode100ns);
    								if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
    									pendingVideoFragment.playReadySampleData = new PlayReadySampleData();
    							}

    							// A frame earlier than the last accepted one is dropped and
    							// counted; equal timecodes pass.
    							if (lastAdjVideoTimecode >= 0 && timecode100ns < lastAdjVideoTimecode)
    							{
    								if (lastAdjVideoTimecodeWarning)
    								{
    									WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.regionMatches(17 * 57, "")+smoothStreamingPacketizer.getContextStr()+FileChunk.regionMatches(17 * 61, "")+timecode100ns+""+lastAdjVideoTimecode);
    									lastAdjVideoTimecodeWarning = false;
    								}
    								
    								lastAdjVideoTimecodeBackwardsCount++;	    						
    							}
    							else
    							{
    								lastAdjVideoTimecode = timecode100ns;
    								lastAdjVideoTimecodeBackwardsCount = 0;
    								
    								int realVideoHeaderOffset = videoHeaderSize;
    								int realVideoDataOffset = videoDataSize;
    								byte realVideoData[] = videoHeaderData;
    								
    								// Output always uses 4-byte NAL length prefixes; the source
    								// size comes from the AVC config and defaults to 4.
    								int nalUnitDestSize = 4;
    								int nalUnitSrcSize = 4;
    								if (h264CodecConfigInfo != null)
    									nalUnitSrcSize = h264CodecConfigInfo.nalUnitLen;
    								
    								if (nalUnitSrcSize != nalUnitDestSize)
    								{
    									// fix nalUnitLen
    									byte[] fixedVideo = H264Utils.fixNALUnitSizeLen(videoHeaderData, videoHeaderSize, videoDataSize, nalUnitSrcSize, nalUnitDestSize);
    									if (fixedVideo != null)
    									{
    										realVideoHeaderOffset = 0;
    										realVideoData = fixedVideo;
    										realVideoDataOffset = realVideoData.length;
    									}
    								}
    								
    								RTPPacketFragmentList frameList = null;

    								// Version 2 or later keeps the length-prefixed sample as one
    								// fragment, optionally encrypted with
    								// smoothPlayReadyH264ClearSize leading bytes left clear; older
    								// versions split it into delimited NAL units using the frame
    								// type and config parts.
    								if (smoothStreamingPacketizer.smoothStreamingMediaMajorVersion >= 2)
    								{
    									// use RTPPacketFragmentList
    									if (smoothStreamingPacketizer.playReadyEncryptorVideo != null)
    									{
    										PlayReadyEncryptionResult encryptionResult = PlayReadyUtils.encryptVideo(smoothStreamingPacketizer.playReadyEncryptorVideo, realVideoData, realVideoHeaderOffset, realVideoDataOffset, smoothStreamingPacketizer.smoothPlayReadyH264ClearSize);
    										if (encryptionResult != null)
    										{
    											frameList = encryptionResult.getFragments();
    											pendingVideoFragment.playReadySampleData.add(encryptionResult);
    										}
    									}
    									else
    									{
    										frameList = new RTPPacketFragmentList();
    										frameList.addPacketFragment(new RTPPacketFragment(realVideoData, realVideoHeaderOffset, realVideoDataOffset));		
    									}
    								}
    								else
    								{
    									// break into delimited NAL units
    									frameList = H264Utils.breakH264PacketIntoDelimitedNALUnits(realVideoData, realVideoHeaderOffset, realVideoDataOffset, frameType, h264CodecConfigPart);		
    								}
    								
    								// A null list, e.g. from a failed encryption, drops the frame.
    								if (frameList != null)
    								{
    									SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
    									mediaPacket.setType(9);
    									mediaPacket.getFragmentList().addPacketFragments(frameList);
    									mediaPacket.setTimecode(timecode100ns);
    									mediaPacket.setCTTS(timecodeOffset);
    									mediaPacket.setFrameType(frameType);

    									smoothStreamingPacketizer.addFragmentVideoMediaPacket(pendingVideoFragment.startTime, mediaPacket);
    									pendingVideoFragment.frames.add(mediaPacket);
    									
    									pendingVideoFragment.size += frameList.size();									
    								}
    							}
    						}
    					}
    				}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.substring("", 1103 / 237)+e.toString());
			e.printStackTrace();
		}
		
		// More than 10 rejected packets in a row on either track re-arms the timecode checks so
		// that the new timeline is accepted.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(Base64.substring("", 55 - -33)+smoothStreamingPacketizer.getContextStr()+FileChunk.regionMatches(59 - -35, "")+lastAdjAudioTimecodeBackwardsCount+""+lastAdjVideoTimecodeBackwardsCount+FileChunk.regionMatches(-28 - 21, ""));

			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			
			resetStream(stream);
		}
	}
	

	/**
	 * Bits per second over all given fragments, with durations in 100 ns units. Example: 500000
	 * bytes over 20000000 gives 4000000 × 10000000 / 20000000 = 2000000. With a total duration of
	 * 0 or less it returns 0.
	 */
	private final int calculateBitrate(List<SmoothStreamingPendingFragment> fragmentList)
	{
		int bitrate = 0;
		long duration = 0;
		long size = 0;
		
		for(SmoothStreamingPendingFragment fragment: fragmentList)
		{
			duration += fragment.duration;
			size += fragment.size;
		}
		
		if (duration > 0)
		{
			long bps = (size << 3) * 10000000L;
			bps /= duration;
			bitrate = (int)bps;
		}
		
		return bitrate;
	}
	
	/**
	 * Builds moof/mdat headers for queued video fragments while more than readAheadSize remain.
	 * Each built fragment is removed from the list, and the result is keyed by its start time.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildVideoFragmentHeaders(List<SmoothStreamingPendingFragment> fragmentList)
	{
		Map<Long, SmoothStreamingFragmentHeader> headerMap = new HashMap<Long, SmoothStreamingFragmentHeader>();		
		
    	// Example: with readAheadSize 2, a header is built once three fragments are queued, and
    	// only the oldest is taken.
    	while(fragmentList.size() > smoothStreamingPacketizer.readAheadSize)
    	{   
    		// Measured once from every queued fragment, including the one about to be removed;
    		// after a positive value is set this is skipped.
    		if (mediaInfoVideo.getVideoBitrate() <= 0)
    		{
    			int calcBitrate = calculateBitrate(fragmentList);
				if (calcBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.regionMatches(35 * 31, "")+smoothStreamingPacketizer.getContextStr()+Base64.substring("", 39 * 63)+calcBitrate);
					mediaInfoVideo.setVideoBitrate(calcBitrate);
				}
    		}

    		try
    		{
    			// Removing the fragment before any work means a failed build still consumes it, so
    			// the loop always advances.
    			SmoothStreamingPendingFragment currentFragment = fragmentList.remove(0);
    			SmoothStreamingPendingFragment nextFragment = fragmentList.get(0);
				
				SmoothStreamingFragmentWriterContext fragmentWriterContext = new SmoothStreamingFragmentWriterContext();
				SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
				
				media.packets = currentFragment.frames;
				// The next fragment's start marks where this one ends.
				media.lastTimecode = nextFragment.startTime;
				media.timescaleAdjust = 1;
				media.playReadySampleData = currentFragment.playReadySampleData;
				if (media.playReadySampleData != null)
				{
					media.playReadySampleData.flush();
				}
				media.startTimecode = currentFragment.startTime;
				media.duration = currentFragment.duration;
				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				
				// The next readAheadSize fragments, still in the list after the removal, supply
				// their start times and durations.
				for(int r=0;r<smoothStreamingPacketizer.readAheadSize;r++)
				{
					media.readAheadStartTimes[r] = fragmentList.get(r).startTime;
					media.readAheadDurations[r] = fragmentList.get(r).duration;
				}

				// The buffer is sized exactly to the header, and mdatSize is the byte count the
				// mdat box declares for the media.
				int fragmentSize = SmoothStreamingFragmentWriter.getFragmentSize(media, false);
				int mdatSize = SmoothStreamingFragmentWriter.getMediaSize(media);

				byte[] data = new byte[fragmentSize];
				
				int dataPtr = 0;
			
				// Box order: moof opens, mfhd, traf with tfhd, trun and sdtp, the optional
				// PlayReady box, the uuid box, then traf and moof close and the mdat header
				// follows. Each call returns the next write offset.
				dataPtr = SmoothStreamingFragmentWriter.writeStartMOOF(data, dataPtr, fragmentWriterContext);
				
				dataPtr = SmoothStreamingFragmentWriter.writeAtomMFHD(data, dataPtr, fragmentWriterContext, media);
				
				dataPtr = SmoothStreamingFragmentWriter.writeStartTRAF(data, dataPtr, fragmentWriterContext);
				
				dataPtr = SmoothStreamingFragmentWriter.writeAtomTFHD(data, dataPtr, fragmentWriterContext, media);
				
				dataPtr = SmoothStreamingFragmentWriter.writeAtomTRUN(data, dataPtr, fragmentWriterContext, media);

				dataPtr = SmoothStreamingFragmentWriter.writeAtomSDTP(data, dataPtr, fragmentWriterContext, media);

				if (media.playReadySampleData != null)
					dataPtr = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(data, dataPtr, fragmentWriterContext, media);
				
				dataPtr = SmoothStreamingFragmentWriter.writeAtomUUID(data, dataPtr, fragmentWriterContext, media);
				
				dataPtr = SmoothStreamingFragmentWriter.writeStopTRAF(data, dataPtr, fragmentWriterContext);
				
				dataPtr = SmoothStreamingFragmentWriter.writeStopMOOF(data, dataPtr, fragmentWriterContext);
				
				dataPtr = SmoothStreamingFragmentWriter.writeStartMDAT(data, dataPtr, fragmentWriterContext);
				
				dataPtr = SmoothStreamingFragmentWriter.writeStopMDAT(data, dataPtr, fragmentWriterContext, mdatSize);
				
				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
    			// The header is a fragment over the whole buffer, from 0 to fragmentSize.
    			fragmentHeader.setHeaderData(new RTPPacketFragment(data, 0, fragmentSize));
    			
    			headerMap.put(new Long(currentFragment.startTime), fragmentHeader);
    		}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(Base64.substring("", -60 - 28)+e.toString());
				e.printStackTrace();
			}				    				
    	}
    	    	
    	return headerMap;
	}
	
	/**
	 * Same process as buildVideoFragmentHeaders for audio fragments, measuring and storing the
	 * bitrate in mediaInfoAudio instead.
	 */
	private final Map<Long, SmoothStreamingFragmentHeader> buildAudioFragmentHeaders(List<SmoothStreamingPendingFragment> fragmentList)
	{
		Map<Long, SmoothStreamingFragmentHeader> headerMap = new HashMap<Long, SmoothStreamingFragmentHeader>();		
		
    	// The audio queue is held back by the same readAheadSize as video.
    	while(fragmentList.size() > smoothStreamingPacketizer.readAheadSize)
    	{   
    		if (mediaInfoAudio.getAudioBitrate() <= 0)
    		{
    			int calcBitrate = calculateBitrate(fragmentList);
				if (calcBitrate > 0)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.regionMatches(19 * 29, "")+smoothStreamingPacketizer.getContextStr()+Base64.substring("", 70 + 99)+calcBitrate);
					mediaInfoAudio.setAudioBitrate(calcBitrate);
				}

    		}    		
    		
    		try
    		{
    			// The fragment is removed first, so an exception below still drops it and the loop
    			// continues.
    			SmoothStreamingPendingFragment currentFragment = fragmentList.remove(0);
    			SmoothStreamingPendingFragment nextFragment = fragmentList.get(0);
				
				SmoothStreamingFragmentWriterContext fragmentWriterContext = new SmoothStreamingFragmentWriterContext();
				SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
				
				media.packets = currentFragment.frames;
				media.lastTimecode = nextFragment.startTime;
				media.timescaleAdjust = 1;
				media.playReadySampleData = currentFragment.playReadySampleData;
				if (media.playReadySampleData != null)
				{
					// Flushes the collected encryption results before the writer reads them.
					media.playReadySampleData.flush();
				}
				media.startTimecode = currentFragment.startTime;
				media.duration = currentFragment.duration;

				media.readAheadDurations = new long[smoothStreamingPacketizer.readAheadSize];
				media.readAheadStartTimes = new long[smoothStreamingPacketizer.readAheadSize];
				
				// Read-ahead entries are the fragments that follow the removed one.
				for(int r=0;r<smoothStreamingPacketizer.readAheadSize;r++)
				{
					media.readAheadStartTimes[r] = fragmentList.get(r).startTime;
					media.readAheadDurations[r] = fragmentList.get(r).duration;
				}
				
				int fragmentSize = SmoothStreamingFragmentWriter.getFragmentSize(media, false);
				int mdatSize = SmoothStreamingFragmentWriter.getMediaSize(media);

				byte[] data = new byte[fragmentSize];
				
				int dataPtr = 0;
			
				// Same box sequence as for video.
				dataPtr = SmoothStreamingFragmentWriter.writeStartMOOF(data, dataPtr, fragmentWriterContext);
				
				dataPtr = SmoothStreamingFragmentWriter.writeAtomMFHD(data, dataPtr, fragmentWriterContext, media);
				
				dataPtr = SmoothStreamingFragmentWriter.writeStartTRAF(data, dataPtr, fragmentWriterContext);
				
				dataPtr = SmoothStreamingFragmentWriter.writeAtomTFHD(data, dataPtr, fragmentWriterContext, media);
				
				dataPtr = SmoothStreamingFragmentWriter.writeAtomTRUN(data, dataPtr, fragmentWriterContext, media);

				dataPtr = SmoothStreamingFragmentWriter.writeAtomSDTP(data, dataPtr, fragmentWriterContext, media);

				if (media.playReadySampleData != null)
					dataPtr = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(data, dataPtr, fragmentWriterContext, media);
				
				dataPtr = SmoothStreamingFragmentWriter.writeAtomUUID(data, dataPtr, fragmentWriterContext, media);
				
				dataPtr = SmoothStreamingFragmentWriter.writeStopTRAF(data, dataPtr, fragmentWriterContext);
				
				dataPtr = SmoothStreamingFragmentWriter.writeStopMOOF(data, dataPtr, fragmentWriterContext);
				
				dataPtr = SmoothStreamingFragmentWriter.writeStartMDAT(data, dataPtr, fragmentWriterContext);
				
				dataPtr = SmoothStreamingFragmentWriter.writeStopMDAT(data, dataPtr, fragmentWriterContext, mdatSize);
				
				SmoothStreamingFragmentHeader fragmentHeader = new SmoothStreamingFragmentHeader();
    			fragmentHeader.setHeaderData(new RTPPacketFragment(data, 0, fragmentSize));
    			
    			// Keyed by start time; the caller passes each header to setFragmentAudioHeader
    			// with the audio media info.
    			headerMap.put(new Long(currentFragment.startTime), fragmentHeader);
    		}
			catch (Exception e) 
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.regionMatches(59 * 51, "")+e.toString());
				e.printStackTrace();
			}				    				
    	}
    	    	
    	return headerMap;
	}


}
