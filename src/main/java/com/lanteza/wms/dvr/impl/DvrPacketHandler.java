/*
 * Splits a live stream's FLV-style packets (audio type 8, video type 9, data type 18) into
 * recorded chunks and hands them to an IDvrPacketWriter. handlePacket optionally reorders packets
 * through a LiveReceiverPacketSorter, then handlePacketSorted filters them, reads codec
 * configuration, drops out-of-order packets, derives a 90 kHz PTS and wraps each packet in a
 * DvrPacketHolder, grouping audio several packets at a time. handleHolder passes each holder to
 * handleHolderInternal, which either writes it to the current chunk or asks for it to be queued in
 * pendingHolders, and replays that queue whenever a flush is requested. Chunk breaks happen in two
 * steps across these calls: a break marks a restart pending, and the next holder processed closes
 * the old chunk before a new one starts. All timing, codec and chunk state lives in instance
 * fields shared by these methods, and setChunkWriter must be called before holders reach the chunk
 * logic.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketWriter;
import com.lanteza.wms.logging.WMSLogger;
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

import org.apache.log4j.Level;

public class DvrPacketHandler
{
	private static final Class<DvrPacketHandler> loggerClass = DvrPacketHandler.class;
	/**
	 * Static, so it is shared by every handler instance; it gates the extra info logging in
	 * startStream and before each new chunk starts.
	 */
	private static boolean debugEnabled = false;

	/**
	 * Set by resetStream and consumed by the next holder that reaches a chunk-break decision,
	 * which then forces a break.
	 */
	private boolean resetRequested = false;
	/**
	 * While true, video packets are not held; the first key frame clears it, and resetState sets
	 * it again when video can be recorded.
	 */
	private boolean awaitingVideoKeyFrame = true;
	/**
	 * The last accepted audio and video timecodes include codec config packets, while the two
	 * *DataTimecode fields below record only non-config packets.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;
	private long lastAudioDataTimecode = -1;
	private long lastVideoDataTimecode = -1;
	/**
	 * Decoded from the most recent AAC codec config packet; it supplies the sample rate and
	 * samples per frame for the AAC sample clock.
	 */
	private AACFrame aacFrame = null;
	private int aacSampleRate = -1;
	/**
	 * Despite its name, this counts audio samples at aacSampleRate rather than milliseconds.
	 */
	private long ptsTime = -1;
	private int mp3SampleRate = -1;
	/**
	 * Running MP3 sample position at mp3SampleRate, used the same way as ptsTime is for AAC.
	 */
	private long mp3SampleCount = -1;
	/**
	 * Collects audio holders until audioGroupCount packets are in it; it is then passed on as one
	 * holder and replaced on the next audio packet.
	 */
	private DvrPacketHolder audioGroupHolder = null;

	/**
	 * These are FLV codec ids taken from the stream's publish info, with -1 meaning not yet known;
	 * 7 is H.264 video, and 10 and 2 are AAC and MP3 audio.
	 */
	private int videoCodecId = -1;
	private int audioCodecId = -1;

	/**
	 * Once set, this stays true: resetState does not clear it, so the codec wait happens only once
	 * per handler.
	 */
	private boolean codecsReady = false;
	/**
	 * Timecode of the first non-data holder seen while waiting for codecs; the wait ends once a
	 * holder is more than waitForCodecTime past it.
	 */
	private long firstHolderTimecode = -1;

	// 1: default, 2: MP3 audio only, 3: AAC audio only
	private int chunkFormat = 1;

	/**
	 * Holders that handleHolderInternal asked to keep, replayed from the head in arrival order
	 * when a flush is requested.
	 */
	private List<DvrPacketHolder> pendingHolders = new ArrayList<>();

	/**
	 * Number of audio packets bundled into one group holder.
	 */
	private int audioGroupCount = 3;
	/**
	 * Milliseconds of stream time to hold packets while waiting for the publish codec ids before
	 * recording anyway.
	 */
	private int waitForCodecTime = 8000;

	/**
	 * Milliseconds a chunk must already cover before a video key frame may break it.
	 */
	private int chunkDurationMinimum = 1500;
	/**
	 * Chunk length, in milliseconds, used only when there is no valid video codec.
	 */
	private int chunkTargetDuration = 2000;
	/**
	 * Limit on the number of queued holders; exceeding it ends the codec wait or forces a chunk
	 * break.
	 */
	private int maxSaveHolderSize = 500;
	private int packetDurationMaximum = 5 * 1000;	// 5 seconds

	/**
	 * Once a chunk holds more key frames than this, the next key frame breaks it regardless of
	 * duration.
	 */
	private int maxChunkKeyCount = 50;

	/**
	 * When true, the video composition time offset is added to the timecode used for the
	 * minimum-duration check.
	 */
	private boolean chunkBreakOnPTS = true;

	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	/**
	 * Scratch buffer and decoded header for the MP3 sample clock, allocated on first use and
	 * reused for every later MP3 packet.
	 */
	private byte[] mp3HeaderBytes = null;
	private MP3HeaderData mp3HeaderData = null;

	/**
	 * Codec info for the current chunk together with flags saying whether it was already passed to
	 * the writer; a chunk restart clears all four.
	 */
	private MediaCodecInfoAudio audioCodecInfo = null;
	private boolean audioCodecInfoSent = false;
	private MediaCodecInfoVideo videoCodecInfo = null;
	private boolean videoCodecInfoSent = false;

	private long lastAudioPacketTimecode = -1;
	/**
	 * End time of the last audio holder, compared against keyFrameTimecode to decide when audio
	 * has caught up with a pending break.
	 */
	private long lastAudioEndTimecode = -1;
	private long keyFrameTimecode = -1;

	/**
	 * Set when a key frame asked for a break; in the audio+video case further video is queued
	 * until audio passes keyFrameTimecode.
	 */
	private boolean chunkBreakPending = false;

	/**
	 * Start times of the current chunk, taken from the first holder processed after a restart; -1
	 * means not set yet.
	 */
	private long chunkStartTimecode = -1;
	private long chunkStartUtcTimecode = -1;
	private long chunkKeyCount = 0;

	/**
	 * chunkStarted means the writer has an open chunk; chunkRestartPending means that chunk must
	 * be closed before the next holder is written.
	 */
	private boolean chunkStarted = false;
	private boolean chunkRestartPending = false;

	private IDvrPacketWriter chunkWriter = null;

	private String chunkLabel = null;

	/**
	 * Counts of out-of-order packets since the last accepted packet of that type; more than 10 in
	 * either one triggers resetStream.
	 */
	private int audioOutOfOrderCount = 0;
	private int videoOutOfOrderCount = 0;
	/**
	 * True means the next out-of-order packet still logs a warning; after one warning it stays
	 * false until resetState.
	 */
	private boolean audioOutOfOrderWarned = true;
	private boolean videoOutOfOrderWarned = true;

	/**
	 * Built from the latest codec config packets and attached to every holder created afterwards.
	 */
	private MediaCodecInfoAudio audioCodecConfigInfo = null;
	private MediaCodecInfoVideo videoCodecConfigInfo = null;
	/**
	 * A video config packet that arrived before the first key frame is stored here rather than
	 * held.
	 */
	private AMFPacket videoConfigPacket = null;

	private boolean metadataSent = false;
	/**
	 * A data packet recognised as stream metadata; sendInitialMetadata prefers it over the
	 * provider's packet.
	 */
	private AMFPacket metaDataPacket = null;


	private boolean canRecordAudio = true;
	private boolean canRecordVideo = true;
	private boolean canRecordData = true;

	/**
	 * Raw packet logging stops after debugRawPacketLimit packets; a limit of 0 means there is no
	 * limit.
	 */
	private boolean debugRawPackets = false;
	private int debugRawPacketLimit = 200;
	private int rawPacketCount = 0;

	private boolean debugTossedHolders = false;

	/**
	 * At 0 or below, packets bypass the sorter and are handled as they arrive.
	 */
	private int packetSortTime = 0;
	private LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public DvrPacketHandler()
	{
		super();
	}

	/**
	 * Decides which packet types are recorded; video packets are held back until a key frame only
	 * when video can be recorded.
	 */
	public void initCapabilities(boolean canRecordAudio, boolean canRecordVideo, boolean canRecordData)
	{
		this.canRecordAudio = canRecordAudio;
		this.canRecordVideo = canRecordVideo;
		this.canRecordData = canRecordData;

		if (this.canRecordVideo())
			awaitingVideoKeyFrame = true;
		else
			awaitingVideoKeyFrame = false;

	}

	/**
	 * Clears per-stream state without setting resetRequested, so no chunk break is forced.
	 */
	public void startStream(IMediaStream stream)
	{
		resetState();

		if (debugEnabled)
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.regionMatches(45 * 19, "") + describeStream(stream) + "");
	}

	/**
	 * Same as startStream's reset, but it also sets resetRequested so the next qualifying holder
	 * breaks the chunk; handlePacketSorted calls it after too many out-of-order packets.
	 */
	public void resetStream(IMediaStream stream)
	{
		resetState();
		resetRequested = true;
	}

	/**
	 * Clears the ordering, key frame and metadata state, discards queued holders without writing
	 * them, and replaces the sorter. Codec ids, codecsReady, the sample clocks, the audio group
	 * and the chunk state are left as they are.
	 */
	private final void resetState() 
	{
		// Reset state
		audioOutOfOrderCount = 0;
		videoOutOfOrderCount = 0;
		audioOutOfOrderWarned = true;
		videoOutOfOrderWarned = true;
		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		lastAudioDataTimecode = -1;
		lastVideoDataTimecode = -1;

		if (canRecordVideo())
			awaitingVideoKeyFrame = true;
		else
			awaitingVideoKeyFrame = false;

		metadataSent = false;

		pendingHolders.clear();
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Writes one info line per packet, with fields chosen by packet type: timecode, key frame and
	 * config flags and codec id for video, config flag and codec id for audio.
	 */
	private final void logPacket(IMediaStream stream, DvrAMFPacket packet)
	{
		String info = String.format(Base64.substring("", 53 * 45), describeStream(stream));

		int type = packet.getType();
		if (type == 9)
		{
			boolean isKey = FLVUtils.isVideoKeyFrame(packet);
			boolean isInfo = FLVUtils.isVideoCodecConfig(packet);
			int codecId = FLVUtils.getVideoCodec(packet.getFirstByte());

			info = String.format(Base64.substring("", 1 - -56), info,
					packet.getAbsTimecode(),
					isKey ? Base64.substring("", 45 * 7) : FileChunk.regionMatches(361 / 74, ""),
					isInfo ? FileChunk.regionMatches(2 + 33, "") : Base64.substring("56789", 29 + 120),
					codecId, 
					packet);
			WMSLoggerFactory.getLogger(loggerClass).info(info);
		}
		else if (type == 8)
		{
			boolean isInfo = FLVUtils.isAudioCodecConfig(packet);
			int codecId = FLVUtils.getAudioCodec(packet.getFirstByte());

			info = String.format(FileChunk.regionMatches(2 - 45, ""), info,
					packet.getAbsTimecode(),
					isInfo ? Base64.substring("", 35 - 33) : FileChunk.regionMatches(559 / 103, "%&'()"),
					codecId, 
					packet);
			WMSLoggerFactory.getLogger(loggerClass).info(info);
		}
		else if (type == 18)
		{
			info = String.format(Base64.substring("", 64 - 57), info,
					packet.getAbsTimecode(),
					packet);
			WMSLoggerFactory.getLogger(loggerClass).info(info);
		}
		else
		{
			info = String.format(Base64.substring("", 832 / 146),
					packet.getAbsTimecode(),
					info,
					packet.getAbsTimecode(),
					packet);
			WMSLoggerFactory.getLogger(loggerClass).info(info);
		}
	}

	/**
	 * Joins the application name, the application instance name and the stream name for log lines.
	 */
	private final String describeStream(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + ""
				+ stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	/**
	 * Entry point for every incoming packet.
	 */
	public void handlePacket(IMediaStream stream, DvrAMFPacket packet)
	{
		// Packet logging and sorting is configurable
		if (debugRawPackets && (debugRawPacketLimit == 0 || rawPacketCount < debugRawPacketLimit))
		{
			rawPacketCount++;
			logPacket(stream, packet);
		}
		if (packetSortTime <= 0)
		{
			// No sorting
			handlePacketSorted(stream, packet);
		}
		else
		{
			// Sort packets first and then call the handle method for the results
			long now = System.currentTimeMillis();
			// Each packet is stamped with the current wall-clock time; getPackets returns the
			// packets released for the sort window, which may be none on a given call, and each
			// one is handled in the order returned.
			packetSorter.addPacket(packet, now);
			List packets = packetSorter.getPackets(now, packetSortTime);
			if (packets.size() > 0)
			{
				for (DvrAMFPacket p : (List<DvrAMFPacket>)packets)
				{
					handlePacketSorted(stream, p);
				}
			}
		}
	}

	/**
	 * Filters one packet, updates codec and timing state, and turns it into a holder for
	 * handleHolder; the out-of-order check at the end runs even when processing throws.
	 */
	public void handlePacketSorted(IMediaStream stream, DvrAMFPacket packet)
	{
		try
		{
			int type = packet.getType();
			boolean holdPacket = true;

			if (shouldIgnorePacket(packet, type))
				return;

			long timecode = packet.getAbsTimecode();
			// Default PTS is the millisecond timecode on a 90 kHz clock, for example 1000 ms gives
			// 90000; MP3 and AAC may replace it with a sample-accurate value below.
			long pts = timecode * 90;
			int size = packet.getSize();

			boolean iskey = false;
			boolean isconfig = false;

			// Empty packets are dropped before any state changes.
			if (size <= 0)
			{
				return;
			}

			// For data packets we need to check if we need to send the initial meta data, and
			// pull it from the packet if needed to
			if (type == 18)
			{
				try
				{
					byte[] data = packet.getData();
					if (data != null && data.length > 0)
					{
						int offset = 0;
						// A leading zero byte is skipped before the AMF data is decoded.
						if (data[0] == 0)
							offset += 1;

						AMFDataList amfDataList = new AMFDataList(data, offset, data.length - offset);
						// AMF type 2 is a string; an optional leading header string is removed,
						// and a packet whose next string matches is kept as the stream's metadata.
						if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2)
						{
							// This should be a header with a String block
							if (amfDataList.getString(0).equals(FileChunk.regionMatches(36 - -4, "")))
							{
								amfDataList.remove(0);
							}

							if (amfDataList.size() > 1 && amfDataList.get(0).getType() == 2
									&& amfDataList.getString(0).equalsIgnoreCase(Base64.substring("", 59 + 75)))
							{
								this.metaDataPacket = packet;
							}
						}
					}
				}
				catch (Exception ex)
				{
					// A parse failure is only logged; the packet is still processed as a normal
					// data packet.
					WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.regionMatches(71 + 120, "") + ex.toString());
				}
			}

			// Each codec id is read from the stream's publish info until it is known, and only for
			// media this handler records.
			if (!codecsReady)
			{
				if (videoCodecId == -1 && canRecordVideo())
				{
					int bestVideo = stream.getPublishVideoCodecId();
					if (bestVideo != -1)
					{
						videoCodecId = bestVideo;
						WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.regionMatches(-44 - -37, "") + describeStream(stream)
										+ Base64.substring("", 528 / 119) + FLVUtils.videoCodecToString(bestVideo)
										+ FileChunk.regionMatches(383 / 75, "")
										+ isValidVideoCodec(bestVideo));
					}
				}
				if (audioCodecId == -1 && canRecordAudio())
				{
					int bestAudio = stream.getPublishAudioCodecId();
					if (bestAudio != -1)
					{
						audioCodecId = bestAudio;
						WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.regionMatches(-1 - -62, "") + describeStream(stream)
										+ FileChunk.regionMatches(60 + 65, "")
										+ FLVUtils.audioCodecToString(bestAudio) + Base64.substring("", 49 + 68)
										+ isValidAudioCodec(bestAudio));
					}
				}
			}

			int type_codecId = -1;
			int type_audioCodec = -1;
			if (type == 9)
			{
				isconfig = FLVUtils.isVideoCodecConfig(packet);
				iskey = FLVUtils.isVideoKeyFrame(packet);
				type_codecId = FLVUtils.getVideoCodec(packet.getFirstByte());
				if (isconfig && type_codecId == 7)
				{
					// The AVC configuration starts after the 5-byte FLV video tag header, so
					// decoding needs more than 5 bytes.
					H264CodecConfigInfo codecInfo = packet.getSize() > 5 ? H264Utils.decodeAVCC(packet.getData(), 5)
							: null;
					if (codecInfo != null)
					{
						// The raw configuration bytes after the header are copied into the codec
						// info that later video holders carry.
						byte[] avcConfig = new byte[packet.getSize() - 5];
						System.arraycopy(packet.getData(), 5, avcConfig, 0, avcConfig.length);

						this.videoCodecConfigInfo = new MediaCodecInfoVideo();
						this.videoCodecConfigInfo.setCodecId(7);
						this.videoCodecConfigInfo.setVideoLevel(codecInfo.levelIDC);
						this.videoCodecConfigInfo.setVideoProfile(codecInfo.profileIDC);
						this.videoCodecConfigInfo.setVideoWidth(codecInfo.width);
						this.videoCodecConfigInfo.setVideoHeight(codecInfo.height);
						this.videoCodecConfigInfo.setDisplayWidth(codecInfo.displayWidth);
						this.videoCodecConfigInfo.setDisplayHeight(codecInfo.displayHeight);
						this.videoCodecConfigInfo.setFrameRate(codecInfo.frameRate);
						this.videoCodecConfigInfo.setCodecConfig(avcConfig);
					}
				}
				// Wait for the first key frame before holding video
				if (awaitingVideoKeyFrame)
				{
					if (iskey)
						awaitingVideoKeyFrame = false;
					else
					{
						holdPacket = false;
						if (isconfig)
							videoConfigPacket = packet;
					}
				}
			}
			else if (type == 8)
			{
				isconfig = FLVUtils.isAudioCodecConfig(packet);
				type_audioCodec = FLVUtils.getAudioCodec(packet.getFirstByte());
				if (isconfig)
				{
					if (type_audioCodec == 10)
					{
						// The AAC configuration starts after the 2-byte FLV audio tag header, so
						// at least 4 bytes are needed.
						aacFrame = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
						if (aacFrame != null)
						{
							byte[] aacConfig = new byte[packet.getSize() - 2];
							System.arraycopy(packet.getData(), 2, aacConfig, 0, aacConfig.length);

							this.audioCodecConfigInfo = new MediaCodecInfoAudio();
							this.audioCodecConfigInfo.setCodecId(10);
							this.audioCodecConfigInfo.setAudioObjectType(aacFrame.getProfileObjectType());
							this.audioCodecConfigInfo.setAudioSamplesPerFrame(aacFrame.getSampleCount());
							this.audioCodecConfigInfo.setAudioChannels(aacFrame.getChannels());
							this.audioCodecConfigInfo.setAudioSampleFrequency(aacFrame.getSampleRate());
							this.audioCodecConfigInfo.setCodecConfig(aacConfig);
						}
					}
				}
				else
				{
					// MP3 has no config packet, so audio codec info is built once from the first
					// MP3 frame header, which takes the 4 bytes after the 1-byte tag header.
					if (type_audioCodec == 2 && audioCodecConfigInfo == null)
					{
						if (packet.getSize() >= 5)
						{
							byte[] mp3Header = new byte[4];
							MP3HeaderData mp3HeaderData = new MP3HeaderData();
							System.arraycopy(packet.getData(), 1, mp3Header, 0, 4);
							int findOffset = 0;
							int header2 = MP3BufferedDecoder.syncHeader((byte)findOffset, mp3Header, mp3HeaderData);
							// syncHeader returns 0 when no frame header is found at the start, and
							// the packet then leaves the codec info unset.
							if (header2 != 0)
							{
								MP3BufferedDecoder.decodeHeader(header2, 0, mp3HeaderData);

								// Mode 3 is single channel, the others are two channel modes
								int channelCount = 2;
								switch (mp3HeaderData.h_mode)
								{
									case 0:
										channelCount = 2;
										break;
									case 1:
										channelCount = 2;
										break;
									case 2:
										channelCount = 2;
										break;
									case 3:
										channelCount = 1;
										break;
									default:
										break;
								}

								this.audioCodecConfigInfo = new MediaCodecInfoAudio();
								this.audioCodecConfigInfo.setCodecId(2);
								this.audioCodecConfigInfo.setAudioObjectType(MP3Utils.layerToObjectType(mp3HeaderData.h_layer));
								this.audioCodecConfigInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(mp3HeaderData));
								this.audioCodecConfigInfo.setAudioChannels(channelCount);
								this.audioCodecConfigInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(mp3HeaderData));
								this.audioCodecConfigInfo.setCodecConfig(mp3Header);
							}
						}
					}
				}
			}
			else if (type != 18)
			{
				holdPacket = false;
			}

			if (holdPacket)
			{
				if (type == 9)
				{
					// Skip out of order video
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
					{
						if (videoOutOfOrderWarned)
						{
							WMSLoggerFactory.getLogger(loggerClass)
									.warn(Base64.substring("", 523 / 111) + describeStream(stream) + FileChunk.regionMatches(13 * 45, "") + timecode + "" + lastVideoTimecode);
							videoOutOfOrderWarned = false;
						}
						videoOutOfOrderCount++;
						holdPacket = false;
					}
					else if (!isconfig && packet.getTimecode() > packetDurationMaximum)
					{
						// Skip video packets whose duration exceeds the maximum
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.regionMatches(92 - 27, "") + describeStream(stream)
								+ FileChunk.regionMatches(59 * 27, "") + packet);
						holdPacket = false;
					}
					else
					{
						// An accepted packet resets the out-of-order count, so only a run without
						// accepted video adds up to the reset threshold.
						lastVideoTimecode = timecode;
						if (!isconfig)
							lastVideoDataTimecode = timecode;
						videoOutOfOrderCount = 0;
					}
				}
				else if (type == 8)
				{
					// Skip out of order audio
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						if (audioOutOfOrderWarned)
						{
							WMSLoggerFactory.getLogger(loggerClass)
									.warn(FileChunk.regionMatches(-16 - -55, "") + describeStream(stream) + FileChunk.regionMatches(50 - -5, "") + timecode + FileChunk.regionMatches(98 + 79, "")
											+ lastAudioTimecode);
							audioOutOfOrderWarned = false;
						}
						audioOutOfOrderCount++;
						holdPacket = false;
					}
					else if (!isconfig && packet.getTimecode() > packetDurationMaximum)
					{
						// Skip audio packets whose duration exceeds the maximum
						WMSLoggerFactory.getLogger(loggerClass)
								.warn(Base64.substring("", 60 - 45) + describeStream(stream)
										+ Base64.substring("", 13 * 25) + packet);
						holdPacket = false;
					}
					else
					{
						lastAudioTimecode = timecode;
						if (!isconfig)
							lastAudioDataTimecode = timecode;
						audioOutOfOrderCount = 0;

						// Update the pts value after we know the packet will be recorded
						if (size >= 5 && type_audioCodec == 2)
						{
							if (mp3HeaderBytes == null)
							{
								mp3HeaderBytes = new byte[4];
								mp3HeaderData = new MP3HeaderData();
							}
							System.arraycopy(packet.getData(), 1, mp3HeaderBytes, 0, 4);
							int findOffset = 0;
							int header = MP3BufferedDecoder.syncHeader((byte)findOffset, mp3HeaderBytes,
									mp3HeaderData);
							if (header != 0)
							{
								MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
								int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int sampleRate = MP3BufferedDecoder.frequency(mp3HeaderData);

								// On the first frame or a sample rate change the clock restarts
								// from the packet timecode, and that packet keeps the default PTS.
								if (mp3SampleRate == -1 || mp3SampleRate != sampleRate)
								{
									mp3SampleRate = sampleRate;
									mp3SampleCount = Math.round(timecode * (double)mp3SampleRate / 1000.0);
								}
								else
								{
									mp3SampleCount = mp3SampleCount + sampleCount;

									long mp3Timecode = Math
											.round(((double)(mp3SampleCount) * 1000.0 / (double)mp3SampleRate));
									int delta = (int)Math.abs(mp3Timecode - timecode);

									if (debugMP3Timecodes)
										System.out.println(FileChunk.regionMatches(63 * 29, "") + delta + FileChunk.regionMatches(37 * 61, "")
												+ mp3Timecode + "" + timecode + "" + mp3SampleRate);

									// A drift above 1 ms resyncs the sample count to the packet
									// timecode and keeps the default PTS for this packet.
									if (delta <= 1)
									{
										pts = Math.round(((double)(mp3SampleCount) * 90000 / (double)mp3SampleRate));
									}
									else
									{
										mp3SampleCount = Math.round((timecode * (double)mp3SampleRate) / 1000.0);
										if (debugMP3Timecodes)
											System.out.println(Base64.substring("", 1700 / 246) + mp3SampleCount);
									}
								}
							}
						}
						else if (!isconfig && type_audioCodec == 10 && aacFrame != null)
						{
							if (aacSampleRate == -1 || aacSampleRate != aacFrame.getSampleRate())
							{
								aacSampleRate = aacFrame.getSampleRate();
								ptsTime = Math.round((timecode * (double)aacSampleRate) / 1000);
							}
							else
							{
								ptsTime = ptsTime + aacFrame.getSampleCount();

								long pts2 = Math.round(((double)(ptsTime) * 1000.0 / (double)aacSampleRate));
								int delta = (int)Math.abs(pts2 - timecode);

								if (debugAACTimecodes)
									System.out.println(Base64.substring("", 1411 / 203) + delta + Base64.substring("", 127 - 70) + pts2
											+ "" + timecode + "" + aacSampleRate);

								// Keep the sample clock while it stays within 1 ms of the packet timecode,
								// otherwise resync it to the packet timecode
								if (delta <= 1)
								{
									pts = Math.round(((double)(ptsTime) * 90000 / (double)aacSampleRate));
								}
								else
								{
									ptsTime = Math.round((timecode * (double)aacSampleRate) / 1000.0);

									if (debugAACTimecodes)
										System.out.println(Base64.substring("", 2 - 53) + ptsTime);
								}
							}
						}
					}
				}
				else if (type == 18)
				{
					// Skip out of order data
					if (lastDataTimecode >= 0 && timecode < lastDataTimecode)
					{
						holdPacket = false;
					}
					else
						lastDataTimecode = timecode;
				}
			}

			if (holdPacket)
			{
				// The first held packet after a reset triggers the one-time metadata write, so
				// metadata goes to the writer before that packet's holder.
				sendInitialMetadata(stream, timecode);

				if (type == 9)
				{
					// Each video holder carries the latest decoded video config so that
					// handleHolderInternal can notice codec changes on key frames.
					DvrPacketHolder packetHolder = new DvrPacketHolder(packet, 9, type_codecId,
							isconfig, timecode, pts);
					packetHolder.setUtcTimecode(packet.getUtcTime());
					packetHolder.setKey(iskey);
					packetHolder.setCodecInfo(this.videoCodecConfigInfo);
					handleHolder(packetHolder);
				}
				else if (type == 8)
				{
					if (audioGroupHolder == null)
					{
						// The group holder has no packet of its own and takes its timecode, PTS
						// and UTC time from its first audio packet.
						audioGroupHolder = new DvrPacketHolder(null, 8, type_audioCodec, false, timecode, pts);
						audioGroupHolder.setCodecInfo(this.audioCodecConfigInfo);
						audioGroupHolder.setUtcTimecode(packet.getUtcTime());
					}

					DvrPacketHolder packetHolder = new DvrPacketHolder(packet, 8, type_audioCodec,
							isconfig, timecode, pts);
					packetHolder.setCodecInfo(this.audioCodecConfigInfo);
					packetHolder.setUtcTimecode(packet.getUtcTime());
					audioGroupHolder.addHolder(packetHolder);

					// With the default count of 3, every third accepted audio packet sends a
					// group; a partial group waits for more audio and is not cleared by
					// resetState.
					if (audioGroupHolder.getPacketCount() >= this.audioGroupCount)
					{
						handleHolder(audioGroupHolder);
						audioGroupHolder = null;
					}
				}
				else if (type == 18)
				{
					if ((lastDataTimecode < 0 || timecode >= lastDataTimecode))
					{
						lastDataTimecode = timecode;
						DvrPacketHolder packetHolder = new DvrPacketHolder(packet, 18, -1,
								isconfig, timecode, pts);
						packetHolder.setKey(iskey);
						packetHolder.setUtcTimecode(packet.getUtcTime());
						handleHolder(packetHolder);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.regionMatches(53 * 13, "") + e.toString());
			e.printStackTrace();
		}

		// More than 10 dropped out-of-order packets of one type trigger a stream reset, which
		// queues a forced chunk break.
		if (audioOutOfOrderCount > 10 || videoOutOfOrderCount > 10)
		{
			WMSLoggerFactory.getLogger(loggerClass)
					.warn(FileChunk.regionMatches(49 * 53, "") + describeStream(stream) + Base64.substring("", 844 / 126) + audioOutOfOrderCount + ""
									+ videoOutOfOrderCount + FileChunk.regionMatches(46 + 108, ""));
			audioOutOfOrderCount = 0;
			videoOutOfOrderCount = 0;
			this.resetStream(stream);
		}
	}

	/**
	 * Drops packets of any type this handler was configured not to record; protected so subclasses
	 * can filter further.
	 */
	protected boolean shouldIgnorePacket(AMFPacket packet, int type)
	{
		if (type == 8 && !canRecordAudio())
			return true;
		if (type == 9 && !canRecordVideo())
			return true;
		if (type == 18 && !canRecordData())
			return true;

		return false;
	}

	/**
	 * Runs once after each reset. metadataSent is set even when no metadata packet is found, so
	 * the provider is asked only once.
	 */
	private final void sendInitialMetadata(IMediaStream stream, long timecode)
	{
		if (metadataSent == false)
		{
			@SuppressWarnings("unused")
			Object dummy = null;

			AMFPacket startMetadataPacket = metaDataPacket != null ? metaDataPacket : getStartMetadataPacket(stream, timecode);
			if (startMetadataPacket != null)
				writeMetadata(timecode, startMetadataPacket);

			metadataSent = true;
		}
	}

	/**
	 * The provider fills a list at stream start, and only the first packet is used; a missing
	 * stream or provider gives null.
	 */
	private final AMFPacket getStartMetadataPacket(IMediaStream stream, long timecode)
	{
		if (stream == null)
			return null;
		
		IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
		if (metaDataProvider == null)
			return null;
		
		List<AMFPacket> amfPackets = new ArrayList<AMFPacket>();
		metaDataProvider.onStreamStart(amfPackets, timecode);
		if (amfPackets.size() > 0)
			return amfPackets.get(0);
		return null;
	}

	/**
	 * keepHolder means the holder was not written and must be queued; flushPending means the queue
	 * must be replayed now.
	 */
	class HandlerHolderResult
	{
		boolean keepHolder = false;
		boolean flushPending = false;

		@Override
		public String toString() 
		{
			return FileChunk.regionMatches(800 / 226, "") + keepHolder + Base64.substring("", 9 + 68) + flushPending;
		}
	}

	/**
	 * pendingHolderCount is the queue size before this holder is added. On a flush each queued
	 * holder is reprocessed from the head; one kept again is put back and retried once, and one
	 * kept twice in a row is dropped with a warning. For a break, the key frame is kept on the
	 * first pass, then on the retry the pending restart closes the chunk and the key frame starts
	 * the new one.
	 */
	public void handleHolder(DvrPacketHolder packetHolder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(packetHolder, pendingHolders.size());
			
			if (result.keepHolder)
			{
				pendingHolders.add(packetHolder);
			}

			DvrPacketHolder lastHolder = null;

			if (result.flushPending)
			{

				while (!pendingHolders.isEmpty())
				{

					DvrPacketHolder nextHolder = pendingHolders.remove(0);

					// The flushPending of a replay result is not needed, since the loop runs until
					// the queue is empty.
					result = handleHolderInternal(nextHolder, 0);

					if (result.keepHolder)
					{
						// If the holder was saved but it is the same packet as
						// the last failed holder we should drop it
						if (nextHolder != lastHolder)
						{
							// Put it back and try it again on the next pass
							pendingHolders.add(0, nextHolder);
						}
						else
						{
							WMSLoggerFactory.getLogger(loggerClass)
									.warn(Base64.substring("", 771 / 161) + nextHolder);
							if (debugTossedHolders)
							{
								WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
								logger.warn(FileChunk.regionMatches(30 + 80, ""));
								DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", nextHolder);
								logger.warn(Base64.substring("", 442 / 128));
								for (DvrPacketHolder h : pendingHolders)
									DvrDebugUtils.logPacketHolder(logger, Level.WARN, "", h);
							}
						}
					}
					lastHolder = nextHolder;
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("", 23 * 29) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Only H.264 (id 7) is recorded as video.
	 */
	public boolean isValidVideoCodec(int codecId)
	{
		if (codecId == 7)
			return true;
		return false;
	}

	/**
	 * AAC (10) and MP3 (2) are the only audio codecs recorded.
	 */
	public boolean isValidAudioCodec(int codecId)
	{
		if (codecId == 10 || codecId == 2)
			return true;
		return false;
	}

	/**
	 * Decides for one holder whether to queue it, write it to the current chunk, or drop it, and
	 * whether the current chunk must end. pendingHolderCount is 0 during replays, so the
	 * queue-size limits only apply to newly arriving holders.
	 */
	public HandlerHolderResult handleHolderInternal(DvrPacketHolder packetHolder, int pendingHolderCount)
	{
		HandlerHolderResult result = new HandlerHolderResult();
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		long timecode = packetHolder.getPacketTimecode();
		long utcTimecode = packetHolder.getUtcTimecode();
		long packetTime = packetHolder.getPacketTimecode();
		int type = packetHolder.getType();
		int codecId = packetHolder.getCodec();

		long startVideoPTS = 0;
		// The composition time offset only exists for holders that wrap a video packet; audio
		// group holders have no packet of their own.
		if (type == 9 && packetHolder.getPacket() != null)
			startVideoPTS = FLVUtils.getVideoTimecodeOffset(packetHolder.getPacket());

		if (chunkBreakOnPTS)
			packetTime += startVideoPTS;

		// End of this holder's media time, used for audio holders to tell when audio has passed a
		// pending key frame.
		long endTimecode = timecode + packetHolder.getDuration();

		// Until codecsReady, every holder is queued. Waiting ends when the ids needed for the
		// recorded media are known, or when either the queue limit or the time limit is passed;
		// for example, with the first holder at 1000 ms, a holder at 9001 ms ends an 8000 ms wait.
		if (codecsReady == false)
		{
			boolean shouldWait = false;

			if (type == 18)
			{
				// Just send data events into the pending holder list when we are waiting for the codecs
				shouldWait = true;
				result.keepHolder = true;
			}
			else
			{
				if (firstHolderTimecode == -1)
					firstHolderTimecode = timecode;

				if ((canRecordAudio() && canRecordVideo() && videoCodecId != -1 && audioCodecId != -1)
						|| (canRecordAudio() && !canRecordVideo() && audioCodecId != -1)
						|| (canRecordVideo() && !canRecordAudio() && videoCodecId != -1))
				{
					codecsReady = true;
					result.keepHolder = true;
					result.flushPending = true;
					shouldWait = true;
				}
				else if (pendingHolderCount <= maxSaveHolderSize && timecode - firstHolderTimecode <= waitForCodecTime)
				{
					// Keep saving the packets and wait for the codecs to be parsed
					shouldWait = true;
					result.keepHolder = true;
				}
				else
				{
					codecsReady = true;
					result.keepHolder = true;
					result.flushPending = true;
					shouldWait = true;
				}
			}

			if (shouldWait == true)
			{
				// The chunk format is chosen only at the moment waiting ends; audio with no usable
				// video gives format 2 for MP3 or 3 for AAC, and this step needs chunkWriter to be
				// set.
				if (codecsReady)
				{
					// Check for audio only streams
					if ((audioCodecId == 2 && (videoCodecId == -1 || !chunkWriter.canRecordVideo())))
					{
						chunkFormat = 2;
						return result;
					}
					else if ((audioCodecId == 10 && (videoCodecId == -1 || !chunkWriter.canRecordVideo())))
					{
						chunkFormat = 3;
						return result;
					}
				}
				return result;
			}
		}

		// If this packet is not a valid codec, drop it here before passing to the chunk writer
		if (type == 8)
		{
			if (!isValidAudioCodec(codecId))
				return result;
		}
		else if (type == 9)
		{
			if (!isValidVideoCodec(codecId))
				return result;

			// Protect against video in MP3 audio only chunks
			if (chunkFormat == 2)
			{
				logger.warn(Base64.substring("", 28 + 109));
				return result;
			}
		}

		if (chunkRestartPending)
		{
			if (debugEnabled)
				logger.info(String.format(Base64.substring("", -27 - 17), timecode,
					lastAudioPacketTimecode));
			// Close the current chunk
			endChunk(timecode, lastAudioEndTimecode);
			lastAudioPacketTimecode = -1;
			lastAudioEndTimecode = -1;
			keyFrameTimecode = -1;
			chunkStartTimecode = -1;
			chunkStartUtcTimecode = -1;
			chunkBreakPending = false;
			audioCodecInfo = null;
			audioCodecInfoSent = false;
			videoCodecInfo = null;
			videoCodecInfoSent = false;
			chunkKeyCount = 0;
			chunkRestartPending = false;
		}

		// Set the chunk start time on first packet for the chunk
		if (chunkStartTimecode == -1)
			chunkStartTimecode = timecode;
		if (chunkStartUtcTimecode == -1)
			chunkStartUtcTimecode = utcTimecode;

		boolean chunkEndPending = false;

		if (isValidVideoCodec(videoCodecId) && isValidAudioCodec(audioCodecId))
		{
			// Audio and video: break the chunks on video key frames
			boolean forceChunk = false;
			if (type == 9)
			{
				// While a break is pending, video is queued; a new key frame during the wait
				// forces the break without waiting for audio.
				if (chunkBreakPending)
				{
					// We are waiting for audio to be flushed
					result.keepHolder = true;
					if (packetHolder.isKey())
						forceChunk = true;
				}
				else
				{
					// Not waiting for an audio break
					if (packetHolder.isKey())
					{
						boolean breakOnVideoTime = false;

						// Break on changed codec info
						MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
						if (videoCodecInfo != null)
						{
							if (this.videoCodecInfo != null && !this.videoCodecInfo.equals(videoCodecInfo))
							{
								breakOnVideoTime = true;
							}

							if (this.videoCodecInfo == null)
								this.videoCodecInfo = videoCodecInfo;
						}

						// Force a chunk after a stream reset
						if (resetRequested)
						{
							breakOnVideoTime = true;
							resetRequested = false;
						}

						chunkKeyCount++;

						// The first key frame of a chunk never breaks it
						if (chunkKeyCount > 1)
						{
							// For example, with a chunk start at 10000 and a 1500 ms minimum, a
							// key frame at 11200 does not break the chunk but one at 11600 does,
							// with any PTS offset added first. A timecode before the chunk start
							// also breaks it.
							if (breakOnVideoTime || chunkKeyCount > maxChunkKeyCount || (timecode < chunkStartTimecode
								|| (packetTime - chunkStartTimecode) > chunkDurationMinimum))
							{
								// On the first video key frame over chunk length time, set the chunk
								// break pending
								keyFrameTimecode = timecode;
								chunkBreakPending = true;
								result.keepHolder = true;
							}
						}
					}
				}
			}
			// Check for audio packet chunking
			else if (type == 8)
			{
				// The first audio codec info of the chunk is kept; the end times are recorded for
				// the break check below.
				if (audioCodecInfo == null)
					audioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();

				lastAudioEndTimecode = endTimecode;
				lastAudioPacketTimecode = timecode;
			}
			// End of audio/video chunking

			// Check for audio breaks
			if (chunkBreakPending)
			{
				// If we are waiting to break the chunk, keep saving the audio stream
				// until the audio flushes past the timecode of the key frame
				if (lastAudioEndTimecode > keyFrameTimecode || pendingHolderCount > this.maxSaveHolderSize
					|| forceChunk)
				{
					chunkEndPending = true;

					// Keep the audio holder so it is written to the new chunk
					if (type == 8)
						result.keepHolder = true;
				}
			}
		}
		else if (isValidVideoCodec(videoCodecId))
		{
			// Video only chunking.  Break the chunk on video key frame.
			if (packetHolder.isKey())
			{
				boolean breakOnVideoTime = false;

				// Break on changed codec info
				MediaCodecInfoVideo videoCodecInfo = (MediaCodecInfoVideo)packetHolder.getCodecInfo();
				if (videoCodecInfo != null)
				{
					if (this.videoCodecInfo != null && !this.videoCodecInfo.equals(videoCodecInfo))
					{
						breakOnVideoTime = true;
					}

					if (this.videoCodecInfo == null)
						this.videoCodecInfo = videoCodecInfo;
				}

				// Force a chunk after a stream reset
				if (resetRequested)
				{
					breakOnVideoTime = true;
					resetRequested = false;
				}

				chunkKeyCount++;

				// On the first video key frame over chunk length time, set the chunk
				// break pending
				if (breakOnVideoTime || pendingHolderCount > this.maxSaveHolderSize || (chunkKeyCount > maxChunkKeyCount) || (timecode < chunkStartTimecode
					|| exceedsChunkDurationMinimum(packetTime)))
				{
					keyFrameTimecode = timecode;
					chunkBreakPending = true;
					chunkEndPending = true;
					result.keepHolder = true;
				}
			}
		}
		else
		{
			boolean resetNow = false;
			if (resetRequested)
			{
				resetNow = true;
				resetRequested = false;
			}

			// Time to break, just end chunk and move to next
			if (resetNow || pendingHolderCount > this.maxSaveHolderSize || (timecode < chunkStartTimecode || exceedsChunkTargetDuration(timecode)))
			{
				chunkEndPending = true;
				result.keepHolder = true;
			}
		}

		// End chunk processing
		if (result.keepHolder == false)
		{
			// The writer's chunk is opened lazily, when the first holder is actually written after
			// a restart.
			if (!chunkStarted)
			{
				if (debugEnabled)
					logger.info(Base64.substring("", 1 + 71) + chunkLabel + FileChunk.regionMatches(49 * 29, "") + chunkStartTimecode + FileChunk.regionMatches(882 / 151, "") + chunkStartUtcTimecode);
				// Start a new chunk
				startChunk(chunkStartTimecode, chunkStartUtcTimecode);
				chunkStarted = true;
			}

			if (packetHolder.getType() == 8 && audioCodecInfo == null)
			{
				audioCodecInfo = (MediaCodecInfoAudio)packetHolder.getCodecInfo();
			}

			// Codec info is given to the writer at most once per chunk, before that chunk's next
			// holder is added.
			if (audioCodecInfo != null && !audioCodecInfoSent)
			{
				chunkWriter.setCodecInfoAudio(audioCodecInfo);
				audioCodecInfoSent = true;
			}

			if (this.videoCodecInfo != null && !videoCodecInfoSent)
			{
				chunkWriter.setCodecInfoVideo(this.videoCodecInfo);
				videoCodecInfoSent = true;
			}

			boolean isCorrectType = true;
			// Holders whose type the writer does not accept are discarded rather than queued.
			switch (packetHolder.getType())
			{
				case 8:
					isCorrectType = chunkWriter.canRecordAudio();
					break;
				case 9:
					isCorrectType = chunkWriter.canRecordVideo();
					break;
				case 18:
					isCorrectType = chunkWriter.canRecordData();
					break;
				default:
					break;
			}

			if (isCorrectType)
			{
				// Add holder to chunk
				addHolderToChunk(packetHolder);
			}
		}

		// The current chunk is closed before the pending holders are written to the next one
		if (chunkEndPending)
		{
			// When a chunk is open, closing it waits for the next holder processed, which is
			// normally the first replayed holder from the flush requested here.
			if (chunkStarted)
			{
				// Current chunk end pending.  Next chunk restart pending.
				chunkRestartPending = true;
				chunkStarted = false;
			}

			result.flushPending = true;
		}

		return result;
	}

	/**
	 * Both duration checks use a strict comparison, so a chunk of exactly the limit does not
	 * break.
	 */
	private final boolean exceedsChunkDurationMinimum(long tcTime)
	{
		return (tcTime - chunkStartTimecode) > chunkDurationMinimum;
	}

	private final boolean exceedsChunkTargetDuration(long tcTime)
	{
		return (tcTime - chunkStartTimecode) > chunkTargetDuration;
	}

	/**
	 * Sets metadataSent itself, so a direct call also prevents the initial metadata from being
	 * sent again.
	 */
	private final void writeMetadata(long timecode, AMFPacket metadataPacket)
	{
		if (metadataPacket == null)
			return;

		// Mark the metadata as sent
		metadataSent = true;

		// Send the on metadata event
		chunkWriter.sendOnMetadata(timecode, metadataPacket);
	}

	/**
	 * Passes the chunk format and both codec ids as decided when the codec wait ended.
	 */
	private final void startChunk(long timecode, long utcTimeCode)
	{
		chunkWriter.startChunk(chunkFormat, videoCodecId, audioCodecId, timecode, utcTimeCode);
	}

	private final void endChunk(long timecode, long utcTimecode)
	{
		chunkWriter.endChunk(timecode, utcTimecode);
	}

	private final void addHolderToChunk(DvrPacketHolder holder)
	{
		chunkWriter.addToChunk(holder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * With 1 or less, each audio packet is sent as its own group, because the group reaches the
	 * limit after one add.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationMinimum()
	{
		return chunkDurationMinimum;
	}

	public void setPacketDurationMaximum(int packetDurationMaximum)
	{
		this.packetDurationMaximum = packetDurationMaximum;
	}

	public int getPacketDurationMaximum()
	{
		return this.packetDurationMaximum;
	}

	public void setChunkDurationMinimum(int chunkDuration)
	{
		this.chunkDurationMinimum = chunkDuration;
	}

	public int getChunkTargetDuration()
	{
		return chunkTargetDuration;
	}

	public void setChunkTargetDuration(int chunkTargetDuration)
	{
		this.chunkTargetDuration = chunkTargetDuration;
	}

	/**
	 * Must be set before the codec wait ends, because handleHolderInternal calls the writer
	 * without a null check.
	 */
	public void setChunkWriter(IDvrPacketWriter writer)
	{
		this.chunkWriter = writer;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public boolean isDebugRawPackets()
	{
		return debugRawPackets;
	}

	/**
	 * A limit of 0 logs every packet while the flag is on.
	 */
	public void setDebugRawPackets(boolean debugRawPackets, int debugRawPacketLimit)
	{
		this.debugRawPackets = debugRawPackets;
		this.debugRawPacketLimit = debugRawPacketLimit;
	}

	public boolean isDebugTossedHolders()
	{
		return debugTossedHolders;
	}

	public void setDebugTossedHolders(boolean debugTossedHolders)
	{
		this.debugTossedHolders = debugTossedHolders;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	/**
	 * Affects the codec wait and the chunk-break checks, but only for holders that have just
	 * arrived, because replays pass a count of 0.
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

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * At 0 or below, sorting is disabled and packets are handled as they arrive.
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
	 * Only the minimum-duration check for key frames uses the PTS-adjusted time; the chunk start
	 * and the target duration use plain timecodes.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}
}
