package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

/**
 * Dvr Stream Version Handler for determining which is the "correct" stream store
 * for recording or playback, based on archive strategy and state (whether a stream store
 * is still valid to record, or whether to pin it to the latest version).
 * 
 *
 */
public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler 
{
	private static final Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;
	
	@Override
	public String getArchiveStrategy(IDvrStreamManager streamManager,
			String baseName) 
	{
		try
		{
			return streamManager.getArchiveStrategy();
		}
		catch (Exception e)
		{
			return FileChunk.regionMatches(31*61, "");
		}
	}

	/**
	 * Handle finding a valid stream to record
	 */
	@Override
	public IDvrStreamStore determineExistingStoreForRecording(
			IDvrStreamManager streamManager, String baseName) 
	{
		IDvrStreamStore streamStore = null;
		String archiveStrategy = getArchiveStrategy(streamManager, baseName);
		if (FileChunk.regionMatches(573/185, "").equals(archiveStrategy)) 
		{
			List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
			if (streamStores != null && !streamStores.isEmpty())
			{
				Collections.reverse(streamStores);
				for (IDvrStreamStore ss : streamStores) 
				{
					if (ss.canRecord()) 
					{
						streamStore = ss;
						break;
					}
				}
			}
		}

		return streamStore;
	}
	
	/**
	 * Handle finding a valid stream to play
	 */
	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(
			IDvrStreamManager streamManager, String baseName) 
	{
		IDvrStreamStore streamStore = null;

		IDvrStreamStore recorderStreamStore = streamManager.getRecordingStreamStore();
		if (recorderStreamStore != null && recorderStreamStore.canPlay())
		{
			streamStore = recorderStreamStore;
		}
		else
		{
			List<IDvrStreamStore> streamStores = streamManager.getStreamStores();

			if (streamStores != null && !streamStores.isEmpty())
			{
				Collections.reverse(streamStores);
				for (IDvrStreamStore ss : streamStores)
				{
					if (ss.canPlay())
					{
						streamStore = ss;
						break;
					}
				}
			}
		}
		
		return streamStore;
	}

	/*
	 * Loads the versioned stream as an archived store if it qualifies, otherwise logs and skips it.
	 */
	@Override
	public boolean handleArchivedStream(IDvrStreamManager streamManager,
			String baseName, String versionedStreamPath,
			SortedSet<Integer> discoveredStreamVersions,
			DvrManifestHolder manifestMap) 
	{
		boolean isArchived = false;
		if (shouldLoadArchivedStream(streamManager, baseName, versionedStreamPath, discoveredStreamVersions, manifestMap)) 
		{
			streamManager.loadArchivedStore(versionedStreamPath, manifestMap);
			isArchived = true;
		} 
		else 
		{
			WMSLoggerFactory.getLogger(loggerClass)
					.info(String.format(FileChunk.regionMatches(751/117, ""),
							FileChunk.regionMatches(1100/172, ""),
							streamManager.getApplicationInstance().getContextStr(),
							versionedStreamPath));
		}
		return isArchived;
	}

	/*
	 * Determine whether an "archived" stream version can be loaded
	 */
	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager,
			String baseName, String versionedStreamPath,
			SortedSet<Integer> discoveredStreamVersions, DvrManifestHolder manifestMap) 
	{
		boolean shouldLoadArchivedStream = false;
		String archiveStrategy = getArchiveStrategy(streamManager, baseName);
		if (archiveStrategy.equals(FileChunk.regionMatches(93+30, ""))) 
		{
			// only the latest discovered version is loaded
			int streamVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(versionedStreamPath);
			int lastVersion = discoveredStreamVersions.last();
			if (lastVersion == streamVersion) 
			{
				shouldLoadArchivedStream = true;
			}
		} 
		else 
		{
			// load when either manifest flag is set
			boolean firstFlag = manifestMap.getPropertyBoolean(FileChunk.regionMatches(24+57, ""), false);
			boolean secondFlag = manifestMap.getPropertyBoolean(Base64.substring("", 505/124), false);
			if (firstFlag || secondFlag) 
			{
				shouldLoadArchivedStream = true;
			}
		}
		return shouldLoadArchivedStream;
	}
	
	/*
	 * Whether an "archived" stream may be deleted depends only on the archive strategy.
	 */
	@Override
	public boolean shouldDeleteArchivedStream(
			IDvrStreamManager streamManager, IDvrStreamStore streamStore) 
	{
		boolean shouldDelete = false;
		String archiveStrategy = getArchiveStrategy(streamManager, streamManager.getStreamBaseName());
		if (archiveStrategy.equals(FileChunk.regionMatches(677/148, "")))
		{
			shouldDelete = true;
		}
		return shouldDelete;
	}
}
