/*
 * Turns stored DVR recordings into Cupertino output: text playlists built from manifest entries,
 * and media chunks built by packetizing stored audio and video into TS, MP3 or AAC blocks. On the
 * playlist path, the public getAbsolutePlaylist and getMultibitrateAbsolutePlaylist convert the
 * request into the store's time scale and fetch manifest entries. They then hand off to the
 * list-based getAbsolutePlaylist, which shifts the entries and writes header lines and one entry
 * per chunk through buildChunkEntries. On the chunk path, convertDvrChunks parses stored chunks
 * into AMF packets, sorts them by timecode and groups audio. It feeds them through addPacketHolder
 * and queueTSHolder, which hold one block back so the encryptor can tell which block is last. The
 * packetizer, encryptor and pending block are instance state that every conversion reads and
 * rewrites.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoEncryptor;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoPacketHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSHolder;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoTSPacketizer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterCupertino extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterCupertino> logClass = DvrPlayerAdapterCupertino.class;
	private static final Object logPrefix = Base64.substring("", 19 + 66);
	
    /**
     * Shared by all conversions on this instance; addPacketHolder feeds video codec config packets
     * to it before video packets are packetized, and getChunkHeader asks it for the chunk header.
     */
    private CupertinoTSPacketizer packetizer = new CupertinoTSPacketizer();
    /**
     * Replaced at the start of each convertDvrChunks call; null means queueTSHolder writes blocks
     * unencrypted.
     */
    private CupertinoEncryptor encryptor = null;
    /**
     * One-block look-ahead buffer for queueTSHolder; after the final flush in convertDvrChunks it
     * is null again.
     */
    private CupertinoTSHolder pendingHolder = null;
    
    /**
     * Entry point for a single-rendition playlist; returns null for a null request, when no
     * manifest entries match, or when any exception is thrown, and otherwise returns the output of
     * the list-based overload.
     */
    public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, boolean renditionList, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
    {
        if (isDebug(appContext))
        	WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 801 / 214), logPrefix, streamStore.getContextStr(), playlistRequest));
    	
        if (streamStore == null)
        {
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 1095 / 228), logPrefix, streamStore));
            return null;
        }
        if (playlistRequest == null)
            return null;
        
        // Request times are mapped through the manifest's time map so that entry lookup and the
        // playlist start used later for codec lookup are both in DVR time scale.
        DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), playlistRequest);
        
        try
        {
            // This passes true as the last getEntries argument, where the multibitrate path passes
            // false.
            List<DvrManifestEntry> dvrEntries = this.getEntries(streamStore, dvrPlaylistRequest, true);
            if (dvrEntries == null || dvrEntries.isEmpty())
                return null;
            
            return this.getAbsolutePlaylist(appContext, streamStore, renditionList, dvrEntries, dvrPlaylistRequest, playlistAlignment);
        }
        catch (Exception ex)
        {
        	// Exceptions are logged and swallowed, so callers see the same null as for an empty
        	// result.
        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 3 * 51), logPrefix, streamStore.getContextStr()), ex);
        	ex.printStackTrace();
        }
        return null;
    }

    /**
     * Multibitrate variant; it differs from getAbsolutePlaylist only in which getEntries call it
     * makes and in passing false as the final flag.
     */
    public byte[] getMultibitrateAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, boolean renditionList, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
    {
        if (isDebug(appContext))
        	WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.regionMatches(2 - 14, ""), logPrefix, streamStore.getContextStr(), playlistRequest));
        
        if (streamStore == null)
        {
        	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.regionMatches(684 / 162, ""), logPrefix, streamStore));
           return null;
        }

        DvrPlaylistRequest dvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(streamStore.getManifest().getTimeMap(), playlistRequest);

        try
        {
        	// Rendition lists use the getEntries overload with a leading 8; other lists use the
        	// same lookup as the single-rendition path.
        	if (renditionList)
        	{
                List<DvrManifestEntry> dvrEntries = this.getEntries(8, streamStore, dvrPlaylistRequest, false);
                if (dvrEntries == null || dvrEntries.isEmpty())
                    return null;
                
                return this.getAbsolutePlaylist(appContext, streamStore, renditionList, dvrEntries, dvrPlaylistRequest, playlistAlignment);
        	}

            List<DvrManifestEntry> dvrEntries = this.getEntries(streamStore, dvrPlaylistRequest, false);
            if (dvrEntries == null || dvrEntries.isEmpty())
                return null;
            
            return this.getAbsolutePlaylist(appContext, streamStore, renditionList, dvrEntries, dvrPlaylistRequest, playlistAlignment);
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.regionMatches(579 / 98, ""), logPrefix, streamStore.getContextStr()), ex);
        	ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds the playlist text from already-fetched entries; returns null for empty entries, a
     * null request, an empty shifted list, or any exception, so a caller never receives a partial
     * playlist.
     */
    public byte[] getAbsolutePlaylist(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, boolean renditionList, List<DvrManifestEntry> entries, DvrPlaylistRequest playlistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
    {
        try
        {
            if (entries == null || entries.isEmpty())
            {
            	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", -62 - 13), logPrefix));
                return null;
            }

            if (playlistRequest == null)
                return null;

            DvrPlaylistAlignmentEntry playlistAlignmentEntry = null;
            // A playlist counts as live only when both the request and the store say so; with a
            // null store the request flag alone decides, and a non-live result gets one extra
            // fixed line after the media sequence.
            boolean requestedLive = playlistRequest.isLiveRequest();
            if (streamStore != null)
            {
            	requestedLive = requestedLive && streamStore.isLive();
            	// The alignment entry is looked up by stream name and used both when shifting
            	// entries and when building chunk entries, so aligned renditions share index and
            	// time shifts.
            	if (playlistAlignment != null)
            		playlistAlignmentEntry = playlistAlignment.get(streamStore.getStreamName());
            }

            // Shifted entries carry an index plus start and stop in milliseconds; the playlist is
            // built only from these, never from the raw entries.
            List<DvrMbrShiftedEntry> dvrShiftedEntries = this.dvrEntriesToShiftedEntries(appContext, streamStore, entries, playlistRequest, playlistAlignmentEntry);
            if (CollectionUtils.isEmpty(dvrShiftedEntries))
            	return null;
            
            
            // write pure playlist
            int mediaSequence = 0;
            // The media sequence is the shifted index of the first entry, truncated to int; it
            // stays 0 if that first element is null.
            DvrMbrShiftedEntry dvrMbrShiftedEntry = dvrShiftedEntries.get(0);
            if (dvrMbrShiftedEntry != null)
            	mediaSequence = (int)dvrMbrShiftedEntry.index;
            
            // Target duration is derived from the longest shifted entry, so it always covers every
            // segment listed below it.
            int targetDuration = computeMaxDurationSeconds(dvrShiftedEntries);

            // Version 2 is used unless the context is the Cupertino streamer context, whose
            // configured value wins; a value of 0 or less suppresses the version line.
            int extXVersion = 2;
            if (appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
            	extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
            
            StringBuffer chunkList = new StringBuffer();
            chunkList.append(Base64.substring("", 918 / 230));
            if (extXVersion > 0)
        		chunkList.append(Base64.substring("", 51 * 53).replace("", extXVersion + "") + "\n");
            chunkList.append(Base64.substring("", 63 - 10));
            chunkList.append(Base64.substring("", 939 / 191) + targetDuration + "\n");
                        
            chunkList.append(FileChunk.regionMatches(1128 / 221, "") + mediaSequence + "\n");
            if (!requestedLive)
            	chunkList.append(FileChunk.regionMatches(702 / 176, ""));

            // Default URI prefix for non-rendition lists; rendition lists use the audio prefix
            // chosen below instead.
            String chunkPrefix = Base64.substring("", 802 / 192);
            if (renditionList)
            {
            	// The audio prefix is switched to a second one only when the codec entry at the
            	// playlist start has audio codec id 2, the id that extractAudioInfoFromPacket
            	// handles as MP3.
            	String audioPrefix = FileChunk.regionMatches(596 / 129, "");
            	DvrManifestCodecEntry codecEntry = streamStore.getManifest().getCodecEntryForTime(playlistRequest.getPlaylistStart());
            	if (codecEntry != null && codecEntry instanceof DvrManifestCodecEntry)
            	{
            		DvrManifestCodecEntry mbrManifestCodecEntry = (DvrManifestCodecEntry)codecEntry;
            		if (mbrManifestCodecEntry.getAudioCodec().getCodecId() == 2)
            			audioPrefix = Base64.substring("", 21 - 11);
            	}
            	
        		chunkList.append(buildChunkEntries(audioPrefix, appContext, streamStore, dvrShiftedEntries, playlistAlignmentEntry));
            }
            else
            {
            	chunkList.append(buildChunkEntries(chunkPrefix, appContext, streamStore, dvrShiftedEntries, playlistAlignmentEntry));
            }

            if (isDebug(appContext))
            	WMSLoggerFactory.getLogger(logClass).info(FileChunk.regionMatches(66 + 51, "") + chunkList);

            // getBytes() with no argument encodes with the platform default charset.
            return chunkList.toString().getBytes();
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.regionMatches(608 / 125, ""), logPrefix), ex);
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Returns the longest entry in whole seconds: the max of stop minus start in milliseconds,
     * divided by 1000, plus 0.5, then rounded. For example, 9,200 ms gives 9.7, which rounds to
     * 10; 9,600 ms gives 10.1, which rounds to 10; an exact 9,000 ms gives 9.5, which also rounds
     * to 10. An empty list gives 2.
     */
    private final int computeMaxDurationSeconds(List<DvrMbrShiftedEntry> dvrShiftedEntries)
    {
        if (!dvrShiftedEntries.isEmpty())
        {
        	double secondsDiv = 1000.00;
            long maxDuration = 0l;
            long duration = 0l;
            Iterator<DvrMbrShiftedEntry> entries = dvrShiftedEntries.iterator();
            while (entries.hasNext())
            {
            	DvrMbrShiftedEntry ssme = entries.next();
            	duration = ssme.stop - ssme.start;
            	if (duration > maxDuration)
            		maxDuration = duration;
            }

            return (int)Math.round((maxDuration / secondsDiv) + 0.5);
        }
        return 2;
    }
    
    /**
     * Converts one holder into a TS holder and queues it: grouped audio (type 8) becomes one MP3,
     * AAC or TS block depending on stream mode, and video (type 9) becomes one TS block. Video
     * codec config packets only update the packetizer and produce no block, and type 18 is
     * ignored.
     */
    private final void addPacketHolder(LiveStreamPacketizerCupertinoChunk chunk, CupertinoPacketHolder packetHolder, int streamMode)
    {
    	CupertinoTSHolder tsHolder = null;
    	if (packetHolder.getType() == 8)
    	{
            byte[] block = null;
    		// Mode 2 yields MP3 and mode 3 yields AAC, matching getChunkHeader, which gives those
    		// two modes an ID3 header; any other mode yields TS.
    		if (streamMode == 2)
    			block = packetizer.audioPacketsToMP3(packetHolder.getHolders());
    		else if (streamMode == 3)
    			block = packetizer.audioPacketsToAAC(packetHolder.getHolders());
    		else
    			block = packetizer.audioPacketsToTS(packetHolder.getHolders());
    		
    		// The holder keeps the source payload length as its data length, so the chunk's data
    		// size counts input bytes, not packetized bytes.
    		if (block != null)
    		{
		        tsHolder = new CupertinoTSHolder(8, packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
		        tsHolder.setDataLen(packetHolder.getDataLen());
    		}
    		// Called even when the packetizer returned null; the null holder still flushes the
    		// pending block and leaves nothing pending.
    		queueTSHolder(chunk, tsHolder, false);
    	}
    	else if (packetHolder.getType() == 9)
    	{
            // Codec config must reach the packetizer before the frames that depend on it, which
            // the timecode sort in convertDvrChunks keeps as long as config timecodes do not
            // exceed those frames.
            if (packetHolder.isCodecConfig())
            {
                packetizer.videoCodecConfigIngest(packetHolder.getPacket());
            }
            else
            {
                byte[] block = packetizer.videoPacketToTS(packetHolder);
                if (block != null)
                {
			        tsHolder = new CupertinoTSHolder(9, packetHolder.getCodec(), block, 0, block.length, packetHolder.getTimecode(), packetHolder.getTimecode90());
			        tsHolder.setDataLen(packetHolder.getDataLen());
			        tsHolder.setKey(packetHolder.isKey());
                }
                queueTSHolder(chunk, tsHolder, false);
            }
    	}
    	else if (packetHolder.getType() == 18)
    	{
    		;
    	}
    }
	
    /**
     * Writes one duration line and one URI line per shifted entry, with a key line in front
     * whenever the encryption URL differs from the last one written. For example, with URLs A, A,
     * B, the key line appears before the first and third entries only.
     */
    private final String buildChunkEntries(String chunkPrefix, IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, List<DvrMbrShiftedEntry> dvrShiftedEntries, DvrPlaylistAlignmentEntry playlistAlignmentEntry)
    {
        StringBuffer chunkList = new StringBuffer();

        String playlistUrl = "";
        int size = dvrShiftedEntries.size();
        int startIndex = 0;
        
        // A null delegate means no entry is encrypted, so no key line is written at all.
        DvrBaseEncryptionInfoDelegate chunkEncryptionDelegate = getChunkEncryptionDelegate(streamStore);
        
        if (size > 0)
        {
        	for(int i=startIndex; i<size; i++)
            {
                DvrMbrShiftedEntry mbrShiftedEntry = dvrShiftedEntries.get(i);
                DvrManifestEntry entry = mbrShiftedEntry.entry;
                long duration = mbrShiftedEntry.stop - mbrShiftedEntry.start;
                String newUrl = null;
                
                long chunkIndex = entry.getIndex();
                
                // Encryption info is only requested for DvrManifestChunkEntry entries, using the
                // manifest index, not the shifted index used in the URI.
                if (chunkEncryptionDelegate != null && (Object)entry instanceof DvrManifestChunkEntry)
                {
                    IDvrEncryptionInfo encInfo = chunkEncryptionDelegate.getEncryptionInfo(1, (int)chunkIndex, entry, appContext, streamStore);
                    // Only CupertinoEncInfo carries a URL; any other type is logged and treated as
                    // no encryption for this entry.
                    if (encInfo != null && !(encInfo instanceof CupertinoEncInfo))
                    {
                    	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 28 + 119), logPrefix, encInfo));
                    	encInfo = null;
                    }
                    
                    if (encInfo != null)
                    	newUrl = ((CupertinoEncInfo)encInfo).getEncUrl();
                }
                
                // The comparison ignores case, and playlistUrl starts empty, so the first
                // non-empty URL always produces a key line.
                if (newUrl != null && newUrl.length() > 0 && !playlistUrl.equalsIgnoreCase(newUrl))
                {
                	String keyFormat = Base64.substring("", 877 / 150).replace("", Base64.substring("", 610 / 192));                	
                	String keySessionAddition = "";
                	if (newUrl.indexOf("") >= 0)
                		keySessionAddition = "";
                	String keyLine = keyFormat.replace(FileChunk.regionMatches(43 * 19, ""), newUrl + keySessionAddition + Base64.substring("", -45 - -15));
                	chunkList.append(keyLine + "\n");
                	playlistUrl = newUrl;
                }
                
                // Duration is the shifted stop minus start in milliseconds, converted to seconds
                // text by the shared utility.
                chunkList.append(FileChunk.regionMatches(29 * 11, "") + LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(duration) + "" + "\n");
                // The URI is built from the shifted index, so it matches the media sequence
                // numbering computed in getAbsolutePlaylist.
                chunkList.append(String.format(FileChunk.regionMatches(17 * 19, ""), mbrShiftedEntry.index, chunkPrefix, FileChunk.regionMatches(-22 - 50, ""))).append("\n");
            }
        }
        
        return chunkList.toString();
    }
	
    /**
     * Builds one playable chunk from a stored video and/or audio chunk. It sets up encryption,
     * queues the header, converts and time-sorts packets, rewrites audio timestamps from sample
     * counts, groups audio and flushes the look-ahead block. It returns the
     * LiveStreamPacketizerCupertinoChunk, or null if neither track is present or an exception
     * occurs.
     */
    public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, IDvrStreamStore streamStore, int streamMode, DvrManifestEntry videoEntry, DvrChunk videoChunk, DvrManifestEntry audioEntry, DvrChunk audioChunk, long lastSendTimecode)
    {
        try
        {
            boolean hasVideo = (videoEntry != null && videoChunk != null);
            // Video is used only in stream mode 1; modes 2 and 3 produce audio-only MP3 or AAC
            // output even if a video chunk is passed.
            if (streamMode != 1)
            	hasVideo = false;
            boolean hasAudio = (audioEntry != null && audioChunk != null);
            if (!hasVideo && !hasAudio)
            {
            	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 61 * 21), logPrefix, streamStore.getContextStr(), audioEntry, videoEntry));
                return null;
            }
            
            // Audio packets per output block default to 3 and can be overridden by a store
            // property; every full group becomes one audio block.
            int packetPerHolder = 3;
            if (streamStore != null)
            {
            	packetPerHolder = streamStore.getProperties().getPropertyInt(FileChunk.regionMatches(45 - 46, ""), packetPerHolder);
            }
            
            long startTimecode = 0;
            long stopTimecode = 0;
            int chunkIndex = 0;
            // Chunk index and time range come from the video entry when video is used, otherwise
            // from the audio entry.
            if (hasVideo)
            {
            	startTimecode = videoEntry.getStartTimecode();
            	stopTimecode = videoEntry.getStopTimecode();
            	chunkIndex = videoEntry.getIndex();
            }
            else
            {
            	startTimecode = audioEntry.getStartTimecode();
            	stopTimecode = audioEntry.getStopTimecode();
            	chunkIndex = audioEntry.getIndex();
            }
            
            // The start is offset by lastSendTimecode, the same offset passed to the packet parser
            // below; the stop is not offset before the duration is computed.
            startTimecode = startTimecode + lastSendTimecode;
            
            MediaCodecInfoAudio mediaInfoAudio = null;
            MediaCodecInfoVideo mediaInfoVideo = null;

            int audioCodecType = -1;
            int videoCodecType = -1;
            int samplesPerFrame = -1;
            int sampleFrequency = -1;

            if (hasAudio)
            {
                // Fallback codec ids used when the stored chunk has no media info; 10 is the id
                // extractAudioInfoFromPacket handles as AAC.
                audioCodecType = 10;
                mediaInfoAudio = audioChunk.getMediaInfoAudio();
                if (mediaInfoAudio != null)
                {
                    audioCodecType = mediaInfoAudio.getCodecId();
                    sampleFrequency = mediaInfoAudio.getAudioSampleFrequency();
                    samplesPerFrame = mediaInfoAudio.getAudioSamplesPerFrame();
                }
            }
            if (hasVideo)
            {
                videoCodecType = 7;
                mediaInfoVideo = videoChunk.getMediaInfoVideo();
                if (mediaInfoVideo != null)
                    videoCodecType = mediaInfoVideo.getCodecId();
            }
            
            long chunkPacketOffset = startTimecode * 90l;
            
            // Cleared first so that an encryptor from a previous call never applies to this chunk.
            encryptor = null;
            String ticketTag = null;
            byte[] encRepeaterBytes = null;
            DvrBaseEncryptionInfoDelegate chunkEncryptionDelegate = getChunkEncryptionDelegate(streamStore);
            if (chunkEncryptionDelegate != null)
            {
                IDvrEncryptionInfo encInfo = null;
                
                // Encryption info comes from the video entry when it is a chunk entry, otherwise
                // from the audio entry.
                if (hasVideo && (Object)videoEntry instanceof DvrManifestChunkEntry)
                	encInfo = chunkEncryptionDelegate.getEncryptionInfo(1, chunkIndex, videoEntry, appContext, streamStore);
                else if (hasAudio && (Object)audioEntry instanceof DvrManifestChunkEntry)
                	encInfo = chunkEncryptionDelegate.getEncryptionInfo(1, chunkIndex, audioEntry, appContext, streamStore);
                
                if (encInfo != null && !(encInfo instanceof CupertinoEncInfo))
                {
                	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.regionMatches(-62 - 19, ""), logPrefix, encInfo));
                	encInfo = null;
                }
                
            	// The encryptor is seeded with the chunk index, and the same URL and repeater
            	// bytes are recorded on the chunk.
            	if (encInfo != null && encInfo instanceof CupertinoEncInfo)
            	{
                    encryptor = new CupertinoEncryptor();
                    encryptor.init((CupertinoEncInfo)encInfo, chunkIndex);
                    ticketTag = ((CupertinoEncInfo)encInfo).getEncUrl();
                    encRepeaterBytes = ((CupertinoEncInfo)encInfo).getEncRepeaterBytes();
            	}
            } 
            
            LiveStreamPacketizerCupertinoChunk liveChunk = new LiveStreamPacketizerCupertinoChunk(chunkIndex);
            liveChunk.setStartTimecode(startTimecode);
            // Chunks converted from DVR storage are marked not cacheable.
            liveChunk.setCacheable(false);
            liveChunk.setEncUrl(ticketTag);
            liveChunk.setEncRepeaterBytes(encRepeaterBytes);
            liveChunk.setStreamMode(streamMode);

            liveChunk.setDuration(stopTimecode - startTimecode);
            
            if (hasAudio)
                liveChunk.setCodecInfoAudio(mediaInfoAudio);
            if (hasVideo)
                liveChunk.setCodecInfoVideo(mediaInfoVideo);

            // write chunk
            byte[] chunkHeader = getChunkHeader(streamMode, videoCodecType, audioCodecType, startTimecode);
            // The header block is queued first, so it is always the first block written.
            // queueTSHolder only buffers it; it is written when the next block arrives.
            if (chunkHeader != null)
            {
                CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, chunkHeader, 0, chunkHeader.length, startTimecode, startTimecode * 90l);
                queueTSHolder(liveChunk, tsHolder, false);
            }

            DvrChunkToAMFPacketParser dvrChunkToAMFPacketParser = new DvrChunkToAMFPacketParser();
            List<AMFPacket> videoPackets = null;

            // Both tracks are parsed with lastSendTimecode so their packet timecodes share the
            // shifted base used for startTimecode.
            if (hasVideo)
                videoPackets = dvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(videoChunk, lastSendTimecode);            
            
            long timeOffset90 = 0;
            List<AMFPacket> audioPackets = null;
            if (hasAudio)
            {
                audioPackets = dvrChunkToAMFPacketParser.createAMFPacketsFromAVChunk(audioChunk, lastSendTimecode);
            
                // The offset is the gap between the header's 90 kHz start and its millisecond
                // start scaled by 90. For example, with packetStart 1000 and packetStart90 90150
                // the offset is 150 and is kept; with 90200 it would be 200 and is reset to 0.
                UUIDDvrHeaderData uuidDvrHeaderData = dvrChunkToAMFPacketParser.extractHeaderInfo(audioChunk);
            	if (uuidDvrHeaderData != null)
            	{
            		timeOffset90 = uuidDvrHeaderData.packetStart90 - (uuidDvrHeaderData.packetStart * 90l);
            		// offsets beyond two milliseconds are ignored
            		if (Math.abs(timeOffset90) > 180)
            			timeOffset90 = 0;
            	}
            }
        	        
            // When stored media info lacks frequency or frame size, they are decoded from the
            // first audio packet; without them, audio is dropped in the loop below.
            if (hasAudio && audioPackets != null && (sampleFrequency == -1 || samplesPerFrame == -1))
            {
            	MediaCodecInfoAudio mediaInfoAudioTemp = extractAudioInfoFromPacket(audioCodecType, audioPackets.get(0));
                if (mediaInfoAudioTemp != null)
                {
                    sampleFrequency = mediaInfoAudioTemp.getAudioSampleFrequency();
                    samplesPerFrame = mediaInfoAudioTemp.getAudioSamplesPerFrame();
                }
            }
            
            List<AMFPacket> packets = new ArrayList<AMFPacket>();
            if ((audioPackets != null) && (!audioPackets.isEmpty()))
            {
            	// For MP3 (id 2) the first audio packet is removed before merging.
            	if (audioCodecType == 2)
            		audioPackets.remove(0);
            	packets.addAll(audioPackets);
            }
            if ((videoPackets != null) && (!videoPackets.isEmpty()))
                packets.addAll(videoPackets);
            
            // Collections.sort is stable, so at equal timecodes audio packets, added first, stay
            // ahead of video packets.
            Collections.sort(packets, new PacketTimeComparator());
            
            CupertinoPacketHolder aacHolder = null;
            int audioCount = 0;
            
            long timecode90 = 0;
            long timecode = 0;
            long audioSamplesCount = 0;
            int lastSampleFrequency = -1;
            int packetType = 0;
            for (Iterator<AMFPacket> ip = packets.iterator(); ip.hasNext();)
            {
                AMFPacket packet = ip.next();
                
                packetType = packet.getType();

                CupertinoPacketHolder px = packetToHolder(packet);
                packet.setAbsTimecode(px.getTimecode());
                
                // Audio packets are processed only when both sample frequency and samples per
                // frame are positive; otherwise they match neither branch and are discarded.
                if (packetType == 8 && (sampleFrequency > 0 && samplesPerFrame > 0))
                {
                    timecode = px.getTimecode();
                    timecode90 = (timecode * 90) + timeOffset90;
                    
                    // For AAC and MP3, 90 kHz timestamps are derived from a running sample count
                    // rather than the millisecond timecode, which avoids millisecond rounding
                    // drift.
                    if (audioCodecType == 10 || audioCodecType == 2)
                    {
                    	// The first packet (or a frequency change) seeds the count: samples =
                    	// round((timecode*90 + offset) * rate / 90000). For example, timecode 0
                    	// and offset 0 give 0.
                    	if (lastSampleFrequency == -1 || lastSampleFrequency != sampleFrequency)
                    	{
                    		lastSampleFrequency = sampleFrequency;
                    		audioSamplesCount = Math.round((((timecode * 90l) + timeOffset90) * lastSampleFrequency) / 90000.0);
                    	}
                    	else
                    	{
                    		// Each later packet adds one frame of samples. At 48000 Hz with 1024
                    		// samples per frame and timecode 21, the count becomes 1024, which is
                    		// round(21.33) = 21 ms, a diff of 0, so timecode90 becomes
                    		// round(1024*90000/48000) = 1920 instead of 21*90 = 1890.
                    		audioSamplesCount = audioSamplesCount + samplesPerFrame;
                    		int timeDiff = (int)Math.abs(Math.round((audioSamplesCount * 1000.00) / (double)lastSampleFrequency) - timecode);
                    		if (timeDiff > 1)
                    		{
                    			audioSamplesCount = Math.round((((timecode * 90l) + timeOffset90) * lastSampleFrequency) / 90000.0);
                    			timecode90 = (timecode * 90) + timeOffset90;
                    		}
                    		else
                    		{
                            	// Reached only when the sample-derived time is within 1 ms of the
                            	// packet timecode; larger drift resynchronizes the count from the
                            	// timecode above.
                            	timecode90 = Math.round((double)(audioSamplesCount * 90000) / (double)lastSampleFrequency);
                    		}
                    	}
                    }
                    // update holder->packet info
                    px.setTimecode90(timecode90);
                    
                    // A new group takes its timecodes from its first packet, and the later packets
                    // are appended until the group reaches packetPerHolder.
                    if (aacHolder == null)
                    {
                        aacHolder = new CupertinoPacketHolder();
                        aacHolder.setType(8);
                        aacHolder.setCodecInfo(mediaInfoAudio);
                        aacHolder.setTimecode(timecode);
                        aacHolder.setTimecode90(timecode90);
                    }
                    aacHolder.addHolder(px);
                    
                    // audioCount counts emitted groups, not individual audio frames.
                    if (aacHolder.getHolders().size() == packetPerHolder)
                    {
                        addPacketHolder(liveChunk, aacHolder, streamMode);
                        audioCount++;
                        aacHolder = null;
                    }
                }
                else if (packetType == 9)
                {
                    // Video packets are not grouped; each one becomes its own block with the
                    // chunk's video codec info.
                    px.setCodecInfo(mediaInfoVideo);
                    addPacketHolder(liveChunk, px, streamMode);
                }
            }
            
            // A final partial audio group is still emitted, so no trailing audio is lost when the
            // count is not a multiple of packetPerHolder.
            if (aacHolder != null)
            {
                addPacketHolder(liveChunk, aacHolder, streamMode);
                audioCount++;
            }
            // After this, a null holder is queued to force out the last pending block, which makes
            // the encryptor treat that block as final.
            liveChunk.setAudioCount(audioCount);
            
            // flush the buffered holder
            queueTSHolder(liveChunk, null, true);
            
            if (isDebug(appContext))
            	WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.regionMatches(60 - 8, ""),
                logPrefix,
                liveChunk.getCodecInfoAudio(),
                liveChunk.getCodecInfoVideo(),
                liveChunk.getAudioCount(),
                liveChunk.getVideoCount(),
                liveChunk.getBlockCount(),
                liveChunk.getDataSize()));
            
            return liveChunk;
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.regionMatches(10 + 90, ""), logPrefix, streamStore.getContextStr()), ex);
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Builds audio codec info from one FLV audio packet, for AAC (id 10) or MP3 (id 2); it returns
     * null for other ids, for packets too short to hold a header, or when decoding finds no
     * header.
     */
    public static MediaCodecInfoAudio extractAudioInfoFromPacket(int audioCodecId, AMFPacket packet)
    {
    	MediaCodecInfoAudio audioInfo = null;
    	if (audioCodecId == 10)
    	{
			// AAC config is read after the 2-byte FLV AAC tag header, and at least 4 bytes are
			// required; all bytes after those 2 are kept as the codec config.
			AACFrame codecInfo = packet.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(packet.getData(), 2) : null;
			if (codecInfo != null)
			{
				int configOffset = 2;
				byte[] codecConfig = new byte[packet.getSize() - configOffset];
				System.arraycopy(packet.getData(), configOffset, codecConfig, 0, codecConfig.length);

				audioInfo = new MediaCodecInfoAudio();
				audioInfo.setCodecId(10);
				audioInfo.setAudioObjectType(codecInfo.getProfileObjectType());
				audioInfo.setAudioSamplesPerFrame(codecInfo.getSampleCount());
				audioInfo.setAudioChannels(codecInfo.getChannels());
				audioInfo.setAudioSampleFrequency(codecInfo.getSampleRate());
				audioInfo.setCodecConfig(codecConfig);												
			}    		
    	}
    	else if (audioCodecId == 2)
    	{
    		// The MP3 frame header follows the single FLV audio tag byte, so a packet needs at
    		// least 5 bytes.
    		final int skip = 1;
    		if (packet.getSize() < 4 + skip)
    			return null;
    		
        	byte[] mpegHeaderBytes = new byte[4];
			MP3HeaderData hd = new MP3HeaderData();
            System.arraycopy(packet.getData(), skip, mpegHeaderBytes, 0, mpegHeaderBytes.length);
			// syncHeader returns 0 when the 4 bytes are not a valid frame header, in which case
			// null is returned.
			int mpegFirst4bytes = MP3BufferedDecoder.syncHeader((byte)0, mpegHeaderBytes, hd);
			if (mpegFirst4bytes != 0)
			{
				MP3BufferedDecoder.decodeHeader(mpegFirst4bytes, 0, hd);
				
            	int channels = 2;
            	// Only MPEG audio mode 3 (single channel) maps to 1 channel; every other mode,
            	// including unexpected values, maps to 2.
            	switch (hd.h_mode)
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
            	
            	audioInfo = new MediaCodecInfoAudio();
            	audioInfo.setCodecId(2);
            	audioInfo.setAudioObjectType(MP3Utils.layerToObjectType(hd.h_layer));
            	audioInfo.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hd));
            	audioInfo.setAudioChannels(channels);
            	audioInfo.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hd));
			}
    	}
    	return audioInfo;
    }

	/**
	 * Wraps an AMF packet in a holder whose 90 kHz timecode is the absolute millisecond timecode
	 * times 90. For example, 1000 ms becomes 90000.
	 */
	public CupertinoPacketHolder packetToHolder(AMFPacket packet)
	{
		long timeCode = packet.getAbsTimecode();

		boolean codecConfiguration = (FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet));
		int packetType = packet.getType();
		int codec = 0;
		if (packetType == 8)
			codec = FLVUtils.getAudioCodec(packet);
		else if (packetType == 9)
			codec = FLVUtils.getVideoCodec(packet);

        // Codec config status is checked for both audio and video helpers regardless of the packet
        // type; the codec id stays 0 for types other than 8 and 9.
        CupertinoPacketHolder holder = new CupertinoPacketHolder(packet, packetType, codec, codecConfiguration, timeCode, timeCode * 90l);	// timecodeIn90
		if (packetType == 9)
			holder.setKey(FLVUtils.isVideoKeyFrame(packet));
		
        return holder;
	}
	
	/**
	 * Mode 1 gets a TS header built from both codec ids; modes 2 and 3 get an ID3 header stamped
	 * with the given timecode in 90 kHz units; any other mode returns null, and then no header
	 * block is queued.
	 */
	private final byte[] getChunkHeader(int streamMode, int videoCodecType, int audioCodecType, long lastSendTimecode)
	{
		byte[] result = null;
		
        if (streamMode == 1)
        {
        	result = packetizer.getTSHeader(videoCodecType, audioCodecType);
        }
        else if (streamMode == 3 || streamMode == 2)
        {
        	result = packetizer.getAudioID3TagHeader(lastSendTimecode * 90l);
        }      
        return result;
	}
	 
    /**
     * Keeps exactly one block pending. Each call first writes the previously pending block,
     * encrypting it if needed, then keeps the new one. A null new holder therefore flushes without
     * buffering anything, and that null is what tells the encryptor the block is the last of the
     * chunk.
     */
    private final void queueTSHolder(LiveStreamPacketizerCupertinoChunk chunkInfo, CupertinoTSHolder newTSHolder, boolean isEndChunk)
    {
        if (pendingHolder != null)
        {
            // On encryption, the block is replaced by the encrypted bytes with offset 0 and full
            // length; if encryptChunk returns null, the original bytes are written unchanged.
            if (encryptor != null)
            {
                byte[] tsBytes = pendingHolder.getBlock();
                int offset = pendingHolder.getOffset();
                int len = pendingHolder.getLen();
                tsBytes = encryptor.encryptChunk(tsBytes, offset, len, (newTSHolder == null));
                if (tsBytes != null)
                {
                	pendingHolder.setBlock(tsBytes);
                	pendingHolder.setOffset(0);
                	pendingHolder.setLen(tsBytes.length);
                }
            }
            writeHolderToChunk(chunkInfo, pendingHolder);
            pendingHolder = null;
        }
        
        // save new holder for encryption offset look ahead
        pendingHolder = newTSHolder;
    }
    
	/**
	 * Appends a block and updates the counters: video blocks count as video, and key frames also
	 * count as key frames, audio blocks count as audio, and header blocks (type 18) count as
	 * neither. Nothing is written when the chunk is null.
	 */
	private final void writeHolderToChunk(LiveStreamPacketizerCupertinoChunk chunkInfo, CupertinoTSHolder tsHolder)
    {
        if (chunkInfo != null)
        {
            byte[] block = tsHolder.getBlock();
            switch (tsHolder.getType())
            {
                case 9:
                	chunkInfo.incVideoCount();
                    if (tsHolder.isKey()) 
                    	chunkInfo.incVideoKeyCount();
                    break;
                case 18:
                    break;
                case 8:
                	chunkInfo.incAudioCount();
                    break;
            }
            // Data size grows by the holder's data length, not by the written block length.
            chunkInfo.addBlock(block, tsHolder.getOffset(), tsHolder.getLen());
            chunkInfo.incDataSize(tsHolder.getDataLen());
        }
    }
	
    /**
     * Orders packets by absolute timecode, ascending.
     */
    private final class PacketTimeComparator implements Comparator<AMFPacket>
    {
        public int compare(AMFPacket arg0, AMFPacket arg1)
        {
            // The sign of the long difference is returned instead of casting it to int, which
            // would truncate large gaps.
            long diff = arg0.getAbsTimecode() - arg1.getAbsTimecode(); 
            if (diff < 0)
            	return -1;
            if (diff > 0)
            	return 1;
            return 0;
        }
    }
}
