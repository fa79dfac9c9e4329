/*
 * Keeps the DVR stream stores that sit behind one live packetizer, keyed by a version parsed from
 * each store name, and routes recording, playback and repeater traffic to them. init merges the
 * DVR properties, resolves the storage directory and store definition, and then calls
 * initProperties, initEncryption and initStorage in that order, because each step reads fields set
 * by the step before it. storeChunks and storeOnMetadata start recording on demand and pass data
 * to the current recording store; chunks are first stamped with the current Cupertino and
 * PlayReady encryption info. Recording and store lifecycle events go to listener lists, and each
 * notify method iterates a copy taken under that list's own lock. Repeater calls append
 * DvrRepeaterHolder entries with consecutive sequence numbers under lock, so a consumer can fetch
 * everything from a given sequence onward. Subclasses supply the concrete store through
 * constructStreamStore.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.impl.DvrEncryptionInfoDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrManifestDebugUtils;
import com.lanteza.wms.dvr.impl.DvrRepeaterStreamStore;
import com.lanteza.wms.dvr.io.DvrFileSystemFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.dvr.io.manifest.DvrManifestReader;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.dvr.model.DvrStoreList;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Extends the live packetizer base so the manager takes part in the packetizer lifecycle (init,
 * timeout checks, shutdown), but media reaches it through storeChunks and storeOnMetadata rather
 * than through handlePacket.
 */
public abstract class DvrStreamManagerBase extends LiveStreamPacketizerBase implements IDvrStreamManager
{
	private static final Class<DvrStreamManagerBase> CLASSNAME = DvrStreamManagerBase.class;
	
	/**
	 * Both debug flags are re-read from properties in initProperties; until then they keep these
	 * initial values.
	 */
	protected boolean debugMethods = false;
	protected boolean debugRepeater = false;
	
	/**
	 * Static, so one setting applies to every manager instance; these gate only the logging in the
	 * notify methods.
	 */
	protected static boolean debugStoreNotifications = false;
	protected static boolean debugRecordingNotifications = false;
	
	/**
	 * Set only when isRecorder is true (setRecordingStreamStore ignores other calls); cleared by
	 * stopRecording and by removeStreamStore when the names match.
	 */
	protected IDvrStreamStore recordingStore = null;
	/**
	 * The store handed out for playback and used as the source of the initial repeater snapshot;
	 * startRecording and initialManifest set it, and stopRecording leaves it in place.
	 */
	protected IDvrStreamStore streamingStore = null;
	
	/**
	 * Version number to store; a TreeMap, so lastKey is the highest version, which
	 * getHighestVersion, getHighestVersionedStore and generateNextStreamName rely on.
	 */
	protected TreeMap<Integer, IDvrStreamStore> streams = new TreeMap<Integer, IDvrStreamStore>();
	
	/**
	 * Guarded by synchronizing on the list itself; notifications iterate a copy, so a listener may
	 * add or remove listeners during a callback without a ConcurrentModificationException.
	 */
	protected List<IDvrStoreListener> dvrStoreListeners = new ArrayList<IDvrStoreListener>();
	protected List<IDvrRecordingListener> dvrRecordingListeners = new ArrayList<IDvrRecordingListener>();

	/**
	 * Replaced in init by the expanded context storage directory or its property override.
	 */
	protected String dvrStorageDirectory = FileChunk.regionMatches(100 + 84, "");
	protected String archiveStrategy = FileChunk.regionMatches(53 * 41, "");
	/**
	 * Filled in init from the application context and then from a property, with the property
	 * taking precedence.
	 */
	protected int dvrWindowSeconds = 0;
	/**
	 * Never below 3 after initProperties, which raises smaller configured values to 3.
	 */
	protected int dvrMinimumAvailableChunks = 3;

	/**
	 * These implementation class names are overwritten from properties in initProperties;
	 * dvrFileSystemClass is passed to DvrFileSystemFactory by initStorage and deleteArchivedStore.
	 */
	protected String chunkReaderClass = FileChunk.regionMatches(57 * 51, "");
	protected String chunkWriterClass = Base64.substring("", 41 * 17);
	protected String dvrFileSystemClass = Base64.substring("", 19 + 52);
	protected String manifestPersisterClass = FileChunk.regionMatches(51 * 19, "");
	protected String manifestWriterClass = FileChunk.regionMatches(58 - 51, "");
	protected String manifestReaderClass = FileChunk.regionMatches(93 - 78, "");
	protected String chunkMemoryCacheClass = Base64.substring("", 61 - 14);
	protected String dvrRecordingsLoaderClass = Base64.substring("", 31 * 29);

	/**
	 * Decides which existing store a new recording reuses and which other stores are deleted once
	 * recording starts.
	 */
	protected IDvrStreamVersionHandler streamVersionHandler = new DefaultDvrStreamVersionHandler();

	protected int nextVersion = 0;
	/**
	 * Guards repeaterHolders, repeaterSequence and the reset of the active store, and serializes
	 * the repeater methods with each other.
	 */
	protected Object lock = new Object();
	
	/**
	 * Incremented once for every holder appended to repeaterHolders, so appended holders carry
	 * consecutive sequences.
	 */
	private long repeaterSequence = 0;

	/**
	 * Only ever appended to in this class, in sequence order; getRepeaterItemsDvr turns a sequence
	 * into an index on that basis.
	 */
	private List<DvrRepeaterHolder> repeaterHolders = new ArrayList<DvrRepeaterHolder>();

	/**
	 * True when the application's DVR recorder list is non-empty; it gates every recording method
	 * and the file system creation in initStorage.
	 */
	protected boolean isRecorder;
	protected DvrStoreItem dvrStoreItem;
	protected LiveStreamPacketizerItem packItem;
	protected String storeItemName;
	/**
	 * Result of initStorage; loadArchivedStore refuses to load anything while it is false.
	 */
	protected boolean hasStorage;

	/**
	 * Guards swaps of cupertinoEncInfo, which storeChunks may rotate while other threads read it.
	 */
	protected Object encLock = new Object();
	/**
	 * Incremented before each chunk is stored, so the first chunk is numbered 1; the value is
	 * passed to key rotation.
	 */
	protected int nextChunkId = 0;
	protected String dvrEncryptionRepeaterSharedSecret = null;

	protected CupertinoEncInfo cupertinoEncInfo = null;
	protected String cupertinoEncryptionBaseURL = null;
	protected boolean cupertinoEncryptionAPIBased = false;
	
	/**
	 * Set only when the PlayReady info built in initPlayReadyEncryption is complete; non-null
	 * means PlayReady encryption is on.
	 */
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	
	/**
	 * Default delegate; initProperties replaces it when a delegate class property is configured.
	 */
	private DvrBaseEncryptionInfoDelegate encryptionDelegate = new DvrBaseEncryptionInfoDelegate();
	
	/**
	 * Timeouts are in milliseconds and are read by checkTimeout: 300000 allows five minutes
	 * without a stream update, and 60000 allows one minute for a stream to begin.
	 */
	public DvrStreamManagerBase()
	{
		streamTimeout = 300000;
		streamStartupTimeout = 60000;
	}

