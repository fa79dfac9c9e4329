/*
 * Keeps the alignment between the DVR stores of one multi-bitrate stream, so that a playlist index
 * requested for one rendition maps to a store index and time delta in that store or in another bit
 * rate's store. The constructor pairs bit rates with stores, registers itself as a recording
 * listener on each store, and reads gap sizes, logging flags and the time scale from the
 * application's DVR properties. Alignment entries are added per stream and kept by stream name and
 * by ascending bit rate. getAlignedEntryByIndex realigns when entries have fallen behind, tries
 * the requesting store's own entry, and then falls back to neighbouring bit rates. Time resets
 * trigger a realignment when the stores have drifted apart.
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
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrMbrSimplePlaylistAlignment implements IDvrRecordingListener, IDvrMbrPlaylistAlignment
{
	private static final Class<DvrMbrSimplePlaylistAlignment> loggerClass = DvrMbrSimplePlaylistAlignment.class;
	/**
	 * Minimum gap sizes used by getMinimumGapSize: 100 applies on the packet-time scale and 750 on
	 * the UTC scale unless the properties override them.
	 */
	private int packetTimeGapSize = 100;
	private int utcGapSize = 750;
	/**
	 * Both maps hold the same entries; add() must keep them in step, and the bit-rate map's
	 * ascending order drives the before/after searches.
	 */
	private final HashMap<String, DvrPlaylistAlignmentEntry> entriesByStreamName = new HashMap<String, DvrPlaylistAlignmentEntry>();
	private final TreeMap<Long, DvrPlaylistAlignmentEntry> entriesByBitRate = new TreeMap<Long, DvrPlaylistAlignmentEntry>();

	/**
	 * Filled once by the constructor; the bit-rate set queries read from here, not from the entry
	 * maps.
	 */
	TreeMap<Long, IDvrStreamStore> storesByBitRate = new TreeMap<Long, IDvrStreamStore>();

	/**
	 * Manifest channel used for lookups and drift checks; the constructor lowers it to 8 when any
	 * store has no video.
	 */
	private int alignmentType = 9;
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	private String alignmentId;
	private boolean debugLogging = false;
	private boolean logAlignments = false;

	private WMSProperties properties = new WMSProperties();

	public DvrMbrSimplePlaylistAlignment(List<Long> bitRates, List<IDvrStreamStore> stores)
	{
		// Bit rates and stores are paired by position, so stores must have at least as many items
		// as bitRates, and a repeated bit rate keeps only its last store.
		int index = 0;
		for (Long bitRate : bitRates)
			storesByBitRate.put(bitRate, stores.get(index++));

		alignmentId = DvrMbrAlignmentManager.determineId(storesByBitRate.values());

		for (IDvrStreamStore store : stores)
			store.getDvrManager().addDvrRecordingListener(this);

		// Properties come from the first store that reports an application instance.
		IApplicationInstance appInst = null;
		for (IDvrStreamStore store : stores)
		{
			if (appInst == null)
				appInst = store.getAppInstance();
			if (!store.hasVideo())
				alignmentType = 8;
		}

		if (appInst != null)
		{
			// copy the application level properties.
			WMSProperties appInstProperties = appInst.getDvrProperties();
			properties.putAll(appInstProperties);
		}

		// Each setting falls back to the current field value when the property is absent.
		packetTimeGapSize = properties.getPropertyInt(Base64.substring("", 24 - -59), packetTimeGapSize);
		utcGapSize = properties.getPropertyInt(Base64.substring("", 69 + 108), utcGapSize);
		logAlignments = properties.getPropertyBoolean(FileChunk.regionMatches(-20 - 20, ""), debugLogging);
		debugLogging = properties.getPropertyBoolean(FileChunk.regionMatches(-27 - -13, ""), debugLogging);
		// A true property forces UTC time; otherwise UTC is chosen only when some store's packet
		// times do not strictly increase.
		if (properties.getPropertyBoolean(FileChunk.regionMatches(14 + 121, ""), false))
			timeScale = IDvrConstants.DvrTimeScale.UTC_TIME;
		else
			timeScale = DvrMbrUtils.chooseAlignmentTimeScale(stores);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void add(DvrPlaylistAlignmentEntry alignmentItem)
	{
		entriesByStreamName.put(alignmentItem.getStreamName(), alignmentItem);
		entriesByBitRate.put(alignmentItem.getBitRate(), alignmentItem);
	}

	public DvrPlaylistAlignmentEntry get(String streamName)
	{
		return entriesByStreamName.get(streamName);
	}

	public int size()
	{
		return entriesByStreamName.size();
	}

	/**
	 * Returns entries with lower bit rates, in ascending order; if the store's stream has no
	 * entry, every entry is returned.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsBefore(IDvrStreamStore store)
	{
		List<DvrPlaylistAlignmentEntry> list = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry item : entriesByBitRate.values())
		{
			if (item.getStreamName().equals(store.getStreamName()))
				break;
			list.add(item);
		}
		return list;
	}

	/**
	 * Returns entries with higher bit rates, in ascending order; if the store's stream has no
	 * entry, the list is empty.
	 */
	public List<DvrPlaylistAlignmentEntry> getAlignmentsAfter(IDvrStreamStore store)
	{
		boolean found = false;
		List<DvrPlaylistAlignmentEntry> list = new ArrayList<DvrPlaylistAlignmentEntry>();
		for (DvrPlaylistAlignmentEntry item : entriesByBitRate.values())
		{
			if (item.getStreamName().equals(store.getStreamName()))
			{
				found = true;
				continue;
			}
			if (found)
				list.add(item);
		}
		return list;
	}

	/**
	 * Synchronized so that realignment and lookups do not interleave. When the stream has no
	 * entry, the result has a null store, the requested index as the store index and a zero delta.
	 */
	public synchronized DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long playlistIndex)
	{

		long entryDelta = 0;
		long entryIndex = playlistIndex;
		IDvrStreamStore entryStore = null;
		if (debugLogging)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.regionMatches(35 * 47, ""), store.getStreamName(), playlistIndex));

			for (DvrPlaylistAlignmentEntry i : entriesByBitRate.values())
			{
				IDvrStreamStore elStore = i.getStore();
				logStoreBounds(elStore);
				WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.regionMatches(50 + 62, "") + i);
			}
		}

		// Realigns first so that entries cover the requested index before any lookup.
		realignForIndex(playlistIndex);

		DvrPlaylistAlignmentEntry alignItem = get(store.getStreamName());
		if (alignItem != null)
		{
			// first check the easy way
			boolean needsResolution = alignItem.hasAlternative(playlistIndex);

			if (!needsResolution)
			{
				entryIndex = alignItem.getStoreIndex(playlistIndex);
				entryDelta = alignItem.getStoreDelta(playlistIndex);
				entryStore = store;

				// verify the file exists, if it does not, resolve it.
				if (entryIndex >= 0)
				{
					DvrManifestEntry manEntry = entryStore.getRecordedEntryByIndex(alignmentType, (int) entryIndex);
					if (manEntry == null)
					{
						if (debugLogging)
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.substring("", 3 + 74), playlistIndex, store.getStreamName(), entryIndex));
						needsResolution = true;
						// Clears the result and realigns, so the fallback lookup below uses fresh
						// entries.
						entryIndex = -1;
						entryDelta = 0;
						entryStore = null;
						realign();
					}
				}
			}

			if (needsResolution)
			{
				// do a more expensive lookup
				DvrPlaylistAlignmentEntry entry = findAlignmentEntry(store, playlistIndex);
				if (entry != null)
				{
					entryStore = entry.getStore();
					entryIndex = entry.getStoreIndex(playlistIndex);
					entryDelta = entry.getStoreDelta(playlistIndex);

					DvrManifestEntry manEntry = entryStore.getRecordedEntryByIndex(alignmentType, (int) entryIndex);
					if (debugLogging)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.substring("", 47 + 3), playlistIndex,
								entryStore, entryIndex, entryDelta, manEntry));
					}

					// The other store's mapped index has no recorded segment either, so the result
					// reports none (-1).
					if (manEntry == null)
					{
						entryStore = null;
						entryIndex = -1;
						entryDelta = 0;
					}
				}
				else
				{
					if (debugLogging)
					{
						WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.substring("", -66 - -32), store, playlistIndex));
					}
				}
			}
		}

		DvrMbrAlignedEntry alignedEntry = new DvrMbrAlignedEntry(store, playlistIndex, entryStore, entryIndex, entryDelta);
		if (logAlignments || debugLogging)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(Base64.substring("", 49 - -14), store.getStreamName(), playlistIndex, alignedEntry));
		}

		return alignedEntry;
	}

	/**
	 * Logs the first and last recorded entries of manifest channel 9 for the store.
	 */
	private final void logStoreBounds(IDvrStreamStore store)
	{
		if (debugLogging)
		{
			DvrChannelManifest manChannel = store.getManifest().getManifestChannel(9);
			DvrManifestEntry first = manChannel.getFirstEntry();
			DvrManifestEntry last = manChannel.getLastRecordedEntry();

			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.regionMatches(42 - -57, ""), store.getStreamName(), first.getIndex(), last.getIndex(), first, last));
		}
	}

	/**
	 * Realigns only when there are several entries and one of them has items ending before the
	 * index with its last item a gap or with no items at all; a last item that is a real span
	 * still covers later indexes through the floor lookup.
	 */
	private final void realignForIndex(long playlistIndex)
	{
		boolean needsRealign = false;
		DvrPlaylistAlignmentEntry[] entries = entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if (entries.length > 1)
		{
			for (DvrPlaylistAlignmentEntry entry : entries)
			{
				if (playlistIndex > entry.getLastPlaylistIndex() && !entry.hasEntry(playlistIndex))
				{
					needsRealign = true;
					break;
				}
			}
		}

		if (needsRealign)
		{
			// make sure we cover the index that fails a lookup.
			realign();
		}
	}

	private final void realignIfNeeded()
	{
		if (needsRecalculated())
			realign();
	}

	/**
	 * Creates a new resolver each time, which rebuilds the entries of this alignment.
	 */
	private final void realign()
	{
		new DvrMbrSimpleAlignmentResolver(this).updateAlignment();
	}

	/**
	 * Drift check: each entry's DVR time since its last alignment is compared with that of the
	 * lowest bit rate. For example, master 1000 and another entry 1150 differ by 150, which
	 * exceeds 100, so realignment is needed.
	 */
	public boolean needsRecalculated()
	{
		DvrPlaylistAlignmentEntry[] entries = entriesByBitRate.values().toArray(new DvrPlaylistAlignmentEntry[0]);
		if (entries.length <= 1)
			return false;

		// compare all entries to master
		long master = entries[0].getDeltaSinceLastAlignment(alignmentType);
		for (int i = 1; i < entries.length; i++)
		{
			if (Math.abs(entries[i].getDeltaSinceLastAlignment(alignmentType) - master) > 100)
				return true;
		}
		return false;
	}

	/**
	 * Returns a DvrPlaylistAlignmentEntry that contains the playlist index. First tries to find it by looking at earlier bit rates. If that fails it looks at later bit rates.
	 * 
	 * @param store
	 *            - stream store to find an alignment item for.
	 * @param playlistIndex
	 *            - playlist index to look for
	 * @return the matching alignment entry, or null if none contains the index
	 */
	private final DvrPlaylistAlignmentEntry findAlignmentEntry(IDvrStreamStore store, long playlistIndex)
	{
		DvrPlaylistAlignmentEntry result = null;

		List<DvrPlaylistAlignmentEntry> alignList = getAlignmentsBefore(store);
		if (!alignList.isEmpty())
		{
			// Reversed so that the nearest lower bit rate is tried first.
			Collections.reverse(alignList);
			result = findEntryContaining(playlistIndex, alignList);
		}

		if (result == null)
		{
			alignList = getAlignmentsAfter(store);
			if (!alignList.isEmpty())
			{
				result = findEntryContaining(playlistIndex, alignList);
			}
		}

		return result;
	}

	private final DvrPlaylistAlignmentEntry findEntryContaining(long playlistIndex, List<DvrPlaylistAlignmentEntry> alignList)
	{
		DvrPlaylistAlignmentEntry result = null;
		for (DvrPlaylistAlignmentEntry alignItem : alignList)
		{
			if (alignItem.hasEntry(playlistIndex))
			{
				result = alignItem;
				break;
			}
		}
		return result;
	}

	public String getId()
	{
		return alignmentId;
	}

	public int getAlignmentType()
	{
		return alignmentType;
	}

	public Set<Long> getBitRates()
	{
		return storesByBitRate.keySet();
	}

	/**
	 * headMap excludes the given rate; for 300, 600 and 900, asking with 600 gives {300}. Copies
	 * into a new set so callers cannot change the map.
	 */
	public Set<Long> getLowerBitRates(Long bitRate)
	{
		Set<Long> set = storesByBitRate.headMap(bitRate).keySet();
		TreeSet<Long> result = new TreeSet<Long>();
		result.addAll(set);
		return result;
	}

	/**
	 * tailMap includes the given rate, so it is removed; for 300, 600 and 900, asking with 600
	 * gives {900}.
	 */
	public Set<Long> getHigherBitRates(Long bitRate)
	{
		Set<Long> set = storesByBitRate.tailMap(bitRate).keySet();
		TreeSet<Long> result = new TreeSet<Long>();
		result.addAll(set);
		result.remove(bitRate);
		return result;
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

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
	{
		this.timeScale = timeScale;
	}

	public int getMinimumGapSize()
	{
		return timeScale == IDvrConstants.DvrTimeScale.UTC_TIME ? utcGapSize : packetTimeGapSize;
	}

	// realign after a time reset if the streams have drifted apart
	public void timeReset(IDvrStreamStore store, long newTime, long oldTime, TimeMapRecord newRecord)
	{
		realignIfNeeded();
	}

	public void recordingStarted(IDvrStreamStore store)
	{
	}

	public void recordingStopped(IDvrStreamStore store)
	{
	}

	public void recordingPaused(IDvrStreamStore store)
	{
	}

	public void recordingResumed(IDvrStreamStore store)
	{
	}

	public void recordingReset(IDvrStreamStore store)
	{
	}

}
