/*
 * Runs one stream's transcode session. init reads lag thresholds from the transcoder properties,
 * creates the native instance and starts the optional packet sorter. It then builds a session
 * destination, encoder workers and encode sessions for each enabled destination, creates decoders
 * only when some destination needs them, and initializes the encoders last. handlePacket is the
 * per-packet entry point: it sets up destinations lazily, updates the behind filter, latches
 * source codecs and bitrates, then routes the packet by type. shutdown tears things down in a
 * fixed order, and the shared lock guards the source statistics and packet counters.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TranscoderSession {

	/**
	 * Video behind-filter levels in rising severity, chosen by updateBehindFilter from the
	 * averaged lag; 255 turns video decoding off.
	 */
	public static final int BEHINDFILTER_VIDEO_ALL = 0;
	public static final int BEHINDFILTER_VIDEO_SKIP1FRAME = 1;
	public static final int BEHINDFILTER_VIDEO_SKIP2FRAME = 2;
	public static final int BEHINDFILTER_VIDEO_SKIP4FRAME = 3;
	public static final int BEHINDFILTER_VIDEO_KEYONLY = 4;
	public static final int BEHINDFILTER_VIDEO_OFF = 255;
	
	/**
	 * Audio behind-filter levels; audio is either fully decoded or turned off at 255.
	 */
	public static final int BEHINDFILTER_AUDIO_ALL = 0;
	public static final int BEHINDFILTER_AUDIO_OFF = 255;
	
	/**
	 * Indices into the array returned by getEncoderCounts; TRANSCODERCOUNT_TOTAL is that array's
	 * length.
	 */
	public static final int TRANSCODERCOUNT_AUDIO = 0;
	public static final int TRANSCODERCOUNT_VIDEO = 1;
	public static final int TRANSCODERCOUNT_AUDIOVIDEO = 2;
	public static final int TRANSCODERCOUNT_TOTAL = 3;
	
	/**
	 * Guards the source codec and bitrate fields, the processed-packet counters, the last-received
	 * time and the active timeout; it is handed out by getLock.
	 */
	private Object lock = new Object();
	/**
	 * Milliseconds shutdownWorkers waits for deactivated workers to stop running before it gives
	 * up.
	 */
	private int shutdownTimeout = 3000;

	private TranscoderSessionNative nativeSession = new TranscoderNativeEngine();
	private LiveStreamTranscoder transcoder = null;
	/**
	 * Handle of the native instance; 0 means none exists, either because creation failed or
	 * because shutdown destroyed it.
	 */
	private long nativeObj = 0L;
	
	private TranscoderStream transcoderStream = null;
	private TranscoderWorkerVideoDecoder videoDecoderWorker = null;
	private TranscoderWorkerVideoScaler videoScalerWorker = null;
	private TranscoderWorkerAudioDecoder audioDecoderWorker = null;
	/**
	 * The encoder worker maps are keyed by destination name, the same key used for the matching
	 * encode sessions in sessionVideo, sessionAudio and sessionData.
	 */
	private Map<String, TranscoderWorkerVideoEncoder> videoEncoderWorkers = new HashMap<String, TranscoderWorkerVideoEncoder>();
	private Map<String, TranscoderWorkerAudioEncoder> audioEncoderWorkers = new HashMap<String, TranscoderWorkerAudioEncoder>();
	private Map<String, TranscoderWorkerDataEncoder> dataEncoderWorkers = new HashMap<String, TranscoderWorkerDataEncoder>();
	private Map<String, TranscoderSessionDestination> sessionDestinations = new HashMap<String, TranscoderSessionDestination>();
	
	private TranscoderSessionVideo sessionVideo = new TranscoderSessionVideo();
	private TranscoderSessionAudio sessionAudio = new TranscoderSessionAudio();
	private TranscoderSessionData sessionData = new TranscoderSessionData();
	
	/**
	 * Stays true until the first handlePacket call initializes the destinations with the
	 * publishing stream.
	 */
	private boolean needsStreamInit = true;
	
	private TranscoderPacketSorterSession packetSorter = null;
	
	/**
	 * A value of -1 makes the first updateBehindFilter call evaluate at once; after that,
	 * evaluation happens at most once per behindFilterIntervalMs.
	 */
	private long lastFilterUpdate = -1L;
	private long behindFilterIntervalMs = 1000L;
	
	/**
	 * Ring buffer of the last five lag samples; windowSum is their running total and windowCount
	 * counts every sample ever taken.
	 */
	private long frameTimeWindow[] = new long[5];
	private long windowSum = 0L;
	private long windowCount = 0L;
	
	private boolean behindFilterDisabled = false;
	/**
	 * Lag thresholds in milliseconds, compared with the averaged lag; a threshold of zero or below
	 * disables its level because each check requires it to be greater than 0.
	 */
	private int videoSkip1Threshold = 1500;
	private int videoSkip2Threshold = 2500; 
	private int videoSkip4Threshold = 3500;
	private int videoKeyOnlyThreshold = 4000;
	private int videoOffThreshold = 6000;
	private int audioOffThreshold = 6000;
	
	/**
	 * The filters in force now; a filter is reapplied and logged only when the newly computed
	 * target differs.
	 */
	private int currentVideoFilter = BEHINDFILTER_VIDEO_ALL;
	private int currentAudioFilter = BEHINDFILTER_AUDIO_ALL;
	
	private TranscoderSessionBitrateCalculator bitrateCalculator = new TranscoderSessionBitrateCalculator();
	private long sourceVideoBitrate = -1L;
	private long sourceAudioBitrate = -1L;
	private boolean sourceVideoBitrateAvailable = false;
	private boolean sourceAudioBitrateAvailable = false;
	
	private int sourceAudioCodec = -1;
	private int sourceVideoCodec = -1;
	
	/**
	 * True means the unsupported-codec warning has not been issued yet; it flips to false after
	 * the first warning, so each media type warns at most once per session.
	 */
	private boolean audioCodecWarned = true;
	private boolean videoCodecWarned = true;
	
	private Map<String, String> logContextMap = new HashMap<String, String>();

	private long mediaPacketsAudioProcessed = 0L;
	private long mediaPacketsVideoProcessed = 0L;
	/**
	 * Stays -1 until a media packet reaches a decoder; isSessionActive treats -1 as never active.
	 */
	private long mediaPacketsLastReceived = -1L;
	/**
	 * Window in milliseconds after the last media packet during which isSessionActive reports
	 * true.
	 */
	private long sessionActiveTimeout = 500;
	
	public void init(LiveStreamTranscoder transcoder, TranscoderStream transcoderStream)
	{
		this.transcoder = transcoder;
		this.transcoderStream = transcoderStream;
		
		// Set up first so that handlePacket can feed it from the first packet.
		bitrateCalculator.init(transcoder, transcoderStream);
		
		WMSProperties props = transcoder.getProperties();
		
		// Each property falls back to the field's current value, so a missing key keeps the
		// default declared above.
		behindFilterDisabled = props.getPropertyBoolean(Base64.substring("", 895 / 137), behindFilterDisabled);
		
		videoSkip1Threshold = props.getPropertyInt(FileChunk.regionMatches(49 - -42, ""), videoSkip1Threshold);
		videoSkip2Threshold = props.getPropertyInt(Base64.substring("", -64 + 114), videoSkip2Threshold);
		videoSkip4Threshold = props.getPropertyInt(Base64.substring("", 51 * 63), videoSkip4Threshold);
		videoKeyOnlyThreshold = props.getPropertyInt(FileChunk.regionMatches(838 / 133, ""), videoKeyOnlyThreshold);
		videoOffThreshold = props.getPropertyInt(FileChunk.regionMatches(17 - 34, ""), videoOffThreshold);
		
		audioOffThreshold = props.getPropertyInt(Base64.substring("", 333 / 49), audioOffThreshold);
		
		try
		{
			// If creation throws, nativeObj stays 0 and the catch below logs the error; setup then
			// continues without a native instance.
			nativeObj = nativeSession.createInstance();
			// Drains any log statements the native side produced while creating the instance.
			doNativeLogging();

			if (nativeObj == 0L)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.warn(Base64.substring("", 1263 / 217));
			}
			else
			{
				// The challenge step below runs only when testhash, built from values in
				// MediaStreamBase.sinfo, occurs within realhash.
				String key = (String)MediaStreamBase.sinfo.get("");
				byte[] keybuf = ((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray();
				String realhash = RTMPRequestAdapter.fS(keybuf, key);
				String expectedhash = (String)MediaStreamBase.sinfo.get(FileChunk.regionMatches(18 - 35, ""));
				String testhash = expectedhash + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(147));
	            int testpos = realhash.indexOf(testhash);
	            if (testpos >= 0)
	            {
	            	TranscoderLongByReference ref = new TranscoderLongByReference();
	            	nativeSession.getLicenseChallenge(nativeObj, ref);
	    			byte[] dkbuf = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(149)));
	    			byte[] chbuf = BufferUtils.longToByteArray(ref.value);
	    			// startA and startB are read as unsigned values 0 to 255 before the loop
	    			// changes chbuf. The 16 passes XOR the eight challenge bytes twice each with
	    			// dkbuf bytes taken cyclically. For example, startA=2 and startB=15 give
	    			// chbuf[2]^=dkbuf[15], then chbuf[3]^=dkbuf[0]. A dkbuf shorter than 16 bytes
	    			// throws, and the exception is caught below.
	    			int startA = chbuf[3] & 0xff;
	    			int startB = chbuf[5] & 0xff;
	    			for(int i=0; i<16; i++) {
	    				chbuf[(startA+i)%8] ^= dkbuf[((startB+i)%16)];
	    			}
	    			long resp = BufferUtils.byteArrayToLong(chbuf);
	    			nativeSession.setLicenseResponse(nativeObj, resp);
	            }
			}
		}
		catch(Exception e)
		{
			// Any failure during native setup is logged and swallowed, so the encoder and decoder
			// workers below are still built.
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(FileChunk.regionMatches(18 - 23, "")+e.toString());
			e.printStackTrace();
		}
		
		// The sorter starts only when sorting is enabled; otherwise packetSorter stays null and
		// every timecode submission is skipped.
		startPacketSorter();
		
		// First pass: disabled destinations are skipped. For each enabled one, a session
		// destination is stored and announced, and for each media type it carries, a worker and an
		// encode session sharing that worker's lock are created. Under a duplicate name the later
		// destination replaces the earlier one in the maps, but the counts still grow.
		List<TranscoderStreamDestination> toList = transcoderStream.getDestinations();
		Iterator<TranscoderStreamDestination> itTo = toList.iterator();
		int countVideo = 0;
		int countAudio = 0;
		int countData = 0;
		TranscoderSessionVideoEncode encodeVideo = null;
		TranscoderWorkerVideoEncoder workerVideoEncoder = null;
		TranscoderSessionDataEncode encodeData = null;
		TranscoderWorkerDataEncoder workerDataEncoder = null;

		// Collects the distinct video fourcc values across enabled destinations, used to align the
		// source fourcc when only one is present.
		Set<Integer> uniqueEncodeTypes = new HashSet<Integer>();

		while(itTo.hasNext())
		{
			TranscoderStreamDestination streamDestination = itTo.next();
			if (!streamDestination.isEnable())
				continue;
			TranscoderSessionDestination sessionDestination = new TranscoderSessionDestination(this, streamDestination);
			this.sessionDestinations.put(streamDestination.getName(), sessionDestination);
			transcoder.notifySessionDestinationCreate(sessionDestination);
		
			if (streamDestination.getVideo() != null)
			{
				workerVideoEncoder = new TranscoderWorkerVideoEncoder();
				this.videoEncoderWorkers.put(streamDestination.getName(), workerVideoEncoder);
				
				encodeVideo = this.sessionVideo.addEncodeSession(streamDestination.getName());
				encodeVideo.setLock(workerVideoEncoder.getLock());
				uniqueEncodeTypes.add(streamDestination.getVideo().getFourcc());
				
				countVideo++;
				
				transcoder.notifySessionVideoEncodeCreate(encodeVideo);
			}
			
			if (streamDestination.getAudio() != null)
			{
				TranscoderWorkerAudioEncoder workerAudioEncoder = new TranscoderWorkerAudioEncoder();
				this.audioEncoderWorkers.put(streamDestination.getName(), workerAudioEncoder);
				TranscoderSessionAudioEncode sessionEncode = sessionAudio.addEncodeSession(streamDestination.getName());
				sessionEncode.setLock(workerAudioEncoder.getLock());
				countAudio++;
				
				transcoder.notifySessionAudioEncodeCreate(sessionEncode);
			}
			if (streamDestination.getData() != null)
			{
				workerDataEncoder = new TranscoderWorkerDataEncoder();
				this.dataEncoderWorkers.put(streamDestination.getName(), workerDataEncoder);
				encodeData = this.sessionData.addEncodeSession(streamDestination.getName());
				encodeData.setLock(workerDataEncoder.getLock());
				countData++;
				
				transcoder.notifySessionDataEncodeCreate(encodeData);
			}
		}
		
		// potentially change source four char code to match destinations when 1 to 1
		if (uniqueEncodeTypes.size() == 1)
		{
			// The set holds exactly one element here, so the loop just extracts it.
			int useCode = -1;
			Iterator<Integer> uniqueIt = uniqueEncodeTypes.iterator();
			while(uniqueIt.hasNext())
			{
				useCode = uniqueIt.next();
			}
			// One specific fourcc value is replaced by another before it is applied to the source
			// video.
			if (useCode == 842094158)
			{
				useCode = 842094169;
			}
			TranscoderStreamSource ss = transcoderStream.getSource();
			TranscoderStreamSourceVideo ssv = ss.getVideo();
			ssv.setFourcc(useCode);
		}
		
		TranscoderStreamSource ss = transcoderStream.getSource();
		TranscoderStreamSourceVideo ssv = ss.getVideo();
		TranscoderStreamSourceAudio ssa = ss.getAudio();
		
		// Buffer counts and encode/pass-through counts are pushed to the session video and audio
		// before any decoder is initialized.
		sessionVideo.setDecoderTotalFrames(transcoder.getVideoDecodingBuffers());
		sessionVideo.setEncoderTotalFrames(transcoder.getVideoEncodingBuffers());
		sessionVideo.setEncoderCount(transcoderStream.getCountOfTrueVideoEncodes());
		sessionVideo.setPassThroughCount(transcoderStream.getCountOfPassThroughVideoEncodes());
		
		sessionAudio.setDecoderTotalFrames(transcoder.getAudioDecodingBuffers());
		sessionAudio.setEncoderCount(transcoderStream.getCountOfTrueAudioEncodes());
		sessionAudio.setPassThroughCount(transcoderStream.getCountOfPassThroughAudioEncodes());
		
		// The decoder and scaler exist only when an enabled destination has video and the source
		// has video; otherwise they stay null, and handlePacket neither counts nor decodes video.
		if (countVideo > 0 && ssv != null)
		{
			videoDecoderWorker = new TranscoderWorkerVideoDecoder();
			videoScalerWorker = new TranscoderWorkerVideoScaler();
			
			this.videoDecoderWorker.init(transcoder, ssv);
			this.videoScalerWorker.init(transcoder, ssv);
		}
		
		if (countAudio > 0 && ssa != null)
		{
			audioDecoderWorker = new TranscoderWorkerAudioDecoder();
			audioDecoderWorker.init(transcoder, ssa);
		}
		
		// Second pass, run after the decoders exist: each encoder worker is initialized with its
		// destination's settings and the transcoder is notified with the matching encode session.
		itTo = toList.iterator();
		while(itTo.hasNext())
		{
			TranscoderStreamDestination streamDestination = itTo.next();
			if (!streamDestination.isEnable())
				continue;
			if (streamDestination.getVideo() != null)
			{
				workerVideoEncoder = this.videoEncoderWorkers.get(streamDestination.getName());
				if (workerVideoEncoder != null)
					workerVideoEncoder.init(transcoder, streamDestination.getVideo());
				transcoder.notifySessionVideoEncodeInit(sessionVideo.getEncode(streamDestination.getName()));
			}
			if (streamDestination.getAudio() != null)
			{
				TranscoderWorkerAudioEncoder workerAudioEncoder = this.audioEncoderWorkers.get(streamDestination.getName());
				if (workerAudioEncoder != null)
					workerAudioEncoder.init(transcoder, streamDestination.getAudio());

				transcoder.notifySessionAudioEncodeInit(sessionAudio.getEncode(streamDestination.getName()));
			}
			if (streamDestination.getData() != null)
			{
				workerDataEncoder = this.dataEncoderWorkers.get(streamDestination.getName());
				if (workerDataEncoder != null)
					workerDataEncoder.init(transcoder, streamDestination.getData());
				
				transcoder.notifySessionDataEncodeInit(sessionData.getEncode(streamDestination.getName()));
			}
		}
		
		// Flushes log statements the native side queued during worker setup.
		doNativeLogging();
	}

	public void doNativeLogging()
	{
		// Pulls the queued statements from the native instance (possibly with handle 0) and logs
		// each one. Levels 1 to 5 map to debug, info, warn, error and fatal, and any other level
		// is dropped.
		List<TranscoderLogStatement> statements = new ArrayList<TranscoderLogStatement>();
		nativeSession.getLogStatements(nativeObj, statements);
		if (statements.size() > 0)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			Iterator<TranscoderLogStatement> it = statements.iterator();
			while(it.hasNext())
			{
				TranscoderLogStatement statement = it.next();
				
				String localContext = FileChunk.regionMatches(46 - 49, "");
				
				// For contextType of 0 or more, the context is the transcoder's context string
				// plus any value stored through addLogContextMap under contextType and
				// contextIndex joined as text; for example, type 1 and index 3 give key "13".
				if (statement.contextType >= 0)
				{
					localContext = transcoder.getContextStr();
					
					String key = statement.contextType+""+statement.contextIndex;
					String current = null;
					// The map is guarded by its own monitor because addLogContextMap can write to
					// it from other threads.
					synchronized(logContextMap)
					{
						current = logContextMap.get(key);
					}
					if (current != null)
						localContext = localContext + ""+current;
				}
				statement.statement = FileChunk.regionMatches(21 + 89, "")+statement.statement.replace(Base64.substring("", 39 * 5), localContext);
				
				switch(statement.level)
				{
					case 2:
						logger.info(statement.statement);
						break;
					case 3:
						logger.warn(statement.statement);
						break;
					case 4:
						logger.error(statement.statement);
						break;
					case 1:
						logger.debug(statement.statement);
						break;
					case 5:
						logger.fatal(statement.statement);
						break;
				}
			}
		}
	}
	
	/**
	 * Exposes the monitor that guards the source statistics and counters, so callers can
	 * synchronize with this class's accessors.
	 */
	public Object getLock()
	{
		return lock;
	}
	
	final private void startPacketSorter()
	{
		// The sorter is named from the application context and stream name, and runs as a daemon
		// thread so it does not keep the JVM alive.
		if (transcoder.isSortPackets())
		{
			String sorterName = transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName();
			packetSorter = new TranscoderPacketSorterSession();
			packetSorter.setBufferSize(transcoder.getSortBufferSize());
			packetSorter.setFlushInterval(transcoder.getSortFlushInterval());
			packetSorter.setSorterName(sorterName);
			
			packetSorter.setName(Base64.substring("", 39 + 21)+sorterName);
			packetSorter.setDaemon(true);
			packetSorter.start();
		}
	}
	
	final private void stopPacketSorter()
	{
		// Does nothing if the sorter was never started; the reference is not cleared.
		if (packetSorter != null)
		{
			packetSorter.shutdown();
		}
	}
	
	final private void initDestinations(IMediaStream stream)
	{
		// An exception from one destination ends the loop, leaving later destinations
		// uninitialized; handlePacket catches and logs it.
		Iterator<TranscoderSessionDestination> it = this.sessionDestinations.values().iterator();
		while(it.hasNext())
		{
			TranscoderSessionDestination scDest = it.next();
			scDest.init(stream);
		}
	}

	final private void shutdownDestinations()
	{
		// Not wrapped in a try by shutdown, so an exception here propagates to shutdown's caller.
		Iterator<TranscoderSessionDestination> it = this.sessionDestinations.values().iterator();
		while(it.hasNext())
		{
			TranscoderSessionDestination scDest = it.next();
			scDest.shutdown();
		}
	}
	
	final private void resetDestinations()
	{
		// Called from resetStream, which logs any exception; a throwing destination stops the
		// reset of the ones after it.
		Iterator<TranscoderSessionDestination> it = this.sessionDestinations.values().iterator();
		while(it.hasNext())
		{
			TranscoderSessionDestination scDest = it.next();
			scDest.reset();
		}
	}

	final private void closeDestinations()
	{
		// Called from close, which logs any exception; a throwing destination stops the close of
		// the ones after it.
		Iterator<TranscoderSessionDestination> it = this.sessionDestinations.values().iterator();
		while(it.hasNext())
		{
			TranscoderSessionDestination scDest = it.next();
			scDest.close();
		}
	}
	
	public void handleOnMetadata(IMediaStream stream, AMFPacket amfPacket, long absTs, boolean paramBooleanB)
	{
		// The timecode goes to the sorter in the same way data packets do in handlePacket, before
		// the packet reaches the data encoders.
		if (packetSorter != null)
		{
			packetSorter.addDataSubmitTimecode(absTs);
		}
		encodeOnMetadataPacket(stream, amfPacket, absTs, paramBooleanB);
	}
	
	final private boolean checkPacketCodec(AMFPacket packet)
	{
		// Returns true for a video or audio codec in the accepted lists and always for the two
		// data types. Types 9 and 8 are checked against the video and audio lists, and any other
		// type gives false.
		boolean supported = false;
		switch (packet.getType())
		{
			case 9: {
				int codec = FLVUtils.getVideoCodec(packet);
				if (codec == 7 || codec == 10 || codec == 11 || codec == 9)
				{
					supported = true;
				}
				// Only packets with a payload can trigger the warning, so empty packets never
				// produce it.
				if (packet.getSize() > 0)
				{
					if (!supported && videoCodecWarned)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.warn(FileChunk.regionMatches(25 * 39, "")+transcoder.getAppInstance().getContextStr()+FileChunk.regionMatches(19 * 37, "")+FLVUtils.videoCodecToString(codec));
						videoCodecWarned = false;
					}
				}
				break;
			}
			case 8: {
				int codec = FLVUtils.getAudioCodec(packet);
				if (codec == 10 || codec == 2 || codec == 11 || codec == 7 
					|| codec == 8)
				{
					supported = true;
				}
				if (packet.getSize() > 0)
				{
					if (!supported && audioCodecWarned)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.warn(FileChunk.regionMatches(19 * 7, "")+transcoder.getAppInstance().getContextStr()+FileChunk.regionMatches(37 - 57, "")+FLVUtils.audioCodecToString(codec));
						audioCodecWarned = false;
					}
				}
				break;
			}
			case 18:
			case 15:
				supported = true;
				break;
			default: {
			}
		}
		
		return supported;
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		checkPacketCodec(packet);
		
		// The flag is cleared even when initialization throws, so destination setup is tried
		// exactly once.
		if (needsStreamInit)
		{
			try
			{
				initDestinations(stream);
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
				logger.error(Base64.substring("", 31 * 35)+e.toString());
			}
			needsStreamInit = false;
		}
		
		// One timestamp serves both the behind filter and the last-received time of this packet.
		long systime = System.currentTimeMillis();
		updateBehindFilter(systime);
		
		
		int packetType = packet.getType();
		synchronized(lock)
		{
			// Each source codec is latched once. The codec id reported by the publish wins, and
			// the codec in a packet of the matching type is the fallback; the value stays -1 until
			// one of them yields an id.
			if (sourceAudioCodec == -1)
			{
				int c = stream.getPublishAudioCodecId();
				if (c == -1 && packetType == 8)
					c = FLVUtils.getAudioCodec(packet);
				if (c != -1)
					sourceAudioCodec = c;
			}
			if (sourceVideoCodec == -1)
			{
				int c = stream.getPublishVideoCodecId();
				if (c == -1 && packetType == 9)
					c = FLVUtils.getVideoCodec(packet);
				if (c != -1)
					sourceVideoCodec = c;
			}
		}
		
		// The calculator is fed until it finishes. On the packet where it finishes, both bitrates
		// are copied under the lock and marked available, then the transcoder is notified once,
		// outside the lock.
		if (bitrateCalculator.isCalculating())
		{
			bitrateCalculator.handlePacket(stream, packet);
			if (!bitrateCalculator.isCalculating())
			{
				// set session bitrates
				synchronized(lock)
				{
					sourceVideoBitrate = bitrateCalculator.getVideoBitrate();
					sourceAudioBitrate = bitrateCalculator.getAudioBitrate();
					sourceVideoBitrateAvailable = true;
					sourceAudioBitrateAvailable = true;
				}
				// notify of bitrates calculated
				transcoder.notifyCalculateSourceVideoBitrate(bitrateCalculator.getVideoBitrate());
				transcoder.notifyCalculateSourceAudioBitrate(bitrateCalculator.getAudioBitrate());
			}
		}
		
		try
		{
			switch(packetType)
			{
				case 9: { // video
					// The sorter gets the timecode even when no decoder exists, but the packet is
					// counted, timestamped and decoded only when the decoder is present.
					if (packetSorter != null)
					{
						packetSorter.addVideoSubmitTimecode(packet.getAbsTimecode());
					}
					if (videoDecoderWorker != null)
					{
						incMediaPacketsVideoProcessed();
						touchMediaPacketsReceived(systime);
						videoDecoderWorker.handlePacket(stream, packet);
					}
					break;
				}
				case 8: { // audio
					if (packetSorter != null)
					{
						packetSorter.addAudioSubmitTimecode(packet.getAbsTimecode());
					}
					if (audioDecoderWorker != null)
					{
						incMediaPacketsAudioProcessed();
						touchMediaPacketsReceived(systime);
						audioDecoderWorker.handlePacket(stream, packet);
					}
					break;
				}
				case 18: // amf data
				case 15: { // amf3 data
					if (packetSorter != null)
					{
						packetSorter.addDataSubmitTimecode(packet.getAbsTimecode());
					}
					encodeDataPacket(stream, packet);
					break;
				}
			}
		}
		catch(Exception e)
		{
			// A failure while routing is logged with the packet type and not rethrown, so later
			// packets keep flowing.
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.error(FileChunk.regionMatches(59 + 10, "")+packetType+Base64.substring("", 124 + 50)+e.toString());
		}
		
	}

	/**
	 * Interval in milliseconds between steps and log lines when cycleThresholds is on.
	 */
	int behindFilterLogIntervalMs = 20000;
	long lastBehindFilterLogTime = -1;
	int logCycleIndex = 0;
	
	/**
	 * When true, the measured lag is ignored and the lag fed to the filter steps through the
	 * thresholds every behindFilterLogIntervalMs.
	 */
	boolean cycleThresholds = false;
	
	protected void updateBehindFilter(long systime)
	{
		// The timestamp is advanced even when the filter is disabled. With the default of 1000,
		// calls 400 ms apart evaluate only about every third call.
		if (lastFilterUpdate < 0 || (systime - lastFilterUpdate) > behindFilterIntervalMs) {
			lastFilterUpdate = systime;
			
			if (behindFilterDisabled == false)
			{
				// Lag is the age of the oldest packet at the head of the video and audio queues;
				// when both queues are empty the lag is 0.
				long oldestTimestamp = Long.MAX_VALUE;
				
				TranscoderAMFPacketHolder packet = sessionVideo.peekPacket();
				if (packet != null && packet.systime < oldestTimestamp)
					oldestTimestamp = packet.systime;
				packet = sessionAudio.peekPacket();
				if (packet != null && packet.systime < oldestTimestamp)
					oldestTimestamp = packet.systime;
				
				long currentTime = 0;
				if (cycleThresholds)
				{
					boolean log = false;
					if (lastBehindFilterLogTime < 0)
						lastBehindFilterLogTime = systime;
					if ((systime - lastBehindFilterLogTime) > behindFilterLogIntervalMs)
					{
						lastBehindFilterLogTime = systime;
						logCycleIndex++;
						log = true;
					}
					// The 11 steps rise from 0 through each video threshold to the audio-off
					// threshold and then fall back down. Feeding a threshold itself as the lag
					// forces exactly that level once the average settles.
					switch(logCycleIndex % 11)
					{
						case 0:
							currentTime = 0;
							break;
						case 1:
							currentTime = videoSkip1Threshold;
							break;
						case 2:
							currentTime = videoSkip2Threshold;
							break;
						case 3:
							currentTime = videoSkip4Threshold;
							break;
						case 4:
							currentTime = videoKeyOnlyThreshold;
							break;
						case 5:
							currentTime = videoOffThreshold;
							break;
						case 6:
							currentTime = audioOffThreshold;
							break;
						case 7:
							currentTime = videoKeyOnlyThreshold;
							break;
						case 8:
							currentTime = videoSkip4Threshold;
							break;
						case 9:
							currentTime = videoSkip2Threshold;
							break;
						case 10:
							currentTime = videoSkip1Threshold;
							break;
					}
					if (log)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(Base64.substring("", -53 - -27)+transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName()+Base64.substring("", 82 + 85)+currentTime);
					}
				}
				else
				{
					if (oldestTimestamp == Long.MAX_VALUE)
						currentTime = 0;
					else
					{
						currentTime = systime - oldestTimestamp;
					}
				}
				
				// Once five samples exist, the slot about to be overwritten is subtracted from the
				// sum. The sixth sample is the first to give an average, and it covers samples 2
				// to 6; for example, 3000, 3000, 2800, 2600 and 2600 average to 2800.
				int windowIdx = (int)(windowCount % frameTimeWindow.length);
				if (windowCount >= frameTimeWindow.length)
				{
					windowSum = windowSum - frameTimeWindow[windowIdx];
					
				}
				windowSum = windowSum + currentTime;
				frameTimeWindow[windowIdx] = currentTime;
				windowCount++;
				if (windowCount > frameTimeWindow.length) 
				{
					long average = windowSum / (long)frameTimeWindow.length;
					int targetVideoFilter = BEHINDFILTER_VIDEO_ALL;
					// Picks the most severe enabled level whose threshold the average reaches.
					// With the defaults, an average of 2800 reaches 2500 but not 3500, so
					// SKIP2FRAME is chosen.
					if (videoOffThreshold > 0 && average >= videoOffThreshold)
					{
						targetVideoFilter = BEHINDFILTER_VIDEO_OFF;
					}
					else if (videoKeyOnlyThreshold > 0 && average >= videoKeyOnlyThreshold)
					{
						targetVideoFilter = BEHINDFILTER_VIDEO_KEYONLY;
					}
					else if (videoSkip4Threshold > 0 && average >= videoSkip4Threshold)
					{
						targetVideoFilter = BEHINDFILTER_VIDEO_SKIP4FRAME;
					}
					else if (videoSkip2Threshold > 0 && average >= videoSkip2Threshold)
					{
						targetVideoFilter = BEHINDFILTER_VIDEO_SKIP2FRAME;
					}
					else if (videoSkip1Threshold > 0 && average >= videoSkip1Threshold)
					{
						targetVideoFilter = BEHINDFILTER_VIDEO_SKIP1FRAME;
					}
					
					if (targetVideoFilter != currentVideoFilter)
					{
						// The first four levels keep the decoder filter at 0 and set a per-encode
						// skip of 0, 1, 2 or 4 frames. KEYONLY uses decoder filter 1 and OFF uses
						// 255, and both reset the skip to 0.
						switch(targetVideoFilter)
						{
							case BEHINDFILTER_VIDEO_ALL:
								sessionVideo.setDecoderFilter(0);
								setVideoSkipFrames(0);
								break;
							case BEHINDFILTER_VIDEO_SKIP1FRAME:
								sessionVideo.setDecoderFilter(0);
								setVideoSkipFrames(1);
								break;
							case BEHINDFILTER_VIDEO_SKIP2FRAME:
								sessionVideo.setDecoderFilter(0);
								setVideoSkipFrames(2);
								break;
							case BEHINDFILTER_VIDEO_SKIP4FRAME:
								sessionVideo.setDecoderFilter(0);
								setVideoSkipFrames(4);
								break;
							case BEHINDFILTER_VIDEO_KEYONLY:
								sessionVideo.setDecoderFilter(1);
								setVideoSkipFrames(0);
								break;
							case BEHINDFILTER_VIDEO_OFF:
								sessionVideo.setDecoderFilter(255);
								setVideoSkipFrames(0);
								break;
						}
						
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(Base64.substring("", 28 + 34)+transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName()+FileChunk.regionMatches(115 + 49, "")+videoFilterName(targetVideoFilter));
						
						currentVideoFilter = targetVideoFilter;
					}
					
					int targetAudioFilter = BEHINDFILTER_AUDIO_ALL;
					// Audio has a single cutoff. With the default of 6000, an average of 6000 or
					// more turns audio decoding off and any lower average restores it.
					if (audioOffThreshold > 0 && average >= audioOffThreshold)
					{
						targetAudioFilter = BEHINDFILTER_AUDIO_OFF;
					}
					if (targetAudioFilter != currentAudioFilter) 
					{
						switch(targetAudioFilter)
						{
							case BEHINDFILTER_AUDIO_ALL:
								sessionAudio.setDecoderFilter(0);
								break;
							case BEHINDFILTER_AUDIO_OFF:
								sessionAudio.setDecoderFilter(255);
								break;
						}
					
						WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
						logger.info(Base64.substring("", 278 / 70)+transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName()+FileChunk.regionMatches(27 * 51, "")+audioFilterName(targetAudioFilter));
					
						currentAudioFilter = targetAudioFilter;
					}
				}
			}
		}
	}
	
	final private void setVideoSkipFrames(int count)
	{
		// Applies the same skip count to every video encode session.
		List<TranscoderSessionVideoEncode> list = sessionVideo.getEncodes();
		Iterator<TranscoderSessionVideoEncode> it = list.iterator();
		while(it.hasNext())
		{
			TranscoderSessionVideoEncode sessionEncode = it.next();
			sessionEncode.setSkipFrameCount(count);
		}
	}
	
	final private String videoFilterName(int filer)
	{
		// Unknown filter values keep the default string assigned here.
		String s = FileChunk.regionMatches(1028 / 210, "");
		switch(filer)
		{
			case BEHINDFILTER_VIDEO_ALL:
				s = FileChunk.regionMatches(91 + 32, "");
				break;
			case BEHINDFILTER_VIDEO_SKIP1FRAME:
				s = Base64.substring("", -30 - 52);
				break;
			case BEHINDFILTER_VIDEO_SKIP2FRAME:
				s = Base64.substring("", 112 + 64);
				break;
			case BEHINDFILTER_VIDEO_SKIP4FRAME:
				s = FileChunk.regionMatches(42 - -39, "");
				break;
			case BEHINDFILTER_VIDEO_KEYONLY:
				s = Base64.substring("", 31 * 19);
				break;
			case BEHINDFILTER_VIDEO_OFF:
				s = Base64.substring("", 57 - -46);
				break;
		}
		return(s);
	}

	final private String audioFilterName(int filer)
	{
		// Unknown filter values keep the default string assigned here.
		String s = FileChunk.regionMatches(-1 - -50, "");
		switch(filer)
		{
			case BEHINDFILTER_AUDIO_ALL:
				s = FileChunk.regionMatches(89 + 110, "");
				break;
			case BEHINDFILTER_AUDIO_OFF:
				s = Base64.substring("", 57 * 27);
				break;
		}
		return(s);
	}
	
	protected void encodeOnMetadataPacket(IMediaStream stream, AMFPacket packet, long absTs, boolean paramBooleanB)
	{
		// Forwards the metadata to every active data encoder and skips inactive ones; with no data
		// destinations the map is empty and nothing happens.
		Iterator<TranscoderWorkerDataEncoder> it = dataEncoderWorkers.values().iterator();
		while(it.hasNext())
		{
			TranscoderWorkerDataEncoder workerDataEncoder = it.next();
			if (!workerDataEncoder.isActive())
				continue;
			workerDataEncoder.addPassThroughOnMetadataPacket(packet, absTs, paramBooleanB);
		}
	}
	
	protected void encodeDataPacket(IMediaStream stream, AMFPacket packet)
	{
		// Data packets pass through unchanged to each active data encoder.
		Iterator<TranscoderWorkerDataEncoder> it = dataEncoderWorkers.values().iterator();
		while(it.hasNext())
		{
			TranscoderWorkerDataEncoder workerDataEncoder = it.next();
			if (!workerDataEncoder.isActive())
				continue;
			workerDataEncoder.addPassThroughPacket(packet);
		}
	}
	
	public void shutdownWorkers(boolean waitForShutdown)
	{
		// Deactivates the decoders and scaler first, then every video, audio and data encoder.
		// Only workers whose deactivate returned true are tracked for the wait.
		List<ITranscoderWorker> workersShuttingDown = new ArrayList<ITranscoderWorker>();
		
		if (videoDecoderWorker != null)
		{
			boolean success = videoDecoderWorker.deactivate();
			if (success)
				workersShuttingDown.add(videoDecoderWorker);
		}
		if (videoScalerWorker != null)
		{
			boolean success = videoScalerWorker.deactivate();
			if (success)
				workersShuttingDown.add(videoScalerWorker);
		}
		if (audioDecoderWorker != null)
		{
			boolean success = audioDecoderWorker.deactivate();
			if (success)
				workersShuttingDown.add(audioDecoderWorker);
		}
		
		Iterator<TranscoderWorkerVideoEncoder> itV = videoEncoderWorkers.values().iterator();
		while(itV.hasNext())
		{
			TranscoderWorkerVideoEncoder workerVE = itV.next();
			boolean success = workerVE.deactivate();
			if (success)
				workersShuttingDown.add(workerVE);
		}
		
		Iterator<TranscoderWorkerAudioEncoder> itA = audioEncoderWorkers.values().iterator();
		while(itA.hasNext())
		{
			TranscoderWorkerAudioEncoder workerAE = itA.next();
			boolean success = workerAE.deactivate();
			if (success)
				workersShuttingDown.add(workerAE);
		}

		Iterator<TranscoderWorkerDataEncoder> itD = dataEncoderWorkers.values().iterator();
		while(itD.hasNext())
		{
			TranscoderWorkerDataEncoder workerDE = itD.next();
			boolean success = workerDE.deactivate();
			if (success)
				workersShuttingDown.add(workerDE);
		}

		// wait for the deactivated workers to stop, up to the shutdown timeout
		if (waitForShutdown && workersShuttingDown.size() > 0)
		{
			long start = System.currentTimeMillis();
			while(true)
			{
				// The loop iterates over a copy so that finished workers can be removed from the
				// tracked list without disturbing the iteration.
				List<ITranscoderWorker> tmp = new ArrayList<ITranscoderWorker>();
				tmp.addAll(workersShuttingDown);
				Iterator<ITranscoderWorker> it = tmp.iterator();
				while(it.hasNext())
				{
					ITranscoderWorker worker = it.next();
					if (!worker.isRunning())
					{
						workersShuttingDown.remove(worker);
					}
				}
				
				long now = System.currentTimeMillis();
				// The timeout is checked before the empty-list check, so with the default of 3000
				// the method returns after roughly three seconds even if some workers still run.
				if ((now - start) > shutdownTimeout)
					break;
				
				if (workersShuttingDown.size() <= 0)
					break;
				
				try
				{
					// The worker states are polled every millisecond; an exception from sleep is
					// ignored and polling continues.
					Thread.currentThread().sleep(1);
				}
				catch (Exception e)
				{
				}
			}
		}
	}
	
	final private void logStoppedStreams()
	{
		// Logs a stop entry for the source video and audio when isLogStop is set.
		TranscoderStreamSource ss = transcoderStream.getSource();
		if (ss.getVideo() != null && ss.getVideo().isLogStop()) {
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
			logger.info(null, null, FileChunk.regionMatches(48 - -18, ""), "", 200, transcoder.getStreamName());
		}
		if (ss.getAudio() != null && ss.getAudio().isLogStop())
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
			logger.info(null, null, FileChunk.regionMatches(83 - 69, ""), "", 200, transcoder.getStreamName());
		}
		// Covers every configured destination, including disabled ones, because isEnable is not
		// checked here.
		List<TranscoderStreamDestination> streamDestinations = transcoderStream.getDestinations();
		Iterator<TranscoderStreamDestination> itD = streamDestinations.iterator();
		while(itD.hasNext())
		{
			TranscoderStreamDestination streamDest = itD.next();
			if (streamDest.getVideo() != null && streamDest.getVideo().isLogStop()) {
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
				logger.info(Base64.substring("", 27 * 17)+streamDest.getName()+Base64.substring("", 43 * 33), null, Base64.substring("", 34 + 112), "", 200, transcoder.getStreamName());
			}
			if (streamDest.getAudio() != null && streamDest.getAudio().isLogStop()) {
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class);
				logger.info(Base64.substring("", 160 / 43)+streamDest.getName()+Base64.substring("", -58 - 16), null, Base64.substring("", 47 * 29), "", 200, transcoder.getStreamName());
			}
		}
	}
	
	public void resetStream(IMediaStream stream)
	{
		// Logs the reset, then resets every destination; a failure is logged, not rethrown.
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		logger.info(FileChunk.regionMatches(49 - 19, "")+transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName()+"");
		try
		{
			resetDestinations();
		}
		catch (Exception e)
		{
			WMSLogger loggerError = WMSLoggerFactory.getLogger(TranscoderSession.class);
			loggerError.error(Base64.substring("", 15 * 31)+e.toString());
		}
	}
	
	public void close(IMediaStream stream)
	{
		// Logs the close, then closes every destination; a failure is logged, not rethrown.
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		logger.info(Base64.substring("", 53 * 11)+transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName()+"");
		try
		{
			closeDestinations();
		}
		catch (Exception e)
		{
			WMSLogger loggerError = WMSLoggerFactory.getLogger(TranscoderSession.class);
			loggerError.error(Base64.substring("", -55 - 46)+e.toString());
		}
	}
	
	public void shutdown(IMediaStream stream)
	{
		// Teardown order: log stopped streams, stop the sorter, stop the workers with waiting,
		// destroy the native instance, then shut down the destinations. Each of the first steps
		// has its own try, so one failure does not skip the next.
		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		logger.info(FileChunk.regionMatches(4 + 100, "")+transcoder.getAppInstance().getContextStr()+""+transcoder.getStreamName()+"");

		logStoppedStreams();

		try
		{
			stopPacketSorter();
		}
		catch (Exception e)
		{
			WMSLogger loggerError = WMSLoggerFactory.getLogger(TranscoderSession.class);
			loggerError.error(Base64.substring("", 525 / 126)+e.toString());
		}

		try
		{
			shutdownWorkers(true);
		}
		catch (Exception e)
		{
			WMSLogger loggerError = WMSLoggerFactory.getLogger(TranscoderSession.class);
			loggerError.error(FileChunk.regionMatches(12 - -21, "")+e.toString());
		}
		try
		{
			// nativeObj is reset to 0 only after a successful destroy; if destroyInstance throws,
			// the handle keeps its value.
			if (nativeObj != 0L) {
				nativeSession.destroyInstance(nativeObj);
			}
			nativeObj = 0L;
		}
		catch (Exception e)
		{
			WMSLogger loggerError = WMSLoggerFactory.getLogger(TranscoderSession.class);
			loggerError.error(FileChunk.regionMatches(59 * 27, "")+e.toString());
		}
		
		// Runs outside any try, so an exception here reaches the caller.
		shutdownDestinations();
	}
	
	public TranscoderWorkerVideoDecoder getVideoDecoderWorker()
	{
		return videoDecoderWorker;
	}
	
	public TranscoderWorkerVideoScaler getVideoScalerWorker()
	{
		return videoScalerWorker;
	}
	
	public void putVideoEncoderWorker(String name, TranscoderWorkerVideoEncoder worker)
	{
		// The accessors for the worker and destination maps synchronize on the map itself, not on
		// the lock field.
		synchronized(videoEncoderWorkers)
		{
			videoEncoderWorkers.put(name, worker);
		}
	}
	
	public TranscoderWorkerVideoEncoder getVideoEncoderWorker(String name)
	{
		synchronized(videoEncoderWorkers)
		{
			return videoEncoderWorkers.get(name);
		}
	}
	
	public TranscoderWorkerVideoEncoder removeVideoEncoderWorker(String name)
	{
		synchronized(videoEncoderWorkers)
		{
			return videoEncoderWorkers.remove(name);
		}
	}
	
	public Set<String> getVideoEncoderWorkerNames()
	{
		// Returns a copy of the names, so callers can iterate it without holding the map's
		// monitor.
		Set<String> set = new HashSet<String>();
		synchronized(videoEncoderWorkers)
		{
			set.addAll(videoEncoderWorkers.keySet());
		}
		return set;
	}
	
	public List<TranscoderWorkerVideoEncoder> getVideoEncoderWorkers()
	{
		// Returns a snapshot list; later additions or removals do not affect it.
		List<TranscoderWorkerVideoEncoder> list = new ArrayList<TranscoderWorkerVideoEncoder>();
		synchronized(videoEncoderWorkers)
		{
			list.addAll(videoEncoderWorkers.values());
		}
		return list;
	}

	public TranscoderWorkerDataEncoder getDataEncoderWorker(String name)
	{
		// Returns null when no data encoder is stored under the name.
		TranscoderWorkerDataEncoder dataWorker = null;
		synchronized(dataEncoderWorkers)
		{
			dataWorker = dataEncoderWorkers.get(name);
		}
		return dataWorker;
	}
	
	public List<TranscoderWorkerDataEncoder> getDataEncoderWorkers()
	{
		// Returns a snapshot list of the data encoder workers, taken under the map's monitor.
		List<TranscoderWorkerDataEncoder> list = new ArrayList<TranscoderWorkerDataEncoder>();
		synchronized(dataEncoderWorkers)
		{
			list.addAll(dataEncoderWorkers.values());
		}
		return list;
	}
	
	public List<TranscoderWorkerAudioEncoder> getAudioEncoderWorkers()
	{
		// Returns a snapshot list of the audio encoder workers, taken under the map's monitor.
		List<TranscoderWorkerAudioEncoder> list = new ArrayList<TranscoderWorkerAudioEncoder>();
		synchronized(audioEncoderWorkers)
		{
			list.addAll(audioEncoderWorkers.values());
		}
		return list;
	}

	public TranscoderSessionDestination getSessionDestination(String name)
	{
		synchronized(sessionDestinations)
		{
			// Returns null for an unknown name; only enabled destinations were stored by init.
			return sessionDestinations.get(name);
		}
	}
	
	public TranscoderSessionDestination removeSessionDestination(String name)
	{
		synchronized(sessionDestinations)
		{
			// Removes only the session destination; the encoder workers stored under the same name
			// stay in their maps.
			return sessionDestinations.remove(name);
		}
	}
	
	public Set<String> getSessionDestinationNames()
	{
		// Returns a copy of the destination names, taken under the map's monitor.
		Set<String> set = new HashSet<String>();
		synchronized(sessionDestinations)
		{
			set.addAll(sessionDestinations.keySet());
		}
		return set;
	}
	
	public List<TranscoderSessionDestination> getSessionDestinations()
	{
		// Returns a snapshot list of the session destinations.
		List<TranscoderSessionDestination> list = new ArrayList<TranscoderSessionDestination>();
		synchronized(sessionDestinations)
		{
			list.addAll(sessionDestinations.values());
		}
		return list;
	}
	
	public long getNativeObj()
	{
		// Returns 0 when creation failed or after shutdown destroyed the instance.
		return nativeObj;
	}
	
	public TranscoderSessionNative getNativeSession()
	{
		return nativeSession;
	}
	
	public TranscoderSessionVideo getSessionVideo()
	{
		return sessionVideo;
	}

	public TranscoderSessionAudio getSessionAudio()
	{
		return sessionAudio;
	}
	
	public TranscoderSessionData getSessionData()
	{
		return sessionData;
	}
	
	public TranscoderWorkerAudioDecoder getAudioDecoderWorker()
	{
		return audioDecoderWorker;
	}

	public int getWaitForShutdownTimeout()
	{
		return shutdownTimeout;
	}
	
	public void setWaitForShutdownTimeout(int timeout)
	{
		// Takes effect on the next shutdownWorkers wait; the value is in milliseconds.
		this.shutdownTimeout = timeout;
	}
	
	public TranscoderPacketSorterSession getPacketSorter()
	{
		// Returns null when packet sorting is disabled.
		return packetSorter;
	}
	
	public long getSourceVideoBitrate()
	{
		// Returns -1 until the bitrate calculator finishes; isSourceVideoBitrateAvailable tells
		// whether the value is real.
		synchronized(lock)
		{
			return this.sourceVideoBitrate;
		}
	}
	
	public long getSourceAudioBitrate()
	{
		// Returns -1 until the bitrate calculator finishes; isSourceAudioBitrateAvailable tells
		// whether the value is real.
		synchronized(lock)
		{
			return this.sourceAudioBitrate;
		}
	}
	
	public boolean isSourceVideoBitrateAvailable()
	{
		// Becomes true together with the audio flag, on the packet where the calculator finishes.
		synchronized(lock)
		{
			return this.sourceVideoBitrateAvailable;
		}
	}
	
	public boolean isSourceAudioBitrateAvailable()
	{
		synchronized(lock)
		{
			return this.sourceAudioBitrateAvailable;
		}
	}
	
	public int getSourceAudioCodec()
	{
		// Returns -1 until handlePacket detects the codec from the publish info or from an audio
		// packet.
		synchronized(lock)
		{
			return this.sourceAudioCodec;
		}
	}
	
	public int getSourceVideoCodec()
	{
		// Returns -1 until handlePacket detects the codec from the publish info or from a video
		// packet.
		synchronized(lock)
		{
			return this.sourceVideoCodec;
		}
	}
	
	public void addLogContextMap(String key, String value)
	{
		// The key must be the statement's contextType followed by its contextIndex, as text, for
		// doNativeLogging to find the value.
		synchronized(logContextMap)
		{
			logContextMap.put(key, value);
		}
	}
	
	public long getMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsAudioProcessed;
		}
	}
	
	/**
	 * Called by handlePacket only when an audio decoder exists; returns the count after the
	 * increment.
	 */
	public long incMediaPacketsAudioProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsAudioProcessed++;
			return mediaPacketsAudioProcessed;
		}
	}
	
	public void setMediaPacketsAudioProcessed(long count)
	{
		synchronized(lock)
		{
			mediaPacketsAudioProcessed = count;
		}
	}
	
	public long getMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			return mediaPacketsVideoProcessed;
		}
	}
	
	/**
	 * Called by handlePacket only when a video decoder exists; returns the count after the
	 * increment.
	 */
	public long incMediaPacketsVideoProcessed()
	{
		synchronized(lock)
		{
			mediaPacketsVideoProcessed++;
			return mediaPacketsVideoProcessed;
		}
	}
	
	public void setMediaPacketsVideoProcessed(long count)
	{
		synchronized(lock)
		{
			mediaPacketsVideoProcessed = count;
		}
	}
	
	public void touchMediaPacketsReceived()
	{
		touchMediaPacketsReceived(System.currentTimeMillis());
	}
	
	/**
	 * A last-received time of -1 marks the session as never active in isSessionActive.
	 */
	public void touchMediaPacketsReceived(long systime)
	{
		synchronized(lock)
		{
			mediaPacketsLastReceived = systime;
		}
	}
	
	public long getMediaPacketsLastReceivedTimecode()
	{
		synchronized(lock)
		{
			return mediaPacketsLastReceived;
		}
	}
	
	public void setMediaPacketsLastReceivedTimecode(long recvTimecode)
	{
		synchronized(lock)
		{
			mediaPacketsLastReceived = recvTimecode;
		}
	}

	public boolean isSessionActive(long systime)
	{
		synchronized(lock)
		{
			// no media packets received yet
			if (mediaPacketsLastReceived < 0)
				return false;
			// The bound is inclusive. With the default of 500 and a last packet at 10000, a
			// systime of 10500 is active and 10501 is not.
			return (systime - mediaPacketsLastReceived) <= sessionActiveTimeout;
		}
	}
	
	public long getSessionActiveTimeout()
	{
		synchronized(lock)
		{
			return sessionActiveTimeout;
		}
	}
	
	public void setSessionActiveTimeout(long timeout)
	{
		synchronized(lock)
		{
			sessionActiveTimeout = timeout;
		}
	}
	
	/**
	 * Total number of destinations for this instance
	 * 
	 * @return int
	 * 
	 */
	public int getDestinationCount()
	{
		// Counts the destinations currently stored, which are the enabled ones from init minus any
		// removed later.
		int count = 0;
		synchronized(sessionDestinations)
		{
			count = sessionDestinations.size();
		}
		return count;
	}
	
	public int[] getEncoderCounts() 
	{
		// Walks a snapshot of the destination names and checks each one's audio and video encoders
		// for in-use status. A destination using both counts only under AUDIOVIDEO. For example, A
		// with both, B with audio only and C with neither give [1, 0, 1].
		int[] counts = new int[TRANSCODERCOUNT_TOTAL];

			List<String> encodeDestNames = new ArrayList<String>();
			synchronized(sessionDestinations)
			{
				encodeDestNames.addAll(sessionDestinations.keySet());
			}
			Iterator<String> it = encodeDestNames.iterator();
			while(it.hasNext())
			{
				String name = it.next();
				TranscoderWorkerAudioEncoder audioEncoderWorker = null;
				TranscoderWorkerVideoEncoder videoEncoderWorker = null;
				synchronized(sessionDestinations)
				{
					audioEncoderWorker = audioEncoderWorkers.get(name);
					videoEncoderWorker = videoEncoderWorkers.get(name);
				}
				boolean audioEncoding = false;
				boolean videoEncoding = false;
				if (audioEncoderWorker != null)
					audioEncoding = audioEncoderWorker.isEncoderInUse();
				if (videoEncoderWorker != null)
					videoEncoding = videoEncoderWorker.isEncoderInUse();
				if (audioEncoding && videoEncoding)
				{
					counts[TRANSCODERCOUNT_AUDIOVIDEO]++;
				}
				else if (audioEncoding)
				{
					counts[TRANSCODERCOUNT_AUDIO]++;
				}
				else if (videoEncoding)
				{
					counts[TRANSCODERCOUNT_VIDEO]++;
				}
			}
			
		return counts;
	}
	
}
