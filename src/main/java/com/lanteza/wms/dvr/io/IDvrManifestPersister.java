/*
 * Persists a store's manifests into its file system. Init binds the persister to an application,
 * file system and store. It then writes the primary manifest, writes a given list of entries, and
 * handles the manifests of the containers named in a sorted set of purged ones.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.List;
import java.util.SortedSet;

/**
 * Writes the manifests of a DVR stream store into its file system.
 */
public interface IDvrManifestPersister
{
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store);

	public void persistMainManifest();

	public void persistManifestRecord(List<DvrManifestEntry> manifestEntries);

	public void purgeIndividualManifests(SortedSet<String> purgedContainers);
}
