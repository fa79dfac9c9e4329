package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Simple Runnable implementation for kicking off the asynchronous call to delete a
 * version's file system in an archived stream store.
 *
 */
public class DeleteArchivedStreamStoreRunnable implements Runnable 
{
	private static final Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;
	protected IDvrFileSystem fileSystem = null;
	protected IDvrStreamStore store = null;
	private IDvrStreamManager streamManager = null;
	
	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager dvrStreamManager, IDvrStreamStore store, IDvrFileSystem fileSystemToDelete) 
	{
		streamManager = dvrStreamManager;
		fileSystem = fileSystemToDelete;
		this.store = store;
	}

	@Override
	public void run() 
	{
		boolean result = false;
		try 
		{
			// delete the archived DVR stream at this path
			result = fileSystem.deleteFileSystem();
		} 
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(loggerClass).error(
					String.format(FileChunk.regionMatches(-3-47, ""),
							FileChunk.regionMatches(6-18, ""),
							streamManager.getContextStr(),
							fileSystem.getBasePath(),
							e.getMessage()), e);
			result = false;
			e.printStackTrace();
		}
		
		if (result) 
		{
			WMSLoggerFactory.getLogger(loggerClass).info(
					String.format(FileChunk.regionMatches(11*51, ""),
							FileChunk.regionMatches(115-47, ""),
							streamManager.getContextStr(),
							fileSystem.getBasePath()));
		} 
		else 
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(
					String.format(FileChunk.regionMatches(23+44, ""),
							FileChunk.regionMatches(-78+99, ""),
							streamManager.getContextStr(),
							fileSystem.getBasePath()));
		}
		
		// Notify the manager that this operation has completed
		streamManager.notifyDvrStreamStorageDeleted(
				store, fileSystem, result);
	}
}
