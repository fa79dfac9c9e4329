/*
 * Plain holder with public, unchecked fields, pairing a playlist position with the store and index
 * it is really read from and a time delta.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * What plays one playlist index of a store in a multi-bitrate playlist: the store and store index that
 * actually hold it (another rendition where the store has a gap) and the time delta to apply.
 */
public class DvrMbrAlignedEntry
{
	public IDvrStreamStore store;
	public long playlistIndex;
	public IDvrStreamStore actualStore;
	public long actualStoreIndex;
	/**
	 * A signed offset; no unit or direction is fixed by this class, so read it the way the code
	 * that fills it does.
	 */
	public long delta;

	public DvrMbrAlignedEntry(IDvrStreamStore store, long playlistIndex, IDvrStreamStore actualStore, long actualStoreIndex, long delta)
	{
		this.store = store;
		this.playlistIndex = playlistIndex;
		this.actualStore = actualStore;
		this.actualStoreIndex = actualStoreIndex;
		this.delta = delta;
	}

	@Override
	public String toString()
	{
		// Prints stream names rather than store objects, and null for a missing store.
		return "DvrMbrAlignedEntry[playlistIndex:" + playlistIndex + " store:" + (store == null ? null : store.getStreamName()) + " actualStore:" + (actualStore == null ? null : actualStore.getStreamName()) + " actualStoreIndex:" + actualStoreIndex + " delta:" + delta + "]";
	}
}
