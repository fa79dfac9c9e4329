/*
 * Chooses, for a stream's base name, the archive strategy and which existing versioned store to
 * record to or play from. At load time it is shown each archived version found, with the sorted
 * set of discovered version numbers and that version's manifest holder, and it answers whether to
 * handle or load it. shouldDeleteArchivedStream judges a store that has already been loaded.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

/**
 * Decides which versioned store of a DVR stream is recorded to, played and kept.
 */
public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager streamManager, String baseName);

	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String baseName);

	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String baseName);

	public boolean handleArchivedStream(IDvrStreamManager streamManager, String baseName, String versionedStreamPath, SortedSet<Integer> discoveredStreamVersions, DvrManifestHolder manifestHolder);

	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String baseName, String versionedStreamPath, SortedSet<Integer> discoveredStreamVersions, DvrManifestHolder manifestHolder);

	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore streamStore);
}
