/*
 * Turns one stream's incoming audio, video and data packet holders into stored DVR chunks, and
 * serves them back for playback. storeChunks checks the recording flags, validates durations and
 * timecode gaps, and maps packet timecodes to DVR time through a shared DvrTimeMapper. Each chunk
 * is written as an artifact in a container chosen by the chunker, and the resulting manifest
 * entries go to the stream manager. init() must run before anything else, because it builds the
 * properties, storage, cache, converter, purge controller, chunker, manifest and time mapper in
 * that order. Reads resolve a manifest entry, then try the memory cache, the subclass store and
 * finally repeater origins.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.impl.DvrChunkUtcDelegateFactory;
import com.lanteza.wms.dvr.impl.DvrDebugUtils;
import com.lanteza.wms.dvr.impl.DvrMemoryCacheFactory;
import com.lanteza.wms.dvr.impl.DvrPacketConverter;
import com.lanteza.wms.dvr.impl.HTTPDvrRawChunkReader;
import com.lanteza.wms.dvr.io.DvrChunkWriterUtils;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunkBlock;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRawChunksHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;

/**
 * Abstract per-stream store. Subclasses supply the storage system, purge controller, manifest
 * creation, reads from their own store and artifact removal; this class handles validation,
 * timing, naming, caching and listener notification.
 */
public abstract class DvrStreamStoreBase implements IDvrStreamStore
{
	private static final Class<DvrStreamStoreBase> loggerClass = DvrStreamStoreBase.class;
	
	
	protected IDvrPacketConverter packetConverter;
	/**
	 * Created only at the end of init(), so it stays null before then; resetTimeMap checks for
	 * that.
	 */
	private DvrTimeMapper timeMapper;
	/**
	 * Largest allowed gap in milliseconds between the audio and video timecodes of one storeChunks
	 * call. A larger gap rejects the chunk set. The same limit only triggers a warning for data
	 * timecodes.
	 */
	protected int allowableAVPacketDelta = 2000;
	/**
	 * 2*60*1000 = 120000 ms. An audio or video chunk longer than this is rejected.
	 */
	protected int allowableMaximumChunkDuration = 2*60*1000;
	protected boolean logInvalidChunkDetails = false;
	/**
	 * A value of 0 means no limit, because the logging check also passes when the maximum is 0.
	 */
	protected int maxInvalidChunksLogged = 10;
	protected int numInvalidChunksLogged = 0;
	protected boolean logValidChunkDetails = false;
	protected int maxValidChunksLogged = 10;
	protected int numValidChunksLogged = 0;

	/**
	 * A gap in milliseconds between the expected and actual next packet timecode above this value
	 * rebuilds the DVR time mapping.
	 */
	protected int packetDeltaToTriggerTimeReset = 200;
	/**
	 * Checked only inside the reset branch, so a loss notification also requires the gap to exceed
	 * packetDeltaToTriggerTimeReset.
	 */
	protected int packetDeltaToNotify = 200;
	
	protected IDvrChunkUtcDelegate utcDelegate  = null;
	
	protected WMSProperties properties = new WMSProperties();
	protected String streamName;
	protected IDvrManifest manifest;
	
	
	/**
	 * 10*60 = 600 seconds, passed to the DvrArtifactChunker that groups chunk artifacts into
	 * containers.
	 */
	protected int chunkGroupingSeconds = 10*60;
	/**
	 * Replaced in initProperties by a property value that defaults to the empty string. The result
	 * then goes to DvrMemoryCacheFactory in initChunkCaching.
	 */
	protected String chunkMemoryCacheClass = Base64.substring("", -27 - 13);
	
	protected String purgeControlClass = Base64.substring("", 51 + 19);
	
	protected IDvrPurgeController purgeController;
	
	protected DvrArtifactChunker chunker;
	
	protected IDvrFileSystem fileSystem;
	
	
	protected IDvrManifestPersister manifestWriter;
	protected String manifestPersisterClass;
	
	/**
	 * The recording flags gate storeChunks and storeOnMetadata. Each change made by start, pause,
	 * resume or stop is reported through notifyStateChange.
	 */
	protected boolean canRecord = true;
	protected boolean canPlay = true;
	protected boolean hasEncryption = false;
	protected boolean isRecordingPaused = false;
	protected boolean isRecording = false;
	protected boolean isLive = false;
	
	/**
	 * Set in init() to the manager's context string with the stream name appended, and used as a
	 * prefix in log messages.
	 */
	protected String contextString = "";
	/**
	 * Guarded by its own monitor rather than by this store's lock, so listener registration never
	 * waits on chunk storage.
	 */
	protected List<IDvrStoreChunkListener> dvrChunkListeners =  new ArrayList<IDvrStoreChunkListener>();
	/**
	 * The timecode where the next video chunk should start (previous timecode plus duration). -1
	 * means no video chunk has been processed yet, which forces a new time mapping.
	 */
	protected long vNextExpectedPacketTime = -1L;
	protected long aNextExpectedPacketTime = -1L;
	protected IDvrChunkMemoryCache chunkCache;

	protected IDvrStreamManager dvrManager;
	
	protected String repeaterChunkOriginUrl;
	/**
	 * Set to true after the first repeater warning and never cleared here, so each instance logs
	 * those warnings at most once.
	 */
	private boolean repeaterWarningLogged = false;
	
	/**
	 * Together with useAmfUtcTime, chooses which UTC value determineUtcTimes uses as the base for
	 * all tracks.
	 */
	private boolean useVideoUtcBase=true;
	private boolean useAmfUtcTime=false;
	
	
	/**
	 * Only stores the manager and stream name. init() must be called before any other method,
	 * since the manifest, time mapper, chunker and file system are all still null.
	 */
	public DvrStreamStoreBase(IDvrStreamManager manager, String streamName)
	{
		this.dvrManager=manager;
		this.streamName=streamName;
	}
	
	/**
	 * Runs the whole setup under this store's lock, so it cannot interleave with storeChunks or
	 * reads.
	 */
	public void init()
	{
		synchronized(this)
		{
			this.contextString=this.dvrManager.getContextStr()+""+this.streamName;
			
			trace(FileChunk.regionMatches(-15 - -49, ""));
		
			// Properties come first because the later steps read values it sets, such as the cache
			// class and the chunk grouping size.
			initProperties();
			
			initializeStorageSystem();
		
			initChunkCaching(); //init cache before the manifest is created
			
			initPacketConverter();

			initPurgeController();
			
			// The chunker must exist before any chunk artifact is created, because
			// createChunkArtifact asks it for the group identifier.
			this.chunker=new DvrArtifactChunker(this, this.chunkGroupingSeconds);
			
			createManifest();
			
			// Starts the mapper at the latest DVR time already in the manifest, so new chunks
			// continue after any previously stored data instead of starting at 0.
			long currentDVRTime=getNextDvrTimeFromManifest();
			this.timeMapper=new DvrTimeMapper(currentDVRTime);
		}
	}
	
	protected abstract void initializeStorageSystem();
	
	protected abstract void initPurgeController();
	
	protected void initPacketConverter()
	{
		this.packetConverter = new DvrPacketConverter();
	}
	
	protected void initChunkCaching()
	{
		this.chunkCache=DvrMemoryCacheFactory.createInstance(this,this.chunkMemoryCacheClass);
	}

