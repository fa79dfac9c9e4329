/*
 * Records a live stream into DVR chunks. Incoming packets go from internalHandlePacket to a
 * DvrPacketHandler, which gets this recorder as its chunk writer. The writer methods then build
 * one holder per track, and endChunk passes those holders to dvrManager.storeChunks. startChunk
 * creates the pending audio, video and data holders only when they are null, addToChunk fills
 * them, and endChunk works out durations, stores the holders and clears all three under lock, so a
 * chunk must be started before packets are added. Settings are read from properties in init and
 * copied into the handler by applyProperties, which runs again whenever internalResetStream
 * replaces the handler.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.LiveStreamDvrRecorderBase;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LiveStreamDvrRecorder extends LiveStreamDvrRecorderBase implements IDvrPacketWriter
{
    private static final Class<LiveStreamDvrRecorder> loggerClass = LiveStreamDvrRecorder.class;
	
	/**
	 * Shared by all instances and never set in this class; it gates the per-metadata and
	 * per-chunk-start info logs.
	 */
	private static boolean debugLogging = false; 

	/**
	 * Caps how many successfully stored chunks endChunk logs; 0 removes the cap.
	 */
	private int maxChunkLogs = 10;
	/**
	 * Defaults for the handler's chunking limits; init may replace each one from properties, and
	 * applyProperties copies them into packetHandler.
	 */
	private int chunkDurationMinimum = 1500;
	private int packetDurationMaximum = 5000;
	private int chunkTargetDuration = 2000;
	
	private int audioGroupCount = 3;
	private int waitForCodecTime = 8000;
	private int maxSaveHolderSize = 500;
	/**
	 * endChunk treats a measured track duration above this as suspect and reconciles it against
	 * the summed packet durations.
	 */
	private int chunkIntervalMaximum = 60000;
	/**
	 * The largest allowed gap between the chunk's video end timecode and the estimated audio end;
	 * past it, both track durations are reconciled.
	 */
	private int timecodeDriftTolerance = 500;	// ms
	private boolean debugRawPackets = false;
	private boolean debugTossedHolders = false;
	private int debugRawPacketLimit = 200;
	
	/**
	 * Stays 0 unless configured; a positive value is logged in init and passed to the handler.
	 */
	private int packetSortTime = 0;
	private DvrPacketHandler packetHandler = new DvrPacketHandler();
	
	private int chunkLogCount = 0;
	/**
	 * Defaults to this recorder, so the handler's chunk output comes back to startChunk,
	 * addToChunk and endChunk here.
	 */
	private IDvrPacketWriter chunkWriter = this;
	/**
	 * The holders for the chunk being built, one per track; they are null between endChunk and the
	 * next startChunk.
	 */
	protected DvrPacketHolder pendingVideoPackets = null;
	protected DvrPacketHolder pendingAudioPackets = null;
	protected DvrPacketHolder pendingDataPackets = null;
	/**
	 * True until the first endChunk logs codec details; internalResetStream does not set it back.
	 */
	private boolean codecInfoPending = true;
	
	private LicenseHolder licenseHolder = new LicenseHolder();
	
	private boolean chunkBreakOnPts = true;

	
	
	/**
	 * Does no work itself; fields get their defaults from their initialisers.
	 */
	public LiveStreamDvrRecorder() throws LicensingException
	{
		
	}
	
	@Override
	public void init(String applicationName, String appInstanceName, IApplicationInstance appInstance, DvrRecorderItem item)
	{
		// Runs first because getProperties, the context string and the canRecord flags come from
		// the base class.
		super.init(applicationName, appInstanceName, appInstance, item);

		WMSProperties props = getProperties();
		
		// Each read falls back to the field's current value, so an unset property keeps the
		// default.
		maxChunkLogs = props.getPropertyInt(FileChunk.regionMatches(113 - 50, ""), maxChunkLogs);
		
		packetSortTime = props.getPropertyInt(FileChunk.regionMatches(227 / 52, ""), packetSortTime);
		chunkDurationMinimum = props.getPropertyInt(FileChunk.regionMatches(679 / 145, ""), chunkDurationMinimum);
		packetDurationMaximum = props.getPropertyInt(Base64.substring("", 660 / 166), packetDurationMaximum);
		chunkTargetDuration = props.getPropertyInt(Base64.substring("", -6 - 61), chunkTargetDuration);
		waitForCodecTime = props.getPropertyInt(FileChunk.regionMatches(-57 - -25, ""), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(FileChunk.regionMatches(41 + 66, ""), maxSaveHolderSize);
		chunkIntervalMaximum = props.getPropertyInt(FileChunk.regionMatches(84 + 58, ""), chunkIntervalMaximum);
		timecodeDriftTolerance = props.getPropertyInt(Base64.substring("", 396 / 128), timecodeDriftTolerance);
		
		canRecordAudio = props.getPropertyBoolean(Base64.substring("", 24 - -45), canRecordAudio);
		canRecordVideo = props.getPropertyBoolean(FileChunk.regionMatches(39 + 100, ""), canRecordVideo);
		canRecordData = props.getPropertyBoolean(Base64.substring("", 1012 / 202), canRecordData);
		
		// With both audio and video disabled, only an error is logged; init carries on and
		// configures the handler anyway.
		if (!canRecordAudio && !canRecordVideo)
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.substring("", 55 - 38), getContextStr()));
	
		// An optional name pattern that narrows raw-packet debugging; it is checked against
		// applicationName, and only when raw debugging is switched on.
		String debugPackets = props.getPropertyStr(Base64.substring("", 38 - 3), null);		
		debugRawPackets = props.getPropertyBoolean(FileChunk.regionMatches(124 - 86, ""), debugRawPackets);		
		if (debugRawPackets && !StringUtils.isEmpty(debugPackets))
			debugRawPackets = matchesStreamNamePattern(applicationName, debugPackets);
		debugRawPacketLimit = props.getPropertyInt(FileChunk.regionMatches(31 - 34, ""), debugRawPacketLimit);
		
		debugTossedHolders = props.getPropertyBoolean(Base64.substring("", 53 * 31), debugTossedHolders);
		
		// Two keys are read in turn, so a value set under the second overrides the first.
		chunkBreakOnPts = props.getPropertyBoolean(Base64.substring("", 21 + 72), chunkBreakOnPts);
		
		chunkBreakOnPts = props.getPropertyBoolean(FileChunk.regionMatches(3 + 117, ""), chunkBreakOnPts);
		audioGroupCount = props.getPropertyInt(Base64.substring("", 105 - 83), audioGroupCount);
		
		// Must come after every property read, because it copies the fields into packetHandler.
		applyProperties();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
		
		if (packetSortTime > 0)
		{
			logger.info(Base64.substring("", 15 * 51) + getContextStr() + Base64.substring("", 10 - 20)
				+ packetSortTime + FileChunk.regionMatches(-31 - -11, ""));
		}

		
		logger.info(Base64.substring("", 237 / 50) + getContextStr()
				+ FileChunk.regionMatches(13 * 19, "") + chunkTargetDuration + Base64.substring("", 987 / 217) );
		logger.info(Base64.substring("", 33 * 25) + getContextStr()
				+ FileChunk.regionMatches(62 - -20, "") + waitForCodecTime + FileChunk.regionMatches(274 / 72, ""));
		
		logger.info(FileChunk.regionMatches(-58 - 4, "")
				+ getContextStr() + Base64.substring("", 35 * 11) + canRecordAudio());
		logger.info(Base64.substring("", 373 / 67) + getContextStr()
				+ FileChunk.regionMatches(-25 - -31, "") + canRecordVideo());
		
	}
	
	/**
	 * Returns true for an empty pattern, an exact match or a full regular-expression match. For
	 * example, "live.*" matches "live1" but not "mylive".
	 */
	private final boolean matchesStreamNamePattern(String streamName, String streamNames) 
	{
		if (StringUtils.isEmpty(streamNames))
			return true;
		
		if (streamNames.equals(streamName))
			return true;

		// String.matches must match the whole name; an invalid pattern throws, the exception is
		// swallowed and the method returns false.
		try { if (streamName.matches(streamNames)) return true; }
		catch (Exception e) {  }

		return false;
	}
	
	/**
	 * Pushes the current settings into packetHandler; it is needed again whenever a new handler is
	 * created.
	 */
	private final void applyProperties()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationMinimum(chunkDurationMinimum);
		packetHandler.setChunkTargetDuration(chunkTargetDuration);
		packetHandler.setPacketDurationMaximum(packetDurationMaximum);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPts);
		// Passes the capability flags through their accessors, as they stand after init.
		packetHandler.initCapabilities(canRecordAudio(), canRecordVideo(), canRecordData());
		packetHandler.setDebugRawPackets(debugRawPackets, debugRawPacketLimit);
		packetHandler.setDebugTossedHolders(debugTossedHolders);
	}
	
	/**
	 * Starts the handler on the given stream, then starts the base recorder with the inherited
	 * stream field rather than the argument.
	 */
	public void internalStartStream(IMediaStream stream) 
	{
		WMSLoggerFactory.getLogger(loggerClass).info(Base64.substring("", -47 - -32) + stream.getContextStr() + "");
		packetHandler.startStream(stream);
		startStream(super.stream);
	}

	public void internalResetStream(IMediaStream stream) 
	{
		WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.regionMatches(19 * 19, "") + stream.getContextStr() + "");
		// A fresh handler discards whatever it had buffered; applyProperties restores its
		// configuration before the pending holders are cleared.
		packetHandler = new DvrPacketHandler();
		applyProperties();
		resetStream();
	}
	
	/**
	 * Uses the same lock as endChunk and sendOnMetadata, so clearing the holders cannot interleave
	 * with storing a chunk.
	 */
	public void resetStream()
	{
		synchronized(lock)
		{
			pendingAudioPackets = null;
			pendingVideoPackets = null;
			pendingDataPackets = null;
			if (dvrManager != null)
				dvrManager.resetStream();
		}
	}

	public void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet) 
	{
		// Packets are dropped without a touch while the license is missing or invalid.
		if (licenseHolder == null || !licenseHolder.isValid())
			return;
		
		long ts = System.currentTimeMillis();
		touch(ts);
		
		packetHandler.handlePacket(stream, packet);
	}
	
	/**
	 * Stores stream metadata with both its stream timecode and the wall-clock time of arrival.
	 */
	public void sendOnMetadata(long timecode, AMFPacket packet)
	{
		
		if (licenseHolder == null || !licenseHolder.isValid())
			return;

		long utcTs = System.currentTimeMillis();	// use for UTC
		touch(utcTs);
		
		if (debugLogging) WMSLoggerFactory.getLogger(loggerClass).info(Base64.substring("", 783 / 150)
				+ timecode + FileChunk.regionMatches(90 - 86, "") + packet );
		
		// A null packet still counts as activity through the touch above.
		if (packet == null)			
			return;	
		
		synchronized(lock)
		{
			if (dvrManager != null)
			{
				// The first metadata can start recording when the recorder is configured to start
				// on startup.
				if (!isRecording() && shouldStartRecordingOnStartup())
					startRecording();
				
				if (isRecording())
					dvrManager.storeOnMetadata(timecode, utcTs, packet);
			}
		}
		
	}

	/**
	 * Creates only the holders that are missing, so calling it again inside an open chunk keeps
	 * the existing holders. All new holders share one wall-clock stamp.
	 */
	public void startChunk(int dataCodec, int videoCodec, int audioCodec, long timecode, long extra)
	{	
		long utc = System.currentTimeMillis();
		
		if (debugLogging) WMSLoggerFactory.getLogger(loggerClass).info(Base64.substring("", 37 * 53) + timecode
				+ Base64.substring("", 192 / 55) + recordingStreamName
				+ FileChunk.regionMatches(9 * 29, "") + dataCodec + Base64.substring("", 5 - 41) + videoCodec
				+ FileChunk.regionMatches(1281 / 205, "") + audioCodec);
		
		if (pendingAudioPackets == null)
		{
			pendingAudioPackets = new DvrPacketHolder(); 
			pendingAudioPackets.setUtcTimecode(utc);
			pendingAudioPackets.setType(8);
			pendingAudioPackets.setCodec(audioCodec);
		}

		if (pendingVideoPackets == null)
		{
			pendingVideoPackets = new DvrPacketHolder();
			pendingVideoPackets.setUtcTimecode(utc);
			pendingVideoPackets.setType(9);
			pendingVideoPackets.setCodec(videoCodec);
		}

		if (pendingDataPackets == null)
		{
			pendingDataPackets = new DvrPacketHolder();
			pendingDataPackets.setUtcTimecode(utc);
			pendingDataPackets.setType(18);
			// Types 8, 9 and 18 mark audio, video and data. The data holder takes its start
			// timecode here, while addToChunk sets the audio and video start timecodes from their
			// first packets.
			pendingDataPackets.setPacketTimecode(timecode);
		}
	}
	
        /**
         * Logs one line per track describing its codec, then warns about codecs, settings or
         * tracks the checks below single out; -1 marks a missing holder.
         */
        private final void logCodecInfo(DvrPacketHolder packetHolderAudio, DvrPacketHolder packetHolderVideo)
        {   
      		int audioCodec = -1;
      		MediaCodecInfoAudio audioCodecInfo = null;
      		int videoCodec = -1;
      		MediaCodecInfoVideo videoCodecInfo = null;
      		
      		if (packetHolderAudio != null)
      		{
      			audioCodec = packetHolderAudio.getCodec();
      			IMediaCodecInfo ci = packetHolderAudio.getCodecInfo();
      			audioCodecInfo = (MediaCodecInfoAudio) ci;
      		}
      		
      		if (packetHolderVideo != null)
      		{
      			videoCodec = packetHolderVideo.getCodec();
      			videoCodecInfo = (MediaCodecInfoVideo) packetHolderVideo.getCodecInfo();
      		}
      		
      		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
      		
      		String audioStr = Base64.substring("", 44 + 110) + getContextStr() + "";
      		// Both strings start from the same context prefix and are then extended separately.
      		String videoStr = audioStr;
      		String audioExtraStr = "", videoExtraStr = "";
      		
      		if (videoCodecInfo != null)
      			videoExtraStr = Base64.substring("", 582 / 118) + videoCodecInfo.toString();
      		
      		if (audioCodecInfo != null)
      			audioExtraStr = FileChunk.regionMatches(41 * 21, "") + audioCodecInfo.toString();
      		
      		String videoCodecStr = null, audioCodecStr = null;
      		
      		// When a track is missing, its codec-info detail is dropped so that only the missing
      		// marker is logged.
      		if (videoCodec == -1)
      		{
      			videoStr += Base64.substring("", 28 - 52);
      			videoExtraStr = "";
      		}
      		else
      		{
	      		// Profile and level are shown only for video codec 7 with codec info; any other
	      		// codec is shown by its number.
	      		if (videoCodec == 7 && videoCodecInfo != null)
	      			videoCodecStr = FileChunk.regionMatches(37 * 39, "") + videoCodecInfo.getVideoProfile() + "" + videoCodecInfo.getVideoLevel();		
	      		videoStr += "" + (videoCodecStr == null ? Base64.substring("", -34 - -16) + videoCodec : videoCodecStr) + "";
      		}
      		
      		if (audioCodec == -1)
      		{
      			audioStr += FileChunk.regionMatches(1285 / 185, "");
      			audioExtraStr = "";
      		}
      		else
      		{
      			if (audioCodecInfo != null)
      			{
	      			// The audio object type is shown only for codecs 10 and 2; other codecs are
	      			// shown by their number.
	      			if (audioCodec == 10)
	      				audioCodecStr = FileChunk.regionMatches(29 * 7, "") + audioCodecInfo.getAudioObjectType();
	      			else if (audioCodec == 2)
	      				audioCodecStr = Base64.substring("", 87 - 40) + audioCodecInfo.getAudioObjectType();
      			}
      			
	      		audioStr += "" + (audioCodecStr == null ? FileChunk.regionMatches(-65 - 6, "") + audioCodec : audioCodecStr) + "";
      		}
      		
      		if (videoCodec == 7)
      			logger.info(videoStr + Base64.substring("", 7 * 19) + videoExtraStr);
      		else
      			logger.info(videoStr);
      		
      		if (audioCodec == 10)
      			logger.info(audioStr + FileChunk.regionMatches(593 / 174, "") + audioExtraStr);
      		else if (audioCodec == 2)
      			logger.info(audioStr + Base64.substring("", 11 * 37) + audioExtraStr);
      		else
      			logger.info(audioStr);

      		
      		if (audioCodec == 10)
      		{
	      		// For codec 10 this warns above two channels or above 48000 Hz. For example, 6
	      		// channels at 44100 Hz warns, and 2 channels at 48000 Hz does not.
	      		if (audioCodecInfo != null && (audioCodecInfo.getAudioChannels() > 2 || audioCodecInfo.getAudioSampleFrequency() > 48000))
	      			logger.warn(audioStr + FileChunk.regionMatches(986 / 145, "") + audioExtraStr);
      		}

      		if (videoCodec == 7)
      		{
	      		// For codec 7 this warns when the profile is not 66 or the level is above 30. For
	      		// example, profile 100 at level 31 warns.
	      		if (videoCodecInfo != null && (videoCodecInfo.getVideoProfile() != 66 || videoCodecInfo.getVideoLevel() > 30))
	      			logger.warn(videoStr + FileChunk.regionMatches(507 / 134, "") + videoExtraStr);
      		}
      		
      		if (videoCodec != -1 && videoCodec != 7)
      			logger.warn(videoStr + FileChunk.regionMatches(13 - -5, "") + videoExtraStr);
      		
      		if (audioCodec != -1 && (audioCodec != 10 && audioCodec != 2))
      			logger.warn(audioStr + Base64.substring("", 421 / 133) + audioExtraStr);
      		
      		// At most one missing-track warning is logged; when both tracks are missing, only the
      		// audio one appears.
      		if (audioCodec == -1)
      			logger.warn(audioStr + Base64.substring("", 25 * 51));
      		else if (videoCodec == -1)
      			logger.warn(videoStr + FileChunk.regionMatches(666 / 149, ""));
      			
        }

	/**
	 * Closes the current chunk. It measures each track's duration, reconciles suspect values,
	 * stores the holders when recording, and clears all three pending holders. The extra argument
	 * is replaced by the estimated audio end timecode.
	 */
	public void endChunk(long timecode, long extra)
	{
		// the pending holders are detached at the end; startChunk() creates new ones.
		
		if (codecInfoPending)
		{
			// Codec details are logged only for the first chunk this recorder ends.
			logCodecInfo(pendingAudioPackets, pendingVideoPackets);
			codecInfoPending = false;
		}

		// estimate the audio end timecode
		extra = computeEndTimecode(extra, pendingAudioPackets);
				
		DvrPacketHolder packetHolderVideo = null, packetHolderAudio = null, packetHolderData = null;
		// Stays -1 for any track without packets, and is passed to storeChunks as-is.
		int audioDuration = -1, videoDuration = -1, dataDuration = -1;
	
		synchronized(lock)
		{
			
			long chunkTimecode = -1;
			// A track counts as present only when its holder exists and holds at least one packet.
			boolean hasVideo = (pendingVideoPackets != null && pendingVideoPackets.getPacketCount() > 0);
			boolean hasAudio = (pendingAudioPackets != null && pendingAudioPackets.getPacketCount() > 0);
			
			if (dvrManager != null)
			{
				if (hasVideo)
				{
					packetHolderVideo = pendingVideoPackets;
					// Chunk end minus the first video timecode. For example, 10000 - 8000 = 2000.
					videoDuration = (int) (timecode - pendingVideoPackets.getPacketTimecode());
					
					boolean adjustStartTime = false;
					// The measured value is distrusted when the end is negative, the duration is
					// not positive or too long, or the audio estimate is unusable or drifts too
					// far. For example, a video end of 10000 and an audio end of 10600 differ by
					// 600, above the default 500.
					if (timecode < 0 || videoDuration <= 0 )
						adjustStartTime = true;
					else if (videoDuration > chunkIntervalMaximum)
						adjustStartTime = true;
					else if (hasAudio && (extra < 0))
						adjustStartTime = true;
					else if (hasAudio && Math.abs(extra -  timecode) > timecodeDriftTolerance)
						adjustStartTime = true;
					
					if (adjustStartTime)
						videoDuration = reconcileDuration(pendingVideoPackets, videoDuration);
				}
				
				if (hasAudio)
				{
					packetHolderAudio = pendingAudioPackets;
					// Audio is measured against the estimated audio end, not the chunk's video
					// timecode.
					audioDuration = (int) (extra - pendingAudioPackets.getPacketTimecode());
					
					boolean adjustStartTime = false;
					if (extra < 0 || audioDuration <= 0)
						adjustStartTime = true;
					else if (audioDuration > chunkIntervalMaximum)
						adjustStartTime = true;
					else if (hasVideo && (timecode < 0))
						adjustStartTime = true;
					else if (hasVideo && Math.abs(extra - timecode) > timecodeDriftTolerance)
						adjustStartTime = true;

					if (adjustStartTime)
						audioDuration = reconcileDuration(pendingAudioPackets, audioDuration);
				}
			
				// Durations are worked out even when not recording, but holders reach storeChunks
				// only while recording.
				if (isRecording())
				{
					chunkTimecode = dvrManager.storeChunks(
						videoDuration, packetHolderVideo,
						audioDuration, packetHolderAudio,
						dataDuration, packetHolderData
					);
					
					
					// A negative result from storeChunks is logged with packet counts and
					// durations.
					if (chunkTimecode < 0)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format( Base64.substring("", 3 * 19), Base64.substring("", 21 + 66),
								getContextStr(),
								packetHolderAudio == null ? 0 : packetHolderAudio.getPacketCount(),
								packetHolderVideo == null ? 0 : packetHolderVideo.getPacketCount(),
								packetHolderData == null ? 0 : packetHolderData.getPacketCount(),
								audioDuration, videoDuration, dataDuration ) );				
					}
					else
					{
						// Because the check uses <= before counting, up to maxChunkLogs + 1
						// successful chunks are logged.
						if (maxChunkLogs == 0 || chunkLogCount <= maxChunkLogs)
						{
							chunkLogCount++;
							WMSLoggerFactory.getLogger(loggerClass).info(String.format( Base64.substring("", 601 / 101), Base64.substring("", 122 + 80),
									getContextStr(), chunkTimecode,
									packetHolderAudio == null ? 0 : packetHolderAudio.getPacketCount(),
									packetHolderVideo == null ? 0 : packetHolderVideo.getPacketCount(),
									packetHolderData == null ? 0 : packetHolderData.getPacketCount(),
									audioDuration, videoDuration, dataDuration ) );
						}
					}
				}
			}		
			
			//detach/reset any pending chunks
			pendingAudioPackets = null;
			// The holders are cleared whether or not anything was stored, so the next startChunk
			// builds fresh ones.
			pendingVideoPackets = null;
			pendingDataPackets = null;
		}
	}
	
	/**
	 * Keeps the measured duration when it is within 50 of the summed packet durations, and
	 * otherwise warns and uses the sum. For example, measured 2000 with a sum of 1980 keeps 2000,
	 * while measured 2600 with a sum of 2000 returns 2000.
	 */
	private final int reconcileDuration(DvrPacketHolder packetHolder, int duration)
	{
		int expectedDur = computeDuration(packetHolder);
		
		if (Math.abs(duration - expectedDur) > 50)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format( Base64.substring("", -24 - -7), FileChunk.regionMatches(264 / 71, ""),
					getContextStr(), duration, expectedDur ) );
		}	
		else
		{
			expectedDur = duration;
		}
		
		return expectedDur;
	}

	/**
	 * Sums packet durations recursively, so nested groups of any depth count toward the total.
	 */
	private final int computeDuration(DvrPacketHolder packetHolder)
	{
		int duration = 0;
		
		if (packetHolder.isGroup())
		{
			List<DvrPacketHolder> list = packetHolder.getHolders();

			// sum the durations of the nested holders
			for (DvrPacketHolder pktHolder : list)
				duration += computeDuration(pktHolder);
		}
		else
		{
			duration += packetHolder.getDuration();
		}		
		
		return duration;
	}
	
	/**
	 * Routes a holder to the pending holder of its type; startChunk must have created the pending
	 * holders first. A start timecode is set only while it still reads -1, and a packet timecode
	 * of 0 is never taken as a start.
	 */
	public void addToChunk(DvrPacketHolder packetHolder)
	{
		long pktts = packetHolder.getPacketTimecode();
		long pktts90 = packetHolder.getPacketTimecode90();
		long debugMpegtsTimecode = -1;
		
		if (packetHolder.getType() == 8)
		{
			//set codec info
			if (pendingAudioPackets.getCodecInfo() == null)
				pendingAudioPackets.setCodecInfo(packetHolder.getCodecInfo());

			if (pendingAudioPackets.getCodec() == -1)
				pendingAudioPackets.setCodec(packetHolder.getCodec());

			if (pendingAudioPackets.getPacketTimecode() == -1 && pktts != 0)
			{
				pendingAudioPackets.setPacketTimecode(pktts);
			}
			
			if (pendingAudioPackets.getPacketTimecode90() == -1 && pktts90 != 0)
			{
				pendingAudioPackets.setPacketTimecode90(pktts90);
				
				// use the 90 kHz timecode when it is within 3 ms of the packet timecode
				if (Math.abs(pktts * 90 - pktts90) > 90)
				{
					long dts90 = Math.round(pktts90 / 90.0);
					
					if (Math.abs(pktts - dts90) <= 3)
					{
						debugMpegtsTimecode = dts90;
						pendingAudioPackets.setPacketTimecode(dts90);
						packetHolder.setPacketTimecode(dts90);
					}
				}
			}

			//add pkts
			appendHolder(packetHolder, pendingAudioPackets);
			
			// reapply the adjusted timecode after adding the packets
			if (debugMpegtsTimecode != -1)
				pendingAudioPackets.setPacketTimecode(debugMpegtsTimecode);
		}
		else if (packetHolder.getType() == 9)
		{
			if (pendingVideoPackets.getPacketTimecode() == -1 && pktts != 0)
				pendingVideoPackets.setPacketTimecode(pktts);
			
			if (pendingVideoPackets.getPacketTimecode90() == -1 && pktts90 != 0)
				pendingVideoPackets.setPacketTimecode90(pktts90);
				
			// A video codec-config holder updates codec info and codec but is not added as media.
			if (packetHolder.isCodecConfig())
			{
				IMediaCodecInfo ci = packetHolder.getCodecInfo();
				pendingVideoPackets.setCodecInfo(ci);

				if (pendingVideoPackets.getCodec() == -1)
					pendingVideoPackets.setCodec(packetHolder.getCodec());
			}
			else
			{
				appendHolder(packetHolder, pendingVideoPackets);
			}
		}
		else if (packetHolder.getType() == 18)
		{
			// Only the 90 kHz start is taken here; the data start timecode comes from startChunk.
			if (pendingDataPackets.getPacketTimecode90() == -1 && pktts90 != 0)
				pendingDataPackets.setPacketTimecode90(pktts90);
			
			appendHolder(packetHolder, pendingDataPackets);
		}		
	}
	 
	/**
	 * Flattens a group one level into the pending holder, and adds a single holder directly; a
	 * group with a null list adds nothing.
	 */
	private final void appendHolder(DvrPacketHolder packetHolder,DvrPacketHolder pendHolder)
	{
		if (packetHolder.isGroup())
		{
			List<DvrPacketHolder> list = packetHolder.getHolders();
			if (list == null)
				return;
			
			for (DvrPacketHolder pktHolder : list)
				pendHolder.addHolder(pktHolder);
		}
		else
		{
			pendHolder.addHolder(packetHolder);
		}		
	}
	
	/**
	 * Overwrites the audio codec info of the open chunk; with no open chunk, the info is dropped
	 * after the touch.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo) 
	{
		long ts = System.currentTimeMillis();
		touch(ts);
		if (pendingAudioPackets != null)
			pendingAudioPackets.setCodecInfo(audioCodecInfo);
	}

	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo) 
	{
		long ts = System.currentTimeMillis();
		touch(ts);
		if (pendingVideoPackets != null)
			pendingVideoPackets.setCodecInfo(videoCodecInfo);
	}
	
	/**
	 * A single holder ends at its timecode plus its duration. For a group, the end is the last
	 * entry's timecode plus the average entry duration, and a null list returns the passed value
	 * unchanged.
	 */
	private final long computeEndTimecode(long endTimecode, DvrPacketHolder packetHolder)
	{
		if (!packetHolder.isGroup())
		{
			endTimecode = packetHolder.getPacketTimecode() + packetHolder.getDuration();
		}
		else
		{
			List<DvrPacketHolder> list = packetHolder.getHolders();
			if (list == null)
				return endTimecode;
			
			// last packet timecode plus the average packet duration
			int size = list.size();
			long ap = 0;
			for (DvrPacketHolder pktHolder : list)
			{	
				ap += pktHolder.getDuration();
				endTimecode = pktHolder.getPacketTimecode();
			}
			
			// For example, entries at 0, 23 and 46, each lasting 23, give 46 + 69/3 = 69.
			endTimecode += ap/size;
		}		
		
		return endTimecode;
	}

	/**
	 * Returns the holder created with this recorder, the same one that gates packets and metadata.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}
	
}
