/*
 * Cuts a live stream into numbered transport-stream chunks and keeps a rolling text playlist over
 * the newest ones. It can also keep a parallel audio-only chunk set with its own playlist. The
 * packet handler gets chunkWriter (this object by default) and drives startChunk, addToChunk and
 * endChunk. addToChunk turns packets into TS bytes, sortTS interleaves them by timecode, and
 * encryptTS holds one holder back so the last block of a chunk can be encrypted as final. endChunk
 * flushes, stores the chunk in a sorted map, trims old chunks and rebuilds the playlist. Every
 * step is also appended to a repeater-holder list that readers poll by sequence number. Three
 * locks split the shared state: repeaterLock (chunks, repeaters, bitrates), playlistLock
 * (published text) and encLock (keys and encryptors).
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerApplicationContextCupertinoStreamer;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerCupertino extends LiveStreamPacketizerBase implements ICupertinoChunkWriter
{
	/**
	 * Keeps a sliding window of the last PLAYLISTCHUNKCOUNT chunk sizes and durations and derives
	 * a bit rate from the window sums. The window size comes from the constant, not from the
	 * configured playlistChunkCount.
	 */
	class BitrateCalculator
	{
		/**
		 * Stays -1 until the first addChunk call.
		 */
		long bitrate = -1;
		int addedChunks = 0;
		long windowSizeSum = 0;
		long windowDurationSum = 0;
		/**
		 * Ring buffers, indexed by addedChunks modulo their length.
		 */
		int[] windowSizes = new int[PLAYLISTCHUNKCOUNT];
		long[] windowDurations = new long[PLAYLISTCHUNKCOUNT];
		
		public void addChunk(int windowSize, long windowDuration)
		{
			// Once the ring is full, the slot about to be reused holds the oldest chunk, so its
			// values leave the sums first. With 3 slots, the fourth chunk (addedChunks = 3) evicts
			// slot 0.
			if(addedChunks >= windowSizes.length)
			{
				windowSizeSum -= windowSizes[addedChunks%windowSizes.length];
				windowDurationSum -= windowDurations[addedChunks%windowSizes.length];
			}
			
			windowSizeSum += windowSize;
			windowDurationSum += windowDuration;
			windowSizes[addedChunks%windowSizes.length] = windowSize;
			windowDurations[addedChunks%windowSizes.length] = windowDuration;
			
			// Bytes times 8 times 1000 over milliseconds gives bits per second. For example,
			// 3,750,000 bytes over 30,000 ms gives 3,750,000*8*1000/30000 = 1,000,000. A zero or
			// negative duration sum yields 1 instead of a division.
			if (windowDurationSum > 0)
				bitrate = windowSizeSum * 8 * 1000 / windowDurationSum;
			else
				bitrate = 1;
			
			// Incremented last, so the slot indexes above address the chunk being added.
			addedChunks++;
		}
		
		public long getBitrate()
		{
			return bitrate;
		}
	}
	
	class FlushResults
	{
		
	}
	
	/**
	 * Stream modes are stored on each chunk and mapped to a file extension when the playlist is
	 * built.
	 */
	public final static int STREAMMODE_TS = 1;
	public final static int STREAMMODE_MP3 = 2;
	public final static int STREAMMODE_AAC = 3;

	public final static String STREAMMODE_TS_FILEEXTENSION = "";
	public final static String STREAMMODE_MP3_FILEEXTENSION = "";
	public final static String STREAMMODE_AAC_FILEEXTENSION = "";
	
	/**
	 * Defaults that init overrides from properties.
	 */
	public final static int MAXCHUNKCOUNT = 10;
	public final static int MAXCHUNKLOGCOUNT = 10;
	public final static int PLAYLISTCHUNKCOUNT = 3;
	public final static int REPEATERCHUNKCOUNT = 3;
	
	/**
	 * Milliseconds: the playlist builders use this as the starting target duration and pass it
	 * through millisToSecondsDuration.
	 */
	public final static int CHUNKDURATIONTARGET = 10000;
	public final static int CHUNKDURATIONTOLERANCE = 500;
	public final static int PLAYSTARTTOLERANCE = 500;
	public final static int AUDIOGROUPCOUNT = 3;
	public final static int WAITFORCODECTIME = 8000;
	
	private int maxChunkCount = MAXCHUNKCOUNT;
	private int maxChunkLogCount = MAXCHUNKLOGCOUNT;
	private int playlistChunkCount = PLAYLISTCHUNKCOUNT;
	private int repeaterChunkCount = REPEATERCHUNKCOUNT;
	private int chunkDurationTarget = CHUNKDURATIONTARGET;
	private int chunkDurationTolerance = CHUNKDURATIONTOLERANCE;
	private int audioGroupCount = AUDIOGROUPCOUNT;
	private int waitForCodecTime = WAITFORCODECTIME;
	private boolean forceH264BaselineProfile = false;
	private boolean audioOnly = false;
	private int forceAACProfile = -1;
	private boolean debugAACTimecodes = false;
	private boolean debugMP3Timecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	private String encUrlBase = null;
	private boolean modEncryption = false;
	private String repeaterKeyStr = null;
	private boolean includeChunkUrls = true;
	private boolean debugChunkSizes = false;
	private String titleStr = "";
	private boolean chunksCacheable = false;
	private boolean enableDataEvents = true;
	
	/**
	 * Held while chunk maps, repeater holders and the bitrate calculators are read or changed.
	 */
	private Object repeaterLock = new Object();	// lock for both the chunks and the repeaters
	/**
	 * Keyed by chunk index. Being a TreeMap, firstKey is always the oldest chunk, and trimming
	 * removes from the front.
	 */
	private SortedMap<Integer,LiveStreamPacketizerCupertinoChunk> videoChunks = new TreeMap<Integer,LiveStreamPacketizerCupertinoChunk>();
	private SortedMap<Integer,LiveStreamPacketizerCupertinoChunk> audioChunks = new TreeMap<Integer,LiveStreamPacketizerCupertinoChunk>();
	
	/**
	 * Incremented at the start of each chunk, so the first chunk gets index 1.
	 */
	private int chunkSequence = 0;
	private int chunkEndCount = 0;

	/**
	 * Published playlist text; it keeps this starting value until a chunk has ended.
	 */
	String playlistText = Base64.substring("", -46 - 47);
	String codecsText = null;
	String resolutionText = null;
	String audioPlaylistText = Base64.substring("", -45 - -30);
	String audioCodecsText = null;
	
	/**
	 * Guards the five playlist and codec text fields. It is exposed through getPlaylistLock.
	 */
	private Object playlistLock = new Object();
	
	/**
	 * Makes the repeater-key conversion in startChunkTS and startChunkAudioTS happen at most once.
	 */
	private boolean repeaterKeyApplied = false;
	
	private CupertinoTSPacketizer tsPacketizer = new CupertinoTSPacketizer();
	private CupertinoPacketHandler packetHandler = new CupertinoPacketHandler();
	
	/**
	 * Sequence number given to each new repeater holder. getRepeaterItems computes list offsets
	 * from it, so it must advance by one per holder added.
	 */
	private long repeaterSequence = 0;
	private List<CupertinoRepeaterHolder> repeaterHolders = new ArrayList<CupertinoRepeaterHolder>();

	private int streamMode = -1;
	private int chunkVideoTrackId = -1;
	private int chunkAudioTrackId = -1;
	private LiveStreamPacketizerCupertinoChunk currentVideoChunk = null;
	private LiveStreamPacketizerCupertinoChunk currentAudioChunk = null;
	private MediaCodecInfoVideo lastCodecInfoVideo = null;
	private MediaCodecInfoAudio lastCodecInfoAudio = null;
	private MediaCodecInfoAudio lastAudioChunkCodecInfo = null;

	private Object encLock = new Object();
	private CupertinoEncInfo encInfo = null;
	private CupertinoEncryptor videoEncryptor = null;
	private CupertinoEncryptor audioEncryptor = null;
	
	/**
	 * Holders delayed by one step in encryptTS and encryptAudioTS, so each can be encrypted
	 * knowing whether it is the last one.
	 */
	private CupertinoTSHolder pendingVideoTS = null;
	private CupertinoTSHolder pendingAudioTS = null;
	private List<CupertinoTSHolder> videoTSQueue = new ArrayList<CupertinoTSHolder>();
	private List<CupertinoTSHolder> audioTSQueue = new ArrayList<CupertinoTSHolder>();

	private BitrateCalculator videoBitrateCalc = new BitrateCalculator();
	private BitrateCalculator audioBitrateCalc = new BitrateCalculator();
	
	private ID3Frames id3HeaderFrames = new ID3Frames();
	private ID3Frames id3FooterFrames = new ID3Frames();
	private ID3Frames id3HeaderAudioFrames = new ID3Frames();
	private ID3Frames id3FooterAudioFrames = new ID3Frames();
	
	/**
	 * Defaults to this object. It reaches the packet handler only through applyPacketizerSettings.
	 */
	private ICupertinoChunkWriter chunkWriter = this;
	
	private IHTTPStreamerCupertinoLivePacketizerDataHandler dataHandler = null;
	/**
	 * Largest chunk duration seen in the playlist window, in milliseconds. It is reset to
	 * chunkDurationTarget when negative or above five times the target.
	 */
	private long videoTargetDuration = -1;
	private long audioTargetDuration = -1;
	
	private IHTTPStreamerApplicationContext appContext = null;
		
	/**
	 * Resolves the chunk duration target without an instance. The order is: the packetizer
	 * definition's property, then the application's packetizer properties, then each again under a
	 * second key. Each later lookup falls back to the value so far, so the last one found wins.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance, String packetizerName)
	{
		int chunkDurationTarget = CHUNKDURATIONTARGET;
		WMSProperties props = appInstance.getLiveStreamPacketizerProperties();
		
		WMSProperties packetizerProps = null;
		LiveStreamPacketizerItem packetizerItem = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
		if (packetizerItem != null)
			packetizerProps = packetizerItem.getProperties();

		if(packetizerProps != null)
		{
			chunkDurationTarget = packetizerProps.getPropertyInt(Base64.substring("", 61 * 25), chunkDurationTarget);
		}

		chunkDurationTarget = props.getPropertyInt(Base64.substring("", -15 - -6), chunkDurationTarget);

		if(packetizerProps != null)
		{
			chunkDurationTarget = packetizerProps.getPropertyInt(Base64.substring("", 27 + 42), chunkDurationTarget);
		}
				
		chunkDurationTarget = props.getPropertyInt(FileChunk.regionMatches(661 / 124, ""), chunkDurationTarget);

		return chunkDurationTarget;
	}
	
	/**
	 * Reads every setting, pushes them into the packet handler and TS packetizer, and sets up
	 * encryption info. It must run before any packet arrives.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizerItem)
	{
		// Runs first so that getProperties, appInstance and streamName are available below.
		super.init(streamName, packetizerName, appInstance, packetizerItem);
	
		// Kept for the playlist builders, which read the playlist version from it when it is the
		// Cupertino streamer context, and otherwise use 2.
		appContext = appInstance.getHTTPStreamerApplicationContext(Base64.substring("", 39 * 63), true);
		
		WMSProperties packetizerProps = getProperties();
		WMSProperties appProps = appInstance.getProperties();
		WMSProperties serverProps = appInstance.getHTTPStreamerProperties();

		// Appended after each chunk's duration in both playlists.
		titleStr = packetizerProps.getPropertyStr(Base64.substring("", 666 / 210), titleStr);

		// Each setting is read under two keys. The later read receives the earlier value as its
		// default, so it overrides only when present, and application properties are read last
		// where used.
		includeChunkUrls = packetizerProps.getPropertyBoolean(Base64.substring("", -41 - 24), includeChunkUrls);
		includeChunkUrls = packetizerProps.getPropertyBoolean(FileChunk.regionMatches(7 * 61, ""), includeChunkUrls);
		includeChunkUrls = appProps.getPropertyBoolean(FileChunk.regionMatches(227 / 39, ""), includeChunkUrls);
		includeChunkUrls = appProps.getPropertyBoolean(Base64.substring("", -55 - -47), includeChunkUrls);

		maxChunkCount = packetizerProps.getPropertyInt(FileChunk.regionMatches(27 * 15, ""), maxChunkCount);
		maxChunkCount = packetizerProps.getPropertyInt(Base64.substring("", 7 * 11), maxChunkCount);
		
		maxChunkLogCount = packetizerProps.getPropertyInt(Base64.substring("", 61 * 23), maxChunkLogCount);
		maxChunkLogCount = packetizerProps.getPropertyInt(FileChunk.regionMatches(3 - -12, ""), maxChunkLogCount);
		
		playlistChunkCount = packetizerProps.getPropertyInt(FileChunk.regionMatches(1699 / 247, ""), playlistChunkCount);
		playlistChunkCount = packetizerProps.getPropertyInt(Base64.substring("", 472 / 141), playlistChunkCount);

		repeaterChunkCount = packetizerProps.getPropertyInt(Base64.substring("", 14 + 102), repeaterChunkCount);
		repeaterChunkCount = packetizerProps.getPropertyInt(Base64.substring("", 462 / 131), repeaterChunkCount);

		chunkDurationTarget = packetizerProps.getPropertyInt(Base64.substring("", 67 + 6), chunkDurationTarget);
		chunkDurationTarget = packetizerProps.getPropertyInt(Base64.substring("", 1420 / 203), chunkDurationTarget);

		chunkDurationTolerance = packetizerProps.getPropertyInt(FileChunk.regionMatches(61 * 25, ""), chunkDurationTolerance);
		chunkDurationTolerance = packetizerProps.getPropertyInt(Base64.substring("", 111 + 19), chunkDurationTolerance);

		waitForCodecTime = packetizerProps.getPropertyInt(FileChunk.regionMatches(242 / 69, ""), waitForCodecTime);
		waitForCodecTime = packetizerProps.getPropertyInt(Base64.substring("", 9 * 21), waitForCodecTime);

		maxSaveHolderSize = packetizerProps.getPropertyInt(FileChunk.regionMatches(761 / 144, ""), maxSaveHolderSize);
		maxSaveHolderSize = packetizerProps.getPropertyInt(FileChunk.regionMatches(23 * 19, ""), maxSaveHolderSize);

		maxChunkKeyCount = packetizerProps.getPropertyInt(Base64.substring("", 741 / 239), maxChunkKeyCount);
		maxChunkKeyCount = packetizerProps.getPropertyInt(Base64.substring("", 27 * 35), maxChunkKeyCount);

		chunkBreakOnPTS = packetizerProps.getPropertyBoolean(Base64.substring("", 596 / 146), chunkBreakOnPTS);
		chunkBreakOnPTS = packetizerProps.getPropertyBoolean(Base64.substring("", 124 - 64), chunkBreakOnPTS);

		packetSortTime = packetizerProps.getPropertyInt(Base64.substring("", 117 + 63), packetSortTime);
		packetSortTime = packetizerProps.getPropertyInt(Base64.substring("", -10 - 14), packetSortTime);

		forceH264BaselineProfile = packetizerProps.getPropertyBoolean(FileChunk.regionMatches(33 * 55, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = packetizerProps.getPropertyBoolean(Base64.substring("", -25 - -19), forceH264BaselineProfile);
		forceH264BaselineProfile = serverProps.getPropertyBoolean(FileChunk.regionMatches(-26 - 1, ""), forceH264BaselineProfile);
		forceH264BaselineProfile = serverProps.getPropertyBoolean(FileChunk.regionMatches(83 - 67, ""), forceH264BaselineProfile);
		
		audioOnly = packetizerProps.getPropertyBoolean(Base64.substring("", 9 * 53), audioOnly);
		audioOnly = serverProps.getPropertyBoolean(FileChunk.regionMatches(664 / 215, ""), audioOnly);

		forceAACProfile = packetizerProps.getPropertyInt(Base64.substring("", 359 / 75), forceAACProfile);
		forceAACProfile = packetizerProps.getPropertyInt(Base64.substring("", 24 - -22), forceAACProfile);
		
		debugAACTimecodes = packetizerProps.getPropertyBoolean(Base64.substring("", 20 - -14), debugAACTimecodes);
		debugAACTimecodes = packetizerProps.getPropertyBoolean(FileChunk.regionMatches(835 / 122, ""), debugAACTimecodes);

		debugMP3Timecodes = packetizerProps.getPropertyBoolean(Base64.substring("", 53 + 121), debugMP3Timecodes);
		debugMP3Timecodes = packetizerProps.getPropertyBoolean(FileChunk.regionMatches(33 - 10, ""), debugMP3Timecodes);

		debugChunkSizes = packetizerProps.getPropertyBoolean(FileChunk.regionMatches(105 + 74, ""), debugChunkSizes);
		chunksCacheable = packetizerProps.getPropertyBoolean(FileChunk.regionMatches(-51 - 24, ""), chunksCacheable);
		chunksCacheable = packetizerProps.getPropertyBoolean(FileChunk.regionMatches(553 / 116, ""), chunksCacheable);

		audioGroupCount = packetizerProps.getPropertyInt(FileChunk.regionMatches(-41 - -49, ""), audioGroupCount);
		audioGroupCount = packetizerProps.getPropertyInt(Base64.substring("", 92 + 38), audioGroupCount);

		encUrlBase = packetizerProps.getPropertyStr(FileChunk.regionMatches(89 + 55, ""), encUrlBase);
		encUrlBase = appProps.getPropertyStr(FileChunk.regionMatches(729 / 119, ""), encUrlBase);

		modEncryption = packetizerProps.getPropertyBoolean(FileChunk.regionMatches(39 * 53, ""), modEncryption);
		modEncryption = appProps.getPropertyBoolean(FileChunk.regionMatches(275 / 63, ""), modEncryption);

		repeaterKeyStr = packetizerProps.getPropertyStr(Base64.substring("", 75 - 47), repeaterKeyStr);
		repeaterKeyStr = appProps.getPropertyStr(FileChunk.regionMatches(586 / 122, ""), repeaterKeyStr);

		enableDataEvents = packetizerProps.getPropertyBoolean(Base64.substring("", -6 - -19), enableDataEvents);
		enableDataEvents = appProps.getPropertyBoolean(Base64.substring("", 113 + 42), enableDataEvents);
		
		// Must come after all the reads above, because it copies the current values into
		// packetHandler.
		applyPacketizerSettings();

		// update the packetizer settings
		tsPacketizer.setForceH264BaselineProfile(forceH264BaselineProfile);
		tsPacketizer.setForceAACProfile(forceAACProfile);
		tsPacketizer.setEnableDataEvents(enableDataEvents);
		
		String ctxStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.regionMatches(-9 - -17, "")+ctxStr+FileChunk.regionMatches(52 + 22, "")+chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", -1 - -20)+ctxStr+Base64.substring("", 24 + 71)+chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 17 - 61)+ctxStr+Base64.substring("", 7 + 53)+audioGroupCount);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 1113 / 171)+ctxStr+FileChunk.regionMatches(51 * 7, "")+playlistChunkCount);
		
		if(forceH264BaselineProfile)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.substring("", 305 / 66)+ctxStr+Base64.substring("", 72 + 35));
		
		if(forceAACProfile >= 0)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.regionMatches(-56 - 44, "")+ctxStr+Base64.substring("", 3 * 55)+AACUtils.profileObjectTypeToString(forceAACProfile));
		
		// Three sources of encryption info, in precedence: a module callback, an internal key with
		// a URL built from encUrlBase, or the shared utility lookup.
		if(modEncryption)
		{
			CupertinoEncInfo newEncInfo = new CupertinoEncInfo();
			// The callback fills a blank info object. It is kept only if it turns out valid.
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, newEncInfo, -1, 1);
			if(newEncInfo.isValid())
			{
				synchronized(encLock)
				{
					encInfo = newEncInfo;
				}
			}
		}
		else if(encUrlBase != null)
		{
			// When a key exists, the key URL is built from encUrlBase plus the application name,
			// instance name and URL-encoded stream name.
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, streamName);
			if(encKey != null)
			{
				appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyCreateLive(appInstance, streamName, encKey);

				String encUrlTmp = encUrlBase;
				if(!encUrlTmp.endsWith(""))
					encUrlTmp += "";
				encUrlTmp += appInstance.getApplication().getName()+"";
				encUrlTmp += appInstance.getName()+"";
				encUrlTmp += HTTPStreamerUtils.urlEncode(streamName)+FileChunk.regionMatches(-59 - 56, "");
					
				synchronized(encLock)
				{
					encInfo = new CupertinoEncInfo(BufferUtils.encodeHexString(encKey), encKey, encUrlTmp);
					encInfo.setInternal(true);
				}
						
			}
		}
		else 
		{
			CupertinoEncInfo newEncInfo = LiveStreamPacketizerCupertinoUtils.getEncInfo(appInstance, streamName);
			if(newEncInfo != null)
			{
				synchronized(encLock)
				{
					encInfo = newEncInfo;
				}
			}
		}

		// Takes a snapshot under the lock so the logging and repeater-byte update below work on
		// one consistent object.
		CupertinoEncInfo currEncInfo = null;
		synchronized(encLock)
		{
			currEncInfo = encInfo;
		}
		if(currEncInfo != null)
		{
			updateEncRepeaterBytes();
			
			if(currEncInfo.getEncKey() != null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.regionMatches(35 - -44, "")+ctxStr+FileChunk.regionMatches(895 / 190, "")+currEncInfo.getEncKey().substring(28));							
			}
			
			if(currEncInfo.getEncUrl() != null)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.regionMatches(9 - -18, "")+ctxStr+Base64.substring("", 534 / 113)+currEncInfo.getEncUrl());				
			}
		}

	}
	
	/**
	 * When repeaterKeyStr is configured, converts the current key bytes into repeater form and
	 * stores them on encInfo. Existing repeater bytes are left alone if conversion yields null.
	 * Both callers reach it only with encInfo set.
	 */
	private final void updateEncRepeaterBytes()
	{
		synchronized(encLock)
		{
			byte[] encRepeaterBytes = null;
			
			if(repeaterKeyStr != null)
				encRepeaterBytes = CupertinoEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyStr);
			
			if(encRepeaterBytes != null)
				encInfo.setEncRepeaterBytes(encRepeaterBytes);
		}
	}
	
	/**
	 * Called at the end of every chunk and on reset. The null fields make encryptTS and
	 * encryptAudioTS pass blocks through unencrypted until initEncryptors runs again.
	 */
	private final void closeEncryptors()
	{
		synchronized(encLock)
		{
			if(videoEncryptor != null)
				videoEncryptor.close();
			videoEncryptor = null;

			if(audioEncryptor != null)
				audioEncryptor.close();
			audioEncryptor = null;
		}		
	}
	
	/**
	 * Creates fresh encryptors for each chunk, initialised with that chunk's index. The audio
	 * encryptor exists only for an audio-only rendition. Without valid encInfo both stay null, so
	 * the chunk is not encrypted.
	 */
	private final void initEncryptors(long chunkIndex)
	{
		synchronized(encLock)
		{
			if(encInfo != null && encInfo.isValid())
			{
				videoEncryptor = new CupertinoEncryptor();
				videoEncryptor.init(encInfo, (int)chunkIndex);

				if(audioOnly)
				{
					audioEncryptor = new CupertinoEncryptor();
					audioEncryptor.init(encInfo, (int)chunkIndex);
				}
				
			}
		}
	}
	
	/**
	 * With module encryption, lets the callback change the key before each chunk. It works on a
	 * clone, so the live info is untouched unless the result is valid and differs. In that case it
	 * is swapped in and its repeater bytes are recomputed. startChunk passes the chunk sequence as
	 * the timecode argument.
	 */
	private final void refreshEncInfo(long timecode)
	{
		if(modEncryption)
		{
			CupertinoEncInfo newEncInfo = null;
			synchronized(encLock)
			{
				if(encInfo == null)
					newEncInfo = new CupertinoEncInfo();
				else
					newEncInfo = encInfo.clone();
			}
			
			appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyLiveChunk(this, streamName, newEncInfo, timecode, 3);

			if(newEncInfo.isValid())
			{
				synchronized(encLock)
				{
					if(!newEncInfo.equals(encInfo))
					{
						encInfo = newEncInfo;
						updateEncRepeaterBytes();						
					}
				}
			}
		}
	}

	/**
	 * Copies the current settings into packetHandler. It must run again whenever packetHandler is
	 * replaced or the chunk writer changes.
	 */
	private final void applyPacketizerSettings()
	{
		packetHandler.setChunkWriter(chunkWriter);
		packetHandler.setAudioGroupCount(audioGroupCount);
		packetHandler.setWaitForCodecTime(waitForCodecTime);
		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);
		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setDebugMP3Timecodes(debugMP3Timecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
		packetHandler.setEnableDataEvents(enableDataEvents);
	}
	
	/**
	 * Returns the instance currently held, read under encLock.
	 */
	public CupertinoEncInfo getEncryptionInfo()
	{
		CupertinoEncInfo ret = null;
		
		synchronized(encLock)
		{
			ret = encInfo;
		}
		
		return ret;
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}
	
	/**
	 * Throws away the packet handler together with anything it buffered, and gives the new one the
	 * same settings. resetStream then drops this object's in-progress chunk state.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(CupertinoPacketHandler.class).info(FileChunk.regionMatches(63 * 13, "")+stream.getContextStr()+"");
		
		packetHandler = new CupertinoPacketHandler();
		applyPacketizerSettings();
		
		resetStream();
	}
	
	/**
	 * Drops open chunks, queued and pending holders, and all stored chunks without writing them.
	 * It then publishes an empty playlist.
	 */
	public void resetStream()
	{
		currentVideoChunk = null;
		currentAudioChunk = null;
		pendingVideoTS = null;
		pendingAudioTS = null;
		videoTSQueue.clear();
		audioTSQueue.clear();
		lastCodecInfoVideo = null;
		lastCodecInfoAudio = null;
		lastAudioChunkCodecInfo = null;
		closeEncryptors();
		
		synchronized(repeaterLock)
		{
			videoChunks.clear();
			audioChunks.clear();
			buildVideoPlaylist();	// zero the playlist
		}
		
		// Appends a repeater holder marking the reset, unless the newest holder already has
		// repeater type 4.
		synchronized(repeaterLock)
		{
			boolean startRepeater = true;
			int repeaterCount = repeaterHolders.size();
			if(repeaterCount > 0)
			{
				CupertinoRepeaterHolder lastRepeaterHolder = repeaterHolders.get(repeaterCount-1);
				if(lastRepeaterHolder.getRepeaterType() == 4)
					startRepeater = false;
			}
			
			if(startRepeater)
			{
				// add a repeater event for the reset stream
				CupertinoRepeaterHolder newHolder = new CupertinoRepeaterHolder(repeaterSequence);
				repeaterSequence++;
	
				repeaterHolders.add(newHolder);
			}
		}
	}
	
	/**
	 * Records activity time and hands the packet to the handler, which calls back into the chunk
	 * writer methods below.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, packet);
	}
	
	/**
	 * Order matters here. The sequence advances and the encryption info is refreshed first. The
	 * chunk or chunks then open, recording their start in the repeater list, and the encryptors
	 * are created. Header holders are sorted last, so they pass through the new encryptors. The
	 * encryption URL and repeater bytes are snapshotted once, so both renditions of this chunk
	 * carry the same values.
	 */
	public void startChunk(int streamMode, int videoTrackId, int audioTrackId, long timecode)
	{
		chunkSequence++;
		
		// save the current track ids
		this.streamMode = streamMode;
		chunkVideoTrackId = videoTrackId;
		chunkAudioTrackId = audioTrackId;
		
		refreshEncInfo(chunkSequence);
		
		String encUrlTmp = "";
		byte[] encRepeaterBytesTmp = null;

		synchronized(encLock)
		{
			if(encInfo != null)
			{
				encUrlTmp = encInfo.getEncUrl();
				encRepeaterBytesTmp = encInfo.getEncRepeaterBytes();
			}
		}
		
		startChunkTS(chunkSequence, false, streamMode, videoTrackId, audioTrackId, timecode, encUrlTmp, encRepeaterBytesTmp);
		if(audioOnly)
		{
			int audioStreamMode = STREAMMODE_MP3;
			// For the audio-only rendition, audio track id 2 selects MP3 mode and any other id
			// selects AAC mode.
			if(chunkAudioTrackId != 2)
				audioStreamMode = STREAMMODE_AAC;
			startChunkAudioTS(chunkSequence, false, audioStreamMode, videoTrackId, audioTrackId, timecode, encUrlTmp, encRepeaterBytesTmp);
		}

		initEncryptors(chunkSequence);
		
		if(streamMode == STREAMMODE_TS)
		{
			// TS mode starts each chunk with a TS header holder. Its presentation time is the
			// millisecond timecode times 90, the 90 kHz clock of MPEG-TS timestamps; for example,
			// 2000 ms becomes 180000.
			byte[] tsHeader = tsPacketizer.getTSHeader(7, chunkAudioTrackId);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, tsHeader, 0, tsHeader.length, timecode, timecode * 90);
			sortTS(tsHolder, false);
		}
		else if(streamMode == STREAMMODE_AAC || streamMode == STREAMMODE_MP3)
		{
			byte[] id3TagHeader = tsPacketizer.getAudioID3TagHeader(timecode * 90);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, id3TagHeader, 0, id3TagHeader.length, timecode, timecode * 90);
			sortTS(tsHolder, false);
		}
		
		// Frames that callers placed in the header ID3 set through getID3FramesHeader are written
		// at the start of every chunk while data events are enabled.
		if(enableDataEvents && id3HeaderFrames.isEmpty() == false)
		{
			byte[] id3TagHeader = id3HeaderFrames.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, id3TagHeader, 0, id3TagHeader.length, timecode, timecode * 90);
			sortTS(tsHolder, false);
		}

		if(audioOnly)
		{
			byte[] id3TagHeader = tsPacketizer.getAudioID3TagHeader(timecode * 90);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, id3TagHeader, 0, id3TagHeader.length, timecode, timecode * 90);
			sortAudioTS(tsHolder, false);

			if(enableDataEvents && id3HeaderAudioFrames.isEmpty() == false)
			{
				id3TagHeader = id3HeaderAudioFrames.serialize(true, true, 0);
				tsHolder = new CupertinoTSHolder(18, -1, id3TagHeader, 0, id3TagHeader.length, timecode, timecode * 90);
				sortAudioTS(tsHolder, false);
			}
		}
}
	
	/**
	 * Footer frames are queued first. Both sort queues are then flushed so every queued and
	 * pending holder is written, with the final block flagged, before the chunks close. The
	 * encryptors close last because those flushes still use them.
	 */
	public void endChunk(long timecode)
	{
		if(enableDataEvents && id3FooterFrames.isEmpty() == false)
		{
			byte[] id3TagFooter = id3FooterFrames.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, id3TagFooter, 0, id3TagFooter.length, timecode, timecode * 90);
			sortTS(tsHolder, false);
		}

		if(enableDataEvents && audioOnly && id3FooterAudioFrames.isEmpty() == false)
		{
			byte[] id3TagFooter = id3FooterAudioFrames.serialize(true, true, 0);
			CupertinoTSHolder tsHolder = new CupertinoTSHolder(18, -1, id3TagFooter, 0, id3TagFooter.length, timecode, timecode * 90);
			sortAudioTS(tsHolder, false);
		}

		sortTS(null, true);		// finish flush the sort queue
		sortAudioTS(null, true);

		// finish the current chunks
		endChunkTS(timecode);
		if(audioOnly)
			endChunkAudioTS(timecode);
		
		closeEncryptors();
	}
	
	/**
	 * The audio-only rendition is not interleaved. Holders go straight to encryptAudioTS, and a
	 * flush passes null so the pending holder is written as the final block.
	 */
	public void sortAudioTS(CupertinoTSHolder tsHolder, boolean fFlush)
	{
		if(tsHolder != null)
		{
			encryptAudioTS(tsHolder);
		}
		
		if(fFlush)
		{
			encryptAudioTS(null);
		}		
	}
	
	/**
	 * When both track ids are set, type 8 and type 9 holders wait in separate queues and are
	 * written in timecode order, while other types go straight through. Without a flush, writing
	 * stops once either queue is empty, because a later holder on that side could still be
	 * earlier. Example: queues [100, 133] and [120] write 100, then 120, and leave 133 waiting.
	 */
	public void sortTS(CupertinoTSHolder tsHolder, boolean fFlush)
	{
		if(chunkVideoTrackId != -1 && chunkAudioTrackId != -1)
		{
			
			if(tsHolder != null)
			{
				switch(tsHolder.getType())
				{
					case 8:
						videoTSQueue.add(tsHolder);
						break;
						
					case 9:
						audioTSQueue.add(tsHolder);
						break;
						
					default:
						encryptTS(tsHolder);
						break;
				}
			}
			
			// check both queues
			boolean fWriteNext = false;
			if(fFlush)
			{
				fWriteNext = videoTSQueue.size() > 0 || audioTSQueue.size() > 0;
			}
			else
			{
				fWriteNext = videoTSQueue.size() > 0 && audioTSQueue.size() > 0;
			}
			
			// write out the queued holders in timecode order
			while(fWriteNext)
			{
				// check the timecode of each queue
				long videoTimecode = Long.MAX_VALUE;
				if(videoTSQueue.size() > 0)
					videoTimecode = videoTSQueue.get(0).getTimecode();

				long audioTimecode = Long.MAX_VALUE;
				if(audioTSQueue.size() > 0)
					audioTimecode = audioTSQueue.get(0).getTimecode();
				
				// On equal timecodes the videoTSQueue holder is written first.
				if(audioTimecode < videoTimecode)
					encryptTS(audioTSQueue.remove(0));
				else
					encryptTS(videoTSQueue.remove(0));
				
				// check the next holder in each queue
				if(fFlush)
				{
					fWriteNext = videoTSQueue.size() > 0 || audioTSQueue.size() > 0;
				}
				else
				{
					fWriteNext = videoTSQueue.size() > 0 && audioTSQueue.size() > 0;
				}
					
				
			}
		}
		else
		{
			// just add the holder
			if(tsHolder != null)
				encryptTS(tsHolder);
		}
		
		// check for flush (quick sanity check)
		if(fFlush)
			encryptTS(null);
	}

	/**
	 * Writes the previously pending holder and keeps the new one pending. This one-step delay lets
	 * the encryptor be told which block is last, because a null argument only arrives on flush. If
	 * encryptChunk returns null, the holder keeps its original bytes.
	 */
	public void encryptTS(CupertinoTSHolder tsHolder)
	{
		if(pendingVideoTS != null)
		{
			synchronized(encLock)
			{
				if(videoEncryptor != null)
				{
					byte[] block = pendingVideoTS.getBlock();
					int offset = pendingVideoTS.getOffset();
					int len = pendingVideoTS.getLen();
					
					byte[] encBlock = videoEncryptor.encryptChunk(block, offset, len, (tsHolder==null));
					if(encBlock != null)
					{
						pendingVideoTS.setBlock(encBlock);
						pendingVideoTS.setOffset(0);
						pendingVideoTS.setLen(encBlock.length);
					}
				}
			}

			// add pending TS packet to chunk
			addToChunkTS(pendingVideoTS);
			pendingVideoTS = null;			
		}
		
		// save current tsholder
		pendingVideoTS = tsHolder;
	}

	/**
	 * Same one-step delay as encryptTS, for the audio-only rendition and its encryptor.
	 */
	public void encryptAudioTS(CupertinoTSHolder tsHolder)
	{
		if(pendingAudioTS != null)
		{
			synchronized(encLock)
			{
				if(audioEncryptor != null)
				{
					byte[] block = pendingAudioTS.getBlock();
					int offset = pendingAudioTS.getOffset();
					int len = pendingAudioTS.getLen();
					
					byte[] encBlock = audioEncryptor.encryptChunk(block, offset, len, (tsHolder==null));
					if(encBlock != null)
					{
						pendingAudioTS.setBlock(encBlock);
						pendingAudioTS.setOffset(0);
						pendingAudioTS.setLen(encBlock.length);
					}
				}
			}

			// add pending TS packet to chunk
			addToChunkAudioTS(pendingAudioTS);
			pendingAudioTS = null;			
		}
		
		// save current tsholder
		pendingAudioTS = tsHolder;
	}
	
	/**
	 * Converts one packet holder into TS bytes according to its type and the chunk's stream mode,
	 * then passes the result to sortTS. For an audio-only rendition it also builds a second holder
	 * for sortAudioTS, but only for codec 2 (MP3 converter) or codec 10 (AAC converter).
	 * Codec-config holders of type 9 only update the packetizer and emit nothing.
	 */
	public void addToChunk(CupertinoPacketHolder holder)
	{
		CupertinoTSHolder videoTSHolder = null;
		CupertinoTSHolder audioTSHolder = null;

		// generate the TS packets
		if(holder.getType() == 8)
		{
			byte[] tsPackets = null;
			if(streamMode == STREAMMODE_MP3)
			{
				tsPackets = tsPacketizer.audioPacketsToMP3(holder.getHolders());
			}
			else if(streamMode == STREAMMODE_AAC)
			{
				tsPackets = tsPacketizer.audioPacketsToAAC(holder.getHolders());
			}
			else
			{
				tsPackets = tsPacketizer.audioPacketsToTS(holder.getHolders());
			}
			
			if(tsPackets != null)
			{
				videoTSHolder = new CupertinoTSHolder(8, holder.getCodec(), tsPackets, 0, tsPackets.length, holder.getTimecode(), holder.getTimecode90());
				videoTSHolder.setDataLen(holder.getDataLen());
			}

			if(audioOnly)
			{
				tsPackets = null;
				if(holder.getCodec() == 2)
				{
					tsPackets = tsPacketizer.audioPacketsToMP3(holder.getHolders());
				}
				else if(holder.getCodec() == 10)
				{
					tsPackets = tsPacketizer.audioPacketsToAAC(holder.getHolders());
				}
				
				if(tsPackets != null)
				{
					audioTSHolder = new CupertinoTSHolder(8, holder.getCodec(), tsPackets, 0, tsPackets.length, holder.getTimecode(), holder.getTimecode90());
					audioTSHolder.setDataLen(holder.getDataLen());
				}				
				
			}
		}
		else if(holder.getType() == 9)
		{
			if(holder.isCodecConfig())
			{
				tsPacketizer.videoCodecConfigIngest(holder.getPacket());
			}
			else
			{
				byte[] tsPackets = tsPacketizer.videoPacketToTS(holder);
				
				if(tsPackets != null)
				{
					videoTSHolder = new CupertinoTSHolder(9, holder.getCodec(), tsPackets, 0, tsPackets.length, holder.getTimecode(), holder.getTimecode90());
					videoTSHolder.setDataLen(holder.getDataLen());
					videoTSHolder.setKey(holder.isKey());
				}
			}
		}
		else if((holder.getType() == 18) || (holder.getType() == 15))
		{
			if(enableDataEvents)
			{
				ID3Frames id3Frames = null;

				// Copied to a local so a concurrent setDataHandler cannot change it between the
				// null check and the call.
				IHTTPStreamerCupertinoLivePacketizerDataHandler tmpDataHandler = dataHandler;
				
				if(tmpDataHandler != null)
				{
					id3Frames = new ID3Frames();
					tmpDataHandler.onFillChunkDataPacket(holder, holder.getPacket(), id3Frames);
					if(id3Frames.getSize() <= 0)
						id3Frames = null;
				}
	
				if(id3Frames != null)
				{
					byte[] tsPackets = null;
					if(streamMode == STREAMMODE_MP3)
					{
						tsPackets = tsPacketizer.dataPacketsToMP3(id3Frames);					
					}
					else if(streamMode == STREAMMODE_AAC)
					{
						tsPackets = tsPacketizer.dataPacketsToAAC(id3Frames);
					}
					else
					{
						tsPackets = tsPacketizer.dataPacketsToTS(id3Frames, holder.getTimecode90());
					}
					
					if(tsPackets != null)
					{
						videoTSHolder = new CupertinoTSHolder(18, holder.getCodec(), tsPackets, 0, tsPackets.length, holder.getTimecode(), holder.getTimecode90());
						videoTSHolder.setDataLen(holder.getDataLen());
					}
	
					if(audioOnly)
					{
						tsPackets = null;
						if(holder.getCodec() == 2)
						{
							tsPackets = tsPacketizer.dataPacketsToMP3(id3Frames);					
						}
						else if(holder.getCodec() == 10)
						{
							tsPackets = tsPacketizer.dataPacketsToAAC(id3Frames);					
						}
						
						if(tsPackets != null)
						{
							audioTSHolder = new CupertinoTSHolder(18, holder.getCodec(), tsPackets, 0, tsPackets.length, holder.getTimecode(), holder.getTimecode90());
							audioTSHolder.setDataLen(holder.getDataLen());
						}				
						
					}				
				}
			}
		}

		if(videoTSHolder != null)
			sortTS(videoTSHolder, false);

		if(audioTSHolder != null)
			sortAudioTS(audioTSHolder, false);
	}
	
	/**
	 * Updates whichever chunks are open, so endChunkTS and endChunkAudioTS can detect a codec
	 * change. It also logs a repeater event of type 6.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo)
	{
		touch(System.currentTimeMillis());
		
		// update any chunks
		if(currentAudioChunk != null)
			currentAudioChunk.setCodecInfoAudio(codecInfo);

		if(currentVideoChunk != null)
			currentVideoChunk.setCodecInfoAudio(codecInfo);

		// add a repeater event
		CupertinoRepeaterHolder newHolder = new CupertinoRepeaterHolder(repeaterSequence);
		newHolder.setRepeaterType(6);
		newHolder.setCodecInfoAudio(codecInfo);
		repeaterSequence++;
		
		synchronized(repeaterLock)
		{
			repeaterHolders.add(newHolder);
		}
	}
	
	/**
	 * Video counterpart of setCodecInfoAudio, logging repeater type 5.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo)
	{
		touch(System.currentTimeMillis());
		
		// update any chunks
		if(currentAudioChunk != null)
			currentAudioChunk.setCodecInfoVideo(codecInfo);

		if(currentVideoChunk != null)
			currentVideoChunk.setCodecInfoVideo(codecInfo);

		// add a repeater event
		CupertinoRepeaterHolder newHolder = new CupertinoRepeaterHolder(repeaterSequence);
		newHolder.setRepeaterType(5);
		newHolder.setCodecInfoVideo(codecInfo);
		repeaterSequence++;
		
		synchronized(repeaterLock)
		{
			repeaterHolders.add(newHolder);
		}
	}

	/**
	 * Opens the audio-only chunk and logs a repeater event of type 11. The first call with
	 * fStartRepeater set turns the received repeater bytes back into the key with repeaterKeyStr
	 * and installs it on encInfo. startChunk always passes false.
	 */
	public void startChunkAudioTS(int currentChunkSequence, boolean fStartRepeater, int streamMode, int videoTrackId, int audioTrackId, long startTimecode, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());
		// check the encRepeaterKey vs what we have
		if(fStartRepeater && !repeaterKeyApplied)
		{
			synchronized(encLock)
			{
				if(encRepeaterBytes != null && repeaterKeyStr != null && encInfo != null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyStr);
					if(encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}

			repeaterKeyApplied = true;
		}
		
		currentAudioChunk = new LiveStreamPacketizerCupertinoChunk(currentChunkSequence);
		currentAudioChunk.setStartTimecode(startTimecode);
		currentAudioChunk.setCacheable(chunksCacheable);
		currentAudioChunk.setEncUrl(encUrl);
		currentAudioChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentAudioChunk.setStreamMode(streamMode);
		
		CupertinoRepeaterHolder newRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentChunkSequence, streamMode, videoTrackId, audioTrackId, encUrl, startTimecode, encRepeaterBytes);
		newRepeaterHolder.setRepeaterType(11);
		repeaterSequence++;
		synchronized(repeaterLock)
		{
			repeaterHolders.add(newRepeaterHolder);
		}
	}
	
	/**
	 * Video counterpart of startChunkAudioTS. Its repeater holder keeps whatever type the
	 * constructor gives it.
	 */
	public void startChunkTS(int currentChunkSequence, boolean fStartRepeater, int streamMode, int videoTrackId, int audioTrackId, long startTimecode, String encUrl, byte[] encRepeaterBytes)
	{
		touch(System.currentTimeMillis());
		// check the encRepeaterKey vs what we have
		if(fStartRepeater && !repeaterKeyApplied)
		{
			synchronized(encLock)
			{
				if(encRepeaterBytes != null && repeaterKeyStr != null && encInfo != null)
				{
					byte[] encKeyBytes = CupertinoEncInfo.repeaterKeyToEncryptionKey(encRepeaterBytes, repeaterKeyStr);
					if(encKeyBytes != null)
					{
						encInfo.setEncKeyBytes(encKeyBytes);
						encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
						encInfo.setEncRepeaterBytes(encRepeaterBytes);
					}
				}
			}

			repeaterKeyApplied = true;
		}
		
		currentVideoChunk = new LiveStreamPacketizerCupertinoChunk(currentChunkSequence);
		currentVideoChunk.setStartTimecode(startTimecode);
		currentVideoChunk.setCacheable(chunksCacheable);
		currentVideoChunk.setEncUrl(encUrl);
		currentVideoChunk.setEncRepeaterBytes(encRepeaterBytes);
		currentVideoChunk.setStreamMode(streamMode);

		CupertinoRepeaterHolder newRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentChunkSequence, streamMode, videoTrackId, audioTrackId, encUrl, startTimecode, encRepeaterBytes);
		repeaterSequence++;
		synchronized(repeaterLock)
		{
			repeaterHolders.add(newRepeaterHolder);
		}
	}
	
	/**
	 * Despite its name, the argument is the chunk's end timecode; for example, start 20000 and end
	 * 30010 give a duration of 10010. Each stage has its own try block, so a failure in one stage
	 * still lets the chunk be stored and the playlist be rebuilt. currentAudioChunk is cleared
	 * however the stages end.
	 */
	public void endChunkAudioTS(long duration)
	{
		touch(System.currentTimeMillis());
		try
		{
			if(currentAudioChunk != null)
			{
				CupertinoRepeaterHolder newRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk.getChunkIndex(), duration);
				newRepeaterHolder.setRepeaterType(12);
				repeaterSequence++;
				synchronized(repeaterLock)
				{
					repeaterHolders.add(newRepeaterHolder);
				}				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.substring("", 71 - 46)+getContextStr()+FileChunk.regionMatches(660 / 140, "")+e.toString());
		}
		
		long chunkDuration = 0;
		
		try
		{
			if(currentAudioChunk != null)
			{
				chunkDuration = duration - currentAudioChunk.getStartTimecode();

				boolean fNewCodecInfo = false;
				// A codec change is flagged only when both the previous and the current info exist
				// and differ, so the first chunk is never flagged.
				if(lastAudioChunkCodecInfo != null && currentAudioChunk.getCodecInfoAudio() != null && !lastAudioChunkCodecInfo.equals(currentAudioChunk.getCodecInfoAudio()))
					fNewCodecInfo = true;

				lastAudioChunkCodecInfo = currentAudioChunk.getCodecInfoAudio();
				currentAudioChunk.setNewCodecInfo(fNewCodecInfo);

				currentAudioChunk.setDuration(chunkDuration);
				
				// Logs only the first maxChunkLogCount chunks, or every chunk when the count is 0.
				if(maxChunkLogCount == 0 || currentAudioChunk.getChunkIndex() <= maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.regionMatches(41 - 33, "")+getContextStr()+Base64.substring("", 1464 / 225)+currentAudioChunk.getChunkIndex()+FileChunk.regionMatches(27 * 27, "")+currentAudioChunk.getAudioCount()+FileChunk.regionMatches(97 + 97, "")+chunkDuration);

				if(debugChunkSizes)
				{
					long totalPktLen = 0;
					
					long totalDataSize = currentAudioChunk.getDataSize();
					List<LiveStreamingCupertinoBlock> blockList = currentAudioChunk.getBlockList();
					
					for(LiveStreamingCupertinoBlock currBlock:blockList)
					{
						totalPktLen += currBlock.getLen();
					}
					
					long extraSize = totalPktLen - totalDataSize;
					// Overhead of container bytes over payload in percent, with two decimals after
					// integer division. For example, 110,000 block bytes for 100,000 data bytes
					// gives 10000*10000/100000 = 1000, then 10.0.
					double overheadDouble = extraSize * 10 * 1000 / totalDataSize;
					overheadDouble /= 100;

					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.regionMatches(22 - -55, "")+getContextStr()+FileChunk.regionMatches(52 - 15, "")+currentAudioChunk.getChunkIndex()+Base64.substring("", -97 + 105)+totalPktLen+""+totalDataSize+Base64.substring("", -64 - 42)+overheadDouble+"");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.substring("", 42 - -54)+getContextStr()+Base64.substring("", 54 - 53)+e.toString());			
		}
		
		try
		{
			// Falls back to the current sequence when no chunk was open, so trimming still
			// advances.
			int currentChunkIndex = chunkSequence;
			synchronized(repeaterLock)
			{
				// add to the chunk map
				if(currentAudioChunk != null)
				{
					audioBitrateCalc.addChunk(currentAudioChunk.getSize(), chunkDuration);
					audioChunks.put(currentAudioChunk.getChunkIndex(), currentAudioChunk);
					currentChunkIndex = currentAudioChunk.getChunkIndex();
				}
				
				// remove chunks in order
				trimAudioChunks(currentChunkIndex);
				
				// rebuild the playlist
				buildAudioPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.substring("", 53 + 9)+getContextStr()+FileChunk.regionMatches(1191 / 171, "")+e.toString());			
		}
		
		// cleanup
		currentAudioChunk = null;
	}
	
	/**
	 * Video counterpart of endChunkAudioTS. It compares both audio and video codec info against
	 * the previous chunk and counts ended chunks. Trimming here also prunes the repeater list.
	 */
	public void endChunkTS(long duration)
	{
		touch(System.currentTimeMillis());
		try
		{
			if(currentVideoChunk != null)
			{
				CupertinoRepeaterHolder newRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentVideoChunk.getChunkIndex(), duration);
				repeaterSequence++;
				synchronized(repeaterLock)
				{
					repeaterHolders.add(newRepeaterHolder);
				}				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.regionMatches(59 * 61, "")+getContextStr()+Base64.substring("", 1047 / 167)+e.toString());
		}
		
		long chunkDuration = 0;
		
		try
		{
			if(currentVideoChunk != null)
			{
				chunkDuration = duration - currentVideoChunk.getStartTimecode();

				boolean fNewCodecInfo = false;
				if(lastCodecInfoAudio != null && currentVideoChunk.getCodecInfoAudio() != null && !lastCodecInfoAudio.equals(currentVideoChunk.getCodecInfoAudio()))
					fNewCodecInfo = true;
				if(lastCodecInfoVideo != null && currentVideoChunk.getCodecInfoVideo() != null && !lastCodecInfoVideo.equals(currentVideoChunk.getCodecInfoVideo()))
					fNewCodecInfo = true;

				lastCodecInfoAudio = currentVideoChunk.getCodecInfoAudio();
				lastCodecInfoVideo = currentVideoChunk.getCodecInfoVideo();
				currentVideoChunk.setNewCodecInfo(fNewCodecInfo);
				
				currentVideoChunk.setDuration(chunkDuration);
				
				if(maxChunkLogCount == 0 || currentVideoChunk.getChunkIndex() <= maxChunkLogCount)
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.regionMatches(101 + 35, "")+getContextStr()+Base64.substring("", 35 * 59)+currentVideoChunk.getChunkIndex()+Base64.substring("", 87 - 1)+currentVideoChunk.getAudioCount()+""+currentVideoChunk.getVideoCount()+""+currentVideoChunk.getVideoKeyCount()+Base64.substring("", 614 / 194)+chunkDuration);

				if(debugChunkSizes)
				{
					long totalPktLen = 0;
					
					long totalDataSize = currentVideoChunk.getDataSize();
					List<LiveStreamingCupertinoBlock> blockList = currentVideoChunk.getBlockList();
					
					for(LiveStreamingCupertinoBlock currBlock:blockList)
					{
						totalPktLen += currBlock.getLen();
					}
					
					long extraSize = totalPktLen - totalDataSize;
					double overheadDouble = extraSize * 10 * 1000 / totalDataSize;
					overheadDouble /= 100;

					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(FileChunk.regionMatches(795 / 129, "")+getContextStr()+FileChunk.regionMatches(-21 + 71, "")+currentVideoChunk.getChunkIndex()+Base64.substring("", 246 / 76)+totalPktLen+""+totalDataSize+FileChunk.regionMatches(22 - 35, "")+overheadDouble+"");
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.substring("", 210 / 35)+getContextStr()+Base64.substring("", 34 - 26)+e.toString());			
		}
		
		try
		{
			int currentChunkIndex = chunkSequence;
			synchronized(repeaterLock)
			{
				// add to the chunk map and calculate bitrate
				if(currentVideoChunk != null)
				{
					videoBitrateCalc.addChunk(currentVideoChunk.getSize(), chunkDuration);
					videoChunks.put(currentVideoChunk.getChunkIndex(), currentVideoChunk);
					currentChunkIndex = currentVideoChunk.getChunkIndex();
				}
				
				// remove chunks in order
				trimVideoChunks(currentChunkIndex);
				
				// rebuild the playlist
				buildVideoPlaylist();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.substring("", 47 * 17)+getContextStr()+Base64.substring("", 19 * 43)+e.toString());			
		}
		
		// increment chunk count
		chunkEndCount++;
		
		// cleanup
		currentVideoChunk = null;
	}
	
	/**
	 * Logs every holder as repeater type 13, with chunk id -1 when no audio chunk is open. Only
	 * then does it append the bytes and update counts. The data size grows by the payload length
	 * while the blocks hold the packetized length, and the debug overhead compares the two.
	 */
	public void addToChunkAudioTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		
		CupertinoRepeaterHolder newRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentAudioChunk != null ? currentAudioChunk.getChunkIndex() : -1, tsHolder);
		newRepeaterHolder.setRepeaterType(13);
		repeaterSequence++;
		synchronized(repeaterLock)
		{
			repeaterHolders.add(newRepeaterHolder);
		}
		
		if(currentAudioChunk != null)
		{
			byte[] blockBytes = tsHolder.getBlock();

			switch(tsHolder.getType())
			{
				case 8:
					currentAudioChunk.incAudioCount();
					break;
					
				case 9:
					currentAudioChunk.incVideoCount();
					
					if(tsHolder.isKey())
						currentAudioChunk.incVideoKeyCount();
					
					break;
					
				default:
					break;
			}
			
			currentAudioChunk.addBlock(blockBytes, tsHolder.getOffset(), tsHolder.getLen());
			
			currentAudioChunk.incDataSize(tsHolder.getDataLen());
		}
	}
	
	/**
	 * Video counterpart of addToChunkAudioTS; its repeater holder keeps the constructor's default
	 * type.
	 */
	public void addToChunkTS(CupertinoTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());
		CupertinoRepeaterHolder newRepeaterHolder = new CupertinoRepeaterHolder(repeaterSequence, currentVideoChunk != null ? currentVideoChunk.getChunkIndex() : -1, tsHolder);
		repeaterSequence++;
		synchronized(repeaterLock)
		{
			repeaterHolders.add(newRepeaterHolder);
		}
		
		if(currentVideoChunk != null)
		{
			byte[] blockBytes = tsHolder.getBlock();

			switch(tsHolder.getType())
			{
				case 8:
					currentVideoChunk.incAudioCount();
					break;
					
				case 9:
					currentVideoChunk.incVideoCount();

					if(tsHolder.isKey())
						currentVideoChunk.incVideoKeyCount();

					break;
					
				default:
					break;
			}
			
			currentVideoChunk.addBlock(blockBytes, tsHolder.getOffset(), tsHolder.getLen());
			
			currentVideoChunk.incDataSize(tsHolder.getDataLen());
		}
	}
	
	/**
	 * Returns -1 when no repeater holders exist.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastRepeaterSequence = -1;
		
		synchronized(repeaterLock)
		{
			int repeaterCount = repeaterHolders.size();
			if(repeaterCount > 0)
			{
				CupertinoRepeaterHolder tmpHolder = repeaterHolders.get(repeaterCount-1);
				lastRepeaterSequence = tmpHolder.getSequence();
			}
		}
		
		return lastRepeaterSequence;
	}
	
	/**
	 * A negative start returns every holder. Otherwise the offset assumes sequences run
	 * consecutively from the first holder; for example, first 500 and start 503 return items from
	 * index 3 on. A start older than the first holder returns nothing, and one past the end adds
	 * nothing.
	 */
	public void getRepeaterItems(List<CupertinoRepeaterHolder> retRepeaterHolders, long startRepeaterSequence)
	{
		synchronized(repeaterLock)
		{
			if(startRepeaterSequence < 0)
			{
				retRepeaterHolders.addAll(repeaterHolders);
			}
			else
			{
				int repeaterCount = repeaterHolders.size();
				if(repeaterCount > 0)
				{
					CupertinoRepeaterHolder firstHolder = repeaterHolders.get(0);
					int offsetRepeaterHolder = (int)(startRepeaterSequence - firstHolder.getSequence());
					
					if(offsetRepeaterHolder >= 0)
					{
						for(int c = offsetRepeaterHolder;c < repeaterCount;c++)
						{
							retRepeaterHolders.add(repeaterHolders.get(c));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Removes the oldest entries until at most maxChunkCount remain. The caller holds
	 * repeaterLock.
	 */
	private final void trimAudioChunks(int currentChunkIndex)
	{
		while(audioChunks.size() > maxChunkCount)
			audioChunks.remove(audioChunks.firstKey());
	}

	/**
	 * Besides trimming chunks, drops repeater holders from the front while their chunk id is more
	 * than repeaterChunkCount below the current index. With current 20 and count 3, ids below 17
	 * go, and removal stops at the first holder that stays. Holders with chunk id -1 are removed
	 * whenever they reach the front.
	 */
	private final void trimVideoChunks(int currentChunkIndex)
	{
		while(videoChunks.size() > maxChunkCount)
			videoChunks.remove(videoChunks.firstKey());

		// remove repeaters
		int repeaterCount = repeaterHolders.size();
		while(repeaterCount > 0)
		{
			// find out if we need to remove this repeater
			CupertinoRepeaterHolder currHolder = repeaterHolders.get(0);
			if(currHolder.getChunkId() < currentChunkIndex - repeaterChunkCount)
				repeaterHolders.remove(0);
			else
				break;
			
			repeaterCount--;
		}
	}
	
	/**
	 * Returns null when the name yields a negative index, when the chunk has already been trimmed,
	 * or when parsing throws.
	 */
	public LiveStreamPacketizerCupertinoChunk getChunkByFilename(String chunkFilename)
	{
		LiveStreamPacketizerCupertinoChunk cupertinoChunk = null;
		
		try
		{
			int chunkSequence = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
			if(chunkSequence >= 0)
			{
				synchronized(repeaterLock)
				{
					cupertinoChunk = videoChunks.get(new Integer(chunkSequence));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.regionMatches(41 * 57, "")+e.toString());			
		}
		
		return cupertinoChunk;
	}
	
	public LiveStreamPacketizerCupertinoChunk getChunkAudioByFilename(String chunkFilename)
	{
		LiveStreamPacketizerCupertinoChunk cupertinoChunk = null;
		
		try
		{
			int chunkSequence = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
			if(chunkSequence >= 0)
			{
				synchronized(repeaterLock)
				{
					cupertinoChunk = audioChunks.get(new Integer(chunkSequence));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.substring("", 17 * 47)+e.toString());			
		}
		
		return cupertinoChunk;
	}
	
	public Object getPlaylistLock()
	{
		return playlistLock;
	}
	
	/**
	 * Each playlist getter copies its field under playlistLock, so it returns text from one
	 * complete rebuild.
	 */
	public String getPlaylistStr()
	{
		String retStr = "";
		synchronized(playlistLock)
		{
			retStr = playlistText;
		}
		return retStr;
	}

	public String getCodecsStr()
	{
		String retStr = null;
		synchronized(playlistLock)
		{
			retStr = codecsText;
		}
		return retStr;
	}
	
	public String getResolutionStr()
	{
		String retStr = null;
		synchronized(playlistLock)
		{
			retStr = resolutionText;
		}
		return retStr;
	}
	
	public String getPlaylistAudioStr()
	{
		String retStr = "";
		synchronized(playlistLock)
		{
			retStr = audioPlaylistText;
		}
		return retStr;
	}

	public String getCodecsAudioStr()
	{
		String retStr = null;
		synchronized(playlistLock)
		{
			retStr = audioCodecsText;
		}
		return retStr;
	}
	
	/**
	 * True while the playlist text equals a fixed marker string.
	 */
	public boolean isEmptyPlaylist()
	{
		boolean ret = true;
		
		synchronized(playlistLock)
		{
			ret = playlistText.equals(FileChunk.regionMatches(79 + 4, ""));
		}
		
		
		return ret;
	}
	
	public boolean isEmptyAudioPlaylist()
	{
		boolean ret = true;
		
		synchronized(playlistLock)
		{
			ret = audioPlaylistText.equals(FileChunk.regionMatches(43 - 17, ""));
		}
		
		
		return ret;
	}

	/**
	 * Runs under repeaterLock from endChunkAudioTS. It starts from fixed default text and, when
	 * chunks exist, rewrites it to list the newest playlistChunkCount chunks. Chunk indexes must
	 * be contiguous from firstKey, since each index is looked up directly. Example: chunks 41 to
	 * 50 with a count of 3 give startIndex 7, list 48, 49 and 50, and give a sequence value of 48.
	 */
	private final void buildAudioPlaylist()
	{
		StringBuffer newText = new StringBuffer();
		newText.append(Base64.substring("", 243 / 41));
		
		String newCodecs = null;
		
		try
		{
			int chunkCount = audioChunks.size();
			if(chunkCount > 0)
			{
				int startIndex = chunkCount - playlistChunkCount;
				if(startIndex < 0)
					startIndex = 0;

				int extXVersion = 2;
				if(appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
					extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
				
				newText.setLength(0);

				LiveStreamPacketizerCupertinoChunk chunkFirstItem = audioChunks.get(audioChunks.firstKey());
				int chunkFirstIndex = chunkFirstItem.getChunkIndex();
				LiveStreamPacketizerCupertinoChunk chunkStartItem = audioChunks.get(new Integer(chunkFirstIndex+ startIndex));

				newText.append(Base64.substring("", 5 * 41));
				if(extXVersion > 0)
					newText.append(Base64.substring("", 17 * 15).replace("", extXVersion+"")+"\n");
				
				// find the longest chunk duration
				if (audioTargetDuration < 0 || audioTargetDuration > 5*chunkDurationTarget)
					audioTargetDuration = chunkDurationTarget;

				for(int c=startIndex;c<chunkCount;c++)
				{
					int chunkIndex = chunkFirstIndex+c;
					
					LiveStreamPacketizerCupertinoChunk chunkItem = audioChunks.get(new Integer(chunkIndex));
					if(chunkItem.getDuration() > audioTargetDuration)
						audioTargetDuration = chunkItem.getDuration();
				}
				
				newText.append(FileChunk.regionMatches(23 * 5, "")+(chunksCacheable ? FileChunk.regionMatches(31 * 5, "") : Base64.substring("", 43 * 59))+"\n");
				newText.append(FileChunk.regionMatches(60 + 22, "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(audioTargetDuration)+"\n");
				newText.append(Base64.substring("", 49 * 51)+chunkStartItem.getChunkIndex()+"\n");
				
				String lastEncUrl = "";
				for(int c=startIndex;c<chunkCount;c++)
				{
					int chunkIndex = chunkFirstIndex+c;
					LiveStreamPacketizerCupertinoChunk chunkItem = audioChunks.get(new Integer(chunkIndex));
					
					// Codec text comes from the first listed chunk that yields one.
					if(newCodecs == null)
					{
						newCodecs = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunkItem.getCodecInfoAudio());
					}
					
					String currEncUrl = chunkItem.getEncUrl();
					// A key line is written only when the URL differs from the previous chunk's,
					// so consecutive chunks sharing a key share one line.
					if(currEncUrl != null && currEncUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(currEncUrl))
					{
						String encUrlTagLine = FileChunk.regionMatches(-61 - 45, "").replace("", FileChunk.regionMatches(86 + 75, ""));
						String currQuestionMark = "";
						if(currEncUrl.indexOf("") >= 0)
							currQuestionMark = "";
						encUrlTagLine = encUrlTagLine.replace(FileChunk.regionMatches(689 / 215, ""), currEncUrl+currQuestionMark+Base64.substring("", 63 * 63));
						newText.append(encUrlTagLine+"\n");
						
						lastEncUrl = currEncUrl;
					}
					
					String chunkURL = Base64.substring("", 61 * 23);
					if(!includeChunkUrls)
						chunkURL = Base64.substring("", 66 - 58);					
					newText.append(Base64.substring("", 43 - -21)+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunkItem.getDuration())+""+titleStr+"\n");
					newText.append(chunkURL.replace(FileChunk.regionMatches(114 / 32, ""), "".replace(FileChunk.regionMatches(41 + 77, ""), chunkItem.getChunkIndex()+"")).replace(FileChunk.regionMatches(45 - 16, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunkItem.getStreamMode()))+"\n");					
				}

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.substring("", -16 - -17)+e.toString());
			e.printStackTrace();
		}
		
		// Text and codecs are published together under playlistLock, so readers never mix two
		// builds.
		synchronized(playlistLock)
		{
			audioCodecsText = newCodecs;
			audioPlaylistText = newText.toString();
		}		
	}
	
	/**
	 * Same rebuild as buildAudioPlaylist for the main chunks, called under repeaterLock from
	 * endChunkTS and resetStream. It also collects video codecs and resolution, and writes an
	 * extra fixed line before any chunk flagged with new codec info.
	 */
	private final void buildVideoPlaylist()
	{
		StringBuffer newText = new StringBuffer();
		newText.append(FileChunk.regionMatches(74 - 5, ""));
		
		String newCodecsAudio = null;
		String newCodecsVideo = null;
		String newResolution = null;
		
		try
		{
			int chunkCount = videoChunks.size();
			if(chunkCount > 0)
			{
				int startIndex = chunkCount - playlistChunkCount;
				if(startIndex < 0)
					startIndex = 0;

				int extXVersion = 2;
				if(appContext != null && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
					extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer)appContext).getExtXVersion();
				
				newText.setLength(0);

				LiveStreamPacketizerCupertinoChunk chunkFirstItem = videoChunks.get(videoChunks.firstKey());
				int chunkFirstIndex = chunkFirstItem.getChunkIndex();
				LiveStreamPacketizerCupertinoChunk chunkStartItem = videoChunks.get(new Integer(chunkFirstIndex+ startIndex));

				newText.append(Base64.substring("", 422 / 81));
				if(extXVersion > 0)
					newText.append(FileChunk.regionMatches(45 * 45, "").replace("", extXVersion+"")+"\n");
				
				// find the longest chunk duration
				if (videoTargetDuration < 0 || videoTargetDuration > 5*chunkDurationTarget)
					videoTargetDuration = chunkDurationTarget;

				for(int c=startIndex;c<chunkCount;c++)
				{
					int chunkIndex = chunkFirstIndex+c;
					
					LiveStreamPacketizerCupertinoChunk chunkItem = videoChunks.get(new Integer(chunkIndex));
					if(chunkItem.getDuration() > videoTargetDuration)
						videoTargetDuration = chunkItem.getDuration();
				}
				
				newText.append(Base64.substring("", 67 - 29)+(chunksCacheable ? FileChunk.regionMatches(63 + 127, "") : Base64.substring("", 13 * 15))+"\n");
				newText.append(FileChunk.regionMatches(41 * 13, "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(videoTargetDuration)+"\n");
				newText.append(FileChunk.regionMatches(-54 - 62, "")+chunkStartItem.getChunkIndex()+"\n");
				
				String lastEncUrl = "";
				for(int c=startIndex;c<chunkCount;c++)
				{
					int chunkIndex = chunkFirstIndex+c;
					LiveStreamPacketizerCupertinoChunk chunkItem = videoChunks.get(new Integer(chunkIndex));
					
					if(newCodecsAudio == null)
					{
						newCodecsAudio = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(chunkItem.getCodecInfoAudio());
					}
					
					if(newCodecsVideo == null)
					{
						newCodecsVideo = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(chunkItem.getCodecInfoVideo(), forceH264BaselineProfile);							
					}
					
					if(newResolution == null)
					{
						newResolution = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(chunkItem.getCodecInfoVideo());
					}
					
					String currEncUrl = chunkItem.getEncUrl();
					if(currEncUrl != null && currEncUrl.length() > 0 && !lastEncUrl.equalsIgnoreCase(currEncUrl))
					{
						String encUrlTagLine = Base64.substring("", 71 + 73).replace("", FileChunk.regionMatches(1345 / 242, ""));
						String currQuestionMark = "";
						if(currEncUrl.indexOf("") >= 0)
							currQuestionMark = "";
						encUrlTagLine = encUrlTagLine.replace(FileChunk.regionMatches(-29 - 62, ""), currEncUrl+currQuestionMark+Base64.substring("", 11 - -53));
						newText.append(encUrlTagLine+"\n");
						
						lastEncUrl = currEncUrl;
					}
					
					String chunkURL = Base64.substring("", 17 - 49);
					if(!includeChunkUrls)
						chunkURL = FileChunk.regionMatches(54 + 121, "");					
					if(chunkItem.isNewCodecInfo())
						newText.append(Base64.substring("", -4 - 12));
					newText.append(FileChunk.regionMatches(76 - 50, "")+LiveStreamPacketizerCupertinoUtils.millisToSecondsDuration(chunkItem.getDuration())+""+titleStr+"\n");
					newText.append(chunkURL.replace(Base64.substring("", 329 / 71), "".replace(Base64.substring("", 27 * 35), chunkItem.getChunkIndex()+"")).replace(FileChunk.regionMatches(-47 - -3, ""), LiveStreamPacketizerCupertinoUtils.streamModeToFileExtension(chunkItem.getStreamMode()))+"\n");					
				}

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(Base64.substring("", 43 + 123)+e.toString());
			e.printStackTrace();
		}
		
		synchronized(playlistLock)
		{
			// The published codec text joins video and audio codecs with a separator when both
			// exist, otherwise uses whichever one exists.
			if(newCodecsVideo != null && newCodecsAudio != null)
				codecsText = newCodecsVideo + FileChunk.regionMatches(13 * 29, "") + newCodecsAudio;
			else if(newCodecsVideo != null)
				codecsText = newCodecsVideo;
			else if(newCodecsAudio != null)
				codecsText = newCodecsAudio;
			else
				codecsText = null;
			resolutionText = newResolution;
			playlistText = newText.toString();
		}		
	}
	
	public String getTitleStr()
	{
		return titleStr;
	}
	
	public void setTitleStr(String newTitleStr)
	{
		titleStr = newTitleStr;
	}
	
	public boolean isAudioOnlyRendition()
	{
		return audioOnly;
	}
	
	/**
	 * The window bit rate plus the header and footer ID3 bytes spread over the target duration.
	 * For example, 200 header bytes at a 10000 ms target add 200*8*1000/10000 = 160. Before any
	 * chunk ends, the calculator's part is its starting value of -1.
	 */
	public long getCalculatedBitrate()
	{
		long retBitrate = 0;
		
		synchronized(repeaterLock)
		{
			retBitrate = videoBitrateCalc.getBitrate();
			
			if(chunkDurationTarget > 0)
			{
				retBitrate += (id3HeaderFrames.getSize() * 8L * 1000L / chunkDurationTarget);
				retBitrate += (id3FooterFrames.getSize() * 8L * 1000L / chunkDurationTarget);			
			}
		}
		
		return retBitrate;
	}

	public long getCalculatedAudioBitrate()
	{
		long retBitrate = 0;
		
		synchronized(repeaterLock)
		{
			retBitrate = audioBitrateCalc.getBitrate();
			
			if(chunkDurationTarget > 0)
			{
				retBitrate += (id3HeaderAudioFrames.getSize() * 8L * 1000L / chunkDurationTarget);
				retBitrate += (id3FooterAudioFrames.getSize() * 8L * 1000L / chunkDurationTarget);			
			}
		}
		
		return retBitrate;
	}

	/**
	 * These getters return the live frame sets that startChunk and endChunk serialize. Frames
	 * added to them appear in every later chunk.
	 */
	public ID3Frames getID3FramesHeader()
	{
		return id3HeaderFrames;
	}

	public ID3Frames getID3FramesFooter()
	{
		return id3FooterFrames;
	}
	
	public ID3Frames getID3FramesHeaderAudio()
	{
		return id3HeaderAudioFrames;
	}

	public ID3Frames getID3FramesFooterAudio()
	{
		return id3FooterAudioFrames;
	}
	
	public ICupertinoChunkWriter getChunkWriter()
	{
		return chunkWriter;
	}
	
	/**
	 * The packet handler keeps the previous writer until applyPacketizerSettings runs again.
	 */
	public void setChunkWriter(ICupertinoChunkWriter newChunkWriter)
	{
		chunkWriter = newChunkWriter;
	}
	
	public IHTTPStreamerCupertinoLivePacketizerDataHandler getDataHandler()
	{
		return dataHandler;
	}
	
	public void setDataHandler(IHTTPStreamerCupertinoLivePacketizerDataHandler newCupertinoDataHandler)
	{
		dataHandler = newCupertinoDataHandler;
	}
	
	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	/**
	 * Changes only this object's flag. The packet handler and TS packetizer keep the value copied
	 * at init, and only the packet handler is updated by a later applyPacketizerSettings call.
	 */
	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
	
}
