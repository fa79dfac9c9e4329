/*
 * Turns one live media stream into fragments for HTTP Smooth Streaming, keeps a client manifest,
 * and keeps a replayable log of repeater events. Packets go to a SmoothStreamingPacketHandler. The
 * handler drives each track through startFragment, addFragmentMediaPacket, endFragment and
 * setFragmentHeader, which turns a pending fragment into a stored fragment and rebuilds the
 * manifest. Every one of these steps also appends a SmoothStreamingRepeaterHolder to that track's
 * repeater list and bumps a shared sequence counter under reapeaterItemsLock. The manifest pieces
 * are published under ismcXMLLock and read back through synchronized getters, and fragment bytes
 * are served per timecode.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.smoothstreaming.model.SmoothStreamingDataTracks;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerBase;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerSmoothStreaming extends LiveStreamPacketizerBase
{
	/**
	 * Divisor that getPlaylistDuration applies to fragment durations. updateISMCXML applies the
	 * same factor of 10000 the other way, turning configured target durations into fragment
	 * timecode units.
	 */
	public static final int	MILLISTOSILVERLIGHT				= 10000;

	/**
	 * Completed fragments per track. The constructor argument is the same code that this class
	 * stamps on that track's repeater items: 9 for video, 8 for audio.
	 */
	protected SmoothStreamingFragments videoFragments = new SmoothStreamingFragments(9);
	protected SmoothStreamingFragments audioFragments = new SmoothStreamingFragments(8);

	/**
	 * Fragments still being assembled, keyed by their start timecode. A second startFragment with
	 * the same start time replaces the earlier entry, and the earlier entry's frames are lost.
	 */
	protected Map<Long, SmoothStreamingPendingFragment> pendingVideoFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	protected Map<Long, SmoothStreamingPendingFragment> pendingAudioFragments = new HashMap<Long, SmoothStreamingPendingFragment>();
	
	/**
	 * Last complete manifest text. updateISMCXML replaces it only while holding ismcXMLLock, and
	 * only when at least one track has fragments.
	 */
	protected String xmlISMC = FileChunk.regionMatches(100 + 31,
			""); 
	
	/**
	 * Per-section copies of the last manifest build, kept so callers can assemble their own
	 * document. All of them are written and read under ismcXMLLock.
	 */
	protected String xmlSmoothStreamingMedia = "";
	protected boolean xmlIsVideo = false;
	protected String xmlStreamIndexVideo = "";
	protected String xmlQualityLevelVideo = "";
	protected String xmlSamplesVideo = "";
	protected boolean xmlIsAudio = false;
	protected String xmlStreamIndexAudio = "";
	protected String xmlQualityLevelAudio = "";
	protected String xmlSamplesAudio = "";
	protected boolean xmlIsData = false;
	protected String xmlData = "";
	protected boolean xmlIsProtection = false;
	protected String xmlProtection = "";
	/**
	 * Exposes the lock that guards every xml* field, so a caller can read several sections from
	 * one consistent build.
	 */
	public Object getManifestLock() {
		return ismcXMLLock;
	}
	/**
	 * Also passed to the dataTracks object, so data-track changes and manifest reads serialize on
	 * the same monitor.
	 */
	protected Object ismcXMLLock = new Object();

	protected SmoothStreamingPacketHandler packetHandler = new SmoothStreamingPacketHandler();
	protected int readAheadSize = 2;
	protected int smoothStreamingMediaMajorVersion = 2;
	protected int smoothStreamingMediaMinorVersion = 1;
	/**
	 * Default window values. updateISMCXML multiplies smoothManifestTargetDuration by 10000 before
	 * comparing it with timecodes, so its default of 24000 becomes 240,000,000.
	 */
	protected int smoothBufferTargetDuration = 50000;
	protected int smoothMinimumVideoFragmentDuration = 0;
	protected int smoothBufferMinFragmentCount = 4;
	protected int smoothManifestTargetDuration = 24000;
	protected int smoothManifestMinFragmentCount = 4;
	protected int smoothRepeaterTargetDuration = 24000;
	protected int smoothRepeaterMinFragmentCount = 4;
	protected int smoothPlayReadyH264ClearSize = 5;
	protected int smoothFragmentTargetAudioDuration = 2000;
	protected int smoothFragmentMaximumAudioDuration = 20000;

	/**
	 * Per-track fragment ids start at 0 and only grow. Clearing or resetting a track does not
	 * rewind them.
	 */
	protected long nextFragmentIdVideo = 0;
	protected long nextFragmentIdAudio = 0;
	/**
	 * A value of 0 logs every completed fragment. Otherwise only fragments with id 0 through this
	 * value are logged, so a value of 10 logs eleven fragments.
	 */
	protected int  maxChunkLogCount = 10;
	
	protected int  packetSortTime = 0;

	//Repeater
	protected Object reapeaterItemsLock = new Object();
	/**
	 * Counter shared by both tracks. Each audio or video repeater item adds one under
	 * reapeaterItemsLock, so it is a total event count rather than a per-track count.
	 */
	protected long repeaterSeq = 0;
	protected SmoothStreamingRepeaterList repeaterListAudio = null;
	protected SmoothStreamingRepeaterList repeaterListVideo = null;

	/**
	 * Built on ismcXMLLock, so data-track updates and manifest reads use the same lock.
	 */
	protected SmoothStreamingDataTracks dataTracks = new SmoothStreamingDataTracks(ismcXMLLock);

	//DRM
	protected PlayReadyKeyInfo playReadyKeyInfo = null;
	/**
	 * One encryptor per track, both set up from the same key info. setPlayReadKeyInfo replaces
	 * both together under reapeaterItemsLock.
	 */
	protected PlayReadyEncryptor playReadyEncryptorAudio = null;
	protected PlayReadyEncryptor playReadyEncryptorVideo = null;
	
	//Context
	protected String contextStr = "";

	/**
	 * Both repeater lists share reapeaterItemsLock, so adding to either list and incrementing
	 * repeaterSeq happen as one atomic step.
	 */
	public LiveStreamPacketizerSmoothStreaming()
	{
		super();
		repeaterListAudio = new SmoothStreamingRepeaterList(reapeaterItemsLock,8);
		repeaterListVideo = new SmoothStreamingRepeaterList(reapeaterItemsLock,9);
	}
	
	/**
	 * Must run before any packet arrives: it configures fragment windows, picks the encryption
	 * setup and initializes the packet handler last, after every setting is in place.
	 */
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance,LiveStreamPacketizerItem packetizerItem)
	{
        super.init(streamName, packetizerName, appInstance,packetizerItem);
        // Stream identity used as a prefix in log lines and handed to both fragment stores.
        contextStr = appInstance.getContextStr() + "" + streamName;
        WMSProperties props = this.getProperties();
        WMSProperties tProps = appInstance.getProperties();
        // Each property read passes the current field value as the fallback, so a missing property
        // keeps the default declared on the field.
        readAheadSize = props.getPropertyInt(Base64.substring("", 26 - 45), readAheadSize);
    	smoothBufferTargetDuration = props.getPropertyInt(FileChunk.regionMatches(31 * 55,
    			""), smoothBufferTargetDuration);
        smoothMinimumVideoFragmentDuration  = props.getPropertyInt(FileChunk.regionMatches(104 + 74,
        		""), smoothMinimumVideoFragmentDuration);
    	smoothManifestTargetDuration = props.getPropertyInt(FileChunk.regionMatches(15 * 57,
    			""), smoothManifestTargetDuration);
        smoothRepeaterTargetDuration  = props.getPropertyInt(Base64.substring("",
        		105 + 68), smoothRepeaterTargetDuration);
    	smoothBufferMinFragmentCount = props.getPropertyInt(Base64.substring("",
    			3 * 53), smoothBufferMinFragmentCount);
    	smoothManifestMinFragmentCount = props.getPropertyInt(Base64.substring("",
    			-48 - 25), smoothManifestMinFragmentCount);
        smoothRepeaterMinFragmentCount  = props.getPropertyInt(FileChunk.regionMatches(59 * 57,
        		""), smoothRepeaterMinFragmentCount);
    	smoothPlayReadyH264ClearSize = props.getPropertyInt(Base64.substring("",
    			113 - 111), smoothPlayReadyH264ClearSize);
    	smoothFragmentTargetAudioDuration = props.getPropertyInt(Base64.substring("",
    			7 * 35), smoothFragmentTargetAudioDuration);
    	smoothFragmentMaximumAudioDuration = props.getPropertyInt(FileChunk.regionMatches(13 + 100,
    			""), smoothFragmentMaximumAudioDuration);
    	maxChunkLogCount = props.getPropertyInt(Base64.substring("", 47 + 58), maxChunkLogCount);
    	// maxChunkLogCount and packetSortTime are each read under two keys. If both are present,
    	// the second read wins because it overrides the first.
    	maxChunkLogCount = props.getPropertyInt(Base64.substring("", 689 / 217), maxChunkLogCount);

    	
    	packetSortTime = props.getPropertyInt(Base64.substring("", 53 * 19), packetSortTime);
    	packetSortTime = props.getPropertyInt(Base64.substring("", 7 - 29), packetSortTime);
    	// The four window limits must reach both fragment stores before any fragment is added,
    	// because their trim and range calls depend on them.
    	videoFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
        videoFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
        videoFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
        videoFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
        videoFragments.setContextStr(this.contextStr);

        audioFragments.setSmoothBufferTargetDuration(smoothBufferTargetDuration);
        audioFragments.setSmoothManifestTargetDuration(smoothManifestTargetDuration);
        audioFragments.setSmoothBufferMinFragmentCount(smoothBufferMinFragmentCount);
        audioFragments.setSmoothManifestMinFragmentCount(smoothManifestMinFragmentCount);
        audioFragments.setContextStr(this.contextStr);

		smoothStreamingMediaMajorVersion = props.getPropertyInt(Base64.substring("",
				67 - 39), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = props.getPropertyInt(FileChunk.regionMatches(120 - 32,
				""), smoothStreamingMediaMinorVersion);

		// Application-level properties are read after the packetizer ones, so for the media major
		// and minor version numbers an application setting overrides a packetizer setting.
		smoothStreamingMediaMajorVersion = tProps.getPropertyInt(Base64.substring("",
				1039 / 239), smoothStreamingMediaMajorVersion);
		smoothStreamingMediaMinorVersion = tProps.getPropertyInt(FileChunk.regionMatches(37 * 27,
				""), smoothStreamingMediaMinorVersion);
		
		 // Check for PlayReady encryption
		PlayReadyKeyInfo playReadyKeyInfo = LiveStreamPacketizerSmoothStreamerUtils.getEncInfo(appInstance,streamName);
	    // With no stored encryption info, an empty key info is still created so the module hook
	    // below has an object to fill in.
	    if (playReadyKeyInfo == null) {
	       	playReadyKeyInfo = new PlayReadyKeyInfo();
	    }
	    
		appInstance.getModFunctions().onHTTPSmoothStreamingPlayReadyCreateLive(appInstance, streamName, playReadyKeyInfo);
	    // Encryption turns on only if the key info is complete after the hook. Otherwise the field
	    // keeps its prior value, null on a fresh instance.
	    if (playReadyKeyInfo.isComplete() == false){
	        playReadyKeyInfo = null;
	    }
	    if (playReadyKeyInfo != null){
	    	this.setPlayReadKeyInfo(playReadyKeyInfo);
	    }


		// Handler init comes last because the handler receives this packetizer, and all the
		// settings above are already in place when it does.
		packetHandler.init(this);

	}
	/**
	 * A non-null key builds fresh audio and video encryptors from it. A null key clears both
	 * encryptors, so later fragments are not encrypted.
	 */
	public void setPlayReadKeyInfo(PlayReadyKeyInfo playReadyKeyInfo){
		synchronized(reapeaterItemsLock){
			this.playReadyKeyInfo = playReadyKeyInfo;
			if (this.playReadyKeyInfo != null){
				this.playReadyEncryptorAudio = new PlayReadyEncryptor();
				this.playReadyEncryptorAudio .init(this.playReadyKeyInfo);
				this.playReadyEncryptorVideo = new PlayReadyEncryptor();
				this.playReadyEncryptorVideo .init(this.playReadyKeyInfo);
			}else{
				this.playReadyEncryptorAudio = null;
				this.playReadyEncryptorVideo = null;
			}
		}
		// Logging happens after the lock is released, using the argument rather than the field.
		if (playReadyKeyInfo != null){
	    	WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class);
			logger.info(Base64.substring("", -53 - -63)+this.contextStr + Base64.substring("", 47 * 37)
					+PlayReadyUtils.algorithmIdToString(playReadyKeyInfo.getAlgorithmId())+Base64.substring("", 69 + 1)+playReadyKeyInfo.getKeyIdAsString());   				
		}
	}
	/**
	 * Read under the same lock as the setter, so a caller never sees a key paired with the other
	 * key's encryptors mid-update.
	 */
	public PlayReadyKeyInfo getPlayReadKeyInfo(){
		synchronized(reapeaterItemsLock){
			return this.playReadyKeyInfo;
		}
	}


	public void internalStartStream(IMediaStream stream)
	{
		packetHandler.startStream(stream);
	}

	/**
	 * Replaces the packet handler with a new one rather than reusing it. Clearing both tracks then
	 * drops pending and stored fragments and appends a clear event to each repeater list. Fragment
	 * ids keep counting.
	 */
	public void internalResetStream(IMediaStream stream)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class);
		logger.info(Base64.substring("",
				25 * 19)+stream.getContextStr()+"");
		packetHandler = new SmoothStreamingPacketHandler();
		packetHandler.init(this);

		this.clearFragmentAudio();
		this.clearFragmentVideo();
	}

	/**
	 * Stamps activity with the wall-clock time before handing the packet on, and the handler gets
	 * the same timestamp.
	 */
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet)
	{
		long nowTime = System.currentTimeMillis();
		touch(nowTime);

		packetHandler.handlePacket(nowTime, stream, packet);
	}
	/**
	 * These accessors delegate straight to the per-track repeater lists, which share
	 * reapeaterItemsLock.
	 */
	public long getRepeaterAudioLastSeqence(){
		return this.repeaterListAudio.getRepeaterLastSeqence();
	}

	public void getRepeaterAudioItems(List<SmoothStreamingRepeaterHolder> ref,long startSeq){
		this.repeaterListAudio.getRepeaterItems(ref, startSeq);
	}
	public long getRepeaterVideoLastSeqence(){
		return this.repeaterListVideo.getRepeaterLastSeqence();
	}
	/**
	 * Returns the combined counter across both tracks. Reading it under the lock ensures the value
	 * is one that the add methods fully published.
	 */
	public long getRepeaterLastSeqence(){
		long ret = -1;
		synchronized(reapeaterItemsLock){
			ret = this.repeaterSeq;
		}
		return ret;
	}
	public void getRepeaterVideoItems(List<SmoothStreamingRepeaterHolder> ref,long startSeq){
		this.repeaterListVideo.getRepeaterItems(ref, startSeq);
	}
	/**
	 * Appends and counts under one lock. Only end-of-fragment events pass isTrim=true. The trim
	 * keeps at least smoothRepeaterMinFragmentCount items and uses the earlier of the two tracks'
	 * last start timecodes as the reference.
	 */
	private final void addAudioRepeaterItem(SmoothStreamingRepeaterHolder repeaterItem,boolean isTrim)
	{
		synchronized(reapeaterItemsLock){	
			this.repeaterListAudio.addRepeaterItem(repeaterItem);
			repeaterSeq ++;
			if (isTrim){
				this.repeaterListAudio.trim(this.smoothRepeaterMinFragmentCount, this.smoothRepeaterTargetDuration, this.getCommonLastStartTimecode());
			}
		}
	}

	private final void addVideoRepeaterItem(SmoothStreamingRepeaterHolder repeaterItem,boolean isTrim)
	{
		synchronized(reapeaterItemsLock){	
			this.repeaterListVideo.addRepeaterItem(repeaterItem);
			repeaterSeq ++;
			if (isTrim){
				this.repeaterListVideo.trim(this.smoothRepeaterMinFragmentCount, this.smoothRepeaterTargetDuration, this.getCommonLastStartTimecode());
			}
		}
	}

	

	/**
	 * Builds the stored fragment: its stop time is start plus duration, then the header bytes go
	 * first, then every frame's fragments in arrival order. Trimming uses the reference timecode
	 * the caller computed before this fragment was added. Finishing each fragment rebuilds the
	 * whole manifest.
	 */
	private final void addPendingFragment(SmoothStreamingFragments fragments, SmoothStreamingPendingFragment pendingFragment, SmoothStreamingFragmentHeader fragmentHeader, long lastStartTimecode)
	{
		SmoothStreamingFragment fragment = new SmoothStreamingFragment();
		fragment.setStartTimecode(pendingFragment.startTime);
		fragment.setStopTimecode(pendingFragment.startTime+pendingFragment.duration);
		fragment.setMediaInfoAudio(pendingFragment.mediaInfoAudio);
		fragment.setMediaInfoVideo(pendingFragment.mediaInfoVideo);
		fragment.setDuration(pendingFragment.duration);

		RTPPacketFragmentList fragmentList = fragment.getFragmentList();
		// Header bytes must come before the sample data, so the fragment list is seeded with the
		// header before any frame is appended.
		fragmentList.addPacketFragment(fragmentHeader.getHeaderData());

		Iterator<SmoothStreamingMediaPacket> framesIterator = pendingFragment.frames.iterator();
		while(framesIterator.hasNext())
		{
			SmoothStreamingMediaPacket mediaPacket = framesIterator.next();
			fragmentList.addPacketFragments(mediaPacket.getFragmentList());
		}

		
		fragments.addFragment(fragment.getStartTimecode(), fragment);
		fragments.trim(lastStartTimecode);
		this.updateISMCXML();		
	}

	/**
	 * Drops pending and stored audio and rebuilds the manifest. With video also empty,
	 * updateISMCXML writes nothing, so the previous manifest strings stay as they were. Repeater
	 * type 5 marks this clear event. It is added without trimming.
	 */
	public void clearFragmentAudio()
	{
		pendingAudioFragments.clear();
		audioFragments.clear();
		this.updateISMCXML();		
			
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(5);
		this.addAudioRepeaterItem(repeaterItem,false);
	}

	/**
	 * Opens a pending audio fragment keyed by its start time and assigns the next id. Repeater
	 * type 1 marks the opening.
	 */
	public void startFragmentAudio(long startTime)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.fragmentId = nextFragmentIdAudio;
		nextFragmentIdAudio++;

		pendingAudioFragments.put(new Long(startTime), pendingFragment);

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFragment.fragmentId);
		repeaterItem.setType(8);
		repeaterItem.setRepeaterType(1);
		repeaterItem.setStartTime(startTime);
		this.addAudioRepeaterItem(repeaterItem,false);
	}

	/**
	 * A null packet is ignored without logging. A packet whose start time has no pending fragment
	 * is dropped with a warning. Otherwise it is stored and replayed as repeater type 2.
	 */
	public void addFragmentAudioMediaPacket(long startTime,SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTime));
			if (pendingFragment != null) {	
				pendingFragment.frames.add(mediaPacket);
				
				SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
				repeaterItem.setFragmentId(pendingFragment.fragmentId);
				repeaterItem.setType(8);
				repeaterItem.setRepeaterType(2);
				repeaterItem.setStartTime(startTime);
				repeaterItem.setMediaPacket(mediaPacket);
				this.addAudioRepeaterItem(repeaterItem,false);
			}else{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.regionMatches(63 * 33,
						"")+this.getContextStr()+FileChunk.regionMatches(27 * 53, "")+startTime);				
			}
		}
	}
	/**
	 * Returns the smaller of the two tracks' last start timecodes, ignoring any value that is not
	 * positive, or -1 when neither track has one. For example, audio 5000 and video 3000 give
	 * 3000, and audio 0 with video 3000 also gives 3000.
	 */
	private final long getCommonLastStartTimecode(){
		long audioLastStartTimecode = this.audioFragments.getLastStartTimecode();
		long videoLastStartTimecode = this.videoFragments.getLastStartTimecode();
		long ret = -1;
		if (audioLastStartTimecode > 0 && videoLastStartTimecode > 0 )
			ret = Math.min(audioLastStartTimecode, videoLastStartTimecode);
		else if (audioLastStartTimecode > 0)
			ret = audioLastStartTimecode;
		else if (videoLastStartTimecode > 0)
			ret = videoLastStartTimecode;
		return ret;
	}

	/**
	 * The final step for a fragment. It removes the pending entry, so a header arriving twice for
	 * one start time is ignored the second time. It then stores the fragment and rebuilds the
	 * manifest, and records repeater type 3 with the header and media info. Its duration must
	 * already have been set by endFragmentAudio.
	 */
	public void setFragmentAudioHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoAudio mediaInfoAudio)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.remove(new Long(startTime));
		if (pendingFragment != null){
			pendingFragment.mediaInfoAudio = mediaInfoAudio;

			addPendingFragment(audioFragments, pendingFragment, fragmentHeader,this.getCommonLastStartTimecode());
	
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(3);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setFragmentHeader(fragmentHeader);
			repeaterItem.setMediaInfoAudio(mediaInfoAudio);
			this.addAudioRepeaterItem(repeaterItem,false);
			
			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(Base64.substring("",
						2 - -27)+this.getContextStr()+Base64.substring("", 13 - -50)+pendingFragment.fragmentId+FileChunk.regionMatches(2 + 82, "")+pendingFragment.frames.size()+Base64.substring("", 357 / 92)+pendingFragment.duration/10000L);
		}
	}

	/**
	 * Used only when end time is before start time. It adds up each gap between consecutive frame
	 * timecodes plus the gap from the last frame to endTime, and substitutes the last non-negative
	 * gap for a negative one. For timecodes 0, 400, 800, 300 and endTime 700: 400 + 400 + 400
	 * (substituted) + 400 = 1600. With no frames it returns 0.
	 */
	public long recalculateDuration(SmoothStreamingPendingFragment pendingFragment,long endTime){
		// sum the gaps between frame timecodes, reusing the previous gap where timecodes go backwards
		Iterator<SmoothStreamingMediaPacket> iter = pendingFragment.frames.iterator();
		long lastTimecode = -1;
		long lastTimecode2 = 0;
		long newDuration = 0;
		while(iter.hasNext()){
			SmoothStreamingMediaPacket mediaPacket= iter.next();
			long tc = mediaPacket.getTimecode();
			if (lastTimecode >= 0){
				long d = tc - lastTimecode;
				if (d < 0){
					// lastTimecode2 starts at 0, so a negative gap before any positive one
					// contributes nothing.
					d = lastTimecode2;
				}else
					lastTimecode2 = d;
				newDuration+=d;
			}
			lastTimecode = tc;
		}
		
		if (lastTimecode >= 0){
			long d = endTime - lastTimecode;
			if (d < 0){
				d = lastTimecode2;
			}
			newDuration+=d;
		}
		return newDuration;
	}
	/**
	 * Sets the duration but leaves the entry pending, so setFragmentAudioHeader can still find it
	 * afterwards. This is the only audio event recorded with trimming enabled. A start time with
	 * no pending fragment only logs a warning.
	 */
	public void endFragmentAudio(long startTime, long endTime)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingAudioFragments.get(new Long(startTime));
		if (pendingFragment != null){
			// A negative duration means the end timecode is before the start, and the duration is
			// rebuilt from frame gaps instead.
			pendingFragment.duration = endTime - startTime;
			
			if (pendingFragment.duration < 0){
				long newDuration = this.recalculateDuration(pendingFragment, endTime);
				pendingFragment.duration = newDuration;
			}
			
			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(8);
			repeaterItem.setRepeaterType(4);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setEndTime(endTime);
			this.addAudioRepeaterItem(repeaterItem,true);
		}else{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.regionMatches(90 + 117,
					"")+this.getContextStr()+FileChunk.regionMatches(610 / 108, "")+startTime);				
		}
	}

	/**
	 * Video counterpart of clearFragmentAudio, recording repeater type 5 on the video list.
	 */
	public void clearFragmentVideo()
	{
		pendingVideoFragments.clear();
		videoFragments.clear();
		this.updateISMCXML();		
			
		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(5);
		this.addVideoRepeaterItem(repeaterItem,false);
	}

	/**
	 * Video counterpart of startFragmentAudio, with its own id counter and pending map.
	 */
	public void startFragmentVideo(long startTime)
	{
		SmoothStreamingPendingFragment pendingFragment = new SmoothStreamingPendingFragment();
		pendingFragment.startTime = startTime;
		pendingFragment.fragmentId = nextFragmentIdVideo;
		nextFragmentIdVideo++;

		pendingVideoFragments.put(new Long(startTime), pendingFragment);

		SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
		repeaterItem.setFragmentId(pendingFragment.fragmentId);
		repeaterItem.setType(9);
		repeaterItem.setRepeaterType(1);
		repeaterItem.setStartTime(startTime);
		this.addVideoRepeaterItem(repeaterItem,false);
	}

	/**
	 * Same rules as the audio version: null packets are ignored, and packets with an unknown start
	 * time are dropped with a warning.
	 */
	public void addFragmentVideoMediaPacket(long startTime,SmoothStreamingMediaPacket mediaPacket)
	{
		if (mediaPacket != null)
		{
			SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
			if (pendingFragment != null) {
				pendingFragment.frames.add(mediaPacket);
				
				SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
				repeaterItem.setFragmentId(pendingFragment.fragmentId);
				repeaterItem.setType(9);
				repeaterItem.setRepeaterType(2);
				repeaterItem.setStartTime(startTime);
				repeaterItem.setMediaPacket(mediaPacket);
				this.addVideoRepeaterItem(repeaterItem,false);
			}else{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.regionMatches(810 / 221,
						"")+this.getContextStr()+FileChunk.regionMatches(628 / 122, "")+startTime);				
			}
		}
	}

	/**
	 * Removes the pending video fragment, stores it, rebuilds the manifest and records repeater
	 * type 3. A start time with no pending fragment is silently ignored.
	 */
	public void setFragmentVideoHeader(long startTime, SmoothStreamingFragmentHeader fragmentHeader, SmoothStreamingMediaInfoVideo mediaInfoVideo)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.remove(new Long(startTime));
		if (pendingFragment != null){
			pendingFragment.mediaInfoVideo = mediaInfoVideo;

			addPendingFragment(videoFragments, pendingFragment, fragmentHeader,this.getCommonLastStartTimecode());

			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(3);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setFragmentHeader(fragmentHeader);
			repeaterItem.setMediaInfoVideo(mediaInfoVideo);
			this.addVideoRepeaterItem(repeaterItem,false);
		
			if (maxChunkLogCount == 0 || pendingFragment.fragmentId <= maxChunkLogCount)
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).info(FileChunk.regionMatches(13 * 59, "")+this.getContextStr()+Base64.substring("", 32 - -18)+pendingFragment.fragmentId+Base64.substring("", 9 * 21)+pendingFragment.frames.size()+Base64.substring("", 43 * 61)+pendingFragment.duration/10000L);
		}
	
	}

	/**
	 * Sets the video fragment duration, falling back to recalculateDuration when it would be
	 * negative. It records repeater type 4 with trimming, and leaves the fragment pending until
	 * its header arrives.
	 */
	public void endFragmentVideo(long startTime, long endTime)
	{
		SmoothStreamingPendingFragment pendingFragment = pendingVideoFragments.get(new Long(startTime));
		if (pendingFragment != null){
			pendingFragment.duration = endTime - startTime;
			
			if (pendingFragment.duration < 0){
				long newDuration = this.recalculateDuration(pendingFragment, endTime);
				pendingFragment.duration = newDuration;
			}

			SmoothStreamingRepeaterHolder repeaterItem = new SmoothStreamingRepeaterHolder();
			repeaterItem.setFragmentId(pendingFragment.fragmentId);
			repeaterItem.setType(9);
			repeaterItem.setRepeaterType(4);
			repeaterItem.setStartTime(startTime);
			repeaterItem.setEndTime(endTime);
			this.addVideoRepeaterItem(repeaterItem,true);
		}else{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).warn(FileChunk.regionMatches(-20 - -34,
					"")+this.getContextStr()+Base64.substring("", 1030 / 248)+startTime);				
		}
	}

	/**
	 * Rebuilds every manifest section from the stored fragments. It does nothing when both tracks
	 * are empty. Sections are built into local buffers first, and the shared fields are swapped in
	 * one synchronized block. Any exception thrown before that block is logged, and the previous
	 * manifest stays published.
	 */
	public void updateISMCXML()
	{
		try
		{
			final String NL = "\n";

			StringBuffer streamIndexVideoBuff = new StringBuffer("");
			StringBuffer qualityLevelVideoBuff = new StringBuffer("");
			StringBuffer samplesVideoBuff = new StringBuffer();
			StringBuffer streamIndexAudioBuff = new StringBuffer("");
			StringBuffer qualityLevelAudioBuff = new StringBuffer("");
			StringBuffer samplesAudioBuff = new StringBuffer();
			StringBuffer dataTracks = new StringBuffer();
			StringBuffer playReadyProtectionBuff = new StringBuffer();

			int videoFragmentsCount = videoFragments.size();
			int audioFragmentsCount = audioFragments.size();
			int dataTracksCount = this.dataTracks.getDataTrackCount();

			if (videoFragmentsCount > 0 || audioFragmentsCount > 0) {
				long[] audioRange = audioFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);
				long[] videoRange = videoFragments.getStartStopTimecodes(smoothManifestMinFragmentCount);

		
				// The window length is the configured target scaled by 10000, but never shorter
				// than the third value of either track's range. For example, 24000 gives
				// 240,000,000 unless a track reports more.
				long duration = 10000 * smoothManifestTargetDuration;
				if (audioRange != null)
				{
					duration = Math.max(duration, audioRange[2]);
				}
				if (videoRange != null)
				{
					duration = Math.max(duration, videoRange[2]);
				}

				long startTimecode = -1;
				long stopTimecode = -1;
				// calculate time range
				if (audioRange != null && videoRange != null)
				{
					long commonStartTimecode = Math.max(audioRange[0], videoRange[0]);
					long commonStopTimecode  = Math.min(audioRange[1], videoRange[1]);

					long recomendedDuration = commonStopTimecode - commonStartTimecode;
					if (recomendedDuration >= duration)
					{
						stopTimecode = commonStopTimecode;
						startTimecode = stopTimecode - duration;
						if (startTimecode < 0)
						{
							startTimecode = 0;
							stopTimecode = startTimecode + duration;
						}

					}
					else if (recomendedDuration > 0)
					{
						startTimecode = commonStartTimecode;
						stopTimecode = startTimecode + duration;
						long allStopTimecode = Math.max(audioRange[1], videoRange[1]);
						if (stopTimecode > allStopTimecode)
						{
							stopTimecode = allStopTimecode;
							startTimecode = stopTimecode - duration;
							if (startTimecode < 0)
							{
								startTimecode = 0;
								stopTimecode = startTimecode + duration;
							}
						}
					}
					else
					{
						stopTimecode = Math.max(audioRange[1], videoRange[1]);
						startTimecode = stopTimecode - duration;

						// Every branch clamps the start at 0 and keeps the full duration. Early in
						// a stream the window therefore reaches beyond the newest fragment.
						if (startTimecode < 0)
						{
							startTimecode = 0;
							stopTimecode = startTimecode + duration;
						}
					}

				}
				else if (audioRange != null)
				{
					stopTimecode = audioRange[1];
					startTimecode = stopTimecode - duration;

					if (startTimecode < 0)
					{
						startTimecode = 0;
						stopTimecode = startTimecode + duration;
					}
				}
				else if (videoRange != null)
				{
					stopTimecode = videoRange[1];
					startTimecode = stopTimecode - duration;

					if (startTimecode < 0)
					{
						startTimecode = 0;
						stopTimecode = startTimecode + duration;
					}
				}

				// Build smooth media header
				StringBuffer smoothStreamingMediaHeader = new StringBuffer();

				smoothStreamingMediaHeader.append(FileChunk.regionMatches(670 / 109, "")
						+ smoothStreamingMediaMajorVersion
						+ FileChunk.regionMatches(-34 + 106, "")
						+ smoothStreamingMediaMinorVersion
						+ FileChunk.regionMatches(-7 - 33, "")
						+ readAheadSize
						+ Base64.substring("", 9 * 49));
				smoothStreamingMediaHeader.append(NL);


				//Audio
				if (audioFragmentsCount > 0)
				{

					// Holding the store's lock keeps the media info and the time list from one
					// consistent state of the audio fragments.
					synchronized (audioFragments.getLock())
					{


						SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();

						// Build stream index
						streamIndexAudioBuff.append(Base64.substring("", -49 - -19));

						// Quality level
						String codecPrivateData = "";
						{
							if (mediaInfoAudio.getAudioWaveFormatEx() != null)
							{
								codecPrivateData = FileChunk.regionMatches(-37 + 85, "") + BufferUtils.encodeHexString(mediaInfoAudio.getAudioWaveFormatEx()) + "";
							}
						}
						String fourCC = mediaInfoAudio.getAudioFourCC();

						qualityLevelAudioBuff.append(Base64.substring("", 50 + 126) + fourCC
								+ Base64.substring("", 101 - 34) + mediaInfoAudio.getAudioSamplingRate()
								+ Base64.substring("", 21 * 49) + mediaInfoAudio.getAudioChannels()
								+ Base64.substring("", 988 / 215) + mediaInfoAudio.getAudioBitsPerSample()
								+ FileChunk.regionMatches(958 / 179, "") + mediaInfoAudio.getAudioPacketSize()
								+ FileChunk.regionMatches(-15 - 17, "") + mediaInfoAudio.getAudioTag()
								+ "" + codecPrivateData + FileChunk.regionMatches(82 - 13, ""));

						qualityLevelAudioBuff.append(NL);

						// Each entry has a start in [0] and a stop in [1]. Only the last sample
						// gets a duration attribute (stop minus start), and earlier samples give
						// only their start.
						List<long[]> timeInfoList = audioFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);

						int idx = 0;

						for (long timeInfo[] : timeInfoList)
						{
							idx++;
							// only the last sample carries its duration
							String durationAttr = "";
							if (idx == timeInfoList.size())
							{
								durationAttr = FileChunk.regionMatches(716 / 132, "") + (timeInfo[1]-timeInfo[0]) + "";
							}
							samplesAudioBuff.append(FileChunk.regionMatches(35 - -30, "") + timeInfo[0] + "" + durationAttr
									+ Base64.substring("", 11 - -64) + NL);
						}
					}
				}

				// video 
				if (videoFragmentsCount > 0)
				{

					// The video section follows the same pattern under the video store's lock: one
					// stream index, one quality level, then samples.
					synchronized (videoFragments.getLock())
					{
						SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();

						streamIndexVideoBuff.append(FileChunk.regionMatches(5 + 116, "")
								+ mediaInfoVideo.getVideoWidth() + Base64.substring("", 997 / 148)
								+ mediaInfoVideo.getVideoHeight() + Base64.substring("", 362 / 119)
								+ mediaInfoVideo.getDisplayWidth()
								+ Base64.substring("", 27 + 65)
								+ mediaInfoVideo.getDisplayHeight()
								+ Base64.substring("", 39 * 29) + FileChunk.regionMatches(3 - 23, "")
								+ Base64.substring("", 989 / 176) + Base64.substring("", 963 / 223)
								+ Base64.substring("", 509 / 81));
						streamIndexVideoBuff.append(NL);

						String codecPrivateData = "";
						// Codec private data is hex-encoded and appended only when present.
						// Otherwise the attribute is left out entirely.
						if (mediaInfoVideo.getVideoCodecPrivateData() != null)
						{
							codecPrivateData = FileChunk.regionMatches(585 / 140, "") + BufferUtils.encodeHexString(mediaInfoVideo.getVideoCodecPrivateData()) + "";
						}
						qualityLevelVideoBuff.append(Base64.substring("", 59 * 45) + mediaInfoVideo.getVideoFourCC()
								+ FileChunk.regionMatches(45 * 39, "")
								+ mediaInfoVideo.getVideoWidth() + Base64.substring("", 18 + 65)
								+ mediaInfoVideo.getVideoHeight() + "" + codecPrivateData + Base64.substring("", 100 + 87));
						qualityLevelVideoBuff.append(NL);

						List<long[]> timeInfoList = videoFragments.getTimeInfo(startTimecode, stopTimecode, smoothManifestMinFragmentCount);

						int idx = 0;

						for (long timeInfo[] : timeInfoList)
						{
							idx++;
							// only the last sample carries its duration
							String durationAttr = "";
							if (idx == timeInfoList.size())
							{
								durationAttr = Base64.substring("", -90 + 127) + (timeInfo[1]-timeInfo[0]) + "";
							}
							samplesVideoBuff.append(FileChunk.regionMatches(-27 - -39, "") + timeInfo[0] + "" + durationAttr
									+ Base64.substring("", -5 - -28) + NL);
						}
					}
				}

				// The data-track section is appended only when at least one data track exists, but
				// xmlData is always replaced, possibly with empty text.
				if (dataTracksCount > 0)
				{
					LiveStreamPacketizerSmoothStreamerUtils.formatDataTracks(dataTracks,this.dataTracks);
				}

				// With a key set, the protection header bytes are Base64-encoded into a protection
				// section. A null header still produces the section, with empty encoded content.
				if( this.playReadyKeyInfo != null ){
					String encodedHeaderBytes = "";
					byte[] headerBytes = playReadyKeyInfo.getProtectionHeaderBytes();
					if( headerBytes != null )
						encodedHeaderBytes = Base64.encodeBytes(headerBytes, 8);  
					playReadyProtectionBuff.append(FileChunk.regionMatches(22 - 14, ""));
					playReadyProtectionBuff.append( FileChunk.regionMatches(-41 - -17, "")
							+ encodedHeaderBytes 
							+ FileChunk.regionMatches(-62 - 25, "")
							+ NL);
					playReadyProtectionBuff.append(Base64.substring("", 5 + 75));
				}				
				
				// Build manifest				
				synchronized(ismcXMLLock)
				{
					StringBuffer streamingManifest = new StringBuffer();

					streamingManifest.append(Base64.substring("", 17 * 39));

					streamingManifest.append(smoothStreamingMediaHeader);
					this.xmlSmoothStreamingMedia = smoothStreamingMediaHeader.toString();
					
					this.xmlIsAudio = audioFragmentsCount>0;
					if (this.xmlIsAudio){
						streamingManifest.append(streamIndexAudioBuff);
						streamingManifest.append(qualityLevelAudioBuff);
						streamingManifest.append(samplesAudioBuff);
						streamingManifest.append(Base64.substring("", -34 - -26));
					}

					this.xmlIsVideo = videoFragmentsCount>0;
					if (this.xmlIsVideo){
						// The full manifest gets the video stream index with one substring
						// removed. xmlStreamIndexVideo, set below, keeps the text without that
						// removal.
						streamingManifest.append(streamIndexVideoBuff.toString().replace(Base64.substring("", 21 - -38), ""));

						streamingManifest.append(qualityLevelVideoBuff);
						streamingManifest.append(samplesVideoBuff);
						streamingManifest.append(Base64.substring("", 19 * 15));
					}
					// Section fields are replaced on every build even for an empty track, so a
					// track with no fragments publishes empty strings and a false flag.
					this.xmlStreamIndexVideo = streamIndexVideoBuff.toString();
					this.xmlQualityLevelVideo = qualityLevelVideoBuff.toString();
					this.xmlSamplesVideo = samplesVideoBuff.toString();
					this.xmlStreamIndexAudio =  streamIndexAudioBuff.toString();
					this.xmlQualityLevelAudio = qualityLevelAudioBuff.toString();
					this.xmlSamplesAudio  = samplesAudioBuff.toString();
					
					this.xmlIsData = dataTracksCount>0;
					if (this.xmlIsData){
						streamingManifest.append(dataTracks);
					}
					this.xmlData = dataTracks.toString();
					

					// Protection is flagged whenever the protection buffer received any text,
					// which happens only when a key was set.
					this.xmlIsProtection = playReadyProtectionBuff.length()>0;
					if (this.xmlIsProtection){
						streamingManifest.append(playReadyProtectionBuff);
					}
					this.xmlProtection = playReadyProtectionBuff.toString();
					streamingManifest.append(Base64.substring("", 190 / 35));
					this.xmlISMC = streamingManifest.toString();
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerSmoothStreaming.class).error(FileChunk.regionMatches(35 - 33, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 until video media info exists, and reads it under the store lock.
	 */
	public int getVideoBitrate()
	{
		int bitrate = 0;

		synchronized (videoFragments.getLock())
		{
			SmoothStreamingMediaInfoVideo mediaInfoVideo = videoFragments.getMediaInfoVideo();
			if (mediaInfoVideo != null)
				bitrate = mediaInfoVideo.getVideoBitrate();
		}
				
		return bitrate;
	}
	
	public int getAudioBitrate()
	{
		int bitrate = 0;

		synchronized (audioFragments.getLock())
		{
			SmoothStreamingMediaInfoAudio mediaInfoAudio = audioFragments.getMediaInfoAudio();
			if (mediaInfoAudio != null)
				bitrate = mediaInfoAudio.getAudioBitrate();
		}
				
		return bitrate;
	}


	/**
	 * Looks up stored fragment bytes by timecode. The result depends entirely on the fragment
	 * store, including when no fragment matches.
	 */
	public RTPPacketFragmentList getAudioPacket(long timecode, boolean ismSource)
	{
		return audioFragments.getFragmentBytes(timecode, ismSource);
	}

	
	/**
	 * Passes a sample duration of 0 to the three-argument form.
	 */
	public RTPPacketFragmentList getVideoPacket(long timecode, boolean ismSource)
	{
		return this.getVideoPacket(timecode, ismSource, 0);
	}

	public RTPPacketFragmentList getVideoPacket(long timecode, boolean ismSource, int sampleDurration)
	{
		return videoFragments.getFragmentBytes(timecode, ismSource, sampleDurration);
	}

	/**
	 * Each getter returns one field under ismcXMLLock. A caller needing several sections from the
	 * same build should hold getManifestLock() across the calls.
	 */
	public String getXMLSmoothStreamingMedia(){
		String ret = null;
		synchronized(ismcXMLLock){
			ret = this.xmlSmoothStreamingMedia;
		}
		return ret;
	}
	public boolean isXMLIsVideo(){
		boolean ret = false;
		synchronized(ismcXMLLock){
			ret = this.xmlIsVideo;
		}
		return ret;
	}
	
	public String getXMLStreamIndexVideo(){
		String ret = null;
		synchronized(ismcXMLLock){
			ret = this.xmlStreamIndexVideo;
		}
		return ret;
	}
	public String getXMLQualityLevelVideo(){
		String ret = null;
		synchronized(ismcXMLLock){
			ret = this.xmlQualityLevelVideo;
		}
		return ret;
	}
	public String getXMLSamplesVideo(){
		String ret = null;
		synchronized(ismcXMLLock){
			ret = this.xmlSamplesVideo;
		}
		return ret;
	}
	
	public boolean isXMLIsAudio(){
		boolean ret = false;
		synchronized(ismcXMLLock){
			ret = this.xmlIsAudio;
		}
		return ret;
	}
	public boolean isXMLIsData(){
		boolean ret = false;
		synchronized(ismcXMLLock){
			ret = this.xmlIsData;
		}
		return ret;
	}
	public boolean isXMLIsProtection(){
		boolean ret = false;
		synchronized(ismcXMLLock){
			ret = this.xmlIsProtection;
		}
		return ret;
	}
	
	public String getXMLStreamIndexAudio(){
		String ret = null;
		synchronized(ismcXMLLock){
			ret = this.xmlStreamIndexAudio;
		}
		return ret;
	}
	public String getXMLQualityLevelAudio(){
		String ret = null;
		synchronized(ismcXMLLock){
			ret = this.xmlQualityLevelAudio;
		}
		return ret;
	}
	public String getXMLSamplesAudio(){
		String ret = null;
		synchronized(ismcXMLLock){
			ret = this.xmlSamplesAudio;
		}
		return ret;
	}

	public String getXMLData(){
		String ret = null;
		synchronized(ismcXMLLock){
			ret = this.xmlData;
		}
		return ret;
	}
	public String getXMLProtection(){
		String ret = null;
		synchronized(ismcXMLLock){
			ret = this.xmlProtection;
		}
		return ret;
	}
	
	
	
	/**
	 * Returns the complete manifest from the last successful build that had fragments.
	 */
	public String getXMLISMC()
	{
		String ret = null;
		synchronized(ismcXMLLock){
			ret = this.xmlISMC;
		}
		return ret;
	}


	/**
	 * Uses the longer of the two tracks' stored durations, divided by 10000.
	 */
	public long getPlaylistDuration()
	{
		return Math.max(videoFragments.getDuration(),audioFragments.getDuration())/MILLISTOSILVERLIGHT;
	}

	/**
	 * A window of 0 always passes. Otherwise it passes only once the stored duration has reached
	 * the window. For example, a window of 30 with a duration of 25 gives false.
	 */
	public boolean testPlaylistDuration(long httpSmoothStreamingDVRWindowDuration)
	{
		long duration = getPlaylistDuration();
		if (httpSmoothStreamingDVRWindowDuration != 0 && duration < httpSmoothStreamingDVRWindowDuration)
		{
			return false;
		}
		return true;
	}
	/**
	 * Returns the shared data-track container itself. Its changes are guarded by ismcXMLLock
	 * through its constructor argument.
	 */
	public SmoothStreamingDataTracks getDataTracks(){
		return this.dataTracks;
	}

}