	@Override
	public void init(String name, String packetizerId, IApplicationInstance apInstance, LiveStreamPacketizerItem item)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(FileChunk.regionMatches(15 - 47, ""), FileChunk.regionMatches(53 * 49, ""), getContextStr(), name, packetizerId, apInstance, item));
		
		// Merged before super.init so the base packetizer initializes with the DVR properties
		// already present; initProperties merges them again later so that they take precedence.
		properties.putAll(apInstance.getDvrProperties());
		
		super.init(name, packetizerId, apInstance, item);
		
		IVHost vhost = apInstance.getVHost();
		DvrApplicationContext dvrApplicationContext = apInstance.getDvrApplicationContext();
		
		Map<String, String> variables = this.buildPathVariables();
		
		// The storage directory from the application context may contain variables; they are
		// expanded using the vhost and application values from buildPathVariables.
		String newDvrStorageDir = SystemUtils.expandEnvironmentVariables(dvrApplicationContext.getStorageDir(), variables);
		this.dvrStorageDirectory = newDvrStorageDir;
		// A configured property overrides the expanded directory, and the property value is not
		// expanded again.
		this.dvrStorageDirectory = properties.getPropertyStr(Base64.substring("", 519 / 113), this.dvrStorageDirectory);
		
		if (debugMethods)
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(Base64.substring("", 43 * 61), Base64.substring("", 45 * 13), getContextStr(), newDvrStorageDir));
						
		this.storeItemName = dvrApplicationContext.getStoreName();
		DvrStoreList storeList = vhost.getDvrStoreList();
		// Without a store name dvrStoreItem stays null, so initStorage reports no storage.
		if (this.storeItemName != null)
		{
			dvrStoreItem = storeList.getDvrStoreDef(this.storeItemName);
			if (dvrStoreItem == null)
			{
				// A store name with no matching definition only logs a warning; dvrStoreItem stays
				// null and hasStorage becomes false.
				WMSLoggerFactory.getLogger(null).warn(FileChunk.regionMatches(49 + 49, "") + this.storeItemName);
			}
		}
		
		this.isRecorder = !StringUtils.isEmpty(apInstance.getDvrRecorderList());
				
		archiveStrategy = dvrApplicationContext.getArchiveStrategy();
		// Same precedence as the storage directory: the context value is the default and a
		// property overrides it.
		archiveStrategy = properties.getPropertyStr(Base64.substring("", 890 / 217), archiveStrategy);
				
		dvrWindowSeconds = dvrApplicationContext.getWindowDuration();
		dvrWindowSeconds = properties.getPropertyInt(FileChunk.regionMatches(-64 - -38, ""), dvrWindowSeconds);
		
		// May be null when the packetizer has no definition; initProperties checks for that before
		// merging its properties.
		this.packItem = vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerId);
			
		// Order matters: initProperties reads packItem and dvrStoreItem set above, initEncryption
		// reads the Cupertino settings loaded by initProperties, and initStorage needs
		// dvrFileSystemClass and dvrStorageDirectory.
		initProperties();

		initEncryption();
		
		initStorage();
	}

	/**
	 * Works out hasStorage: false without a store definition; a recorder gets true when the file
	 * system exists or can be created; a non-recorder gets true only when it already exists. The
	 * result is logged in every case.
	 */
	protected void initStorage()
	{
		hasStorage = false;
		if (dvrStoreItem == null)
		{
			hasStorage = false;
		}
		else
		{
			// The file system is rooted at the DVR storage directory, with the application
			// instance's context string as its path.
			String path = appInstance.getContextStr();
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, dvrFileSystemClass, dvrStorageDirectory, path);
			if (isRecorder)
			{
				if (fileSystem.doesFileSystemExist())
				{
					hasStorage = true;
				}
				else
				{
					// Only recorders create missing storage; if creation fails, hasStorage stays
					// false and the base path is logged.
					hasStorage = fileSystem.createFileSystem();
					if (!hasStorage)
					{
						WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(FileChunk.regionMatches(888 / 137, ""), Base64.substring("", -65 - -19), getContextStr(), fileSystem.getBasePath()));
					}
				}
			}
			else
			{
				// Non-recorders never create storage, so they need a directory that a recorder has
				// already made.
				hasStorage = fileSystem.doesFileSystemExist();
				if (!hasStorage)
				{
					WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(FileChunk.regionMatches(957 / 143, ""), FileChunk.regionMatches(639 / 102, ""), getContextStr(), fileSystem.getBasePath()));
				}
			}
		}
		WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(FileChunk.regionMatches(19 * 41, ""), FileChunk.regionMatches(448 / 114, ""), getContextStr(), storeItemName, isRecorder, hasStorage));
	}
	
	/**
	 * Merges properties in the order packetizer, store definition, application DVR; a later putAll
	 * overwrites earlier keys, so for a key set in both the packetizer and the application DVR
	 * properties the application value wins.
	 */
	protected void initProperties()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(CLASSNAME);
		
		if (packItem != null)
			properties.putAll(packItem.getProperties());
		if (dvrStoreItem != null)
			properties.putAll(dvrStoreItem.getProperties());
		
		properties.putAll(appInstance.getDvrProperties());
		
		logger.info(Base64.substring("", 19 * 47) + properties);
		
		// Values below 3 are raised to 3 with a warning: a configured 1 ends up as 3, and a
		// configured 5 is kept.
		dvrMinimumAvailableChunks = properties.getPropertyInt(Base64.substring("", 734 / 110), 3);
		if (dvrMinimumAvailableChunks < 3)
		{
			logger.warn(String.format(Base64.substring("", -60 - 54), FileChunk.regionMatches(49 * 33, ""), dvrMinimumAvailableChunks, 3));
			dvrMinimumAvailableChunks = 3;
		}
		
		String encryptionDelegateClass = properties.getPropertyStr(Base64.substring("", 57 * 47), "");
		// The default delegate is kept unless a non-empty class name is configured, in which case
		// the factory builds the replacement.
		if (!StringUtils.isEmpty(encryptionDelegateClass))
		{
			encryptionDelegate = DvrEncryptionInfoDelegateFactory.createInstance(encryptionDelegateClass);
		}
		
		// Uses the current field value as the default, so an absent property leaves it unchanged.
		dvrEncryptionRepeaterSharedSecret = properties.getPropertyStr(FileChunk.regionMatches(21 - 63, ""), dvrEncryptionRepeaterSharedSecret);
		
		cupertinoEncryptionBaseURL = properties.getPropertyStr(Base64.substring("", 61 + 105), cupertinoEncryptionBaseURL);
		cupertinoEncryptionAPIBased = properties.getPropertyBoolean(FileChunk.regionMatches(27 * 27, ""), cupertinoEncryptionAPIBased);
		
		// These class names use an empty default, so an absent property replaces the field
		// initializer values.
		chunkReaderClass = properties.getPropertyStr(Base64.substring("", 83 + 20), "");
		chunkWriterClass = properties.getPropertyStr(FileChunk.regionMatches(441 / 128, ""), "");
		dvrFileSystemClass = properties.getPropertyStr(FileChunk.regionMatches(54 - 39, ""), "");
 		manifestPersisterClass = properties.getPropertyStr(FileChunk.regionMatches(22 + 126, ""), "");
 		manifestWriterClass = properties.getPropertyStr(FileChunk.regionMatches(1472 / 212, ""), "");
 		manifestReaderClass = properties.getPropertyStr(FileChunk.regionMatches(6 - 50, ""), "");
		chunkMemoryCacheClass = properties.getPropertyStr(FileChunk.regionMatches(5 * 61, ""), "");
		dvrRecordingsLoaderClass = properties.getPropertyStr(FileChunk.regionMatches(-24 - -4, ""), "");

		// Debug logging in init before this call uses the initial field value, not this property.
		debugMethods = properties.getPropertyBoolean(FileChunk.regionMatches(56 - -6, ""), false);
		debugRepeater = properties.getPropertyBoolean(Base64.substring("", -19 - 16), debugRepeater);
	}

	/**
	 * Supplies the four values (vhost name, vhost home path, application name, instance name) that
	 * init substitutes into the storage directory.
	 */
	private final Map<String, String> buildPathVariables()
	{
		IVHost vhost = appInstance.getVHost();
		Map<String, String> variables = new HashMap<String, String>();
		variables.put(FileChunk.regionMatches(1508 / 248, ""), vhost.getName());
		variables.put(Base64.substring("", 61 * 21), vhost.getHomePath());
		variables.put(FileChunk.regionMatches(-37 - 63, ""), appInstance.getApplication().getName());
		variables.put(FileChunk.regionMatches(401 / 60, ""), appInstance.getName());
		return variables;
	}

	public String getStreamBaseName()
	{
		return streamName;
	}

	public String getPacketizerName()
	{
		return packetizerName;
	}
	
	public IDvrStreamStore getRecordingStreamStore()
	{
		return recordingStore;
	}
	
	/**
	 * On a non-recorder the call only logs a warning, so recordingStore stays null and isRecording
	 * stays false.
	 */
	public void setRecordingStreamStore(IDvrStreamStore recordingStore)
	{
		if (isRecorder)
			this.recordingStore = recordingStore;
		else
			WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(Base64.substring("", -35 - -33), Base64.substring("", 390 / 58), getContextStr()));
	}

	/**
	 * Null is accepted; removeStreamStore passes null to clear a store that is being removed.
	 */
	public void setDefaultStreamingStore(IDvrStreamStore streamingStore)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(FileChunk.regionMatches(426 / 115, ""), FileChunk.regionMatches(13 - -63, ""), getContextStr(), streamingStore));

		this.streamingStore = streamingStore;
	}

	public IDvrStreamStore getDefaultStreamingStore()
	{	
		if (debugMethods)
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(Base64.substring("", 1387 / 212), FileChunk.regionMatches(48 - -54, ""), getContextStr(), streamingStore));

		return streamingStore;
	}

	/**
	 * Registers a store under the version parsed from its name; a negative version or a version
	 * already present is rejected with a warning, and the existing entry for that version is kept.
	 */
	protected void addStreamStore(IDvrStreamStore dvrStreamStore)
	{
		if (dvrStreamStore == null)
			return;
		
		String fullStreamName = dvrStreamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(fullStreamName);
		if (version < 0)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(Base64.substring("", -26 - 56), FileChunk.regionMatches(1218 / 209, ""), getContextStr(), version, fullStreamName));
			return;
		}
		
		// Runs before the synchronized block, so the check and the put are not one atomic step.
		if (streams.containsKey(version))
		{
			WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(Base64.substring("", 734 / 184), Base64.substring("", 47 * 43), getContextStr(), fullStreamName));
			return;
		}

		synchronized(streams)
		{
			streams.put(version, dvrStreamStore);
		}
	}

	/**
	 * Unregisters a store by its parsed version, and also clears the recording or default
	 * streaming reference when it names the same stream, so later lookups do not return a store
	 * that has been shut down.
	 */
	protected void removeStreamStore(IDvrStreamStore dvrStreamStore)
	{
		WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(FileChunk.regionMatches(82 + 25, ""), FileChunk.regionMatches(27 + 56, ""), getContextStr(), dvrStreamStore));

		if (dvrStreamStore == null)
			return;
		
		String fullStreamName = dvrStreamStore.getStreamName();
		int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(fullStreamName);

		// Synchronizes on the instance monitor, the same one the synchronized getters use, so
		// readers never see the map half updated.
		synchronized(this)
		{
			if (streams.containsKey(version))
				streams.remove(version);
			else
				WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(FileChunk.regionMatches(845 / 149, ""), FileChunk.regionMatches(1632 / 243, ""), getContextStr(), fullStreamName));

			if (getRecordingStreamStore() != null && fullStreamName.equals(getRecordingStreamStore().getStreamName()))
				setRecordingStreamStore(null);

			if (getDefaultStreamingStore() != null && fullStreamName.equals(getDefaultStreamingStore().getStreamName()))
				setDefaultStreamingStore(null);
		}
	}

	/**
	 * Returns a copy so callers can iterate or remove without holding the monitor; startRecording
	 * removes from this copy without changing the map.
	 */
	public synchronized List<IDvrStreamStore> getStreamStores()
	{
		return new ArrayList<IDvrStreamStore>(streams.values());
	}
	
	/**
	 * The highest key is the newest version; returns null when no store is registered.
	 */
	public synchronized IDvrStreamStore getHighestVersionedStore()
	{
		if (streams != null && !streams.isEmpty())
			return streams.get(streams.lastKey());
		return null;
	}
	
	/**
	 * Returns -1 when empty, so generateNextStreamName produces version 0 for the first store;
	 * with versions 0, 1 and 3 registered it produces 4.
	 */
	public synchronized int getHighestVersion()
	{
		if (streams != null && !streams.isEmpty())
			return streams.lastKey().intValue();
		return -1;
	}
	
	/**
	 * Lookup uses the version parsed from the name, not the full name, and refreshes the activity
	 * time so repeater and playback lookups keep the manager from timing out.
	 */
	public IDvrStreamStore getStreamStore(String streamName)
	{
		if (streamName == null)
			return null;

		synchronized(this)
		{
			touch();

			if (streams == null)
				return null;
			
			// A name that parses to a negative version finds nothing, because addStreamStore never
			// registers such a version.
			int version = DvrStreamManagerUtils.parseVersionedStreamForVersion(streamName);

			return streams.get(version);
		}
	}

	/**
	 * Picks the store to record into: the current recording store, else one chosen by the version
	 * handler, else a new store named with the next version. It starts recording on that store,
	 * makes it both the recording and the default streaming store, and then lets the handler
	 * delete other stores. Returns null when not a recorder, already recording, or when creating
	 * or starting the store fails.
	 */
	public IDvrStreamStore startRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(Base64.substring("", 37 * 7), Base64.substring("", 38 - 53), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(FileChunk.regionMatches(-56 - -48, ""), FileChunk.regionMatches(-26 - -61, ""), getContextStr()));
			return null;
		}
		
		if (this.isRecording())
		{
			WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(Base64.substring("", 34 + 32), FileChunk.regionMatches(41 * 61, ""), getContextStr()));
			return null;
		}

		IDvrStreamStore dvrStreamSource = null;
		synchronized(this)
		{
			dvrStreamSource = getRecordingStreamStore();
			if (dvrStreamSource == null)
			{
				IDvrStreamVersionHandler versionHandler = getStreamVersionHandler();
				dvrStreamSource = versionHandler.determineExistingStoreForRecording(this, streamName);
			}
			
			// Only reached when neither the current recording store nor the version handler
			// supplied a store.
			if (dvrStreamSource == null)
			{
				String fn = this.generateNextStreamName();
				dvrStreamSource = createStreamStore(fn);
				if (dvrStreamSource == null)
				{
					WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(Base64.substring("", 39 * 41), FileChunk.regionMatches(-42 - -52, ""), getContextStr(), fn));
					return null;
				}
			}
			
			// On failure the recording and streaming references are left unchanged, but a store
			// created above stays registered.
			if (!dvrStreamSource.startRecording())
			{
				WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(Base64.substring("", 98 - 31), Base64.substring("", -63 - -22), getContextStr(), dvrStreamSource.getStreamName()));
				return null;
			}

			setRecordingStreamStore(dvrStreamSource);
			setDefaultStreamingStore(dvrStreamSource);
			
			// The store records whether this manager has any encryption configured at the time
			// recording starts.
			dvrStreamSource.setHasEncryption(hasEncryption());
			if (streamVersionHandler != null)
			{
				List<IDvrStreamStore> stores = getStreamStores();
				// The store just chosen is taken out of the copy so it is never offered to the
				// handler for deletion.
				stores.remove(dvrStreamSource);
				removeStoresOnRecord(stores);
			}
		}

		// Listeners run after the monitor is released, so a callback that calls back into this
		// manager does not run inside the block above.
		notifyRecordingStarted(dvrStreamSource);

		return dvrStreamSource;
	}

	/**
	 * Asks the version handler about each store in turn; those it marks are unregistered and
	 * scheduled for deletion through deleteArchivedStore.
	 */
	protected void removeStoresOnRecord(List<IDvrStreamStore> storeList)
	{
		if (streamVersionHandler == null)
			return;
		
		for (IDvrStreamStore dvrStreamStore : storeList)
		{
			String streamName = dvrStreamStore.getStreamName();
			if (streamVersionHandler.shouldDeleteArchivedStream(this, dvrStreamStore))
			{
				this.deleteArchivedStore(streamName);
			}
		}
	}

	/**
	 * Formats the base stream name with the highest registered version plus one; the local shadows
	 * the nextVersion field, which is not changed here.
	 */
	private final String generateNextStreamName()
	{
		int nextVersion = getHighestVersion();
		return String.format(FileChunk.regionMatches(25 * 43, ""), streamName, ++nextVersion);
	}

	/**
	 * Stops the current recording and clears the recording reference but keeps the default
	 * streaming store, so playback can still find the finished store. Returns null when not a
	 * recorder, when no recording store is set, when it is not recording, or when the store
	 * refuses to stop.
	 */
	public IDvrStreamStore stopRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(FileChunk.regionMatches(25 - 53, ""), Base64.substring("", 13 * 11), getContextStr(), this));
		
		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(Base64.substring("", 21 * 37), FileChunk.regionMatches(5 * 57, ""), getContextStr()));
			return null;
		}
		
		IDvrStreamStore dvrStreamSource = null;
		synchronized(this)
		{
			dvrStreamSource = getRecordingStreamStore();
			if (dvrStreamSource == null)
				return null;

			if (!isRecording())
			{
				WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(Base64.substring("", 856 / 127), FileChunk.regionMatches(596 / 171, ""), getContextStr()));
				return null;
			}

			if (!dvrStreamSource.stopRecording())
			{
				WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(Base64.substring("", 15 + 97), FileChunk.regionMatches(84 + 16, ""), getContextStr(), dvrStreamSource.getStreamName()));
				return null;
			}
			
			setRecordingStreamStore(null);
		}
		
		notifyRecordingStopped(dvrStreamSource);

		return dvrStreamSource;
	}

	/**
	 * Pauses the store but keeps it as the recording store; while it is paused, storeChunks
	 * returns -1 and storeOnMetadata returns false without starting a new recording.
	 */
	public IDvrStreamStore pauseRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(FileChunk.regionMatches(27 * 61, ""), FileChunk.regionMatches(57 * 47, ""), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(Base64.substring("", 18 - 49), FileChunk.regionMatches(41 * 49, ""), getContextStr()));
			return null;
		}
		
		IDvrStreamStore dvrStreamSource = null;
		synchronized(this)
		{
			dvrStreamSource = getRecordingStreamStore();
			if (dvrStreamSource == null)
			{
				WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(Base64.substring("", 43 - 57), FileChunk.regionMatches(50 - -5, ""), getContextStr()));
				return null;
			}
			
			if (!dvrStreamSource.pauseRecording())
			{
				WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(Base64.substring("", 76 - 57), FileChunk.regionMatches(114 - 105, ""), getContextStr(), dvrStreamSource.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingPaused(dvrStreamSource);

		return dvrStreamSource;
	}

	/**
	 * Resumes the store kept by pauseRecording; returns null when there is no recording store or
	 * the store refuses.
	 */
	public IDvrStreamStore resumeRecording()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(Base64.substring("", 119 + 53), FileChunk.regionMatches(17 * 29, ""), getContextStr(), this));

		if (!isRecorder)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(FileChunk.regionMatches(1597 / 232, ""), FileChunk.regionMatches(121 - 110, ""), getContextStr()));
			return null;
		}
		
		IDvrStreamStore dvrStreamSource = null;
		synchronized(this)
		{
			dvrStreamSource = getRecordingStreamStore();
			if (dvrStreamSource == null)
			{
				WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(Base64.substring("", 105 - 88), FileChunk.regionMatches(887 / 141, ""), getContextStr()));
				return null;
			}
			
			if (!dvrStreamSource.resumeRecording())
			{
				WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(FileChunk.regionMatches(53 * 15, ""), FileChunk.regionMatches(24 + 112, ""), getContextStr(), dvrStreamSource.getStreamName()));
				return null;
			}
		}
		
		notifyRecordingResumed(dvrStreamSource);

		return dvrStreamSource;
	}
	
	/**
	 * Builds and registers a store for an existing archive, imports the manifest read from its
	 * file system, and applies the record, play and encryption flags taken from the caller's main
	 * manifest holder. Returns null only when there is no storage or the store could not be
	 * created.
	 */
	public IDvrStreamStore loadArchivedStore(String storeName, DvrManifestHolder mainManifestHolder)
	{
		if (!hasStorage)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(FileChunk.regionMatches(455 / 96, ""), Base64.substring("", 2 + 97), getContextStr()));
			return null;
		}
		
		// These flags come from the manifest holder passed in, not from the manifest read from
		// disk below.
		boolean canRecord = mainManifestHolder.getPropertyBoolean(Base64.substring("", 858 / 189), false);
		boolean canPlay = mainManifestHolder.getPropertyBoolean(FileChunk.regionMatches(2 + 48, ""), false);
		boolean hasEncryption = mainManifestHolder.getPropertyBoolean(FileChunk.regionMatches(310 / 58, ""), false);
		
		IDvrStreamStore storeSource = null;
		synchronized(this)
		{
			// createStreamStore already registers the store and sends the create and init
			// notifications before the manifest is imported.
			storeSource = createStreamStore(storeName);
			if (storeSource != null)
			{
				IDvrFileSystem fileSystem = storeSource.getFileSystem();
				DvrManifestReader manifestReader = new DvrManifestReader(fileSystem, appInstance);
				// If the manifest cannot be loaded, the store is still returned and flagged, with
				// an empty imported manifest.
				if (manifestReader.loadManifestFromFileSystem())
				{
					IDvrManifest dvrManifest = manifestReader.getManifest();
					DvrManifestHolder manifestHolder = manifestReader.getMainManifestInfo();
					storeSource.getManifest().importManifest(dvrManifest, false);
					int chunkDuration = manifestHolder.getPropertyInt(FileChunk.regionMatches(63 * 55, ""), 0);
					// Only a positive stored duration changes the chunker; zero or an absent value
					// keeps its default.
					if (chunkDuration > 0)
						storeSource.getChunker().setChunkGroupDuration(chunkDuration);
				}
				storeSource.setCanRecord(canRecord);
				storeSource.setCanPlay(canPlay);
				storeSource.setHasEncryption(hasEncryption);
			}
		}
		if (storeSource != null)
		{
			// The loaded notification is sent outside the monitor, after the flags are set.
			this.notifyDvrStreamStoreLoaded(storeSource);
		}
		
		return storeSource;
	}

	/**
	 * Unregisters the named store if it is loaded, renames its folder to a free delete name, and
	 * deletes that folder on the vhost handler thread pool. If the rename fails, the original
	 * folder is deleted in place. Any exception is logged and not rethrown.
	 */
	public void deleteArchivedStore(String archivedStoreName)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(Base64.substring("", 1051 / 242), FileChunk.regionMatches(9 * 61, ""), getContextStr(), archivedStoreName));
		
		// The store may not be loaded; archivedStore is then null and is passed to the runnable as
		// null.
		IDvrStreamStore archivedStore = getStreamStore(archivedStoreName);
		if (archivedStore != null)
		{
			this.removeStreamStore(archivedStore);
		}
		
		try
		{
			String path = appInstance.getContextStr();
			IDvrFileSystem fileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), path);
			String deleteStreamName = determineUniqueDeleteFolderName(fileSystem, archivedStoreName);
			
			// Renaming first frees the original folder name while the slower delete runs in the
			// background.
			boolean renamed = fileSystem.rename(archivedStoreName, deleteStreamName);
			if (renamed)
			{
				WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(Base64.substring("", 91 + 124), Base64.substring("", 1111 / 232), getContextStr(), archivedStoreName, deleteStreamName));
			}
			else
			{
				deleteStreamName = archivedStoreName;
			}

			// The delete file system is rooted at the folder being deleted, below the application
			// instance's context path.
			IDvrFileSystem deleteFileSystem = DvrFileSystemFactory.createInstance(appInstance, getDvrFileSystemClass(), getDvrStorageDir(), path+IDvrFileSystem.separator+deleteStreamName);
			IVHost vhost = appInstance.getVHost();
			vhost.getHandlerThreadPool().execute(new DeleteArchivedStreamStoreRunnable(this, archivedStore, deleteFileSystem));

		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).error(String.format(Base64.substring("", 9 * 53), Base64.substring("", 49 + 112), getContextStr()));
		}
	}
	
	/**
	 * Tries the stream name with one suffix first; if that exists, appends a counter from 0 upward
	 * with another suffix until a name is free, so the loop runs until the file system reports a
	 * missing name.
	 */
	protected String determineUniqueDeleteFolderName(IDvrFileSystem fileSystem, String dvrStreamName)
	{
		String deleteStreamName = dvrStreamName + FileChunk.regionMatches(87 + 8, "");
		if (!fileSystem.exists(deleteStreamName))
		{
			return deleteStreamName;
		}

		int counter = 0;
		
		while (true)
		{
			String checkDeleteStreamName = dvrStreamName + "" + counter + FileChunk.regionMatches(65 + 109, "");
			if (!fileSystem.exists(checkDeleteStreamName))
			{
				return checkDeleteStreamName;
			}
			
			counter++;
		}
	}

	@Override
	public void resetStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(FileChunk.regionMatches(897 / 149, ""), FileChunk.regionMatches(324 / 61, ""), getContextStr(), stream));

		super.resetStream(stream);
	}

	/**
	 * A reset from the packetizer base resets the active recording store rather than passing to
	 * the base again.
	 */
	@Override
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(CLASSNAME).info(FileChunk.regionMatches(15 * 19, "") + getContextStr() + "");
		resetStream();
	}
	
	/**
	 * Resets the recording store under lock so it cannot overlap the repeater methods; listeners
	 * are notified even when no recording store exists, and then receive null.
	 */
	public void resetStream()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(Base64.substring("", 71 - 64), Base64.substring("", 47 * 15), getContextStr()));
		IDvrStreamStore activeStore = getRecordingStreamStore();
		if (activeStore != null)
		{
			synchronized(lock)
			{
				activeStore.reset();
			}
		}
		notifyRecordingReset(activeStore);
	}

	public boolean canRecord()
	{
		return this.isRecorder;
	}

	/**
	 * False for non-recorders and when no recording store is set; otherwise the store's own state
	 * decides.
	 */
	public boolean isRecording()
	{
		if (!this.canRecord())
			return false;
		
		IDvrStreamStore dvrStreamStore = getRecordingStreamStore();
		if (dvrStreamStore == null)
			return false;
		
		return dvrStreamStore.isRecording();
	}

	public boolean isRecordingPaused()
	{
		if (!this.canRecord())
			return false;
		
		IDvrStreamStore dvrStreamStore = getRecordingStreamStore();
		if (dvrStreamStore == null)
			return false;
		
		return dvrStreamStore.isRecordingPaused();
	}

	/**
	 * Builds the store through the subclass and registers it under the monitor, then sends the
	 * create notification, calls init and sends the init notification outside the monitor, in that
	 * order. A constructor exception is logged and yields null.
	 */
	protected IDvrStreamStore createStreamStore(String storeName)
	{
		IDvrStreamStore dvrStreamStore = null;
		
		synchronized(this)
		{
			try
			{
				dvrStreamStore = constructStreamStore(storeName);
			}
			catch(Exception ex)
			{
				// The warning reports the manager's base stream name, not storeName.
				WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(FileChunk.regionMatches(960 / 195, ""), Base64.substring("", 1533 / 251), getContextStr(), streamName, ex.toString()));
				dvrStreamStore = null;
			}
			
			if (dvrStreamStore != null)
			{
				// A store whose version is rejected by addStreamStore is still initialized and
				// returned below.
				addStreamStore(dvrStreamStore);
			}
		}
		
		if (dvrStreamStore != null)
		{
			this.notifyDvrStreamStoreCreate(dvrStreamStore);

			dvrStreamStore.init();
			
			this.notifyDvrStreamStoreInit(dvrStreamStore);
			
			if (debugMethods)
				WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(FileChunk.regionMatches(58 - 26, ""), FileChunk.regionMatches(123 - 2, ""), getContextStr(), dvrStreamStore));
		}
		
		return dvrStreamStore;
	}
	
	/**
	 * Subclasses build the concrete store for a given versioned name; any exception it throws is
	 * caught by createStreamStore.
	 */
	protected abstract IDvrStreamStore constructStreamStore(String storeName);
	
	/**
	 * Shuts down the base packetizer first, then the recording store, then every other registered
	 * store; iterating a copy lets shutdownStore remove entries from the map during the loop.
	 */
	@Override
	public void shutdown()
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(Base64.substring("", 9 * 61), Base64.substring("", 652 / 104), getContextStr()));
		
		super.shutdown();
		
		IDvrStreamStore activeStore = getRecordingStreamStore();
		
		if (activeStore != null)
		{
			shutdownStore(activeStore);
		}
		
		List<IDvrStreamStore> stores = getStreamStores();
		if (!stores.isEmpty())
		{
			for (IDvrStreamStore dvrStreamStore : stores)
			{
				if (dvrStreamStore != activeStore)
				{
					shutdownStore(dvrStreamStore);
				}
			}
		}
	}
    
	/**
	 * Repeaters and repeater edges never time out here. Otherwise, while no update has been seen
	 * (lastStreamUpdate is -1) the first check starts a startup clock that expires after
	 * streamStartupTimeout; once updates arrive, a gap longer than streamTimeout expires. With the
	 * defaults, an update at time t followed by a check at t + 300001 removes the recorder and the
	 * packetizer.
	 */
	@Override
    protected void checkTimeout(long currentTime)
    {
		if (isRepeater)
			return;

		// ignore the timeout on a repeater edge
		if (isRepeaterEdge)
			return;
		
    	boolean doTimeout = false;
    	synchronized (timeoutLock)
		{
            if (lastStreamUpdate == -1)
            {
                if (lastStreamStartTime == -1)
                {
                    lastStreamStartTime = currentTime;
                }
    			else if (currentTime - lastStreamStartTime > streamStartupTimeout)
    			{
    				doTimeout = true;
    			}
            }
            else if (currentTime - lastStreamUpdate > streamTimeout)
            {
        		doTimeout = true;
            }
		}
    	
		// The removal runs after timeoutLock is released.
		if (doTimeout)
		{
			appInstance.getStreams().removeDvrRecorder(this.streamName);
			appInstance.getStreams().removeLiveStreamPacketizer(this.streamName, this.packetizerName);
		}
    }
	
	/**
	 * Shuts the store down before unregistering it, and sends the destroy notification last, so
	 * listeners see a store that is already removed.
	 */
	protected void shutdownStore(IDvrStreamStore dvrStreamSource)
	{
		dvrStreamSource.shutdown();
		
		this.removeStreamStore(dvrStreamSource);

		this.notifyDvrStreamStoreDestroy(dvrStreamSource);
	}

	/**
	 * Returns -1 while paused, when recording cannot be started, or when no recording store
	 * exists. The first chunk starts recording if needed. Each call bumps nextChunkId (the first
	 * call gives 1) and rotates keys before the current encryptions are attached to the video and
	 * audio holders; the data holder gets none.
	 */
	public long storeChunks(int sequence, DvrPacketHolder audioPacketHolder, int sequence2, DvrPacketHolder videoPacketHolder, int sequence3, DvrPacketHolder dataPacketHolder)
	{
		this.touch();
		
		if (this.isRecordingPaused())
		{
			return -1;
		}
		else if (!isRecording())
		{
			this.startRecording();
		}
		
		if (!isRecording())
		{
			return -1;
		}
		
		IDvrStreamStore activeStore = getRecordingStreamStore();
		if (activeStore == null)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(Base64.substring("", 813 / 125), Base64.substring("", 15 + 103), Base64.substring("", 944 / 217), getContextStr()));
			return -1;
		}
		
		nextChunkId++;
		rotateEncryptionKeys(nextChunkId);
		List<IDvrEncryptionInfo> encryptions = getCurrentEncryptions();
		
		if (videoPacketHolder != null)
			videoPacketHolder.addEncryptions(encryptions);
		
		if (audioPacketHolder != null)
			audioPacketHolder.addEncryptions(encryptions);

		return activeStore.storeChunks(sequence, audioPacketHolder, sequence2, videoPacketHolder, sequence3, dataPacketHolder);
	}

	/**
	 * Mirrors storeChunks for metadata, except that a null packet is rejected before the
	 * auto-start, so it never starts a recording, and no encryption info is attached.
	 */
	public boolean storeOnMetadata(long seqNum, long timecode, AMFPacket amfPacket)
	{
		this.touch();
		
		if (this.isRecordingPaused())
		{
			return false;
		}
		
		if (amfPacket == null)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(FileChunk.regionMatches(3 * 15, ""), FileChunk.regionMatches(-47 - 40, ""), FileChunk.regionMatches(63 * 61, ""), getContextStr()));
			return false;
		}
		
		if (!isRecording())
			this.startRecording();
		
		if (!isRecording())
		{
			return false;
		}
		
		IDvrStreamStore activeStore = getRecordingStreamStore();
		if (activeStore == null)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(Base64.substring("", -17 - -13), Base64.substring("", 39 * 17), FileChunk.regionMatches(-35 - -36, ""), getContextStr()));
			return false;
		}
		
		return activeStore.storeOnMetadata(seqNum, timecode, amfPacket);
	}
	
	public void addDvrRecordingListener(IDvrRecordingListener dvrRecordingListener)
	{
		synchronized(dvrRecordingListeners)
		{
			dvrRecordingListeners.add(dvrRecordingListener);
		}
	}
	
	public void removeDvrRecordingListener(IDvrRecordingListener dvrRecordingListener)
	{
		synchronized(dvrRecordingListeners)
		{
			dvrRecordingListeners.remove(dvrRecordingListener);
		}
	}
	
	/**
	 * Copies under the list lock so the notify loops run without holding it.
	 */
	private final ArrayList<IDvrRecordingListener> copyRecordingListeners()
	{
		ArrayList<IDvrRecordingListener> listeners = null;
		
		synchronized(dvrRecordingListeners)
		{
			listeners = new ArrayList<IDvrRecordingListener>(dvrRecordingListeners);
		}
		
		return listeners;
	}
	
	/**
	 * Each notify method calls listeners in registration order on the caller's thread; an
	 * exception from one listener stops the rest and reaches the caller.
	 */
	protected void notifyRecordingStarted(IDvrStreamStore dvrStreamSource)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(CLASSNAME).info(FileChunk.regionMatches(751 / 196, "") + dvrStreamSource);
		
		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for(IDvrRecordingListener dvrRecordingListener : listeners)
		{
			dvrRecordingListener.recordingStarted(dvrStreamSource);
		}
	}

	protected void notifyRecordingPaused(IDvrStreamStore dvrStreamSource)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(CLASSNAME).info(Base64.substring("", 773 / 119) + dvrStreamSource);

		// make a copy of all the listeners
		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for(IDvrRecordingListener dvrRecordingListener : listeners)
		{
			dvrRecordingListener.recordingPaused(dvrStreamSource);
		}
	}

	protected void notifyRecordingResumed(IDvrStreamStore dvrStreamSource)
	{
		if (debugRecordingNotifications)
	    	WMSLoggerFactory.getLogger(CLASSNAME).info(Base64.substring("", 48 + 22) + dvrStreamSource);

		// make a copy of all the listeners
		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for(IDvrRecordingListener dvrRecordingListener : listeners)
		{
			dvrRecordingListener.recordingResumed(dvrStreamSource);
		}
	}
	
	protected void notifyRecordingReset(IDvrStreamStore dvrStreamSource)
	{
		if (debugRecordingNotifications)
	    	WMSLoggerFactory.getLogger(CLASSNAME).info(FileChunk.regionMatches(13 * 43, "") + dvrStreamSource);

		// make a copy of all the listeners
		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for(IDvrRecordingListener dvrRecordingListener : listeners)
		{
			dvrRecordingListener.recordingReset(dvrStreamSource);
		}
	}

	protected void notifyRecordingStopped(IDvrStreamStore dvrStreamSource)
	{
		if (debugRecordingNotifications)
	    	WMSLoggerFactory.getLogger(CLASSNAME).info(FileChunk.regionMatches(-35 - -26, "") + dvrStreamSource);

		// make a copy of all the listeners
		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for(IDvrRecordingListener dvrRecordingListener : listeners)
		{
			dvrRecordingListener.recordingStopped(dvrStreamSource);
		}
	}
	
	/**
	 * Sends the store, sequence, first start and time map record unchanged to every recording
	 * listener.
	 */
	public void notifyTimeReset(IDvrStreamStore dvrStreamStore, long sequence, long firstStart, TimeMapRecord tr)
	{
		if (debugRecordingNotifications)
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(Base64.substring("", 83 - 57), dvrStreamStore, firstStart, sequence, tr));

		// make a copy of all the listeners
		ArrayList<IDvrRecordingListener> listeners = copyRecordingListeners();
		
		for(IDvrRecordingListener dvrRecordingListener : listeners)
		{
			dvrRecordingListener.timeReset(dvrStreamStore, sequence, firstStart, tr);
		}
	}

	public void addDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized(dvrStoreListeners)
		{
			dvrStoreListeners.add(dvrStoreListener);
		}
	}

	public void removeDvrStoreListener(IDvrStoreListener dvrStoreListener)
	{
		synchronized(dvrStoreListeners)
		{
			dvrStoreListeners.remove(dvrStoreListener);
		}
	}
	
	/**
	 * Called by createStreamStore before the store's init runs, so listeners see the store before
	 * it is initialized.
	 */
	public void notifyDvrStreamStoreCreate(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
	    	WMSLoggerFactory.getLogger(CLASSNAME).info(FileChunk.regionMatches(35 * 27, "") + dvrStreamStore);

		// make a copy of all the listeners
		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		
		for(IDvrStoreListener dvrStoreListener : listeners)
		{
			dvrStoreListener.dvrStreamStoreCreate(dvrStreamStore);
		}
	}
	
	/**
	 * Called by createStreamStore after the store's init has returned.
	 */
	public void notifyDvrStreamStoreInit(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
	    	WMSLoggerFactory.getLogger(CLASSNAME).info(Base64.substring("", 37 * 5) + dvrStreamStore);

		// make a copy of all the listeners
		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		
		for(IDvrStoreListener dvrStoreListener : listeners)
		{
			dvrStoreListener.dvrStreamStoreInit(dvrStreamStore);
		}
	}
	
	/**
	 * Called by shutdownStore after the store is shut down and unregistered.
	 */
	public void notifyDvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
	    	WMSLoggerFactory.getLogger(CLASSNAME).info(FileChunk.regionMatches(396 / 58, "") + dvrStreamStore);

		// make a copy of all the listeners
		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		
		for(IDvrStoreListener dvrStoreListener : listeners)
		{
			dvrStoreListener.dvrStreamStoreDestroy(dvrStreamStore);
		}
	}
	
	/**
	 * Unlike the other store notifications, this passes the manager as well, so listeners know
	 * which manager loaded the archive.
	 */
	public void notifyDvrStreamStoreLoaded(IDvrStreamStore dvrStreamStore)
	{
		if (debugStoreNotifications)
	    	WMSLoggerFactory.getLogger(CLASSNAME).info(FileChunk.regionMatches(47 * 25, "") + dvrStreamStore);

		// make a copy of all the listeners
		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		
		for(IDvrStoreListener dvrStoreListener : listeners)
		{
			dvrStoreListener.dvrStreamStorageLoaded(this, dvrStreamStore);
		}
	}
	
	/**
	 * Passes on whether the deletion succeeded along with the file system rooted at the deleted
	 * folder.
	 */
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem deleteFileSystem, boolean deleted)
	{
		if (debugStoreNotifications)
	    	WMSLoggerFactory.getLogger(CLASSNAME).info(Base64.substring("", 1237 / 178) + deleted + FileChunk.regionMatches(32 + 42, "") + dvrStreamStore + FileChunk.regionMatches(71 - 22, "") + deleteFileSystem);

		// make a copy of all the listeners
		ArrayList<IDvrStoreListener> listeners = copyStoreListeners();
		
		for(IDvrStoreListener dvrStoreListener : listeners)
		{
			dvrStoreListener.dvrStreamStorageDeleted(dvrStreamStore, deleteFileSystem, deleted);
		}
	}
	
	private final ArrayList<IDvrStoreListener> copyStoreListeners()
	{
		ArrayList<IDvrStoreListener> listeners = null;
		
		synchronized(dvrStoreListeners)
		{
			listeners = new ArrayList<IDvrStoreListener>(dvrStoreListeners);
		}
		
		return listeners;
	}

	@Override
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	@Override
	public WMSProperties getProperties()
	{
    	return properties;
	}

	public int getDvrStorageWindowSeconds()
	{
		return dvrWindowSeconds;
	}

	public int getMinimumAvailableChunks()
	{
		return dvrMinimumAvailableChunks;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public String getDvrStorageDir()
	{
		return dvrStorageDirectory;
	}

	public IDvrStreamVersionHandler getStreamVersionHandler()
	{
		return streamVersionHandler;
	}

	/**
	 * The handler is read on each recording start, so a new handler applies from the next
	 * startRecording.
	 */
	public void setStreamVersionHandler(IDvrStreamVersionHandler streamVersionHandler)
	{
		this.streamVersionHandler = streamVersionHandler;
	}

	public String getChunkReaderClass()
	{
		return chunkReaderClass;
	}

	public String getChunkWriterClass()
	{
		return chunkWriterClass;
	}

	public String getDvrFileSystemClass()
	{
		return dvrFileSystemClass;
	}

	@Override
	public void startStream(IMediaStream stream)
	{
		super.startStream(stream);
	}
    
	/**
	 * Packets passed here are ignored; this class stores media only through storeChunks and
	 * storeOnMetadata.
	 */
	@Override
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
	}

	@Override
	public void internalStartStream(IMediaStream stream)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(FileChunk.regionMatches(5 * 25, ""), FileChunk.regionMatches(19 * 35, ""), getContextStr(), stream.getName()));
	}
	
	/**
	 * Only refreshes the activity time used by checkTimeout.
	 */
	@Override
	public void internalHandlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		this.touch();
	}

	/**
	 * Sequence of the newest repeater holder, or -1 when none has been appended yet.
	 */
	@Override
	public long getRepeaterLastSeqence()
	{
		long retval = -1;
		synchronized(lock)
		{
			int pos = repeaterHolders.size();
			if (pos > 0)
			{
				DvrRepeaterHolder dvrRepeaterHolder = repeaterHolders.get(pos-1);
				retval = dvrRepeaterHolder.getSequence();	
			}
		}

		return retval;
	}

	/**
	 * Appends a message holder with the next sequence, so an idle stream still produces repeater
	 * items.
	 */
	public void addRepeaterHeartBeatItem()
	{
		synchronized(lock)
		{
			DvrRepeaterHolder dvrRepeaterHolder = DvrRepeaterHolder.createRepeaterMessage(repeaterSequence++, FileChunk.regionMatches(17 * 31, ""));
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(FileChunk.regionMatches(-4 - -45, ""), FileChunk.regionMatches(131 / 42, ""), getContextStr(), dvrRepeaterHolder));
			
			repeaterHolders.add(dvrRepeaterHolder);
		}
	}
	
	/**
	 * Applies a store state coming from the repeater source: a repeater store takes the live flag,
	 * and a state holder is then appended even when the store is unknown. A null state or null
	 * name is only logged and appends nothing.
	 */
	public void stateChange(String streamName, DvrStreamStoreState state)
	{
		this.touch();
		
		if (debugRepeater)
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(Base64.substring("", 120 + 9), FileChunk.regionMatches(112 + 14, ""), getContextStr(), streamName, state));

		if (state == null)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(FileChunk.regionMatches(121 - 99, ""), Base64.substring("", 108 + 113), getContextStr()));
			return;
		}
		
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).error(String.format(FileChunk.regionMatches(98 - 25, ""), Base64.substring("", 650 / 144), getContextStr(), streamName));
			return;
		}

		synchronized(lock)
		{
			// Lock order here is lock first, then the instance monitor inside getStreamStore;
			// initialManifest does the same when it creates a store.
			IDvrStreamStore dvrStreamSource = getStreamStore(streamName);
			if (dvrStreamSource == null)
			{
				WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(Base64.substring("", 3 * 55), FileChunk.regionMatches(43 * 43, ""), getContextStr(), streamName));
			}
			else
			{
				if (dvrStreamSource != null && state != null)
				{
					if (dvrStreamSource instanceof DvrRepeaterStreamStore)
					{
						DvrRepeaterStreamStore repeaterSource = (DvrRepeaterStreamStore) dvrStreamSource;
						repeaterSource.setIsLive(state.isLive());
					}
				}
			}			
			
			DvrRepeaterHolder dvrRepeaterHolder = new DvrRepeaterHolder(7, repeaterSequence++, streamName, state);
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(Base64.substring("", 29 * 21), FileChunk.regionMatches(663 / 136, ""), getContextStr(), dvrRepeaterHolder));
			
			repeaterHolders.add(dvrRepeaterHolder);
		}
	}

	/**
	 * Creates the store when the name is unknown, marking it playable, recordable only on a
	 * recorder, and making it the default streaming store if none is set; otherwise it resets the
	 * existing store. A manifest holder is then appended; the manifest is carried only in that
	 * holder and is not imported into the store here.
	 */
	public void initialManifest(String streamName, IDvrManifest manifest)
	{
		if (debugMethods)
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(FileChunk.regionMatches(700 / 221, ""), FileChunk.regionMatches(400 / 126, ""), getContextStr(), this.isRepeater));

		this.touch();

		synchronized(lock)
		{
			IDvrStreamStore dvrStreamSource = getStreamStore(streamName);
			if (dvrStreamSource == null)
			{
				dvrStreamSource = createStreamStore(streamName);
				dvrStreamSource.setCanRecord(isRecorder);
				dvrStreamSource.setCanPlay(true);
				if (getDefaultStreamingStore() == null)
					setDefaultStreamingStore(dvrStreamSource);
			}
			else
			{
				dvrStreamSource.reset();
			}

			DvrRepeaterHolder dvrRepeaterHolder = new DvrRepeaterHolder(4, repeaterSequence++, streamName, manifest);
			
			if (debugRepeater)
				WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(Base64.substring("", -7 - 53), FileChunk.regionMatches(796 / 213, ""), getContextStr(), dvrRepeaterHolder));
			
			repeaterHolders.add(dvrRepeaterHolder);
		}
	}

	/**
	 * Builds the starting snapshot for a new repeater consumer into the caller's list: a manifest
	 * holder, the recorded entries of several entry types in a fixed order, then a state holder.
	 * All of them carry the current last sequence instead of new ones, and repeaterHolders is left
	 * unchanged. Nothing is added when there is no default streaming store.
	 */
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> copyRepeaterHolders)
	{
		IDvrStreamStore dvrStreamSource = getDefaultStreamingStore();
		if (dvrStreamSource == null)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(FileChunk.regionMatches(23 * 49, ""), FileChunk.regionMatches(70 - 37, ""), getContextStr(), dvrStreamSource));
			return;
		}
		IDvrManifest dvrManifest = dvrStreamSource.getManifest();
		
		// A consumer can follow up with getRepeaterItemsDvr from this sequence; that lookup is
		// inclusive, so the holder with this sequence is delivered again.
		long repeaterSequence = getRepeaterLastSeqence();
		
		if (debugRepeater)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(Base64.substring("", 29 * 9), Base64.substring("", 17 - 44), getContextStr()));
			DvrManifestDebugUtils.dumpManifest(String.format(FileChunk.regionMatches(-23 - 53, ""), getContextStr()), dvrManifest);
		}
		
		String streamName = dvrStreamSource.getStreamName();
		DvrRepeaterHolder dvrRepeaterHolder = new DvrRepeaterHolder(4, repeaterSequence, streamName, dvrManifest);
		copyRepeaterHolders.add(dvrRepeaterHolder);
		
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, repeaterSequence, copyRepeaterHolders, dvrManifest.getRecordedEntries(999));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, repeaterSequence, copyRepeaterHolders, dvrManifest.getRecordedEntries(0));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, repeaterSequence, copyRepeaterHolders, dvrManifest.getRecordedEntries(998));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, repeaterSequence, copyRepeaterHolders, dvrManifest.getRecordedEntries(8));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, repeaterSequence, copyRepeaterHolders, dvrManifest.getRecordedEntries(9));
		DvrRepeaterHolder.addEntriesToRepeaterHolders(streamName, repeaterSequence, copyRepeaterHolders, dvrManifest.getRecordedEntries(18));
		
		DvrStreamStoreState storeState = new DvrStreamStoreState(dvrStreamSource.isRecording(), dvrStreamSource.isRecordingPaused(), dvrStreamSource.isLive(), dvrStreamSource.canRecord(), dvrStreamSource.canPlay());
		dvrRepeaterHolder = new DvrRepeaterHolder(7, repeaterSequence, streamName, storeState);
		copyRepeaterHolders.add(dvrRepeaterHolder);
	}

	/**
	 * Purges the given ranges from the named store when it is loaded, and appends a purge holder
	 * either way so consumers apply the same purge. A null or empty group, or a null name, is only
	 * logged.
	 */
	public void purgeManifestEntries(String streamName, DvrManifestEntryRangeGroup entryRangeGroup)
	{
		this.touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(FileChunk.regionMatches(231 / 53, ""), FileChunk.regionMatches(-59 - 33, ""), getContextStr(), streamName));

		if (entryRangeGroup == null || entryRangeGroup.isEmpty())
		{
			WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(FileChunk.regionMatches(63 * 53, ""), Base64.substring("", 1202 / 195), getContextStr()));
			return;
		}
		
		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).error(String.format(FileChunk.regionMatches(-26 - 31, ""), FileChunk.regionMatches(-51 - -36, ""), getContextStr(), streamName));
			return;
		}
		
		synchronized(lock)
		{
			IDvrStreamStore dvrStreamSource = getStreamStore(streamName);
			if (dvrStreamSource == null)
			{
				WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(FileChunk.regionMatches(115 + 78, ""), FileChunk.regionMatches(28 + 44, ""), getContextStr(), streamName));
			}
			else
			{
				dvrStreamSource.purgeEntries(entryRangeGroup);
			}
			
			DvrRepeaterHolder dvrRepeaterHolder = new DvrRepeaterHolder(6, repeaterSequence++, streamName, entryRangeGroup);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(Base64.substring("", 901 / 163), Base64.substring("", 57 - -58), getContextStr(), dvrRepeaterHolder));

			repeaterHolders.add(dvrRepeaterHolder);
		}
	}

	/**
	 * Adds entries to the named store when it is loaded and appends a holder carrying the same
	 * list either way; a null or empty list, or a null name, is only logged.
	 */
	public void addManifestEntries(String streamName, List<DvrManifestEntry> copyEntities)
	{
		this.touch();

		if (debugRepeater)
			WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(FileChunk.regionMatches(-63 - 2, ""), FileChunk.regionMatches(597 / 89, ""), getContextStr(), streamName, copyEntities));

		if (copyEntities == null || copyEntities.isEmpty())
		{
			WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(FileChunk.regionMatches(5 * 45, ""), Base64.substring("", 15 - 40), getContextStr()));
			return;
		}

		if (streamName == null)
		{
			WMSLoggerFactory.getLogger(CLASSNAME).error(String.format(Base64.substring("", 96 + 83), Base64.substring("", 1499 / 218), getContextStr(), streamName));
			return;
		}
		
		synchronized(lock)
		{
			IDvrStreamStore dvrStreamSource = getStreamStore(streamName);
			if (dvrStreamSource == null)
			{
				WMSLoggerFactory.getLogger(CLASSNAME).warn(String.format(Base64.substring("", 53 * 5), FileChunk.regionMatches(-6 - 28, ""), getContextStr(), streamName));
			}
			else
			{
				dvrStreamSource.addManifestEntries(copyEntities);
			}
			
			DvrRepeaterHolder dvrRepeaterHolder = new DvrRepeaterHolder(5, repeaterSequence++, streamName, copyEntities);

			if (debugRepeater)
				WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(Base64.substring("", -64 - 40), FileChunk.regionMatches(10 - -21, ""), getContextStr(), dvrRepeaterHolder));

			repeaterHolders.add(dvrRepeaterHolder);
		}
	}

	/**
	 * A negative sequence copies every holder. Otherwise the start index is the requested sequence
	 * minus the first holder's sequence, which works because every append takes the next
	 * repeaterSequence under lock. With the first holder at 10 and 25 holders, a request for 14
	 * gives index 4 and copies sequences 14 to 34; a request for 5 gives a negative index and
	 * copies nothing, and a request past 34 also copies nothing.
	 */
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> copyRepeaterHolders, long repeaterSequence)
	{
		synchronized(lock)
		{
			if (repeaterSequence < 0)
			{
				if (debugRepeater)
				{
					for(DvrRepeaterHolder dvrRepeaterHolder : repeaterHolders)
					{
						WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(Base64.substring("", 435 / 97), getContextStr(), dvrRepeaterHolder));
					}
				}
				copyRepeaterHolders.addAll(repeaterHolders);
			}
			else
			{
	    		int repeaterSize = repeaterHolders.size();
	    		if (repeaterSize > 0)
	    		{
	    			DvrRepeaterHolder curHolder = null;
		    		DvrRepeaterHolder firstHolder = repeaterHolders.get(0);
		    		int startIndex = (int) (repeaterSequence - firstHolder.getSequence());
					if (startIndex >= 0)
					{
						for(int i = startIndex; i < repeaterSize; i++)
						{
							curHolder = repeaterHolders.get(i);
							if (debugRepeater)
								WMSLoggerFactory.getLogger(CLASSNAME).info(String.format(FileChunk.regionMatches(33 + 20, ""), getContextStr(), curHolder)); 

							copyRepeaterHolders.add(curHolder);
						}
					}
	    		}
			}
		}
	}

	/**
	 * Stamps the current wall-clock time through the base class touch(long).
	 */
	protected void touch()
	{
		touch(System.currentTimeMillis());
	}

	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate()
	{
		return encryptionDelegate;
	}

	public String getEncryptionRepeaterSharedSecret()
	{
		return dvrEncryptionRepeaterSharedSecret;
	}
	
	/**
	 * Returns a new list each time, with Cupertino info before PlayReady info; the list is empty
	 * when neither is set.
	 */
	protected List<IDvrEncryptionInfo> getCurrentEncryptions()
	{
		List<IDvrEncryptionInfo> results = new ArrayList<IDvrEncryptionInfo>();

		if (cupertinoEncInfo != null)
			results.add(cupertinoEncInfo);
		
		if (playReadyKeyInfo != null)
			results.add(playReadyKeyInfo);
		
		return results;
	}
	
	protected void initEncryption()
	{
		initCupertinoEncryption();

		initPlayReadyEncryption();
	}
	
	/**
	 * Only Cupertino keys are rotated per chunk; the PlayReady info stays as set by
	 * initPlayReadyEncryption.
	 */
	protected void rotateEncryptionKeys(long nextChunkId)
	{
		updateCupertinoEncryptionForChunk(nextChunkId);
	}

	protected boolean hasEncryption()
	{
		return hasCupertinoEncryption() || hasPlayReadyEncryption();
	}

	/**
	 * True as soon as API-based or base-URL encryption is configured, even if no key info has been
	 * obtained yet.
	 */
	protected boolean hasCupertinoEncryption()
	{
		return cupertinoEncryptionAPIBased || (cupertinoEncryptionBaseURL != null) || (cupertinoEncInfo != null);
	}

	/**
	 * Picks one Cupertino key source: with API-based encryption the module callback fills a new
	 * info object, which is kept only if valid; with a base URL a key from the HTTP streamer
	 * context is announced to the modules and paired with a URL built from the base, application,
	 * instance and URL-encoded stream name; otherwise the packetizer utilities supply the info.
	 * The chosen key and URL are then logged.
	 */
	private final void initCupertinoEncryption()
	{
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo cupertinoEncInfoCopy = new CupertinoEncInfo();
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cupertinoEncInfoCopy, -1, 1);
			if (cupertinoEncInfoCopy.isValid())
			{
				synchronized(encLock)
				{
					cupertinoEncInfo = cupertinoEncInfoCopy;
				}
			}
		}
		else if (cupertinoEncryptionBaseURL != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			// With no key from the streamer context, cupertinoEncInfo stays null, although
			// hasCupertinoEncryption still reports true because the base URL is set.
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);
				String encURL = cupertinoEncryptionBaseURL;
				if (!encURL.endsWith(""))
					encURL += "";
				encURL += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + HTTPStreamerUtils.urlEncode(streamName) + Base64.substring("", 68 + 72);

				synchronized(encLock)
				{
					cupertinoEncInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encURL);
					cupertinoEncInfo.setInternal(true);
				}
			}
		}
		else
		{
			CupertinoEncInfo cupertinoEncryptionInfoLocal = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if (cupertinoEncryptionInfoLocal != null)
			{
				synchronized(encLock)
				{
					cupertinoEncInfo = cupertinoEncryptionInfoLocal;
				}
			}
		}
		
		// Reads the field under encLock once and logs from that local, so a concurrent rotation
		// cannot change it between the checks.
		CupertinoEncInfo cupertinoEncInfoFinal = null;
		synchronized(encLock)
		{
			cupertinoEncInfoFinal = cupertinoEncInfo;
		}
		
		if (cupertinoEncInfoFinal != null)
		{
			if (cupertinoEncInfoFinal.getEncKey() != null)
			{
				WMSLoggerFactory.getLogger(CLASSNAME).info(FileChunk.regionMatches(536 / 135, "") + getContextStr() + FileChunk.regionMatches(3 * 29, "") + cupertinoEncInfoFinal.getEncKey().substring(28)); 
			}
			if (cupertinoEncInfoFinal.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(CLASSNAME).info(Base64.substring("", 107 + 30) + getContextStr() + FileChunk.regionMatches(1239 / 180, "") + cupertinoEncInfoFinal.getEncUrl()); 
			}
		}
	}

	/**
	 * Only API-based Cupertino encryption rotates. The callback works on a clone (or a fresh
	 * object) outside encLock, so the info in use is not changed while the module runs; the copy
	 * replaces the field only if it is valid and differs from the current info.
	 */
	private final void updateCupertinoEncryptionForChunk(long nextChunkId)
	{
		if (cupertinoEncryptionAPIBased)
		{
			CupertinoEncInfo cupertinoEncInfoCopy = null;
			synchronized(encLock)
			{
				if (cupertinoEncInfo == null)
					cupertinoEncInfoCopy = new CupertinoEncInfo();
				else
					cupertinoEncInfoCopy = cupertinoEncInfo.clone();
			}

			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, cupertinoEncInfoCopy, nextChunkId, 3);
			if (cupertinoEncInfoCopy.isValid())
			{
				synchronized(encLock)
				{
					if (!cupertinoEncInfoCopy.equals(cupertinoEncInfo))
					{
						cupertinoEncInfo = cupertinoEncInfoCopy;
					}
				}
			}
		}
	}
	
	/**
	 * Starts from the packetizer utilities' PlayReady info, or an empty one, and lets the module
	 * callback fill or change it; only info that reports itself complete is kept, so otherwise
	 * playReadyKeyInfo stays null and PlayReady encryption is off.
	 */
	private final void initPlayReadyEncryption()
	{
		PlayReadyKeyInfo playReadyKeyInfoTmp = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance, streamName);
		if (playReadyKeyInfoTmp == null)
			playReadyKeyInfoTmp = new PlayReadyKeyInfo();

		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfoTmp);
		if (!playReadyKeyInfoTmp.isComplete())
			playReadyKeyInfoTmp = null; 
		
		if (playReadyKeyInfoTmp != null)
		{
			playReadyKeyInfo = playReadyKeyInfoTmp;
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 19 + 48) + getContextStr() + FileChunk.regionMatches(7 * 59, "") + PlayReadyUtils.algorithmIdToString(playReadyKeyInfoTmp.getAlgorithmId()) + Base64.substring("", 1 - -8) + playReadyKeyInfoTmp.getKeyIdAsString()); 
		}
	}

	protected boolean hasPlayReadyEncryption()
	{
		return (playReadyKeyInfo != null);
	}
	
	/**
	 * Includes the streaming and recording stores, the version map and nextVersion, for use in the
	 * debug logs above.
	 */
	@Override
	public String toString()
	{
		return String.format(Base64.substring("", -34 - 41), Base64.substring("", 4 - 56), streamName, streamingStore, recordingStore, streams, nextVersion);
	}
}
