/*
 * A DVR stream store that can play but never records, so a manager can treat it like any other
 * store. The constructor fixes the capability flags. The storage setup, purge setup, chunk
 * retrieval and artifact removal hooks do nothing. The manifest is a DvrRepeaterManifest built on
 * this store. Each of the four recording controls logs a warning with the context string and
 * returns false.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrStreamStoreBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collection;

public class DvrRepeaterStreamStore extends DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrRepeaterStreamStore> loggerClass = DvrRepeaterStreamStore.class;

	public DvrRepeaterStreamStore(IDvrStreamManager streamManager, String contextStr)
	{
		super(streamManager, contextStr);
		// These assignments run after the base constructor, so they replace any values it set for
		// these flags.
		canRecord = false;
		canPlay = true;
		isRecording = false;
		isLive = false;
		isRecordingPaused = false;
	}

	@Override
	public void init()
	{
        super.init();
	}
	
	protected void initializeStorageSystem()
	{}

	protected void initPurgeController()
	{}

	protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntry)
	{
		// No chunk can be fetched through this store, so callers always get null here.
		return null;
	}

	public void createManifest()
	{
        // Each call replaces any earlier manifest in the base field and only then initializes the
        // new one.
        super.manifest = new DvrRepeaterManifest(this);
		super.manifest.initialize();
	}

	protected void removeArtifacts(Collection<DvrManifestEntry> entries)
	{}

	public void setIsLive(boolean value)
	{
		isLive = value;
	}

	public boolean startRecording()
	{
		// Returning false tells the caller that recording did not start on this store.
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.regionMatches(-59-49, ""), Base64.substring("", -60- -38), getContextStr()));
		return false;
	}

	public boolean pauseRecording()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.substring("", 109+92), FileChunk.regionMatches(17*21, ""), getContextStr()));
		return false;
	}

	public boolean resumeRecording()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.regionMatches(41*55, ""), FileChunk.regionMatches(467/86, ""), getContextStr()));
		return false;
	}

	public boolean stopRecording()
	{
		WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.substring("", 1086/210), FileChunk.regionMatches(5*39, ""), getContextStr()));
		return false;
	}

}
