/*
 * Maps one shared playlist index onto several DVR stream stores recorded at different bit rates,
 * so that each index can be served from the requested rendition or, failing that, from a
 * neighbouring one. The constructor pairs bit rates with stores by position and registers this
 * object as a recording listener on every store's DVR manager. It also merges the application's
 * DVR properties and picks the channel type and time scale. Resolvers add one alignment entry per
 * stream, which is kept both by stream name and by ascending bit rate. getAlignedEntryByIndex
 * rebuilds the alignment first if any entry has fallen behind the requested index, then resolves
 * through the stream's own entry or through lower and then higher bit rates. Time resets rebuild
 * the alignment when the entries' deltas drift more than 100 apart.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrRecordingListener;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrMbrPlaylistAlignment implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrPlaylistAlignment> logClass = DvrMbrPlaylistAlignment.class;

	/**
	 * Gap size returned by getMinimumGapSize under packet time; the constructor may replace it
	 * from properties.
	 */
	private int minimumPacketGap = 100;
	private int minimumUtcGap = 750;
	/**
	 * Both maps hold the same entries, filled by add; iterating the bit-rate map in ascending
	 * order is what orders the before and after searches.
	 */
	private final HashMap<String, DvrPlaylistAlignmentEntry> entriesByStream = new HashMap<String, DvrPlaylistAlignmentEntry>();
	private final TreeMap<Long, DvrPlaylistAlignmentEntry> entriesByBitRate = new TreeMap<Long, DvrPlaylistAlignmentEntry>();
	TreeMap<Long, IDvrStreamStore> storesByBitRate = new TreeMap<Long, IDvrStreamStore>();
	/**
	 * Channel type passed to every manifest lookup and delta query; it is switched to audio if any
	 * one store lacks video.
	 */
	private int alignmentType = 9; // video channel
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	private String id;

	private boolean debugLogging = false;
	private boolean verboseLogging = false;

	/**
	 * Starts empty; the constructor copies in the first store's application DVR properties, and
	 * resolvers read their own settings from it.
	 */
	private WMSProperties properties = new WMSProperties();

	/**
	 * Stores are matched to bit rates by position, so stores needs at least as many items as
	 * bitRates; a repeated bit rate keeps only the later store in the map, but every listed store
	 * still gets the listener.
	 */
	public DvrMbrPlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		int i = 0;
		for (Long bitRate : bitRates)
		{
			storesByBitRate.put(bitRate, stores.get(i++));
		}
		// The id is derived from the stores in ascending bit-rate order, because that is the order
		// of the TreeMap's values.
		this.id = DvrMbrAlignmentManager.determineId(storesByBitRate.values());

		for (IDvrStreamStore store : stores)
		{
			store.getDvrManager().addDvrRecordingListener(this);
		}

		IApplicationInstance appInstance = null;

		for (IDvrStreamStore store : stores)
		{
			if (appInstance == null)
				appInstance = store.getAppInstance();
			
			if (!store.hasVideo())
				alignmentType = 8; // audio channel
		}
		if (appInstance != null)
		{
			WMSProperties channelProps = appInstance.getDvrProperties();
			properties.putAll(channelProps);
		}

		// Each setting is read with the current field value as its default, so missing keys keep
		// 100 and 750; the verbose flag's default is still false here because debugLogging is read
		// on the following line.
		minimumPacketGap = properties.getPropertyInt(FileChunk.regionMatches(233 / 35, ""), minimumPacketGap);
		minimumUtcGap = properties.getPropertyInt(Base64.substring("", 41 * 41), minimumUtcGap);
		verboseLogging = properties.getPropertyBoolean(FileChunk.regionMatches(524 / 148, ""), debugLogging);
		debugLogging = properties.getPropertyBoolean(FileChunk.regionMatches(45 * 35, ""), debugLogging);

		// A property can force UTC time; otherwise DvrMbrUtils picks the time scale from the
		// stores.
		if (properties.getPropertyBoolean(FileChunk.regionMatches(21 * 7, ""), false))
		{
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		else
		{
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
		}
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	/**
	 * A second entry with the same stream name or bit rate replaces the earlier one in that map;
	 * size counts stream names.
	 */
	public void add(DvrPlaylistAlignmentEntry playlistAlignmentEntry)
	{
		entriesByStream.put(playlistAlignmentEntry.getStreamName(), playlistAlignmentEntry);
		entriesByBitRate.put(playlistAlignmentEntry.getBitRate(), playlistAlignmentEntry);
	}

	public DvrPlaylistAlignmentEntry get(String stream)
	{
		return entriesByStream.get(stream);
	}

	public int size()
	{
		return entriesByStream.size();
	}

	/**
	 * Returns the entries with lower bit rates in ascending order, stopping at the store's own
	 * entry; for example, with 300, 800 and 1500 and a store at 800 the result is [300], and a
	 * store with no entry gets every entry.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> entries = new ArrayList<>();
		for (DvrPlaylistAlignmentEntry entry : entriesByBitRate.values())
		{
			if (entry.getStreamName().equals(store.getStreamName()))
				break;
			entries.add(entry);
		}
		return entries;
	}

	/**
	 * Returns the entries after the store's own entry in ascending order; a store with no entry
	 * gets an empty list.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		boolean after = false;
		List<DvrPlaylistAlignmentEntry> entries = new ArrayList<>();
		for (DvrPlaylistAlignmentEntry entry : entriesByBitRate.values())
		{
			if (entry.getStreamName().equals(store.getStreamName()))
			{
				after = true;
				continue;
			}
			
			if (after)
			{
				entries.add(entry);
			}
		}
		return entries;
	}
	

	/**
	 * Synchronized with timeReset so that lookups and recalculations do not interleave. With no
	 * entry for the stream, the result keeps playlistIndex as the store index and reports no
	 * store; a failed fallback reports no store, index -1 and delta 0.
	 */
	public synchronized DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long playlistIndex)
	{
		long storeIndex = 0;
		IDvrStreamStore alignedStore = null;
		long storeDelta = 0;
		if(debugLogging)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 57 * 59), store.getStreamName(), playlistIndex));
			for (DvrPlaylistAlignmentEntry ent : entriesByBitRate.values())
			{
				logManifest(ent.getStore());
				WMSLoggerFactory.getLogger(logClass).info(Base64.substring("", 55 + 3) + ent);
			}
		}
		// Recalculates before the lookup so that indexes beyond the current alignment get spans.
		realignIfMissing(playlistIndex);

		DvrPlaylistAlignmentEntry entry = get(store.getStreamName());
		storeIndex = playlistIndex;
		if (entry != null)
		{
			boolean useAlternative = entry.hasAlternative(playlistIndex);
			if (!useAlternative)
			{
				storeIndex = entry.getStoreIndex(playlistIndex);
				storeDelta = entry.getStoreDelta(playlistIndex);
				alignedStore = store;

				// A negative mapped index skips the manifest check and is returned with the
				// requesting store.
				if(storeIndex >= 0)
				{
					DvrManifestEntry de = alignedStore.getRecordedEntryByIndex(alignmentType, (int) storeIndex);
					// The mapped chunk is not in this store's manifest, so the alignment is
					// rebuilt and the result is cleared before trying other renditions; if none is
					// found, the cleared values are returned.
					if (de == null)
					{
						if(debugLogging)
							WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.regionMatches(695 / 150, ""), playlistIndex, store.getStreamName(), storeIndex));
						useAlternative = true;
						recalculateAlignment();
						storeIndex = -1;
						alignedStore = null;
						storeDelta = 0;
					}
				}
				
			}
			if (useAlternative)
			{
				DvrPlaylistAlignmentEntry alternateEntry = findAlignmentEntry(store, playlistIndex);
				if (alternateEntry != null)
				{
					alignedStore = alternateEntry.getStore();
					storeIndex = alternateEntry.getStoreIndex(playlistIndex);
					storeDelta = alternateEntry.getStoreDelta(playlistIndex);
					DvrManifestEntry de = alignedStore.getRecordedEntryByIndex(alignmentType, (int) storeIndex);
					if(debugLogging)
					{
						WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.regionMatches(757 / 123, ""), 
								playlistIndex,
								alignedStore,
								storeIndex,
								storeDelta,
								de));
					}
					// The alternate rendition lacks the chunk as well, so the result reports no
					// store.
					if (de == null)
					{
						alignedStore = null;
						storeIndex = -1;
						storeDelta = 0;
					}
				}
				else
				{
					if(debugLogging)
						WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", 1003 / 154), store, playlistIndex));
				}
			}
		}
		DvrMbrAlignedEntry ame = new DvrMbrAlignedEntry(store, playlistIndex, alignedStore, storeIndex, storeDelta);

		if(verboseLogging || debugLogging)
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.substring("", -13 - 12), store.getStreamName(), playlistIndex, ame));

		return ame;
	}

	/**
	 * Always inspects the video channel, whatever the alignment type is.
	 */
	private final void logManifest(IDvrStreamStore store)
	{
		if (debugLogging)
		{
			DvrChannelManifest videoChannel = store.getManifest().getManifestChannel(9);
			DvrManifestEntry firstEntryVideo = videoChannel.getFirstEntry();
			DvrManifestEntry lastEntryVideo = videoChannel.getLastRecordedEntry();

			WMSLoggerFactory.getLogger(logClass).info(String.format(FileChunk.regionMatches(233 / 38, ""), 
					store.getStreamName(),
					firstEntryVideo.getIndex(),
					lastEntryVideo.getIndex(),
					firstEntryVideo,
					lastEntryVideo));
		}
	}

	/**
	 * Needs at least two entries; it rebuilds when any entry ends before playlistIndex and has no
	 * span covering it.
	 */
	private final void realignIfMissing(long playlistIndex)
	{
		boolean recalc = false;
		DvrPlaylistAlignmentEntry[] entries = entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		
		if (entries.length > 1) 
		{
			for(DvrPlaylistAlignmentEntry entry : entries)
			{
				if(playlistIndex>entry.getLastPlaylistIndex() && !entry.hasEntry(playlistIndex))
				{
					recalc = true;
					break;
				}
			}
		}
		
		if(recalc)
			recalculateAlignment();
	}

	private final void recalculateIfNeeded()
	{
		if (needsRecalculated())
		{
			recalculateAlignment();
		}
	}

	/**
	 * A fresh resolver is built on each call; it works on this object through the alignment
	 * interface.
	 */
	private final void recalculateAlignment()
	{
		IDvrMbrAlignmentResolver alignmentResolver = new DvrMbrAlignmentResolver(this);
		alignmentResolver.updateAlignment();
	}

	/**
	 * Compares every entry's delta with that of the lowest bit rate. For example, deltas of 4000
	 * and 4150 differ by 150, which exceeds 100 and returns true, while 4000 and 4080 return
	 * false; fewer than two entries returns false.
	 */
	public boolean needsRecalculated()
	{
		boolean recalc = false;
		DvrPlaylistAlignmentEntry[] entries = entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
			
		if (entries.length <= 1)
			return recalc;
		
		long deltaTC1 = entries[0].getDeltaSinceLastAlignment(alignmentType);
		
		for (int i = 1; i < entries.length; i++)
		{
			if (Math.abs(entries[i].getDeltaSinceLastAlignment(alignmentType) - deltaTC1) > 100)
			{
				recalc = true;
				break;
			}
		}

		return recalc;
	}

	/**
	 * Lower bit rates are reversed so that the nearest lower one is tried first, followed by
	 * higher ones in ascending order; for example, a request on 1500 among 300, 800 and 1500 tries
	 * 800 and then 300.
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentEntry(IDvrStreamStore store, long playlistIndex)
	{
		DvrPlaylistAlignmentEntry alternateEntry = null;
		
		List<DvrPlaylistAlignmentEntry> beforeEntries = getAlignmentsBefore(store);
		if (!beforeEntries.isEmpty())
		{
			Collections.reverse(beforeEntries);
			alternateEntry = findEntryContaining(playlistIndex, beforeEntries);
		} 

		if (alternateEntry == null)
		{
			List<DvrPlaylistAlignmentEntry> afterEntries = getAlignmentsAfter(store);
			if (!afterEntries.isEmpty())
			{
				alternateEntry = findEntryContaining(playlistIndex, afterEntries);
			}
		}
		
		return alternateEntry;
	}

	private final DvrPlaylistAlignmentEntry findEntryContaining(long playlistIndex, List<DvrPlaylistAlignmentEntry> entries)
	{
		DvrPlaylistAlignmentEntry alternateEntry = null;
		for (DvrPlaylistAlignmentEntry entry : entries)
		{
			if (entry.hasEntry(playlistIndex))
			{
				alternateEntry = entry;
				break;
			}
		}
		return alternateEntry;
	}
	
	public String getId()
	{
		return id;
	}

	public int getAlignmentType()
	{
		return alignmentType;
	}

	/**
	 * This is the map's live key set, iterated in ascending bit rate.
	 */
	public Set<Long> getBitRates()
	{
		return storesByBitRate.keySet();
	}

	/**
	 * headMap excludes bitRate itself; the copy keeps callers from changing the map.
	 */
	public Set<Long> getLowerBitRates(Long bitRate)
	{
		SortedMap<Long, IDvrStreamStore> map = storesByBitRate.headMap(bitRate);
		Set<Long> keys = map.keySet();
		TreeSet<Long> ret = new TreeSet<Long>();
		ret.addAll(keys);
		return ret;
	}

	/**
	 * tailMap includes bitRate, so it is removed from the copy.
	 */
	public Set<Long> getHigherBitRates(Long bitRate)
	{
		SortedMap<Long, IDvrStreamStore> map = storesByBitRate.tailMap(bitRate);
		Set<Long> keys = map.keySet();
		TreeSet<Long> ret = new TreeSet<Long>();
		ret.addAll(keys);
		ret.remove(bitRate);
		return ret;
	}

	public IDvrStreamStore getStore(Long bitRate)
	{
		return storesByBitRate.get(bitRate);
	}

	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate)
	{
		return entriesByBitRate.get(bitRate);
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return timeScale;
	}

	@Override
	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
		
	}
	
	/**
	 * The gap size follows the current time scale, which setTimeScale can change after
	 * construction.
	 */
	@Override
	public int getMinimumGapSize()
	{
		int minGap = minimumPacketGap;
		if(timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			minGap = minimumUtcGap;
		return minGap;
	}

	/**
	 * Only time resets affect the alignment; the other recording events do nothing.
	 */
	@Override
	public void recordingStarted(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingStopped(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingPaused(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingResumed(IDvrStreamStore store)
	{
	}

	@Override
	public void recordingReset(IDvrStreamStore store)
	{
	}

	/**
	 * The arguments are not used; a reset only triggers a rebuild when the entries' deltas have
	 * diverged.
	 */
	@Override
	public synchronized void timeReset(IDvrStreamStore store, long tcUtcStart, long tcNew, TimeMapRecord record)
	{
		recalculateIfNeeded();
	}
	
}
