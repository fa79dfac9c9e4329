/*
 * Turns an MP4 file with H.264 video and AAC or MP3 audio into HTTP streaming chunks. indexFile
 * reads the moov atom to fill the index's codec info, bitrates and duration, then splits the
 * timeline into index items: at video keyframes, or into fixed-length slices when there are no
 * keyframes. fillChunk later takes one index item, positions the inherited cursor, reads its
 * samples into FLV-style AMF packets and hands them to a chunker it builds once. writeDashChunk
 * turns such a packet list into a fragmented MP4 media segment and an init segment on disk. Tuning
 * values are loaded on the first indexFile call, so indexing has to happen before the first
 * fillChunk; both methods hold the inherited lock while they use the shared cursor.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunker;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerFileInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingPendingFragment;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.mediareader.h264.H264ReadAheadPacket;
import com.lanteza.wms.mediareader.h264.H264StreamPosition;
import com.lanteza.wms.mediareader.h264.MediaReaderH264;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class MediaReaderH264Cupertino extends MediaReaderH264
	implements IMediaReaderCupertino
{
	/**
	 * Milliseconds a keyframe-bounded chunk may fall short of chunkDurationTarget and still be
	 * closed; with the defaults, a chunk closes at the first keyframe at least 9500 ms after its
	 * start.
	 */
	private int chunkDurationSlack = 500;
	/**
	 * Target chunk length in milliseconds; it is also the fixed slice length when the file has no
	 * video keyframes.
	 */
	private int chunkDurationTarget = 10000;
	/**
	 * Window in milliseconds around the requested play start in which a keyframe is taken as the
	 * first chunk's start; outside it, indexing backs up to the previous keyframe.
	 */
	private int playStartTolerance = 500;

	private int audioGroupCount = 3;

	/**
	 * Built lazily by getChunker and then reused for every chunk this reader fills.
	 */
	private LiveStreamPacketizerCupertinoChunker chunker = null;

	/**
	 * Cleared after the first loadProperties call, so later calls keep the values already read.
	 */
	private boolean propertiesPending = true;

	/**
	 * One-shot flags: the first video config is decoded once, and the first AAC config is decoded
	 * once to learn the sample rate and frame size.
	 */
	private boolean avccCheckPending = true;
	private boolean aacConfigPending = true;

	private boolean forceH264BaselineProfile = false;

	/**
	 * AAC timestamp smoothing state; both values stay -1 until the first AAC codec config has been
	 * decoded in fillChunk.
	 */
	private boolean debugAudioTiming = false;
	private int aacSampleRate = -1;
	private int aacSamplesPerFrame = -1;

	/**
	 * MP3 timestamp smoothing state; the header is parsed from the first MP3 packet of at least 5
	 * bytes, and the header buffers are allocated once and reused.
	 */
	private boolean debugMp3Timing = false;
	private int mp3SampleRate = -1;
	private int mp3SamplesPerFrame = -1;
	private int mp3ObjectType = -1;
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	/**
	 * audioRefRate is the sample rate that the running count is based on; audioAdjustedTime is a
	 * running count of audio samples since time zero at that rate, and it carries over from one
	 * fillChunk call to the next.
	 */
	private long audioRefRate = -1;
	private long audioAdjustedTime = -1;
	
	private long mp3RefRate = -1;
	private long mp3AdjustedTime = -1;
	
	/**
	 * Replaced by the streamer context's own setting when the context is a Cupertino streamer
	 * context, and passed to the chunker when it is built.
	 */
	private boolean enableDataEvents = true;

	/**
	 * Each setting is read first from the application properties and then from the HTTP streamer
	 * properties, and each lookup uses the previous result as its default. A later key therefore
	 * overrides an earlier one only when that key is present. Where a setting is listed under two
	 * key names, the second name wins.
	 */
	private final void loadProperties(IHTTPStreamerCupertinoIndex index)
	{
		if (propertiesPending)
		{
    		IHTTPStreamerApplicationContext appContext = index.getApplicationContext();
    		
    		// Without an application context the defaults remain, and the pending flag is still
    		// cleared, so no later call retries.
    		if (appContext != null)
    		{
    			if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
    				enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).isEnableDataEvents();
    			
    			WMSProperties props = appContext.getProperties();
        		WMSProperties httpStreamerProps = appContext.getAppInstance().getHTTPStreamerProperties();

    	        this.chunkDurationSlack = props.getPropertyInt(Base64.substring("", 7 * 13), chunkDurationSlack);
    	        this.chunkDurationSlack = httpStreamerProps.getPropertyInt(Base64.substring("", 1191 / 198), chunkDurationSlack);

    	        this.chunkDurationSlack = props.getPropertyInt(Base64.substring("", 17 - 31), chunkDurationSlack);
    	        this.chunkDurationSlack = httpStreamerProps.getPropertyInt(FileChunk.regionMatches(18 - -27, ""), chunkDurationSlack);

    			this.playStartTolerance = props.getPropertyInt(FileChunk.regionMatches(425 / 81, ""), playStartTolerance);
    			this.playStartTolerance = httpStreamerProps.getPropertyInt(Base64.substring("", -63 - -59), playStartTolerance);

    	        this.chunkDurationTarget = props.getPropertyInt(Base64.substring("", -33 - -2), chunkDurationTarget);
    	        this.chunkDurationTarget = httpStreamerProps.getPropertyInt(Base64.substring("", 124 - 90), chunkDurationTarget);

    	        this.chunkDurationTarget = props.getPropertyInt(Base64.substring("", -8 - -40), chunkDurationTarget);
    	        this.chunkDurationTarget = httpStreamerProps.getPropertyInt(FileChunk.regionMatches(-35 + 51, ""), chunkDurationTarget);

    			this.audioGroupCount = props.getPropertyInt(FileChunk.regionMatches(61 * 19, ""), audioGroupCount);
    			this.audioGroupCount = httpStreamerProps.getPropertyInt(FileChunk.regionMatches(267 / 76, ""), audioGroupCount);

    			this.audioGroupCount = props.getPropertyInt(FileChunk.regionMatches(50 + 109, ""), audioGroupCount);
    			this.audioGroupCount = httpStreamerProps.getPropertyInt(FileChunk.regionMatches(-63 - 12, ""), audioGroupCount);

    			this.forceH264BaselineProfile = props.getPropertyBoolean(FileChunk.regionMatches(1114 / 230, ""), forceH264BaselineProfile);
    			this.forceH264BaselineProfile = props.getPropertyBoolean(Base64.substring("", -7 + 67), forceH264BaselineProfile);
    			this.forceH264BaselineProfile = httpStreamerProps.getPropertyBoolean(Base64.substring("", 78 - 10), forceH264BaselineProfile);
    			this.forceH264BaselineProfile = httpStreamerProps.getPropertyBoolean(FileChunk.regionMatches(43 * 35, ""), forceH264BaselineProfile);
    			
    			this.debugAudioTiming = props.getPropertyBoolean(FileChunk.regionMatches(-11 - -57, ""), this.debugAudioTiming);
    			this.debugAudioTiming = httpStreamerProps.getPropertyBoolean(FileChunk.regionMatches(17 * 39, ""), this.debugAudioTiming);

    			this.debugMp3Timing = props.getPropertyBoolean(Base64.substring("", 542 / 79), this.debugMp3Timing);
    			this.debugMp3Timing = httpStreamerProps.getPropertyBoolean(FileChunk.regionMatches(55 * 49, ""), this.debugMp3Timing);    			
    		}
    		
    		propertiesPending = false;
		}
	}
	
	/**
	 * Fills the index with audio and video codec info, bitrates and duration, then splits the play
	 * range into index items. Properties are loaded before the lock is taken. Any exception is
	 * logged, which can leave the index partly filled.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex inIndex)
	{
		loadProperties(inIndex);

		synchronized (this.lock)
		{
			try
			{
				inIndex.setAudioCodec(this.audioCodec);

				QTAtommoov moov = container.getMoovAtom();

				QTAtomtrak track = null;
				QTAtomstbl stbl = null;

				AVCCData avcc = null;
				
				double bitrateDurAudio = 0.0;
				double bitrateDurVideo = 0.0;

				// The audio bitrate is 8 times the track's byte size divided by its length in
				// seconds; for example, 1,200,000 bytes over 60 s gives 160000 bits per second.
				track = moov.getAudioTrack(trackIndexAudio);
				if (track != null)
				{
					double d = 0.0;
					double timeScale = track.getMdiaAtom().getTimescale();
					double mediaDuration = track.getMdiaAtom().getDuration();
					double mediaTrackDuration = mediaDuration / timeScale;
					
					long trackSize = cursor.audioGetTotalTrackSize();
					if (mediaTrackDuration >= 0.0)
					{
						int bitrate = (int)Math.round((8 * trackSize) / mediaTrackDuration);
						inIndex.setAudioBitrate(bitrate);
						bitrateDurAudio = mediaTrackDuration;
					}
					stbl = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();

					if (stbl != null)
					{
						MediaCodecInfoAudio codecInfoAudio = inIndex.getCodecInfoAudio();
						
						codecInfoAudio.setCodecId(audioCodec);
						codecInfoAudio.setAudioChannels(stbl.getAudioChannels());
						
						// The track timescale and 1024 samples per frame are starting values; for
						// AAC (codec id 10) the decoded codec config replaces them along with the
						// channel count and object type.
						codecInfoAudio.setAudioSampleFrequency((int)track.getMdiaAtom().getTimescale());
						codecInfoAudio.setAudioSamplesPerFrame(1024);
	
						// Codec id 2 is the MP3 id that fillChunk also uses to switch on MP3
						// header parsing; it gets object type 34, and every other codec starts
						// with 2.
						if (this.audioCodec == 2)
						{
							codecInfoAudio.setAudioObjectType(34);
						}
						else
						{
							codecInfoAudio.setAudioObjectType(2);
						}
	
						avcc = stbl.getAVCCData();
	
						if (avcc != null)
						{
							byte[] codecConfig = avcc.getAvccBytes();
							if (codecConfig != null)
							{
								codecInfoAudio.setCodecConfig(codecConfig);
	
								if (audioCodec == 10)
								{
									AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
									if (aacFrame != null)
									{
										codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
										codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
										codecInfoAudio.setAudioChannels(aacFrame.getChannels());
										codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
									}
								}
							}
						}
	
						// The log message is chosen by whether the audio has more than 2 channels
						// or a rate above 48000 Hz.
						if (codecInfoAudio.getAudioChannels() > 2 || codecInfoAudio.getAudioSampleFrequency() > 48000)
						{
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 14 - 37) + stream.getContextStr() + FileChunk.regionMatches(64 - 20, "") + codecInfoAudio.toCodecsStr() + FileChunk.regionMatches(122 + 114, "") + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + Base64.substring("", 87 - 65) + codecInfoAudio.toString());
						}
						else
							WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.regionMatches(21 * 5, "") + stream.getContextStr() + Base64.substring("", 31 - 36) + codecInfoAudio.toCodecsStr() + FileChunk.regionMatches(23 * 11, "") + FLVUtils.audioCodecToString(codecInfoAudio.getCodecId()) + Base64.substring("", 13 * 55) + codecInfoAudio.toString());
					}
				}
	
				// The same duration and bitrate arithmetic as for audio, based on the video
				// track's timescale and byte size.
				track = moov.getVideoTrack(trackIndexVideo);
				if (track != null)
				{
					double d = 0.0;
					double timeScale = track.getMdiaAtom().getTimescale();
					double mediaDuration = track.getMdiaAtom().getDuration();
					double mediaTrackDuration = mediaDuration / timeScale;
					long trackSize = cursor.videoGetTotalTrackSize();
					if (mediaTrackDuration >= 0.0)
					{
						int bitrate = (int)Math.round((8 * trackSize) / mediaTrackDuration);
						inIndex.setVideoBitrate(bitrate);
						bitrateDurVideo = mediaTrackDuration;
					}
					stbl = track == null ? null : track.getMdiaAtom().getMinfAtom().getStblAtom();
	
					avcc = null;
	
					if (stbl != null)
					{
						avcc = stbl.getAVCCData();
	
						if (avcc != null)
						{
							MediaCodecInfoVideo codecInfoVideo = inIndex.getCodecInfoVideo();
							
							// Codec id 7 is the FLV numbering for H.264. Profile, level and
							// dimensions come from the avcC data and the sample table.
							codecInfoVideo.setCodecId(7);
							codecInfoVideo.setVideoLevel(avcc.getAvcLevel());
							codecInfoVideo.setVideoProfile(avcc.getAvcProfile());
							codecInfoVideo.setVideoWidth(stbl.getFrameWidth());
							codecInfoVideo.setVideoHeight(stbl.getFrameHeight());
							codecInfoVideo.setDisplayWidth(stbl.getDisplayWidth());
							codecInfoVideo.setDisplayHeight(stbl.getDisplayHeight());
							codecInfoVideo.setFrameRate(stbl.getFrameRate());
	
							byte[] codecConfig = avcc.getAvccBytes();
							if (codecConfig != null)
								codecInfoVideo.setCodecConfig(codecConfig);
	
							// Baseline profile (66) at level 3.0 or lower selects the first log
							// message, and anything else selects the second.
							if (codecInfoVideo.getVideoProfile() == 66 && codecInfoVideo.getVideoLevel() <= 30)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 35 * 7) + stream.getContextStr() + Base64.substring("", 61 * 13) + codecInfoVideo.toCodecsStr() + FileChunk.regionMatches(819 / 173, "") + codecInfoVideo.toString());
							}
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.regionMatches(-4 - -41, "") + stream.getContextStr() + Base64.substring("", 16 + 121) + codecInfoVideo.toCodecsStr() + Base64.substring("", 934 / 218) + codecInfoVideo.toString());
						}
					}
				}
				
				// The longer of the two track lengths in seconds is used; a track that is missing
				// contributes 0.
				inIndex.setDuration(Math.max(bitrateDurAudio, bitrateDurVideo));
				
				long playStart = inIndex.getPlayStart();
				long playDuration = inIndex.getPlayDuration();

				int videoKeyFrameCount = cursor.getVideoKeyFrameCount();

				boolean addFinalIndexItem = true;
				boolean playStartSet = false;
					
				long lastVideoKeyframeTimcode = 0L;
				long lastVideoKeyframeSample = 0L;
				
				long videoKeyframeTimecode = 0L;
				long videoKeyframeSample = 0L;

				// With video keyframes, every item starts and ends on a keyframe, and each item
				// records the keyframe sample where fillChunk must start reading.
				if (videoKeyFrameCount > 0)
				{
					int index = 0;
					for (int keyFrame = 0; keyFrame < videoKeyFrameCount; keyFrame++)
					{
						long sample = cursor.getVideoKeyFrameSample(keyFrame);
						if (sample >= 0L)
						{
							long videoTimecode = cursor.videoSampleToTimecode(sample);
							long videoTime = cursor.videoTimecodeToTimeMillis(videoTimecode);
							
							// Until the start is fixed, keyframes before playStart are skipped but
							// remembered. Example: playStart 20000, tolerance 500, keyframes at
							// 18000 and 22000. The keyframe at 18000 is remembered, and 22000 is
							// 2000 ms off, so the first item starts at 18000.
							if (!playStartSet && playStart > 0L)
							{
								if (videoTime < playStart)
								{
									lastVideoKeyframeTimcode = videoTime;
									lastVideoKeyframeSample = sample;
									continue;
								}
								else if (Math.abs(videoTime - playStart) < playStartTolerance)
								{
									videoKeyframeTimecode = videoTime;
									videoKeyframeSample = sample;
								}
								else
								{
									videoKeyframeTimecode = lastVideoKeyframeTimcode;
									videoKeyframeSample = lastVideoKeyframeSample;
								}
							}
							// This is also set when playStart is 0, and then the first item starts
							// at time 0 and sample 0.
							playStartSet = true;
							
	
							// Once a keyframe reaches the end of the requested range, the last
							// item ends there (capped at the file duration). Last sample -2 tells
							// fillChunk to stop by time instead of by sample, and no final item is
							// added.
							if (playDuration > 0L && videoTime >= playStart + playDuration)
							{
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								index++;
								indexItem.setIndex(index);
								indexItem.setStartTimecode(videoKeyframeTimecode);
								indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
								indexItem.setStartVideoSample(videoKeyframeSample);
								indexItem.setLastVideoSample(-2L);
								inIndex.addIndexItem((IHTTPStreamerCupertinoIndexItem)indexItem);
								
								addFinalIndexItem = false;
								break;
							}
							else if (videoTime - videoKeyframeTimecode >= chunkDurationTarget - chunkDurationSlack)
							{
								HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
								index++;
								indexItem.setIndex(index);
								indexItem.setStartTimecode(videoKeyframeTimecode);
								indexItem.setStopTimecode(videoTime);
								indexItem.setStartVideoSample(videoKeyframeSample);
								indexItem.setLastVideoSample(sample);
								inIndex.addIndexItem((IHTTPStreamerCupertinoIndexItem)indexItem);
								
								videoKeyframeTimecode = videoTime;
								videoKeyframeSample = sample;
							}
						}  
					}
					// the last item runs to the end of the file or of the requested play range
					if (addFinalIndexItem)
					{
						if (videoKeyFrameCount > 0)
						{
							HTTPStreamerCupertinoIndexItemH264 indexItem = new HTTPStreamerCupertinoIndexItemH264();
							index++;
							indexItem.setIndex(index);
							indexItem.setStartTimecode(videoKeyframeTimecode);
							if (playDuration > 0L)
								indexItem.setStopTimecode(Math.min(playStart + playDuration, duration));
							else
								indexItem.setStopTimecode(duration);
							indexItem.setStartVideoSample(videoKeyframeSample);
							// A last sample of -1 makes fillChunk read until the cursor reaches
							// the end of the file.
							indexItem.setLastVideoSample(-1L);
							inIndex.addIndexItem((IHTTPStreamerCupertinoIndexItem)indexItem);
						}
					}				
				}
				else
				{
					// Without keyframes the stream is treated as audio only, and the mode depends
					// on whether the audio is MP3 (codec id 2).
					inIndex.setStreamMode(audioCodec == 2 ? 2 : 3);
					
					long startTimecode = 0L;
					if (playStart > 0L)
						startTimecode = playStart;

					int index = 0;
					HTTPStreamerCupertinoIndexItemH264 indexItem = null;
					
					long playStop = duration;
		
					if (playDuration > 0L)
						playStop = Math.min(duration, playStart + playDuration);
					// Fixed slices cover playStart to playStop. Example: duration 25000, target
					// 10000 and no range give 0-10000, 10000-20000 and 20000-25000. If playStart
					// is already at or past playStop, dur is not positive and no items are added.
					do
					{
						long dur = chunkDurationTarget;
						if (startTimecode + dur > playStop)
							dur = playStop - startTimecode;
						
						if (dur <= 0L)
							break;

						indexItem = new HTTPStreamerCupertinoIndexItemH264();
						index++;
						indexItem.setIndex(index);
						indexItem.setStartTimecode(startTimecode);
						indexItem.setStopTimecode(startTimecode + dur);
						
						indexItem.setStartVideoSample(-1L);
						indexItem.setLastVideoSample(-1L);
						
						inIndex.addIndexItem(indexItem);

						startTimecode += dur;
					}
					while (startTimecode < playStop);
				}

				// The file's length and its duration divided by 1000 are recorded in the session
				// under the stream name.
				IHTTPStreamerSession session = inIndex.getHttpStreamerSession();
				if (session != null)
				{
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(inIndex.getStreamName(), length, duration/1000.0);
					session.putFileInfo(inIndex.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.regionMatches(-48 - -51, "") + e.toString());
			}
		}
	}

	/**
	 * The chunker takes the property values at the moment it is first used, so it must not be
	 * built before indexFile has loaded the properties; later changes do not reach it.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setForceH264BaselineProfile(forceH264BaselineProfile);
			chunker.setEnableDataEvents(enableDataEvents);
			
			if (forceH264BaselineProfile)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 902 / 248) + appInstance.getContextStr() + "" + mediaName + Base64.substring("", 27 - 55));
		}
		return chunker;
	}

	/**
	 * Reads the samples of one index item into AMF packets and hands them to the chunker. Items
	 * with a start video sample take the keyframe path, which passes on audio and video.
	 * noLineSkip, or an item without a start sample, takes the time-based path, which passes on
	 * only audio and data samples. Exceptions are logged, and the chunk may be left partly filled.
	 */
	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx, IHTTPStreamerCupertinoIndex index, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean noLineSkip, ID3Frames id3Frames, ID3Frames mp3Frames)
	{
		synchronized (this.lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();
				
				long startTimecode = indexItem.getStartTimecode();
				long stopTimecode = indexItem.getStopTimecode();
	
				long sampleStart = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getStartVideoSample();
				long sampleStop = ((HTTPStreamerCupertinoIndexItemH264)indexItem).getLastVideoSample();

				chunk.setStartTimecode(startTimecode);
				chunk.setDuration(stopTimecode - startTimecode);

				// This path walks samples from the item's start keyframe up to the next item's
				// keyframe, by sample number or by time.
				if (!noLineSkip && sampleStart >= 0L)
				{
					// When the cursor already sits on the start keyframe, usually because the
					// previous item was just read, no seek is done.
					if (cursor.getVideoSample() != sampleStart)
					{
						// move audio and data to the chunk's first video keyframe
						long videoTimecode = cursor.videoSampleToTimecode(sampleStart);
						long videoTime = cursor.videoTimecodeToTimeMillis(videoTimecode);
						long audioTimecode = cursor.audioTimeMillisToTimecode(videoTime);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						long dataTimecode = cursor.dataTimeMillisToTimecode(videoTime);
						long dataSample = cursor.dataTimecodeToSample(dataTimecode);
						// Moves forward by at most 10 data samples to the first one at or after
						// the keyframe time. If there is no next valid sample, dataSample becomes
						// -1, so no data sample is used.
						if (dataSample >= 0L)
						{
							for (int i = 0; i < 10; i++)
							{
								long dataSampleTimecode = cursor.dataSampleToTimecode(dataSample);
								if (cursor.dataTimecodeToTimeMillis(dataSampleTimecode) >= videoTime)
									break;

								if (!cursor.getDataSampleValid(dataSample + 1L))
								{
									dataSample = -1L;
									break;
								}
								dataSample += 1L;
							}
						}

						// Steps one audio sample forward when the found sample starts before the
						// keyframe, so audio does not begin ahead of video.
						long audioSampleTimecode = cursor.audioSampleToTimecode(audioSample);
						if (cursor.audioTimecodeToTimeMillis(audioSampleTimecode) < videoTime && cursor.getAudioSampleValid(audioSample + 1L))
						{
							audioSample += 1L;
							cursor.audioSampleToTimecode(audioSample);
						}

						// The new position replaces all three track positions together, and the
						// end flags are cleared so a cursor that reached the end on an earlier
						// chunk can be read again.
						setStreamPosition(new H264StreamPosition(audioSample, sampleStart, dataSample));
						cursor.resetVideoAtEnd();
						cursor.resetAudioAtEnd();
					}
							
					List<CupertinoPacketHolder> amfPacketList = new ArrayList<CupertinoPacketHolder>();
					
					// Reset for each chunk, so each chunk begins with its own codec config
					// packets; a config packet is also sent again whenever the sample description
					// changes mid-chunk.
					long lastAacConfigSample = -1L;
					long lastAvccSample = -1L;

					long audioTimescale = cursor.getAudioTimescale();

					byte[] codecConfig = null;

					long videoSample;
					do
					{
						int type = cursor.getCurrentType();

						long timecode = cursor.getTimeMillis();
						// Despite its name, timeMilli holds the time in 90 kHz ticks, while
						// timecode holds milliseconds.
						long timeMilli = cursor.getTimeScaled(90000);

						long sample = cursor.getSample();
						long sd = getSampleDesc(cursor, sample, type);

						int headerLen = 1;
						int cts = 0;

						switch (type)
						{
							case 8:
								if (lastAacConfigSample != sd)
								{
									codecConfig = getAudioCodecConfig(sd);
									if (codecConfig != null)
									{
										// The AAC config packet is a 2-byte audio header followed
										// by the config. The header's first byte is 0xAF, and its
										// second byte is not written here, whereas media packets
										// set it to 1.
										AMFPacket amfPacket = new AMFPacket(8, 0, codecConfig.length + 2);
										amfPacket.setAbsTimecode(timecode);
										amfPacketList.add(new CupertinoPacketHolder(amfPacket, timeMilli));

										byte[] fd = amfPacket.getData();
										fd[0] = (byte) 0xAF;
										System.arraycopy(codecConfig, 0, fd, 2, codecConfig.length);

										// Only the first AAC config found is decoded, which fixes
										// the rate and frame size used for timestamp smoothing.
										if (this.aacConfigPending)
										{
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacFrame != null)
											{
												aacSampleRate = aacFrame.getSampleRate();
												this.aacSamplesPerFrame = aacFrame.getSampleCount();
											}
											
											this.aacConfigPending = false;
										}
									}
									lastAacConfigSample = sd;
								}

								// keep AAC timestamps on the frame grid when the track timescale differs from the sample rate
								if (aacSampleRate > 0 && audioTimescale != aacSampleRate)
								{
									// While the rate is unchanged, the next frame's time is
									// predicted by adding one frame of samples. Example: rate
									// 44100, 1024 samples, count 44100 becomes 45124, which is
									// 1023 ms. If the file also says 1023 ms (within 1 ms), the 90
									// kHz time becomes round(45124 * 90000 / 44100) = 92090.
									// Otherwise the count is resynced from the file's millisecond
									// time.
									if (audioRefRate != -1 && audioRefRate == aacSampleRate)
									{
										long newAdjustedTime = audioAdjustedTime + aacSamplesPerFrame;
										long spTimecode = Math.round(newAdjustedTime * 1000.0 / (double)audioRefRate);
										int td = (int)Math.abs(spTimecode - timecode);
										if (this.debugAudioTiming)
											System.out.println(FileChunk.regionMatches(35 * 49, "") + td + Base64.substring("", 738 / 133) + spTimecode + "" + timecode + "" + audioRefRate);
										
										if (td <= 1)
										{
											timeMilli = Math.round((double)(newAdjustedTime * 90000) / (double)audioRefRate);
											audioAdjustedTime = newAdjustedTime;
										}
										else
										{
											audioAdjustedTime = Math.round((double)timecode * (double)audioRefRate / 1000.0);
											if (this.debugAudioTiming)
												System.out.println(Base64.substring("", 832 / 125) + audioAdjustedTime);
										}	
									}
									else
									{
										// On the first frame, or after a rate change, the sample
										// count is seeded from the file's millisecond time.
										audioRefRate = aacSampleRate;
										audioAdjustedTime = Math.round((double)timecode * (double)audioRefRate / 1000.0);
									}
								}
								// AAC media packets carry a second header byte, so the payload
								// starts at offset 2.
								if (audioCodec == 10)
									headerLen++;
								break;

							case 9:
								if (lastAvccSample != sd)
								{
									codecConfig = getVideoCodecConfig(sd);
									if (codecConfig != null)
									{
										// The video config packet is a 5-byte header starting with
										// 0x17 and followed by the avcC bytes at offset 5.
										AMFPacket amfPacket = new AMFPacket(9, 0, codecConfig.length + 5);
										amfPacket.setAbsTimecode(timecode);
										amfPacketList.add(new CupertinoPacketHolder(amfPacket, timeMilli));

										byte[] fd = amfPacket.getData();
										fd[0] = (byte) 0x17;
										System.arraycopy(codecConfig, 0, fd, 5, codecConfig.length);
										
										if (this.avccCheckPending)
										{
											// decode once; failures are ignored
											try
											{
												H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(amfPacket.getData(), 5);
												if (codecConfigInfo != null)
												{
												}
											}
											catch(Exception e)
											{
											}
											
											this.avccCheckPending = false;
										}
									}
									lastAvccSample = sd;
								}
								// Video frames use a 5-byte header: a header byte, the value 1,
								// and a 3-byte composition time offset in milliseconds.
								headerLen += 4;
								cts = cursor.getCTTSMillis();
								break;

							default:
								break;

						}

						int size = 0;

						// Samples without a read-ahead packet, or with size 0, produce no packet,
						// but the cursor still advances past them.
						H264ReadAheadPacket packet = getReadAheadPacket(type, sample);
						if (packet != null)
							size = (int) packet.getSize();

						if (size > 0)
						{
							AMFPacket amfPacket = new AMFPacket(type, 0, size + headerLen);
							amfPacket.setAbsTimecode(timecode);
							byte[] amfData = amfPacket.getData();
							amfData[0] = getFirstByte(cursor);
							if (headerLen > 1)
								amfData[1] = 1;

							if (headerLen > 2)
							{
								// The composition offset is written big-endian over 3 bytes; for
								// example, 40 ms becomes 00 00 28.
								amfData[2] = (byte) ((cts >> 16) & 0xff);
								amfData[3] = (byte) ((cts >> 8) & 0xff);
								amfData[4] = (byte) ((cts) & 0xff);
							}
							System.arraycopy(packet.getBuffer(), packet.boffset, amfData, headerLen, size);

							// For MP3 audio, the first frame header is read from the 4 bytes after
							// the 1-byte audio header. It is parsed only until a sample rate is
							// known, and the sample count per frame drives the same timestamp
							// smoothing as AAC.
							if (size >= 5 && 
									(type == 8 && audioCodec == 2))
							{
								if (mp3SampleRate < 0)
								{
									if (mp3HeaderBytes == null)
									{
										mp3HeaderBytes = new byte[4];
										mp3HeaderData = new MP3HeaderData();											
									}
									
									int headerPos = 1;
									
									System.arraycopy(amfPacket.getData(), headerPos, mp3HeaderBytes, 0, 4);
									
									int mp3Header = MP3BufferedDecoder.syncHeader((byte)0, mp3HeaderBytes, mp3HeaderData);
									if (mp3Header != 0)
									{
										MP3BufferedDecoder.decodeHeader(mp3Header, 0, mp3HeaderData);
										mp3SampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);
										this.mp3SamplesPerFrame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
										mp3ObjectType = MP3Utils.layerToObjectType(mp3HeaderData.h_layer);
									}
								}
								
								if (this.aacConfigPending)
								{
									this.aacConfigPending = false;
								}

								// The same predict-and-resync scheme as for AAC, using the MP3
								// frame's sample count and rate, with its own running state.
								if (mp3SampleRate > 0 && audioTimescale != mp3SampleRate)
								{
									if (mp3RefRate != -1 && mp3RefRate == mp3SampleRate)
									{
										long newAdjustedTime = mp3AdjustedTime + this.mp3SamplesPerFrame;
										long spTimecode = Math.round(newAdjustedTime * 1000.0 / (double)mp3RefRate);
										int td = (int)Math.abs(spTimecode - timecode);
										if (this.debugMp3Timing)
											System.out.println(FileChunk.regionMatches(4 - 42, "") + td + FileChunk.regionMatches(109 + 55, "") + spTimecode + "" + timecode + "" + mp3RefRate + "" + audioTimescale);
										
										if (td <= 1)
										{
											timeMilli = Math.round((double)(newAdjustedTime * 90000) / (double)mp3RefRate);
											mp3AdjustedTime = newAdjustedTime;
										}
										else
										{
											mp3AdjustedTime = Math.round((double)timecode * (double)mp3RefRate / 1000.0);
											if (this.debugMp3Timing)
												System.out.println(Base64.substring("", -23 - -48) + mp3AdjustedTime);
										}	
									}
									else
									{
										mp3RefRate = mp3SampleRate;
										mp3AdjustedTime = Math.round((double)timecode * (double)mp3RefRate / 1000.0);
									}
								}
							}
							
							amfPacketList.add(new CupertinoPacketHolder(amfPacket, timeMilli));
						}

						cursor.moveNextSample();
						if (cursor.isAtEnd())
							break;

						// The loop goes on while both tests pass. With last sample -2 it stops
						// once the time passes the stop time. With a last sample of 0 or more it
						// stops before that keyframe. With -1 only the end of the file stops it.
						videoSample = cursor.getVideoSample();
					}
					while ((sampleStop != -2L || cursor.getTimeMillis() <= stopTimecode) && (sampleStop < 0L || videoSample < sampleStop));

					// The chunker gets the file's video codec here, while the time-based path
					// passes -1.
					chunker.fillChunk(appCtx, index, indexItem, noLineSkip, chunk, amfPacketList, this.videoCodec, this.audioCodec, id3Frames, mp3Frames);
				}
				else
				{
					// Time-based path: items without a start keyframe, or calls with noLineSkip.
					chunk.setStreamMode(this.audioCodec == 2 ? 2 : 3);
					
					long timecode = 0L;
					long timeMilli = 0L;
					if (!cursor.isAtEnd())
					{
						timecode = cursor.getTimeMillis();
						timeMilli = cursor.getTimeScaled(90000);
					}					
					// Seeks audio only when the cursor is before the item start or at least half a
					// target length past it. Example: target 10000 and start 20000; a cursor at
					// 20500 is used as is, while one at 19000 or 25000 is re-seeked. When the
					// cursor is at the end, timecode stays 0, which forces a seek for any start
					// after 0.
					if (timecode < startTimecode || timecode >= startTimecode + chunkDurationTarget / 2)
					{
						long audioTimecode = cursor.audioTimeMillisToTimecode(startTimecode);
						long audioSample = cursor.audioTimecodeToSample(audioTimecode);
						cursor.setAudioSample(audioSample);
					}
							
					List<CupertinoPacketHolder> amfPacketList = new ArrayList<CupertinoPacketHolder>();
					
					// Reset for each chunk, so each time-based chunk also starts with an AAC
					// config packet.
					long lastAacConfigSampleDesc = -1L;

					
					do
					{
						int type = cursor.getCurrentType();

						timecode = cursor.getTimeMillis();
						timeMilli = cursor.getTimeScaled(90000);
						boolean addPacket = true;

						long sample = cursor.getSample();
						long sampleDesc = getSampleDesc(cursor, sample, type);
						
						int headerLen = 1;
						long cts = 0L;
						byte[] codecConfig;

						switch (type)
						{
							case 8:
								if (lastAacConfigSampleDesc != sampleDesc)
								{
									codecConfig = getAudioCodecConfig(sampleDesc);
									if (codecConfig != null)
									{
										AMFPacket amfPacket = new AMFPacket(8, 0, codecConfig.length + 2);
										amfPacket.setAbsTimecode(timecode);
										amfPacketList.add(new CupertinoPacketHolder(amfPacket, timeMilli));

										byte[] fd = amfPacket.getData();
										fd[0] = (byte) 0xAF;
										System.arraycopy(codecConfig, 0, fd, 2, codecConfig.length);

										if (this.aacConfigPending)
										{
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacFrame != null)
											{
												// This only chooses between two log messages on the
												// first decoded config, using the same channel and
												// rate limits as indexFile.
												if (aacFrame.getChannels() > 2 || aacFrame.getSampleRate() > 48000)
												{
													WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.regionMatches(37 * 11, "") + stream.getContextStr() + Base64.substring("", 2 + 36) + aacFrame.toString());
												}
												else
													WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.regionMatches(43 + 115, "") + stream.getContextStr() + Base64.substring("", 21 - 22) + aacFrame.toString());
											}
											
											this.aacConfigPending = false;
										}
									}
									lastAacConfigSampleDesc = sampleDesc;
								}
								if (audioCodec == 10)
									headerLen++;
								break;

							case 18:
							case 15:
								// the onMetaData sample itself is not passed on
								if (onMetadataSample >= 0L && sample == onMetadataSample)
								{
									addPacket = false;
								}
								break;

							// Video and any other sample types are dropped on this path.
							default:
								addPacket = false;
								break;
						}

						int size = 0;

						if (addPacket)
						{
							H264ReadAheadPacket packet = getReadAheadPacket(type, sample);
							if (packet != null)
								size = (int)packet.getSize();

							if (size > 0)
							{
								AMFPacket amfPacket = new AMFPacket(type, 0, size + headerLen);
								amfPacket.setAbsTimecode(timecode);

								amfPacketList.add(new CupertinoPacketHolder(amfPacket, timeMilli));

								byte[] amfData = amfPacket.getData();
								amfData[0] = getFirstByte(cursor);
								if (headerLen > 1)
									amfData[1] = 1;

								if (headerLen > 2)
								{
									amfData[2] = (byte) ((cts >> 16) & 0xff);
									amfData[3] = (byte) ((cts >> 8) & 0xff);
									amfData[4] = (byte) ((cts) & 0xff);
								}
								
								System.arraycopy(packet.getBuffer(), packet.boffset, amfData, headerLen, size);
							}
						}

						// Reading stops at the first sample at or past the stop time, or at the
						// end of the file.
						cursor.moveNextSample();
						if (cursor.isAtEnd())
							break;

					}
					while (cursor.getTimeMillis() < stopTimecode);		
					
					chunker.fillChunk(appCtx, index, indexItem, noLineSkip, chunk, amfPacketList, -1, this.audioCodec, id3Frames, mp3Frames);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(FileChunk.regionMatches(872 / 141, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

	// DASH
	public void writeDashChunk(HTTPStreamerApplicationContextCupertinoStreamer appCtx,
							   IHTTPStreamerCupertinoIndex index,
							   IHTTPStreamerCupertinoIndexItem indexItem,
							   boolean noLineSkip,
							   LiveStreamPacketizerCupertinoChunk chunk,
							   List<CupertinoPacketHolder> amfPacketList,
							   int useVideoCodec,
							   int useAudioCodec,
							   ID3Frames id3Frames,
							   ID3Frames mp3Frames)
	{
		// Builds one fragmented MP4 segment from the video packets of a filled chunk and writes
		// it, together with an init segment, to files whose names come from fixed templates. Audio
		// packets are ignored. Exceptions are logged, and the files may be left partly written.
		try
		{
			// A fixed path prefix that is joined directly to the segment and init file names.
			String outFilePath = Base64.substring("", 31 + 4);
			int segmentSeq = indexItem.getIndex();
			SmoothStreamingPendingFragment fragment = new SmoothStreamingPendingFragment();
			long lastTimecode = -1L;
			int timecodeScale = 90000;
			
			for (CupertinoPacketHolder packetHolder : amfPacketList) 
			{
				AMFPacket amfPacket = packetHolder.getPacket();
				byte[] data = amfPacket.getData();
				
				// Offset 5 skips the 5-byte video header that fillChunk writes, so only the frame
				// payload goes into the segment.
				int offset = 5;
				int len = amfPacket.getSize() - offset;
				int type = amfPacket.getType();

				// Only video frames go into the fragment; config packets and all other packet
				// types are skipped.
				if (type != 9 || FLVUtils.isVideoCodecConfig(amfPacket))
					continue;
				
				// Converts milliseconds to 90 kHz ticks; for example, 1000 ms becomes 90000.
				long timecode = amfPacket.getAbsTimecode() * timecodeScale / 1000;
				// The composition offset is converted the same way; for example, 40 ms becomes
				// 3600 ticks.
				int cts = ((int)FLVUtils.getVideoTimecodeOffset(amfPacket) * timecodeScale / 1000);
				int frameType = FLVUtils.getFrameType(amfPacket.getFirstByte());

				RTPPacketFragmentList fl = new RTPPacketFragmentList();
				fl.addPacketFragment(new RTPPacketFragment(data, offset, len));
				SmoothStreamingMediaPacket mediaPacket = new SmoothStreamingMediaPacket();
				mediaPacket.setType(9);
				mediaPacket.getFragmentList().addPacketFragments(fl);
				mediaPacket.setTimecode(timecode);
				mediaPacket.setCTTS(cts);
				mediaPacket.setFrameType(frameType);
				
				fragment.frames.add(mediaPacket);
				fragment.size += fl.size();
				if (fragment.startTime == -1L)
					fragment.startTime = timecode;
				
				lastTimecode = timecode;
			}
			// The duration runs from the first frame's start to the last frame's start, so it does
			// not include the last frame's own length.
			fragment.duration = (lastTimecode - fragment.startTime);
			
			SmoothStreamingFragmentWriterContext writeCtx = new SmoothStreamingFragmentWriterContext();
			SmoothStreamingFragmentWriterMedia media = new SmoothStreamingFragmentWriterMedia();
			media.packets = fragment.frames;
			media.lastTimecode = lastTimecode;
			media.writeUUID = false;
			media.timescaleAdjust = 1L;
			media.timescale = timecodeScale;
			media.sequenceNumber = segmentSeq;
			media.playReadySampleData = null;
			
			media.startTimecode = fragment.startTime;
			media.duration = fragment.duration;
			media.trunFlags = 2821;
			
			media.trackId = 1;
			media.trackType = 9;
			media.trackCodec = 7;
			media.trackTimescale = timecodeScale;
			media.trackDuration = fragment.duration;
			media.trackWidth = 0;
			media.trackHeight = 0;
			media.trackAVCCBytes = null;
			
			{
				// Rebuilds the track's avcC from the SPS and PPS in the index's video codec config
				// and takes the display size from it. If any step gives null, the track has no
				// avcC bytes and a size of 0 by 0.
				MediaCodecInfoVideo codecInfoVideo = index.getCodecInfoVideo();
				if(codecInfoVideo != null)
				{
					byte[] codecConfig = codecInfoVideo.getCodecConfig();
					if (codecConfig != null)
					{
						H264CodecConfigParts parts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
						if (parts != null)
						{
							RTPPacketCodecConfigInfo configInfo = new RTPPacketCodecConfigInfo(); 
							configInfo.sps = parts.sps;
							configInfo.ppss = new ArrayList<byte[]>(); 
							configInfo.ppss.addAll(parts.ppss);
							
							codecConfig = H264Utils.codecConfigInfoToAVCC(configInfo, parts.profileLevel);
							if (codecConfig != null)
							{
								media.trackAVCCBytes = codecConfig;
								H264CodecConfigInfo codecConfigInfo = H264Utils.decodeAVCC(codecConfig);
								if (codecConfigInfo != null)
								{
									media.trackWidth = (int)codecConfigInfo.getDisplayWidth();
									media.trackHeight = (int)codecConfigInfo.getDisplayHeight();
								}
							}
						}
					}
				}
			}
			
			// The buffer is sized from the header and media sizes, so the writes below have to
			// produce exactly that layout. Each writer returns the next position, and the start
			// and stop calls must stay paired in this order so the boxes nest correctly.
			int headerSize = SmoothStreamingFragmentWriter.getFragmentSizeDASH(media, false, true);
			int mediaSize = SmoothStreamingFragmentWriter.getMediaSize(media);
			int totalSize = headerSize + mediaSize;
			byte[] segmentData = new byte[totalSize];
			
			int pos = 0;
			
			pos = SmoothStreamingFragmentWriter.writeAtomSTYP(segmentData, pos, writeCtx, media);
			// The sidx gets the bytes that remain from its own position to the end of the segment.
			pos = SmoothStreamingFragmentWriter.writeAtomSIDX(segmentData, pos, writeCtx, totalSize-pos, media);
			int moofPos = pos;
			pos = SmoothStreamingFragmentWriter.writeStartMOOF(segmentData, pos, writeCtx);
			pos = SmoothStreamingFragmentWriter.writeAtomMFHD(segmentData, pos, writeCtx, media);
			pos = SmoothStreamingFragmentWriter.writeStartTRAF(segmentData, pos, writeCtx);
			pos = SmoothStreamingFragmentWriter.writeAtomTFHD(segmentData, pos, writeCtx, media);
			// The trun gets headerSize minus the moof start position, which is the byte count from
			// the moof to the end of the header region.
			pos = SmoothStreamingFragmentWriter.writeAtomTRUNDASH(segmentData, pos, writeCtx, headerSize-moofPos, media);
			pos = SmoothStreamingFragmentWriter.writeAtomSDTP(segmentData, pos, writeCtx, media);
			if (media.writeUUID)
				pos = SmoothStreamingFragmentWriter.writeAtomUUID(segmentData, pos, writeCtx, media);
			if (media.playReadySampleData != null)
				pos = SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(segmentData, pos, writeCtx, media);
			pos = SmoothStreamingFragmentWriter.writeStopTRAF(segmentData, pos, writeCtx);
			pos = SmoothStreamingFragmentWriter.writeStopMOOF(segmentData, pos, writeCtx);
			pos = SmoothStreamingFragmentWriter.writeStartMDAT(segmentData, pos, writeCtx);
			
			// copy the packet data into the mdat
			for (int i = 0, l = media.packets.size(); i < l; i++)
			{
				SmoothStreamingMediaPacket packet = (SmoothStreamingMediaPacket)media.packets.get(i);
				for (RTPPacketFragment fragment2 : (List<RTPPacketFragment>)(List)packet.getFragmentList().getFragments())
				{
					System.arraycopy(fragment2.getBuffer(), fragment2.getOffset(), segmentData, pos, fragment2.getLen());
					pos += fragment2.getLen();
				}
			}
			
			pos = SmoothStreamingFragmentWriter.writeStopMDAT(segmentData, pos, writeCtx);
			
			// write out segment
			String segmentName = Base64.substring("", 11 * 3).replace(FileChunk.regionMatches(-7 - -39, ""), segmentSeq+"");
			File oldFile = new File(outFilePath+segmentName);
			// RandomAccessFile does not truncate an existing file, so the old file is deleted
			// first; otherwise bytes from a longer earlier file would remain at the end.
			if (oldFile.exists())
				oldFile.delete();
			
			RandomAccessFile raf = new RandomAccessFile(outFilePath+segmentName, Base64.substring("", 714 / 144));
			raf.write(segmentData, 0, segmentData.length);
			raf.close();
			
			// write out base segment
			int baseSize = 10240;
			byte[] baseData = new byte[baseSize];
			
			pos = SmoothStreamingFragmentWriter.writeAtomFTYP(baseData, 0, writeCtx, media);
			pos = SmoothStreamingFragmentWriter.writeStartMOOV(baseData, pos, writeCtx);
			pos = SmoothStreamingFragmentWriter.writeAtomMVHD(baseData, pos, writeCtx, media);
			pos = SmoothStreamingFragmentWriter.writeAtomIODS(baseData, pos, writeCtx, media);
			pos = SmoothStreamingFragmentWriter.writeStartMVEX(baseData, pos, writeCtx);
			pos = SmoothStreamingFragmentWriter.writeAtomTREX(baseData, pos, writeCtx, media);
			pos = SmoothStreamingFragmentWriter.writeStopMVEX(baseData, pos, writeCtx);
			
			pos = SmoothStreamingFragmentWriter.writeStartTRAK(baseData, pos, writeCtx);
			pos = SmoothStreamingFragmentWriter.writeAtomTKHD(baseData, pos, writeCtx, media);
			pos = SmoothStreamingFragmentWriter.writeStartMDIA(baseData, pos, writeCtx);
			pos = SmoothStreamingFragmentWriter.writeAtomMDHD(baseData, pos, writeCtx, media);
			pos = SmoothStreamingFragmentWriter.writeAtomHDLR(baseData, pos, writeCtx, media);
			pos = SmoothStreamingFragmentWriter.writeStartMINF(baseData, pos, writeCtx);
			pos = SmoothStreamingFragmentWriter.writeAtomVMHD(baseData, pos, writeCtx, media);
			pos = SmoothStreamingFragmentWriter.writeStartDINF(baseData, pos, writeCtx);
			pos = SmoothStreamingFragmentWriter.writeAtomDREF(baseData, pos, writeCtx, media);
			pos = SmoothStreamingFragmentWriter.writeStopDINF(baseData, pos, writeCtx);
			
			pos = SmoothStreamingFragmentWriter.writeStartSTBL(baseData, pos, writeCtx);
			pos = SmoothStreamingFragmentWriter.writeAtomSTSD(baseData, pos, writeCtx, media);
			// The sample tables are written empty because all samples live in the media segments'
			// fragments.
			pos = SmoothStreamingFragmentWriter.writeAtomSTTSEmpty(baseData, pos, writeCtx, media);
			pos = SmoothStreamingFragmentWriter.writeAtomSTSCEmpty(baseData, pos, writeCtx, media);
			pos = SmoothStreamingFragmentWriter.writeAtomSTSZEmpty(baseData, pos, writeCtx, media);
			pos = SmoothStreamingFragmentWriter.writeAtomSTCOEmpty(baseData, pos, writeCtx, media);
			pos = SmoothStreamingFragmentWriter.writeStopSTBL(baseData, pos, writeCtx);
			
			pos = SmoothStreamingFragmentWriter.writeStopMINF(baseData, pos, writeCtx);
			
			pos = SmoothStreamingFragmentWriter.writeStopMDIA(baseData, pos, writeCtx);
			
			pos = SmoothStreamingFragmentWriter.writeStopTRAK(baseData, pos, writeCtx);
			
			pos = SmoothStreamingFragmentWriter.writeStopMOOV(baseData, pos, writeCtx);
			
			// The init segment is rewritten for each media segment and uses the same
			// delete-then-write order.
			String initName = FileChunk.regionMatches(115 - 109, "");
			oldFile = new File(outFilePath+initName);
			if (oldFile.exists())
				oldFile.delete();
			
			raf = new RandomAccessFile(outFilePath+initName, FileChunk.regionMatches(-32 - -25, ""));
			raf.write(baseData, 0, pos);
			raf.close();

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderH264Cupertino.class).error(Base64.substring("", 59 * 45) + e.toString());
			e.printStackTrace();
		}
	}		

}
