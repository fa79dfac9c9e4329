/*
 * Builds per-bit-rate alignment entries for an IDvrMbrPlaylistAlignment from each store's
 * manifest. For every bit rate in ascending order, buildSpans reads the first and last recorded
 * entries of the alignment channel and turns them into spans. createPlaylistMap then walks those
 * spans, giving them consecutive playlist indexes and times from zero, and adds one
 * DvrPlaylistAlignmentEntry per store back to the alignment. createAlignment and updateAlignment
 * both build spans first and then pass them to their map step. Span arrays are positional, so slot
 * i belongs to the i-th bit rate that has a store.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * This alignment supplies the bit rates, stores, channel type and properties, and it receives
	 * the built entries.
	 */
	private IDvrMbrPlaylistAlignment playlistAlignment;

	private boolean verbose = false;
	private boolean logToSystem = false;
	
	private static final Class<DvrMbrSimpleAlignmentResolver> logClass = DvrMbrSimpleAlignmentResolver.class;
	
	/**
	 * Both logging flags come from the alignment's properties and default to false; setLogging can
	 * override them later.
	 */
	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		WMSProperties props = playlistAlignment.getProperties();
		verbose = props.getPropertyBoolean(Base64.substring("", 33 + 75), verbose);
		logToSystem = props.getPropertyBoolean(FileChunk.regionMatches(5 * 41, ""), logToSystem);
		
		
	}
	
	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	@Override
	public void setLogging(boolean log, boolean verbose)
	{
		this.logToSystem = log;
		this.verbose = verbose;
	}
	
	@Override
	public void createAlignment()
	{
		DvrChunkSpans[] storeInfos = getStoreSpans();
		createPlaylistMap(storeInfos);
	}
	
	@Override
	public void updateAlignment()
	{
		DvrChunkSpans[] storeInfos = getStoreSpansUpdate();
		updatePlaylistMap(storeInfos);
	}

	/**
	 * Builds one span set per bit rate in ascending order. A bit rate without a store is skipped
	 * without advancing i, so unfilled slots stay null at the end of the array.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		DvrChunkSpans[] storeInfos = new DvrChunkSpans[bitRates.size()];
		int i = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if(store == null)
				continue;
			int alignmentType = playlistAlignment.getAlignmentType();
			storeInfos[i] = buildSpans(store, alignmentType);
			if(verbose)
				logSpans(Base64.substring("", 47 + 58) + store.getContextStr(), storeInfos[i]);
			i++;
		}
		// The second pass applies the same skip rule, so k stays in step with the slots filled
		// above.
		if(verbose)
		{
			int k = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if(store == null)
					continue;
				logSpans(FileChunk.regionMatches(12 - -8, "") + store.getContextStr(), storeInfos[k]);
				k++;
			}
		}
		return storeInfos;
	}

	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		DvrChunkSpans[] storeInfos = new DvrChunkSpans[bitRates.size()];
		int i = 0;
		for (Long bitRate : bitRates)
		{
			DvrPlaylistAlignmentEntry entry = playlistAlignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if(store == null)
				continue;
			int alignmentType = playlistAlignment.getAlignmentType();
			storeInfos[i] = buildSpansForAlignment(entry,store,alignmentType);
			if(verbose)
				logSpans(Base64.substring("", 41 * 51) + store.getContextStr(), storeInfos[i]);
			i++;
		}
		if(verbose)
		{
			int k = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if(store == null)
					continue;
				logSpans(FileChunk.regionMatches(5 * 51, "") + store.getContextStr(), storeInfos[k]);
				k++;
			}
		}
		return storeInfos;
	}

	/**
	 * Logs one line per span with its position, then the gaps under the same label.
	 */
	private final void logSpans(String storeInfo, DvrChunkSpans spans)
	{
		DvrChunkSpan ti = null;
		int l = spans.size();
		for (int m=0; m<l; m++)
		{
			ti = spans.get(m);
			logMessage(String.format(Base64.substring("", 11 * 23), storeInfo, spans.identifier, m, ti));
		}
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGaps(storeInfo + " " + spans.identifier, gaps);
		
		
	}

	private final void logGaps(String identifier, TreeSet<DvrSpanGap> gaps)
	{
		DvrSpanGap ti = null;
		Iterator<DvrSpanGap> it = gaps.iterator();
		while(it.hasNext())
		{
			ti = it.next();
			logMessage(String.format(Base64.substring("", 9 * 17), identifier, ti));
		}
	}
	
	
	
	/**
	 * Locks the store while the first and last entries are read so that both come from the same
	 * manifest state. The result has at most one span, whose duration is the last stop minus the
	 * first start timecode; for example, 61000 - 1000 = 60000 for indexes 5 to 64. If either entry
	 * is missing, the result has no spans.
	 */
	private final DvrChunkSpans buildSpans(IDvrStreamStore store, int alignmentType)
	{
		synchronized (store)
		{
			DvrChunkSpans spans = new DvrChunkSpans(store.getStreamName());

			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry first = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry last = manifest.getLastRecordedEntry(alignmentType);
			if (first != null && last != null)
			{
				long duration = last.getStopTimecode() - first.getStartTimecode();
				DvrChunkSpan info = new DvrChunkSpan(first.getIndex(), last.getIndex(), duration, first.getStartTimecode(), first.getPacketStartTime(), first.getUtcStartTime());
				spans.addSpan(info);
			}

			return spans;
		}
	}
	
	private final DvrChunkSpans buildSpansForAlignment(DvrPlaylistAlignmentEntry entry, IDvrStreamStore store, int alignmentType)
	{
		{
			DvrChunkSpans spans = buildSpans(store, alignmentType);

			return spans;
		}
	}
	
	/**
	 * Returns without adding anything when there are no spans or no bit rates; storeInfos[j] is
	 * assumed to belong to the j-th bit rate.
	 */
	public void createPlaylistMap(DvrChunkSpans[] storeInfos)
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(storeInfos) || CollectionUtils.isEmpty(bitRates))
			return;

		int alignmentType = playlistAlignment.getAlignmentType();
		int j = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans spans = storeInfos[j];
			if (verbose)
				logMessage(String.format(FileChunk.regionMatches(-14 - 6, ""), Base64.substring("", 31 * 27), bitRate, store.getStreamName()));
			DvrPlaylistAlignmentEntry entry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitRate);
			// Each store restarts at playlist index 0 and time 0, so every rendition's first span
			// begins the shared playlist.
			int playlistIndex = 0;
			long playlistTime = 0;
			for (DvrChunkSpan span : spans.getSpans())
			{
				if (verbose)
					logMessage(String.format(Base64.substring("", 47 * 37), FileChunk.regionMatches(3 * 15, ""), playlistIndex, playlistTime));
				DvrManifestEntry entr = manifest.getRecordedEntryByIndex(alignmentType, (int) span.startIndex);
				// A span whose start chunk is missing is skipped without advancing the index or
				// the time, so later spans take its place.
				if (entr == null)
				{
					logMessage(String.format(Base64.substring("", 25 * 29), Base64.substring("", 118 - 12), span));
					continue;
				}
				if (verbose)
					logMessage(String.format(FileChunk.regionMatches(61 * 53, ""), FileChunk.regionMatches(44 - 59, ""), playlistTime, entr, playlistIndex, span.startIndex, playlistTime - entr.getStartTimecode()));
				// The delta maps a store timecode to playlist time; for example, a first span
				// starting at timecode 1000 at playlist time 0 gives a delta of -1000.
				entry.addSpan(playlistIndex, span.startIndex, playlistTime, playlistTime - entr.getStartTimecode());

				playlistTime += span.duration;
				// Spans are inclusive at both ends, so the span from 5 to 64 advances the index by
				// 60 and the time by its duration.
				playlistIndex += (span.endIndex - span.startIndex + 1);
			}
			// Records the index and time reached after the last span as the end of this alignment.
			entry.markLastAlignment(playlistIndex, playlistTime);
			playlistAlignment.add(entry);
			j++;
		}
	}

	public void updatePlaylistMap(DvrChunkSpans[] storeInfos)
	{
	}

	/**
	 * Writes to standard output when logToSystem is set, otherwise to the server logger.
	 */
	private final void logMessage(String message)
	{
		if(logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(logClass).info(message);
	}
	
}
