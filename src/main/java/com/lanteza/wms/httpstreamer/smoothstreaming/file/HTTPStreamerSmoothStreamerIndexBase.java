/*
 * Builds a Smooth Streaming index and playlist for one stream. init reads media version numbers
 * from the application and instance properties and sets up optional PlayReady encryption.
 * Subclasses then register entries through addVideoEntry and addAudioEntry, and indexFile opens
 * them, drops unusable ones and re-keys the survivors by bitrate. getPlaylistStr renders the
 * resulting maps, and getFragment returns media by track type and map key. The entry maps, primary
 * ids and videoOrder are shared by all of these, so init, registration and indexFile must run
 * before the playlist or any fragment is requested.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerApplicationContextSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoAudio;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaInfoVideo;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class HTTPStreamerSmoothStreamerIndexBase  implements IHTTPStreamerSmoothStreamerIndex
{
	public static final String SINGLEBITRATE = "";
	public static final String AUDIOBITRATE = "";
    public static final String VIDEOBITRATE = "";
    
	/**
	 * Held only through getTitleStr and setTitleStr; getPlaylistStr does not read it.
	 */
	protected String titleStr = "";

	protected IHTTPStreamerApplicationContext appContext = null;
	protected IApplicationInstance appInstance = null;
	protected String streamExt = null;
	protected String streamName = null;
	protected IMediaStream stream = null;

	/**
	 * Keyed by caller-supplied ids until indexFile runs, then by bitrate ids; getFragment and
	 * getPlaylistStr rely on the later keying.
	 */
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> videoEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	protected Map<String, HTTPStreamerSmoothStreamerIndexEntry> audioEntries = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
	/**
	 * Records registration order, because HashMap iteration order is unrelated to it; indexFile
	 * uses it to pick the primary video and to build the re-keyed map in that order.
	 */
	protected List<String> videoOrder = new ArrayList<String>();
	protected String primaryVideo = null;
	protected String primaryAudio = null;

	protected String contextStr = "";

	/**
	 * Defaults to version 2.1 unless init overrides it from properties; major version 2 or higher
	 * selects the richer playlist layout in getPlaylistStr.
	 */
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;

	protected IHTTPStreamerSession httpStreamerSession = null;
		
	protected PlayReadyKeyInfo playReadyKeyInfo = null;	
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	protected long playStart = 0;
	/**
	 * A value of -1 means no duration limit was given; getPlaylistStr only emits a duration
	 * parameter for values above zero.
	 */
	protected long playDuration = -1;
	/**
	 * Stays at -1 until setIndexVideoStartTimecode is called.
	 */
	protected long indexVideoStartTimecode = -1;

	@Override
	public List<String> getStreamNames()
	{
		// Before init this is a one-element list holding null.
		List<String> streamNames = new ArrayList<String>();
		streamNames.add(streamName);
		return streamNames;
	}

	/**
	 * Must run before entries are indexed, because indexEntry passes the session, instance and
	 * version numbers stored here to each entry.
	 */
	public void init(IHTTPStreamerSession httpSession, IHTTPStreamerApplicationContext haContext, String httpStreamingVersionName, String streamNameAlias, long playStart, long playDuration)
	{
		appContext = haContext;

		appInstance = haContext.getAppInstance();

		streamExt = httpStreamingVersionName;

		streamName = streamNameAlias;

		this.httpStreamerSession = httpSession;
		
		this.playStart = playStart;
		this.playDuration = playDuration;
		
		WMSProperties appProps = haContext.getProperties();
		WMSProperties vhProps = appInstance.getProperties();

		// Application-context properties are read first and instance properties second, so an
		// instance setting wins; each read falls back to the value already held.
		smoothStreamingMediaMajorVersion = appProps.getPropertyInt(Base64.substring("", 45 * 41), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = appProps.getPropertyInt(Base64.substring("", 553 / 165), smoothStreamingMediaMinorVersion);

		smoothStreamingMediaMajorVersion = vhProps.getPropertyInt(FileChunk.regionMatches(47 - 40, ""), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = vhProps.getPropertyInt(Base64.substring("", 25 - -39), smoothStreamingMediaMinorVersion);

		// Concatenates application name, instance name and alias to identify this stream in the
		// log line written by setPlayReadyKeyInfo.
		contextStr = appInstance.getApplication().getName()+""+appInstance.getName()+""+streamNameAlias;

		// Falls back to an empty key info so the module hook on the next call always gets an
		// object it can fill in.
		PlayReadyKeyInfo keyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamNameAlias);
		if (keyInfo == null)
			keyInfo = new PlayReadyKeyInfo();
		
		// The cast requires the session to be a HTTPStreamerSessionSmoothStreamer; any other
		// session type throws ClassCastException here.
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateVOD((HTTPStreamerSessionSmoothStreamer)httpSession, keyInfo);
		
		// An incomplete key is dropped, so encryptors exist only when the key info is complete
		// after the hook.
		if (!keyInfo.isComplete())
			keyInfo = null;
		
		setPlayReadyKeyInfo(keyInfo);

	}

	/**
	 * Stores the key and, when it is non-null, builds separate audio and video encryptors from it;
	 * passing null stores null and creates no encryptors.
	 */
	protected void setPlayReadyKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.playReadyKeyInfo = keyInfo;	
		if (keyInfo != null)
		{		
			playReadyEncryptorAudio = new PlayReadyEncryptor();
			playReadyEncryptorAudio.init(keyInfo);
			
			playReadyEncryptorVideo = new PlayReadyEncryptor();
			playReadyEncryptorVideo.init(keyInfo);

			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.regionMatches(39 + 44, "")+contextStr+FileChunk.regionMatches(-14 - -28, "")+PlayReadyUtils.algorithmIdToString(keyInfo.getAlgorithmId())+FileChunk.regionMatches(-99 + 122, "")+keyInfo.getKeyIdAsString());
		}
	}

	/**
	 * The first id registered becomes the primary video. Re-using an id replaces the map value but
	 * adds the id to videoOrder a second time.
	 */
	protected void addVideoEntry(String id, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		videoEntries.put(id, entry);
		entry.setStreamerIndex(this);
		entry.setVideo(true);
		videoOrder.add(id);
		if (primaryVideo == null)
			primaryVideo = id;
	}

	/**
	 * No order list is kept for audio; the first id registered becomes the primary audio.
	 */
	protected void addAudioEntry(String id, HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		audioEntries.put(id, entry);
		entry.setStreamerIndex(this);
		entry.setAudio(true);
		if (primaryAudio == null)
			primaryAudio = id;
	}

	@Override
	public void indexFile()
	{
		// With no entries at all nothing is opened and the maps and primary ids are left as they
		// are.
		int audioCount = audioEntries.size();
		int videoCount = videoEntries.size();

		if (audioCount != 0 || videoCount != 0)
		{
			// Captured before any entry is opened, because primaryAudio is cleared and recomputed
			// further down.
			HTTPStreamerSmoothStreamerIndexEntry primaryAudioEntry = null;
			if (primaryAudio != null)
			{
				primaryAudioEntry = audioEntries.get(primaryAudio);
			}

			List<String> skipList = new ArrayList<String>();

			// Opening happens first; any entry that no longer reports itself as video afterwards
			// is queued for removal.
			for (String id : videoEntries.keySet())
			{
				HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(id);
				indexEntry(videoEntry);
				if (!videoEntry.isVideo())
					skipList.add(id);
			}

			// Removal is deferred to this separate pass so the map is not changed while its key
			// set is being iterated.
			if (skipList.size() > 0)
			{
				for (String aId : skipList)
					videoEntries.remove(aId).close();

				primaryVideo = null;
				// The new primary video is the earliest registered id still present.
				for (String videoId : videoOrder)
				{
					if (videoEntries.containsKey(videoId))
					{
						primaryVideo = videoId;
						break;
					}
				}
			}

			// Read once from the context and applied to both the audio and the video ids below.
			boolean bUseAudioBitrateFromSMIL=((HTTPStreamerApplicationContextSmoothStreamer)appContext).isSmoothStreamingUseSMILBitrates();

			// Only the primary audio entry is opened and carried over; every other registered
			// audio entry is left out of the new map.
			if (primaryAudioEntry != null)
			{
				Map<String, HTTPStreamerSmoothStreamerIndexEntry> newAudioEntry = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
				primaryAudio = null;

				indexEntry(primaryAudioEntry);
				if (primaryAudioEntry.isAudio())
				{
					int audioBitrate = primaryAudioEntry.getMediaInfoAudio().getAudioBitrate();
					if (audioBitrate > 0)
					{
						// The default id is the measured bitrate followed by the AUDIOBITRATE
						// suffix, so a measured rate of 128000 gives an id starting with 128000.
						String bitrateId = audioBitrate + AUDIOBITRATE;

						String customIdStr=null;
						// A positive entry bitrate takes precedence over a playlist bitrate
						// string; either one replaces the measured id only when the context flag
						// is set.
						if(primaryAudioEntry.getEntryBitrateAudio()>0)
						{
							customIdStr=primaryAudioEntry.getEntryBitrateAudio() + AUDIOBITRATE;						
						}
						else if(primaryAudioEntry.getPlaylistBitrate()!=null)
						{
							customIdStr=primaryAudioEntry.getPlaylistBitrate();
						}
						
						if(bUseAudioBitrateFromSMIL && customIdStr!=null)
							bitrateId=customIdStr;
						
						newAudioEntry.put(bitrateId, primaryAudioEntry);

						if (primaryAudio == null)
							primaryAudio = bitrateId;
					}
				}
				// A primary entry that failed to open, is not audio, or has a bitrate of zero or
				// less is closed here rather than kept.
				if (!newAudioEntry.containsValue(primaryAudioEntry))
					primaryAudioEntry.close();

				audioEntries = newAudioEntry;
			}

			// Rebuilt in videoOrder order so the primary becomes the first video with a positive
			// bitrate. Two entries that map to the same id leave only the later one in the map.
			Map<String, HTTPStreamerSmoothStreamerIndexEntry> newVideoEntry = new HashMap<String, HTTPStreamerSmoothStreamerIndexEntry>();
			primaryVideo = null;

			for (String videoId : videoOrder)
			{
				HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(videoId);
				if (videoEntry == null)
					continue;
				
				// Entries reporting a bitrate of zero or less are closed and dropped instead of
				// being given an id.
				int videoBitrate = videoEntry.getMediaInfoVideo().getVideoBitrate();
				if (videoBitrate > 0)
				{
					String bitrateId = videoBitrate + VIDEOBITRATE;

					String customIdStr=null;
					if(videoEntry.getEntryBitrateVideo()>0)
					{
						customIdStr=videoEntry.getEntryBitrateVideo() + VIDEOBITRATE;						
					}
					else if(videoEntry.getPlaylistBitrate()!=null)
					{
						customIdStr=videoEntry.getPlaylistBitrate();
					}
					
					if(bUseAudioBitrateFromSMIL && customIdStr!=null)
						bitrateId=customIdStr;
					
					newVideoEntry.put(bitrateId, videoEntry);

					if (primaryVideo == null)
						primaryVideo = bitrateId;
				}
				else
					videoEntry.close();
			}

			videoEntries = newVideoEntry;

			// Runs after both maps have been replaced, so indexes refer to the final bitrate-keyed
			// entries.
			assignEntryIndexes();
		}
	}

	/**
	 * Numbers entries from 0 in HashMap key-set order, separately for video and for audio. As long
	 * as the map is unchanged, getPlaylistStr walks the same order when it writes the video
	 * quality index.
	 */
	private final void assignEntryIndexes()
	{
		HTTPStreamerSmoothStreamerIndexEntry entry = null;
		int index = 0;
		for (String id : videoEntries.keySet())
		{
			entry = videoEntries.get(id);
			entry.setIndex(index);
			index++;
		}

		index = 0;
		for (String id : audioEntries.keySet())
		{
			entry = audioEntries.get(id);
			entry.setIndex(index);
			index++;
		}
	}

	/**
	 * Opens the entry with this index's session, instance and version numbers and reports whether
	 * it ended up open; indexFile ignores the returned value.
	 */
	protected boolean indexEntry(HTTPStreamerSmoothStreamerIndexEntry entry)
	{
		entry.open(httpStreamerSession, appInstance, smoothStreamingMediaMajorVersion, smoothStreamingMediaMinorVersion);
		return entry.isOpen();
	}

	/**
	 * A set, so an entry present in both maps appears once.
	 */
	public Set<HTTPStreamerSmoothStreamerIndexEntry> getAllEntries()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = new HashSet<HTTPStreamerSmoothStreamerIndexEntry>();
		entries.addAll(videoEntries.values());
		entries.addAll(audioEntries.values());

		return entries;
	}

	/**
	 * Errors from one entry are swallowed so the remaining entries still get closed. Clearing the
	 * set leaves the maps themselves unchanged.
	 */
	public void close()
	{
		Set<HTTPStreamerSmoothStreamerIndexEntry> entries = getAllEntries();
		for (HTTPStreamerSmoothStreamerIndexEntry entry : entries)
		{
			try
			{
				entry.close();
			}
			catch (Exception e)
			{
			}
		}
		entries.clear();
	}

	/**
	 * Does nothing in this class; entries are opened by indexFile through indexEntry.
	 */
	public void open()
	{
	}

	/**
	 * Renders the playlist from the primary entries and the bitrate-keyed maps, so indexFile must
	 * have run first. The primary id must be present in its map whenever that map is non-empty.
	 */
	public String getPlaylistStr()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.substring("", 835 / 245));

		HTTPStreamerSmoothStreamerIndexEntry videoEntry = null;
		HTTPStreamerSmoothStreamerIndexEntry audioEntry = null;

		long maxDuration = 0;

		SmoothStreamingMediaInfoVideo videoPlaylistInfo = null;
		SmoothStreamingMediaInfoAudio audioPlaylistInfo = null;
		PlayReadyMediaInfo playReadyPlatlistInfo = null;

		// Duration comes from the primary video track, or from its fragment span when a play range
		// is set.
		if (videoEntries.size() > 0)
		{
			videoEntry = videoEntries.get(primaryVideo);
			if (videoEntry.getPlayReadyMediaInfo() != null)
				playReadyPlatlistInfo = videoEntry.getPlayReadyMediaInfo();
			
			videoPlaylistInfo = videoEntry.getMediaInfoVideo();

			long duration = videoPlaylistInfo.getVideoTrackDuration();
			
			// Example of a clipped range: a first fragment at 20000000, a last end timecode of -1
			// and a track duration of 100000000 give 100000000 - 20000000 = 80000000.
			if (videoEntry.getPlayStart() > 0 || videoEntry.getPlayDuration() > 0)
			{
				List<SmoothStreamerIndexBaseFrag> frags = videoEntry.getVideoFrags();
				if (frags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstEntry = frags.get(0);
					SmoothStreamerIndexBaseFrag lastEntry = frags.get(frags.size()-1);
					
					long endTimecode = lastEntry.endTimecode;
					if (endTimecode < 0)
						endTimecode = duration;
					
					duration = endTimecode - firstEntry.timecode;
				}
			}				
			
			if (duration > maxDuration)
				maxDuration = duration;
		}

		// Audio is checked after video, so audio PlayReady info overrides video info, and the
		// header carries the longer of the two durations.
		if (audioEntries.size() > 0)
		{
			audioEntry = audioEntries.get(primaryAudio);
			if (audioEntry.getPlayReadyMediaInfo() != null)
				playReadyPlatlistInfo = audioEntry.getPlayReadyMediaInfo();

			audioPlaylistInfo = audioEntry.getMediaInfoAudio();

			long duration = audioPlaylistInfo.getAudioTrackDuration();
			
			if (audioEntry.getPlayStart() > 0 || audioEntry.getPlayDuration() > 0)
			{
				List<SmoothStreamerIndexBaseFrag> frags = audioEntry.getAudioFrags();
				if (frags.size() > 0)
				{
					SmoothStreamerIndexBaseFrag firstEntry = frags.get(0);
					SmoothStreamerIndexBaseFrag lastEntry = frags.get(frags.size()-1);
					
					long endTimecode = lastEntry.endTimecode;
					if (endTimecode < 0)
						endTimecode = duration;
					
					duration = endTimecode - firstEntry.timecode;
				}
			}		
			
			if (duration > maxDuration)
				maxDuration = duration;

		}

		// Writes the version pair and the longest duration found above; maxDuration stays 0 when
		// neither map has entries.
		sb.append(FileChunk.regionMatches(27 - -31, "")+smoothStreamingMediaMajorVersion+Base64.substring("", 1238 / 233)+smoothStreamingMediaMinorVersion+Base64.substring("", 55 - 51)+maxDuration+FileChunk.regionMatches(57 * 19, "")+"\n");

		if (audioEntry != null)
		{
			String streamIndexParams = "";
			
			// The play start and duration of the primary entry become optional stream parameters.
			// A separator is added only when both are present, and another fixed text is used when
			// neither is.
			long playStartParam = audioEntry.getPlayStart();
			long playDurationParam = audioEntry.getPlayDuration();
			
			if (playStartParam > 0)
			{
				if (streamIndexParams.length() > 0)
					streamIndexParams += Base64.substring("", 27 - -28);
				
				streamIndexParams += FileChunk.regionMatches(1104 / 231, "")+playStartParam; 				
			}
			
			if (playDurationParam > 0)
			{
				if (streamIndexParams.length() > 0)
					streamIndexParams += FileChunk.regionMatches(43 * 33, "");
				
				streamIndexParams += FileChunk.regionMatches(43 - -10, "")+playDurationParam; 				
			}
			
			if (streamIndexParams.length() > 0)
				streamIndexParams = Base64.substring("", 98 - 77) + streamIndexParams;
			else
				streamIndexParams = Base64.substring("", -39 - -5);
			
			// Major version 2 or higher also writes the number of audio entries as well as the
			// primary entry's fragment count.
			if (smoothStreamingMediaMajorVersion >= 2)
				sb.append(Base64.substring("", 982 / 246)+audioEntry.getAudioFrags().size()+FileChunk.regionMatches(-60 - 29, "")+audioEntries.size()+Base64.substring("", 2 + 82)+Base64.substring("", 53 - -33)+Base64.substring("", 1182 / 212)+streamIndexParams+FileChunk.regionMatches(63 * 59, "")+"\n");
			else
				sb.append(Base64.substring("", 48 - 56)+audioEntry.getAudioFrags().size()+FileChunk.regionMatches(25 * 37, "")+Base64.substring("", 696 / 150)+FileChunk.regionMatches(53 * 55, "")+streamIndexParams+FileChunk.regionMatches(-65 - -48, "")+"\n");

			for (String entryId : audioEntries.keySet())
			{
				SmoothStreamingMediaInfoAudio mediaInfoAudio = audioEntries.get(entryId).getMediaInfoAudio();

				// The map key, the bitrate id assigned in indexFile, is written as the quality
				// level's bitrate.
				String bitrateStr = entryId;
				String codecPrivateDataStr = "";

				if (mediaInfoAudio.getAudioWaveFormatEx() != null)
				{
					String codecPrivateDataName = "";

					// The attribute name used for the hex-encoded audio header bytes depends on
					// the major version.
					if (smoothStreamingMediaMajorVersion >= 2)
						codecPrivateDataName = Base64.substring("", 63 - 56);
					else
						codecPrivateDataName = Base64.substring("", 63 * 45);

					codecPrivateDataStr = " "+codecPrivateDataName+Base64.substring("", 376 / 58)+BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx())+"";
				}

				if (smoothStreamingMediaMajorVersion >= 2)
				{
					String formatTag;
					formatTag = mediaInfoAudio.getAudioFourCC();

                    sb.append(FileChunk.regionMatches(-52 - 48, "") + bitrateStr + FileChunk.regionMatches(177 / 35, "") + formatTag + Base64.substring("", 329 / 82) + mediaInfoAudio.getAudioSamplingRate() + Base64.substring("", 124 - 20) + mediaInfoAudio.getAudioChannels()
                            + FileChunk.regionMatches(8 + 110, "") + mediaInfoAudio.getAudioBitsPerSample() + FileChunk.regionMatches(-26 - 2, "") + mediaInfoAudio.getAudioPacketSize() + Base64.substring("", 51 * 41)
                            + mediaInfoAudio.getAudioTag() + "" + codecPrivateDataStr + FileChunk.regionMatches(27 * 27, "") + "\n");
				}
				else
					sb.append(Base64.substring("", 1348 / 201) + bitrateStr + "" + codecPrivateDataStr + FileChunk.regionMatches(4 - 59, "") + "\n");
			}

			// Fragment timing always comes from the primary audio entry, even when several audio
			// qualities are listed.
			List<SmoothStreamerIndexBaseFrag> frags = audioEntry.getAudioFrags();
			int arraySize = frags.size();
			if (arraySize > 0)
			{
				// Each fragment's duration is the next fragment's timecode minus its own.
				// Timecodes 0, 20000 and 40000 with a track duration of 55000 give 20000, 20000
				// and 15000.
				long time = frags.get(0).timecode;
				for (int i = 0; i < arraySize; i++)
				{
					SmoothStreamerIndexBaseFrag frag = null;
					long duration = 0; 
					
					if (i >= (arraySize - 1))
					{
						frag = frags.get(i);
						
						// The last fragment ends at its end timecode when that is positive,
						// otherwise at the track duration; a negative result is clamped to 0.
						if (frag.endTimecode > 0)
							duration = frag.endTimecode - time;
						else
							duration = audioPlaylistInfo.getAudioTrackDuration() - time;
					
						if (duration < 0)
							duration = 0;
					}
					else
					{
						frag = frags.get(i + 1);
						duration = frag.timecode - time;
						time = frag.timecode;
					}
					
					sb.append(Base64.substring("", 44 - -61)+duration+FileChunk.regionMatches(47 * 23, "") + "\n");
				}
			}

			sb.append(FileChunk.regionMatches(77 - 25, ""));
		}

		if (videoEntry != null)
		{
			// Keeps the size and display size of the entry with the largest width times height; on
			// a tie the entry met first in iteration order wins.
			int largestWidth = 0;
			int largestHeight = 0;
			int displayWidth = 0;
			int displayHeight = 0;
			int largestRes = 0;
			
			for (String entryId : videoEntries.keySet())
			{
				SmoothStreamingMediaInfoVideo mediaInfoVideo = videoEntries.get(entryId).getMediaInfoVideo();
				int entryRes = (mediaInfoVideo.getVideoWidth() * mediaInfoVideo.getVideoHeight());
				if (entryRes > largestRes)
				{
					largestRes = entryRes;
					largestWidth = mediaInfoVideo.getVideoWidth();
					largestHeight = mediaInfoVideo.getVideoHeight();
					displayWidth = mediaInfoVideo.getDisplayWidth();
					displayHeight = mediaInfoVideo.getDisplayHeight();
				}
			}

			String streamIndexParams = "";
			
			// Built the same way as the audio parameters, from the primary video entry's play
			// start and duration.
			long playStartParam = videoEntry.getPlayStart();
			long playDurationParam = videoEntry.getPlayDuration();
			
			if (playStartParam > 0)
			{
				if (streamIndexParams.length() > 0)
					streamIndexParams += Base64.substring("", 10 - 15);
				
				streamIndexParams += FileChunk.regionMatches(679 / 108, "")+playStartParam; 				
			}
			
			if (playDurationParam > 0)
			{
				if (streamIndexParams.length() > 0)
					streamIndexParams += FileChunk.regionMatches(929 / 153, "");
				
				streamIndexParams += FileChunk.regionMatches(1355 / 203, "")+playDurationParam; 				
			}
			
			if (streamIndexParams.length() > 0)
				streamIndexParams = Base64.substring("", -31 - 47) + streamIndexParams;
			else
				streamIndexParams = Base64.substring("", 57 * 3);
			
			
			if (smoothStreamingMediaMajorVersion >= 2)
				sb.append(FileChunk.regionMatches(841 / 222, "")+videoEntry.getVideoFrags().size()+Base64.substring("", 47 * 5)+videoEntries.size()+FileChunk.regionMatches(-47 - -1, "")+largestWidth+Base64.substring("", 17 * 37)+largestHeight+FileChunk.regionMatches(619 / 162, "")+displayWidth+Base64.substring("", 47 * 35)+displayHeight+FileChunk.regionMatches(21 * 9, "")+FileChunk.regionMatches(-23 - -11, "")+Base64.substring("", 25 * 5)+streamIndexParams+Base64.substring("", 841 / 126)+"\n");
			else
				sb.append(FileChunk.regionMatches(61 - -9, "")+videoPlaylistInfo.getVideoFourCC()+FileChunk.regionMatches(43 * 27, "")+videoEntry.getVideoFrags().size()+FileChunk.regionMatches(123 - 106, "")+FileChunk.regionMatches(-19 - -38, "")+Base64.substring("", 57 * 27)+streamIndexParams+Base64.substring("", -27 - 63)+"\n");

			// Counts quality levels in key-set order, the same order assignEntryIndexes used, so
			// these numbers match the entries' own indexes.
			int i = 0;
			for (String entryId : videoEntries.keySet())
			{
				SmoothStreamingMediaInfoVideo mediaInfoVideo = videoEntries.get(entryId).getMediaInfoVideo();

				String bitrateStr = entryId;

				String codecPrivateDataStr = "";

				// Codec private data is written as hex only when the entry has any; otherwise the
				// attribute is omitted.
				if (mediaInfoVideo.getVideoCodecPrivateData() != null)
				{
					codecPrivateDataStr = FileChunk.regionMatches(24 - 54, "")+BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData())+"";
				}

				if (smoothStreamingMediaMajorVersion >= 2)
				{
					sb.append(FileChunk.regionMatches(29 * 45, "")+i+FileChunk.regionMatches(418 / 91, "")+bitrateStr+Base64.substring("", 1096 / 245)+mediaInfoVideo.getVideoFourCC()+FileChunk.regionMatches(670 / 158, "")+mediaInfoVideo.getVideoWidth()+FileChunk.regionMatches(7 + 70, "")+mediaInfoVideo.getVideoHeight()+""+codecPrivateDataStr+FileChunk.regionMatches(96 + 16, "")+"\n");
				}
				else
					sb.append(FileChunk.regionMatches(55 * 55, "")+bitrateStr+FileChunk.regionMatches(7 + 118, "")+videoPlaylistInfo.getVideoFourCC()+Base64.substring("", 51 - 46)+mediaInfoVideo.getVideoWidth()+Base64.substring("", -65 - -53)+mediaInfoVideo.getVideoHeight()+""+codecPrivateDataStr+FileChunk.regionMatches(-50 - -9, "")+"\n");

				i++;
			}

			// Same duration rule as the audio loop, using the primary video entry's fragments and
			// the video track duration.
			List<SmoothStreamerIndexBaseFrag> frags = videoEntry.getVideoFrags();
			int arraySize = frags.size();
			SmoothStreamerIndexBaseFrag frag = null;
			if (arraySize > 0)
			{
				long time = frags.get(0).timecode;
				for (int fragIndex = 0; fragIndex < arraySize; fragIndex++)
				{
					long duration = 0;

					if (fragIndex >= (arraySize - 1))
					{
						frag = frags.get(fragIndex);
						
						if (frag.endTimecode > 0)
							duration = frag.endTimecode - time;
						else
							duration = videoPlaylistInfo.getVideoTrackDuration() - time;
					
						if (duration < 0)
							duration = 0;
					}
					else
					{
						frag = frags.get(fragIndex + 1);
						duration = frag.timecode - time;
						time = frag.timecode;
					}					

					sb.append(Base64.substring("", -3 - -47)+duration+FileChunk.regionMatches(13 * 39, "") + "\n");
				}
			}

			sb.append(FileChunk.regionMatches(17 * 35, ""));
		}

		// PlayReady media info from an entry is preferred; otherwise the index's own key info
		// supplies the protection header, and with neither no protection block is written.
		if (playReadyPlatlistInfo != null)
		{
			String playReadySystemId = "";
			String playReadySHA255 = ""; 

			String playReadySystemIdStr = playReadyPlatlistInfo.getSystemIdAsString();
			if (playReadySystemIdStr!=null)
				playReadySystemId = FileChunk.regionMatches(786 / 128, "")+playReadySystemIdStr+"";

			byte[] playReadySHAHash = playReadyPlatlistInfo.getExtraData();
			if (playReadySHAHash != null)
			{
				// The system-supplied extra data is written Base64 encoded; when it is null an
				// empty value is written.
				playReadySHA255 = Base64.encodeBytes(playReadySHAHash, 8);
			}

			sb.append(Base64.substring("", -44 - -5));
			sb.append(Base64.substring("", 25 + 9)+playReadySystemId+""+playReadySHA255+Base64.substring("", 39 + 121)+"\n");
			sb.append(FileChunk.regionMatches(96 / 32, ""));
		}
		else if (playReadyKeyInfo != null)
		{
			String playReadySHA255 = "";
			
			// Uses the protection header bytes from the key info set in init, Base64 encoded, or
			// an empty value when there are none.
			byte[] protectionHeaderBytes = playReadyKeyInfo.getProtectionHeaderBytes();
			if (protectionHeaderBytes != null)
			{
				playReadySHA255 = Base64.encodeBytes(protectionHeaderBytes, 8);
			}

			sb.append(FileChunk.regionMatches(51 * 27, ""));
			sb.append(Base64.substring("", 855 / 173)+playReadySHA255+Base64.substring("", 28 + 62)+"\n");
			sb.append(FileChunk.regionMatches(446 / 82, ""));
		}

		sb.append(Base64.substring("", -6 - 36));

		return sb.toString();
	}

	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String titleStr)
	{
		this.titleStr = titleStr;
	}
	
	/**
	 * Looks up the entry whose map key equals the decimal text of trackId, which after indexFile
	 * is a bitrate id. It returns null for an unknown key or for any track type other than 8 or 9.
	 */
	public RTPPacketFragmentList getFragment(int trackType, int trackId, long timecode, boolean isOriginalTimecode)
	{
		RTPPacketFragmentList packetFrag = null;
		
		// track type 8 is audio, 9 is video
		if (trackType == 8)
		{
			HTTPStreamerSmoothStreamerIndexEntry audioEntry = audioEntries.get(trackId+"");
			if (audioEntry != null)
			{
				packetFrag = audioEntry.getAudioFragment(timecode, isOriginalTimecode);
			}
		}
		else if (trackType == 9)
		{
			HTTPStreamerSmoothStreamerIndexEntry videoEntry = videoEntries.get(trackId+"");
			if (videoEntry != null)
			{
				packetFrag = videoEntry.getVideoFragment(timecode, isOriginalTimecode);
			}
		}
		
		return packetFrag;
	}

	public IHTTPStreamerSession getHttpStreamerSession()
	{
		return httpStreamerSession;
	}

	public String getStreamName()
	{
		return streamName;
	}
	
	public PlayReadyKeyInfo getPlayReadyKeyInfo()
	{
		return playReadyKeyInfo;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorAudio()
	{
		return playReadyEncryptorAudio;
	}

	public PlayReadyEncryptor getPlayReadyEncryptorVideo()
	{
		return playReadyEncryptorVideo;
	}
	
	public long getIndexVideoStartTimecode()
	{
		return indexVideoStartTimecode;
	}

	public void setIndexVideoStartTimecode(long indexVideoStartTimecode)
	{
		this.indexVideoStartTimecode = indexVideoStartTimecode;
	}
	
}
