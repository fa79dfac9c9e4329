/*
 * Cuts a live stream into numbered in-memory chunks and publishes a manifest text and bootstrap
 * boxes describing the newest of them. Incoming packets go to a SanJosePacketHandler, which is
 * given this object as its chunk writer. startChunk, addToChunk and endChunk interleave audio and
 * video by timecode, pass each block through a one-holder delay for optional encryption, and
 * append it to the current chunk. Chunk starts and ends, blocks, metadata and codec changes are
 * also recorded in a sequenced repeater list that callers read from a given sequence. Each
 * finished chunk trims the chunk map and repeater list and rebuilds the published playlist strings
 * and boxes, all guarded by one lock object.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.LiveStreamPacketizerSanJoseUtils;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseRandomAccessBuffer;
import com.lanteza.wms.httpstreamer.sanjosestreaming.util.SanJoseUtilities;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LiveStreamPacketizerSanJose extends LiveStreamPacketizerBase implements ISanJoseChunkWriter
{
	public static final int STREAMMODE_TS = 1;
	public static final int STREAMMODE_MP3 = 2;
	public static final int STREAMMODE_AAC = 3;

	/* configurable properties */
	private int chunkCountMax = 10;
	/**
	 * isPlaylistReady reports true once chunkMap holds at least this many chunks.
	 */
	private int minPlaylistChunks = 1;
	/**
	 * endChunkTS logs only chunks whose index is at or below this value; 0 logs every chunk.
	 */
	private int debugChunkLogLimit = 10;
	/**
	 * Number of chunks described by the start bootstrap box; the full box describes one more.
	 */
	private int abstChunkWindow = 4;
	/**
	 * Repeater items whose chunk id is more than this many below the newest chunk index are
	 * dropped from the front of the list.
	 */
	private int repeaterKeepChunks = 4;
	/**
	 * Target chunk duration and allowed deviation, passed unchanged to the packet handler, which
	 * decides where chunks break.
	 */
	private int chunkDurationTarget = 10000;
	private int chunkDurationTolerance = 500;
	private int waitForCodecTime = 8000;
	private boolean logEncryptionDetails = false;
	private boolean debugAACTimecodes = false;
	private int maxSaveHolderSize = 500;
	private int maxChunkKeyCount = 50;
	private boolean chunkBreakOnPTS = true;
	private int packetSortTime = 0;
	private String encryptionPassphrase = null;
	private String repeaterKeyString = null;
	private boolean httpCacheEnabled = true;
	private boolean logDataOverhead = false;

	/* internal */
	private String title = null;
	private boolean cacheable = false;

	/**
	 * Guards chunkMap, repeaterItems, the playlist strings and the bootstrap data, which readers
	 * on other threads fetch; getLock exposes it and getMultibitratePlaylistF4M takes it on other
	 * instances.
	 */
	private Object lock = new Object();
	/**
	 * Keyed by chunk index; being sorted, the first key is the oldest chunk kept and the last key
	 * the newest.
	 */
	private SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = new TreeMap<Integer, LiveStreamPacketizerSanJoseChunk>();
	/**
	 * Incremented by each startChunk and used as the new chunk's index, so indices start at 1 and
	 * normally rise by one.
	 */
	private int chunkCounter = 0;
	private String playlistStr = "";
	private String playlistFragmentStr = "";
	/**
	 * abstFull covers abstChunkWindow + 1 chunks, abstStart covers abstChunkWindow; useFullAbst
	 * makes getABSTStartData hand out the full one.
	 */
	private ABSTData abstFull = new ABSTData();
	private ABSTData abstStart = new ABSTData();
	private boolean useFullAbst = true;
	/**
	 * Copy of abstVersionCounter taken on each rebuild, read under the lock by
	 * getABSTBoostrapVersion; -1 until the first rebuild.
	 */
	private int abstBootstrapVersion = -1;
	private SanJoseEncInfo encInfo = null;
	/**
	 * Set once startChunkTS has tried to derive the key from repeater bytes, so the attempt is
	 * made at most once.
	 */
	private boolean repeaterKeyApplied = false;

	private SanJosePacketHandler packetHandler = new SanJosePacketHandler();

	/**
	 * Next sequence number for the repeater list; each add takes the current value and then
	 * increments it, so the list holds consecutive sequences.
	 */
	private long repeaterSequence = 0;
	private List<SanJoseRepeaterHolder> repeaterItems = new ArrayList<SanJoseRepeaterHolder>();

	/**
	 * chunkFirstTrack and chunkFirstStream are -1 until startChunk runs; while either is -1,
	 * sortTS passes holders straight through without interleaving.
	 */
	private int chunkFirstSegment = -1;
	private int chunkFirstTrack = -1;
	private int chunkFirstStream = -1;
	private LiveStreamPacketizerSanJoseChunk currentChunk = null;
	/**
	 * The holder received last and not yet added to the chunk; encryptTS keeps it back so the
	 * encryptor can be told which block is the final one.
	 */
	private SanJoseTSHolder pendingTSHolder = null;
	private SanJoseEncryptor encryptor = null;

	private List<SanJoseTSHolder> audioTSQueue = new ArrayList<SanJoseTSHolder>();
	private List<SanJoseTSHolder> videoTSQueue = new ArrayList<SanJoseTSHolder>();

	private String streamName = null;

	private int abstVersionCounter = 0;

	/**
	 * High-water mark of the repeater list size, reported by getDebugRepeaterItemsSize.
	 */
	private int maxRepeaterSize = 0;
	/**
	 * Bits per second measured from the oldest chunk by refreshPlaylist; 0 until measured and
	 * never recomputed once positive.
	 */
	private int bitrate = 0;

	@Override
	public void init(String uniqueName, String streamType, IApplicationInstance appInstance, LiveStreamPacketizerItem livePacketizerItem)
	{
		super.init(uniqueName, streamType, appInstance, livePacketizerItem);
		WMSProperties props = getProperties();
		WMSProperties appProps = appInstance.getProperties();

		this.streamName = uniqueName;

		this.title = props.getPropertyStr(FileChunk.regionMatches(-6 - -21, ""), title);
		// Without a configured title the stream's unique name is used, which also names the movie
		// in the bootstrap box.
		if (title == null)
			title = uniqueName;

		httpCacheEnabled = props.getPropertyBoolean(Base64.substring("", 534 / 138), httpCacheEnabled);
		httpCacheEnabled = props.getPropertyBoolean(FileChunk.regionMatches(6 - -40, ""), httpCacheEnabled);
		// The application-level reads come after the stream-level ones, so an application setting
		// overrides a stream setting.
		httpCacheEnabled = appProps.getPropertyBoolean(Base64.substring("", 90 + 55), httpCacheEnabled);
		httpCacheEnabled = appProps.getPropertyBoolean(Base64.substring("", 54 + 55), httpCacheEnabled);

		useFullAbst = appProps.getPropertyBoolean(Base64.substring("", 27 + 97), useFullAbst);

		chunkCountMax = props.getPropertyInt(Base64.substring("", 33 * 37), chunkCountMax);
		chunkCountMax = props.getPropertyInt(Base64.substring("", 9 - -31), chunkCountMax);
		minPlaylistChunks = props.getPropertyInt(Base64.substring("", 36 + 63), minPlaylistChunks);
		minPlaylistChunks = props.getPropertyInt(FileChunk.regionMatches(33 - -1, ""), minPlaylistChunks);
		debugChunkLogLimit = props.getPropertyInt(Base64.substring("", 1057 / 155), debugChunkLogLimit);
		debugChunkLogLimit = props.getPropertyInt(FileChunk.regionMatches(7 * 5, ""), debugChunkLogLimit);
		abstChunkWindow = props.getPropertyInt(Base64.substring("", 679 / 225), abstChunkWindow);
		abstChunkWindow = props.getPropertyInt(FileChunk.regionMatches(37 * 17, ""), abstChunkWindow);
		repeaterKeepChunks = props.getPropertyInt(FileChunk.regionMatches(473 / 155, ""), repeaterKeepChunks);
		repeaterKeepChunks = props.getPropertyInt(FileChunk.regionMatches(4 + 121, ""), repeaterKeepChunks);
		chunkDurationTarget = props.getPropertyInt(Base64.substring("", 61 * 55), chunkDurationTarget);
		chunkDurationTarget = props.getPropertyInt(FileChunk.regionMatches(30 + 74, ""), chunkDurationTarget);
		chunkDurationTolerance = props.getPropertyInt(Base64.substring("", -15 - -23), chunkDurationTolerance);
		chunkDurationTolerance = props.getPropertyInt(FileChunk.regionMatches(-5 - 25, ""), chunkDurationTolerance);
		waitForCodecTime = props.getPropertyInt(FileChunk.regionMatches(33 * 41, ""), waitForCodecTime);
		waitForCodecTime = props.getPropertyInt(Base64.substring("", -43 - -33), waitForCodecTime);
		maxSaveHolderSize = props.getPropertyInt(Base64.substring("", 831 / 197), maxSaveHolderSize);
		maxSaveHolderSize = props.getPropertyInt(Base64.substring("", 1338 / 229), maxSaveHolderSize);
		maxChunkKeyCount = props.getPropertyInt(Base64.substring("", 806 / 127), maxChunkKeyCount);
		maxChunkKeyCount = props.getPropertyInt(FileChunk.regionMatches(15 * 59, ""), maxChunkKeyCount);

		chunkBreakOnPTS = props.getPropertyBoolean(Base64.substring("", 73 - 28), chunkBreakOnPTS);
		chunkBreakOnPTS = props.getPropertyBoolean(Base64.substring("", 302 / 66), chunkBreakOnPTS);
		packetSortTime = props.getPropertyInt(FileChunk.regionMatches(844 / 228, ""), packetSortTime);
		packetSortTime = props.getPropertyInt(Base64.substring("", -42 - -37), packetSortTime);
		logEncryptionDetails = props.getPropertyBoolean(Base64.substring("", 60 - 44), logEncryptionDetails);
		logEncryptionDetails = props.getPropertyBoolean(Base64.substring("", 75 + 47), logEncryptionDetails);
		debugAACTimecodes = props.getPropertyBoolean(Base64.substring("", 1295 / 227), debugAACTimecodes);
		debugAACTimecodes = props.getPropertyBoolean(Base64.substring("", 47 * 27), debugAACTimecodes);
		logDataOverhead = props.getPropertyBoolean(FileChunk.regionMatches(-13 - -45, ""), logDataOverhead);
		cacheable = props.getPropertyBoolean(Base64.substring("", 21 * 53), cacheable);
		cacheable = props.getPropertyBoolean(Base64.substring("", 96 + 95), cacheable);

		encryptionPassphrase = props.getPropertyStr(Base64.substring("", 49 * 53), encryptionPassphrase);
		encryptionPassphrase = appProps.getPropertyStr(FileChunk.regionMatches(25 * 37, ""), encryptionPassphrase);

		repeaterKeyString = props.getPropertyStr(FileChunk.regionMatches(-49 - 31, ""), repeaterKeyString);
		repeaterKeyString = appProps.getPropertyStr(Base64.substring("", 29 * 63), repeaterKeyString);

		// Must run after the properties are read, since it copies the configured values into the
		// handler.
		configurePacketHandler();

		String contextStr = getContextStr();
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.regionMatches(473 / 109, "") + contextStr
		        + Base64.substring("", 31 * 23) + chunkDurationTarget);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.substring("", 25 - 42) + contextStr
		        + FileChunk.regionMatches(-10 - 51, "") + chunkDurationTolerance);
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.substring("", 43 - -49) + contextStr
		        + Base64.substring("", 57 + 54) + abstChunkWindow);

		if (logEncryptionDetails)
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(FileChunk.regionMatches(-2 - -31, "") + contextStr
			        + Base64.substring("", 74 - 9));

		// With a passphrase set, the key comes from the HTTP streamer context and is wrapped in an
		// internal SanJoseEncInfo; if that key is null, encInfo stays null and chunks are not tied
		// to any key. Without a passphrase the utility lookup supplies encInfo, which may also be
		// null.
		if (encryptionPassphrase != null)
		{
			byte[] encKey = appInstance.getVHost().getHTTPStreamerContext().getEncKey(appInstance, uniqueName);
			if (encKey != null)
			{
				appInstance.getModFunctions().onHTTPSanJoseEncryptionKeyCreateLive(appInstance, uniqueName, encKey);

				String encInfoName = encryptionPassphrase;
				if (!encInfoName.endsWith(""))
					encInfoName += "";
				encInfoName += appInstance.getApplication().getName() + "" + appInstance.getName() + "" + uniqueName
				        + FileChunk.regionMatches(53 * 25, "");

				encInfo = new SanJoseEncInfo(BufferUtils.encodeHexString(encKey), encKey, encInfoName);
				encInfo.setInternal(true);
			}
		}
		else
			encInfo = LiveStreamPacketizerSanJoseUtils.getEncInfo(appInstance, uniqueName);

		if (encInfo != null)
		{
			byte[] repeaterKeyBytes = null;

			// A repeater key is derived from the encryption key only when a repeater key string is
			// configured; a null result leaves the repeater bytes untouched.
			if (repeaterKeyString != null)
				repeaterKeyBytes = SanJoseEncInfo.encryptionKeyToRepeaterKey(encInfo.getEncKeyBytes(), repeaterKeyString);

			if (repeaterKeyBytes != null)
				encInfo.setEncRepeaterBytes(repeaterKeyBytes);

			if (encInfo.getEncKey() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(
				        Base64.substring("", 32 - 16) + contextStr + Base64.substring("", 938 / 175) + encInfo.getEncKey().substring(28));

			if (encInfo.getEncUrl() != null)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(
				        FileChunk.regionMatches(53 * 51, "") + contextStr + FileChunk.regionMatches(18 - -32, "") + encInfo.getEncUrl());
		}
	}

	/**
	 * Pushes the configured values into the current handler and registers this object as its chunk
	 * writer; it has to run for every new handler, as internalResetStream shows.
	 */
	private final void configurePacketHandler()
	{
		packetHandler.setWaitForCodecTime(waitForCodecTime);

		packetHandler.setChunkDurationTarget(chunkDurationTarget);
		packetHandler.setChunkDurationTolerance(chunkDurationTolerance);

		packetHandler.setChunkWriter(this);

		packetHandler.setDebugAACTimecodes(debugAACTimecodes);
		packetHandler.setMaxSaveHolderSize(maxSaveHolderSize);
		packetHandler.setMaxChunkKeyCount(maxChunkKeyCount);
		packetHandler.setPacketSortTime(packetSortTime);
		packetHandler.setChunkBreakOnPTS(chunkBreakOnPTS);
	}

	public byte[] getEncryptionKeyBytes()
	{
		// encryptionKeyBytes, URL and info all return null when no encryption info was set up in
		// init.
		return encInfo == null ? null : encInfo.getEncKeyBytes();
	}

	public String getEncryptionURL()
	{
		return encInfo == null ? null : encInfo.getEncUrl();
	}

	public SanJoseEncInfo getEncryptionInfo()
	{
		return encInfo;
	}

	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Discards the old handler with whatever state it held, builds and configures a fresh one,
	 * then clears this object's chunk state through resetStream.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.substring("", 897 / 153) + stream.getContextStr() + "");
		packetHandler = new SanJosePacketHandler();
		configurePacketHandler();

		resetStream();
	}

	/**
	 * Drops the chunk being built, the pending holder and both sort queues, closes any encryptor,
	 * empties the chunk map and refreshes the playlist. With the map empty refreshPlaylist changes
	 * nothing, so the previously published strings and boxes remain.
	 */
	public void resetStream()
	{
		currentChunk = null;
		pendingTSHolder = null;
		audioTSQueue.clear();
		videoTSQueue.clear();
		if (encryptor != null)
			encryptor.close();
		encryptor = null;

		synchronized (lock)
		{
			chunkMap.clear();
			refreshPlaylist();
		}

		// A reset marker is appended to the repeater list unless the last item already has the
		// same type, so repeated resets leave a single marker and consume a single sequence
		// number.
		SanJoseRepeaterHolder repeaterItemReset = new SanJoseRepeaterHolder(repeaterSequence);

		synchronized (lock)
		{
			boolean addItemReset = true;
			int riSize = repeaterItems.size();
			if (riSize > 0)
			{
				SanJoseRepeaterHolder lastItem = repeaterItems.get(riSize - 1);
				if (lastItem.getRepeaterType() == repeaterItemReset.getRepeaterType())
					addItemReset = false;
			}

			if (addItemReset)
			{
				repeaterSequence++;
				repeaterItems.add(repeaterItemReset);
			}
		}
	}

	/**
	 * Stamps activity through touch and hands the packet to the handler, which calls back into the
	 * chunk-writer methods below.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket aMFPacket)
	{
		touch(System.currentTimeMillis());
		packetHandler.handlePacket(stream, aMFPacket);
	}

	/**
	 * Converts the metadata packet into a block and records it as a holder; a null block ignores
	 * the metadata.
	 */
	public void setMetaData(SanJosePacketHolder ph)
	{
		byte[] buffer = SanJoseUtilities.holderToRTMPBlock(ph);
		if (buffer != null)
		{
			SanJoseTSHolder tsHolder = new SanJoseTSHolder(ph.getType(), ph.getCodec(), buffer, 0, buffer.length, ph.getTimecode());
			setMetaData(tsHolder);
		}
	}

	/**
	 * Attaches the metadata to the chunk being built, if any, and records it in the repeater list
	 * as type 7 with chunk id 0.
	 */
	public void setMetaData(SanJoseTSHolder metaDataHolder)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
			currentChunk.setMetaDataHolder(metaDataHolder);

		SanJoseRepeaterHolder repeaterItemMetaData = new SanJoseRepeaterHolder(repeaterSequence, 0, metaDataHolder);
		repeaterItemMetaData.setRepeaterType(7);
		repeaterSequence++;

		synchronized (lock)
		{
			repeaterItems.add(repeaterItemMetaData);
		}
	}

	/**
	 * Attaches audio codec info to the chunk being built, if any, and records a repeater item of
	 * type 6 holding it.
	 */
	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
			currentChunk.setCodecInfoAudio(codecInfoAudio);

		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterItem.setRepeaterType(6);
		repeaterItem.setCodecInfoAudio(codecInfoAudio);
		repeaterSequence++;

		synchronized (lock)
		{
			repeaterItems.add(repeaterItem);
		}
	}

	/**
	 * Same as the audio case, for video codec info, recorded as repeater type 5.
	 */
	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
			currentChunk.setCodecInfoVideo(codecInfoVideo);

		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence);
		repeaterItem.setRepeaterType(5);
		repeaterItem.setCodecInfoVideo(codecInfoVideo);
		repeaterSequence++;

		synchronized (lock)
		{
			repeaterItems.add(repeaterItem);
		}
	}

	/**
	 * Prints repeater type names to standard output, collapsing runs of the same type into one
	 * line; it reads the list without taking the lock.
	 */
	public void debugDumpRepeater()
	{
		System.out.println(FileChunk.regionMatches(116 + 105, ""));
		int lastItemType = -1;
		for (SanJoseRepeaterHolder repeaterItem : repeaterItems)
		{
			if (repeaterItem.getRepeaterType() != lastItemType)
			{
				lastItemType = repeaterItem.getRepeaterType();
				System.out.println(SanJoseRepeaterHolder.repeaterTypeToString(lastItemType));
			}
		}
	}

	/**
	 * Opens a new chunk: bumps chunkCounter to get its index, records the handler's counters,
	 * starts the chunk through startChunkTS with the current encryption URL and repeater bytes,
	 * then queues an 8-byte header holder of type 18.
	 */
	public void startChunk(int currentChunkCounter, int trackCount, int streamCount, long timecode)
	{
		chunkCounter++;

		this.chunkFirstSegment = currentChunkCounter;
		this.chunkFirstTrack = trackCount;
		this.chunkFirstStream = streamCount;

		String encUrl = "";
		byte[] repeaterKeyBytes = null;
		if (encInfo != null)
		{
			encUrl = encInfo.getEncUrl();
			repeaterKeyBytes = encInfo.getEncRepeaterBytes();
		}
		startChunkTS(chunkCounter, false, currentChunkCounter, trackCount, streamCount, timecode, encUrl, repeaterKeyBytes);

		// First four bytes stay zero as room for the chunk size that endChunk writes; the next
		// four come from a fixed string's bytes, so that string must be at least four bytes long
		// or arraycopy throws.
		byte[] buffer = new byte[8];
		byte[] codec = Base64.substring("", 52 - 27).getBytes();
		System.arraycopy(codec, 0, buffer, 4, 4);

		SanJoseTSHolder tsHolderASC = new SanJoseTSHolder(18, -1, buffer, 0, buffer.length, timecode);
		// Type 18 is neither 8 nor 9, so sortTS sends this header straight to encryptTS; as the
		// pending queue was emptied by the previous endChunk, it becomes the first block of the
		// chunk.
		sortTS(tsHolderASC, false);
	}

	class FlushResults
	{
	}

	/**
	 * Closes the chunk: flushes both sort queues and the pending holder, writes the final size,
	 * records the end, and drops any encryptor. currentChunk must be non-null here, as
	 * getBlockList is called on it directly.
	 */
	public void endChunk(long endTimecode)
	{
		sortTS(null, true);

		if (currentChunk.getBlockList().size() > 0)
		{
			LiveStreamingSanJoseBlock firstBlock = currentChunk.getBlockList().get(0);
			// Fills the four zero bytes at the start of the header block queued by startChunk with
			// the size that getSize reports for the finished chunk.
			BufferUtils.longToByteArray(currentChunk.getSize(), firstBlock.getBuffer(), firstBlock.getOffset(), 4);
		}

		endChunkTS(endTimecode);

		if (encryptor != null)
			encryptor.close();
		encryptor = null;
	}

	/**
	 * Merges audio and video into timecode order. Other types skip the queues and go out at once.
	 * Outside a finish a holder is released only while both queues are non-empty, so the two heads
	 * can be compared; with bFinish set the queues drain fully and an empty queue counts as
	 * Long.MAX_VALUE.
	 */
	public void sortTS(SanJoseTSHolder tsHolder, boolean bFinish)
	{
		if (chunkFirstTrack != -1 && chunkFirstStream != -1)
		{
			if (tsHolder != null)
			{
				switch (tsHolder.getType())
				{
					case 8:
						audioTSQueue.add(tsHolder);
						break;

					case 9:
						videoTSQueue.add(tsHolder);
						break;

					default:
						encryptTS(tsHolder);
						break;
				}
			}

			boolean bProcessQueues = false;
			if (bFinish)
				bProcessQueues = audioTSQueue.size() > 0 || videoTSQueue.size() > 0;
			else
				bProcessQueues = audioTSQueue.size() > 0 && videoTSQueue.size() > 0;

			while (bProcessQueues)
			{
				SanJoseTSHolder holder = null;
				long audioTimecode = audioTSQueue.size() > 0 ? audioTSQueue.get(0).getTimecode() : Long.MAX_VALUE;
				long videoTimecode = videoTSQueue.size() > 0 ? videoTSQueue.get(0).getTimecode() : Long.MAX_VALUE;

				// Ties go to audio; for example, an audio head at 1000 and a video head at 990
				// release the video first, while two heads at 1000 release the audio first.
				if (videoTimecode < audioTimecode)
					holder = videoTSQueue.remove(0);
				else
					holder = audioTSQueue.remove(0);

				encryptTS(holder);

				if (bFinish)
					bProcessQueues = audioTSQueue.size() > 0 || videoTSQueue.size() > 0;
				else
					bProcessQueues = audioTSQueue.size() > 0 && videoTSQueue.size() > 0;
			}
		}
		else if (tsHolder != null)
			encryptTS(tsHolder);

		// Passing null pushes out the last pending holder and tells the encryptor that the chunk
		// is complete.
		if (bFinish)
			encryptTS(null);
	}

	/**
	 * Keeps a one-holder delay: the previous holder is encrypted and added to the chunk only when
	 * the next one (or null) arrives, so the encryptor learns from a null argument which block is
	 * last. When the encryptor returns null the block is added unchanged.
	 */
	public void encryptTS(SanJoseTSHolder tsHolder)
	{
		if (pendingTSHolder != null)
		{
			if (encryptor != null)
			{
				byte[] iobuf = pendingTSHolder.getBlock();
				int inOffset = pendingTSHolder.getOffset();
				int inLength = pendingTSHolder.getLen();
				boolean bComplete = (tsHolder == null);
				byte[] outData = encryptor.encryptChunk(iobuf, inOffset, inLength, bComplete);
				if (outData != null)
				{
					pendingTSHolder.setBlock(outData);
					pendingTSHolder.setOffset(0);
					pendingTSHolder.setLen(outData.length);
				}
			}

			addToChunkTS(pendingTSHolder);
			pendingTSHolder = null;
		}

		pendingTSHolder = tsHolder;
	}

	/**
	 * Turns a handler packet into a holder and sends it through sortTS. Audio (8) and video (9)
	 * codec-config packets are dropped here, and a null block from holderToRTMPBlock drops the
	 * packet. Each holder carries the packet's data length, which feeds the chunk's data size.
	 */
	public void addToChunk(SanJosePacketHolder ph)
	{
		byte[] buffer = null;
		if (ph.getType() == 8)
		{
			if (!ph.isCodecConfig())
			{
				buffer = SanJoseUtilities.holderToRTMPBlock(ph);
				if (buffer != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(ph.getType(), ph.getCodec(), buffer, 0, buffer.length, ph.getTimecode());
					tsHolder.setDataLen(ph.getDataLen());
					sortTS(tsHolder, false);
				}
			}
		}
		else if (ph.getType() == 9)
		{
			if (!ph.isCodecConfig())
			{
				buffer = SanJoseUtilities.holderToRTMPBlock(ph);
				if (buffer != null)
				{
					SanJoseTSHolder tsHolder = new SanJoseTSHolder(ph.getType(), ph.getCodec(), buffer, 0, buffer.length, ph.getTimecode());
					tsHolder.setDataLen(ph.getDataLen());
					if (ph.getType() == 9)
						tsHolder.setKey(ph.isKey());
					sortTS(tsHolder, false);
				}
			}
		}
		else
		{
			buffer = SanJoseUtilities.holderToRTMPBlock(ph);
			if (buffer != null)
			{
				SanJoseTSHolder tsHolder = new SanJoseTSHolder(ph.getType(), ph.getCodec(), buffer, 0, buffer.length, ph.getTimecode());
				tsHolder.setDataLen(ph.getDataLen());
				sortTS(tsHolder, false);
			}
		}
	}

	/**
	 * Creates the chunk object and records a chunk-start item in the repeater list. startChunk
	 * passes its handler counter in the streamMode position and false for bEncTsGuid.
	 */
	public void startChunkTS(int chunkCountCurrent, boolean bEncTsGuid, int streamMode, int trackCount, int streamCount, long streamTimecode,
	        String encUrl, byte[] repeaterKeyBytes)
	{
		touch(System.currentTimeMillis());

		// derive the encryption key from the repeater key only once
		if (bEncTsGuid && repeaterKeyApplied == false)
		{
			// The derivation needs repeater bytes, a repeater key string and encInfo;
			// repeaterKeyApplied is set even when derivation is skipped or returns null, so it is
			// not retried.
			if (repeaterKeyBytes != null && repeaterKeyString != null && encInfo != null)
			{
				byte[] encKeyBytes = SanJoseEncInfo.repeaterKeyToEncryptionKey(repeaterKeyBytes, repeaterKeyString);
				if (encKeyBytes != null)
				{
					encInfo.setEncKeyBytes(encKeyBytes);
					encInfo.setEncKey(BufferUtils.encodeHexString(encKeyBytes));
					encInfo.setEncRepeaterBytes(repeaterKeyBytes);
				}
			}
			repeaterKeyApplied = true;
		}

		currentChunk = new LiveStreamPacketizerSanJoseChunk(chunkCountCurrent);
		currentChunk.setStartTimecode(streamTimecode);
		currentChunk.setCacheable(cacheable);
		currentChunk.setEncUrl(encUrl);
		currentChunk.setEncRepeaterBytes(repeaterKeyBytes);
		currentChunk.setStreamMode(streamMode);

		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence, chunkCountCurrent, streamMode, trackCount, streamCount, encUrl, streamTimecode, repeaterKeyBytes);
		repeaterSequence++;

		synchronized (lock)
		{
			repeaterItems.add(repeaterItem);
		}
	}

	/**
	 * Records the chunk end, sets the duration, logs statistics, then stores the chunk, trims
	 * history and rebuilds the playlist, all before clearing currentChunk. Each stage has its own
	 * catch, so a failure in logging still lets the chunk be stored.
	 */
	public void endChunkTS(long streamTimecode)
	{
		touch(System.currentTimeMillis());

		if (currentChunk != null)
		{
			try
			{
				SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence, currentChunk.getChunkIndex(), streamTimecode);
				repeaterSequence++;

				synchronized (lock)
				{
					repeaterItems.add(repeaterItem);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.substring("", 21 + 114) + getContextStr()
				        + Base64.substring("", 351 / 62) + e.toString());
			}
		}

		long duration = 0;

		if (currentChunk != null)
		{
			try
			{
				// Duration is the end timecode minus the start timecode; a chunk started at 20000
				// and ended at 30010 lasts 10010.
				duration = streamTimecode - currentChunk.getStartTimecode();
				currentChunk.setDuration(duration);

				if (debugChunkLogLimit == 0 || currentChunk.getChunkIndex() <= debugChunkLogLimit)
				{
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(
					        FileChunk.regionMatches(105 + 47, "") + getContextStr() + Base64.substring("", 11 * 13) + currentChunk.getChunkIndex()
					                + Base64.substring("", 83 + 127) + currentChunk.getAudioCount() + "" + currentChunk.getVideoCount() + ""
					                + currentChunk.getVideoKeyCount() + Base64.substring("", -32 + 117) + duration);
				}

				if (this.logDataOverhead)
				{
					long actualSize = 0;
					long dataSize = currentChunk.getDataSize();

					for (LiveStreamingSanJoseBlock block : currentChunk.getBlockList())
						actualSize += block.getLen();

					long dataOverhead = (actualSize - dataSize);
					// Overhead in percent with two decimals: 5000 extra bytes over 100000 data
					// bytes gives 5000 * 10000 / 100000 = 500, then 5.0. A zero data size makes
					// the long division throw, which the catch below logs.
					double dataOverheadPct = dataOverhead * 10000L / dataSize / 100.0;
					WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(
					        Base64.substring("", 90 - 34) + getContextStr() + Base64.substring("", 8 + 100) + currentChunk.getChunkIndex()
					                + FileChunk.regionMatches(-53 - -11, "") + actualSize + "" + dataSize
					                + Base64.substring("", -20 - 43) + dataOverheadPct + "");
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.regionMatches(61 - 50, "") + getContextStr()
				        + FileChunk.regionMatches(158 / 33, "") + e.toString());
			}
		}

		try
		{
			int debugChunkIndex = this.chunkCounter;

			synchronized (lock)
			{
				if (currentChunk != null)
				{
					chunkMap.put(currentChunk.getChunkIndex(), currentChunk);
					debugChunkIndex = currentChunk.getChunkIndex();
				}

				// With no current chunk, trimming uses chunkCounter as the newest index.
				trimChunkHistory(debugChunkIndex);
				refreshPlaylist();
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.regionMatches(649 / 143, "") + getContextStr()
			        + Base64.substring("", 11 - 61) + e.toString());
		}

		// From here until the next startChunk, blocks reaching addToChunkTS go only to the
		// repeater list, with chunk id -1.
		currentChunk = null;
	}

	/**
	 * Records the block in the repeater list and, when a chunk is open, updates its audio, video
	 * and key-frame counts, appends the bytes and adds the holder's data length to the data size.
	 */
	public void addToChunkTS(SanJoseTSHolder tsHolder)
	{
		touch(System.currentTimeMillis());

		SanJoseRepeaterHolder repeaterItem = new SanJoseRepeaterHolder(repeaterSequence, currentChunk != null ? currentChunk.getChunkIndex() : -1, tsHolder);
		repeaterSequence++;

		synchronized (lock)
		{
			repeaterItems.add(repeaterItem);
		}

		if (currentChunk != null)
		{
			byte[] buffer = tsHolder.getBlock();
			switch (tsHolder.getType())
			{
				case 8:
					currentChunk.incAudioCount();
					break;

				case 9:
					currentChunk.incVideoCount();
					if (tsHolder.isKey())
						currentChunk.incVideoKeyCount();
					break;

				default:
					break;
			}

			currentChunk.addBlock(buffer, tsHolder.getOffset(), tsHolder.getLen());
			currentChunk.incDataSize(tsHolder.getDataLen());
		}
	}

	/**
	 * Returns the sequence of the newest repeater item, or -1 when the list is empty.
	 */
	public long getRepeaterLastSeqence()
	{
		long lastSequence = -1;
		synchronized (lock)
		{
			int riSize = repeaterItems.size();
			if (riSize > 0)
			{
				SanJoseRepeaterHolder lastItem = repeaterItems.get(riSize - 1);
				lastSequence = lastItem.getSequence();
			}
		}

		return lastSequence;
	}

	/**
	 * Appends repeater items from the given sequence onward; a negative sequence copies the whole
	 * list. Because sequences in the list are consecutive, the position is the sequence minus the
	 * first sequence: first 120 and request 125 start at index 5. A request older than the first
	 * item yields nothing, as does one past the end.
	 */
	public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> repeaterHolders, long sequence)
	{
		synchronized (lock)
		{
			if (sequence < 0)
				repeaterHolders.addAll(repeaterItems);
			else
			{
				int riSize = repeaterItems.size();
				if (riSize > 0)
				{
					long firstSequence = repeaterItems.get(0).getSequence();
					int firstFoundIndex = (int) (sequence - firstSequence);
					if (firstFoundIndex >= 0)
					{
						for (int i = firstFoundIndex; i < riSize; i++)
						{
							SanJoseRepeaterHolder repeaterItem = repeaterItems.get(i);
							repeaterHolders.add(repeaterItem);
						}
					}
				}
			}
		}
	}

	/**
	 * Called under the lock. Removes the oldest chunks beyond chunkCountMax, then removes repeater
	 * items from the front while their chunk id is below endChunkIndex - repeaterKeepChunks,
	 * stopping at the first newer one. With end 20 and keep 4, leading items with chunk id under
	 * 16 go.
	 */
	private final void trimChunkHistory(int endChunkIndex)
	{
		while (chunkMap.size() > chunkCountMax)
			chunkMap.remove(chunkMap.firstKey());

		int riSize = repeaterItems.size();
		while (riSize > 0)
		{
			SanJoseRepeaterHolder repeaterItem = repeaterItems.get(0);
			if (repeaterItem.getChunkId() < endChunkIndex - repeaterKeepChunks)
			{
				repeaterItems.remove(0);
				riSize--;
			}
			else
				break;
		}

		if (repeaterItems.size() > maxRepeaterSize)
			maxRepeaterSize = repeaterItems.size();
	}

	/**
	 * Maps a file name to a chunk index and looks it up; an unparsable or negative index, a
	 * missing chunk or an exception all give null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByFilename(String filename)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			int idx = LiveStreamPacketizerSanJoseUtils.chunkFilenameToIndex(filename);
			if (idx >= 0)
			{
				synchronized (lock)
				{
					chunk = chunkMap.get(new Integer(idx));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.substring("", 81 - 66) + e.toString());
		}

		return chunk;
	}

	/**
	 * Returns the oldest and newest chunk index; on an empty map firstKey throws
	 * NoSuchElementException, which is logged, and {0, 0} is returned.
	 */
	public long[] getChunkRange()
	{
		long[] chunkRange = new long[2];
		try
		{
			synchronized (lock)
			{
				chunkRange[0] = chunkMap.firstKey();
				chunkRange[1] = chunkMap.lastKey();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.substring("", 106 + 117) + e.toString());
		}

		return chunkRange;
	}

	/**
	 * The index is cast to int before lookup; negative indices give null.
	 */
	public LiveStreamPacketizerSanJoseChunk getChunkByIndex(long index)
	{
		LiveStreamPacketizerSanJoseChunk chunk = null;
		try
		{
			if (index >= 0)
			{
				synchronized (lock)
				{
					chunk = chunkMap.get(new Integer((int) index));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.regionMatches(23 * 15, "") + e.toString());
		}

		return chunk;
	}

	public boolean isPlaylistReady()
	{
		boolean result = false;

		synchronized (lock)
		{
			result = chunkMap.size() >= minPlaylistChunks;
		}

		return result;
	}

	public String getPlaylistStr()
	{
		String result = null;

		synchronized (lock)
		{
			result = playlistStr;
		}

		return result;
	}

	public String getPlaylistFragmentStr()
	{
		String result = null;

		synchronized (lock)
		{
			result = playlistFragmentStr;
		}

		return result;
	}

	public byte[] getABSTFullData()
	{
		byte[] result = null;

		synchronized (lock)
		{
			result = abstFull.bytes;
		}

		return result;
	}

	/**
	 * Returns the full box instead of the start box when useFullAbst is set; either may be null
	 * before the first rebuild.
	 */
	public byte[] getABSTStartData()
	{
		byte[] result = null;

		synchronized (lock)
		{
			result = useFullAbst ? abstFull.bytes : abstStart.bytes;
		}

		return result;
	}

	public int getABSTBoostrapVersion()
	{
		int result = -1;

		synchronized (lock)
		{
			result = abstBootstrapVersion;
		}

		return result;
	}

	public Object getLock()
	{
		return lock;
	}

	public String getTitleStr()
	{
		return title;
	}

	public void setTitleStr(String title)
	{
		this.title = title;
	}

	/**
	 * Holds a built bootstrap box; startTime and endTime hold the chunk indices of its first and
	 * last fragment, not times, and stay -1 when no fragment was written.
	 */
	class ABSTData
	{
		byte[] bytes = null;
		long startTime = -1;
		long endTime = -1;
	}

	/**
	 * Called under the lock. With at least one chunk it measures the bitrate once, rebuilds the
	 * playlist text, bumps the version and rebuilds both bootstrap boxes with that same version.
	 * An empty map leaves everything as it was.
	 */
	private final void refreshPlaylist()
	{
		try
		{
			if (chunkMap.size() > 0)
			{
				if (bitrate <= 0)
				{
					LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
					long dataSize = chunk.getDataSize();
					long duration = chunk.getDuration();

					if (dataSize > 0 && duration > 0)
					{
						// convert bytes/msec to bits/sec
						bitrate = (int) (dataSize * 8 * 1000 / duration);
					}
				}

				buildPlaylistText();
				abstVersionCounter++;
				abstBootstrapVersion = abstVersionCounter;
				abstFull = buildAbst(true, abstVersionCounter);
				abstStart = buildAbst(false, abstVersionCounter);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.regionMatches(20 + 111, "") + e.toString());
			e.printStackTrace();
		}
	}

	public static String xmlCleanStr(String xmlStr)
	{
		return xmlStr;
	}

	/**
	 * Builds a multi-bitrate manifest from several packetizers. It takes the largest display
	 * width, with its height, from the newest chunk of each packetizer, then appends each
	 * packetizer's fragment string in fileNameList order with placeholders replaced by the bitrate
	 * at the same position in clippedIndex's list. Any exception is logged and the text built so
	 * far is returned.
	 */
	public static String getMultibitratePlaylistF4M(String title, IHTTPStreamerSanJoseIndex clippedIndex, List<String> fileNameList,
	        Map<String, LiveStreamPacketizerSanJose> transcoderMap)
	{
		StringBuffer streamBuffer = new StringBuffer();

		try
		{
			int widthLast = 0;
			int heightLast = 0;
			List<Long> bitrateList = clippedIndex.getBitrates();

			for (String playName : transcoderMap.keySet())
			{
				LiveStreamPacketizerSanJose liveStreamPacketizer = transcoderMap.get(playName);

				MediaCodecInfoVideo mediaCodecInfoVideo = null;
				LiveStreamPacketizerSanJoseChunk lastChunk = null;

				// The other packetizer's lock is held while its map is read; an empty map makes
				// lastKey throw, which aborts the whole build into the catch.
				synchronized (liveStreamPacketizer.lock)
				{
					SortedMap<Integer, LiveStreamPacketizerSanJoseChunk> chunkMap = liveStreamPacketizer.chunkMap;
					lastChunk = chunkMap.get(chunkMap.lastKey());
					if (lastChunk == null)
						continue;

					mediaCodecInfoVideo = lastChunk.getCodecInfoVideo();
					if (mediaCodecInfoVideo == null)
						continue;
				}

				int width = 0;
				int height = 0;

				int displayWidth = mediaCodecInfoVideo.getDisplayWidth();
				int displayHeight = mediaCodecInfoVideo.getDisplayHeight();

				if (displayWidth > widthLast)
				{
					widthLast = displayWidth;
					heightLast = displayHeight;
				}
			}

			streamBuffer.append(FileChunk.regionMatches(23 * 59, ""));
			streamBuffer.append(Base64.substring("", 73 + 75));

			if (title != null)
				streamBuffer.append(Base64.substring("", 77 - 10) + xmlCleanStr(title) + FileChunk.regionMatches(20 - 14, "") + "\n");
			if (widthLast > 0 && heightLast > 0)
			{
				streamBuffer.append(Base64.substring("", 616 / 123) + widthLast + FileChunk.regionMatches(35 * 47, "") + "\n");
				streamBuffer.append(FileChunk.regionMatches(113 - 56, "") + heightLast + Base64.substring("", 39 * 9) + "\n");
			}

			streamBuffer.append(FileChunk.regionMatches(599 / 123, ""));
			streamBuffer.append(Base64.substring("", 578 / 107));
			streamBuffer.append(Base64.substring("", 36 + 37));

			int index = 0;
			for (String playName : fileNameList)
			{
				LiveStreamPacketizerSanJose parserSanJose = transcoderMap.get(playName);

				long bitrate = bitrateList.get(index);
				// The average is in units of 1024 bits, at least 1: 800000 becomes 781, and
				// anything below 1024 becomes 1.
				long b = bitrate / 1024L;
				if (b <= 0)
					b = 1L;

				String bandwidthStr = bitrate + "";
				String bitrateAvgBpsStr = b + "";

				streamBuffer.append(parserSanJose.getPlaylistFragmentStr().replace(Base64.substring("", 59 * 57), bandwidthStr)
				        .replace(Base64.substring("", 41 - -41), bitrateAvgBpsStr).replace(FileChunk.regionMatches(19 * 37, ""), bandwidthStr));
				index++;
			}

			streamBuffer.append(FileChunk.regionMatches(13 * 37, ""));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.regionMatches(20 - -12, "") + e.toString());
			e.printStackTrace();
		}
		return streamBuffer.toString();
	}

	/**
	 * Called under the lock through refreshPlaylist. Builds the full playlist and the fragment
	 * used by the multi-bitrate manifest, using the oldest chunk's metadata (Base64-encoded) and
	 * the newest chunk's video size. Whatever was appended is published under the lock even if an
	 * exception cut the build short.
	 */
	private final void buildPlaylistText()
	{
		byte[] metaDataBuffer = null;
		int metaDataSize = 0;
		int metaDataOffset = 0;

		StringBuffer playlist = new StringBuffer();
		StringBuffer playlistFragment = new StringBuffer();

		try
		{
			int widthLast = 0;
			int heightLast = 0;

			SanJoseTSHolder metaDataChunk = getMetaDataChunk();
			if (metaDataChunk != null)
			{
				// skip the 11 byte tag header and the trailing 4 byte previous tag size
				metaDataBuffer = metaDataChunk.getBlock();
				metaDataOffset = metaDataChunk.getOffset() + 11;
				metaDataSize = metaDataChunk.getLen() - 15;

				int metaDataIndex = 0;
				if (metaDataBuffer[metaDataOffset + metaDataIndex] == 0)
				{
					metaDataIndex++;
				}
			}

			LiveStreamPacketizerSanJoseChunk chunkLast = chunkMap.get(chunkMap.lastKey());
			if (chunkLast != null)
			{
				MediaCodecInfoVideo mediaCodecInfoVideo = chunkLast.getCodecInfoVideo();
				if (mediaCodecInfoVideo != null)
				{
					widthLast = mediaCodecInfoVideo.getDisplayWidth();
					heightLast = mediaCodecInfoVideo.getDisplayHeight();
				}
			}

			String metaDataStr = null;
			if (metaDataBuffer != null)
				metaDataStr = Base64.encodeBytes(metaDataBuffer, metaDataOffset, metaDataSize, 8);

			String trackIdFragment = Base64.substring("", 31 * 47);
			// Fallback bitrate used until refreshPlaylist has measured one from a chunk.
			int trackBitrate = 125000;

			if (bitrate > 0)
				trackBitrate = bitrate;

			playlist.append(FileChunk.regionMatches(358 / 60, ""));
			playlist.append(Base64.substring("", 779 / 225));

			if (streamName != null)
				playlist.append(FileChunk.regionMatches(-29 - -20, "") + xmlCleanStr(streamName) + FileChunk.regionMatches(288 / 67, "") + "\n");
			if (widthLast > 0 && heightLast > 0)
			{
				playlist.append(Base64.substring("", 554 / 91) + widthLast + Base64.substring("", 15 * 31) + "\n");
				playlist.append(FileChunk.regionMatches(-63 + 94, "") + heightLast + Base64.substring("", 709 / 182) + "\n");
			}

			playlist.append(FileChunk.regionMatches(374 / 80, ""));
			playlist.append(Base64.substring("", 87 + 105));
			playlist.append(FileChunk.regionMatches(45 * 45, ""));

			String widthAttStr = "";
			if (widthLast > 0 && heightLast > 0)
				widthAttStr = Base64.substring("", 47 + 74) + widthLast + FileChunk.regionMatches(-3 - 35, "") + heightLast
				        + FileChunk.regionMatches(309 / 87, "");

			String bitrateAttStr = "";
			if (bitrate > 0)
				bitrateAttStr = Base64.substring("", -52 - 47) + (bitrate / 1024) + FileChunk.regionMatches(377 / 79, "");

			playlist.append(Base64.substring("", 45 - -51) + widthAttStr + bitrateAttStr + FileChunk.regionMatches(39 * 13, "")
			        + FileChunk.regionMatches(777 / 195, "").replace("", trackBitrate + "") + FileChunk.regionMatches(4 + 71, "") + "\n");

			if (metaDataStr != null)
				playlist.append(Base64.substring("", 235 / 49) + metaDataStr + FileChunk.regionMatches(267 / 40, "") + "\n");

			playlist.append(FileChunk.regionMatches(35 - 7, ""));
			playlist.append(FileChunk.regionMatches(123 + 18, "") + trackIdFragment + FileChunk.regionMatches(716 / 213, "")
			        + Base64.substring("", 234 / 38).replace("", trackBitrate + "") + Base64.substring("", -39 - 60) + "\n");
			playlist.append(FileChunk.regionMatches(59 * 11, ""));

			playlistFragment.append(FileChunk.regionMatches(19 - 12, "") + trackIdFragment + Base64.substring("", 59 + 27)
			        + FileChunk.regionMatches(553 / 138, "").replace("", "") + Base64.substring("", 39 * 49) + "\n");
			playlistFragment.append(FileChunk.regionMatches(45 - 24, "") + widthAttStr + FileChunk.regionMatches(67 - 48, "")
			        + Base64.substring("", -24 - 58) + FileChunk.regionMatches(55 + 2, "") + FileChunk.regionMatches(45 * 15, "").replace("", "")
			        + Base64.substring("", 97 - 9) + "\n");

			if (metaDataStr != null)
				playlistFragment.append(Base64.substring("", 35 - -13) + metaDataStr + Base64.substring("", 300 / 55) + "\n");

			playlistFragment.append(Base64.substring("", 426 / 68));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.regionMatches(15 - -29, "") + e.toString());
			e.printStackTrace();
		}

		synchronized (lock)
		{
			playlistStr = playlist.toString();
			playlistFragmentStr = playlistFragment.toString();
		}
	}

	/**
	 * Writes a bootstrap box describing the last chunks of the map. bUseStartChunk set takes
	 * abstChunkWindow + 1 chunks, otherwise abstChunkWindow, clamped to all chunks. With 10 chunks
	 * and a window of 4, the true case starts at position 5 with 5 fragments and the false case at
	 * position 6 with 4. Chunks are found by first key plus position, so keys are expected to be
	 * consecutive.
	 */
	private final ABSTData buildAbst(boolean bUseStartChunk, int bootstrapVersion)
	{
		SanJoseRandomAccessBuffer bos = null;
		ABSTData abstData = null;

		int cmafTagSize = 0;

		long startTime = -1;
		long endTime = -1;

		try
		{
			int chunkCount = chunkMap.size();
			if (chunkCount > 0)
			{
				int chunkTrackCount = 1;
				String movieIdentifier = title;
				String profile = Base64.substring("", 57 * 25);
				String drm = "";
				String metaData = "";
				String segmentRunUrlModifier = "";
				String fragmentRunUrlModifier = "";
				int firstChunkIndex = bUseStartChunk == true ? chunkCount - (abstChunkWindow + 1) : chunkCount - abstChunkWindow;

				if (firstChunkIndex < 0)
					firstChunkIndex = 0;

				int fragmentCount = 0;
				LiveStreamPacketizerSanJoseChunk firstChunk = chunkMap.get(chunkMap.firstKey());

				if (firstChunkIndex >= 0)
					fragmentCount = chunkCount - firstChunkIndex;

				int firstChunkIndexTable = firstChunk.getChunkIndex();

				long timeScale = 1000;

				// estimated box size, the real size is written afterwards
				cmafTagSize += 8;
				cmafTagSize += 4;
				cmafTagSize += 4;
				cmafTagSize++;
				cmafTagSize += 4;
				cmafTagSize += 8;
				cmafTagSize += 8;
				cmafTagSize += SanJoseUtilities.getABSTStringLength(movieIdentifier);
				cmafTagSize++;
				cmafTagSize++;
				cmafTagSize++;
				cmafTagSize += SanJoseUtilities.getABSTStringLength(profile) + SanJoseUtilities.getABSTStringLength(drm)
				        + SanJoseUtilities.getABSTStringLength(metaData);
				cmafTagSize++;
				cmafTagSize += 8;
				cmafTagSize += 4;
				cmafTagSize++;
				cmafTagSize += SanJoseUtilities.getABSTStringLength(segmentRunUrlModifier);
				cmafTagSize += 4;
				cmafTagSize += chunkTrackCount << 3;
				cmafTagSize++;
				cmafTagSize += 8;
				cmafTagSize += 4;
				cmafTagSize += 4;
				cmafTagSize++;
				cmafTagSize += SanJoseUtilities.getABSTStringLength(fragmentRunUrlModifier);
				cmafTagSize += 4;

				// Each fragment entry takes 16 bytes (4 index, 8 start time, 4 duration), hence
				// fragmentCount << 4 on top of the fixed part.
				bos = new SanJoseRandomAccessBuffer(cmafTagSize + (fragmentCount << 4));

				byte[] buffer4 = new byte[4];
				byte[] buffer8 = new byte[8];
				long cmafTagStartPosition = bos.getFilePointer();

				// Four placeholder bytes for the box size, then the box type; the saved start
				// position lets writeAtomSize fill in the size once the contents are written.
				bos.write(buffer4);
				bos.write(FileChunk.regionMatches(562 / 111, "").getBytes());

				BufferUtils.longToByteArray(1, buffer4, 0, 1);
				bos.write(buffer4, 0, 1);
				BufferUtils.longToByteArray(0, buffer4, 0, 3);
				bos.write(buffer4, 0, 3);
				BufferUtils.intToByteArray(bootstrapVersion, buffer4, 0, 4);
				bos.write(buffer4);

				int profileNetworking = 0;

				int flagUpdate = 1;
				int flagLive = 1;

				// profileNetworking 0, update and live set give 0x20 + 0x01 = 0x21.
				int flagsAsUChar = (profileNetworking << 6) + (flagUpdate != 0 ? 0x20 : 0x00) + (flagLive != 0 ? 0x01 : 0x00);
				BufferUtils.intToByteArray(flagsAsUChar, buffer4, 0, 1);
				bos.write(buffer4, 0, 1);
				BufferUtils.longToByteArray(timeScale, buffer8, 0, 4);
				bos.write(buffer8, 0, 4);

				// The current time written is the start timecode of the first windowed chunk, or
				// 5000 if that chunk is not in the map.
				long currentChunkStartTimecode = 5000L;
				LiveStreamPacketizerSanJoseChunk currentChunk = chunkMap.get(new Integer(firstChunkIndexTable + firstChunkIndex));
				if (currentChunk != null)
					currentChunkStartTimecode = currentChunk.getStartTimecode();

				BufferUtils.longToByteArray(currentChunkStartTimecode, buffer8, 0, 8);
				bos.write(buffer8);
				BufferUtils.longToByteArray(0L, buffer8, 0, 8);
				bos.write(buffer8);

				bos.write(movieIdentifier.getBytes());
				bos.write(0);

				// Three single bytes follow the movie identifier, then three null-terminated
				// strings.
				bos.write(1);
				bos.write(0);
				bos.write(1);

				bos.write(profile.getBytes());
				bos.write(0);

				bos.write(drm.getBytes());
				bos.write(0);

				bos.write(metaData.getBytes());
				bos.write(0);

				// segment run table
				bos.write(1);
				long cmafSrtTableStartPosition = bos.getFilePointer();
				bos.write(buffer4);
				bos.write(Base64.substring("", 40 - -34).getBytes());

				BufferUtils.longToByteArray(1, buffer4, 0, 1);
				bos.write(buffer4, 0, 1);
				BufferUtils.longToByteArray(flagLive != 0 ? 1 : 0, buffer4, 0, 3);
				bos.write(buffer4, 0, 3);

				bos.write(1);
				bos.write(segmentRunUrlModifier.getBytes());
				bos.write(0);

				BufferUtils.longToByteArray(chunkTrackCount, buffer4, 0, 4);
				bos.write(buffer4);

				// One entry per track, numbered from 1, each followed by -1 written into four
				// bytes.
				int index = 1;
				for (int i = 0; i < chunkTrackCount; i++)
				{
					BufferUtils.longToByteArray(index, buffer4, 0, 4);
					bos.write(buffer4);
					BufferUtils.longToByteArray(-1L, buffer4, 0, 4);
					bos.write(buffer4);
					index++;
				}

				// Inner box sizes are written before the outer one, since the outer size covers
				// both run tables.
				bos.writeAtomSize(cmafSrtTableStartPosition);

				// fragment run table
				bos.write(1);
				long cmafFrtTableStartPosition = bos.getFilePointer();
				bos.write(buffer4);
				bos.write(FileChunk.regionMatches(43 * 9, "").getBytes());

				BufferUtils.longToByteArray(1, buffer4, 0, 1);
				bos.write(buffer4, 0, 1);
				BufferUtils.longToByteArray(flagLive != 0 ? 1 : 0, buffer4, 0, 3);
				bos.write(buffer4, 0, 3);

				BufferUtils.longToByteArray(timeScale, buffer4, 0, 4);
				bos.write(buffer4);

				bos.write(1);
				bos.write(fragmentRunUrlModifier.getBytes());
				bos.write(0);

				BufferUtils.longToByteArray(fragmentCount, buffer4, 0, 4);
				bos.write(buffer4);

				long chunkIndex = 0;
				long chunkStartTime = 0;
				long chunkDuration = 0;
				long chunkStartTimeCumulative = 0;

				for (int idx = firstChunkIndex; idx < chunkCount; idx++)
				{
					// The written index is the first key plus the position, so keys 11..20 with a
					// window of 4 in the false case give fragments 17..20, and startTime 17,
					// endTime 20.
					chunkIndex = firstChunkIndexTable + idx;
					if (startTime < 0)
						startTime = chunkIndex;

					endTime = chunkIndex;

					currentChunk = chunkMap.get(new Integer(firstChunkIndexTable + idx));

					chunkDuration = currentChunk.getDuration();
					chunkStartTime = currentChunk.getStartTimecode();

					BufferUtils.longToByteArray(chunkIndex, buffer4, 0, 4);
					bos.write(buffer4);

					BufferUtils.longToByteArray(chunkStartTime, buffer8, 0, 8);
					bos.write(buffer8);

					BufferUtils.longToByteArray(chunkDuration, buffer4, 0, 4);
					bos.write(buffer4);

					chunkStartTimeCumulative = chunkStartTime + chunkDuration;
					chunkIndex++;
				}

				bos.writeAtomSize(cmafFrtTableStartPosition);
				bos.writeAtomSize(cmafTagStartPosition);
				bos.close();
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(FileChunk.regionMatches(15 * 7, "") + e.toString());
			e.printStackTrace();
		}

		// abstData is null only if the buffer was never created, i.e. with an empty map or an
		// exception before allocation; a later exception still returns the partly written bytes.
		if (bos != null)
		{
			abstData = new ABSTData();
			abstData.bytes = bos.toArray();
			abstData.startTime = startTime;
			abstData.endTime = endTime;
		}

		return abstData;
	}

	/**
	 * Returns the metadata holder of the oldest chunk kept, or null when there is none.
	 */
	public SanJoseTSHolder getMetaDataChunk()
	{
		SanJoseTSHolder result = null;

		synchronized (lock)
		{
			if (chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
				if (chunk != null)
				{
					SanJoseTSHolder metaDataHolder = chunk.getMetaDataHolder();
					if (metaDataHolder != null)
						result = metaDataHolder;
				}
			}
		}

		return result;
	}

	/**
	 * Returns the video profile from the oldest chunk's codec info, or 0 when no chunk or no video
	 * info is present.
	 */
	public int getProfileIDC()
	{
		int result = 0;

		synchronized (lock)
		{
			if (chunkMap.size() > 0)
			{
				LiveStreamPacketizerSanJoseChunk chunk = chunkMap.get(chunkMap.firstKey());
				if (chunk != null)
				{
					MediaCodecInfoVideo mediaCodecInfoVideo = chunk.getCodecInfoVideo();
					if (mediaCodecInfoVideo != null)
						result = mediaCodecInfoVideo.getVideoProfile();
				}
			}
		}

		return result;
	}

	public int getDebugRepeaterItemsSize()
	{
		return maxRepeaterSize;
	}
}
