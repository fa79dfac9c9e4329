/*
 * Builds a text manifest for recorded DVR streams. getAbsolutePlaylist covers one stream store and
 * returns bytes, while getMultibitratePlaylist combines several bitrate stores into one string.
 * Each result starts with a header formatted from a fixed first timestamp, the chunk count minus
 * one and a length in 100 ns units. Then come audio and video stream sections, an optional
 * PlayReady protection section and a closing string. Chunk entries come from the inherited
 * getEntries (9 for video, 8 for audio) and are turned into shifted entries, whose millisecond
 * start and stop values are multiplied by 10000. Exceptions are logged and produce null or an
 * empty string.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state. It relies on inherited helpers for entry lookup, shifting, duration,
 * bitrate, encryption delegate and stream version.
 */
public class DvrPlayerAdapterSmoothStreaming extends DvrPlayerAdapterBase
{
	private final static Class<DvrPlayerAdapterSmoothStreaming> ownerClass = DvrPlayerAdapterSmoothStreaming.class;
	/**
	 * Passed as the first format argument of every log message in this class.
	 */
	private static final Object logPrefix = FileChunk.regionMatches(105 - 65, "");

	/**
	 * Create only one stream based on the start(optional) and end(optional)
	 */
	public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, DvrPlaylistRequest playlistInfo)
	{
		// Returned before the try block, so the catch below can call store.getContextStr() with a
		// non-null store.
		if (store == null)
			return null;

		try
		{
			// The request can only turn live mode off. For example, a live request on a store
			// whose isLive() is false still ends up non-live at the AND below.
			boolean islive = true;
			long start = 0;
			
			if (playlistInfo != null)
			{
				// The converted request is used only for its start time, which picks the codec
				// entry. If conversion yields null, start stays 0.
				DvrPlaylistRequest cpi = DvrTimeScaleUtils.convertToDvrTimeScale(store, playlistInfo);
				if (cpi != null)
					start = cpi.getPlaylistStart();
				
				islive = playlistInfo.isLiveRequest();
			}

			islive = islive && store.isLive();

			IDvrStreamManager dvrStreamManager = store.getDvrManager();
			// This count, minus one, is written into the header line.
			int totalChunks = dvrStreamManager.getMinimumAvailableChunks();
			
			StringBuffer sb = new StringBuffer();

			sb.append(FileChunk.regionMatches(59 * 37, "")).append("\n");

			// A store without video gives no playlist at all, and the text already appended is
			// thrown away.
			if (!store.hasVideo())
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.substring("", 777 / 250), logPrefix, store));
				return null;
			}

			// 9: video entries
			List<DvrManifestEntry> aEntries = this.getEntries(9, store, playlistInfo, true);
			if (aEntries == null || aEntries.isEmpty())
				return null;

			DvrManifestCodecEntry codecInfo = store.getManifest().getCodecEntryForTime(start);

			DvrManifestCodecEntry codecInfoSS = null;
			
			// codecInfo is already typed as DvrManifestCodecEntry, so this test acts as a null
			// check. codecInfoSS stays null when no codec entry covers start.
			if (codecInfo != null && codecInfo instanceof DvrManifestCodecEntry)
				codecInfoSS = (DvrManifestCodecEntry)codecInfo;
			
			List<DvrMbrShiftedEntry> aShiftedEntries = dvrEntriesToShiftedEntries(appCtx, store, aEntries, playlistInfo, null);
			if (CollectionUtils.isEmpty(aShiftedEntries))
				return null;
			
			// Example: 90000 ms of entries with a 60-second storage window gives 60000 ms to
			// store. A window of 0 gives 0.
			long duration = calculateDuration(aShiftedEntries);
			long durationToStore = determineDvrWindowDuration(dvrStreamManager.getDvrStorageWindowSeconds(), duration);
			
			long lengthms = duration * 10000;						// all in 100 ns units
			long storeLengthms = durationToStore * 10000;			// all in 100 ns units
			// Fixed value written into the header in both entry points; it is not taken from the
			// entries.
			long firstPts = 10000000; 
			sb.append(String.format(Base64.substring("", -46 - -61), firstPts));
			// Live output advertises the capped storage window length, while non-live output
			// advertises the full entry duration.
			if (islive)
				sb.append(String.format(FileChunk.regionMatches(15 - 39, ""), totalChunks - 1, storeLengthms));
			else
				sb.append(String.format(FileChunk.regionMatches(33 * 63, ""), totalChunks - 1, lengthms));
			sb.append("\n");

			// 400000 is used when the entries give no positive bitrate.
			int bw = this.calcBitrate(aEntries);
			if (bw <= 0)
				bw = 400000;
			
			String videoStreamIndex = this.buildVideoStreamIndex(aShiftedEntries, codecInfoSS, bw, null);
			sb.append(videoStreamIndex);

			// aEntries and aShiftedEntries are overwritten with audio entries here. The protection
			// header below is then built from the first audio chunk when audio exists, and from
			// the first video chunk otherwise.
			if (store.hasAudio())
			{
				// 8: audio entries
				aEntries = this.getEntries(8, store, playlistInfo, true);
				aShiftedEntries = dvrEntriesToShiftedEntries(appCtx, store, aEntries, playlistInfo, null);
				
				bw = this.calcBitrate(aEntries);
				if (bw <= 0)
					bw = 12500;
				
				// The audio codec is read from the codec entry found at the video start time. An
				// empty audio list yields an empty section.
				String audioStreamIndex = this.buildAudioStreamIndex(aShiftedEntries, codecInfoSS, bw, null);
				sb.append(audioStreamIndex);
			}

			String playReadyProtectionHeader = this.buildProtectionHeader(appCtx, store, aShiftedEntries);
			if (!StringUtils.isEmpty(playReadyProtectionHeader))
			{
				sb.append(playReadyProtectionHeader);
			}
			
			sb.append(Base64.substring("", 9 + 52));

			// getBytes() with no argument encodes using the platform default charset.
			byte[] lpb = sb.toString().getBytes();

			return lpb;
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(Base64.substring("", 461 / 73), logPrefix, store.getContextStr()), ex);
			ex.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns an empty string unless an encryption delegate exists, the list is non-empty and the
	 * delegate returns PlayReady key info for the first chunk.
	 */
	private final String buildProtectionHeader(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, List<DvrMbrShiftedEntry> aShiftedEntries)
	{
		StringBuffer sb = new StringBuffer();

		DvrBaseEncryptionInfoDelegate chunkEncryptionDelegate = getChunkEncryptionDelegate(store);
		if (chunkEncryptionDelegate != null && !aShiftedEntries.isEmpty())
		{
			DvrManifestEntry mfe = aShiftedEntries.get(0).entry;

			// Only the first shifted entry's manifest entry is asked for, with its index narrowed
			// to int, and the result stands for the whole playlist.
			IDvrEncryptionInfo encryptionInfo = chunkEncryptionDelegate.getEncryptionInfo(2, (int)mfe.getIndex(), mfe, appCtx, store);
			// Any other kind of encryption info is logged and discarded, so no protection section
			// is written.
			if (encryptionInfo != null && !(encryptionInfo instanceof PlayReadyKeyInfo))
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(String.format(Base64.substring("", 33 * 63), logPrefix, encryptionInfo));
				encryptionInfo = null;
			}
			PlayReadyKeyInfo playReadyEncryptionInfo = (PlayReadyKeyInfo)encryptionInfo;
			if (playReadyEncryptionInfo != null)
			{
				String cdata = "";

				byte[] protectData = playReadyEncryptionInfo.getProtectionHeaderBytes();
				// When the key info has no header bytes, the section is still written, with an
				// empty encoded payload.
				if (protectData != null)
					cdata = Base64.encodeBytes(protectData, 8);

				sb.append(FileChunk.regionMatches(26 - -10, ""));
				sb.append(Base64.substring("", 76 + 1) + cdata + FileChunk.regionMatches(57 - 51, "") + "\n");
				sb.append(FileChunk.regionMatches(36 + 57, ""));
			}
		}

		return sb.toString();
	}
	
	/**
	 * Caps the duration (ms) at the DVR storage window; returns 0 if no storage window is set.
	 */
	protected long determineDvrWindowDuration(int dvrStorageWindowSeconds, long duration_v)
	{
		// Example: window 120 s and duration 90000 ms gives min(90000, 120000) = 90000.
		long result = 0;
		
		if (dvrStorageWindowSeconds > 0)
		{
			// The multiplication is done in int before widening, so windows above 2147483 seconds
			// wrap around.
			long dwsDurationMs = dvrStorageWindowSeconds * 1000;
			result = Math.min(duration_v, dwsDurationMs);
		}
			
		return result;
	}

	/**
	 * When hlsMbrAlignment has an entry for a stream, that stream's chunks are written with the
	 * aligned templates, which include chunk indexes. Returns "" if any exception is thrown.
	 */
	public String getMultibitratePlaylist(IHTTPStreamerApplicationContext appCtx, Map<String, String> requestHeaders, IApplicationInstance appInstance, DvrSessionInfo sessionInfo, String streamName, boolean includeAudioTrack, SmoothStreamingLivePlaylist livePlaylist,
			DvrPlaylistRequest playlistInfo, IDvrMbrPlaylistAlignment hlsMbrAlignment)
	{
		try
		{
			StringBuffer responseBuffer = new StringBuffer();
			
			boolean debugLog = this.isDebug(appCtx);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(ownerClass).info(String.format(FileChunk.regionMatches(43 * 21, ""), logPrefix, playlistInfo, appInstance.getName(), sessionInfo, streamName));

			String dvrStreamManagerName = sessionInfo.getDvrManagerId();

			// -1 marks "not yet set". It is filled from the audio store's manager if there is one,
			// otherwise from the first video store reached.
			int totalChunks = -1;

			// Fallback audio bitrate, replaced by the first bitrate key that has a stream name.
			int audioBitrate = 12500;
			String bestAudioStoreName = null;
			
			String audioStreamName = livePlaylist.getAudioStreamName();
			String firstStreamName = null;
			// Picks the audio source: the entry named like the playlist's audio stream, else the
			// first named entry. Example: keys 800000 and 400000 named a and b, with audio name
			// null, give a and audioBitrate 800000. A non-numeric key throws and the method
			// returns "".
			for (String br : livePlaylist.getBitrates())
			{
				int brInt = Integer.parseInt(br);
				SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(br);
				String qualityStreamName = entry.getStreamName();

				if (qualityStreamName == null)
					continue;

				if (firstStreamName == null)
				{
					firstStreamName = qualityStreamName;
					audioBitrate = brInt;
				}
				if (qualityStreamName.equals(audioStreamName))
					bestAudioStoreName = qualityStreamName;
			}

			if (bestAudioStoreName == null)
				bestAudioStoreName = firstStreamName;

			IDvrStreamStore primaryAudioStore = null;
			
			// A missing manager or store only logs a warning. The second loop may still supply an
			// audio store.
			IDvrStreamManager primaryAudioStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamManagerName, bestAudioStoreName, false);
			if (primaryAudioStreamManager == null)
			{
				WMSLoggerFactory.getLogger(ownerClass).warn(String.format(FileChunk.regionMatches(15 * 51, ""), logPrefix, (appInstance == null ? "" : appInstance.getContextStr()), bestAudioStoreName));
			}
			else
			{
				String primaryAudioStreamVersion = this.determineStreamVersion(primaryAudioStreamManager, bestAudioStoreName);
				primaryAudioStore = primaryAudioStreamManager.getStreamStore(primaryAudioStreamVersion);
				if (primaryAudioStore == null)
				{
					WMSLoggerFactory.getLogger(ownerClass).warn(String.format(FileChunk.regionMatches(63 * 41, ""), logPrefix, (appInstance == null ? "" : appInstance.getContextStr()), bestAudioStoreName, primaryAudioStreamVersion));
				}
			}
			
			boolean isLive = true;
			Map<String, IDvrStreamStore> dvrStreamStores = new HashMap<String, IDvrStreamStore>();
			// Resolves one store per bitrate key. Keys whose manager or store is missing are left
			// out of the map, so the video loop skips them too.
			for (String br : livePlaylist.getBitrates())
			{
				SmoothStreamingLivePlaylistEntry entry = livePlaylist.get(br);
				String qualityStreamName = entry.getStreamName();

				IDvrStreamStore streamStore = null;

				IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrStreamManagerName, qualityStreamName, false);
				
				if (streamManager == null)
				{
					WMSLoggerFactory.getLogger(ownerClass).warn(String.format(FileChunk.regionMatches(11 - -22, ""), logPrefix, (appInstance == null ? "" : appInstance.getContextStr()), qualityStreamName));
					continue;
				}

				String dvrStreamVersion = this.determineStreamVersion(streamManager, qualityStreamName);
				streamStore = streamManager.getStreamStore(dvrStreamVersion);
				if (streamStore == null)
				{
					WMSLoggerFactory.getLogger(ownerClass).warn(String.format(FileChunk.regionMatches(19 * 61, ""), logPrefix, (appInstance == null ? "" : appInstance.getContextStr()), qualityStreamName, dvrStreamVersion));
					continue;
				}

				dvrStreamStores.put(br, streamStore);
				if (!streamStore.isLive())
					isLive = false;

				// Fallback: the first resolved store that has audio becomes the audio source.
				if (primaryAudioStore == null && streamStore.hasAudio())
					primaryAudioStore = streamStore;
			}

			// A null request keeps the value derived from the stores. A non-live request turns
			// live mode off.
			if (playlistInfo != null)
				isLive = isLive && playlistInfo.isLiveRequest();

			long duration_vms = 0;
			long duration_v = 0;
			String data_audio = "";

			// hasAudio is checked again because the chosen audio store may carry no audio track.
			if (primaryAudioStore != null && primaryAudioStore.hasAudio())
			{
				IDvrManifest manifest = primaryAudioStore.getManifest();
				
				DvrPlaylistRequest convertedPlaylistInfo = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistInfo);
				
				IDvrStreamManager dvrStreamManager = primaryAudioStore.getDvrManager();
				
				DvrManifestCodecEntry primary_codecInfo = manifest.getCodecEntryForTime(convertedPlaylistInfo.getPlaylistStart());

				DvrManifestCodecEntry primary_codecInfoSS = null;
				
				if (primary_codecInfo != null && primary_codecInfo instanceof DvrManifestCodecEntry)
					primary_codecInfoSS = (DvrManifestCodecEntry)primary_codecInfo;
				
				if (totalChunks == -1)
				{
					totalChunks = dvrStreamManager.getMinimumAvailableChunks();
				}

				// 8: audio entries
				List<DvrManifestEntry> aEntries = this.getEntries(8, primaryAudioStore, convertedPlaylistInfo, false);
				if (aEntries != null && !aEntries.isEmpty())
				{
					// Without a separate audio track, the bitrate comes from the playlist's audio
					// entry bitrate, then from its parsed audio bitrate string, then from the
					// first key. With the track included, a positive measured bitrate overrides
					// all of these.
					if (!includeAudioTrack)
					{
						if (livePlaylist.getEntryBitrateAudio() > 0)
							audioBitrate = livePlaylist.getEntryBitrateAudio();
						else if (livePlaylist.getAudioBitrate() != null)
							audioBitrate = Integer.parseInt(livePlaylist.getAudioBitrate());
					}
					
					DvrPlaylistAlignmentEntry hlsMbrAlignEntry = null;
					if (hlsMbrAlignment != null)
						hlsMbrAlignEntry = hlsMbrAlignment.get(primaryAudioStore.getStreamName());
					
					// Entries are fetched with the converted request, while shifting receives the
					// caller's original request.
					List<DvrMbrShiftedEntry> audioChunks = dvrEntriesToShiftedEntries(appCtx, primaryAudioStore, aEntries, playlistInfo, hlsMbrAlignEntry);

					int finalAudioBitrate = audioBitrate;
					if (includeAudioTrack)
					{
						int approxAudioBitrate = this.calcBitrate(aEntries);
						if (approxAudioBitrate > 0)
							finalAudioBitrate = approxAudioBitrate;
					}

					data_audio = buildAudioStreamIndex(audioChunks, primary_codecInfoSS, finalAudioBitrate, hlsMbrAlignEntry);
				}
				else
				{
					// With no audio entries, the manifest is built without an audio section.
					WMSLoggerFactory.getLogger(ownerClass).warn(String.format(FileChunk.regionMatches(30 + 49, ""), logPrefix, primaryAudioStore.getContextStr()));
				}
			}
			
			// qbCount numbers the quality levels actually written. firstPtsToSend records the
			// first chunk index once.
			boolean isFirstTrack = true;
			int qbCount = 0;
			long firstPtsToSend = -1;
			StringBuffer allVideoStreams = new StringBuffer();
			
			String protect = "";
			
			String videoChunkTimeline = "";
			
			for (String br : livePlaylist.getBitrates())
			{
				
				int brInt = Integer.parseInt(br);

				IDvrStreamStore dvrStreamStore = dvrStreamStores.get(br);

				// Bitrates without a resolved store write no quality level and do not advance
				// qbCount.
				if (dvrStreamStore == null)
				{
					WMSLoggerFactory.getLogger(ownerClass).warn(String.format(FileChunk.regionMatches(1166 / 213, ""), logPrefix, (appInstance == null ? "" : appInstance.getContextStr()), br));
					continue;
				}

				IDvrStreamManager dvrStreamManager = dvrStreamStore.getDvrManager();
				
				if (totalChunks == -1)
					totalChunks = dvrStreamManager.getMinimumAvailableChunks();

				IDvrManifest manifest = dvrStreamStore.getManifest();
				
				DvrPlaylistRequest convertedPlaylistInfo = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), playlistInfo);
				
				// 9: video entries
				List<DvrManifestEntry> aEntries = this.getEntries(9, dvrStreamStore, convertedPlaylistInfo, false);

				DvrManifestCodecEntry codecInfo = manifest.getCodecEntryForTime(convertedPlaylistInfo.getPlaylistStart());

				DvrManifestCodecEntry tmpCodecEntry = null;
				
				if (codecInfo != null && codecInfo instanceof DvrManifestCodecEntry)
					tmpCodecEntry = (DvrManifestCodecEntry)codecInfo;

				if (aEntries.size() > 0)
				{
					DvrPlaylistAlignmentEntry hlsMbrAlignEntry = null;
					if (hlsMbrAlignment != null)
						hlsMbrAlignEntry = hlsMbrAlignment.get(dvrStreamStore.getStreamName());					
					
					List<DvrMbrShiftedEntry> aShiftedEntries = dvrEntriesToShiftedEntries(appCtx, dvrStreamStore, aEntries, playlistInfo, hlsMbrAlignEntry);

					
					if (firstPtsToSend == -1 && !CollectionUtils.isEmpty(aShiftedEntries))
					{
						// The index of the first shifted entry of the first non-empty track is
						// stored on the session once per call.
						firstPtsToSend = getFirstChunkIndex(aShiftedEntries);
						sessionInfo.setFirstChunkIndex(firstPtsToSend);
					}

					// Only the first track with entries supplies the protection header, the stream
					// header, the durations and the one chunk timeline shared by every quality
					// level.
					if (isFirstTrack)
					{
						protect = this.buildProtectionHeader(appCtx, dvrStreamStore, aShiftedEntries);
						
						boolean isAligned = hlsMbrAlignEntry != null;
						
						// The level count is the number of resolved stores. It can exceed the
						// levels written when a store has no entries.
						String s_proplines = buildVideoTrackHeader(dvrStreamStores.size(), aShiftedEntries, tmpCodecEntry, isAligned);
						allVideoStreams.append(s_proplines);
						allVideoStreams.append("\n");

						duration_vms = calculateDuration(aShiftedEntries);
						// The storage window is taken from the first track's manager.
						duration_v = determineDvrWindowDuration(dvrStreamManager.getDvrStorageWindowSeconds(), duration_vms);
						
						videoChunkTimeline = buildChunkTimeline(aShiftedEntries, isAligned);

						isFirstTrack = false;
					}

					// Each level uses its own codec entry for dimensions and private data, and its
					// bitrate key as bandwidth.
					String qualityTrackProperties = buildVideoQualityLevel(qbCount, aShiftedEntries, tmpCodecEntry, brInt);
					allVideoStreams.append(qualityTrackProperties);
					allVideoStreams.append("\n");

					qbCount++;
				}
			}
			
			// The shared timeline follows all quality levels, then the closing string of the video
			// section.
			allVideoStreams.append(videoChunkTimeline);
			allVideoStreams.append(FileChunk.regionMatches(884 / 169, ""));
			allVideoStreams.append("\n");
			
			// If no track had entries, both lengths are 0.
			long lengthms = duration_vms * 10000;						// all in 100 ns units
			long storeLengthms = duration_v * 10000;				// all in 100 ns units
			long firstPts = 10000000; 
			
			responseBuffer.append(String.format(Base64.substring("", 32 - -33), firstPts));
			// If no store was reached, totalChunks is still -1 and -2 is written.
			if (isLive)
				responseBuffer.append(String.format(FileChunk.regionMatches(45 * 61, ""), totalChunks - 1, storeLengthms));
			else
				responseBuffer.append(String.format(Base64.substring("", 51 * 43), totalChunks - 1, lengthms));
			responseBuffer.append("\n");

			// Output order: header, audio section, video section, protection section, then the
			// closing string.
			responseBuffer.append(data_audio);
			responseBuffer.append(allVideoStreams);
			
			if (!StringUtils.isEmpty(protect))
			{
				responseBuffer.append(protect);
			}
			
			responseBuffer.append(FileChunk.regionMatches(-63 - -20, ""));
			
			return responseBuffer.toString();
			
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(ownerClass).error(String.format(FileChunk.regionMatches(53 + 73, ""), logPrefix, streamName), ex);
			ex.printStackTrace();
		}
		
		return "";
	}

	/**
	 * Writes one audio section with a single quality level at index 0 and track ID 1. The chunk
	 * count is the first format argument. An empty list returns "".
	 */
	private final String buildAudioStreamIndex(List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecInfoSS, int bw, DvrPlaylistAlignmentEntry hlsMbrAlignEntry)
	{
		StringBuffer sb = new StringBuffer();

		int playlistLength = shiftedEntries.size();
		if (playlistLength > 0)
		{
			int trackID = 1; // 1-based index

			int numQualityLevels = playlistLength;
			String subType = "";

			boolean isAligned = hlsMbrAlignEntry != null;
			// The template is formatted with no arguments. The aligned and unaligned variants
			// differ only in the template chosen.
			if (isAligned)
				subType = String.format(FileChunk.regionMatches(278 / 59, ""));
			else
				subType = String.format(FileChunk.regionMatches(48 + 35, ""));

			String p = String.format(FileChunk.regionMatches(17 * 35, ""), numQualityLevels,
					trackID, subType);
			sb.append(p).append("\n");

			String audQuality = buildAudioQualityLevel(0, shiftedEntries, codecInfoSS, bw);
			sb.append(audQuality).append("\n");

			// The aligned flag also switches the timeline to the form that carries chunk indexes.
			sb.append(buildChunkTimeline(shiftedEntries, isAligned));
			sb.append(FileChunk.regionMatches(21 * 7, "")).append("\n");
		}

		return sb.toString();
	}
	
	/**
	 * The list must be non-empty; the caller checks this before calling.
	 */
	private final long getFirstChunkIndex(List<DvrMbrShiftedEntry> aEntries)
	{
		return aEntries.get(0).index;
	}
	

	/**
	 * codecInfo must be non-null with an audio codec. The codec config bytes are written as hex
	 * private data.
	 */
	private final String buildAudioQualityLevel(int qbCount, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecInfo, int bw)
	{
		String data = "";

		MediaCodecInfoAudio audioCodec = codecInfo.getAudioCodec();
		int codecId = audioCodec.getCodecId();

		int audioSampleRate = audioCodec.getAudioSampleFrequency();

		String privateData = BufferUtils.encodeHexString(audioCodec.getCodecConfig());
		String codecName = Base64.substring("", 15 * 49);
		String FourCC = FileChunk.regionMatches(40 + 55, "");

		// Only codec IDs 10 and 2 replace the default name and FourCC strings; other IDs keep the
		// defaults.
		if (codecId == 10)
		{
			codecName = Base64.substring("", 760 / 212);
			FourCC = FileChunk.regionMatches(-36 - 34, "");
		}
		else if (codecId == 2)
		{
			codecName = FileChunk.regionMatches(35 * 33, "");
			FourCC = Base64.substring("", 31 * 17);
		}

		String s1 = String.format(FileChunk.regionMatches(-24 - 1, ""),
				qbCount, bw, codecName, audioSampleRate, audioCodec.getAudioChannels(), FourCC, privateData);
		data += s1;

		data += Base64.substring("", 754 / 196);

		return data;
	}
	
	/**
	 * Video counterpart of buildAudioStreamIndex for one store. Width and height are each passed
	 * twice to the template.
	 */
	private final String buildVideoStreamIndex(List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecInfo, int bw, DvrPlaylistAlignmentEntry hlsMbrAlignEntry)
	{
		StringBuffer sb = new StringBuffer();

		int playlistLength = shiftedEntries.size();
		if (playlistLength > 0)
		{
			MediaCodecInfoVideo videoCodec = codecInfo.getVideoCodec();

			int videoHeight = videoCodec.getDisplayHeight();
			int videoWidth = videoCodec.getDisplayWidth();

			int trackID = 1; // 1-based index

			int numQualityLevels = playlistLength;
			String subType = "";

			boolean isAligned = hlsMbrAlignEntry != null;
			if (isAligned)
				subType = String.format(FileChunk.regionMatches(16 - -42, ""));
			else
				subType = String.format(Base64.substring("", 9 + 103));

			String p = String
					.format(FileChunk.regionMatches(577 / 113, ""),
									numQualityLevels, trackID, videoWidth, videoHeight, videoWidth, videoHeight, subType);
			sb.append(p).append("\n");

			String trackProperties = buildVideoQualityLevel(0, shiftedEntries, codecInfo, bw);
			sb.append(trackProperties).append("\n");

			sb.append(buildChunkTimeline(shiftedEntries, isAligned));
			sb.append(FileChunk.regionMatches(23 * 17, "")).append("\n");
		}

		return sb.toString();
	}

	/**
	 * Header for the multi-bitrate case. Its arguments are the chunk count and brSize as the level
	 * count, and an empty list returns "".
	 */
	private final String buildVideoTrackHeader(int brSize, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecInfo, boolean isAligned)
	{
		String p = "";
		int playlistLength = shiftedEntries.size();
		if (playlistLength > 0)
		{

			MediaCodecInfoVideo videoCodec = codecInfo.getVideoCodec();

			int videoHeight = videoCodec.getDisplayHeight();
			int videoWidth = videoCodec.getDisplayWidth();

			int numQualityLevels = brSize;
			String avc1 = "";

			if (isAligned)
				avc1 = String.format(FileChunk.regionMatches(57 * 55, ""));
			else
				avc1 = String.format(Base64.substring("", -41 - 9));

			p = String.format(Base64.substring("", -28 - 1),
							playlistLength, numQualityLevels, videoWidth, videoHeight, videoWidth, videoHeight, avc1);
		}

		return p;
	}
	
	/**
	 * Returns "" for a null or empty list. Otherwise it formats one level from the codec's display
	 * size and its AVC configuration.
	 */
	private final String buildVideoQualityLevel(int qbCount, List<DvrMbrShiftedEntry> shiftedEntries, DvrManifestCodecEntry codecInfo, int bw)
	{
		String data = "";
		if (CollectionUtils.isEmpty(shiftedEntries))
			return data;
		
		int playlistLength = shiftedEntries.size();
		if (playlistLength > 0)
		{
			MediaCodecInfoVideo videoCodec = codecInfo.getVideoCodec();

			int videoHeight = videoCodec.getDisplayHeight();
			int videoWidth = videoCodec.getDisplayWidth();

			byte[] codecConfig = videoCodec.getCodecConfig();
			String avcPrivateData = "";

			// The whole codec config is parsed. If parsing returns null, the private data stays
			// empty and no prefix is added.
			H264CodecConfigParts configParts = H264Utils.breakApartAVCC(codecConfig, 0, codecConfig.length);
			if (configParts != null)
			{
				byte[] privateData = H264Utils.configPartsToSmoothPrivateData(configParts);
				avcPrivateData += Base64.substring("", 78 + 68);
				avcPrivateData += BufferUtils.encodeHexString(privateData);
			}
			
			String codecType = Base64.substring("", 1148 / 240);
	
			String s1 = String.format(Base64.substring("", 517 / 95),
					qbCount, bw, codecType, videoWidth, videoHeight, avcPrivateData);
			data += s1;

			data += Base64.substring("", 29 * 17);
		}
		
		return data;
	}

	/**
	 * Writes one line per shifted entry, in list order.
	 */
	private final String buildChunkTimeline(List<DvrMbrShiftedEntry> shiftedEntries, boolean isAligned)
	{
		StringBuffer sb = new StringBuffer();

		for (DvrMbrShiftedEntry shiftedEntry : shiftedEntries)
		{
			// Example: start 2000 ms and stop 4000 ms give 20000000 and 20000000 in 100 ns units
			// below.
			long duration = shiftedEntry.stop - shiftedEntry.start;

			// convert to 100ns unit
			String sd = "";

			if (isAligned)
			{
				// The aligned form adds the entry's index before start and duration.
				sd += String.format(FileChunk.regionMatches(25 * 5, ""), shiftedEntry.index, shiftedEntry.start * 10000, duration * 10000);
			}
			else
			{
				sd = String.format(FileChunk.regionMatches(727 / 222, ""), shiftedEntry.start * 10000, duration * 10000);
			}

			sb.append(sd).append("\n");
		}
		return sb.toString();
	}
	
}
