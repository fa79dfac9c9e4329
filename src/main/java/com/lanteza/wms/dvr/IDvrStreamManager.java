/*
 * Contract for the component that owns every store of one stream name and drives recording into
 * them. Among the versioned stores it lists, it holds a recording store and a default streaming
 * store, each settable on its own. The recording control calls return a store. Media reaches
 * storage through storeChunks and storeOnMetadata. addManifestEntries, purgeManifestEntries,
 * initialManifest and stateChange apply changes to the store they name. Listeners for recording
 * and store events register here, and the notify methods take the same arguments as the matching
 * listener callbacks.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * Manages the versioned stores of one DVR stream (recording, playback, archives, repeater items).
 * It is the live stream packetizer that DVR recording runs through.
 */
public interface IDvrStreamManager extends ILiveStreamPacketizer
{
	public boolean isActive();

	/**
	 * The caller supplies the current time in milliseconds.
	 */
	public void touch(long currentTimeMillis);

	public String getContextStr();

	public String getStreamBaseName();

	public String getPacketizerName();

	public IApplicationInstance getApplicationInstance();

	public WMSProperties getProperties();

	public IDvrStreamStore getRecordingStreamStore();

	public void setRecordingStreamStore(IDvrStreamStore recordingStore);

	public IDvrStreamStore getDefaultStreamingStore();

	public void setDefaultStreamingStore(IDvrStreamStore streamingStore);

	public List<IDvrStreamStore> getStreamStores();

	public IDvrStreamStore getHighestVersionedStore();

	public int getHighestVersion();

	public IDvrStreamStore getStreamStore(String streamName);

	public IDvrStreamStore startRecording();

	public IDvrStreamStore stopRecording();

	public IDvrStreamStore pauseRecording();

	public IDvrStreamStore resumeRecording();

	public IDvrStreamStore loadArchivedStore(String storeName, DvrManifestHolder mainManifestHolder);

	public void deleteArchivedStore(String archivedStoreName);

	public void resetStream();

	public boolean canRecord();

	public boolean isRecording();

	public boolean isRecordingPaused();

	/**
	 * Takes each media kind's chunk duration together with its packet holder in a single call.
	 */
	public long storeChunks(int vChunkDuration, DvrPacketHolder videoHolder, int aChunkDuration, DvrPacketHolder audioHolder, int dataChunkDuration, DvrPacketHolder dataHolder);

	public boolean storeOnMetadata(long dvrTime, long utcTime, AMFPacket amfPacket);

	public void addManifestEntries(String streamName, List<DvrManifestEntry> entries);

	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup entryRangeGroup);

	public void initialManifest(String streamName, IDvrManifest manifest);

	public void stateChange(String streamName, DvrStreamStoreState state);

	public void addDvrRecordingListener(IDvrRecordingListener listener);

	public void removeDvrRecordingListener(IDvrRecordingListener listener);

	public void notifyTimeReset(IDvrStreamStore dvrStreamStore, long dvrTime, long packetTime, TimeMapRecord record);

	public void addDvrStoreListener(IDvrStoreListener listener);

	public void removeDvrStoreListener(IDvrStoreListener listener);

	public void notifyDvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem deleteFileSystem, boolean deleted);

	/**
	 * Settings for the stores: window length in seconds, minimum chunks available, archive
	 * strategy, storage directory, and the class names of the file system, chunk reader and chunk
	 * writer.
	 */
	public int getDvrStorageWindowSeconds();

	public int getMinimumAvailableChunks();

	public String getArchiveStrategy();

	public String getDvrStorageDir();

	public String getDvrFileSystemClass();

	public String getChunkReaderClass();

	public String getChunkWriterClass();

	public IDvrStreamVersionHandler getStreamVersionHandler();

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler);

	public void addRepeaterHeartBeatItem();

	/**
	 * The repeater methods fill the caller's list rather than returning one. getRepeaterItemsDvr
	 * also takes a repeater sequence number.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> repeaterHolders);

	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> repeaterHolders, long repeaterSequence);

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();

	public String getEncryptionRepeaterSharedSecret();
}
