/*
 * Holds a stream store and one of its manifest entries, together with an index and start and stop
 * values; the fields are public, and toString formats all five for logs.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrShiftedEntry
{
	public long index;
	public long start;
	public long stop;
	public IDvrStreamStore store;
	public DvrManifestEntry entry;

	public DvrMbrShiftedEntry(IDvrStreamStore store, DvrManifestEntry entry, long index, long start, long stop)
	{
		this.store = store;
		this.entry = entry;
		this.index = index;
		this.start = start;
		this.stop = stop;
	}
	
	/**
	 * The store must be non-null, because its stream name is read here.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.substring("", 331 / 70),
				index,
				start,
				stop,
				store.getStreamName(),
				entry);
	}
}
