/*
 * Turns an MP3 file into an HTTP segment index and fills each segment with audio packets.
 * indexFile loads settings once, records the codec, bitrate, duration and cover art, and splits
 * the play range into fixed-length index items. fillChunk later takes one of those items, seeks
 * the reader when needed and reads MPEG audio frames until the item's stop time. It then hands the
 * packets to a chunker that is built lazily. Both methods hold the inherited lock because they
 * share the reader's position, currentSample and bitstream.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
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
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.media.mp3.model.idtags.ID3V2FrameAttachedPicture;
import com.lanteza.wms.mediareader.mp3.MediaReaderMP3;
import com.lanteza.wms.stream.PlaylistSeekResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.Header;

public class MediaReaderMP3Cupertino extends MediaReaderMP3 implements IMediaReaderCupertino
{
	/**
	 * Default of 500 ms, which loadSettings can override.
	 */
	private int minChunkDurationMs = 500;
	/**
	 * Length of each index item and the basis of the seek window in fillChunk, default 10 seconds.
	 */
	private int chunkDurationMs = 10000;
	private int audioGroupCount = 3;
	private LiveStreamPacketizerCupertinoChunker chunker = null;
	/**
	 * Cleared after the first loadSettings call, even when there is no application context, so
	 * later index requests keep the values read the first time.
	 */
	private boolean settingsPending = true;
	private boolean layerLogPending = true;
	private boolean enableDataEvents = true;

	/**
	 * Each setting is read four times, alternating application and server properties. Each read
	 * falls back to the current value, so the last key that is present wins and the default
	 * survives only when none are set.
	 */
	private final void loadSettings(IHTTPStreamerCupertinoIndex httpCupertinoIndex)
	{
		// load properties the first time we get an indexing request
		if (settingsPending)
		{
			// With no context, every field keeps its compiled-in default.
			IHTTPStreamerApplicationContext httpStreamerAppContext = httpCupertinoIndex.getApplicationContext();
			if (httpStreamerAppContext != null)
			{
				// let the HTTPStreamer Application Context disable data events
				if (httpStreamerAppContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				{
					enableDataEvents = ((HTTPStreamerApplicationContextCupertinoStreamer) httpStreamerAppContext).isEnableDataEvents();
				}

				// minimum chunk duration
				WMSProperties appProperties = httpStreamerAppContext.getProperties();
				WMSProperties serverProperties = httpStreamerAppContext.getAppInstance().getHTTPStreamerProperties();

				minChunkDurationMs = appProperties.getPropertyInt(Base64.substring("",259), minChunkDurationMs);
				minChunkDurationMs = serverProperties.getPropertyInt(Base64.substring("",6), minChunkDurationMs);
				minChunkDurationMs = appProperties.getPropertyInt(Base64.substring("",46), minChunkDurationMs);
				minChunkDurationMs = serverProperties.getPropertyInt(FileChunk.regionMatches(147,""), minChunkDurationMs);

				// basic chunk duration used to split the index
				chunkDurationMs = appProperties.getPropertyInt(FileChunk.regionMatches(3,""), chunkDurationMs);
				chunkDurationMs = serverProperties.getPropertyInt(FileChunk.regionMatches(73,""), chunkDurationMs);
				chunkDurationMs = appProperties.getPropertyInt(FileChunk.regionMatches(99,""), chunkDurationMs);
				chunkDurationMs = serverProperties.getPropertyInt(Base64.substring("",65), chunkDurationMs);

				// audio group count passed to the chunker
				audioGroupCount = appProperties.getPropertyInt(Base64.substring("",16), audioGroupCount);
				audioGroupCount = serverProperties.getPropertyInt(Base64.substring("",172), audioGroupCount);
				audioGroupCount = appProperties.getPropertyInt(FileChunk.regionMatches(6,""), audioGroupCount);
				audioGroupCount = serverProperties.getPropertyInt(FileChunk.regionMatches(6,""), audioGroupCount);
			}

			settingsPending = false;
		}
	}

	/**
	 * Settings must be loaded before the lock is taken, because getChunker copies audioGroupCount
	 * and enableDataEvents from them.
	 */
	public void indexFile(IHTTPStreamerCupertinoIndex httpCupertinoIndex)
	{
		loadSettings(httpCupertinoIndex);

		synchronized (lock)
		{
			try
			{
				httpCupertinoIndex.setStreamMode(2);
				httpCupertinoIndex.setAudioCodec(2);

				// grab the cover art if it exists and our frame size is less than 256k
				if (attachedPictures.size() > 0)
				{
					// Picks one ID3 picture: the only one if there is just one, else type 16, else
					// type 3, else the first in iteration order.
					ID3V2FrameAttachedPicture attachedPicture = null;

					// If there is only one picture, choose it
					if (attachedPictures.size() == 1 && attachedPicture == null)
					{
						Iterator<ID3V2FrameAttachedPicture> idAttachedPictures = attachedPictures.values().iterator();
						if (idAttachedPictures.hasNext())
							attachedPicture = idAttachedPictures.next();
					}

					// Try picture type 16 first
					if (attachedPicture == null)
						attachedPicture = attachedPictures.get(new Integer(16));

					// Otherwise try picture type 3
					if (attachedPicture == null)
						attachedPicture = attachedPictures.get(new Integer(3));

					// As a fall back, choose the first picture
					if (attachedPicture == null)
					{
						Iterator<ID3V2FrameAttachedPicture> idAttachedPictures = attachedPictures.values().iterator();
						if (idAttachedPictures.hasNext())
							attachedPicture = idAttachedPictures.next();
					}

					if (attachedPicture != null)
					{
						ID3Frames frames = httpCupertinoIndex.getID3FramesHeader();
						if (frames != null)
						{
							// The limit is 262144 bytes. A picture of exactly that size is
							// rejected with a warning rather than added to the index's ID3 header.
							int maxImageSize = 256 * 1024;
							int pictureLength = attachedPicture.getSize();
							if (pictureLength < maxImageSize)
								frames.putFrame(attachedPicture);
							else
								WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.substring("",1305) + stream.getContextStr() + Base64.substring("",2091) + pictureLength);
						}
					}
				}

				// Bitrate is bits over seconds. For example, 4,000,000 bytes over 250000 ms gives
				// 32,000,000 / 250 = 128000. It is skipped when either the duration or the size is
				// zero.
				double durationS = (double) duration / 1000.0;
				if (durationS > 0.0 && streamSize > 0)
					httpCupertinoIndex.setAudioBitrate((int) Math.round((streamSize * 8) / durationS));

				httpCupertinoIndex.setDuration(durationS);

				MediaCodecInfoAudio codecInfo = httpCupertinoIndex.getCodecInfoAudio();
				codecInfo.setAudioChannels(channels);
				codecInfo.setAudioSampleFrequency(frequency);
				codecInfo.setAudioSamplesPerFrame(samplesPerFrame);
				codecInfo.setCodecId(2);
				codecInfo.setAudioObjectType(MP3Utils.layerToObjectType(layers));

				// Any layer that does not map to object type 34 is logged as a warning; type 34 is
				// logged at info level.
				if (codecInfo.getAudioObjectType() != 34)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.regionMatches(3,"") + stream.getContextStr() + Base64.substring("",-21) + codecInfo.toCodecsStr() + FileChunk.regionMatches(57,"") + codecInfo.toString());
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("",93) + stream.getContextStr() + Base64.substring("",191) + codecInfo.toCodecsStr() + Base64.substring("",118) + codecInfo.toString());

				long playStart = httpCupertinoIndex.getPlayStart();
				long playDuration = httpCupertinoIndex.getPlayDuration();

				// The range defaults to the whole file. A positive play duration caps the end at
				// playStart + playDuration, and never past the file duration.
				long chunkStartMs = 0;
				if (playStart > 0)
					chunkStartMs = playStart;

				long chunkEndMs = duration;
				if (playDuration > 0)
					chunkEndMs = Math.min(duration, playStart + playDuration);

				// generate index items
				int chunkIndex = 0;
				// For example, a duration of 25000 with 10000 ms chunks gives items 0–10000,
				// 10000–20000 and 20000–25000. With playStart 5000 and playDuration 12000, it
				// gives 5000–15000 and 15000–17000.
				do
				{
					long thisDurationMs = chunkDurationMs;
					if (chunkStartMs + thisDurationMs > chunkEndMs)
						thisDurationMs = chunkEndMs - chunkStartMs;

					// The do-while body always runs once, so this break keeps a start at or past
					// the end (for example playStart beyond the duration) from adding an empty or
					// negative item.
					if (thisDurationMs <= 0)
						break;

					// create new index item
					HTTPStreamerCupertinoIndexItemH264 httpCupertinoIndexItem = new HTTPStreamerCupertinoIndexItemH264();

					++chunkIndex;
					httpCupertinoIndexItem.setIndex(chunkIndex);
					httpCupertinoIndexItem.setStartTimecode(chunkStartMs);
					httpCupertinoIndexItem.setStopTimecode(chunkStartMs + thisDurationMs);
					// Audio-only items carry -1 for both video sample bounds.
					httpCupertinoIndexItem.setStartVideoSample(-1);
					httpCupertinoIndexItem.setLastVideoSample(-1);

					httpCupertinoIndex.addIndexItem(httpCupertinoIndexItem);

					chunkStartMs += thisDurationMs;
				}
				while (chunkStartMs < chunkEndMs);

				IHTTPStreamerSession httpSession = httpCupertinoIndex.getHttpStreamerSession();
				if (httpSession != null)
				{
					// Records the byte length and the duration in seconds under the stream name
					// for the session.
					HTTPStreamerFileInfo fileInfo = new HTTPStreamerFileInfo(httpCupertinoIndex.getStreamName(), length, (double) duration / 1000.0);
					httpSession.putFileInfo(httpCupertinoIndex.getStreamName(), fileInfo);
				}
			}
			catch (Exception e)
			{
				// A failure leaves any index items already added in place.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(Base64.substring("",3599) + e.toString());
			}
		}
	}

	/**
	 * Built on first use, so audioGroupCount and enableDataEvents are fixed from whatever values
	 * the fields hold then.
	 */
	private final LiveStreamPacketizerCupertinoChunker getChunker()
	{
		if (chunker == null)
		{
			// Only needed for enableDataEvents and audioGroupCount
			chunker = new LiveStreamPacketizerCupertinoChunker();
			chunker.setAudioGroupCount(audioGroupCount);
			chunker.setEnableDataEvents(enableDataEvents);
		}

		return chunker;
	}

	public void fillChunk(HTTPStreamerApplicationContextCupertinoStreamer httpCupertinoStreamerAppContext, IHTTPStreamerCupertinoIndex httpCupertinoIndex,
			IHTTPStreamerCupertinoIndexItem httpCupertinoIndexItem, LiveStreamPacketizerCupertinoChunk httpCupertinoChunk, boolean isAudioOnly, ID3Frames frames, ID3Frames trailingFrames)
	{
		synchronized (lock)
		{
			try
			{
				LiveStreamPacketizerCupertinoChunker chunker = getChunker();

				long chunkStartMs = httpCupertinoIndexItem.getStartTimecode();
				long chunkEndMs = httpCupertinoIndexItem.getStopTimecode();

				httpCupertinoChunk.setStartTimecode(chunkStartMs);
				httpCupertinoChunk.setDuration(chunkEndMs - chunkStartMs);
				httpCupertinoChunk.setStreamMode(2);

				// Timestamps in the 90 kHz clock are milliseconds times 90; for example, 1000 ms
				// becomes 90000.
				long nowMs = sample2TC(currentSample);
				long nowMs90 = nowMs * 90;

				// Sequential reads continue without a seek only if the reader sits between the
				// chunk start and half a chunk duration past it. With 10000 ms chunks starting at
				// 20000, a position of 24999 reads on, while 25000 or 19999 seeks.
				if (nowMs < chunkStartMs || nowMs >= (chunkStartMs + (chunkDurationMs / 2)))
				{
					PlaylistSeekResult seekResult = seek(chunkStartMs, 3);
					if (seekResult != null)
					{
						// The position is re-read after the seek, so the first packet is stamped
						// with where the reader actually landed.
						setStreamPosition(seekResult.getStreamPos());
						nowMs = sample2TC(currentSample);
						nowMs90 = nowMs * 90;
					}
				}

				// collect the audio packets for this chunk
				List<CupertinoPacketHolder> bodyPackets = new ArrayList<CupertinoPacketHolder>();

				Header h;
				while ((h = bitstream.readFrame()) != null)
				{
					// A non-positive frame size ends the chunk. The error is logged only once per
					// reader because bitrateErrorSent is shared state.
					if (h.framesize <= 0)
					{
						if (!bitrateErrorSent)
						{
							WMSLoggerFactory.getLogger(MediaReaderMP3.class).error(FileChunk.regionMatches(2401,"") + h.framesize + Base64.substring("",76));
							bitrateErrorSent = true;
						}
						break;
					}

					// Room for one packet-header byte, the sync header, and then the frame body.
					int frameLength = h.framesize + 5;

					if (frameLength > 0)
					{
						String logMsg = null;
						if (layerLogPending)
						{
							int objectType = MP3Utils.layerToObjectType(h.layer());
							logMsg = Base64.substring("",2867) + objectType;
							layerLogPending = false;
						}

						// Each packet is stamped with the frame's start time, computed before
						// currentSample is advanced below.
						AMFPacket audioPacket = new AMFPacket(8, 0, frameLength);
						audioPacket.setAbsTimecode(nowMs);
						bodyPackets.add(new CupertinoPacketHolder(audioPacket, nowMs90));

						// first byte is the packet header, followed by the sync header
						int pos = 0;
						byte[] bytes=audioPacket.getData();

						// Writes the frame's 4-byte sync word into the shared syncHeader buffer,
						// which is copied into the packet straight after the header byte.
						BufferUtils.intToByteArray(h.getSyncHeader(), syncHeader, 0, 4);

						bytes[pos] = packetHeader[0];
						pos++;

						// add the data
						System.arraycopy(syncHeader, 0, bytes, pos, syncHeader.length);
						pos += syncHeader.length;
						System.arraycopy(frameBytes(h), 0, bytes, pos, h.framesize);
						pos += h.framesize;
					}

					// javazoom's Bitstream needs closeFrame before the next readFrame can return a
					// new header.
					bitstream.closeFrame();

					// Advancing by samplesPerFrame keeps the timeline exact, and the next frame's
					// time comes from the new sample count.
					currentSample += samplesPerFrame;

					nowMs = sample2TC(currentSample);
					nowMs90 = nowMs * 90;
					// Stops once a frame's end reaches the stop time, so the chunk holds every
					// frame that starts before chunkEndMs.
					if (nowMs >= chunkEndMs)
						break;
				}

				// fill the packetizer's chunk structure
				chunker.fillChunk(httpCupertinoStreamerAppContext, httpCupertinoIndex, httpCupertinoIndexItem, isAudioOnly, httpCupertinoChunk, bodyPackets, -1, 2, frames, trailingFrames);
			}
			catch (Exception e)
			{
				// On failure the chunker is never called, so httpCupertinoChunk keeps only the
				// timecode, duration and mode set above.
				WMSLoggerFactory.getLogger(MediaReaderMP3Cupertino.class).error(FileChunk.regionMatches(33,"") + e.toString());
				e.printStackTrace();
			}
		}
	}
}
