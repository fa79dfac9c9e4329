/*
 * Declares the life of one versioned DVR recording. It is set up, started, reset and shut down,
 * and it records through start, pause, resume and stop. It takes in chunks per channel through
 * storeChunks and onMetadata through storeOnMetadata, and it serves them back by time or by index
 * from its manifest. Manifest entries can also be added from outside or purged by range group, and
 * listeners are told of chunks. The store exposes the manager, file system, chunker, purge
 * controller and time mapper it works with; the default purge controller reads the manager,
 * manifest and stream name from it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

/**
 * One versioned recording of a DVR stream: its manifest, its chunks and its recording state.
 */
public interface IDvrStreamStore
{
	public void init();

	public void start();

	public void reset();

	public void shutdown();

	public void createManifest();

	public boolean hasVideo();

	public boolean hasAudio();

	public boolean hasData();

	public boolean hasOnMetadata();

	public boolean canRecord();

	public void setCanRecord(boolean canRecord);

	public boolean canPlay();

	public void setCanPlay(boolean canPlay);

	public boolean hasEncryption();

	public void setHasEncryption(boolean hasEncryption);

	public boolean isRecording();

	public boolean isRecordingPaused();

	public boolean isLive();

	public boolean startRecording();

	public boolean pauseRecording();

	public boolean resumeRecording();

	public boolean stopRecording();

	/**
	 * Each channel comes with its own chunk duration and packet holder, the same triple the packet
	 * converter turns into one stored chunk per channel.
	 */
	public long storeChunks(int vChunkDuration, DvrPacketHolder videoHolder, int aChunkDuration, DvrPacketHolder audioHolder, int dataChunkDuration, DvrPacketHolder dataHolder);

	public boolean storeOnMetadata(long dvrTime, long utcTime, AMFPacket packet);

	/**
	 * streamType selects a manifest channel, keyed the same way as the purge controller's channel
	 * types.
	 */
	public DvrChunk getDvrChunkAtTime(int streamType, long timeKey);

	public DvrChunk getDvrChunkByIndex(int streamType, int chunkIndex);

	public DvrManifestEntry getRecordedEntryByIndex(int streamType, int chunkIndex);

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int streamType, long startTimecode, int limit);

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int streamType, long startTimecode, int limit);

	public long getClosestStartTime(int type, long timeCode);

	public void addManifestEntries(List<DvrManifestEntry> entries);

	public void purgeEntries(DvrManifestEntryRangeGroup entryGroup);

	public void addDvrChunkListener(IDvrStoreChunkListener listener);

	public void removeDvrChunkListener(IDvrStoreChunkListener listener);

	public String getStreamName();

	public String getContextStr();

	public DvrTimeMapper getTimeMapper();

	public IDvrPurgeController getPurgeController();

	public IDvrChunker getChunker();

	public IDvrFileSystem getFileSystem();

	public WMSProperties getProperties();

	public IApplicationInstance getAppInstance();

	public IDvrManifest getManifest();

	public IDvrStreamManager getDvrManager();
}
