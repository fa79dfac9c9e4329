package com.lanteza.wms.dvr;

import java.util.List;

/**
 * Notified by a DVR stream store when chunks are added or purged.
 */
public interface IDvrStoreChunkListener
{
	/**
	 * Callbacks come in pre and post pairs around each change. The purge pair receives the ranges
	 * being purged, and the post call also receives the entries actually removed.
	 */
	public void preChunkAdded(IDvrStreamStore store);

	public void postChunkAdded(IDvrStreamStore store);

	public void preChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup entryRanges);

	public void postChunksPurged(IDvrStreamStore store, DvrManifestEntryRangeGroup entryRanges, List<DvrManifestEntry> purgedEntries);
}
