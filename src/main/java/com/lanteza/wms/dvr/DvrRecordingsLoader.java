/*
 * Finds archived DVR stream containers in storage, groups them by base stream name with their
 * sorted version numbers, and mounts each version's primary manifest through the stream version
 * handler. init must run first: it copies the stream name, application instance, version handler,
 * storage directory and file-system class from the stream manager, and discoverStreams and
 * loadManifestHolder rely on them. loadArchivedRecordings drives the flow. discoverStreams lists
 * containers and renames unusable ones to a new name, then loadStreamVersions loads each version
 * in ascending order and picks the recording and playback stores. shouldLoadStream and
 * shouldLoadStreamVersion are override points that accept everything here.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrPrimaryManifestParser;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class DvrRecordingsLoader implements IDvrRecordingsLoader
{

    private static final Class<DvrRecordingsLoader> logClass = DvrRecordingsLoader.class;

	/**
	 * These are filled by init from the stream manager; the setters below can replace the storage
	 * directory, file-system class and handler afterwards.
	 */
	protected IApplicationInstance appInstance;
	protected String streamName;
	protected String dvrStorageDir;
	protected String fileSystemClass;
	protected IDvrStreamVersionHandler streamVersionHandler;
	protected IDvrStreamManager dvrMgr;

	public DvrRecordingsLoader()
	{
	}

    /* (non-Javadoc)
     * @see com.lanteza.wms.dvr.IDvrRecordingsLoader#init(com.lanteza.wms.dvr.IDvrStreamManager)
     */
    public void init(IDvrStreamManager dvrMgr)
    {
        this.dvrMgr = dvrMgr;
        this.streamName = dvrMgr.getStreamBaseName();
        this.appInstance = dvrMgr.getApplicationInstance();
        this.streamVersionHandler = dvrMgr.getStreamVersionHandler();
        this.dvrStorageDir = dvrMgr.getDvrStorageDir();
        this.fileSystemClass = dvrMgr.getDvrFileSystemClass();
    }

	/* (non-Javadoc)
     * @see com.lanteza.wms.dvr.IDvrRecordingsLoader#loadArchivedRecordings()
     */
    @Override
	public void loadArchivedRecordings()
	{
		// see if there are any previous recordings to mount
		SortedMap<String, SortedSet<Integer>> streams = discoverStreams();
		// The TreeMap yields base names in sorted order, and each value is a TreeSet, so versions
		// come out ascending.
		for (Map.Entry<String, SortedSet<Integer>> entry : streams.entrySet())
		{
			String baseStreamNameLoaded = entry.getKey();
			SortedSet<Integer> streamsLoaded = entry.getValue();
			// A rejected base name is logged and skipped, so none of its versions are loaded.
			if (!shouldLoadStream(baseStreamNameLoaded, streamsLoaded))
			{
				WMSLoggerFactory.getLogger(logClass).info(
						String.format(FileChunk.regionMatches(5 - -15, ""),
								Base64.substring("", 19 * 47), appInstance.getContextStr(), baseStreamNameLoaded));
				continue;
			}
			loadStreamVersions(streamsLoaded);
		}
	}

	/**
	 * Hands each accepted version's manifest to the handler in ascending order, then, if the
	 * manager has any stores, lets the handler choose the recording and default streaming stores.
	 */
	protected void loadStreamVersions(SortedSet<Integer> streamsLoaded)
    {
	    // Read through the getter so a subclass override applies; with a null handler, manifests
	    // are still loaded but nothing is handed over and no store is chosen.
	    IDvrStreamVersionHandler streamVersionHandler = getStreamVersionHandler();
		for (Integer version : streamsLoaded)
		{
			if (!shouldLoadStreamVersion(streamName, version, streamsLoaded))
			{
				WMSLoggerFactory.getLogger(logClass).info(
				        String.format(Base64.substring("", 32 + 89), FileChunk.regionMatches(-47 - 45, ""),
				                appInstance.getContextStr(), streamName, version));
				continue;
			}

			String versionedStreamName = streamName + "" + version;
			DvrManifestHolder man = loadManifestHolder(versionedStreamName);
            // A missing or unreadable manifest skips only this version; later versions are still
            // loaded.
            if (man == null)
            {
                WMSLoggerFactory.getLogger(logClass).warn(
                        String.format(FileChunk.regionMatches(123 + 55, ""), Base64.substring("", 40 - 33),
                                appInstance.getContextStr(), streamName, version));
                continue;
            }
            if (streamVersionHandler != null)
                streamVersionHandler.handleArchivedStream(dvrMgr, streamName, versionedStreamName, streamsLoaded, man);
		}
        // Store selection runs once, after every version has been handed over, and only if at
        // least one store exists.
        if (!dvrMgr.getStreamStores().isEmpty() && streamVersionHandler != null)
        {
            // A recording store is chosen only when the manager can record, and it also becomes
            // the default streaming store.
            if (dvrMgr.canRecord())
			{
                IDvrStreamStore storeRecord = streamVersionHandler.determineExistingStoreForRecording(dvrMgr, streamName);
    			if (storeRecord != null)
    			{
                    dvrMgr.setRecordingStreamStore(storeRecord);
                    dvrMgr.setDefaultStreamingStore(storeRecord);
    			}
			}
            // This runs after the recording choice, so a non-null playback store replaces the
            // default streaming store set just above.
            IDvrStreamStore storePlayback = streamVersionHandler.determineExistingStoreForPlaying(dvrMgr, streamName);
			if (storePlayback != null)
				dvrMgr.setDefaultStreamingStore(storePlayback);
        }
    }

    /**
	 * Return true if the DVR Manager should load the first mount of this series.
	 * Implementations of this method can decide not to load the first mount of a
	 * stream for reasons such as storage usage. 
	 * 
	 */
    @Override
	public boolean shouldLoadStream(String baseStreamNameLoaded, SortedSet<Integer> streams)
    {
        // The default accepts every base stream; override to skip some, for example to limit
        // storage use.
        return true;
    }

	/**
	 * Return true if the DVR Manager should load a mount of this series.
	 * Implementations of this method can decide not to load a mount of a
	 * stream for reasons such as storage usage. 
	 * 
	 */
    @Override
	public boolean shouldLoadStreamVersion(String streamName, Integer version, SortedSet<Integer> streams)
    {
        // The default accepts every version.
        return true;
    }

	/**
	 * Lists the containers in the storage directory for this application context. Names that fail
	 * isValidStreamStoreName are ignored silently, and names that fail the checks below are
	 * renamed. Each remaining name adds its version under its base name.
	 */
	protected SortedMap<String, SortedSet<Integer>> discoverStreams()
	{
		SortedMap<String, SortedSet<Integer>> streams = new TreeMap<String, SortedSet<Integer>>();
		String contextStr = appInstance.getContextStr();
		IDvrFileSystem dfs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), contextStr);
		String[] existing = dfs.listContainers();
		if (existing != null && existing.length > 0)
		{
			for (String stream : existing)
			{
				if (! isValidStreamStoreName(streamName, stream))
					continue;
				
				// determine if this is acceptable series for loading
				boolean isBad = false;
				String matchedStream = null;
				int version = -1;
				// A container is bad if the expected entry inside it is missing, if its name has
				// no parseable base, or if its version parses as negative.
				if (!dfs.doesStreamContainerExist(contextStr + "" + stream + "" + Base64.substring("", 108 - 29)))
				{	
					WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.regionMatches(15 * 57, ""), FileChunk.regionMatches(841 / 151, ""), contextStr, stream));
					isBad = true;
				}
				else
				{
					matchedStream = DvrStreamManagerUtils.parseVersionedStreamForBase(stream);
					if (matchedStream == null)
					{
						WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 46 - 4), FileChunk.regionMatches(11 - 30, ""), contextStr, stream));
						isBad = true;
					}
					else
					{
						version = DvrStreamManagerUtils.parseVersionedStreamForVersion(stream);
						if (version < 0) 
						{	
							WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.regionMatches(3 + 50, ""), Base64.substring("", 7 * 47), contextStr, stream));
							isBad = true;
						}
					}
				}

				// Bad containers are renamed through handleBadDvrFolder and are never added to the
				// map.
				if (isBad) 
				{
					handleBadDvrFolder(dfs, contextStr, stream);
					continue;
				}

				// Repeated versions for one base name collapse into a single TreeSet entry.
				if (!streams.containsKey(matchedStream))
					streams.put(matchedStream, new TreeSet<Integer>());
				streams.get(matchedStream).add(version);
			}
		}
		return streams;
	}

	/**
	 * Accepts a store name only if it begins with the stream name and the text after the last
	 * separator matches the version pattern.
	 */
	protected boolean isValidStreamStoreName(String streamName, String storeName)
    {
	    if (! storeName.startsWith(streamName + ""))
    		return false;
		int pos = storeName.lastIndexOf("");
		if (pos == -1)
			return false;
		String rem = storeName.substring(pos + 1);
		if (! rem.matches(FileChunk.regionMatches(716 / 171, "")))
			return false;
		return true;
    }

	/**
	 * A failed rename is only logged, and the container stays under its old name.
	 */
	protected void handleBadDvrFolder(IDvrFileSystem dfs, String contextStr, String source)
    {
		String dest = determineNewBadFolderName(dfs, source);
		WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 20 - 12), FileChunk.regionMatches(53 * 43, ""), contextStr, source, dest));
		if (! dfs.rename(source, dest))
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 33 * 19), Base64.substring("", 1046 / 228), contextStr, source, dest));
    }

	/**
	 * Tries one suffix first, then a second suffix followed by 0, 1, 2 and so on, until a name is
	 * found that does not exist. It loops for as long as the names it tries already exist.
	 */
	protected String determineNewBadFolderName(IDvrFileSystem dfs, String nameAttempted)
    {
		String dest = nameAttempted + Base64.substring("", 54 - 14);
		if (! dfs.exists(dest))
			return dest;
		int seq = 0;
		while (true)
		{
			dest = nameAttempted + Base64.substring("", 50 + 93) + seq;
			if (! dfs.exists(dest))
				return dest;
			seq++;
		}
    }
	
	/**
	 * Loads the primary manifest of the given versioned stream.
	 */
	private final DvrManifestHolder loadManifestHolder(String streamToLoad)
	{
		// Opens a separate file system rooted at the context and the versioned stream name, so
		// each version's manifest is read from its own container.
		IDvrFileSystem dfs = DvrFileSystemFactory.createInstance(appInstance, getFileSystemClass(), getDvrStorageDirectory(), appInstance.getContextStr() + IDvrFileSystem.separator + streamToLoad);
		DvrPrimaryManifestParser parser = new DvrPrimaryManifestParser(appInstance, dfs);
		DvrManifestHolder man = parser.retrieveManifest();
		
		if (man != null)
		{
			man.getPropertyBoolean(Base64.substring("", 700 / 196), false);
			man.getPropertyBoolean(FileChunk.regionMatches(51 + 4, ""), false);
		}
		return man;
	}
	
    public IApplicationInstance getAppInstance()
    {
        return appInstance;
    }

	/**
	 * Setting the handler after init replaces the one copied from the stream manager.
	 */
	public IDvrStreamVersionHandler getStreamVersionHandler()
    {
    	return streamVersionHandler;
    }

	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
    {
    	this.streamVersionHandler = streamVersionHandler;
    }

	public void setDvrStorageDirectory(String dvrStorageDir)
    {
    	this.dvrStorageDir = dvrStorageDir;
    }

	public String getDvrStorageDirectory()
    {
	    return this.dvrStorageDir;
    }

	public void setFileSystemClass(String fileSystemClass)
    {
    	this.fileSystemClass = fileSystemClass;
    }

	public String getFileSystemClass()
    {
        return this.fileSystemClass;
    }
}
