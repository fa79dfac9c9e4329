/*
 * Turns recorded DVR stream data into HTTP streaming responses: binary abst boxes that describe
 * fragment timing, playable chunks assembled from stored audio and video chunks, and F4M-style
 * manifest text for single-bitrate and multi-bitrate playback. Playlist requests are converted to
 * the DVR time scale, entries come from getEntries in the base class, and
 * dvrEntriesToShiftedEntries aligns them before they are serialized. Chunk conversion parses
 * stored chunks into AMF packets and wraps each one as a holder. Each holder is turned into an
 * RTMP block, encrypted when an encryptor is set, and appended to the chunk. State shared across
 * calls on one instance is the encryptor and the abst sequence counter.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.CollectionUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrPlayerAdapterBase;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrShiftedEntry;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseEncryptor;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseTSHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class DvrPlayerAdapterSanJose extends DvrPlayerAdapterBase
{
	private static final Class<DvrPlayerAdapterSanJose> logClass = DvrPlayerAdapterSanJose.class;

	public static final String SAN_JOSE_DVR_MEDIA_PREFIX = "";
	
	/**
	 * When non-null, encryptAndAddTSHolder replaces each block's bytes with this encryptor's
	 * output before the block is added to a chunk.
	 */
	private SanJoseEncryptor encryptor = null;
	/**
	 * Written into every abst box and then incremented, so successive boxes built by one adapter
	 * instance carry 0, 1, 2 and so on.
	 */
	private int sequenceNumber = 0;

	public DvrPlayerAdapterSanJose()
	{

	}
	
	/**
	 * Converts one packet holder to an RTMP block and hands it on for encryption and appending.
	 * Audio (type 8) and video (type 9) holders flagged as codec config are dropped here; the
	 * config holders built by generateVideoConfigHolder and generateAudioConfigHolder are created
	 * with that flag false, so they pass. Any other type is appended without that check. A null
	 * block from holderToRTMPBlock drops the packet without an error.
	 */
	private final void addPacketHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJosePacketHolder holder)
	{
		byte[] block = null;
		SanJoseTSHolder encryptedHolder = null;
		
		if (holder.getType() == 8)			// audio
		{
			if (holder.isCodecConfig())
				return;
			
			block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block == null)
				return;
	
			// The TS holder spans the whole RTMP block, offset 0 to its full length, while dataLen
			// keeps the original payload size; addTSHolderToChunk adds that payload size, not the
			// block size, to the chunk's data size.
			encryptedHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
			encryptedHolder.setDataLen(holder.getDataLen());

			encryptAndAddTSHolder(chunk, encryptedHolder);
		}
		else if (holder.getType() == 9)		// video
		{
			if (holder.isCodecConfig())
				return;
			
			block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block == null)
				return;
	
			// Only video holders carry the key flag, which addTSHolderToChunk reads to count key
			// frames in the chunk.
			encryptedHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
			encryptedHolder.setDataLen(holder.getDataLen());
			if (holder.getType() == 9)
				encryptedHolder.setKey(holder.isKey());

			encryptAndAddTSHolder(chunk, encryptedHolder);
		}
		else
		{
			block = SanJoseUtilities.holderToRTMPBlock(holder);
			if (block == null)
				return;
	
			encryptedHolder = new SanJoseTSHolder(holder.getType(), holder.getCodec(), block, 0, block.length, holder.getTimecode());
			encryptedHolder.setDataLen(holder.getDataLen());

			encryptAndAddTSHolder(chunk, encryptedHolder);
			
			return;
		}
	}
	
	/**
	 * If the encryptor returns null, the plaintext block is kept and still appended. On success
	 * the holder is repointed at the encrypted array, with offset 0 and its full length, while
	 * dataLen is left as the unencrypted payload size.
	 */
	private final void encryptAndAddTSHolder(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder encryptedHolder)
	{
		if (encryptedHolder == null)
			return;
		
    	if (encryptor != null)
    	{
			byte[] inBytes = encryptedHolder.getBlock();
			int inOffset = encryptedHolder.getOffset();
			int inLen = encryptedHolder.getLen();
			byte[] encryptedPacket = encryptor.encryptChunk(inBytes, inOffset, inLen, true);
			if (encryptedPacket != null)
			{
				encryptedHolder.setBlock(encryptedPacket);
				encryptedHolder.setOffset(0);
				encryptedHolder.setLen(encryptedPacket.length);
			}
    	}
    	
    	addTSHolderToChunk(chunk, encryptedHolder);
	}

	/**
	 * Updates the chunk's per-type counters, then appends the block region and adds the payload
	 * size. Type 8 bumps the audio count and type 9 bumps the video count, plus the key count for
	 * key frames. Other types such as 18 only add bytes. A null chunk means nothing is counted or
	 * added.
	 */
	private final void addTSHolderToChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseTSHolder encryptedHolder)
	{
		if (chunk == null)
			return;
		
		byte[] block = encryptedHolder.getBlock();
			    	
    	switch(encryptedHolder.getType())
    	{
	    	case 8:
	    		chunk.incAudioCount();
    			break;
    		case 9:
	    		chunk.incVideoCount();
	    		if (encryptedHolder.isKey())
	    			chunk.incVideoKeyCount();
    			break;
    		default:
    			break;
    	}

		chunk.addBlock(block, encryptedHolder.getOffset(), encryptedHolder.getLen());
		chunk.incDataSize(encryptedHolder.getDataLen());
	}
	
	/**
	 * Pairs serialized box bytes with a start and end time; -1 marks a time that was not set.
	 */
	class ABSTData {
		byte[] data = null;
		long startTime = -1;
		long endTime = -1;
	}
	
	/**
	 * Variant used for multi-bitrate playback. It looks up the alignment entry for this store's
	 * stream name, scales the request to the manifest's time map and asks getEntries with false as
	 * its last argument, where the single-stream variant passes true. No entries, or any exception
	 * (which is logged), yields null.
	 */
	public byte[] getMultiBitratePlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore playbackStore, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		try
		{
			DvrPlaylistAlignmentEntry dvrPlaylistAlignmentEntry = null;
			if (playlistAlignment != null)
				dvrPlaylistAlignmentEntry = playlistAlignment.get(playbackStore.getStreamName());
	
			DvrPlaylistRequest scaledDvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(playbackStore.getManifest().getTimeMap(), dvrPlaylistRequest);
			
			List<DvrManifestEntry> entries = getEntries(playbackStore, scaledDvrPlaylistRequest, false);
			if (entries == null || entries.isEmpty())
				return null;
			
			return buildAbstBytes(appContext, playbackStore, entries, playbackStore.getStreamName(), scaledDvrPlaylistRequest, dvrPlaylistAlignmentEntry);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.regionMatches(-47 - -23, ""), FileChunk.regionMatches(115 - 70, ""), playbackStore.getContextStr()), ex);
			ex.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Single-stream variant: no alignment entry is passed, so dvrEntriesToShiftedEntries works
	 * only from the scaled request. Empty entries or an exception give null.
	 */
	public byte[] getPlaylistAbst(IHTTPStreamerApplicationContext appContext, IDvrStreamStore playbackStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
		try
		{
			DvrPlaylistRequest scaledDvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(playbackStore.getManifest().getTimeMap(), dvrPlaylistRequest);
			List<DvrManifestEntry> entries = getEntries(playbackStore, scaledDvrPlaylistRequest, true);
			if (entries == null || entries.isEmpty())
				return null;
			
			return buildAbstBytes(appContext, playbackStore, entries, playbackStore.getStreamName(), scaledDvrPlaylistRequest, null);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 394 / 121), FileChunk.regionMatches(1057 / 213, ""), playbackStore.getContextStr()), ex);
			ex.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Serializes an abst box in two passes over one layout. First the fixed part's byte count is
	 * summed, then the buffer is allocated and the same fields are written in the same order. Each
	 * box and nested box starts with a 4-byte size placeholder that writeAtomSize fills in once
	 * its contents are written. Returns null when there are no entries, no store, no shifted
	 * entries or a write fails.
	 */
	private final byte[] buildAbstBytes(IHTTPStreamerApplicationContext appContext, IDvrStreamStore playbackStore, List<DvrManifestEntry> selectedEntries, String streamName, DvrPlaylistRequest dvrPlaylistRequest, DvrPlaylistAlignmentEntry dvrPlaylistAlignmentEntry)
	{
		boolean isDebugLog = isDebug(appContext);

		if (CollectionUtils.isEmpty(selectedEntries))
			return null;
		
		if (playbackStore == null)
			return null;
			
		SanJoseDvrPlaylistValues values = getPlaylistValues(appContext);
		// Entry times are multiplied by timeScale/1000 before writing. For example, timeScale 1000
		// gives 1.0, so an entry stop of 60000 is written as 60000; timeScale 90000 gives 90, so
		// 60000 becomes 5400000.
		double valueTimeScale = ((double) values.timeScale) / 1000.0;
		
		List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appContext, playbackStore, selectedEntries, dvrPlaylistRequest, dvrPlaylistAlignmentEntry);
		
		int entryCount = shiftedEntries.size();
		if (entryCount <= 0)
			return null;
	
		DvrMbrShiftedEntry shiftedEntry = null;
		int abstBoxLen = 0;
		// The segment run table written below holds this many entries, each mapping a first
		// segment number to a fragment count.
		int numberOfFirstEntry = 1;
		boolean isLive = dvrPlaylistRequest.isLiveRequest();
		if (playbackStore != null)
			isLive = isLive && playbackStore.isLive();
	
		long startTimecode = -1;
		long endTimecode = -1;
		
		SanJoseRandomAccessBuffer rab = null;

		try
		{
			String trackName = streamName;
			String defaultDrmProfile = Base64.substring("", 28 - 13);
			String indexIdList = "";
			String userData = "";
			String qualityEntryTable = "";
			String segmentEntryTable = "";
	
			// The first shifted entry is only logged; the last one's stop time becomes the current
			// media time.
			shiftedEntry = shiftedEntries.get(0);
			DvrMbrShiftedEntry lastEntry = shiftedEntries.get(entryCount - 1);
	
			if (isDebugLog)
			{
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 61 * 5), shiftedEntry));
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.regionMatches(878 / 128, ""), lastEntry));
			}
			
			// box header and fixed fields
			abstBoxLen += 8;
			// Next come the 4-byte version-and-flags word, the 4-byte sequence number, one flags
			// byte, the 4-byte time scale and two 8-byte time fields; these match the writes below
			// in order.
			abstBoxLen += 4;
			abstBoxLen += 4;
			abstBoxLen += 1;
			abstBoxLen += 4;
			abstBoxLen += 8;
			abstBoxLen += 8;
	
			// movie identifier
			abstBoxLen += SanJoseUtilities.getABSTStringLength(trackName);
			
			// Three single bytes, written below as 1, 0, 1 right after the movie identifier's
			// terminator.
			abstBoxLen += 1;
			abstBoxLen += 1;
			abstBoxLen += 1;
			
			// Each string is sized with getABSTStringLength and written below as its bytes
			// followed by a zero byte.
			abstBoxLen += SanJoseUtilities.getABSTStringLength(defaultDrmProfile) + SanJoseUtilities.getABSTStringLength(indexIdList) + SanJoseUtilities.getABSTStringLength(userData);
	
			// first nested table
			abstBoxLen += 1;
			abstBoxLen += 8;
			abstBoxLen += 4;
			abstBoxLen += 1;
			abstBoxLen += SanJoseUtilities.getABSTStringLength(qualityEntryTable);
			abstBoxLen += 4;
			abstBoxLen += (numberOfFirstEntry << 3);
	
			// fragment table
			abstBoxLen += 1;
			abstBoxLen += 8;
			abstBoxLen += 4;
			abstBoxLen += 4;
			abstBoxLen += 1;
			abstBoxLen += SanJoseUtilities.getABSTStringLength(segmentEntryTable);
			abstBoxLen += 4;
	
			// 16 bytes per fragment entry
			rab = new SanJoseRandomAccessBuffer(abstBoxLen + (entryCount << 4));
			
			// temporary buffers
			byte[] buf = new byte[4];
			byte[] buf8 = new byte[8];
			
			// Start of the outer box, kept so writeAtomSize can back-fill its size after
			// everything else is written.
			long loc = rab.getFilePointer();
			// size placeholder
			rab.write(buf);
			
			rab.write(Base64.substring("", -59 - -8).getBytes());
			BufferUtils.longToByteArray(1, buf, 0, 1);				// version
			rab.write(buf, 0, 1);
	
			BufferUtils.longToByteArray((long)0, buf, 0, 3);		// flags
			rab.write(buf, 0, 3);
			// Post-increment: this box gets the current value and the next box gets one more.
			BufferUtils.intToByteArray(sequenceNumber++, buf, 0, 4);		// sequence number 
			rab.write(buf);						
			
			int relID = 0; 
			boolean isLast = true;
			// Bits 6 and up hold relID, 0x20 marks live and 0x1 marks the last update. With relID
			// 0 and isLast fixed true, a live request gives 0x21 (33) and a non-live one gives
			// 0x01.
			int flags = (relID << 6) + (isLive ? 0x20 : 0x00) + (isLast ? 0x1 : 0x0);			
			if (isDebugLog)
				WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.regionMatches(25 + 71, ""), relID, isLive, isLast, flags));
			BufferUtils.intToByteArray(flags, buf, 0, 1);
			rab.write(buf, 0, 1);
			
			// time scale		
			BufferUtils.longToByteArray(values.timeScale, buf8, 0, 4);
			rab.write(buf8, 0, 4);
		
			// current media time
			long currentMediaTime = Math.round(valueTimeScale * lastEntry.stop);
			BufferUtils.longToByteArray(currentMediaTime, buf8, 0, 8);			
			rab.write(buf8);
			if (isDebugLog)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 603 / 120), currentMediaTime));
	
			// smpte time code offset
			BufferUtils.longToByteArray(0L, buf8, 0, 8);
			rab.write(buf8);
			
			// movie identifier
			rab.write(trackName.getBytes());
			// Zero terminator for the movie identifier string.
			rab.write(0);
			
			rab.write(1);
			rab.write(0);
			rab.write(1);
			rab.write(defaultDrmProfile.getBytes());
			rab.write(0);
			rab.write(indexIdList.getBytes());
			rab.write(0);
			rab.write(userData.getBytes());
			rab.write(0);
			rab.write(1);
	
			// Start of the nested segment run table, kept for its own size back-fill.
			long runTableLoc = rab.getFilePointer();
			rab.write(buf);
			rab.write(FileChunk.regionMatches(21 * 53, "").getBytes());
	
			BufferUtils.longToByteArray(1, buf, 0, 1);							// version
			rab.write(buf, 0, 1);					
	
			// isLast is fixed true above, so this 3-byte flags field is always 1.
			BufferUtils.longToByteArray(isLast ? 1 : 0, buf, 0, 3);			// flags
			rab.write(buf, 0, 3);
	
			rab.write(1);
			
			rab.write(qualityEntryTable.getBytes());
			rab.write(0);
			
			BufferUtils.longToByteArray(numberOfFirstEntry, buf, 0, 4);
			rab.write(buf);
			
			int fragmentId = 1;
			// Runs once: segment 1 is declared to hold entryCount fragments, for example (1, 12)
			// for twelve shifted entries. The count is the number of shifted entries, not the
			// merged fragment entry count written later.
			for (int i=0; i < numberOfFirstEntry; i++)
			{
				if (isDebugLog)
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.regionMatches(-1 - -21, ""),
						i, fragmentId, entryCount));
				BufferUtils.longToByteArray(fragmentId, buf, 0, 4);
				rab.write(buf);
				BufferUtils.longToByteArray(entryCount, buf, 0, 4);
				rab.write(buf);
				fragmentId++;
			}
			
			// Fills the nested table's size from runTableLoc to the current write position.
			rab.writeAtomSize(runTableLoc);
	
			rab.write(1);
	
			long fragmentTableLoc = rab.getFilePointer();
			rab.write(buf);														// size placeholder
			rab.write(Base64.substring("", 13 + 33).getBytes());	
			
			BufferUtils.longToByteArray(1, buf, 0, 1);							// version
			rab.write(buf, 0, 1);
			
			BufferUtils.longToByteArray(isLast ? 1 : 0, buf, 0, 3);			// flags
			rab.write(buf, 0, 3);
		
			BufferUtils.intToByteArray(values.timeScale, buf, 0, 4);
			rab.write(buf);
			
			rab.write(1);
			
			rab.write(segmentEntryTable.getBytes());
			rab.write(0);
			
	        // Consecutive shifted entries whose durations lie within the configured tolerance are
	        // merged, so the fragment table can list fewer entries than entryCount.
	        FragmentEntries fragEntries = buildFragmentEntries(shiftedEntries, values.fragmentDurationTolerance);
	        
			// The count written is the merged list's size, which is what the loop below emits.
			BufferUtils.longToByteArray(fragEntries.entries.size(), buf, 0, 4);				// fragment entry count
			rab.write(buf);
			
			for (FragmentEntry fe : fragEntries.entries)
	        {
	        	BufferUtils.longToByteArray(fe.id, buf, 0, 4);
				rab.write(buf);
	        	
				// Both values are scaled by the same factor; the duration is narrowed to int to
				// fit its 4-byte field. With factor 1.0, an entry starting at 12000 and lasting
				// 4000 is written as 12000 and 4000.
				long fragmentStart = Math.round(valueTimeScale * fe.startTime);
	        	int duration = (int) Math.round(valueTimeScale * fe.duration);
				if (isDebugLog)
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 38 - 25),
						fe.id, fe.startTime, fragmentStart, fe.duration, duration)); 
				BufferUtils.longToByteArray(fragmentStart, buf8, 0, 8);	// fragment start time
                rab.write(buf8);
	        	
				BufferUtils.intToByteArray(duration, buf, 0, 4);		// fragment duration
                rab.write(buf);
	        }
			
			if (isDebugLog)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", -58 - 23), fragEntries.totalDuration));

			// Inner table first, then the outer box; both are filled before close so the outer
			// size covers every byte written, including the fragment table.
			rab.writeAtomSize(fragmentTableLoc);
			rab.writeAtomSize(loc);
			rab.close();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.regionMatches(407 / 98, ""), FileChunk.regionMatches(1050 / 212, ""), streamName), ex);
			ex.printStackTrace();
			return null;
		}

		if (rab != null)
		{
			ABSTData abstData = new ABSTData();
			abstData.data = rab.toArray();
			abstData.startTime = startTimecode;
			abstData.endTime = endTimecode;
		}
		
		// The bytes are read back after close; on an exception the method has already returned
		// null.
		return rab.toArray();
	}
	
	/**
	 * The merged fragment list plus the summed duration of every shifted entry, including the ones
	 * merged away.
	 */
	protected class FragmentEntries
	{
		public List<FragmentEntry> entries = new ArrayList<FragmentEntry>();
		
		public long totalDuration;
		
		@Override
		public String toString()
		{
			return String.format(FileChunk.regionMatches(780 / 236, ""), entries.size(), totalDuration);
		}
	}
	
	/**
	 * One fragment table row; id is the shifted entry's index, and start and duration are in entry
	 * units before scaling.
	 */
	protected class FragmentEntry
	{
		public long id;
		public long startTime;
		public long duration;
		
		public FragmentEntry(long id, long startTime, long duration)
		{
			this.id = id;
			this.startTime = startTime;
			this.duration = duration;
		}
		
		@Override
		public String toString()
		{
			return String.format(FileChunk.regionMatches(-16 - 10, ""), id, startTime, duration);
		}
	}
	
	/**
	 * Emits a row only when an entry's duration differs from the last emitted row's duration by
	 * more than adjustThreshold. The comparison is against the last emitted row, not the previous
	 * entry. Example with threshold 20 and durations 4000, 4010, 3990, 6000: 4000 is emitted, 4010
	 * and 3990 are within 20 of 4000 and skipped, and 6000 is emitted; totalDuration is 18000. A
	 * threshold of 0 merges only equal durations, and a negative one merges nothing.
	 */
	private final FragmentEntries buildFragmentEntries(List<DvrMbrShiftedEntry> entries, int adjustThreshold)
	{
		FragmentEntries result = new FragmentEntries();
		long totalDuration = 0;
        long lastDuration = -1;
        
		for (DvrMbrShiftedEntry se : entries)
		{
			long duration = se.stop - se.start;
			totalDuration += duration;
			
			// consecutive entries of about the same duration share one fragment entry
			boolean skipFragmentEntry = lastDuration != -1 &&  Math.abs(duration - lastDuration) <= adjustThreshold;
			if (skipFragmentEntry)
				continue;
			
			FragmentEntry fe = new FragmentEntry(se.index, se.start, duration);
			result.entries.add(fe);
            lastDuration = duration;
		}
		
		result.totalDuration = totalDuration;

		return result;
	}
	
	/**
	 * Builds one playable chunk from a stored video chunk, an audio chunk or both; returns null if
	 * neither the video pair nor the audio pair is complete. Packets are appended in a fixed
	 * order: a leading 8-byte data block, the video config, the audio config, the remaining video
	 * packets, then the remaining audio packets. Video and audio are not interleaved by timecode.
	 * The leading block's first 4 bytes are patched with the chunk size at the end.
	 */
	public Object convertDvrChunks(IHTTPStreamerApplicationContext appContext, int id, DvrManifestEntry dvrEntryVideo, DvrChunk dvrChunkVideo, DvrManifestEntry dvrEntryAudio, DvrChunk dvrChunkAudio, long timecodeOffset)
	{
		boolean isVideo = false;
		boolean isAudio = false;
		
		if (dvrEntryVideo != null && dvrChunkVideo != null)
			isVideo = true;
		if (dvrEntryAudio != null && dvrChunkAudio != null)
			isAudio = true;
		
		if (!isAudio && !isVideo)
			return null;
				
		int streamMode = 1;
		long startTimecode = 0;
		long endTimecode = 0;
		
		// When both pairs are present, the video entry decides the time range; for example start
		// 10000 and stop 14000 with offset 500 give a chunk start of 10500 and a duration of 4000.
		if (isVideo)
		{
			startTimecode = dvrEntryVideo.getStartTimecode();
			endTimecode = dvrEntryVideo.getStopTimecode();
		}
		else
		if (isAudio)
		{
			startTimecode = dvrEntryAudio.getStartTimecode();
			endTimecode = dvrEntryAudio.getStopTimecode();
		}
		
		LiveStreamPacketizerSanJoseChunk sanJoseChunk = new LiveStreamPacketizerSanJoseChunk(id);
		sanJoseChunk.setStartTimecode(startTimecode+timecodeOffset);
		sanJoseChunk.setCacheable(false);
		sanJoseChunk.setEncUrl(null);
		sanJoseChunk.setEncRepeaterBytes(null);
		sanJoseChunk.setStreamMode(streamMode);
		sanJoseChunk.setDuration(endTimecode - startTimecode);
		
		// Codec info is taken from whichever chunks are non-null, even where the matching manifest
		// entry is null.
		if (dvrChunkAudio != null)
			sanJoseChunk.setCodecInfoAudio(dvrChunkAudio.getMediaInfoAudio());
		
		if (dvrChunkVideo != null)
			sanJoseChunk.setCodecInfoVideo(dvrChunkVideo.getMediaInfoVideo());
		
		// leading data block; its size field is filled in once the chunk is complete
		byte[] newdata = new byte[8];
		// Bytes 4 to 7 are copied from a 4-byte string; bytes 0 to 3 stay zero until the size
		// patch below.
		System.arraycopy(FileChunk.regionMatches(45 * 57, "").getBytes(), 0, newdata, 4, 4);
		SanJoseTSHolder holder = new SanJoseTSHolder(18, -1, newdata, 0, newdata.length, startTimecode+timecodeOffset); 
		encryptAndAddTSHolder(sanJoseChunk, holder);

		DvrChunkToAMFPacketParser parser = new DvrChunkToAMFPacketParser();
	
		List<AMFPacket> videoPackets = new ArrayList<AMFPacket>();
		if (dvrChunkVideo != null)
			videoPackets = parser.createAMFPacketsFromAVChunk(dvrChunkVideo, timecodeOffset);

		List<AMFPacket> audioPackets = new ArrayList<AMFPacket>();
		if (dvrChunkAudio != null)
			audioPackets = parser.createAMFPacketsFromAVChunk(dvrChunkAudio, timecodeOffset);
				
		// handle codec configs
		if (videoPackets != null && !videoPackets.isEmpty())
		{
			SanJosePacketHolder videoPacketHolder = generateVideoConfigHolder(startTimecode + timecodeOffset, videoPackets.get(0));
			if (videoPacketHolder != null)
				addPacketHolder(sanJoseChunk, videoPacketHolder);
		}
		
		if (audioPackets != null && !audioPackets.isEmpty())
		{
			SanJosePacketHolder audioPacketHolder = generateAudioConfigHolder(startTimecode + timecodeOffset, audioPackets.get(0));
			if (audioPacketHolder != null)
				addPacketHolder(sanJoseChunk, audioPacketHolder);
		}
		
		if (videoPackets != null && !videoPackets.isEmpty())
		{
			// createPacketHolder gets base timecode 0 here because the parser already applied
			// timecodeOffset to each packet's absolute timecode.
			for(int i=1; i<videoPackets.size(); i++)
			{
				SanJosePacketHolder holder1 = createPacketHolder(videoPackets.get(i), 0);
				addPacketHolder(sanJoseChunk, holder1);
			}
		}

		if (audioPackets != null && !audioPackets.isEmpty())
		{
			for(int i=1; i<audioPackets.size(); i++)
			{
				SanJosePacketHolder holder1 = createPacketHolder(audioPackets.get(i), 0);
				addPacketHolder(sanJoseChunk, holder1);
			}
		}
		
		// Block 0 is the leading 8-byte data block added first, so the list is never empty here.
		// Its first 4 bytes receive the chunk's total size.
		LiveStreamingSanJoseBlock lastBlock = (LiveStreamingSanJoseBlock) sanJoseChunk.getBlockList().get(0);
		BufferUtils.longToByteArray(sanJoseChunk.getSize(), lastBlock.getBuffer(), lastBlock.getOffset(), 4); 
		
		return sanJoseChunk;
	}

	/**
	 * Builds an H.264 config packet as a video body: byte 0 is 0x17, byte 1 is 0, bytes 2 to 4
	 * stay zero, and the codec config bytes start at byte 5. A 30-byte config gives a 35-byte
	 * packet. Returns null if the first packet's codec is not 7 or no codec info or config is
	 * attached. createPacketHolder attaches info only when that packet is itself a config packet.
	 */
	protected SanJosePacketHolder generateVideoConfigHolder(long timecode, AMFPacket videoPacket)
	{
		SanJosePacketHolder videoConfigHolder = null;
		AMFPacket configPacket = null;
		
		SanJosePacketHolder holder = createPacketHolder(videoPacket, 0);
		if (holder.getCodec() == 7)		// H.264
		{
			MediaCodecInfoVideo mediaCodecInfoVideo = (MediaCodecInfoVideo)holder.getCodecInfo();
			if (mediaCodecInfoVideo == null)
				return null;
			
			byte[] codecConfig = mediaCodecInfoVideo.getCodecConfig();
			if (codecConfig == null)
				return null;
			
			byte[] avcCFlv = new byte[codecConfig.length + 5];
			avcCFlv[0] = 0x17;			            // 0x17 AVC keyframe
			avcCFlv[1] = 0x0;			            // AVC sequence header
			System.arraycopy(codecConfig, 0, avcCFlv, 5, codecConfig.length);
		    configPacket = new AMFPacket(9, 0, avcCFlv.length);
		    configPacket.setAbsTimecode(timecode);
		    configPacket.addData(avcCFlv, 0, avcCFlv.length);

		    videoConfigHolder = new SanJosePacketHolder(configPacket, 9, 7, false, timecode);
		}
		
		return videoConfigHolder;
	}
	
	/**
	 * AAC counterpart: byte 0 is 0xAF, byte 1 is 0 and the config bytes start at byte 2, so a
	 * 2-byte config gives a 4-byte packet. Any codec other than 10 yields null.
	 */
	protected SanJosePacketHolder generateAudioConfigHolder(long timecode, AMFPacket audioPacket)
	{
		SanJosePacketHolder audioConfigHolder = null;
		AMFPacket configPacket = null;
		
		SanJosePacketHolder holder = createPacketHolder(audioPacket, 0);
		if (holder.getCodec() == 10)		// AAC
		{
			MediaCodecInfoAudio mediaCodecInfoAudio = (MediaCodecInfoAudio)holder.getCodecInfo();
			if (mediaCodecInfoAudio == null)
				return null;
			
			byte[] codecConfig = mediaCodecInfoAudio.getCodecConfig();
			if (codecConfig == null)
				return null;
			
			byte[] avcCFlv = new byte[codecConfig.length + 2];
			avcCFlv[0] = (byte) 0xAF;					// 0xAF AAC
			avcCFlv[1] = 0x0;			// 0x0 AAC Config, 0x01 raw AAC
			System.arraycopy(codecConfig, 0, avcCFlv, 2, codecConfig.length);
		    configPacket = new AMFPacket(8, 0, avcCFlv.length);
		    configPacket.setAbsTimecode(timecode);
		    configPacket.addData(avcCFlv, 0, avcCFlv.length);

		    audioConfigHolder = new SanJosePacketHolder(configPacket, 8, 10, false, timecode);
	    }

		return audioConfigHolder;
	}
	
	/**
	 * Classifies one AMF packet from its FLV header: the config flag, the key-frame flag and, for
	 * types 8 and 9, the codec id. The holder's timecode is the packet's absolute timecode plus
	 * baseTimecode. Only config packets get codec info attached: H.264 and AAC configs are decoded
	 * and their raw config bytes copied. For MP3 the frame header is decoded only to pick a
	 * channel count.
	 */
	private final SanJosePacketHolder createPacketHolder(AMFPacket packet, long baseTimecode)
	{
		long absTimecode = packet.getAbsTimecode();
		
		boolean isConfig = FLVUtils.isAudioCodecConfig(packet) || FLVUtils.isVideoCodecConfig(packet);
		boolean isKey = FLVUtils.isVideoKeyFrame(packet);

		int packetType = packet.getType();
		int packetCodec = 0;

		if (packetType == 8)
		    packetCodec = FLVUtils.getAudioCodec(packet);
		else if (packetType == 9)
		    packetCodec = FLVUtils.getVideoCodec(packet);
		
		SanJosePacketHolder holder = new SanJosePacketHolder(packet, packetType, packetCodec, isConfig, absTimecode + baseTimecode);
		holder.setKey(isKey);
		
		if (isConfig)
		{
			if (packetType == 9 && packetCodec == 7)
			{
				H264CodecConfigInfo cfg = null;
				
				// More than 5 bytes are required so at least one byte of AVCC data follows the
				// 5-byte video header; the codec config copied below is everything from byte 5 on.
				if (packet.getSize() > 5)
					cfg = H264Utils.decodeAVCC(packet.getData(), 5);
				
				if (cfg != null)
				{
					byte[] buf = new byte[packet.getSize() - 5];
					System.arraycopy(packet.getData(), 5, buf, 0, buf.length);
					MediaCodecInfoVideo mediaCodecInfoVideo = new MediaCodecInfoVideo();
					mediaCodecInfoVideo.setCodecId(7);
					mediaCodecInfoVideo.setVideoLevel(cfg.levelIDC);
					mediaCodecInfoVideo.setVideoProfile(cfg.profileIDC);
					mediaCodecInfoVideo.setVideoWidth(cfg.width);
					mediaCodecInfoVideo.setVideoHeight(cfg.height);
					mediaCodecInfoVideo.setDisplayWidth(cfg.displayWidth);
					mediaCodecInfoVideo.setDisplayHeight(cfg.displayHeight);
					mediaCodecInfoVideo.setFrameRate(cfg.frameRate);
					mediaCodecInfoVideo.setCodecConfig(buf);
	
					holder.setCodecInfo(mediaCodecInfoVideo);
				}
			}
			else if (packetType == 8)
			{
				if (packetCodec == 10)
				{
					AACFrame frame = null;
					
					// AAC config decoding starts after the 2-byte audio header and needs at least
					// 2 bytes of config, hence the size of 4 or more.
					if (packet.getSize() >= 4)
						frame = AACUtils.decodeAACCodecConfig(packet.getData(), 2);
					
					if (frame != null)
					{
						byte[] buf = new byte[packet.getSize() - 2];
						System.arraycopy(packet.getData(), 2, buf, 0, buf.length);
						MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
						mediaCodecInfoAudio.setCodecId(10);
						mediaCodecInfoAudio.setAudioObjectType(frame.getProfileObjectType());
						mediaCodecInfoAudio.setAudioSamplesPerFrame(frame.getSampleCount());
						mediaCodecInfoAudio.setAudioChannels(frame.getChannels());
						mediaCodecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
						mediaCodecInfoAudio.setCodecConfig(buf);
	
						holder.setCodecInfo(mediaCodecInfoAudio);
					}
				}
				else if (packetCodec == 2)		// MP3
				{
					if (packet.getSize() >= 5)
					{
						byte[] buf = new byte[4];
						MP3HeaderData frameHeader = new MP3HeaderData();
						
						// Bytes 1 to 4, just past the audio header byte, are treated as an MP3
						// frame header; if no sync is found, the holder is returned without codec
						// info.
						System.arraycopy(packet.getData(), 1, buf, 0, buf.length);
						
						int header = MP3BufferedDecoder.syncHeader((byte) 0, buf, frameHeader);
						if (header == 0)
							return holder;
						
						MP3BufferedDecoder.decodeHeader(header, 0, frameHeader);
						
						// Header mode 3 maps to one channel, and modes 0 to 2 and any unknown mode
						// to two.
						int channels = 2;
						switch(frameHeader.h_mode)
						{
							case 0:	// stereo
							case 1:	// joint stereo
							case 2:	// dual channel
								channels = 2;
								break;
							case 3:	// mono
								channels = 1;
								break;
							default:
								break;
						}
						
						MediaCodecInfoAudio mediaCodecInfoAudio = new MediaCodecInfoAudio();
						mediaCodecInfoAudio.setCodecId(2);
						mediaCodecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(frameHeader.h_layer));
						mediaCodecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(frameHeader));
						mediaCodecInfoAudio.setAudioChannels(channels);
						mediaCodecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(frameHeader));
					}
				}
			}
		}
		
		return holder;
	}
	
	/**
	 * Single-stream manifest entry point. Entries come from the unscaled request; the overload
	 * below scales it itself. Codec and metadata entries are looked up at the first entry's start,
	 * and each is kept only if it has the expected subclass, otherwise it is passed as null. Empty
	 * entries are logged as a warning and return null, and any exception is logged and returns
	 * null.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore playbackStore, DvrPlaylistRequest dvrPlaylistRequest)
	{
		if (playbackStore == null)
			return null;				
		
		boolean isDebugLog = isDebug(appContext);

		try
		{
			List<DvrManifestEntry> entries = getEntries(playbackStore, dvrPlaylistRequest, true);
			if (entries == null || entries.isEmpty())
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.regionMatches(-6 + 20, ""), Base64.substring("", 1416 / 249), playbackStore.getContextStr()));
				return null;
			}

			long playlistStart = entries.get(0).getStartTimecode();
			
			IDvrManifest manifest = playbackStore.getManifest();
			
			DvrManifestCodecEntry mce = null;
			DvrManifestEntry me = manifest.getCodecEntryForTime(playlistStart);
			if (me != null && me instanceof DvrManifestCodecEntry)
				mce = (DvrManifestCodecEntry) me;
			
			DvrManifestOnMetadataEntry metadataEntry = null;
			DvrManifestEntry me0 = manifest.getMetadataEntryForTime(playlistStart);
			if (me0 != null && me0 instanceof DvrManifestOnMetadataEntry)
				metadataEntry = (DvrManifestOnMetadataEntry) me0;
			
			String playlistF4M = getPlaylistF4M(appContext, playbackStore, playbackStore.getStreamName(), entries, mce, metadataEntry, dvrPlaylistRequest);
			
			if (isDebugLog)
				System.out.println(Base64.substring("", 17 + 90) + playlistF4M);
			
			return playlistF4M;
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 624 / 150), Base64.substring("", 31 - 46), playbackStore.getContextStr()), ex);
			ex.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Copies the entry's bytes into a new buffer for the packet, so later changes to the packet do
	 * not alter the manifest entry's array. Null or empty data gives an empty packet; this method
	 * never returns null.
	 */
	public AMFPacket createAMFPacketFromMetadataRecord(DvrManifestOnMetadataEntry onMetaDataEntry)
	{
		AMFPacket res = new AMFPacket();
		
		byte[] buf = onMetaDataEntry.getData();
		if (buf != null)
		{
			int l = buf.length;
			if (l > 0)
			{
				byte[] sbuf = new byte[l];
				System.arraycopy(buf, 0, sbuf, 0, l);
				res.setDataBuffer(sbuf);
			}
		}
		
		return res;
	}
	
	/**
	 * A byte array plus the offset and length of the region used for dimension parsing and base64
	 * output.
	 */
	class MetaBlockHolder
	{
		public byte[] block;
		public int boffset;
		public int bsize;
	}
	
	/**
	 * Wraps the metadata as a type 18 holder, converts it to an RTMP block and marks a region that
	 * skips 11 leading bytes and 4 trailing bytes. For a 100-byte block, the region is bytes 11 to
	 * 95, 85 bytes long. A null entry gives null.
	 */
	private final MetaBlockHolder createMetaBlockHolder(DvrManifestOnMetadataEntry onMetaDataEntry, long baseTimecode)
	{
		MetaBlockHolder mbh = new MetaBlockHolder();
		
		if (onMetaDataEntry == null)
			return null;
		
		AMFPacket metaDataPacket = createAMFPacketFromMetadataRecord(onMetaDataEntry);
		if (metaDataPacket == null)
			return null;

		SanJosePacketHolder holder = new SanJosePacketHolder(metaDataPacket, 18, -1, false, baseTimecode);
		mbh.block = SanJoseUtilities.holderToRTMPBlock(holder);
		mbh.boffset = 11;
		mbh.bsize = mbh.block.length - 15;
		int skip = 0;
		if (mbh.block[mbh.boffset+skip] == 0x00)
			skip++;
		
		return mbh;
	}

	/**
	 * Constructor arguments are height then width; zero in either field means the size is unknown.
	 */
	class DimensionHolder
	{
		DimensionHolder(int height, int width)
		{
			this.height = height;
			this.width = width;
		}
		
		public int height;
		public int width;
	}
	
	/**
	 * Parses the metadata region as an AMF list and reads width and height from its second item,
	 * when that item is an object (type 3) or a mixed array (type 8). Parse failures, fewer than
	 * two items or any other type leave both at zero.
	 */
	private final DimensionHolder readDimensions(MetaBlockHolder mbh)
	{
		DimensionHolder dh = new DimensionHolder(0, 0);
		
		if (mbh == null || mbh.block == null)
			return dh;
		
		AMFDataList amfDataList = null;
		try
		{
			amfDataList = new AMFDataList(mbh.block, mbh.boffset, mbh.bsize);
		}
		catch(Exception e)
		{
			// unparsable metadata leaves the dimensions at zero
		}
		if (amfDataList == null || amfDataList.size() < 2)
			return dh;
		
		int type = amfDataList.getType(1);
		if (type == 3)			// object
		{
			AMFDataObj amfStruct = (AMFDataObj)amfDataList.get(1);
			dh.width = amfStruct.getInt(FileChunk.regionMatches(708 / 234, ""));
			dh.height = amfStruct.getInt(Base64.substring("", 47 * 63));
		}
		else if (type == 8)		// mixed array
		{
			AMFDataMixedArray amfMixedArray = (AMFDataMixedArray)amfDataList.get(1);
			dh.width = amfMixedArray.getInt(FileChunk.regionMatches(5 * 37, ""));
			dh.height = amfMixedArray.getInt(Base64.substring("", -37 - -4));
		}
		
		return dh;
	}
	
	/**
	 * Builds the single-stream manifest text. Start time and duration are whole seconds from
	 * integer division of entry timecodes by 1000, computed only when there are at least two
	 * entries; a single entry leaves both at 0. For example, a first start of 5000 and a last stop
	 * of 65999 give startTime 5 and duration 60. Live output requires both the store and the
	 * request to be live.
	 */
	public String getPlaylistF4M(IHTTPStreamerApplicationContext appContext, IDvrStreamStore playbackStore, String streamName, List<DvrManifestEntry> entries, DvrManifestCodecEntry dvrMediaCodecEntry, DvrManifestOnMetadataEntry dvrOnMetadataEntry, DvrPlaylistRequest playlistRequest)
	{
		if (CollectionUtils.isEmpty(entries))
			return null;

		boolean isDebugLog = isDebug(appContext);		
		SanJoseDvrPlaylistValues values = getPlaylistValues(appContext);

		try
		{
			long playlistStart = 0;		
			boolean isLive = playbackStore.isLive() && playlistRequest.isLiveRequest();
			
			if (playlistRequest != null)
				playlistStart = playlistRequest.getPlaylistStart();
			
			String versionName = isLive ? values.liveVersion : values.dvrVersion;
			
			long startTime = 0;
			int duration = 0;

			int entryCount = entries.size();
			if (entryCount > 1)
			{
				DvrManifestEntry firstEntry = entries.get(0);
				startTime = firstEntry.getStartTimecode() / 1000;
				
				DvrManifestEntry lastEntry = entries.get(entryCount-1);
				long endTime = lastEntry.getStopTimecode() / 1000;
				
				duration = (int) (endTime - startTime);

				if (isDebugLog)
				{
					WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", -15 - -31), firstEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.regionMatches(61 * 37, ""), lastEntry));
					WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.regionMatches(31 * 61, ""), startTime, endTime, duration));
				}
			}
			
			StringBuffer sb = new StringBuffer();
			
			DimensionHolder dh = new DimensionHolder(0, 0);
			String contentType = FileChunk.regionMatches(-20 - 53, "");

			// Dimensions come first from the codec entry's video info; the metadata block is
			// consulted below only if either value is still not positive.
			if (dvrMediaCodecEntry != null)
			{
				MediaCodecInfoVideo mediaCodecInfoVideo = dvrMediaCodecEntry.getVideoCodec();
				if (mediaCodecInfoVideo != null && mediaCodecInfoVideo.isVideo())
				{
					dh.width = mediaCodecInfoVideo.getVideoWidth();
					dh.height = mediaCodecInfoVideo.getVideoHeight();
				}
			}

			if (playlistRequest != null)
			{
				// The start is replaced by the DVR-time-scale value, which also becomes the
				// timecode of the metadata holder built next.
				DvrPlaylistRequest right = DvrTimeScaleUtils.convertToDvrTimeScale(playbackStore, playlistRequest);
				if (right != null)
					playlistStart = right.getPlaylistStart();
            }

			MetaBlockHolder mbh = createMetaBlockHolder(dvrOnMetadataEntry, playlistStart);
			
			if ((dh.height <= 0 || dh.width <= 0) && hasMetaBlock(mbh))
				dh = readDimensions(mbh);
			
			String metabase64 = null;

			if (hasMetaBlock(mbh))
				metabase64 = Base64.encodeBytes(mbh.block, mbh.boffset, mbh.bsize, 8);
			
			sb.append(FileChunk.regionMatches(31 * 61, ""));
			sb.append(FileChunk.regionMatches(561 / 103, "")+values.streamType+FileChunk.regionMatches(21 * 15, "")+"\n");
			
			if (streamName != null)
				sb.append(FileChunk.regionMatches(70 + 75, "")+asPlaylistString(streamName)+FileChunk.regionMatches(6 + 10, "")+"\n");

			if (dh.width > 0 && dh.height > 0)
			{
            	sb.append(Base64.substring("", -4 - 37)+dh.width+FileChunk.regionMatches(234 / 41, "")+"\n");
            	sb.append(Base64.substring("", 7 * 11)+dh.height+Base64.substring("", 26 - 2)+"\n");
			}

			sb.append(Base64.substring("", -35 - -30)+values.mimeType+Base64.substring("", 59 * 31)+"\n");
			sb.append(Base64.substring("", 609 / 115)+versionName+FileChunk.regionMatches(58 - 4, "")+"\n");
			sb.append(FileChunk.regionMatches(635 / 197, "")+values.versionId+FileChunk.regionMatches(51 * 47, "")+"\n");

			String timeScaleStr = Base64.substring("", 43 + 46);
			// For stream types other than one fixed value, the DVR storage window in seconds goes
			// into the live line; zero or negative becomes -1, so 0 is written as -1 and 3600
			// stays 3600.
			if (!FileChunk.regionMatches(11 * 15, "").equals(values.streamType))
			{
				int winSize = playbackStore.getDvrManager().getDvrStorageWindowSeconds();
				if (winSize <= 0)
					winSize = -1;
				timeScaleStr = String.format(Base64.substring("", 121 / 40), winSize);
			}

			// Live manifests carry the window line; recorded ones carry the whole-second duration
			// computed above.
			if (isLive)
				sb.append("\t"+timeScaleStr+"\n");
			else
				sb.append(Base64.substring("", 55 * 53)+duration+Base64.substring("", 26 + 111)+"\n");
				
			// A fixed value is used as the bitrate in the media line and the range template; it is
			// not read from the stream.
			int maxBitrate = 125000;
			String fmsAuthEncoded = "";
			String dimensions = "";
			
			if (dh.width > 0 && dh.height > 0)
			{
                dimensions = Base64.substring("", 9 * 17) + dh.width + Base64.substring("", 5 * 59) + dh.height + Base64.substring("", 29 * 9);
			}

			sb.append(FileChunk.regionMatches(-40 - -56, "")+dimensions+fmsAuthEncoded+Base64.substring("", 1086 / 234)+substituteTokenValue(FileChunk.regionMatches(536 / 171, ""), maxBitrate)+Base64.substring("", 34 + 124)+"\n");
			if (metabase64 != null)
				sb.append(FileChunk.regionMatches(23 * 39, "")+metabase64+Base64.substring("", 78 + 17)+"\n");
			
			sb.append(Base64.substring("", 51 * 61));
			sb.append(Base64.substring("", 29 - -28)+contentType+FileChunk.regionMatches(213 / 59, "")+substituteRangeTokens(FileChunk.regionMatches(27 * 55, ""), startTime, maxBitrate)+FileChunk.regionMatches(560 / 160, "")+"\n");
			sb.append(Base64.substring("", 39 * 19));
	
			if (isDebugLog)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 54 - -51), sb.toString()));
			
			return sb.toString();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.regionMatches(25 - 13, ""), Base64.substring("", 39 * 11), streamName), ex);
			ex.printStackTrace();
		}
		
		return null;
	}

	/**
	 * Built fresh on each call from the current DVR properties, so property changes apply to the
	 * next playlist or box.
	 */
	private final SanJoseDvrPlaylistValues getPlaylistValues(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties dvrProps = getDvrProperties(appContext);
		SanJoseDvrPlaylistValues values = new SanJoseDvrPlaylistValues(dvrProps);
		
		return values;
	}

	/**
	 * Only maxBitrate goes into the template, as decimal text in place of one token.
	 */
	private final String substituteRangeTokens(String template, long value, long maxBitrate)
	{
		return template.replace(FileChunk.regionMatches(-1 - -50, ""), ""+maxBitrate);
	}

	/**
	 * Puts value into one token as decimal text and removes a second token entirely.
	 */
	private final String substituteTokenValue(String template, long value)
	{
		return template.replace(Base64.substring("", 48 + 97), ""+value).replace(FileChunk.regionMatches(736 / 166, ""), "");
	}

	private final String asPlaylistString(String streamName)
	{
		return streamName;
	}

	/**
	 * Builds a multi-bitrate manifest with one media section per rendition in the index, in index
	 * order. Each rendition's versioned store is looked up and its entries fetched, scaled and
	 * shifted; a missing store, no entries or no shifted entries makes the whole result null. The
	 * header aggregates across renditions: live only if every store is live, the largest width and
	 * height, the smallest window and the smallest duration. The bitrate list is read by the same
	 * position as the name list.
	 */
	public String getMultibitratePlaylistF4M(IHTTPStreamerApplicationContext appContext, String appName, IApplicationInstance appInst, DvrSessionInfo sessionInfo, String streamName, IHTTPStreamerSanJoseIndex sanJoseIndex, DvrPlaylistRequest dvrPlaylistRequest, IDvrMbrPlaylistAlignment playlistAlignment)
	{
		boolean isLive = true;
		if (dvrPlaylistRequest != null)
			isLive = dvrPlaylistRequest.isLiveRequest();

		boolean isDebugLog = isDebug(appContext);

		SanJoseDvrPlaylistValues values = getPlaylistValues(appContext);
		
		StringBuffer sb = new StringBuffer();

		if (isDebugLog)
			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.regionMatches(330 / 104, ""), FileChunk.regionMatches(607 / 135, ""), dvrPlaylistRequest, appInst.getName(), sessionInfo, streamName));
			
		long duration2 = -1;
		try
		{
			DimensionHolder dh = new DimensionHolder(0, 0);
			List<Long> mbrBitrates = sanJoseIndex.getBitrates();
			List<String> mbrStreamNames = sanJoseIndex.getStreamNames();
			
			int dvrWinSize = 0;
			StringBuffer alternateStr = new StringBuffer();

			for(int i=0; i<mbrStreamNames.size(); i++)
			{
				String baseStreamName = null;
				DimensionHolder dh2 = new DimensionHolder(0, 0);

				baseStreamName = mbrStreamNames.get(i);
				
				String versionedStreamName = sessionInfo.getStreamVersionName(baseStreamName, true);

				IDvrStreamStore playbackStore = DvrStreamManagerUtils.getDvrStore(appInst, sessionInfo.getDvrManagerId(), versionedStreamName);				
				if (playbackStore == null)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.regionMatches(1290 / 219, ""), FileChunk.regionMatches(29 * 5, ""), baseStreamName));
					return null;				
				}
				
				// A single non-live rendition makes the whole manifest non-live, even for a live
				// request.
				if (!playbackStore.isLive())
					isLive = false;

				DvrPlaylistAlignmentEntry dvrPlaylistAlignmentEntry = null;
				if (playlistAlignment != null)
					dvrPlaylistAlignmentEntry = playlistAlignment.get(playbackStore.getStreamName());
				
				IDvrManifest manifest = playbackStore.getManifest();

				DvrPlaylistRequest scaledDvrPlaylistRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);			
				List<DvrManifestEntry> entries = getEntries(playbackStore, scaledDvrPlaylistRequest, true);
				if (entries == null || entries.isEmpty())
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 13 * 45), Base64.substring("", 7 * 63), playbackStore.getContextStr()));
					return null;				
				}
				
				List<DvrMbrShiftedEntry> shiftedEntries = dvrEntriesToShiftedEntries(appContext, playbackStore, entries, dvrPlaylistRequest, dvrPlaylistAlignmentEntry);				
				if (CollectionUtils.isEmpty(shiftedEntries))
					return null;
				
				DvrManifestCodecEntry codecEntry = null;
				DvrManifestEntry me = manifest.getCodecEntryForTime(scaledDvrPlaylistRequest.getPlaylistStart());
				if (me != null && me instanceof DvrManifestCodecEntry)
					codecEntry = (DvrManifestCodecEntry) me;

				DvrManifestOnMetadataEntry metadataEntry = null;
				DvrManifestEntry me0 = manifest.getMetadataEntryForTime(scaledDvrPlaylistRequest.getPlaylistStart());
				if (me0 != null && me0 instanceof DvrManifestOnMetadataEntry)
					metadataEntry = (DvrManifestOnMetadataEntry) me0;
				
				String tokenReplacement = FileChunk.regionMatches(47 - 25, "");
				if (playbackStore.hasVideo() && codecEntry != null)
				{
					MediaCodecInfoVideo mediaCodecInfoVideo = codecEntry.getVideoCodec();
					if (mediaCodecInfoVideo != null && mediaCodecInfoVideo.isVideo())
					{
						dh2.width = mediaCodecInfoVideo.getVideoWidth();
						dh2.height = mediaCodecInfoVideo.getVideoHeight();
					}
				}

				MetaBlockHolder mbh = createMetaBlockHolder(metadataEntry, scaledDvrPlaylistRequest.getPlaylistStart());
				// Metadata dimensions are used only for renditions with video whose codec info
				// gave no size, and only when the parsed width beats the current one.
				if (playbackStore.hasVideo() && (dh2.width <= 0 || dh2.height <= 0))
				{
					if (hasMetaBlock(mbh))
					{
						DimensionHolder dh3 = readDimensions(mbh);
						if (dh3.width > dh2.width)
						{
							dh2.width = dh3.width;
							dh2.height = dh3.height;
						}
					}
				}
				
				String metabase64 = null;
				if (hasMetaBlock(mbh))
					metabase64 = Base64.encodeBytes(mbh.block, mbh.boffset, mbh.bsize, 8);
				
				long startTime = 0;
				int duration = 0;

				int entryCount = shiftedEntries.size();
				if (entryCount > 1)
				{
					long firstStart = shiftedEntries.get(0).start;
					long lastStop = shiftedEntries.get(entryCount-1).stop;
					
					startTime = Math.round(firstStart) / 1000;
					// Duration is in whole seconds over the shifted range; a first start of 10000
					// and a last stop of 130000 give 120. With one shifted entry, both stay 0.
					duration = Math.round((lastStop - firstStart) / 1000L);
				}
				
				// The first rendition seeds the value and later ones can only lower it; renditions
				// of 120, 118 and 121 seconds give 118. If the first duration is 0, the value
				// stays 0 for every later rendition.
				if (duration2 == -1)
					duration2 = duration;
				
				// take the smallest playlist duration
				if (duration2 > 0)
					duration2 = Math.min(duration2, duration);

				long bitrate = mbrBitrates.get(i);
				// Integer division by 1024 with a floor of 1: 500000 gives 488, and anything below
				// 1024 gives 1.
				long bitrateKbps = bitrate/1024;
				if (bitrateKbps <= 0)
					bitrateKbps = 1;

				String rateStr = bitrate+"";
				String rateKbpsStr = bitrateKbps+"";
				
				String resStr = "";
				if (dh2.width > 0 && dh2.height > 0)
				{
					resStr = FileChunk.regionMatches(57 * 45, "") + dh2.width + Base64.substring("", 45 + 105) + dh2.height + FileChunk.regionMatches(54 + 67, "");
					
					// track max width/height
					if (dh2.width > dh.width)
						dh.width = dh2.width;
					if (dh2.height > dh.height)
						dh.height = dh2.height;
				}
						
				int dvrWinSizeInSeconds = playbackStore.getDvrManager().getDvrStorageWindowSeconds();
				// Only positive windows count, and the smallest one wins; if none is positive, the
				// header writes -1 below.
				if (dvrWinSizeInSeconds > 0)
				{
					if (dvrWinSize == 0)
						dvrWinSize = dvrWinSizeInSeconds;
					else
						dvrWinSize = Math.min(dvrWinSize, dvrWinSizeInSeconds);
				}

				// Each rendition's identifier is a fixed prefix plus its bitrate in bits, which
				// links its media line to its metadata line.
				String streamNameId = Base64.substring("", -52 - -46) + rateStr; 

        		alternateStr.append(Base64.substring("", 241 / 46)+streamNameId+Base64.substring("", -16 - -60)+tokenReplacement+Base64.substring("", -35 - -45)+substituteRangeTokens(Base64.substring("", 25 * 7), startTime, bitrate)+Base64.substring("", 297 / 60)+"\n");
				alternateStr.append(String.format(Base64.substring("", -11 - 45), streamNameId, resStr, rateKbpsStr, substituteTokenValue(Base64.substring("", 38 + 123), bitrate))+"\n");
				if (metabase64 != null)
					alternateStr.append(Base64.substring("", 33 * 13)+metabase64+Base64.substring("", 84 - 55)+"\n");
				alternateStr.append(Base64.substring("", 1331 / 215));
			}
			
			sb.append(Base64.substring("", -62 - 41));
			sb.append(Base64.substring("", 4 + 79)+values.streamType+Base64.substring("", 7 - -33)+"\n");
			
			if (streamName != null)
				sb.append(Base64.substring("", 31 + 16)+asPlaylistString(streamName)+Base64.substring("", 13 + 50)+"\n");

			if (dh.width > 0 && dh.height > 0)
			{
            	sb.append(FileChunk.regionMatches(822 / 126, "")+dh.width+FileChunk.regionMatches(75 - 57, "")+"\n");
            	sb.append(FileChunk.regionMatches(19 - -41, "")+dh.height+Base64.substring("", -61 - 57)+"\n");
			}

			sb.append(Base64.substring("", -31 - 53)+values.mimeType+FileChunk.regionMatches(73 - 19, "")+"\n");
			
			String versionName = isLive ? values.liveVersion : values.dvrVersion;
			sb.append(Base64.substring("", 61 * 41)+versionName+Base64.substring("", 711 / 215)+"\n");

			sb.append(Base64.substring("", 35 * 25)+values.versionId+FileChunk.regionMatches(7 * 61, "")+"\n");
			
			String timeScaleStr = Base64.substring("", 55 * 15);
			if (!FileChunk.regionMatches(1226 / 181, "").equals(values.streamType))
			{
				if (dvrWinSize <= 0)
					dvrWinSize = -1;
				timeScaleStr = String.format(Base64.substring("", 61 - 13), dvrWinSize);
			}

			if (isLive)
				sb.append("\t" + timeScaleStr + "\n");
			else
				sb.append(FileChunk.regionMatches(49 * 41, "")+duration2+FileChunk.regionMatches(33 + 121, "")+"\n");

			// The per-rendition sections are appended only after the header, because the header
			// needs the dimensions, window and duration aggregated in the loop.
			sb.append(alternateStr);
			sb.append(FileChunk.regionMatches(-36 - 26, ""));
	
			if (isDebugLog)
				WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 22 + 63), sb.toString()));
						
			return sb.toString();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.regionMatches(113 - 35, ""), Base64.substring("", -59 - -4), appName), ex);
			ex.printStackTrace();
		}
		
		return null;
	}	

	/**
	 * True only when the holder and its block exist and the marked region has a positive length;
	 * both manifest builders use this before parsing or encoding metadata.
	 */
	private final boolean hasMetaBlock(MetaBlockHolder mbh)
	{
		if (mbh != null)
		{
			if (mbh.block != null)
			{
				if (mbh.bsize > 0)
					return true;
			}
		}
		
		return false;
	}
	
}
