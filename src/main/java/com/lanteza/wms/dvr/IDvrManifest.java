/*
 * Contract for a store's manifest, which records, looks up and purges entries by type and time.
 * Entries arrive through addToManifest and leave through purgeEntries. Lookups exist by index, by
 * time key, by time range and with a count limit, with recorded and live entries queried through
 * separate calls. The getNext index methods give the next index for chunk, time map, codec and
 * metadata entries. serialize, with or without metaOnly, pairs with deserialize for transfer.
 */
package com.lanteza.wms.dvr;

import java.util.List;

/**
 * The manifest of a DVR stream store: one channel manifest for each entry type (0 onMetadata, 8 audio,
 * 9 video, 18 data, 998 time map, 999 codec) and the time map across them.
 */
public interface IDvrManifest
{
	public void initialize();

	public void refreshManifest();

	public void importManifest(IDvrManifest manifest, boolean keepExisting);

	public boolean hasVideo();

	public boolean hasAudio();

	public boolean hasData();

	public boolean hasOnMetadata();

	public DvrChannelManifest getManifestChannel(int type);

	public IDvrTimeMap getTimeMap();

	public long getDvrTime(int type);

	public int getNextChunkIndex();

	public int getNextTimeMapIndex();

	public int getNextCodecIndex();

	public int getNextMetadataIndex();

	public void addToManifest(List<DvrManifestEntry> entries);

	/**
	 * Returns the removed entries, the same list shape that
	 * IDvrStoreChunkListener.postChunksPurged receives.
	 */
	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup entryGroup);

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime);

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime);

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index);

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey);

	public List<DvrManifestEntry> getRecordedEntries(int type);

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime);

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime);

	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range);

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit);

	public List<DvrManifestEntry> getLiveEntries(int type, long startTime);

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit);

	public int getNumberLiveEntries(int type, long startTime);

	public int getNumberRecordedEntries(int type, long startTime, long endTime);

	public long getClosestStartTime(int type, long timecode);

	public long expandStartTime(int type, long startTime);

	public long expandEndTime(int type, long endTime);

	/**
	 * DvrBasePlaylistRequestDelegate builds its default range from these two and treats a null
	 * from either as no range.
	 */
	public DvrManifestEntry getFirstEntry(int type);

	public DvrManifestEntry getLastRecordedEntry(int type);

	public byte[] serialize(boolean metaOnly);

	public void deserialize(byte[] data);
}
