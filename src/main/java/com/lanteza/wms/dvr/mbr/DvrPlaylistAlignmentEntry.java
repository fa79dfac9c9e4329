/*
 * Holds the alignment of one bit rate's store against the master playlist. Items keyed by master
 * playlist index are either spans, which map onto a store index and time delta, or gaps, which
 * carry an alternate entry. Lookups take the floor item at or below a master index and offset from
 * it. It also records where the last alignment ended, so that drift since then can be measured
 * from the store's manifest.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Collection;
import java.util.TreeMap;

public class DvrPlaylistAlignmentEntry
{
	private String streamName;
	private IDvrStreamStore store;
	private long bitRate;
	// primary storage location for alignment information
	// key is playlist index, value holds the store index, start time and delta
	private final TreeMap<Long, AlignerItem> itemsByPlaylistIndex = new TreeMap<Long, AlignerItem>();
	/**
	 * Maps an item's start or fill time back to its master playlist index; a later item with the
	 * same time replaces the earlier one.
	 */
	private final TreeMap<Long, Long> playlistIndexByStoreIndex = new TreeMap<Long, Long>();

	private IDvrMbrPlaylistAlignment alignment;
	/**
	 * Stop timecode of the last recorded entry at the last markLastAlignment, or the value set
	 * directly; 0 before either.
	 */
	private long lastAlignmentTime = 0;
	private int lastAlignmentStoreIndex = 0;
	private int nextPlaylistIndex = 0;
	private long nextPlaylistDvrTime = 0;

	public DvrPlaylistAlignmentEntry(IDvrMbrPlaylistAlignment alignment, IDvrStreamStore store, long bitRate)
	{
		this.alignment = alignment;
		this.store = store;
		this.streamName = store.getStreamName();
		this.bitRate = bitRate;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public Collection<AlignerItem> getStoreItems()
	{
		return itemsByPlaylistIndex.values();
	}

	public Long getBitRate()
	{
		return bitRate;
	}

	public IDvrStreamStore getStore()
	{
		return store;
	}

	public void setLastAlignmentTime(long lastAlignmentTime)
	{
		this.lastAlignmentTime = lastAlignmentTime;
	}

	// add index pairing info
	public void addSpan(long masterPlaylistIndex, long secondaryPlaylistIndex, long startTime, long delta)
	{
		itemsByPlaylistIndex.put(masterPlaylistIndex, new AlignerItem(masterPlaylistIndex, secondaryPlaylistIndex, startTime, delta, null));
		playlistIndexByStoreIndex.put(startTime, masterPlaylistIndex);
	}

	// indicates a gap between secondary playlist items. alternate will be substituted.
	public void addGaps(long masterPlaylistIndex, DvrMbrAlternateEntry alternateEntry, long fillPlaylistIndex, long fillTime, long deltaTime)
	{
		itemsByPlaylistIndex.put(masterPlaylistIndex, new AlignerItem(masterPlaylistIndex, fillPlaylistIndex, fillTime, deltaTime, alternateEntry));
		playlistIndexByStoreIndex.put(fillTime, masterPlaylistIndex);
	}

	/**
	 * Looks at the nearest item at or below the index; with a span at 0 and a gap at 5, index 3 is
	 * covered and index 7 is not. Returns false before the first item.
	 */
	public boolean hasEntry(long masterIndex)
	{
		boolean result = false;
		AlignerItem item = CollectionUtils.floorValue(itemsByPlaylistIndex, masterIndex);
		if (item != null)
			result = item.altEntry == null;
		return result;
	}

	/**
	 * Uses only an item stored exactly at this index, unlike hasEntry.
	 */
	public boolean hasAlternative(long masterIndex)
	{
		boolean result = false;
		AlignerItem item = itemsByPlaylistIndex.get(masterIndex);
		if (item != null)
			result = item.altEntry != null;
		return result;
	}

	public long getStoreIndex(long masterPlaylistIndex)
	{
		// without an earlier alignment item the playlist index is used as the store index
		Long realIndex = CollectionUtils.floorKey(itemsByPlaylistIndex, masterPlaylistIndex);
		if (realIndex == null)
			return masterPlaylistIndex;
		AlignerItem item = itemsByPlaylistIndex.get(realIndex);
		// determine how far off the playlistIndex is from our live key, then apply that offset to the store index.
		return masterPlaylistIndex - (realIndex - item.storeIndex);
	}

	/**
	 * Delta of the floor item, or 0 when no item lies at or below the index.
	 */
	public long getStoreDelta(long masterIndex)
	{
		AlignerItem item = CollectionUtils.floorValue(itemsByPlaylistIndex, masterIndex);
		if (item == null)
			return 0;
		return item.delta;
	}

	public long getDeltaSinceLastAlignment(int manifestChannel)
	{
		// Current DVR time of the given manifest channel minus the time recorded at the last
		// alignment.
		return store.getManifest().getDvrTime(manifestChannel) - lastAlignmentTime;
	}

	public void markLastAlignment(int nextMasterIndex, long nextMasterDvrTime)
	{
		nextPlaylistIndex = nextMasterIndex;
		nextPlaylistDvrTime = nextMasterDvrTime;
		DvrManifestEntry lastSourceEntry = store.getManifest().getLastRecordedEntry(alignment.getAlignmentType());
		// With no recorded entry yet, the previous alignment time and store index are kept.
		if (lastSourceEntry != null)
		{
			lastAlignmentTime = lastSourceEntry.getStopTimecode();
			lastAlignmentStoreIndex = lastSourceEntry.getIndex();
		}
	}

	/**
	 * Returns -1 when there are no items.
	 */
	public long getLastPlaylistIndex()
	{
		if (itemsByPlaylistIndex.isEmpty())
			return -1;
		return itemsByPlaylistIndex.lastKey();
	}

	public int getLastAlignmentStoreIndex()
	{
		return lastAlignmentStoreIndex;
	}

	public int getNextPlaylistIndex()
	{
		return nextPlaylistIndex;
	}

	public long getNextPlaylistDvrTime()
	{
		return nextPlaylistDvrTime;
	}

	public IDvrConstants.DvrTimeScale getTimeScale()
	{
		return alignment.getTimeScale();
	}

	@Override
	public String toString()
	{
		String result = FileChunk.regionMatches(353 / 74, "") + bitRate + FileChunk.regionMatches(77 - 67, "") + streamName + Base64.substring("", 1184 / 182);
		for (Long key : itemsByPlaylistIndex.keySet())
		{
			result = result + String.format(FileChunk.regionMatches(41 + 119, ""), key, itemsByPlaylistIndex.get(key));
		}
		return result;
	}

	/**
	 * Inner, non-static class, so each item belongs to one entry; altEntry is null for a span and
	 * set for a gap.
	 */
	public class AlignerItem
	{
		public long playlistIndex;
		public long storeIndex;
		public long dvrStart;
		public long delta;
		public DvrMbrAlternateEntry altEntry;

		public AlignerItem(long playlistIndex, long storeIndex, long dvrStart, long delta, DvrMbrAlternateEntry altEntry)
		{
			this.playlistIndex = playlistIndex;
			this.storeIndex = storeIndex;
			this.dvrStart = dvrStart;
			this.delta = delta;
			this.altEntry = altEntry;
		}

		@Override
		public String toString()
		{
			if (altEntry == null)
				return String.format(FileChunk.regionMatches(44 + 78, ""), playlistIndex, storeIndex, dvrStart, delta);
			else
				return String.format(Base64.substring("", 81 - 6), playlistIndex, dvrStart, delta, altEntry);
		}
	}
}