	/**
	 * Copies the manager's properties into this store's own WMSProperties and then reads each
	 * setting with a fixed default. The values settle the validation limits, logging, cache class,
	 * persister class, UTC base choice and repeater origin.
	 */
	protected void initProperties()
	{
	
		DvrApplicationContext dvrCtx = resolveApplicationContext();
		
		if(null != this.dvrManager)
		{
			this.properties.putAll(this.dvrManager.getProperties());	
		}
		
		this.chunkGroupingSeconds=this.properties.getPropertyInt(FileChunk.regionMatches(11 * 11, ""),600);
		this.allowableAVPacketDelta = this.properties.getPropertyInt(Base64.substring("", -18 - 30), 2000);
		this.allowableMaximumChunkDuration = this.properties.getPropertyInt(FileChunk.regionMatches(55 * 47, ""),120000);
		this.packetDeltaToTriggerTimeReset=this.properties.getPropertyInt(FileChunk.regionMatches(94 - 71, ""),200);
		this.packetDeltaToNotify=this.properties.getPropertyInt(Base64.substring("", 37 * 61),200);
		
		this.maxInvalidChunksLogged=this.properties.getPropertyInt(Base64.substring("", 29 * 21),10);
			
		// Logging of invalid chunks needs the boolean property. When a stream-name filter is also
		// set, it stays enabled only for streams whose base name matches that filter.
		this.logInvalidChunkDetails = this.properties.getPropertyBoolean(Base64.substring("", 13 * 49), this.logInvalidChunkDetails);

		String invalidDvrStreamNames=this.properties.getPropertyStr(Base64.substring("", 46 - 52), null);
		if(this.logInvalidChunkDetails && !StringUtils.isEmpty(invalidDvrStreamNames))
		{
			this.logInvalidChunkDetails=isStreamNameMatch(this.dvrManager.getStreamBaseName(),invalidDvrStreamNames);

		}

		
		this.maxValidChunksLogged=this.properties.getPropertyInt(FileChunk.regionMatches(120 - 95, ""),10);
		
		this.logValidChunkDetails = this.properties.getPropertyBoolean(Base64.substring("", 100 + 51),this.logValidChunkDetails);
		
		String validDvrStreamNames=this.properties.getPropertyStr(FileChunk.regionMatches(807 / 130, ""), null);
		if(this.logValidChunkDetails && !StringUtils.isEmpty(validDvrStreamNames))
		{
			this.logValidChunkDetails=isStreamNameMatch(this.dvrManager.getStreamBaseName(),validDvrStreamNames);

		}
		
		// The origin URL from the DVR application context wins. If it is null or empty, the
		// application instance's repeater origin URL is used instead.
		this.repeaterChunkOriginUrl=dvrCtx.getRepeaterChunkOriginUrl();		
		if(this.repeaterChunkOriginUrl==null || this.repeaterChunkOriginUrl.equals(""))
		{
			this.repeaterChunkOriginUrl=this.dvrManager.getApplicationInstance().getRepeaterOriginUrl();
		}
		
		this.chunkMemoryCacheClass=this.properties.getPropertyStr(Base64.substring("", -36 - 34), "");
				
		this.manifestPersisterClass=this.properties.getPropertyStr(FileChunk.regionMatches(57 * 17, ""), "");
		
		this.useVideoUtcBase=this.properties.getPropertyBoolean(FileChunk.regionMatches(63 * 45, ""), this.useVideoUtcBase);
		this.useAmfUtcTime=this.properties.getPropertyBoolean(FileChunk.regionMatches(45 - -12, ""), this.useAmfUtcTime);
		
		
		// A UTC delegate is created only when its class property is non-empty; otherwise
		// utcDelegate stays null and determineUtcTimes keeps its own choice.
		String utcDelegate=this.properties.getPropertyStr(FileChunk.regionMatches(9 - 17, ""), "");
		if(!StringUtils.isEmpty(utcDelegate))
		{
			this.utcDelegate=DvrChunkUtcDelegateFactory.createInstance(this,utcDelegate);
		}

		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				
		logger.info(String.format(FileChunk.regionMatches(51 * 3, ""),Base64.substring("", 57 * 41),getContextStr(), this.repeaterChunkOriginUrl));
		
		// The property summary is built only when info logging is enabled, which avoids formatting
		// work otherwise.
		if(logger.isInfoEnabled())
		{
			List<String> props = new ArrayList<String>();
			
			props.add(String.format(Base64.substring("", 23 * 61),Base64.substring("", 10 - -5),this.chunkGroupingSeconds));
			props.add(String.format(FileChunk.regionMatches(111 - 82, ""),FileChunk.regionMatches(102 - 71, ""),this.allowableAVPacketDelta));
			props.add(String.format(Base64.substring("", 968 / 204),Base64.substring("", 3 * 57),this.packetDeltaToTriggerTimeReset));
			props.add(String.format(Base64.substring("", -4 - 46),Base64.substring("", -16 - -37),this.packetDeltaToNotify));
			
			logger.info(String.format(FileChunk.regionMatches(1151 / 165, ""),Base64.substring("", 13 * 45),getContextStr(),props));
				
		}
		
	}
	
	
	/**
	 * Matches the stream base name against a stream name or a regular expression.
	 */
	
	private final boolean isStreamNameMatch(String streamBaseName,String dvrStreamMatchString)
	{
			if(StringUtils.isEmpty(dvrStreamMatchString)){
				return true;
			}
		
			if(dvrStreamMatchString.equals(streamBaseName)){
				return true;
			}
			
			try
			{
				if(streamBaseName.matches(dvrStreamMatchString)){
					return true;
				}
			}
			catch(Exception e)
			{
				
			}
			
			return false;
			
	}

	/**
	 * Without an application instance it returns a context built with null, so initProperties
	 * always has a non-null context to query.
	 */
	private final DvrApplicationContext resolveApplicationContext()
	{
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
			return new DvrApplicationContext(null);
		else
			return appInstance.getDvrApplicationContext();
	}
	
	/**
	 * Does nothing in this class.
	 */
	public void shutdown()
	{
		
	}

	
	/**
	 * Reads the DVR time of channel 8 into audioTime and of channel 9 into videoTime, then returns
	 * the larger one. For example, 12000 and 11960 give 12000. With no manifest or no channels the
	 * result is 0.
	 */
	protected long getNextDvrTimeFromManifest()
	{
	 		long audioTime=0;
	 		long videoTime=0;
	 		long nextTime=0;
	 		
	 		
	 		if(this.manifest!=null)
	 		{
	 			
		 		DvrChannelManifest aChannelManifest=this.manifest.getManifestChannel(8);
		 		if(aChannelManifest!=null)
		 		{
		 			audioTime=aChannelManifest.getDvrTime();
		 		}
		 		
		 		DvrChannelManifest vChannelManifest=this.manifest.getManifestChannel(9);
		 		if(vChannelManifest!=null)
		 		{
		 			videoTime=vChannelManifest.getDvrTime();
		 		}
	 		}
	 		
	 		nextTime=videoTime;
	 		
	 		if(audioTime>videoTime)
	 		{
	 			nextTime=audioTime;
	 		}
	 
	 		return nextTime;
	}
	
	public abstract void createManifest();
	

	/**
	 * Removes every match of a regex held in a constant and returns the rest; replaceAll treats
	 * the constant as a pattern, not as literal text.
	 */
	protected String normalizeStreamName(String streamName)
	{
		return streamName.replaceAll(Base64.substring("", 31 * 59), "");
	}
	

	
	/**
	 * Each of these has* queries delegates to the manifest and returns false until a manifest
	 * exists.
	 */
	public boolean hasVideo()
	{
		if(this.manifest!=null)
		{
			return this.manifest.hasVideo();
		}
		return false;
	}

	public boolean hasAudio()
	{
		if(this.manifest!=null)
		{
			return this.manifest.hasAudio();
		}
		return false;
	}

	public boolean hasData()
	{
		if(this.manifest!=null)
		{
			return this.manifest.hasData();
		}
		return false;
	}

	public boolean hasOnMetadata()
	{
		if(this.manifest!=null)
		{
			return this.manifest.hasOnMetadata();
		}			

		return false;
	}

	public boolean canRecord()
	{
		return this.canRecord;
	}

	/**
	 * The flag can change only while not recording; during recording the call only logs a warning.
	 * The manifest is refreshed right away, so it must already exist.
	 */
	public void setCanRecord(boolean canRecord)
	{
		if(!isRecording())
		{
			this.canRecord=canRecord;
			this.manifest.refreshManifest();
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(FileChunk.regionMatches(37 * 55, ""),Base64.substring("", 34 + 126),getContextStr()));	
		}
		
