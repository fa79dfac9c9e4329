package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

/**
 * Notified by a DVR stream manager about the life cycle of its stores.
 */
public interface IDvrStoreListener
{
	/**
	 * Covers a store from creation through initialization to destruction. It also covers a manager
	 * loading stored data into a store, and deletion of a store's file system, with the deleted
	 * flag passed along.
	 */
	public void dvrStreamStoreCreate(IDvrStreamStore store);

	public void dvrStreamStoreInit(IDvrStreamStore store);

	public void dvrStreamStoreDestroy(IDvrStreamStore store);

	public void dvrStreamStorageLoaded(IDvrStreamManager manager, IDvrStreamStore store);

	public void dvrStreamStorageDeleted(IDvrStreamStore store, IDvrFileSystem deletedFileSystem, boolean deleted);
}
