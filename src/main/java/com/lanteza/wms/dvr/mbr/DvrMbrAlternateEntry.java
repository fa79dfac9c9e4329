/*
 * Plain pair of a manifest entry and its store, both public and unchecked; toString prints the
 * store's stream name, or null when there is no store.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * An entry of another rendition that fills a gap of a store.
 */
public class DvrMbrAlternateEntry
{
	public DvrManifestEntry entry;
	public IDvrStreamStore store;

	public DvrMbrAlternateEntry(DvrManifestEntry entry, IDvrStreamStore store)
	{
		this.entry = entry;
		this.store = store;
	}

	@Override
	public String toString()
	{
		return "DvrMbrAlternateEntry[store:" + (store == null ? null : store.getStreamName()) + " entry:" + entry + "]";
	}
}
