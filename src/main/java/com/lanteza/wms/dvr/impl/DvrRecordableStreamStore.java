/*
 * Fills in the storage hooks of DvrStreamStoreBase for a store that persists itself.
 * initializeStorageSystem sets the shared fileSystem and manifestWriter fields, and createManifest
 * installs the inner manifest that writes through that writer. The read and removal hooks resolve
 * artifacts to paths in the same file system. When setup stops early, fileSystem or manifestWriter
 * is not set, and every hook checks for null rather than throwing.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.impl.io.DvrDefaultPurgeController;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.DvrManifestWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamFileMapperBase;

import java.util.Collection;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A store that records into its own folder of the DVR storage (storage dir, application context, store name):
 * chunk files grouped in containers, a manifest of entries in each container and the primary manifest,
 * all written through the configured file system and manifest persister, and read back from there.
 */
public class DvrRecordableStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRecordableStreamStore> loggerClass = DvrRecordableStreamStore.class;

	public DvrRecordableStreamStore(IDvrStreamManager streamManager, String streamName)
	{
		super(streamManager, streamName);
	}

	protected void initializeStorageSystem()
	{
		IApplicationInstance appInstance = getAppInstance();
		// The store's folder is the application context plus the store name, joined by the file
		// system separator.
		String path = appInstance.getContextStr() + IDvrFileSystem.separator + streamName;
		// With a storage dir set, a path that isInsideFolder rejects stops setup before any file
		// system or manifest writer is made; with no storage dir the check is skipped.
		if (dvrManager.getDvrStorageDir() != null && !MediaStreamFileMapperBase.isInsideFolder(dvrManager.getDvrStorageDir(), path))
		{
			WMSLoggerFactory.getLogger(loggerClass).error("DvrRecordableStreamStore.initializeStorageSystem[" + getContextStr() + "]: outside the storage folder: " + path);
			return;
		}

		fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrManager.getDvrFileSystemClass(), dvrManager.getDvrStorageDir(), path);
		if (fileSystem == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).error("DvrRecordableStreamStore.initializeStorageSystem[" + getContextStr() + "]: no file system: " + dvrManager.getDvrFileSystemClass());
			return;
		}

		// A folder that can't be created is only logged, and the manifest writer is still made.
		if (!fileSystem.doesFileSystemExist() && !fileSystem.createFileSystem())
			WMSLoggerFactory.getLogger(loggerClass).error("DvrRecordableStreamStore.initializeStorageSystem[" + getContextStr() + "]: can't create " + fileSystem.getBasePath());

		// The factory may give null, which the manifest's refresh and add, and removeArtifacts,
		// all check for.
		manifestWriter = DvrManifestWriterFactory.createInstance(appInstance, manifestPersisterClass, fileSystem, this);
	}

	protected void initPurgeController()
	{
		purgeController = new DvrDefaultPurgeController(this);
	}

	public void createManifest()
	{
		manifest = new DvrRecordableManifest();
	}

	/**
	 * A store that starts recording writes its primary manifest, which marks the folder as a store to load.
	 */
	@Override
	public boolean startRecording()
	{
		// The primary manifest is written only when the base class accepted the start.
		boolean result = super.startRecording();
		if (result)
			manifest.refreshManifest();
		return result;
	}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
	{
		String path = getArtifactPath(chunkEntry.getDvrArtifact());
		// An entry without an artifact, or a store whose file system was never set up, yields no
		// chunk.
		if (path == null || fileSystem == null)
			return null;
		return DvrChunkReaderUtils.retrieveChunk(this, getAppInstance(), path);
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> entries)
	{
		if (entries == null || fileSystem == null)
			return;

		// A sorted set, so each container's manifest is purged once however many of its entries
		// go; three entries in one container give one container name.
		SortedSet<String> containers = new TreeSet<String>();
		for (DvrManifestEntry entry : entries)
		{
			DvrChunkArtifact artifact = null;
			// Only chunk and onMetadata entries own a file; other entry types resolve to no path
			// and are passed over.
			if (entry instanceof DvrManifestChunkEntry)
				artifact = ((DvrManifestChunkEntry)entry).getDvrArtifact();
			else if (entry instanceof DvrManifestOnMetadataEntry)
				artifact = ((DvrManifestOnMetadataEntry)entry).getDvrArtifact();

			String path = getArtifactPath(artifact);
			if (path == null)
				continue;

			// A file that is already gone is not an error; a failed delete is logged and the loop
			// goes on.
			if (fileSystem.exists(path) && !fileSystem.delete(path))
				WMSLoggerFactory.getLogger(loggerClass).warn("DvrRecordableStreamStore.removeArtifacts[" + getContextStr() + "]: can't delete " + path);

			// artifact is non-null here, since a null artifact gave no path above.
			if (artifact.getContainer() != null && artifact.getContainer().length() > 0)
				containers.add(artifact.getContainer());
		}

		if (manifestWriter != null && !containers.isEmpty())
			manifestWriter.purgeIndividualManifests(containers);
	}

	private static String getArtifactPath(DvrChunkArtifact artifact)
	{
		if (artifact == null || artifact.getArtifact() == null)
			return null;
		String container = artifact.getContainer();
		if (container == null || container.length() == 0)
			return artifact.getArtifact();
		// With container c1 and artifact a the path is c1, the separator, then a; an empty
		// container gives a alone.
		return container + IDvrFileSystem.separator + artifact.getArtifact();
	}

	/**
	 * The store's manifest: new entries are written to the manifest of their container as they are added,
	 * and the primary manifest is written again when the store's state changes. Entries imported from
	 * the file system are not written again.
	 */
	class DvrRecordableManifest extends DvrInternalManifest
	{
		@Override
		public void refreshManifest()
		{
			if (manifestWriter != null)
				manifestWriter.persistMainManifest();
		}

		@Override
		public void addToManifest(List<DvrManifestEntry> entries)
		{
			// The entries join the in-memory manifest first and are then written to their
			// containers' manifests; with no writer they stay in memory only.
			super.addToManifest(entries);
			if (manifestWriter != null && entries != null)
				manifestWriter.persistManifestRecord(entries);
		}
	}
}