		trace(Base64.substring("", 60 - -9));
	}

	public boolean canPlay()
	{
		return this.canPlay;
	}

	/**
	 * Unlike setCanRecord, this applies even during recording.
	 */
	public void setCanPlay(boolean canPlay)
	{
		this.canPlay=canPlay;
		this.manifest.refreshManifest();
		
		trace(FileChunk.regionMatches(-23 - 57, ""));

	}

	public boolean hasEncryption()
	{
		return this.hasEncryption;
	}

	public void setHasEncryption(boolean hasEncryption)
	{
		this.hasEncryption=hasEncryption;
		this.manifest.refreshManifest();
		
		trace(FileChunk.regionMatches(494 / 107, ""));


	}

	public boolean isRecordingPaused()
	{
		return this.isRecordingPaused;
	}

	public boolean isRecording()
	{
		return this.isRecording;
	}
	
	public boolean isLive()
	{
		return this.isLive;
	}
	
	/**
	 * Succeeds only when recording is allowed and not already running. It then marks the stream
	 * recording and live and notifies the manager. The paused flag is left as it is. Otherwise the
	 * warning says which condition failed.
	 */
	public boolean startRecording()
	{
		boolean result = false;
		
		if(canRecord() && !isRecording())
		{
			this.isRecording=true;
			this.isLive=true;
			result=true;
			
			notifyStateChange();
			
		}
		else
		{
			if(!canRecord())
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.warn(String.format(FileChunk.regionMatches(77 + 105, ""),Base64.substring("", -86 + 96),getContextStr()));	
			}
			else
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.warn(String.format(FileChunk.regionMatches(53 * 21, ""),FileChunk.regionMatches(-33 - 59, ""),getContextStr()));	
			}
			
		}
		
		trace(Base64.substring("", 213 / 65));

		
		return result;

	}
	
	/**
	 * Sends the manager a snapshot of all five state flags, so listeners see one consistent state.
	 */
	private final void notifyStateChange()
	{
		DvrStreamStoreState state = new DvrStreamStoreState(this.isRecording,this.isRecordingPaused, this.isLive,this.canRecord,this.canPlay);
		this.dvrManager.stateChange(this.streamName, state);
	}
	
	/**
	 * Works whether or not recording is active; it only checks that the store is not already
	 * paused. After pausing, the time mapper gets the manifest's latest DVR time through
	 * resetTimeMap.
	 */
	public boolean pauseRecording()
	{
		boolean result =  false;
		
		if(!isRecordingPaused())
		{
			this.isRecordingPaused = true;
			result = true;
		
			notifyStateChange();
			
			resetTimeMap();
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(Base64.substring("", 60 - 50),FileChunk.regionMatches(57 + 3, ""),getContextStr()));	

		}		
		
		trace(Base64.substring("", 10 + 61));

		
		return result;
	}

	/**
	 * After resuming, storeChunks compares new timecodes with the expected ones kept from before
	 * the pause, and rebuilds the mapping if the gap is larger than the reset threshold.
	 */
	public boolean resumeRecording()
	{
		boolean result = false;
		
		if(isRecordingPaused())
		{
			this.isRecordingPaused=false;
			result = true;
			
			notifyStateChange();
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(Base64.substring("", 22 - -18),Base64.substring("", 190 / 39),getContextStr()));	
		}		
		
		trace(FileChunk.regionMatches(69 + 47, ""));

		
		return result;
		
	}

	/**
	 * Clears paused, recording and live together, so a later startRecording starts unpaused.
	 */
	public boolean stopRecording()
	{
		boolean result = false;
		
		if(isRecording())
		{
			this.isRecordingPaused=false;
			this.isRecording=false;
			this.isLive=false;
			result = true;

			
			notifyStateChange();
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(FileChunk.regionMatches(15 - -15, ""),FileChunk.regionMatches(-33 - -59, ""),getContextStr()));	

		}
		trace(FileChunk.regionMatches(96 + 113, ""));

		
		return result;
	}	
	
	public void start()
	{
		
		
	}
	
	/**
	 * Takes the lock because storeChunks reads and changes the same time mapper.
	 */
	public void reset()
	{
		synchronized(this)
		{
			resetTimeMap();
		}
	}

	
	/**
	 * Stores one set of chunks, in which any holder may be null to mean that track is absent.
	 * Returns the chunk index taken from the manifest, or -1 if the set was rejected or recording
	 * is off. Entries are collected under the lock but handed to the manager after it is released.
	 */
	public long storeChunks(int vChunkDuration, DvrPacketHolder videoHolder, int aChunkDuration, DvrPacketHolder audioHolder,int dataChunkDuration, DvrPacketHolder dataHolder )
	{

		int nChunkIndex=-1;
		
		boolean invalidDVRState=false;
		boolean updateTimeMap=false;
		boolean notifyPacketLoss=false;
		long currentDVRPacketTime=0;
		long currentDVRTime=0;
		TimeMapRecord tmRecord = null;
		boolean useAudioAsBaseline=false;
			
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
	
		// Rejected sets leave the time mapper and expected timecodes untouched.
		if(!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.info(String.format(FileChunk.regionMatches(-33 - 59, ""),FileChunk.regionMatches(1278 / 224, ""),getContextStr(), (videoHolder!=null ? videoHolder.getPacketTimecode() : -1L),vChunkDuration));	
			
			trace(Base64.substring("", 43 * 21));
			
			return -1;
		}
		
		//latest start time of the stored chunks, -1 if none was stored
		long nextChunkTimeCode=-1;
		
		// The time mapper, expected timecodes, log counters and purge time change only inside this
		// block.
		synchronized(this)
		{

			long audioTimecode=0;
			long videoTimecode=0;
			long dataTimecode=0;
			long nextAVPacketDeltaTC=0;
			
			boolean hasAudio=false;
			boolean hasVideo=false;
			boolean hasData=false;
			
			if(audioHolder!=null)
			{
				hasAudio=true;
				audioTimecode=audioHolder.getPacketTimecode();
			}
			
			if(videoHolder!=null)
			{
				hasVideo=true;
				videoTimecode=videoHolder.getPacketTimecode();
			}
			
			if(dataHolder!=null)
			{
				hasData=true;
				dataTimecode=dataHolder.getPacketTimecode();
			}

			
			// UTC values are worked out before validation, so the same values apply to every track
			// entry of this call.
			DvrRelatedTimecodes utcTimecodes = determineUtcTimes(audioHolder, videoHolder, dataHolder);

	
			//#### CHUNK VALIDATION ####//
			
			if(hasVideo && vChunkDuration<=0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.warn(String.format(Base64.substring("", 40 - 54),FileChunk.regionMatches(687 / 174, ""),getContextStr(),vChunkDuration));	

				invalidDVRState=true;
			}
			
			if(hasAudio && aChunkDuration<=0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.warn(String.format(Base64.substring("", 4 + 116),FileChunk.regionMatches(57 * 23, ""),getContextStr(),aChunkDuration));	
				
				invalidDVRState=true;
			}
			
	
			// For example, vChunkDuration 130000 is above the default 120000, so the set is
			// rejected.
			if(hasVideo && vChunkDuration>this.allowableMaximumChunkDuration)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.warn(String.format(FileChunk.regionMatches(63 * 61, ""),FileChunk.regionMatches(192 / 31, ""),getContextStr(),vChunkDuration,this.allowableMaximumChunkDuration));
				invalidDVRState=true;
			}
			
			if(hasAudio && aChunkDuration>this.allowableMaximumChunkDuration)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.warn(String.format(FileChunk.regionMatches(98 + 90, ""),Base64.substring("", 74 + 45),getContextStr(),aChunkDuration,this.allowableMaximumChunkDuration));
				invalidDVRState=true;
			}
			
			if(hasAudio && hasVideo)
			{
				// For example, audio at 10000 and video at 12500 give a gap of 2500. That is more
				// than the default 2000, so the set is rejected.
				nextAVPacketDeltaTC=Math.abs(audioTimecode-videoTimecode);
				
				if(nextAVPacketDeltaTC>this.allowableAVPacketDelta)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					logger.warn(String.format(FileChunk.regionMatches(103 + 36, ""),FileChunk.regionMatches(39 - 36, ""),getContextStr(),nextAVPacketDeltaTC,this.allowableAVPacketDelta,audioTimecode,videoTimecode));
					invalidDVRState=true;
				}
			}
							
			if(invalidDVRState)
			{
				// The counter limits detail logging. A maximum of 0 removes the limit.
				if(this.logInvalidChunkDetails && (this.numInvalidChunksLogged<this.maxInvalidChunksLogged || this.maxInvalidChunksLogged==0))
				{
					this.numInvalidChunksLogged++;
					logChunk(Level.WARN, FileChunk.regionMatches(10 - -8, ""), vChunkDuration,videoHolder, aChunkDuration, audioHolder, dataChunkDuration,dataHolder);
				}
				
				return -1;
			}


			if(this.logValidChunkDetails && (this.numValidChunksLogged<this.maxValidChunksLogged || this.maxValidChunksLogged==0))
			{
				this.numValidChunksLogged++;
				logChunk(Level.INFO, Base64.substring("", 1396 / 231), vChunkDuration,videoHolder, aChunkDuration, audioHolder, dataChunkDuration,dataHolder);
			}
			
			
			//data chunks take the timecode of the video, or else of the audio
		
			if(hasVideo && hasData)
			{
				// The data timecode is replaced with the video timecode (or the audio one when
				// there is no video). A large offset only logs a warning. For example, video 50000
				// and data 53000 warn, and data is then stored at 50000.
				long offset = Math.abs(videoTimecode - dataTimecode);
				if(offset>this.allowableAVPacketDelta)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					logger.warn(String.format(Base64.substring("", 787 / 198),Base64.substring("", 31 - 1),getContextStr(),this.allowableAVPacketDelta,videoTimecode,dataTimecode));
				}
				
				dataTimecode=videoTimecode;
				
			}
			else if(hasAudio && hasData)
			{
				long offset = Math.abs(audioTimecode - dataTimecode);
				if(offset>this.allowableAVPacketDelta)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					logger.warn(String.format(Base64.substring("", 63 * 21),Base64.substring("", 11 * 35),getContextStr(),this.allowableAVPacketDelta,audioTimecode,dataTimecode));
				}

				dataTimecode=audioTimecode;
				
			}
					
			//#### SHOULD UPDATE TIME MAP? ####//
			
			if(hasVideo)
			{
				// Gap check example: the previous video was at 18000 for 2000 ms, so 20000 is
				// expected. A chunk at 20150 (gap 150) keeps the mapping. A chunk at 20500 (gap
				// 500) rebuilds it and, with the default 200, also reports packet loss.
				if(this.vNextExpectedPacketTime==-1)
				{
					updateTimeMap=true; //first chunk in recording session 
					notifyPacketLoss=true;
				}
				else
				{
					long packetDelta=Math.abs(this.vNextExpectedPacketTime-videoTimecode);
						
					if(packetDelta>this.packetDeltaToTriggerTimeReset)
					{
						updateTimeMap=true;
						
						if(packetDelta>this.packetDeltaToNotify)
						{
							notifyPacketLoss=true;
						}
					}
				}
			}
			
			if(hasAudio)
			{
				if(this.aNextExpectedPacketTime==-1)
				{
					updateTimeMap=true;
					notifyPacketLoss=true;
				}
				else
				{
					long packetDelta=Math.abs(this.aNextExpectedPacketTime-audioTimecode);
						
					if(packetDelta>this.packetDeltaToTriggerTimeReset)
					{		
						updateTimeMap=true;
						
						if(packetDelta>this.packetDeltaToNotify)
						{
							notifyPacketLoss=true;
						}
					}
				}
			}
		
			
			// One index is shared by every track stored in this call.
			nChunkIndex=this.manifest.getNextChunkIndex();
		
			
			//==============UPDATE INBOUND TIMECODES AND THE TIMEMAPPER=================//
			
			
			if(updateTimeMap)
			{

				// The new mapping ties the earliest track timecode to the manifest's latest DVR
				// time. Audio is used only when it is strictly earlier. For example, manifest
				// 60000, video 500000 and audio 499980 give setMapping(60000, 499980).
				long nextDVRTime=getNextDvrTimeFromManifest();
		
				//base dvr time on the video vs audio base
				
				if(hasAudio && hasVideo)
				{
					if(audioTimecode<videoTimecode)
					{
						useAudioAsBaseline=true;
					}
					else
					{
						useAudioAsBaseline=false;
					}
				}
				else if(hasVideo)
				{
					useAudioAsBaseline=false;
				}
				else if(hasAudio)
				{
					useAudioAsBaseline=true;
				}
				
				// The previous mapping is captured before it is replaced, so notifyTimeReset can
				// report both the old and the new one.
				currentDVRPacketTime=this.timeMapper.getPacketTime();	
				currentDVRTime=this.timeMapper.getDvrTime();	
				
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				
				long nextChunkTime;
				long nextChunkUtcTime=utcTimecodes.v;
				
				if(useAudioAsBaseline)
				{
					nextChunkTime=audioTimecode;

					if(hasAudio)
					{
						nextChunkUtcTime=utcTimecodes.a;
					}

				}
				else
				{
					nextChunkTime=videoTimecode;
					nextChunkUtcTime=utcTimecodes.v;
				}
				
				logger.info(String.format(Base64.substring("", 82 + 6),Base64.substring("", 21 - 5),getContextStr(), currentDVRTime, currentDVRPacketTime,nextDVRTime,nextChunkTime,nextChunkUtcTime));
						

				this.timeMapper.setMapping(nextDVRTime, nextChunkTime);
				
				tmRecord = new TimeMapRecord(nextDVRTime,nextChunkTime,nextChunkUtcTime);
					
				// The time-map entry is added to the list before any chunk entry, so it comes
				// ahead of the chunks it governs.
				DvrManifestTimeMapEntry timeMapEntry = new DvrManifestTimeMapEntry(this.manifest.getNextTimeMapIndex(),nChunkIndex,nextDVRTime,nextChunkTime,nextChunkUtcTime,tmRecord); 

				entries.add(timeMapEntry);
			}
	
			
			//==================STORE CHUNKS===================//
			
			long vStartTimeCode=-1;
			long aStartTimeCode=-1;
			long dStartTimeCode=-1;
				
			if(hasVideo)
			{	
				// The expected next timecodes are updated before the negative-time check, so they
				// already point past this chunk even when the check returns -1.
				vStartTimeCode=this.timeMapper.getDvrTime(videoTimecode);
				this.vNextExpectedPacketTime=videoTimecode + vChunkDuration;
				
				if(vStartTimeCode<0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					logger.warn(String.format(Base64.substring("", 17 * 49),Base64.substring("", 116 + 3),getContextStr(),vStartTimeCode));
						
					return -1;
				}
				
			}
			
			if(hasAudio)
			{

				this.aNextExpectedPacketTime=audioTimecode + aChunkDuration;
				aStartTimeCode=this.timeMapper.getDvrTime(audioTimecode);
				
				if(aStartTimeCode<0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					logger.warn(String.format(Base64.substring("", -48 - -21),FileChunk.regionMatches(59 * 53, ""),getContextStr(),aStartTimeCode));
						
					return -1;
				}

			}
			
			if(hasData)
			{
				dStartTimeCode=this.timeMapper.getDvrTime(dataTimecode);
				if(dStartTimeCode<0)
				{
					WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
					logger.warn(String.format(FileChunk.regionMatches(-20 - -27, ""),FileChunk.regionMatches(148 / 40, ""),getContextStr(),dStartTimeCode));
						
					return -1;
				}
			}
				
			
			// A new codec entry is needed when no codec entry covers a track's start time, or when
			// the covering entry holds a different codec. Tracks without codec info of the
			// matching type are skipped.
			boolean createNewCodecEntry = false;
			MediaCodecInfoVideo vCodecInfo = null;
			MediaCodecInfoAudio aCodecInfo = null;
							
			if(hasVideo)
			{
				IMediaCodecInfo mediaInfo = videoHolder.getCodecInfo();
				if(mediaInfo!=null && mediaInfo instanceof MediaCodecInfoVideo)
				{
					vCodecInfo = (MediaCodecInfoVideo)mediaInfo;		
					DvrManifestCodecEntry lastCodecManifestEntry = this.manifest.getCodecEntryForTime(vStartTimeCode);
					
					if(lastCodecManifestEntry==null)
					{
						createNewCodecEntry=true;
					}
					else
					{
						if(lastCodecManifestEntry instanceof DvrManifestCodecEntry)
						{
							DvrManifestCodecEntry codecEntry = (DvrManifestCodecEntry) lastCodecManifestEntry;
							if(!vCodecInfo.equals(codecEntry.getVideoCodec()))
							{
								createNewCodecEntry=true;
							}
						}
					}
					
				}
			
				DvrManifestEntry vEntry=storeVideoChunk(nChunkIndex,vStartTimeCode, videoTimecode, utcTimecodes.v, vChunkDuration,videoHolder);
				
				if(vEntry!=null)
				{
					entries.add(vEntry);

					nextChunkTimeCode=maxStartTimecode(nextChunkTimeCode,vEntry);
				}
			}
							
			if(hasAudio)
			{
				IMediaCodecInfo mediaInfo = audioHolder.getCodecInfo();
				if(mediaInfo!=null && mediaInfo instanceof MediaCodecInfoAudio)
				{
					aCodecInfo = (MediaCodecInfoAudio)mediaInfo;
					DvrManifestCodecEntry lastCodecManifestEntry = this.manifest.getCodecEntryForTime(aStartTimeCode);
					
					if(lastCodecManifestEntry==null)
					{
						createNewCodecEntry=true;
					}
					else
					{
						if(lastCodecManifestEntry instanceof DvrManifestCodecEntry)
						{
							DvrManifestCodecEntry codecEntry = (DvrManifestCodecEntry) lastCodecManifestEntry;
							if(!aCodecInfo.equals(codecEntry.getAudioCodec()))
							{
								createNewCodecEntry=true;
							}
						}
					}
					
				}
			
				DvrManifestEntry aEntry=storeAudioChunk(nChunkIndex,aStartTimeCode, audioTimecode, utcTimecodes.a, aChunkDuration, audioHolder);
				
				if(aEntry!=null)
				{
					entries.add(aEntry);

					nextChunkTimeCode=maxStartTimecode(nextChunkTimeCode,aEntry);

				}
			}
			
			
			// The codec entry starts at the earliest track. With both tracks, each of DVR time,
			// packet time and UTC is the smaller of the two, taken separately. Either codec may be
			// null if its holder had no codec info of that type.
			if(createNewCodecEntry)
			{
				long codecStartTimeCode=vStartTimeCode;
				long codecPacketTimecode=videoTimecode;
				long utcBase=utcTimecodes.v;
				
				if(hasAudio && hasVideo)
				{
					codecStartTimeCode = Math.min(aStartTimeCode, vStartTimeCode);
					codecPacketTimecode = Math.min(audioTimecode,videoTimecode);
					utcBase=Math.min(utcTimecodes.a, utcTimecodes.v);
				}
				else if(hasAudio)
				{
					codecStartTimeCode=aStartTimeCode;
					codecPacketTimecode=audioTimecode;
					utcBase=utcTimecodes.a;
				}
				
				DvrManifestCodecEntry codecManifestEntry = new DvrManifestCodecEntry(manifest.getNextCodecIndex(),codecStartTimeCode, codecPacketTimecode, utcBase, aCodecInfo, vCodecInfo);
								
				if(codecManifestEntry!=null)
				{
					entries.add(codecManifestEntry);
				}
			}
			
			// Data chunks take the video duration, or else the audio one, so they span the same
			// interval as the media chunk they go with.
			if(hasData)
			{
				if(hasVideo && vChunkDuration>0)
				{
					dataChunkDuration=vChunkDuration;
				}
				else if(hasAudio && aChunkDuration>0)
				{
					dataChunkDuration=aChunkDuration;
				}
				
				DvrManifestEntry dEntry=storeDataChunk(nChunkIndex,dStartTimeCode, dataTimecode, utcTimecodes.d, dataChunkDuration, dataHolder);
				if(dEntry!=null)
				{
					entries.add(dEntry);

					nextChunkTimeCode=maxStartTimecode(nextChunkTimeCode,dEntry);

				}
			}
				
			// Passes the latest start time of the stored entries, or -1 if none was stored, so the
			// purge controller can only move forward.
			changeCurrentTime(nextChunkTimeCode);
			
		} //end sync block
			
		//==============POST CHUNK FLOW=================//
	
		//insert into manifest
		this.dvrManager.addManifestEntries(this.streamName, entries);
		
		// notifyPacketLoss is only ever true together with updateTimeMap, so tmRecord and the old
		// mapping values are filled in here.
		if(notifyPacketLoss)
		{
			this.dvrManager.notifyTimeReset(this, currentDVRTime, currentDVRPacketTime, tmRecord);
		}
		
		return nChunkIndex;
				
		
	}
	
	/**
	 * Picks one base UTC value and derives the others from packet-time offsets. When audio is
	 * present and useVideoUtcBase is true, the audio holder's UTC is the base; otherwise the video
	 * one is. useAmfUtcTime switches to the first packet's own UTC. For example, base 1000000 with
	 * audio at 5000 and video at 5040 gives video 1000040.
	 */
	protected DvrRelatedTimecodes determineUtcTimes(DvrPacketHolder audioHolder,DvrPacketHolder videoHolder,DvrPacketHolder dataHolder)
	{
		long aTimecodeUtc=-1L,vTimecodeUtc=-1L,aUtcAMFTime=-1L,vUtcAMFTime=-1L;	
		long audioPacketTime=0,videoPacketTime=0,dataPacketTime=0;
		boolean hasAudio=false;
		boolean hasVideo=false;
		boolean hasData=false;
		
		if(audioHolder!=null)
		{
			hasAudio=true;
			audioPacketTime=audioHolder.getPacketTimecode();
			aTimecodeUtc=audioHolder.getUtcTimecode();
			aUtcAMFTime=getFirstPacketUtcTime(audioHolder);
		}
		
		if(videoHolder!=null)
		{
			hasVideo=true;
			videoPacketTime=videoHolder.getPacketTimecode();
			vTimecodeUtc=videoHolder.getUtcTimecode();
			vUtcAMFTime=getFirstPacketUtcTime(videoHolder);
		}
		
		
		if(dataHolder!=null)
		{
			hasData=true;
			dataPacketTime=dataHolder.getPacketTimecode();
		}
				
		
		// Data UTC starts at -1 and stays there when no data holder is given.
		DvrRelatedTimecodes relatedUtcTimecodes = new DvrRelatedTimecodes(aTimecodeUtc,vTimecodeUtc,-1L);

		long utcTime=aTimecodeUtc;
		
		if(hasAudio && this.useVideoUtcBase)
		{
			utcTime=aTimecodeUtc;

			if(this.useAmfUtcTime)
			{
				utcTime=aUtcAMFTime;
			}
		}
		else
		{
			utcTime=vTimecodeUtc;

			if(this.useAmfUtcTime)
			{
				utcTime=vUtcAMFTime;
			}
		}
		
		//use delegate to update utc code
		
		if(this.utcDelegate!=null)
		{
			// A configured delegate sees every candidate value and the first packets, and its
			// result replaces the chosen base.
			utcTime=this.utcDelegate.determineUtcTime(utcTime, aTimecodeUtc, aUtcAMFTime, DvrPacketHolder.getFirstPacket(audioHolder), vTimecodeUtc, vUtcAMFTime, DvrPacketHolder.getFirstPacket(videoHolder));
		}
		
		
		if(hasAudio && this.useVideoUtcBase)
		{
			relatedUtcTimecodes.a=utcTime;

			if(hasVideo)
			{ 
				relatedUtcTimecodes.v=utcTime + (videoPacketTime - audioPacketTime);
			}
			if(hasData)
			{	
				relatedUtcTimecodes.d= utcTime + (dataPacketTime - audioPacketTime);
			}
		
		}
		else
		{
			relatedUtcTimecodes.v=utcTime;
			
			if(hasAudio)
			{
				relatedUtcTimecodes.a=utcTime + (audioPacketTime - videoPacketTime);
			}
			
			if(hasData)
			{
				relatedUtcTimecodes.d= utcTime + (dataPacketTime - videoPacketTime);
			}
		}

		return relatedUtcTimecodes;
	}
	
	/**
	 * Returns -1 when the holder has no first packet or that packet is not a DvrAMFPacket.
	 */
	private final long getFirstPacketUtcTime(DvrPacketHolder packetHolder)
	{
		AMFPacket firstPacket=DvrPacketHolder.getFirstPacket(packetHolder);
		if(firstPacket!=null && firstPacket instanceof DvrAMFPacket)
		{
			DvrAMFPacket dvrAMFPacket = (DvrAMFPacket) firstPacket;
			return dvrAMFPacket.getUtcTime();
		}
		
		return -1L;
		
	}
	
	protected void logChunk(Level level, String prefix, int vChunkDuration, DvrPacketHolder videoHolder, int aChunkDuration, DvrPacketHolder audioHolder, int dataChunkDuration,DvrPacketHolder dataHolder)
	{	
		String message = String.format(FileChunk.regionMatches(55 * 3, ""),getContextStr(),prefix);
		DvrDebugUtils.logChunk(WMSLoggerFactory.getLogger(loggerClass), level, message, vChunkDuration, videoHolder,aChunkDuration,audioHolder,dataChunkDuration, dataHolder);
	}
	
	

	/**
	 * Stores an onMetadata packet at the manifest's current DVR time for channel 9, not at
	 * dvrTime; dvrTime is kept only as the entry's timecode. It fails on a null packet, inactive
	 * recording, a negative current time or a converter that produces no chunk.
	 */
	public boolean storeOnMetadata(long dvrTime, long utcTime, AMFPacket packet)
	{
		if(packet==null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(FileChunk.regionMatches(-37 - -59, ""),Base64.substring("", -52 - 17),getContextStr(), dvrTime));	
			
			return false;
		}

		
		if(!canRecord() || !isRecording() || isRecordingPaused())
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.info(String.format(FileChunk.regionMatches(18 - 38, ""),FileChunk.regionMatches(61 * 7, ""),getContextStr(), packet.getAbsTimecode()));
			
			trace(FileChunk.regionMatches(-2 - -51, ""));

			
			return false;
		}
		
		long dvrCurrentTime=-1L;
		long currentTimecode=-1L;
		
		currentTimecode=dvrTime;
		
		dvrCurrentTime=this.manifest.getDvrTime(9);
		
		if(dvrCurrentTime<0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.error(String.format(Base64.substring("", 7 * 51),Base64.substring("", 91 + 30),getContextStr(), dvrCurrentTime));
			
			return false;
		}
		
		DvrChunk ofd = null;
		
		if(this.packetConverter!=null)
		{
			ofd=this.packetConverter.createDvrOnMetadataChunk(dvrCurrentTime,currentTimecode, packet);
		}
		
		if(ofd==null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(FileChunk.regionMatches(192 / 36, ""),FileChunk.regionMatches(11 * 63, ""),getContextStr(), dvrTime));	
			
			return false;
		}
		
		addOnMetadataChunk(dvrCurrentTime, currentTimecode, utcTime, ofd, packet);
		
		return true;
		
	}
	
	/**
	 * Requires a holder with at least one packet and a converter result. The entry comes from
	 * addChunk and also carries the holder's encryption data.
	 */
	protected DvrManifestEntry storeAudioChunk(int chunkIndex, long audioStartTime, long audioPacketTime, long audioPacketUtcTime,int chunkDuration, DvrPacketHolder audioHolder)
	{
		String label = FileChunk.regionMatches(87 + 54, "");
		
		DvrChunk aDvrChunk = null;
		
		if(audioHolder!=null && audioHolder.getPacketCount()>0)
		{
			if(this.packetConverter!=null)
			{
				aDvrChunk = this.packetConverter.createDvrAudioChunk(audioStartTime, chunkIndex,chunkDuration,audioHolder);
			}
			
			if(aDvrChunk==null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.warn(String.format(Base64.substring("", 19 * 45),FileChunk.regionMatches(63 * 35, ""),Base64.substring("", 120 - 105),getContextStr(),audioStartTime,chunkDuration));
				
				return null;
			}
			
			DvrManifestChunkEntry audioManifestEntry = addChunk(audioHolder.getType(), audioStartTime, audioPacketTime, audioPacketUtcTime,chunkDuration, chunkIndex, aDvrChunk);
			
			
			audioManifestEntry.setEncryptions(audioHolder.getEncryptions());
			
			return audioManifestEntry;
				

		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(FileChunk.regionMatches(77 - 40, ""),Base64.substring("", -59 - -34),Base64.substring("", 33 - -9),getContextStr(),chunkDuration));
				
			return null;
		}
		
		
	}
	
	
	/**
	 * Same flow as storeAudioChunk, for video holders.
	 */
	protected DvrManifestEntry storeVideoChunk(int chunkIndex, long videoStartTime, long videoPacketTime, long videoPacketUtcTime, int chunkDuration, DvrPacketHolder videoHolder)
	{
		String label = FileChunk.regionMatches(3 * 39, "");
		DvrChunk dvrChunk = null;
		
		if(videoHolder!=null && videoHolder.getPacketCount()>0)
		{
			if(this.packetConverter!=null)
			{
				dvrChunk = this.packetConverter.createDvrVideoChunk(videoStartTime,chunkIndex,chunkDuration, videoHolder);
			}
			
			if(dvrChunk==null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.warn(String.format(FileChunk.regionMatches(31 + 37, ""),Base64.substring("", 123 - 62),Base64.substring("", 11 * 47),getContextStr(),videoStartTime, chunkDuration));

				return null;
			}
			
			DvrManifestChunkEntry manifestEntry = addChunk(videoHolder.getType(), videoStartTime, videoPacketTime, videoPacketUtcTime,chunkDuration, chunkIndex, dvrChunk);
			
			
			manifestEntry.setEncryptions(videoHolder.getEncryptions());
			
			return manifestEntry;
				
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(Base64.substring("", 1005 / 219),FileChunk.regionMatches(15 - 26, ""),FileChunk.regionMatches(126 + 75, ""),getContextStr(),chunkDuration));

				
			return null;
		}
		
	
	}
	
	protected DvrManifestEntry storeDataChunk(int chunkIndex, long metadataStartTime, long metadataPacketTime, long metadataPacketUtcTime, int chunkDuration, DvrPacketHolder metadataHolder)
	{
		String label = Base64.substring("", 19 - -35);
		DvrChunk chunk = null;
		
		if(metadataHolder!=null && metadataHolder.getPacketCount()>0)
		{
			
			// A negative duration is rejected here, but zero is accepted, unlike the audio and
			// video checks in storeChunks.
			if(chunkDuration<0)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.error(String.format(FileChunk.regionMatches(51 * 31, ""),FileChunk.regionMatches(25 + 34, ""),FileChunk.regionMatches(41 + 32, ""),getContextStr(),chunkDuration));
		
				return null;
			}
			
			if(this.packetConverter!=null)
			{
				chunk = this.packetConverter.createDvrDataChunk(metadataStartTime, chunkIndex,chunkDuration, metadataHolder);
			}
			
			if(chunk==null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.warn(String.format(FileChunk.regionMatches(23 - 47, ""),Base64.substring("", 44 - -33),FileChunk.regionMatches(66 + 92, ""),getContextStr(),metadataStartTime,chunkDuration));

				return null;
			}
			
			DvrManifestEntry manifestEntry = addChunk(metadataHolder.getType(), metadataStartTime, metadataPacketTime,metadataPacketUtcTime,chunkDuration, chunkIndex, chunk);
			
			return manifestEntry;
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(Base64.substring("", 62 - 20),FileChunk.regionMatches(1487 / 225, ""),FileChunk.regionMatches(451 / 110, ""),getContextStr(),chunkDuration));
	
			return null;
		}

		
	}
		
	
	/**
	 * Notifies listeners before and after. The artifact is written first and the chunk is then
	 * cached, so an early read can be served from memory. The end time is start plus duration; for
	 * example, 60000 + 2000 gives 62000.
	 */
	protected DvrManifestChunkEntry addChunk(int type, long chunkStartTime,long packetTime, long packetUtcTime,int chunkDuration, int chunkIndex, DvrChunk dvrChunk)
	{
		firePreChunkAdded(this);
		
		DvrChunkArtifact chunkArtifact = createChunkArtifact(type,chunkStartTime, dvrChunk);
		
		DvrManifestChunkEntry dvrChunkEntry = new DvrManifestChunkEntry(type,chunkIndex,chunkStartTime,chunkStartTime + chunkDuration,packetTime,packetUtcTime,chunkArtifact);
		
		//Add to chunk cache
		if(this.chunkCache!=null)
		{
			this.chunkCache.addToCache(dvrChunkEntry,dvrChunk);
		}
				
		firePostChunkAdded(this);

		
		return dvrChunkEntry;
	}
	
	/**
	 * Unlike media chunks, the onMetadata entry goes to the manager at once, is not cached, and
	 * uses the manifest's separate metadata index.
	 */
	protected void addOnMetadataChunk(long startTime, long timecode, long packetUtcTime,DvrChunk dvrChunk,AMFPacket packet)
	{
		firePreChunkAdded(this);

		DvrChunkArtifact chunkArtifact = createChunkArtifact(0,startTime, dvrChunk);
		
		int nextIndex = this.manifest.getNextMetadataIndex();
		
		DvrManifestOnMetadataEntry manifestEntry = new DvrManifestOnMetadataEntry(nextIndex,startTime,timecode,packetUtcTime,chunkArtifact,packet.getData());
		
		
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(manifestEntry);

		this.dvrManager.addManifestEntries(this.streamName, entries);	
		
		firePostChunkAdded(this);

	}
	
	/**
	 * Finds the chunk's group container from its DVR start time, creating it if needed, then
	 * writes the chunk under the name from formatChunkName. An existing artifact at that id is
	 * deleted first, so a rewrite replaces it; a failed delete only logs a warning. The stored
	 * size is cast to int.
	 */
	protected DvrChunkArtifact createChunkArtifact(int type,long startTime, DvrChunk dvrChunk)
	{		
		String groupIdentifier=this.chunker.determineChunkGroupIdentifier(startTime);
		
		if(!this.fileSystem.exists(groupIdentifier))
		{
			if(!this.fileSystem.createContainer(groupIdentifier))
			{
				String message = String.format(Base64.substring("", 53 * 9),FileChunk.regionMatches(28 - -32, ""),getContextStr(), groupIdentifier);
				WMSLoggerFactory.getLogger(loggerClass).error(message);

				return null;
			}
		}
		
		String chunkName = formatChunkName(type,startTime, dvrChunk);
		
		
		String chunkArtifactId=groupIdentifier + IDvrFileSystem.separator + chunkName;

		
		if(this.fileSystem.exists(chunkArtifactId))
		{
			if(!this.fileSystem.delete(chunkArtifactId))
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.substring("", 23 - -50),getContextStr(),  chunkArtifactId));		

			}
		}
		
		try
		{
			DvrChunkWriterUtils.persistChunk(this,this.dvrManager.getApplicationInstance(), chunkArtifactId, dvrChunk);
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.regionMatches(59 - -26, ""),FileChunk.regionMatches(19 * 63, ""),getContextStr(),  chunkArtifactId),ex);
			
			chunkArtifactId=null;
		}
		
		long fileSize=this.fileSystem.getSize(chunkArtifactId);
		
		DvrChunkArtifact chunkArtifact = new DvrChunkArtifact(groupIdentifier,chunkName,(int)fileSize);
		
		return chunkArtifact;
	}
	
	 /**
	  * Splits the DVR start time in milliseconds into hours, minutes, seconds and milliseconds.
	  * For example, 3723456 gives 1, 2, 3 and 456. The format is picked by chunk type (0, 8, 9 or
	  * 18); any other type keeps the default format.
	  */
	 private final String formatChunkName(int type,long startTime, DvrChunk dvrChunk)
	{
		long seconds = 0;
		long hours = 0;
		long minutes = 0;
		
		long tick = startTime;
		
		hours   = tick / 3600000L;
		tick  = tick % 3600000L;
		minutes = tick / 60000L;
		tick  = tick % 60000L;
		seconds = tick / 1000L;
		tick  = tick % 1000L;

		String format = FileChunk.regionMatches(23 * 47, "");
				
		switch(type)
		{
			case 0:
				format=FileChunk.regionMatches(258 / 66, "");
				break;
			case 8:
				format=FileChunk.regionMatches(1311 / 202, "");
				break;
			case 9:
				format=Base64.substring("", 7 + 52);
				break;
			case 18:
				format=Base64.substring("", 9 + 94);
				break;
		}
		
		 return String.format(format, hours,minutes,seconds,tick);
	}
	
	public DvrChunk getDvrChunkAtTime(int streamType, long timeKey)
	{
		DvrChunk dvrChunk = null;
		
		if(this.manifest==null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.debug(String.format(FileChunk.regionMatches(52 + 7, ""),Base64.substring("", 7 * 19),getContextStr(),streamType,timeKey));
				
			return null;
		}
		
		// The lookup and the retrieval, including any repeater fetch, run under the store's lock,
		// so they are serialized with storeChunks.
		synchronized(this)
		{
			DvrManifestEntry entry = this.manifest.getRecordedEntryByTimeKey(streamType,timeKey);
			
			if(entry!=null && entry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) entry;
				dvrChunk=retrieveChunk(chunkEntry);
			}
		}
		
		return dvrChunk;
	}
	
	public DvrChunk getDvrChunkByIndex(int streamType, int chunkIndex)
	{
		DvrChunk dvrChunk = null;
		
		if(this.manifest==null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.debug(String.format(Base64.substring("", 463 / 75),FileChunk.regionMatches(534 / 123, ""),getContextStr(),streamType,chunkIndex));
				
			return null;
		}
		
		synchronized(this)
		{
			DvrManifestEntry entry = this.manifest.getRecordedEntryByIndex(streamType,chunkIndex);
			
			if(entry!=null && entry instanceof DvrManifestChunkEntry)
			{
				DvrManifestChunkEntry chunkEntry = (DvrManifestChunkEntry) entry;
				dvrChunk=retrieveChunk(chunkEntry);
			}
		}

		return dvrChunk;
	}
	
	/**
	 * Looks for the raw chunk in the memory cache, then in the dvr store, then at the origin repeaters.
	 * A found chunk is added to the cache.
	 * 
	 * @param manifestEntry
	 * @return the chunk or null
	 */
	protected DvrChunk retrieveChunk(DvrManifestChunkEntry manifestEntry)
	{
		DvrChunk chunk = null;
	
		if(manifestEntry!=null)
		{
			//check the memory cache
			DvrChunk cacheChunk = retrieveChunkFromMemoryCache(manifestEntry);
			if(cacheChunk!=null)
			{
				chunk=cacheChunk;
			}

			//get the chunk artifact
			if(chunk==null)
			{
				chunk = retrieveChunkFromDvrStore(manifestEntry);
			}
			//load from repeater?
			if(chunk==null)
			{
				chunk=retrieveChunkFromRepeater(manifestEntry);
			}
			

			// A chunk found in the cache is added to it again, just like one loaded from the store
			// or a repeater.
			if(chunk!=null)
				addChunkToCache(manifestEntry,chunk);
		}
		
		return chunk;
		
	}
	
	
	/**
	 * Returns null when no cache was configured, so retrieveChunk falls through to the store.
	 */
	protected DvrChunk retrieveChunkFromMemoryCache(DvrManifestChunkEntry chunkEntry)
	{
		
		DvrChunk chunk = null;
		
		if(this.chunkCache!=null)
		{
			chunk = this.chunkCache.retrieveRawChunk(chunkEntry);
		}
		
		return chunk;
	}
	
	
	protected void addChunkToCache(DvrManifestChunkEntry manifestEntry,DvrChunk chunk)
	{
		if(manifestEntry!=null && chunk!=null)
		{
			//add to chunk cache
			addChunkToMemoryCache(manifestEntry,chunk);
		}
	}
	
	protected void addChunkToMemoryCache(DvrManifestChunkEntry manifestEntry,DvrChunk chunk)
	{
		if(manifestEntry!=null && chunk!=null)
		{
			if(this.chunkCache!=null)
			{
				this.chunkCache.addToCache(manifestEntry,chunk);
			}
		}
	}
	

	/**
	 * Retrieves a raw chunk from the dvr store.
	 * 
	 * @param chunkEntry
	 * @return the chunk or null
	 */
	protected abstract DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry  chunkEntry);
	
	/**
	 * Builds the origin list from repeaterChunkOriginUrl and tries each origin in order over HTTP,
	 * stopping at the first one that returns data. That data is deserialized into a raw chunk
	 * holder, and the chunk is taken from its first block.
	 */
	protected DvrChunk retrieveChunkFromRepeater(DvrManifestChunkEntry chunkEntry)
	{
		DvrChunk chunk = null;
		
		LiveMediaStreamURL[] repeaterUrls = MediaStreamMediaCasterUtils.getRepeaterOriginURLs(this.repeaterChunkOriginUrl,this.dvrManager.getApplicationInstance(), this.streamName);
		
		if(repeaterUrls == null || repeaterUrls.length == 0)
		{
			if(!repeaterWarningLogged)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.regionMatches(15 * 37, ""),FileChunk.regionMatches(39 * 17, ""),getContextStr()));
				repeaterWarningLogged = true;
			}
			return null;
		}
		
		//try each origin until one returns the chunk
		for(LiveMediaStreamURL repeaterUrl : repeaterUrls)
		{		
			String url = String.format(Base64.substring("", 294 / 44), repeaterUrl.getApplication(),this.streamName, chunkEntry.type,chunkEntry.index);
			
			HTTPDvrRawChunkReader chunkReader = new HTTPDvrRawChunkReader();
			// The reader gets a base address built from the origin's domain and port, plus a path
			// naming the application, stream, chunk type and index.
			chunkReader.init(String.format(Base64.substring("", 1253 / 184),repeaterUrl.getDomain(),repeaterUrl.getPort()), url);
			byte[] data = chunkReader.read();
			
			if(data!=null && data.length>0)
			{
				//reconstitute the chunk
				DvrRawChunksHolder chunkHolder = new DvrRawChunksHolder();
				chunkHolder.deserialize(data);
				chunk = ((DvrRawChunkBlock) chunkHolder.getBlockList().get(0)).getChunk();
			}
			
			if(chunk!=null)
			{
				break;
			}
		}
		
		if(chunk==null)
		{
			if(!repeaterWarningLogged)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.substring("", 649 / 93),Base64.substring("", 89 + 56),getContextStr()));
				
				for(LiveMediaStreamURL repeaterUrl : repeaterUrls)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.substring("", -34 - 52),FileChunk.regionMatches(61 * 17, ""),getContextStr(),  repeaterUrl.toString().replace(Base64.substring("", -6 - -20), "")));
	
				}
				repeaterWarningLogged = true;
			}
		}
		
		return chunk;
	}
	
	/**
	 * Unlike the chunk getters, this reads the manifest without taking the store's lock, and it
	 * logs a debug message when nothing is found.
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int streamType, int chunkIndex)
	{
		DvrManifestEntry entry=null;
		
		if(this.manifest==null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.debug(String.format(FileChunk.regionMatches(78 - 47, ""),FileChunk.regionMatches(19 - 12, ""),getContextStr(),streamType,chunkIndex));
							
			return null;
		}
		
		entry = this.manifest.getRecordedEntryByIndex(streamType,chunkIndex);
		
		if(entry==null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.debug(String.format(FileChunk.regionMatches(-58 - -45, ""),FileChunk.regionMatches(-45 - 47, ""),getContextStr(),streamType,chunkIndex));
		
		}

		
		return entry;
	}
	
	
	/**
	 * Returns null when no manifest exists; otherwise the manifest's list is built under the
	 * store's lock.
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(int streamType,long startTimecode,int limit)
	{
		List<DvrManifestEntry> entries=null;
		
		if(this.manifest==null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.debug(String.format(FileChunk.regionMatches(-59 - 42, ""),FileChunk.regionMatches(37 * 15, ""),getContextStr(),streamType,startTimecode));
			
			return null;
		}
		
		synchronized(this)
		{
			entries=this.manifest.getLiveEntriesWithLimit(streamType,startTimecode,limit);
		}

		return entries;
		
		
	}
	
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int streamType, long startTimecode,int limit)
	{
		List<DvrManifestEntry> entries=null;
		
		if(this.manifest==null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);	
			logger.debug(String.format(FileChunk.regionMatches(511 / 76, ""),FileChunk.regionMatches(53 - 37, ""),getContextStr(),streamType,startTimecode));
		
			return null;
		}
		
		synchronized(this)
		{
			entries=this.manifest.getRecordedEntriesWithLimit(streamType,startTimecode,limit);
		}

		return entries;
		
		
	}
	
	/**
	 * Does nothing before init() has created the time mapper. Otherwise it passes the manifest's
	 * latest DVR time to the mapper's resetNextDvrTime.
	 */
	protected void resetTimeMap()
	{
		if(this.timeMapper==null)
		{
			return;
		}
		
		long currentDVRTime = getNextDvrTimeFromManifest();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);	
		
		logger.info(String.format(Base64.substring("", -56 - -39),Base64.substring("", 5 * 49),getContextStr(), currentDVRTime));
		
		this.timeMapper.resetNextDvrTime(currentDVRTime);
	}

	/**
	 * No manifest check here, so the manifest must already exist.
	 */
	public long getClosestStartTime(int type, long timeCode)
	{
		return this.manifest.getClosestStartTime(type, timeCode);
	}
		
	
	/**
	 * Keeps the larger start time. For example, -1 and an entry at 60000 give 60000, and a null
	 * entry leaves the value unchanged.
	 */
	private final long maxStartTimecode(long nextChunkTimeCode, DvrManifestEntry entry)
	{
		if(entry!=null)
		{
			long vStartTime=entry.getStartTimecode();
			if(vStartTime>nextChunkTimeCode)
			{
				nextChunkTimeCode=vStartTime;
			}
		}
		
		return nextChunkTimeCode;
	}
	
	/**
	 * Moves the purge controller's time forward only. For example, with the controller at 62000, a
	 * value of 60000 is logged and ignored.
	 */
	protected void changeCurrentTime(long nextChunkTimeCode)
	{	
		if(this.purgeController!=null)
		{
			if(nextChunkTimeCode < this.purgeController.getCurrentTime())
			{
				String message = String.format(FileChunk.regionMatches(52 + 54, ""),FileChunk.regionMatches(15 * 13, ""),getContextStr(), this.purgeController.getCurrentTime(), nextChunkTimeCode);
				WMSLoggerFactory.getLogger(loggerClass).warn(message);

				return;
			}
			
			this.purgeController.setCurrentDvrTime(nextChunkTimeCode);
		
		}
		
		
	}

	
	/**
	 * Listeners are called outside the store's lock. The manifest drops the entries in the group,
	 * and the subclass removes the artifacts of the returned entries. Without a manifest,
	 * post-purge listeners receive a null list.
	 */
	public void purgeEntries(DvrManifestEntryRangeGroup entryGroup)
	{

		if(entryGroup==null || entryGroup.isEmpty())
		{
			return;
		}
		
		firePreChunksPurged(this, entryGroup);
		
		List<DvrManifestEntry> removeList=null;

		synchronized(this)
		{
			
			if(this.manifest!=null)
			{
					Collection<DvrManifestEntry> purgeEntries = new ArrayList<DvrManifestEntry>();
					
					for(DvrManifestEntryRange entryRange : entryGroup.ranges)
					{
						purgeEntries.addAll(this.manifest.getRecordedEntriesInRange(entryRange));
					}
				
				
					removeList=this.manifest.purgeEntries(entryGroup);
				
					removeArtifacts(removeList);
			}
		}
		
		
		firePostChunksPurged(this, entryGroup,removeList);
	
	}
	
	//subclasses can remove the filesystem artifacts
	protected abstract void removeArtifacts(Collection<DvrManifestEntry> entries);
	
	public void addDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized(this.dvrChunkListeners)
		{
			this.dvrChunkListeners.add(listener);
		}
	}
	
	public void removeDvrChunkListener(IDvrStoreChunkListener listener)
	{
		synchronized(this.dvrChunkListeners)
		{
			this.dvrChunkListeners.remove(listener);
		}
	}
	
	/**
	 * Each fire method loops over a copy of the listener list, so listeners may register or
	 * unregister during a callback.
	 */
	final void firePreChunkAdded(IDvrStreamStore dvrStreamStore)
	{
		List<IDvrStoreChunkListener> clone = copyChunkListeners();
		
		for(IDvrStoreChunkListener listener: clone)
		{
			listener.preChunkAdded(this);
		}
	}
	
	final void firePostChunkAdded(IDvrStreamStore dvrStreamStore)
	{
		List<IDvrStoreChunkListener> clone = copyChunkListeners();
		
		for(IDvrStoreChunkListener listener: clone)
		{
			listener.postChunkAdded(this);
		}
	}
	
	final void firePreChunksPurged(IDvrStreamStore dvrStreamStore,DvrManifestEntryRangeGroup entryRange)
	{
		List<IDvrStoreChunkListener> clone = copyChunkListeners();
		
		for(IDvrStoreChunkListener listener: clone)
		{
			listener.preChunksPurged(this,entryRange);
		}
	}
	
	final void firePostChunksPurged(IDvrStreamStore dvrStreamStore,DvrManifestEntryRangeGroup entryRange, List<DvrManifestEntry> entries)
	{
		List<IDvrStoreChunkListener> clone = copyChunkListeners();

		for(IDvrStoreChunkListener listener: clone)
		{
			listener.postChunksPurged(this,entryRange,entries);
		}
	}
	
	/**
	 * The copy is made under the list's monitor; the callbacks then run without holding it.
	 */
	private final ArrayList<IDvrStoreChunkListener> copyChunkListeners()
	{
		ArrayList<IDvrStoreChunkListener> list = null;
		
		synchronized(this.dvrChunkListeners)
		{
			list=new ArrayList<IDvrStoreChunkListener>(this.dvrChunkListeners);
		}
		
		return list;
	}

	public String getStreamName()
	{
		return this.streamName;
	}
		

	public String getContextStr()
	{
		return this.contextString;
	}
	
	public DvrTimeMapper getTimeMapper()
	{
		return this.timeMapper;
	}
	
	public IDvrPurgeController getPurgeController()
	{
		return purgeController;
	}

	public IDvrChunker getChunker()
	{
		return chunker;
	}
	
	public IDvrFileSystem getFileSystem()
	{
		return this.fileSystem;
	}

	
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	
	public IApplicationInstance getAppInstance() 
	{
		return this.dvrManager.getApplicationInstance();
	}

	public IDvrManifest getManifest() {
		return this.manifest;
	}
	
	public IDvrStreamManager getDvrManager()
	{
		return this.dvrManager;
	}
	
	/**
	 * Writes straight to the manifest, without the store's lock or the manager.
	 */
	public void addManifestEntries(List<DvrManifestEntry> entries)
	{
		this.manifest.addToManifest(entries);
	}
	
	/**
	 * Has an empty body, so every trace call does nothing, though its argument is still evaluated.
	 */
	private final void trace(String format)
	{
	}
	
	/**
	 * Includes the five state flags, the stream name and all properties.
	 */
	@Override
	public String toString()
	{
		return String.format(FileChunk.regionMatches(-53 - 35, ""),Base64.substring("", 1146 / 219),this.canPlay,this.canRecord,this.hasEncryption, this.isRecording, this.isRecordingPaused, this.streamName, this.properties);
	}


	
}
