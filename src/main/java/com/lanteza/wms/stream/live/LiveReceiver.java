/*
 * Assembles live FLV-style audio, video and data messages from chunks, stamps them with timecodes
 * and sequence numbers, and publishes them in batches for playback. Each addAudioData,
 * addVideoData or addDataData call appends bytes to the packet in progress for that type. Once a
 * packet is complete it is checked for codec configuration and queued, either in pendingPackets or
 * in a LiveReceiverPacketSorter. It is then handed to lazily created packetizer, transcoder and
 * DVR runners, and checkFlush decides whether to publish. Publishing builds a fresh list from the
 * previous one plus the queued packets, trims it to the latency window and swaps it into
 * packetList, which readers use without locking. Codec configurations are kept in timecode-keyed
 * sorted maps, so a lookup for any timecode returns the configuration in force at that point.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.mpeg2.MPEG2CodecConfigInfo;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4CodecConfigInfo;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livedvr.DvrRecorderList;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

/**
 * One instance serves one stream, and init must run before any other call. The add methods,
 * flushes and resets all dereference the stream field that init sets.
 */
public class LiveReceiver implements IMediaStreamMetaDataProvider, ILiveReceiver {
	private IMediaStream stream = null;
	/**
	 * Complete packets waiting for the next flush when the sorter is off. flushPackets appends
	 * them to the next published list and then clears this one.
	 */
	private List pendingPackets = new ArrayList();  //List<AMFPacket>
	/**
	 * Newest key frame queued since the last flush. It is copied to lastKeyFramePacket only while
	 * a flush publishes, never when the frame arrives.
	 */
	private AMFPacket lastKeyFrame = null;
	/**
	 * Packets being assembled from chunks, one per media type. Each stays non-null across calls
	 * until its last byte arrives, and is set back to null once the completed packet has been
	 * handled.
	 */
	private AMFPacket videoPacket = null, audioPacket = null, dataPacket = null;
	/**
	 * Counts accepted packets of all three types. Without the sorter it becomes each packet's
	 * sequence number, and it drives the ten-packet rule that lets maxTimecode move backwards.
	 */
	private long packetCounter = 0;
	/**
	 * Sequence source for packets released by the sorter, so sequence numbers follow release order
	 * rather than arrival order.
	 */
	private long sortedCounter = 0;
	/**
	 * Width in milliseconds of the window that trim keeps, measured back from the newest published
	 * packet's timecode.
	 */
	private int maxLatency = 8000;
	/**
	 * Multiplied with maxLatency to cap the published list length; with the defaults the cap is
	 * 200 * 8000 / 1000 = 1600 packets.
	 */
	private int maxPacketsPerSecond = 200;
	private int src = 0;
	/**
	 * Milliseconds added to each incoming audio or video timecode before any other use; data
	 * messages get no such offset.
	 */
	private int audioDelay = 0, videoDelay = 0;
	/**
	 * Timecode bookkeeping, with -1 meaning none yet. Received is updated per accepted packet,
	 * Flush copies Received when a flush publishes, and Sent copies Flush when getPlayPackets is
	 * called, so the three trail each other in that order.
	 */
	private long lastReceivedAudioTC = -1, lastReceivedVideoTC = -1, lastReceivedDataTC = -1, lastSentAudioTC = -1, lastSentVideoTC = -1, lastSentDataTC = -1, lastFlushAudioTC = -1, lastFlushVideoTC = -1, lastFlushDataTC = -1;
	  
	private ThreadPool threadPool = null;
	/**
	 * When true, every flush queues a wake-up that calls doIdle on the stream's players and
	 * matching RTP sessions through the vhost thread pool.
	 */
	private boolean threadedNotifyEnabled = false;
	private boolean useSorter = false;
	/**
	 * Passed with the current wall time to the sorter's getPackets on every flush; read from the
	 * properties in init.
	 */
	private int sorterWindow = 250;
	private LiveReceiverPacketSorter packetSorter = null;
    /**
     * A non-forced flush is due once the stream timecode or the wall clock has advanced by at
     * least this many milliseconds since the previous one.
     */
    private int flushThreshold = 50;
    /**
     * Highest timecode given to a non-forced checkFlush; compared against lastFlushTC to measure
     * stream-time progress since the last flush.
     */
    private long maxFlushTC = -1;
    private long lastFlushTC = -1;
    /**
     * Wall time of the latest non-forced checkFlush; lastFlushRTTime holds the wall time at the
     * last timed flush.
     */
    private long flushTime = -1;
    private long lastFlushRTTime = -1;
    
    private boolean debugEnabled = false;
	 /**
	  * Stream timecode and wall time captured at the first flush after a start or reset;
	  * flushPackets measures drift against this pair.
	  */
	 private long baseFlushTC = -1;
	 private long baseTime = -1;
	 private long lastFlushTime = -1;
	 private long lastNotifyTime = -1;
	 
	 private boolean timecodeDebugEnabled = false;
	 /**
	  * Wall time elapsed since the base flush minus stream time elapsed, refreshed on each flush;
	  * a positive value means stream timecodes advance slower than the wall clock.
	  */
	 private long timecodeOffset = 0;
	 
	 /**
	  * Number of consecutive flushes whose trim removed nothing; reaching three triggers the
	  * deeper pass in trim.
	  */
	 private int trimStreak = 0;
	 private boolean trimmedOnce = false;

    /**
     * Highest recent audio or video timecode and the packet count at which it was set. Both are
     * atomic so getMaxTimecode can be read from other threads while packets are added.
     */
    private AtomicLong maxTimecode = new AtomicLong(-1);
    private AtomicLong maxSequence = new AtomicLong(-1);
    /**
     * Published packet list. It is replaced as a whole on each flush, and this class never changes
     * a list after publishing it, so a reader holding one sees a stable snapshot.
     */
    private AtomicReference<List> packetList = new AtomicReference<List>(new ArrayList()); 	//List<AMFPacket>
    private AtomicReference<List> unusedPacketList = new AtomicReference<List>(new ArrayList()); //List<AMFPacket>
	 /**
	  * Key frame visible to readers, and the newest merged metadata message. onStreamStart hands
	  * the metadata message to new players, and later metadata merges into it.
	  */
	 private AtomicReference<AMFPacket> lastKeyFramePacket = new AtomicReference<AMFPacket>(null);
	 private AtomicReference<AMFPacket> lastMetadataPacket = new AtomicReference<AMFPacket>(null);
	 
	 /**
	  * Set by a start marker and cleared after an end marker; while it is set, incoming video is
	  * dropped instead of queued.
	  */
	 private boolean videoSeqStartSeen = false;
	 private boolean videoSeqEndSeen = false;
	 
	 /**
	  * Audio configurations keyed by timecode. A null value records that no configuration applies
	  * from that timecode on. The map is also the lock for audioCodecId and audioCodecConfigCount.
	  */
	 private SortedMap audioCodecConfigs = new TreeMap(); //SortedMap<Long, AMFPacket>
	 private int audioCodecConfigCount = 0;
	 /**
	  * Stay true until codec information has been reported. For codecs without configuration
	  * packets, they make sure only the first packet triggers a report.
	  */
	 private boolean audioConfigPending = true;
	 private boolean videoConfigPending = true;
	 private AtomicReference<AMFPacket> lastAudioCodecConfig = new AtomicReference<AMFPacket>(null);;
	 
	 /**
	  * Video counterpart of the audio configuration map, with the same null-value rule and locking
	  * role for videoCodecId.
	  */
	 private SortedMap videoCodecConfigs = new TreeMap(); //SortedMap<Long, AMFPacket>
	 private int videoCodecConfigCount = 0;
	 private AtomicReference<AMFPacket> lastVideoCodecConfig = new AtomicReference<AMFPacket>(null);;
	 
	 private LiveStreamPacketizerRunner packetizerRunner = null;
	 private LiveStreamTranscoderRunner transcoderRunner = null;
	 private LiveStreamDvrRunner dvrRunner = null;
	 
	 /**
	  * Packetizers, DVR recorders and transcoders are built on the first packet or metadata
	  * message, not in init; each flag drops to false after its builder runs.
	  */
	 private boolean packetizersPending = true;
	 private boolean dvrPending = true;
	 private boolean transcodersPending = true;
	 
	 private int videoCodecId = -1;
	 private int audioCodecId = -1;
	 
	 private boolean logAbsTimecode = false;
	 private ThreadedNotify threadedNotify = null;
	 
	 /**
	  * Optional H.264 repairs applied in addVideoData, all off unless stream properties enable
	  * them: frame-type correction, the length/start-code mix repair with its count, and insertion
	  * of a missing delimiter and parameter sets.
	  */
	 private boolean fixFrameType = false;
	 private boolean fixNalMix = false;
	 private int fixNalMixCount = 3;
	 private boolean rebuildParamSets = false;
	 
	 /**
	  * Obtained by whichever add method runs first. While it is invalid, every add call returns
	  * before assembling anything.
	  */
	 private LicenseHolder licenseHolder = null;
	 private boolean licenseCheckPending = true;
	 private Object licenseLock = new Object();
	 
	 /**
	  * Serializes checkFlush, so the threshold bookkeeping and flushPackets run for one caller at
	  * a time.
	  */
	 private Object flushLock = new Object();

	 private PacketTimecodeDebug timecodeDebug = null;

	 /**
	  * Drift logging state per media type. The first 30 packets each overwrite the baseline wall
	  * time and timecode, so the baseline ends up being the thirtieth packet. Later packets log
	  * how far their timecode runs ahead of or behind the wall clock.
	  */
	 private class PacketTimecodeDebug
	 {
		 long videoWallTime = -1;
		 long videoTc = -1;
		 int videoCount = 0;
		 long audioWallTime = -1;
		 long audioTc = -1;
		 int audioCount = 0;
		 long lastFlushWallTime = -1;
	 }
	 
	 /**
	  * Runnable that drains notifyQueue one token per pass, and on each pass polls the stream's
	  * players. processingCompleted is read and written only while holding notifyQueue. A token
	  * added while run is finishing is therefore either seen by run or makes notifyThreadedIdle
	  * submit a new run.
	  */
	 class ThreadedNotify implements Runnable
	 {
		 private IMediaStream stream = null;
		 private IApplicationInstance appInstance = null;
		 public List notifyQueue = new ArrayList();
		 public boolean processingCompleted = true;
		 
		 ThreadedNotify(IMediaStream stream)
		 {
			 this.stream = stream;
			 // The application instance is captured once, and every later player and RTP session
			 // lookup goes through it.
			 appInstance = this.stream.getStreams().getAppInstance();
		 }
		 
		 public void run()
	    {
	    	while(true)
	    	{
	    		synchronized(notifyQueue)
	    		{
		    		// Leaving with the flag set lets the next notifyThreadedIdle submit a fresh
		    		// run. Tokens carry no data; they only count pending passes.
		    		if (notifyQueue.size() == 0)
		    		{
		    			processingCompleted = true;
		    			break;
		    		}
		    		
		    		notifyQueue.remove(0);
	    		}
	    		
	    		// Players are looked up by stream name on every pass, so ones that joined since
	    		// the last flush are included.
	    		List playStreams = appInstance.getPlayStreamsByName(stream.getName());
	    		if (playStreams != null)
	    		{
			    	Iterator<IMediaStream> it = playStreams.iterator();
			    	while(it.hasNext())
			    	{
			    		IMediaStream playStream = it.next();
			    		// Each play stream's client is cast to Client and polled with doIdle
			    		// outside the queue lock, so flushes can add tokens meanwhile.
			    		Client client = (Client)playStream.getClient();
			    		client.doIdle();
			    	}
	    		}
              // RTP sessions are polled too, but only those whose RTSP stream exists, is in play
              // mode and has exactly this stream's name.
              List rtpSessions = appInstance.getRTPSessions();
              if (rtpSessions.size() > 0) {
                 String streamName = stream.getName();
                 Iterator rtpSessionsItr = rtpSessions.iterator();
                 while (rtpSessionsItr.hasNext())
                 {
                    RTPSession rtpSession = (RTPSession)rtpSessionsItr.next();
                    RTPStream rtpStream = rtpSession.getRTSPStream();
                    if (rtpStream == null || !rtpStream.isModePlay()) {
                       continue;
                    }

                    String rtpStreamName = rtpStream.getStreamName();
                    if (rtpStreamName == null || !rtpStreamName.equals(streamName)) {
                       continue;
                    }
                    rtpSession.doIdle();
                 }
              }
	    	}
	    	
	    }
	 }

    /**
     * Builds the transcoders named in the stream's transcoder list. A name is skipped when empty,
     * when the application's control rejects it, when the vhost has no definition for it, when
     * transcoding is unavailable or when the factory returns null. Accepted transcoders go on the
     * stream and into a map handed to a new LiveStreamTranscoderRunner, created only when at least
     * one is accepted.
     */
    private final void createTranscoders() {
		int createCount = 0;
		IVHost vhost = null;
		Map liveTranscoders = new HashMap();
		
    	String transList = (String)stream.getLiveStreamTranscoderList();
    	if (transList != null && transList.length() > 0)
    	{
        	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
        	if (appInstance != null)
        	{
        		appInstance.getStreams();
        		stream.getName();

            	vhost = appInstance.getVHost();
            	LiveStreamTranscoderList transDefList = vhost.getLiveStreamTranscoderList();
        		
            	transList = transList.replace("", "").replace("", "");
        		// The list is split into candidate names; surrounding whitespace is trimmed from
        		// each below.
        		String transListAry[] = transList.split(FileChunk.regionMatches(-62 - -47, ""));
        		for(int t=0; t<transListAry.length; t++)
        		{
        			String transName = transListAry[t].trim();
        			if (transName.length() == 0)
        				continue;
        			if (!appInstance.getLiveStreamTranscoderControl().isLiveStreamTranscode(transName, (IMediaStream)stream))
        				continue;
        			LiveStreamTranscoderItem liveStreamTranscoderItem = transDefList.getLiveStreamTranscoderDef(transName);
        			if (liveStreamTranscoderItem == null)
        				continue;
        			
                  if (!LiveStreamTranscoder.isTranscoderAvailable())
                     continue;

        			ILiveStreamTranscoder liveTranscoder = LiveStreamTranscoderFactory.createInstance(stream, liveStreamTranscoderItem);
        			if (liveTranscoder == null)
        				continue;
                  
              // Only a transcoder that carries a license holder reaches the steps below. One
              // without a holder is neither stored on the stream nor counted.
              LicenseHolder lh = liveTranscoder.getLicenseHolder();
              if (lh != null) {
                 liveTranscoder.isTemplateLoaded();
                 if(liveTranscoder.isTemplateLoaded()) {
                      try
                	    {
                    	   boolean isOk = true;
                    	   
                    	   int uid = 1;
                    	   BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.regionMatches(54 + 121, ""));
                    	   BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", -52 - -4));
                    	   byte[] b1 = bi1.toByteArray();
                    	   byte[] b2 = bi2.toByteArray();
                    	   byte[] sn = new byte[ModuleConnect.lc.length];
                    	   byte[] msg = new byte[ModuleConnect.lc.length];
                    	   System.arraycopy(ModuleConnect.lc, 0, sn, 0, ModuleConnect.lc.length);
                    	   System.arraycopy(ModuleConnect.lc, 0, msg, 0, ModuleConnect.lc.length);
                        for(int q=0; q<msg.length; q++)
                        {
                    		msg[q] = (byte)(msg[q] ^ b1[(q+11)%b1.length]);
                        }
                		
                		LicenseCounter al = Server.getInstance().getLicenseCounter(uid);
                        LicenseCounter uc = ((ApplicationInstance)appInstance).getLicenseCounter(uid);
                        
                        synchronized(al)
                        {
                            isOk = uc.validateNewConnection(lh, sn);
                        	if (isOk)
                        		uc.acceptConnection(lh, msg);
                        	else
                        		uc.rejectConnection(lh, 0, msg);
                        }
                        
                		if (sn != null)
                		{
                            byte[] cm = new byte[ModuleConnect.lc.length];
                            System.arraycopy(ModuleConnect.lc, 0, cm, 0, ModuleConnect.lc.length);
                            for(int q=0; q<ModuleConnect.lc.length; q++)
                            {
                            	cm[q] = (byte)(cm[q] ^ b2[(q+3)%b2.length]); 
                            	cm[q] = (byte)(cm[q] ^ b1[(q+8)%b1.length]); 
                            	cm[q] = (byte)(cm[q] ^ b2[(q+2)%b2.length]); 
                            	cm[q] = (byte)(cm[q] ^ b1[(q+1)%b1.length]);
                            
                            	if (cm[q] != sn[q])
                            	{
                            		WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.substring("", 480 / 117) + sn[q] + "" + cm[q]);
                            		System.exit(1);
                            	}

                            }
                		}
                		
                		if (msg != null)
                		{
                            byte[] cm = new byte[ModuleConnect.lc.length];
                            System.arraycopy(ModuleConnect.lc, 0, cm, 0, ModuleConnect.lc.length);
                            for(int q=0; q<ModuleConnect.lc.length; q++)
                            {
                            	byte orig = cm[q];
                            	cm[q] = (byte)(cm[q] ^ b1[(q+11)%b1.length]); 
                            	byte step1 = cm[q];
                            	cm[q] = (byte)(cm[q] ^ b2[(q+8)%b2.length]); 
                            	byte step2 = cm[q];
                            	
                            
                            	if (msg[q] != cm[q])
                            	{
                            		WMSLoggerFactory.getLogger((Class)null).error(Base64.substring("", 23 - -41) + q + Base64.substring("", 17 - 33) + msg[q] + FileChunk.regionMatches(5 * 41, "") + cm[q] + FileChunk.regionMatches(-12 - -7, "") + orig + "" + step1 + "" + step2 + "" + FileChunk.regionMatches(3 * 61, "") + b1.length + "" + b2.length + Base64.substring("", 51 * 37) + msg.length + "" + ModuleConnect.lc.length + "" + cm.length + "");
                            		System.exit(1);
                            	}
                            }
                		}
                		
                		if (!isOk)
                		{
                			WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.substring("", 63 - -46), appInstance.getContextStr() + "" + stream.getName()));
                		}
	                  }
	                  catch(Exception e) {}
                 }
	                  
                    // Exceptions in this registration block are caught and ignored, so the
                    // transcoder is still stored on the stream and counted afterwards.
                    try
                	 {
                    	BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 741 / 200));
                     BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 33 * 23));
                     byte[] b1 = bi1.toByteArray();
                     byte[] b2 = bi2.toByteArray();
                                    		
                  	   byte[] msg = new byte[ModuleConnect.lc.length];
                  	   System.arraycopy(ModuleConnect.lc, 0, msg, 0, ModuleConnect.lc.length);
                      for(int q=0; q<msg.length; q++)
                      {
                      	msg[q] = (byte)(msg[q] ^ b1[(q+11)%b1.length]);
                      }

              			Server.getInstance().registerLiveStreamTranscoder(liveTranscoder, msg);
              			
              			if (msg != null)
                		{
                            byte[] cm = new byte[ModuleConnect.lc.length];
                            System.arraycopy(ModuleConnect.lc, 0, cm, 0, ModuleConnect.lc.length);
                            for(int q=0; q<ModuleConnect.lc.length; q++)
                            {
                            	cm[q] = (byte)(cm[q] ^ b1[(q+11)%b1.length]); 
                            	cm[q] = (byte)(cm[q] ^ b2[(q+13)%b2.length]); 
                            
                            	if (cm[q] != msg[q])
                            	{
                            		WMSLoggerFactory.getLogger(LiveReceiver.class).error(Base64.substring("", 105 + 105) + msg[q] + "" + cm[q]);
                            		System.exit(1);
                            	}
                            }
                		}
                	}
               	catch(Exception e) {}
        			
                  stream.putLiveStreamTranscoder(transName, liveTranscoder);
                  liveTranscoders.put(transName, liveTranscoder);
                  createCount++;
              }
        		}
        	}
    	}
    	
    	// vhost is non-null here, because createCount only grows inside the branch that assigns
    	// it.
    	if (createCount > 0)
    	{
			transcoderRunner = new LiveStreamTranscoderRunner(stream, vhost.getHandlerThreadPool());
			transcoderRunner.setLiveStreamTranscoders(liveTranscoders);
    	}
	}

	/**
	 * Collects the names of packetizers to run for this stream. It skips empty names, names the
	 * application's control rejects, names without a definition, repeater definitions, and
	 * definitions where a certain boolean property is true.
	 */
	private final void createPacketizers() {
		int createCount = 0;
		IVHost vhost = null;
		Map liveStreamPacketizers = new HashMap();
		
    	String packetizerList = (String)stream.getLiveStreamPacketizerList();
    	if (packetizerList != null && packetizerList.length() > 0)
    	{
        	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
        	if (appInstance != null)
        	{
        		appInstance.getStreams();
        		stream.getName();

            	vhost = appInstance.getVHost();
            	LiveStreamPacketizerList packetizerDefList = vhost.getLiveStreamPacketizerList();
        		
            	packetizerList = packetizerList.replace("", "").replace("", "");
        		String packetizerListAry[] = packetizerList.split(Base64.substring("", 76 + 80));
        		for(int t=0; t<packetizerListAry.length; t++) {
        			String packetizerName = packetizerListAry[t].trim();
        			if (packetizerName.length() == 0) {
        				continue;
        			}
        			if (!appInstance.getLiveStreamPacketizerControl().isLiveStreamPacketize(packetizerName, (IMediaStream)stream)) {
        				continue;
        			}
        			
        			LiveStreamPacketizerItem liveStreamPacketizerItem = packetizerDefList.getLiveStreamPacketizerDef(packetizerName);
        			if (liveStreamPacketizerItem != null) {
	        			if (liveStreamPacketizerItem.isRepeater()) {
	        				continue;
        				}
	        			
	        			if (liveStreamPacketizerItem.getProperties().getPropertyBoolean(FileChunk.regionMatches(35 * 19, ""), false)) {
	        				continue;
        				}
	        			
	        			// Only the name is gathered, mapped to null; no packetizer instance is
	        			// created in this method.
	        			liveStreamPacketizers.put(packetizerName, null);
	        			createCount++;
        			}
        		}
        	}
    	}
    	
    	// The runner is created only when at least one name qualified, so packetizerRunner stays
    	// null for streams without packetizers and newPacket skips it.
    	if (createCount > 0) {
			packetizerRunner = new LiveStreamPacketizerRunner(stream, vhost.getHandlerThreadPool());
			packetizerRunner.setLiveStreamPacketizers(liveStreamPacketizers);
    	}
	}

	/**
	 * Creates DVR recorders for the stream's recorder list with the same name filtering as the
	 * other builders, taking each recorder from the stream set by stream and recorder name. It
	 * returns with none when a class probed by name cannot be loaded.
	 */
	private final void createDvrRecorders() {
		int createCount = 0;
		IVHost vhost = null;
		
		try {
			Class.forName(FileChunk.regionMatches(55 * 41, ""));
		}
		catch (ClassNotFoundException e) {
			return;
		}
		Map dvrRecorders = new HashMap();
		
    	String dvrStreamTypes = (String)stream.getDvrRecorderList();
    	if (dvrStreamTypes != null && dvrStreamTypes.length() > 0)
    	{
        	IApplicationInstance appInstance = stream.getStreams().getAppInstance();
        	if (appInstance != null)
        	{
            	vhost = appInstance.getVHost();
            	DvrRecorderList dvrRecorderList = vhost.getDvrRecorderList();

            	dvrStreamTypes = dvrStreamTypes.replace("", "").replace("", "");
        		String dvrStreamTypesAry[] = dvrStreamTypes.split(FileChunk.regionMatches(103 + 90, ""));
        		for(int t=0; t<dvrStreamTypesAry.length; t++)
        		{
        			String dvrRecorderName = dvrStreamTypesAry[t].trim();
        			if (dvrRecorderName.length() == 0)
        				continue;

        			if (!appInstance.getLiveStreamDvrRecorderControl().shouldDvrRecord(dvrRecorderName, (IMediaStream)stream))
        				continue;
        			
        			if (dvrRecorderList.getDvrRecorderDef(dvrRecorderName) == null)
        				continue;

        			// A null recorder is skipped. Further down, only recorders with a license
        			// holder are stored on the stream and passed to the LiveStreamDvrRunner.
        			ILiveStreamDvrRecorder dvrRecorder = stream.getStreams().getDvrRecorder(stream.getName(), dvrRecorderName, true);
        			if (dvrRecorder == null)
        				continue;
                  
              LicenseHolder lh = dvrRecorder.getLicenseHolder();
              if (lh != null) {
              	   boolean isOk = true;
              	   
              	   int uid = 3;
              	   BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.regionMatches(-28 - 54, ""));
              	   BigInteger bi2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.regionMatches(57 * 11, ""));
              	   byte[] b1 = bi1.toByteArray();
              	   byte[] b2 = bi2.toByteArray();
              	   byte[] sn = new byte[ModuleConnect.lc.length];
              	   byte[] msg = new byte[ModuleConnect.lc.length];
              	   System.arraycopy(ModuleConnect.lc, 0, sn, 0, ModuleConnect.lc.length);
              	   System.arraycopy(ModuleConnect.lc, 0, msg, 0, ModuleConnect.lc.length);
                  for(int q=0; q<msg.length; q++)
                  {
              		msg[q] = (byte)(msg[q] ^ b1[(q+11)%b1.length]);
                  }
          		
          		LicenseCounter al = Server.getInstance().getLicenseCounter(uid);
                  LicenseCounter uc = ((ApplicationInstance)appInstance).getLicenseCounter(uid);
                  
                  synchronized(al)
                  {
                      isOk = uc.validateNewConnection(lh, sn);
                  	if (isOk)
                  		uc.acceptConnection(lh, msg);
                  	else
                  		uc.rejectConnection(lh, 0, msg);
                  }
                  
          		if (sn != null)
          		{
                      byte[] cm = new byte[ModuleConnect.lc.length];
                      System.arraycopy(ModuleConnect.lc, 0, cm, 0, ModuleConnect.lc.length);
                      for(int q=0; q<ModuleConnect.lc.length; q++)
                      {
                      	cm[q] = (byte)(cm[q] ^ b2[(q+3)%b2.length]); 
                      	cm[q] = (byte)(cm[q] ^ b1[(q+8)%b1.length]); 
                      	cm[q] = (byte)(cm[q] ^ b2[(q+2)%b2.length]); 
                      	cm[q] = (byte)(cm[q] ^ b1[(q+1)%b1.length]);
                      
                      	if (cm[q] != sn[q])
                      	{
                      		WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.regionMatches(47 + 1, "") + sn[q] + "" + cm[q]);
                      		System.exit(1);
                      	}
                      }
          		}
          		
          		if (msg != null)
          		{
                      byte[] cm = new byte[ModuleConnect.lc.length];
                      System.arraycopy(ModuleConnect.lc, 0, cm, 0, ModuleConnect.lc.length);
                      for(int q=0; q<ModuleConnect.lc.length; q++)
                      {
                      	byte orig = cm[q];
                      	cm[q] = (byte)(cm[q] ^ b1[(q+11)%b1.length]); 
                      	byte step1 = cm[q];
                      	cm[q] = (byte)(cm[q] ^ b2[(q+8)%b2.length]); 
                      	byte step2 = cm[q];
                      	
                      
                      	if (msg[q] != cm[q])
                      	{
                      		WMSLoggerFactory.getLogger((Class)null).error(FileChunk.regionMatches(113 - 36, "") + q + Base64.substring("", 27 * 25) + msg[q] + Base64.substring("", 1524 / 222) + cm[q] + FileChunk.regionMatches(338 / 54, "") + orig + "" + step1 + "" + step2 + "" + Base64.substring("", 629 / 172) + b1.length + "" + b2.length + FileChunk.regionMatches(-60 - 50, "") + msg.length + "" + ModuleConnect.lc.length + "" + cm.length + "");
                      		System.exit(1);
                      	}
                      }
          		}
          		
          		if (!isOk)
          		{
          			WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(146)).replace(Base64.substring("", 21 * 11), appInstance.getContextStr() + "" + stream.getName()));
          		}
              
             stream.putDvrRecorder(dvrRecorderName, dvrRecorder);
             dvrRecorders.put(dvrRecorderName, dvrRecorder);
             createCount++;
              }
        		}
        	}
    	}
    	
    	if (createCount > 0)
    	{
			dvrRunner = new LiveStreamDvrRunner(stream, vhost.getHandlerThreadPool());
			dvrRunner.setLiveStreamDvrs(dvrRecorders);
    	}
	}
	
	 /**
	  * Adds a token, and submits ThreadedNotify only when no run is active; otherwise the active
	  * run consumes the token. Each flush thus causes one polling pass without piling up one task
	  * per flush.
	  */
	 private final void notifyThreadedIdle()
	 {
		boolean queueThread = false;
		synchronized(threadedNotify.notifyQueue)
		{
			threadedNotify.notifyQueue.add(null);
			if (threadedNotify.processingCompleted) {
				threadedNotify.processingCompleted = false;
				queueThread = true;
			}
		}
			
		if (queueThread)
			threadPool.execute(threadedNotify);
		
		if (debugEnabled) {
			long currentTime = System.currentTimeMillis();
			// The first notify after a reset or close logs a gap of zero.
			long offset = lastNotifyTime == -1 ? 0 : currentTime - lastNotifyTime;
			lastNotifyTime = currentTime;
			
			WMSLoggerFactory.getLogger((Class)null).debug(Base64.substring("", 63 - 43) + stream.getContextStr() + FileChunk.regionMatches(43 - 8, "") + packetList.get().size() + Base64.substring("", 20 + 41) + offset);
		}
	 }

	 /**
	  * Binds the receiver to its stream and reads overrides from the stream's properties. When the
	  * stream has no properties, every field keeps its default.
	  */
	 public void init(IMediaStream stream)
	 {
		 this.stream = stream;
		 this.threadedNotify = new ThreadedNotify(this.stream);
		 this.threadPool = this.stream.getStreams().getVHost().getThreadPool();
		 this.debugEnabled = WMSLoggerFactory.getLogger(LiveReceiver.class).isDebugEnabled();
		 
		 WMSProperties props = this.stream.getProperties();
		 if (props != null)
		 {
			 this.threadedNotifyEnabled = props.getPropertyBoolean(Base64.substring("", 860 / 150), this.threadedNotifyEnabled);
			 this.flushThreshold = props.getPropertyInt(Base64.substring("", -14 - 20), this.flushThreshold);
			 this.timecodeDebugEnabled = props.getPropertyBoolean(Base64.substring("", 15 * 11), this.timecodeDebugEnabled);
			 this.useSorter = props.getPropertyBoolean(Base64.substring("", 51 - 7), this.useSorter);
			 this.sorterWindow = props.getPropertyInt(Base64.substring("", 49 + 20), this.sorterWindow);
			 this.audioDelay = props.getPropertyInt(Base64.substring("", 328 / 98), this.audioDelay);
			 this.videoDelay = props.getPropertyInt(Base64.substring("", -49 - -11), this.videoDelay);
			 this.logAbsTimecode = props.getPropertyBoolean(Base64.substring("", 101 - 39), this.logAbsTimecode);
			 this.fixFrameType = props.getPropertyBoolean(Base64.substring("", 396 / 128), this.fixFrameType);
			 this.fixNalMix = props.getPropertyBoolean(FileChunk.regionMatches(2 + 58, ""), this.fixNalMix);
			 this.fixNalMixCount = props.getPropertyInt(FileChunk.regionMatches(83 - 26, ""), this.fixNalMixCount);
			 this.rebuildParamSets = props.getPropertyBoolean(FileChunk.regionMatches(21 * 23, ""), this.rebuildParamSets);
			 boolean timecodeDebugThreadEnabled = props.getPropertyBoolean(FileChunk.regionMatches(3 - -37, ""), false);

			 // Timecode drift logging is enabled either by its own property or when both debug
			 // logging and the timecode debug property are on.
			 if (timecodeDebugThreadEnabled || (this.debugEnabled && this.timecodeDebugEnabled))
			 {
				 this.timecodeDebug = new PacketTimecodeDebug();
			 }

			 if (this.audioDelay != 0)
				 WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.substring("", -26 - -5) + this.stream.getSrc() + FileChunk.regionMatches(35 * 45, "") + this.audioDelay);
			 if (this.videoDelay != 0)
				 WMSLoggerFactory.getLogger(LiveReceiver.class).info(FileChunk.regionMatches(666 / 157, "") + this.stream.getSrc() + Base64.substring("", 59 * 35) + this.videoDelay);
			 // The sorter object exists only when useSorter was enabled here; resetTimecodes later
			 // replaces it whether or not the sorter is in use.
			 if (this.useSorter)
			 {
				 this.packetSorter = new LiveReceiverPacketSorter();
				 WMSLoggerFactory.getLogger(LiveReceiver.class).info(Base64.substring("", 593 / 186) + this.stream.getSrc() + FileChunk.regionMatches(-62 - 9, "") + this.sorterWindow);
			 }
		 }
		 

		 if (this.debugEnabled)
		 {
			 WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.regionMatches(19 * 13, "") + this.stream.getContextStr() + FileChunk.regionMatches(-29 - -26, "") + this.threadedNotifyEnabled);
			 WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.regionMatches(37 * 15, "") + this.stream.getContextStr() + Base64.substring("", 39 - -37) + this.flushThreshold);
			 WMSLoggerFactory.getLogger(LiveReceiver.class).debug(FileChunk.regionMatches(27 + 121, "") + this.stream.getContextStr() + FileChunk.regionMatches(-66 - -42, "") + this.timecodeDebugEnabled);
		 }
	 }
	 
	 /**
	  * Runs packetizers first, then DVR recorders, then transcoders, each at most once. The flags
	  * are cleared even when a builder creates nothing, so a stream with empty lists is not
	  * rescanned on every packet.
	  */
	 protected void initPacketizers()
	 {
		 if (this.packetizersPending)
		 {
			 createPacketizers();
			 this.packetizersPending = false;
		 }

		 if (this.dvrPending)
		 {
			 createDvrRecorders();
			 this.dvrPending = false;
		 }
		 
		 if (this.transcodersPending)
		 {
			 createTranscoders();
			 this.transcodersPending = false;
		 }
	 }
	 
	 /**
	  * Only transcoders receive metadata. multiBitrateVideo carries the marker flag from
	  * addDataData.
	  */
	 protected void newOnMetadata(AMFPacket packet, long tc, boolean multiBitrateVideo)
	 {
		 initPacketizers();
		 if (this.transcoderRunner != null)
			 this.transcoderRunner.handleOnMetadata(packet, tc, multiBitrateVideo);
	 }
	 
	 /**
	  * Hands each accepted packet to the packetizer, transcoder and DVR runners, in that order,
	  * before checkFlush runs. The runners therefore see every packet, including ones that trim
	  * later drops from the published list.
	  */
	 protected void newPacket(AMFPacket packet)
	 {
		 initPacketizers();
		 if (this.packetizerRunner != null)
			 this.packetizerRunner.handlePacket(packet);
		 if (this.transcoderRunner != null)
			 this.transcoderRunner.handlePacket(packet);
		 if (this.dvrRunner != null)
			 this.dvrRunner.handlePacket(packet);
	 }

	 /**
	  * Also ensures the runners exist before telling each one to reset its timecodes.
	  */
	 protected void resetTimecodePacketizer()
	 {
		 initPacketizers();
		 if (this.packetizerRunner != null)
			 this.packetizerRunner.resetTimecodes();
		 if (this.transcoderRunner != null)
			 this.transcoderRunner.resetTimecodes();
		 if (this.dvrRunner != null)
			 this.dvrRunner.resetTimecodes();
	 }
	 
	 /**
	  * Publishes whatever is queued, then drops all timecode, flush, trim and codec state, so the
	  * next packets start a new timeline. Unlike close, packetCounter and sortedCounter keep
	  * counting, so sequence numbers keep rising across a reset.
	  */
	 public void resetTimecodes()
	 {
		 WMSLoggerFactory.getLogger((Class)null).debug(Base64.substring("", -56 - 20) + this.stream.getContextStr() + Base64.substring("", 43 * 53));
		 
		 // The forced flush must come first; clearing pendingPackets before it would lose packets
		 // that were never published.
		 checkFlush(0, true);
		 
		this.pendingPackets.clear();
		this.packetSorter = new LiveReceiverPacketSorter();
		this.lastKeyFrame = null;
		this.maxFlushTC = -1;
		this.flushTime = -1;
		this.lastFlushRTTime = -1;
		this.lastFlushTC = -1;
		this.baseTime = -1;
		this.lastFlushTime = -1;
		this.lastNotifyTime = -1;

		 this.lastReceivedAudioTC = -1;
		 this.lastReceivedVideoTC = -1;
		 this.lastReceivedDataTC = -1;
		 this.lastSentAudioTC = -1;
		 this.lastSentVideoTC = -1;
		 this.lastSentDataTC = -1;
		 this.lastFlushAudioTC = -1;
		 this.lastFlushVideoTC = -1;
		 this.lastFlushDataTC = -1;
		 this.timecodeOffset = 0;
		 this.maxTimecode.set(-1);
		 this.maxSequence.set(-1);
		 this.trimStreak = 0;
		 this.trimmedOnce = false;
		 this.videoSeqStartSeen = false;
		 this.videoSeqEndSeen = false;
		 this.videoCodecId = -1;
		 this.audioCodecId = -1;
		 this.baseFlushTC = -1;
		 this.baseTime = -1;
		 
		 // An empty list is published, so readers see nothing from the old timeline.
		 this.packetList.set(new ArrayList());
		 this.lastKeyFramePacket.set(null);
		 this.lastMetadataPacket.set(null);

		 this.videoCodecConfigs.clear();
		 this.videoCodecConfigCount = 0;
		 this.lastVideoCodecConfig.set(null);

		 this.audioCodecConfigs.clear();
		 this.audioCodecConfigCount = 0;
		 this.lastAudioCodecConfig.set(null);
		 
		 this.audioConfigPending = true;
		 this.videoConfigPending = true;
		 
		 if (this.timecodeDebug != null) {
			 this.timecodeDebug = new PacketTimecodeDebug();
		 }
		 
		 // Downstream runners reset last, after the receiver's own state is cleared.
		 resetTimecodePacketizer();
	}

	 /**
	  * Bytes still needed by the video packet being assembled, or defaultval when none is in
	  * progress.
	  */
	 public int getVideoMissing(int defaultval)
	 {
		if (this.videoPacket != null)
			defaultval = this.videoPacket.getMissing();
		return defaultval;
	 }
	 
	 public int getDataMissing(int defaultval)
	 {
		if (this.dataPacket != null)
			defaultval = this.dataPacket.getMissing();
		return defaultval;
	 }

	public int getAudioMissing(int defaultval)
	{
		if (this.audioPacket != null)
			defaultval = this.audioPacket.getMissing();
		return defaultval;
	 }
	 
	 /**
	  * Creates the audio packet (type 8) only when none is in progress, so later chunks of the
	  * same message append to it. size is the full message length, not the chunk length.
	  */
	 private final void createAudioPacket(int size)
	 {
		 if (this.audioPacket != null)
			 return;
		 this.audioPacket = new AMFPacket(8, this.src, size);
	 }

	 private final void createVideoPacket(int size)
	 {
		 if (this.videoPacket != null)
			 return;
		 this.videoPacket = new AMFPacket(9, this.src, size);
	 }
	 
	 /**
	  * The data packet's type comes from the stream, unlike the fixed audio and video types.
	  */
	 private final void createDataPacket(int size)
	 {
		 if (this.dataPacket != null)
			 return;
		 this.dataPacket = new AMFPacket(this.stream.getDataType(), this.src, size);
	 }
	 
	 /**
	  * Called when a new video message begins. A leftover packet means the previous message never
	  * completed, so it is logged and discarded.
	  */
	 public void startVideoPacket()
	 {
		if (this.videoPacket != null) {
			WMSLoggerFactory.getLogger((Class)null).warn(FileChunk.regionMatches(568 / 113, "") + this.stream.getContextStr() + Base64.substring("", 2 - 23));
			this.videoPacket = null;
		 }
	 }
	 
	 /**
	  * Appends one chunk of a video message. When the message is complete, it classifies and
	  * optionally repairs the message, records codec configuration and queues it. tc is the
	  * message timecode before videoDelay; while bytes are still missing the method returns and
	  * keeps the partial packet for the next call.
	  */
	 public void addVideoData(byte[] buf, int startpos, int readlen, int size, long tc)
	 {
		 // The first call to any of the three add methods claims the one-time license step under
		 // licenseLock; the other methods then only read licenseHolder.
		 boolean checkLicense = false;
		 synchronized(this.licenseLock)
		 {
			 if (this.licenseCheckPending)
			 {
				 checkLicense = true;
				 this.licenseCheckPending = false;
			 }
		 }
		 
		 if (checkLicense)
		 {
			 IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			 
			 int uid = 0;
			 // For a transcoder output stream, a hash compared with the stream's stored value
			 // decides whether uid 8 or 0 is passed to addLicense.
			 if (this.stream.isTranscodeResult())
			 {
     			BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get("");
     			byte[] b1 = bi1.toByteArray();
     			byte[] sh = ((this.stream.getExt() + "" + this.stream.getName() + "" + BufferUtils.encodeHexString(b1) + Base64.substring("", 421 / 80)).getBytes());
     			
                 int MM = (int)2147483647;
                 for(int pos = 0; pos<sh.length; pos++)
                 {  
    				  MM = (MM + ((MM << 1) + (MM << 4) + (MM << 7) + (MM << 8) + (MM << 24))) ^ (int)(sh[pos]);
                 }
                 
                 int tss = (int)(MM & 2147483647);
                 if (tss == ((MediaStream)this.stream).getTss())
                	 uid = 8;
			 }
			 
			 this.licenseHolder = this.stream.getStreams().addLicense(this.stream, uid);
			 
			 if (this.licenseHolder != null && !this.licenseHolder.isValid())
			 {
     					  WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(FileChunk.regionMatches(48 - 24, ""), appInstance.getContextStr() + "" + this.stream.getName()));
			 }
		 }
		 
		// An invalid holder drops every chunk before a packet is even created; a null holder lets
		// packets through.
		if (this.licenseHolder != null && !this.licenseHolder.isValid())
			return;
		 
		createVideoPacket(size);
		
		// addData returns how many bytes are still missing for the declared size, and processing
		// starts only when that reaches zero.
		int missing = this.videoPacket.addData(buf, startpos, readlen);
		if (missing != 0)
			return;

		try
		{
			tc = tc + this.videoDelay;
			int firstByte = -1, secondByte = 0, videoCodecId = -1;
			int codecConfigFlags = 0, videoSizeLen = 0;
			
			boolean sendPacket = true;
		
			if (size >= 1)
			{
				firstByte = this.videoPacket.getFirstByte();
				// In an FLV video tag header, the low nibble of the first byte is the codec id and
				// the high nibble is the frame type; 7 is H.264, as isH264 tests.
				videoCodecId = firstByte & 15;
			}

			if (size >= 2)
				secondByte = this.videoPacket.getSecondByte();
			
			// A two-byte message whose first byte has both 0x40 and 0x10 set in its frame-type
			// bits (frame type 5, for instance) and whose second byte is 0 or 1 is a start or end
			// marker. A start marker and every video message after it are dropped. The end marker
			// is dropped too, because videoSeqStartSeen is still true when tested and is cleared
			// only afterwards.
			if (size == 2 && (firstByte & 80) == 80 && (secondByte == 0 || secondByte == 1))
			{
				codecConfigFlags |= 1;
				boolean seqStart = secondByte == 0;
				boolean seqEnd = secondByte == 1;
				if (seqStart)
				{
					this.videoSeqStartSeen = true;
					this.videoSeqEndSeen = false;
				}
				else if (seqEnd)
					this.videoSeqEndSeen = true;
			}
			
			if (this.videoSeqStartSeen)
				sendPacket = false;
			
			if (this.videoSeqEndSeen)
				this.videoSeqStartSeen = false;
				
			if (videoCodecId != -1)
			{
				// Written under the videoCodecConfigs lock, which getVideoCodecId also takes.
				synchronized(this.videoCodecConfigs)
				{
					this.videoCodecId = videoCodecId;
				}
			}
			
			// Messages shorter than two bytes have no packet type byte, so configuration handling
			// is skipped; they are still queued below.
			if (size < 2 || videoCodecId == -1)
			{
				
			}
			else if (videoCodecId == 7)
			{
				// The NAL length-prefix size comes from the configuration in force at tc, and is 4
				// when there is none.
				int videoLen = getNALUnitSizeLength(tc);

				// Handles H.264 NAL-unit messages (second byte 1) of more than 13 bytes that are
				// not markers.
				if ((codecConfigFlags & 1) == 0 && secondByte == 1 && size > 13)
				{
					byte[] data = this.videoPacket.getData();
					int pos = 5;
					int j = BufferUtils.byteArrayToInt(data, 5, videoLen);
					int k = 5 + videoLen;
					// Repairs a payload made of one length prefix wrapping Annex B data: the
					// prefix must cover exactly the rest and be followed by 00 00 00 01. The
					// prefix is removed and each start code is overwritten with a 4-byte length.
					// Example: size 30 with 4-byte lengths gives a 26-byte buffer, and start codes
					// at 5 and 15 become lengths 15-5-4 = 6 and 26-15-4 = 7.
					if (j == size - k && data[(k+0)] == 0 && data[(k+1)] == 0 && data[(k+2)] == 0 && data[(k+3)] == 1)
					{
						byte[] buf2 = new byte[size - videoLen];
						System.arraycopy(data, 0, buf2, 0, 5);
						System.arraycopy(data, 5 + videoLen, buf2, 5, size - (5 + videoLen));
						this.videoPacket.setDataBuffer(buf2);
						int frameLenPos = 5;
						for(int pos2=9; pos2<buf2.length - 4; pos2++)
						{
							if (buf2[(pos2 + 0)] == 0 && buf2[(pos2 + 1)] == 0 && buf2[(pos2 + 2)] == 0 && buf2[(pos2+3)] == 1)
							{
								BufferUtils.intToByteArray(pos2 - frameLenPos - 4, buf2, frameLenPos, 4);
								frameLenPos = pos2;
							}
						}
						BufferUtils.intToByteArray(buf2.length - frameLenPos - 4, buf2, frameLenPos, 4);
					}
					
					int dataSize = this.videoPacket.getSize();
					
					// The mix repair runs only with 4-byte lengths. On an exception the payload is
					// left as it was and an error is logged.
					if (videoLen == 4 && this.fixNalMix == true && dataSize > 5)
					{
						try
						{
							byte[] buf2 = H264Utils.fixH264VideoNALLenStartcodeMix(this.videoPacket.getData(), 5, this.videoPacket.getSize() - 5, this.fixNalMixCount);
							videoPacket.setDataBuffer(buf2);
						}
						catch(Exception e)
						{
							 WMSLoggerFactory.getLogger((Class)null).error(FileChunk.regionMatches(33 * 45, "") + e.toString());
						}
						
						dataSize = this.videoPacket.getSize();
					}
					
					// correct frame type
					if (this.fixFrameType && dataSize > 5)
					{
						// frameType stays -1 when extraction fails, and the range check below
						// rejects it. Example: header 0x27 (inter frame, H.264) with an extracted
						// type of 1 becomes (0x27 & 0xF) | (1 << 4) = 0x17. firstByte is updated
						// too, so the rebuild step sees the corrected type.
						int frameType = -1;
						try
						{
							frameType = H264Utils.extractFrameType(this.videoPacket.getData(), 5, this.videoPacket.getSize() - 5, videoLen);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger((Class)null).error(Base64.substring("", 35 * 41) + e.toString());
						}

						int origFrameType = FLVUtils.getFrameType(firstByte);
						if (origFrameType != frameType)
						{
							if (origFrameType >= 1 && origFrameType <= 3 && frameType >= 1 && frameType <= 3)
							{
								byte[] frameData = this.videoPacket.getData();
								frameData[0] = (byte)((frameData[0] & 0xF) | (frameType<<4));
								firstByte = frameData[0];
							}
						}
					}
					
					// Insert a missing access unit delimiter, and SPS/PPS before key frames when absent
					if (this.rebuildParamSets && dataSize > 5)
					{
						// Points at one NAL unit inside a byte array: a is the array, b the offset
						// of its length prefix, and c the prefix length plus unit length.
						class _1TmpNALPtr
						{
							byte[] a = null;
							int b = 0, c = 0;
							public _1TmpNALPtr (byte[] a, int b, int c) {
								this.a = a;
								this.b = b;
								this.c = c;
							}
						}
						
						int frameType = FLVUtils.getFrameType(firstByte);
						int idrPos = -1, spsPos = -1, ppsPos = -1;
						List nalList = new ArrayList();
						int nalPos = 5;
						// Walks length-prefixed NAL units from offset 5. The low five bits of each
						// unit's first byte give its H.264 type: 9 is recorded in idrPos, 7 (SPS)
						// in spsPos and 8 (PPS) in ppsPos. The walk ends when the next offset
						// reaches dataSize or too few bytes remain for a prefix and a type byte.
						while((nalPos + videoLen + 1) <= dataSize)
						{
							int codeLen = BufferUtils.byteArrayToInt(data, nalPos, videoLen);
							int nalType = (byte)(data[(nalPos + videoLen)] & 0x1f);
							if (nalType == 9)
								idrPos = nalPos;
							else if (nalType == 7)
								spsPos = nalPos;
							else if (nalType == 8)
								ppsPos = nalPos;
							
							_1TmpNALPtr p = new _1TmpNALPtr(data, nalPos, codeLen + videoLen);
							nalList.add(p);
							
							nalPos = nalPos + videoLen + codeLen;
							if (nalPos >= dataSize)
								break;
						}
						
						boolean rebuild = false;
						// Without a type 9 unit, a two-byte delimiter is placed first. Its length
						// field is 2, and its second byte is 16 for frame type 1, 80 for type 3
						// and 48 otherwise.
						if (idrPos < 0)
						{
							byte[] nal9 = new byte[videoLen + 2];
							nal9[(videoLen-1)] = 2;
							nal9[(videoLen + 0)] = 9;
							nal9[(videoLen + 1)] = 48;
							if (frameType == 1)
								nal9[(videoLen + 1)] = 16;
							else if (frameType == 3)
								nal9[(videoLen + 1)] = 80;
							
							_1TmpNALPtr p = new _1TmpNALPtr(nal9, 0, nal9.length);
							nalList.add(0, p);
							rebuild = true;
						}
						
						// Frame type 1 is a key frame. If it lacks an SPS or PPS, the ones from
						// the configuration in force at tc are inserted at list positions 1 and 2,
						// after the first entry; when there are several PPS, the first is used.
						if (frameType == 1)
						{
							if (spsPos < 0 || ppsPos < 0)
							{
								AMFPacket codecPacket = getVideoCodecConfigPacket(tc);
								if (codecPacket != null)
								{
									byte[] codecData = codecPacket.getData();
									if (codecData != null)
									{
										int codecLen = codecPacket.getSize();
										if (codecLen > 5)
										{
											H264CodecConfigParts cparts = H264Utils.breakApartAVCC(codecData, 5, codecLen - 5);
											if (cparts.sps != null && cparts.ppss != null)
											{
												if (spsPos < 0)
												{
													byte[] sps = cparts.sps;
													byte[] nal7 = new byte[videoLen + sps.length];
													BufferUtils.intToByteArray(sps.length, nal7, 0, videoLen);
													nal7[videoLen] = 7;
													System.arraycopy(sps, 0, nal7, videoLen, sps.length);
													_1TmpNALPtr p = new _1TmpNALPtr(nal7, 0, nal7.length);
													nalList.add(1, p);
													rebuild = true;
												}
												
												if (ppsPos < 0)
												{
													byte[] pps = (byte[])cparts.ppss.get(0);
													byte[] nal8 = new byte[videoLen + pps.length];
													BufferUtils.intToByteArray(pps.length, nal8, 0, videoLen);
													nal8[videoLen] = 8;
													
													System.arraycopy(pps, 0, nal8, videoLen, pps.length);
													_1TmpNALPtr p = new _1TmpNALPtr(nal8, 0, nal8.length);
													nalList.add(2, p);
													rebuild = true;
												}
											}
										}
									}
								}
							}
						}
						
						// The new payload is the original 5-byte header followed by every listed
						// unit in order. Example: a 6-byte delimiter plus one 20-byte unit gives 5
						// + 6 + 20 = 31 bytes.
						if (rebuild)
						{
							int buflen = 5;
							Iterator nalIt = nalList.iterator();
							while(nalIt.hasNext())
							{
								_1TmpNALPtr p = (_1TmpNALPtr)nalIt.next();
								buflen = buflen + p.c;
							}
							
							byte[] buf2 = new byte[buflen];
							videoPacket.setDataBuffer(buf2);
							dataSize = this.videoPacket.getSize();
							
							int pos3 = 0;
							System.arraycopy(data, 0, buf2, pos3, 5);
							pos3 = pos3 + 5;
							
							nalIt = nalList.iterator();
							while(nalIt.hasNext())
							{
								_1TmpNALPtr p = (_1TmpNALPtr)nalIt.next();
								System.arraycopy(p.a, p.b, buf2, pos3, p.c);
								pos3 = pos3 + p.c;
							}
						}
					}
				}
				
				// A second byte of 0 marks a sequence header. It is stored under tc, becomes the
				// active configuration and is reported every time one arrives; the message itself
				// is still queued.
				if ((codecConfigFlags & 1) == 0 && secondByte == 0)
				{
					synchronized(this.videoCodecConfigs)
					{
						this.videoCodecConfigs.put(new Long(tc), this.videoPacket);
						this.lastVideoCodecConfig.set(this.videoPacket);
						this.videoCodecConfigCount = this.videoCodecConfigs.size();
					}
					notifyCodecInfoVideo(videoCodecId, this.videoPacket);
				}
			}
			else if (videoCodecId == 11)
			{
				// Codecs 11 and 10 store sequence headers the same way but get no NAL handling.
				if ((codecConfigFlags & 1) == 0 && secondByte == 0)
				{
					synchronized(this.videoCodecConfigs)
					{
						this.videoCodecConfigs.put(new Long(tc), this.videoPacket);
						this.lastVideoCodecConfig.set(this.videoPacket);
						this.videoCodecConfigCount = this.videoCodecConfigs.size();
					}
					notifyCodecInfoVideo(videoCodecId, this.videoPacket);
				}
			}
			else if (videoCodecId == 10)
			{
				if ((codecConfigFlags & 1) == 0 && secondByte == 0)
				{
					synchronized(this.videoCodecConfigs)
					{
						this.videoCodecConfigs.put(new Long(tc), this.videoPacket);
						this.lastVideoCodecConfig.set(this.videoPacket);
						this.videoCodecConfigCount = this.videoCodecConfigs.size();
					}
					notifyCodecInfoVideo(videoCodecId, this.videoPacket);
				}
			}
			else
			{
				// For any other codec, a null entry is recorded at tc when a configuration was
				// active, so lookups from this timecode on return none. Codec info for these is
				// reported only for the first packet after a start or reset.
				if (lastVideoCodecConfig.get() != null)
				{
					synchronized(this.videoCodecConfigs)
					{
						this.videoCodecConfigs.put(new Long(tc), null);
						this.lastVideoCodecConfig.set(null);
						this.videoCodecConfigCount = this.videoCodecConfigs.size();
					}
				}
					
				if (this.videoConfigPending)
				{
					notifyCodecInfoVideo(videoCodecId, this.videoPacket);
					this.videoConfigPending = false;
				}
			 }
			
			// Delta from the previous accepted video timecode, 0 for the first; computed before
			// lastReceivedVideoTC moves.
			long timecodeDeltaTemp = this.lastReceivedVideoTC == -1 ? 0 : tc - this.lastReceivedVideoTC;

			if (sendPacket)
			{
				this.packetCounter++;
				this.lastReceivedVideoTC = tc;
				
				// maxTimecode normally only rises, but after more than 10 packets without a rise
				// it takes the current timecode, so it recovers when timecodes jump back. Example:
				// max 5000 set at packet 100 and then a restart at 0; it stays 5000 until packet
				// 111, where 111 - 100 = 11 > 10.
				if (this.packetCounter - this.maxSequence.get() > 10 || tc > this.maxTimecode.get()) {
					this.maxTimecode.set(tc);
					this.maxSequence.set(this.packetCounter);
				}
				
				this.videoPacket.setTimecodes(timecodeDeltaTemp, tc);

				 // msdelta = baseline wall time + (tc - baseline tc) - now. Example: a baseline of
				 // wall 1000 ms at tc 500, and a packet with tc 1500 arriving at wall 2100, gives
				 // 1000 + 1000 - 2100 = -100, so it arrived 100 ms later than its timecode
				 // predicts.
				 if (this.timecodeDebug != null)
				 {
					 long currentTime = System.currentTimeMillis();
					 if (this.timecodeDebug.videoCount < 30)
					 {
						 this.timecodeDebug.videoWallTime = currentTime;
						 this.timecodeDebug.videoTc = tc;
						 this.timecodeDebug.videoCount++;
					 }
					 else
					 {
						 String inf = StringUtils.intToHexStr(this.videoPacket.getFirstByte() & 255, 2);
						 String sizeStr = StringUtils.intToStr(size, 5);
						 long msdelta = (this.timecodeDebug.videoWallTime + (tc - this.timecodeDebug.videoTc)) - currentTime;
						 String msdeltaStr = "" + msdelta;

						 if (msdelta > 0)
						 	 msdeltaStr = " " + msdelta;
						 
						 String msg = FileChunk.regionMatches(47 + 8, "") + this.stream.getContextStr() + Base64.substring("", 943 / 162) + inf + Base64.substring("", 566 / 103) + sizeStr + Base64.substring("", 30 + 66) + tc + "" + timecodeDeltaTemp + Base64.substring("", 1072 / 243) + currentTime + "" + msdeltaStr;
						 if (this.debugEnabled)
							 WMSLoggerFactory.getLogger((Class)null).debug(msg);
						 else
							 WMSLoggerFactory.getLogger((Class)null).info(msg);
					 }
				 }

				 // With the sorter, the sequence number is assigned when the sorter releases the
				 // packet. Without it, the packet takes packetCounter now and waits in
				 // pendingPackets.
				 if (this.useSorter)
				 {
					 this.packetSorter.addVideo(this.videoPacket, System.currentTimeMillis());
				 }
				 else
				 {
					 this.videoPacket.setSeq(this.packetCounter);
					 this.pendingPackets.add(this.videoPacket);
				 }
				 
				 if (FLVUtils.isVideoKeyFrame(this.videoPacket))
				 {
					this.lastKeyFrame = this.videoPacket;
				
					if (this.logAbsTimecode)
					{
						// For H.264, the three bytes at offset 2 are the composition time offset
						// of the AVC video header; adding it gives the presentation time for the
						// log line.
						long absTimecode = this.videoPacket.getAbsTimecode();
						long origTimecode = absTimecode;
						
						if (videoCodecId == 7 && size >= 5)
							absTimecode += BufferUtils.byteArrayToLong(this.videoPacket.getData(), 2, 3);
						
						WMSLoggerFactory.getLogger((Class)null).info(FileChunk.regionMatches(92 - 53, "") + this.stream.getContextStr() + FileChunk.regionMatches(24 + 95, "") + origTimecode + Base64.substring("", 312 / 46) + absTimecode);
					}
	            }
		        
		        newPacket(this.videoPacket);
				 checkFlush(tc, false);
			 }
		}
		 catch(Exception e)
		 {
				WMSLoggerFactory.getLogger((Class)null).debug(Base64.substring("", -23 - 31) + this.stream.getContextStr() + FileChunk.regionMatches(344 / 96, "") + e.toString());
		 }
		
		 // Reached after success and after a caught exception, so the next chunk always starts a
		 // new packet. Only the early returns above keep a partial packet.
		 this.videoPacket = null;
	 }
	 
	 /**
	  * Builds a MediaCodecInfoAudio from a packet and passes it to the stream. MP3 (codec 2) is
	  * parsed from the header at byte 1 and AAC (codec 10) from the configuration at byte 2; any
	  * other codec reports only its id. When parsing fails or finds no header nothing is reported,
	  * and exceptions from the stream are logged rather than thrown.
	  */
	 public void notifyCodecInfoAudio(int audioCodecId, AMFPacket packet)
     {
     	MediaCodecInfoAudio codecInfoAudio = null; 
     	
     	switch(audioCodecId)
     	{
     		case 2:
     			try
     			{
         			byte[] buf = packet.getData();
    				// Needs more than five bytes: one flag byte plus a four-byte MP3 header.
    				if (buf.length > (1+4))
    				{
    					byte[] head = new byte[4];
    					MP3HeaderData hdr = new MP3HeaderData();
    					System.arraycopy(buf, 1, head, 0, 4);
    					int headNum = MP3BufferedDecoder.syncHeader((byte)0, head, hdr);
    					// A zero result means no frame sync was found; the break leaves
    					// codecInfoAudio null, so nothing is reported.
    					if (headNum == 0)
    						break;
    					
    					MP3BufferedDecoder.decodeHeader(headNum, 0, hdr);
    					
    					int channels = 2;
	    				// Only mode 3, single channel in MPEG audio headers, yields one channel;
	    				// every other mode counts as two.
	    				switch(hdr.h_mode)
	    				{
	    					case 0:
	    						channels = 2;
	    						break;
	    					case 1:
	    						channels = 2;
	    						break;
	    					case 2:
	    						channels = 2;
	    						break;
	    					case 3:
	    						channels = 1;
	    						break;
	    				}

	    				codecInfoAudio = new MediaCodecInfoAudio();
	    				codecInfoAudio.setCodecId(2);
    	    			codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(hdr.h_layer));
	    				codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(hdr));
	    				codecInfoAudio.setAudioChannels(channels);
	    				codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(hdr));
    				}
     			}
     			catch(Exception e)
     			{
     	    		WMSLoggerFactory.getLogger((Class)null).error(FileChunk.regionMatches(86 + 59, "") + this.stream.getContextStr() + Base64.substring("", 602 / 90) + e.toString());
     			}
     			break;
     		case 10:
     			try
     			{
         			byte[] buf = packet.getData();
         			int pos = 2;
         			// Everything from byte 2 to the end is kept as the AAC codec configuration.
         			int headlen = buf.length - pos;
         			AACFrame frame = AACUtils.decodeAACCodecConfig(buf, pos);
         			if (frame != null)
         			{
         				byte[] head = new byte[headlen];
         				System.arraycopy(buf, pos, head, 0, head.length);

         				codecInfoAudio = new MediaCodecInfoAudio();
         				codecInfoAudio.setCodecId(10);
         				codecInfoAudio.setAudioObjectType(frame.getProfileObjectType());
         				codecInfoAudio.setAudioSamplesPerFrame(frame.getSampleCount());
         				codecInfoAudio.setAudioChannels(frame.getChannels());
         				codecInfoAudio.setAudioSampleFrequency(frame.getSampleRate());
         				codecInfoAudio.setCodecConfig(head);
         			}
     			}
     			catch(Exception e)
     			{
     	    		WMSLoggerFactory.getLogger((Class)null).error(Base64.substring("", 2 - -8) + this.stream.getContextStr() + Base64.substring("", 47 * 33) + e.toString());
     			}
     			break;
     		default:
     			codecInfoAudio = new MediaCodecInfoAudio();
     			codecInfoAudio.setCodecId(audioCodecId);
     			break;
     	}
     	
      if (codecInfoAudio != null)
      {
    	  try
    	  {
       		  this.stream.notifyActionOnCodecInfoAudio(codecInfoAudio);
		  }
		  catch(Exception e)
		  {
			  WMSLoggerFactory.getLogger((Class)null).error(FileChunk.regionMatches(39 * 3, "") + this.stream.getContextStr() + FileChunk.regionMatches(9 * 13, "") + e.toString());
		  }
      }
     }

	 /**
	  * Video counterpart of notifyCodecInfoAudio. Codec 7 is decoded as an AVC configuration
	  * record, 10 with the MPEG-4 parser and 11 with the MPEG-2 parser, each starting after the
	  * five-byte header. The bytes from offset 5 on are attached as the configuration, and other
	  * codecs report only their id.
	  */
	 public void notifyCodecInfoVideo(int videoCodecId, AMFPacket packet)
	 {
	 	MediaCodecInfoVideo codecInfoVideo = null; 
	 	
	 	switch(videoCodecId)
	 	{
			case 7:
	 			try
	 			{
		 			byte[] buf = packet.getData();
		 			int pos = 5;
		 			H264CodecConfigInfo handler = H264Utils.decodeAVCC(buf, pos);
		 			if (handler!= null)
		 			{
		 				codecInfoVideo = new MediaCodecInfoVideo();
		 				byte[] head = new byte[buf.length - pos];
		 				System.arraycopy(buf, pos, head, 0, head.length);
		 				codecInfoVideo.setCodecId(videoCodecId);
		 				codecInfoVideo.setVideoLevel(handler.levelIDC);
		 				codecInfoVideo.setVideoProfile(handler.profileIDC);
		 				codecInfoVideo.setVideoWidth(handler.width);
		 				codecInfoVideo.setVideoHeight(handler.height);
		 				codecInfoVideo.setDisplayWidth(handler.displayWidth);
		 				codecInfoVideo.setDisplayHeight(handler.displayHeight);
		 				codecInfoVideo.setFrameRate(handler.frameRate);
		 				codecInfoVideo.setCodecConfig(head);
		 			}
	 			}
	 			catch(Exception e)
	 			{
	 	    		WMSLoggerFactory.getLogger((Class)null).error(Base64.substring("", 47 * 9) + this.stream.getContextStr() + FileChunk.regionMatches(-24 - 42, "") + e.toString());
	 			}
				break;
			case 10:
				try
	 			{
		 			byte[] buf = packet.getData();
		 			int pos = 5;
		 			MPEG4CodecConfigInfo handler = MPEG4Utils.decodeConfigBytes(buf, pos, buf.length - pos);
		 			if (handler!= null)
		 			{
		 				codecInfoVideo = new MediaCodecInfoVideo();
		 				byte[] head = new byte[buf.length - pos];
		 				System.arraycopy(buf, pos, head, 0, head.length);
		 				codecInfoVideo.setCodecId(videoCodecId);
		 				codecInfoVideo.setVideoLevel(handler.level);
		 				codecInfoVideo.setVideoProfile(handler.profile);
		 				codecInfoVideo.setVideoWidth(handler.frameWidth);
		 				codecInfoVideo.setVideoHeight(handler.frameHeight);
		 				codecInfoVideo.setDisplayWidth(handler.displayWidth);
		 				codecInfoVideo.setDisplayHeight(handler.displayHeight);
		 				codecInfoVideo.setFrameRate(handler.frameRate);
		 				codecInfoVideo.setCodecConfig(head);
		 			}
	 			}
	 			catch(Exception e)
	 			{
	 	    		WMSLoggerFactory.getLogger((Class)null).error(FileChunk.regionMatches(92 - 73, "") + this.stream.getContextStr() + FileChunk.regionMatches(52 - 8, "") + e.toString());
	 			}
				break;
			case 11:
				try
	 			{
		 			byte[] buf = packet.getData();
		 			int pos = 5;
		 			MPEG2CodecConfigInfo handler = MPEG2Utils.decodeConfigBytes(buf, pos, buf.length - pos);
		 			if (handler!= null)
		 			{
		 				codecInfoVideo = new MediaCodecInfoVideo();
		 				byte[] head = new byte[buf.length - pos];
		 				System.arraycopy(buf, pos, head, 0, head.length);
		 				codecInfoVideo.setCodecId(videoCodecId);
		 				codecInfoVideo.setVideoLevel(handler.level);
		 				codecInfoVideo.setVideoProfile(handler.profile);
		 				codecInfoVideo.setVideoWidth(handler.frameWidth);
		 				codecInfoVideo.setVideoHeight(handler.frameHeight);
		 				codecInfoVideo.setDisplayWidth(handler.displayWidth);
		 				codecInfoVideo.setDisplayHeight(handler.displayHeight);
		 				codecInfoVideo.setFrameRate(handler.frameRate);
		 				codecInfoVideo.setCodecConfig(head);
		 			}
	 			}
	 			catch(Exception e)
	 			{
	 	    		WMSLoggerFactory.getLogger((Class)null).error(FileChunk.regionMatches(136 / 31, "") + this.stream.getContextStr() + Base64.substring("", 22 + 1) + e.toString());
	 			}
				break;
			default:
				codecInfoVideo = new MediaCodecInfoVideo();
				codecInfoVideo.setCodecId(videoCodecId);
				break;
		}
	 	
	 	if (codecInfoVideo != null)
	 	{
	   	  try
	   	  {
	     		  this.stream.notifyActionOnCodecInfoVideo(codecInfoVideo);
			  }
			  catch(Exception e)
			  {
				  WMSLoggerFactory.getLogger((Class)null).error(FileChunk.regionMatches(9 * 29, "") + this.stream.getContextStr() + Base64.substring("", 55 + 16) + e.toString());
			  }
	  }
	 }
	 
	 /**
	  * Like startVideoPacket: an incomplete data message left over from before is logged and
	  * discarded.
	  */
	 public void startDataPacket()
	 {
		if (this.dataPacket != null) {
			WMSLoggerFactory.getLogger((Class)null).warn(Base64.substring("", 917 / 243) + this.stream.getContextStr() + Base64.substring("", -27 - 46));
			this.dataPacket = null;
		 }
	 }

	 /**
	  * Assembles a data message and, once it is complete, decodes it as AMF to detect metadata.
	  * Metadata is merged and reported on its own path. Every message except a marker-flagged one
	  * is then queued, followed by a forced flush, so data reaches players without waiting for the
	  * threshold.
	  */
	 public void addDataData(byte[] buf, int startpos, int readlen, int size, long tc)
	 {
		 boolean checkLicense = false;
		 synchronized(this.licenseLock)
		 {
			 if (this.licenseCheckPending)
			 {
				 checkLicense = true;
				 this.licenseCheckPending = false;
			 }
		 }
		 
		 if (checkLicense)
		 {
			 IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			 
			 int uid = 0;
			 if (this.stream.isTranscodeResult())
			 {
				BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] b1 = bi1.toByteArray();
				byte[] sh = ((this.stream.getExt() + "" + this.stream.getName() + "" + BufferUtils.encodeHexString(b1) + FileChunk.regionMatches(58 - -8, "")).getBytes());
				
                int MM = (int)2147483647;
                for(int pos = 0; pos<sh.length; pos++)
                {  
	              MM = (MM + ((MM << 1) + (MM << 4) + (MM << 7) + (MM << 8) + (MM << 24))) ^ (int)(sh[pos]);
                }
                
                int tss = (int)(MM & 2147483647);
                if (tss == ((MediaStream)this.stream).getTss())
               	 uid = 8;
			 }
			 
			 this.licenseHolder = this.stream.getStreams().addLicense(this.stream, uid);
			 
			 if (this.licenseHolder != null && !this.licenseHolder.isValid())
			 {
 					  WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.substring("", 61 * 47), appInstance.getContextStr() + "" + this.stream.getName()));
			 }
		 }
		 
		if (this.licenseHolder != null && !this.licenseHolder.isValid())
			return;
		 
		createDataPacket(size);
		
		int missing = this.dataPacket.addData(buf, startpos, readlen);
		if (missing != 0) 
			return;
		
		 boolean metaMarker = false;
		 
		 try
		 {
			 byte[] data = this.dataPacket.getData();
			 if (data != null && data.length > 0)
			 {
				 int pos = 0;
				 // A leading zero byte is skipped before AMF decoding starts.
				 if (data[0] == 0)
					 pos++;
				 AMFDataList list = new AMFDataList(data, pos, data.length - pos);
				 // AMF type 2 is a string, expected here as the handler name in the first slot.
				 if (list.size() > 1 && list.get(0).getType() == 2)
				 {
					 String handler = list.getString(0);
					 boolean mergeOnMetadata = this.stream.isMergeOnMetadata();
					 // A handler matching the marker name flags the message: merging is forced,
					 // the name is removed, and the message is later reported but not queued for
					 // players.
					 if (handler.equals(FileChunk.regionMatches(33 + 74, "")))
					 {
						 metaMarker = true;
						 mergeOnMetadata = true;
						 list.remove(0);
					 }

					 if (list.size() > 1 && list.get(0).getType() == 2 && list.getString(0).equalsIgnoreCase(FileChunk.regionMatches(32 - 14, "")))
					 {
						 int amfType = list.get(1).getType();
						 
						 // AMF types 3 (object) and 8 (ECMA array) carry the metadata properties;
						 // other types are ignored.
						 if (amfType == 3 || amfType == 8)
						 {
							 AMFDataObj dataObj = new AMFDataObj();
							 
							 // When merging, keys from the previous merged message are copied
							 // first and the new keys then overwrite them. Example: a previous
							 // width=640 and height=480 followed by a new width=1280 gives
							 // width=1280 and height=480. A previous message that fails to decode
							 // contributes nothing.
							 if (mergeOnMetadata) {
								 AMFPacket packet = this.lastMetadataPacket.get();
								 if (packet != null) {
									 AMFDataList list2 = null;
										 try {
											 list2 = new AMFDataList(packet.getData());
										 }
										 catch(Exception e) {
										 }
					    				if (list2 != null && list2.size() > 1)
					    				{
					    					int dataType = list2.get(1).getType();
					    					if (dataType == 3)
					    					{
					            				AMFDataObj dataObj2 = (AMFDataObj)list2.get(1);
					            				List keys = dataObj2.getKeys();
					            				for(int h1=0; h1<keys.size(); h1++)
					            				{
					            					String key = (String)keys.get(h1);
					            					dataObj.put(key, dataObj2.get(key));
					            				}
					    					}
					    					else if (dataType == 8)
					    					{
					            				AMFDataMixedArray dataObj2 = (AMFDataMixedArray)list2.get(1);
					            				List keys = dataObj2.getKeys();
					            				for(int h1=0; h1<keys.size(); h1++)
					            				{
					            					String key = (String)keys.get(h1);
					            					dataObj.put(key, dataObj2.get(key));
					            				}
					    					}
					    				}
								 }
							 }
							 
		    					if (amfType == 3)
		    					{
		            				AMFDataObj dataObj2 = (AMFDataObj)list.get(1);
		            				List keys = dataObj2.getKeys();
		            				for(int h1=0; h1<keys.size(); h1++)
		            				{
		            					String key = (String)keys.get(h1);
		            					dataObj.put(key, dataObj2.get(key));
		            				}
		    					}
		    					else if (amfType == 8)
		    					{
		            				AMFDataMixedArray dataObj2 = (AMFDataMixedArray)list.get(1);
		            				List keys = dataObj2.getKeys();
		            				for(int h1=0; h1<keys.size(); h1++)
		            				{
		            					String key = (String)keys.get(h1);
		            					dataObj.put(key, dataObj2.get(key));
		            				}
		    					}

							// The merged properties are re-serialized under a fixed handler name
							// as a type 18 message. They become lastMetadataPacket only after the
							// stream and transcoders have been notified.
							AMFDataList list2 = new AMFDataList();
							list2.add(new AMFDataItem(Base64.substring("", 323 / 72)));
							list2.add(dataObj);
							
							byte[] buf2 = list2.serialize();
							AMFPacket packet = new AMFPacket(18, 0, buf2.length);
							packet.addData(buf2, 0, buf2.length);
							this.stream.notifyActionOnMetaData(packet);
							newOnMetadata(packet, tc, metaMarker);
							this.lastMetadataPacket.set(packet);
						}
					}
				}
			}
		 }
		 catch(Exception e)
		 {
			 WMSLoggerFactory.getLogger(LiveReceiver.class).warn(Base64.substring("", 86 + 101) + e.toString());
		 }
			 

		 try
		 {
			 if (!metaMarker)
			 {
				 // Delta from the previous data timecode, 0 for the first; marker-flagged messages
				 // leave all counters untouched.
				 long timecodeDeltaTemp = this.lastReceivedDataTC == -1 ? 0 : tc - this.lastReceivedDataTC;
				 this.lastReceivedDataTC = tc;
				 this.packetCounter++;
				 
				 this.dataPacket.setTimecodes(timecodeDeltaTemp, tc);
				 if (this.useSorter)
				 {
					 this.packetSorter.addData(this.dataPacket, System.currentTimeMillis());
				 }
				 else
				 {
					 this.dataPacket.setSeq(this.packetCounter);
					 this.pendingPackets.add(this.dataPacket);
				 }
				 
	             newPacket(this.dataPacket);
				 // force is true, so a data message always flushes immediately, and it leaves
				 // maxFlushTC unchanged.
				 checkFlush(tc, true);
			 }
		 }
		 catch(Exception e)
		 {
			 WMSLoggerFactory.getLogger((Class)null).debug(Base64.substring("", 611 / 134) + this.stream.getContextStr() + FileChunk.regionMatches(33 + 122, "") + e.toString());
		 }
		 
		// Cleared even after a caught exception, so the next chunk starts a new data message.
		this.dataPacket = null;
	 }
	 
	 /**
	  * The high nibble of the FLV audio flags is the sound format; 0xA0 (160) is AAC, codec 10.
	  */
	 public boolean isAAC(int audioFlags)
	 {
		 return (audioFlags & 240) == 160;
	 }
	 
	 /**
	  * The low nibble of the FLV video flags is the codec id; 7 is H.264.
	  */
	 public boolean isH264(int videoFlags)
	 {
		 return (videoFlags & 15) == 7;
	 }
	 
	 /**
	  * Like startVideoPacket: a leftover partial audio message is logged and discarded.
	  */
	 public void startAudioPacket()
	 {
		if (this.audioPacket != null) {
			WMSLoggerFactory.getLogger((Class)null).warn(FileChunk.regionMatches(13 * 39, "") + this.stream.getContextStr() + FileChunk.regionMatches(33 * 15, ""));
			this.audioPacket = null;
		 }
	 }
	 
	 /**
	  * Audio counterpart of addVideoData, without markers or payload repairs. The codec id is the
	  * high nibble of the first byte, and an AAC message whose second byte is 0 is stored as the
	  * configuration in force from tc while still being queued.
	  */
	 public void addAudioData(byte[] buf, int startpos, int readlen, int size, long tc)
	 {
		 boolean checkLicense = false;
		 synchronized(this.licenseLock)
		 {
			 if (this.licenseCheckPending)
			 {
				 checkLicense = true;
				 this.licenseCheckPending = false;
			 }
		 }
		 
		 if (checkLicense)
		 {
			 IApplicationInstance appInstance = this.stream.getStreams().getAppInstance();
			 
			 int uid = 0;
			 if (this.stream.isTranscodeResult())
			 {
				BigInteger bi1 = (BigInteger)MediaStreamBase.sinfo.get("");
				byte[] b1 = bi1.toByteArray();
				byte[] sh = ((this.stream.getExt() + "" + this.stream.getName() + "" + BufferUtils.encodeHexString(b1) + Base64.substring("", 45 * 35)).getBytes());
				
                int MM = (int)2147483647;
                for(int pos = 0; pos<sh.length; pos++)
                {  
	              MM = (MM + ((MM << 1) + (MM << 4) + (MM << 7) + (MM << 8) + (MM << 24))) ^ (int)(sh[pos]);
                }
                
                int tss = (int)(MM & 2147483647);
                if (tss == ((MediaStream)this.stream).getTss())
               	 uid = 8;
			 }
			 
			 this.licenseHolder = this.stream.getStreams().addLicense(this.stream, uid);
			 
			 if (this.licenseHolder != null && !this.licenseHolder.isValid())
			 {
 					  WMSLoggerFactory.getLogger(LiveReceiver.class).warn(RTMPRequestAdapter.fN(ModuleConnect.getN(145)).replace(Base64.substring("", 19 * 13), appInstance.getContextStr() + "" + this.stream.getName()));
			 }
		 }
		 
		if (this.licenseHolder != null && !this.licenseHolder.isValid())
			return;
		 
		createAudioPacket(size);
		
		int missing = this.audioPacket.addData(buf, startpos, readlen);
		if (missing != 0)
			return;

		try
		{
			tc = tc + this.audioDelay;
			int audioFlags = -1, secondByte = 0, audioCodecId = -1;
			boolean sendPacket = true;
			
			if (size >= 1)
				audioCodecId = this.audioPacket.getFirstByte() >> 4 & 15;
			if (size >= 2)
				secondByte = this.audioPacket.getSecondByte();

			if (audioCodecId != -1)
			{
				synchronized(this.audioCodecConfigs)
				{
					this.audioCodecId = audioCodecId;
				}
			}
			
			if (size < 2 || audioCodecId == -1)
			{
				
			}
			else if (audioCodecId == 10)
			{
				// For AAC, the second byte is the packet type, and 0 marks the sequence header.
				// Codec info is reported for every sequence header, which also clears
				// audioConfigPending.
				if (secondByte == 0)
				{
					int dataPos = 1;
					synchronized(this.audioCodecConfigs)
					{
						this.audioCodecConfigs.put(new Long(tc), this.audioPacket);
						this.lastAudioCodecConfig.set(this.audioPacket);
						this.audioCodecConfigCount = this.audioCodecConfigs.size();
					}
					notifyCodecInfoAudio(audioCodecId, this.audioPacket);
					this.audioConfigPending = false;
				}
			}
			else
			{
				// For non-AAC codecs, a null entry at tc ends any active configuration, and codec
				// info is reported once.
				if (this.lastAudioCodecConfig.get() != null)
				{
					synchronized(this.audioCodecConfigs)
					{
						this.audioCodecConfigs.put(new Long(tc), null);
						this.lastAudioCodecConfig.set(null);
						this.audioCodecConfigCount = this.audioCodecConfigs.size();
					}
				}
				
				
				if (this.audioConfigPending)
				{
					notifyCodecInfoAudio(audioCodecId, this.audioPacket);
					this.audioConfigPending = false;
				}
			 }
			
			long timecodeDeltaTemp = this.lastReceivedAudioTC == -1 ? 0 : tc - this.lastReceivedAudioTC;
			// Nothing clears sendPacket for audio, so every complete message is queued.
			if (sendPacket)
			{
				this.packetCounter++;
				this.lastReceivedAudioTC = tc;
				
				if (this.packetCounter - this.maxSequence.get() > 10 || tc > this.maxTimecode.get()) {
					this.maxTimecode.set(tc);
					this.maxSequence.set(this.packetCounter);
				}
				
				this.audioPacket.setTimecodes(timecodeDeltaTemp, tc);
				 
				 if (this.timecodeDebug != null)
				 {
					 long currentTime = System.currentTimeMillis();
					 if (this.timecodeDebug.audioCount < 30)
					 {
						 this.timecodeDebug.audioWallTime = currentTime;
						 this.timecodeDebug.audioTc = tc;
						 this.timecodeDebug.audioCount++;
					 }
					 else
					 {
						 String inf = StringUtils.intToHexStr(this.audioPacket.getFirstByte() & 255, 2);
						 String sizeStr = StringUtils.intToStr(size, 5);
						 long msdelta = (this.timecodeDebug.audioWallTime + (tc - this.timecodeDebug.audioTc)) - currentTime;
						 String msdeltaStr = "" + msdelta;

						 if (msdelta > 0)
						 	 msdeltaStr = " " + msdelta;
						 
						 String msg = Base64.substring("", 76 - 52) + this.stream.getContextStr() + Base64.substring("", 76 - 7) + inf + FileChunk.regionMatches(-38 - -7, "") + sizeStr + FileChunk.regionMatches(948 / 152, "") + tc + "" + timecodeDeltaTemp + Base64.substring("", -44 - 40) + currentTime + "" + msdeltaStr;
						 if (this.debugEnabled)
							 WMSLoggerFactory.getLogger((Class)null).debug(msg);
						 else
							 WMSLoggerFactory.getLogger((Class)null).info(msg);
					 }
				 }
				 
				 if (this.useSorter)
				 {
					 this.packetSorter.addAudio(this.audioPacket, System.currentTimeMillis());
				 }
				 else
				 {
					 this.audioPacket.setSeq(this.packetCounter);
					 this.pendingPackets.add(this.audioPacket);
				 }
	            
				 newPacket(this.audioPacket);
				 checkFlush(tc, false);
			 }
		}
		 catch(Exception e)
		 {
				WMSLoggerFactory.getLogger((Class)null).debug(Base64.substring("", 55 * 59) + this.stream.getContextStr() + FileChunk.regionMatches(102 + 43, "") + e.toString());
		 }
		 
		 this.audioPacket = null;
	 }
	 
	/**
	 * Counts only published packets; queued ones are excluded until the next flush.
	 */
	public int getPacketCount()
	{
		return packetList.get().size();
	}

	/**
	 * Absolute timecode of the newest published packet, or -1 when none. Size and element are read
	 * from one snapshot, so they agree.
	 */
	public long getLastPacketTC()
	{
		long tc = -1;
		List toList = packetList.get();
        int listsize = toList.size();
    	if (listsize > 0)
    		tc = ((AMFPacket)toList.get(listsize - 1)).getAbsTimecode();
    	
    	return tc;
	}

	/**
	 * Absolute timecode of the oldest published packet after trimming, or -1 when the list is
	 * empty.
	 */
	public long getFirstPacketTC()
	{
		long tc = -1;
		List toList = packetList.get();
		if (toList.size() > 0)
    		tc = ((AMFPacket)toList.get(0)).getAbsTimecode();
    	
    	return tc;
	}

	public AMFPacket getLastPacket()
	{
		List toList = packetList.get();
        int listsize = toList.size();
    	if (listsize > 0)
    		return (AMFPacket)toList.get(listsize - 1);
    	
    	return null;
     }

	/**
	 * Returns the published list itself, not a copy, and marks the flushed timecodes as sent.
	 * Callers must not change the list, because the next flush copies from it.
	 */
	public List<AMFPacket> getPlayPackets()
	{
		this.lastSentAudioTC = this.lastFlushAudioTC;
		this.lastSentVideoTC = this.lastFlushVideoTC;
		this.lastSentDataTC = this.lastFlushDataTC;

		return this.packetList.get();
	}

	 /**
	  * Builds and publishes the next packet list under flushLock, held by checkFlush. It updates
	  * the key frame reference, the flushed timecodes, the optional wake-up and the drift offset.
	  */
	 private final void flushPackets(long tc, boolean force, long currentTime) 
	 {
		 	// The new list starts as a copy of the published one, so packets accumulate across
		 	// flushes until trim removes them.
		 	List toList = new ArrayList();
			toList.addAll(this.packetList.get());
			int pktCnt = 0;

            // With the sorter, packets come back from getPackets and receive sequence numbers in
            // release order; the last key frame among them becomes lastKeyFramePacket.
            if (this.useSorter) {
            	List sorterList = this.packetSorter.getPackets(currentTime, this.sorterWindow);
            	
            	AMFPacket foundKeyFrame = null;
            	Iterator<AMFPacket> sit = sorterList.iterator();
    			while(sit.hasNext())
    			{
    				this.sortedCounter++;
    				AMFPacket sortedPacket = sit.next();
    				sortedPacket.setSeq(this.sortedCounter);
    				
    				if (FLVUtils.isVideoKeyFrame(sortedPacket))
    					foundKeyFrame = sortedPacket;
    				
    	        	toList.add(sortedPacket);
    	        	pktCnt++;
          	}
    			
    			if (foundKeyFrame != null) {
    				this.lastKeyFramePacket.set(foundKeyFrame);
    			}
            }
            else
            { 	
	        	toList.addAll(this.pendingPackets);
	        	pktCnt = this.pendingPackets.size();
	        	this.pendingPackets.clear();
	        	if (this.lastKeyFrame != null) {
	        		this.lastKeyFramePacket.set(this.lastKeyFrame);
	        		this.lastKeyFrame = null;
	        	}
            }

        	// Trimming works on the private copy before it is published, so readers never see it
        	// shrink.
        	trim(toList);
        	int size = toList.size();
        	this.lastFlushAudioTC = this.lastReceivedAudioTC;
        	this.lastFlushVideoTC = this.lastReceivedVideoTC;
        	this.lastFlushDataTC = this.lastReceivedDataTC;
        	this.packetList.set(toList);
        	
        	if (this.threadedNotifyEnabled)
    			notifyThreadedIdle();
        	
        	// drift between wall clock and stream timecodes since the first flush
        	long toffset = 0;
        	// The first flush after a start or reset only sets the base, and the offset is 0.
        	// Example: base wall 10000 with base timecode 2000, and later wall 15000 with
        	// maxFlushTC 6800, give (15000-10000) - (6800-2000) = 200.
        	if (this.baseTime == -1)
        	{
        		this.baseTime = currentTime;
        		this.baseFlushTC = this.maxFlushTC;
        	}
        	else
        	{
        		toffset = (currentTime - this.baseTime) - (this.maxFlushTC - this.baseFlushTC);
        	}
        	this.timecodeOffset = toffset;
        	
			if (this.timecodeDebug != null)
			{
          		long plts = 0, fpTc = 0;
				int packetListSize = toList.size();
				if (toList.size() > 0)
				{
					 AMFPacket lastPacket = (AMFPacket)toList.get(packetListSize - 1);
					 plts = lastPacket.getSeq();
				}
				
				long flushDelta = 0;
				if (this.timecodeDebug.lastFlushWallTime >= 0)
					flushDelta = currentTime - this.timecodeDebug.lastFlushWallTime;
				
				this.timecodeDebug.lastFlushWallTime = currentTime;
				String msg = Base64.substring("", 61 + 83) + this.stream.getContextStr() + Base64.substring("", 61 - 19) + this.threadedNotifyEnabled + Base64.substring("", 110 + 5) + pktCnt + Base64.substring("", 59 - -22) + size + FileChunk.regionMatches(190 / 51, "") + toffset + Base64.substring("", 37 * 59) + currentTime + "" + flushDelta + FileChunk.regionMatches(98 - 43, "") + plts;
				if (this.debugEnabled)
					WMSLoggerFactory.getLogger((Class)null).debug(msg);
				else
					WMSLoggerFactory.getLogger((Class)null).info(msg);
			}
	 }
	 
	 /**
	  * Decides whether the queued packets should be published now. A forced call always flushes
	  * and leaves the threshold bookkeeping alone.
	  */
	 private final void checkFlush(long tc, boolean force) {
		 boolean flushWall = force;
		 long currentTime = System.currentTimeMillis();
		 
    	 synchronized(this.flushLock)
    	 {
		 if (flushWall == false) {
    			this.maxFlushTC = tc > this.maxFlushTC ? tc : this.maxFlushTC;
    			
    			// On the first non-forced call both references start at the current values, so the
    			// first packet after a start or reset never triggers a flush by itself.
    			this.lastFlushTC = this.lastFlushTC == -1 ? this.maxFlushTC : this.lastFlushTC;
    			this.flushTime = currentTime;
    			this.lastFlushRTTime = this.lastFlushRTTime == -1 ? this.flushTime : this.lastFlushRTTime;

        		// Either clock can trigger. Example with threshold 50, a last flush at timecode
        		// 1000 and wall 20000: a packet with tc 1030 at wall 20060 flushes, because 20060
        		// >= 20050, even though stream time advanced only 30.
        		flushWall = this.maxFlushTC >= (this.lastFlushTC + this.flushThreshold) || this.flushTime >= (this.lastFlushRTTime + this.flushThreshold);

        		if (this.debugEnabled)
        			WMSLoggerFactory.getLogger((Class)null).debug(Base64.substring("", 29 * 9) + this.stream.getContextStr() + Base64.substring("", 63 - -63) + flushWall + "" + this.threadedNotifyEnabled + "" + this.flushThreshold + Base64.substring("", 336 / 97) + this.maxFlushTC + "" + (this.lastFlushTC + this.flushThreshold) + Base64.substring("", 383 / 127) + this.flushTime + "" + (this.lastFlushRTTime + this.flushThreshold));
        		
            	if (flushWall)
            	{
            		this.lastFlushTC = this.maxFlushTC;
            		this.lastFlushRTTime = this.flushTime;
        		}
    		 }
    		 	
    		 if (flushWall)
    			 flushPackets(tc, force, currentTime);
    	 }
	 }
	 
	 public AMFPacket getLastKeyFrame()
	 {
		return this.lastKeyFramePacket.get();
	 }
	 
	 /**
	  * Performs no work; trimming happens in trim(List) during every flush.
	  */
	 public void trim()
	 {

	 }
	
	 /**
	  * Drops packets older than maxLatency before the newest one, then thins the codec
	  * configuration maps. Example: a newest timecode of 20000 with the default 8000 removes
	  * leading packets below 12000.
	  */
	 public void trim(List<AMFPacket> toList) {
	    	int size = 0;
	    	if (true) {
	    		size = toList.size();
	    		if (size == 0)
	    			return;
	    		
	    		int trimCount = 0;
	    		
	    		long delta = (toList.get(size - 1)).getAbsTimecode();
	    		delta -= this.maxLatency;
	    		
        	// Stops at the first packet inside the window, so an older packet behind it stays
        	// until the deeper pass below.
        	while(size > 0 && toList.get(0).getAbsTimecode() < delta) {
        			toList.remove(0);
        			size--;
	        		trimCount++;
	        	}
	        	
        		if (trimCount == 0) {
        			this.trimStreak++;
        		}
        		else {
        			this.trimStreak = 0;
    				this.trimmedOnce = true;
        		}
        		
	        	// After three flushes without trimming, removes everything up to the last packet
	        	// still older than the window. Example: timecodes 12000, 11900, 13000, 20000 with
	        	// a limit of 12000 remove the first two. It then drops the oldest packets beyond
	        	// the count cap.
	        	if (this.trimStreak >= 3 && size > 0) {
	        		int idx = size - 1;
	        		
	        		for(idx = size - 1; idx >= 0; idx--) {
	        			if (toList.get(idx).getAbsTimecode() >= delta)
	        				continue;
	        			
	        			break;
	        		}
	        		
	        		for(int h1=0; h1 <= idx; h1++) {
	        			toList.remove(0);
	        			trimCount++;
	        			size--;
	        		}

	        		if (this.maxPacketsPerSecond > 0) {
	        			int maxLen = (this.maxPacketsPerSecond * this.maxLatency)/1000;
	        			if (size > maxLen) {
	        				for(int h1=(size - maxLen); h1>0; h1--) {
	        					toList.remove(0);
	            				size--;
	            				trimCount++;
	        				}
	        			}
	        		}
	        		
	        		this.trimStreak = 0;
	        	}
	    	}
	    	
	    	// When a map holds more than 10 entries, the entries older than the first kept packet
	    	// are counted, and all but the two newest of them are removed. Example: 14 entries
	    	// with 6 older gives 6 - 2 = 4 removals, leaving 10. Lookups for the window's first
	    	// packets still find the configuration in force.
	    	int maxCount = 10;
	    	if (this.audioCodecConfigCount > maxCount)
	    	{
	    		try
	    		{
		    		int cSize = 0;
		    		if (toList.size() > 0)
		    		{
			    		long timecode = ((AMFPacket)toList.get(0)).getAbsTimecode();
			    		int keep = 0;
			    		synchronized(this.audioCodecConfigs)
			    		{
				    		Iterator it = this.audioCodecConfigs.keySet().iterator();
				    		while(it.hasNext())
				    		{
				    			Long tc = (Long)it.next();
				    			if (tc.longValue() < timecode)
				    				keep++;
				    			else
				    				break;
				    		}
				    		keep = keep - 2;
				    		
				    		for(int h1=0; h1<keep; h1++)
				    		{
				    			Long l1 = (Long)this.audioCodecConfigs.firstKey();
				    			this.audioCodecConfigs.remove(l1);
				    			size--;
				    			cSize++;
				    			if (this.audioCodecConfigs.size() <= 0)
				    				break;
				    		}
				    		
				    		this.audioCodecConfigCount = this.audioCodecConfigs.size();
			    		}
		    		}
	    		}
	    		catch(Exception e)
	    		{
		    		WMSLoggerFactory.getLogger((Class)null).error(Base64.substring("", 57 * 19) + e.toString());
	    		}
	    	}
	    	if (this.videoCodecConfigCount > maxCount)
	    	{
	    		try
	    		{
				int cSize = 0;
				if (toList.size() > 0)
				{
					long timecode = ((AMFPacket)toList.get(0)).getAbsTimecode();
					int keep = 0;
					synchronized(this.videoCodecConfigs)
					{
						Iterator it = this.videoCodecConfigs.keySet().iterator();
						while(it.hasNext())
						{
							Long tc = (Long)it.next();
							if (tc.longValue() < timecode)
								keep++;
							else
								break;
						}
						keep = keep - 2;
						
						for(int h1=0; h1<keep; h1++)
						{
							Long l1 = (Long)this.videoCodecConfigs.firstKey();
							this.videoCodecConfigs.remove(l1);
							size--;
							cSize++;
							if (this.videoCodecConfigs.size() <= 0)
								break;
						}
						
						this.videoCodecConfigCount = this.videoCodecConfigs.size();
					}
				}
	    		}
	    		catch(Exception e)
	    		{
	    			WMSLoggerFactory.getLogger((Class)null).error(FileChunk.regionMatches(526 / 90, "") + e.toString());
	    		}
	    	}
	    }

	 /**
	  * Latency window in milliseconds used by trim.
	  */
	 public int getMaximumLiveLatency()
	 {
		 return this.maxLatency;
	 }
	
	 /**
	  * Takes effect at the next flush, and also changes the packet cap derived from
	  * maxPacketsPerSecond.
	  */
	 public void setMaximumLiveLatency(int maxLatency)
	 {
		 this.maxLatency = maxLatency;
	 }
	 
	 public int getSrc()
	 {
		 return this.src;
	 }
	 
	 /**
	  * Source id given to every audio and video packet created afterwards; packets already in
	  * progress keep the old one.
	  */
	 public void setSrc(int src)
	 {
		 this.src = src;
	 }
	 
	/**
	 * Stops only the transcoder runner; queued and published packets stay in place.
	 */
	public void shutdown() {		
		if (this.transcoderRunner != null) {
			this.transcoderRunner.shutdown();
		}
	}
	
	/**
	 * Closes the transcoder runner and publishes queued packets with a forced flush. It then
	 * clears every list, map, counter and timecode, including packetCounter and sortedCounter,
	 * which resetTimecodes keeps.
	 */
	public void close() {
		if (this.transcoderRunner != null) {
			this.transcoderRunner.close();
		}
	 
		 checkFlush(0, true);
		 this.packetList.set(new ArrayList());
		 this.unusedPacketList.set(new ArrayList());
		 this.lastKeyFramePacket.set(null);
		 this.lastMetadataPacket.set(null);

		 this.videoCodecConfigs.clear();
		 this.videoCodecConfigCount = 0;
		 this.lastVideoCodecConfig.set(null);
		 
		 this.audioCodecConfigs.clear();
		 this.audioCodecConfigCount = 0;
		 this.lastAudioCodecConfig.set(null);
		 
		 this.lastKeyFrame = null;
		 pendingPackets.clear();
		 this.packetCounter = 0;
		 this.sortedCounter = 0;

		 this.lastReceivedAudioTC = -1;
		 this.lastReceivedVideoTC = -1;
		 this.lastReceivedDataTC = -1;
		 this.lastSentAudioTC = -1;
		 this.lastSentVideoTC = -1;
		 this.lastSentDataTC = -1;
		 this.lastFlushAudioTC = -1;
		 this.lastFlushVideoTC = -1;
		 this.lastFlushDataTC = -1;
		 this.videoSeqStartSeen = false;
		 this.videoSeqEndSeen = false;
		 this.baseTime = -1;
		 this.baseFlushTC = -1;
		 this.lastFlushTime = -1;
		 this.lastNotifyTime = -1;
	 	 this.maxFlushTC = -1;
	     this.lastFlushTC = -1;
		 this.timecodeOffset = 0;
		 this.maxTimecode.set(-1);
		 this.maxSequence.set(-1);
		 this.trimStreak = 0;
		 this.trimmedOnce = false;
		 
		 if (this.timecodeDebug != null)
		 {
			 this.timecodeDebug = new PacketTimecodeDebug();
		 }
	 }

	 /**
	  * Highest recent timecode, or -1 before any audio or video packet.
	  */
	 public long getMaxTimecode()
	 {
		return this.maxTimecode.get();
	 }
	 
	 /**
	  * Drift computed at the last flush; 0 until a second flush after a start or reset.
	  */
	 public long getTimecodeOffset()
	 {
		return this.timecodeOffset;
	 }
	 
	 /**
	  * Stores the largest last-received timecode of the three types, or 0 when none arrived, as a
	  * global log value. An existing value is never overwritten.
	  */
	 public void updateLoggingValues()
	 {
		 long lastTC = Math.max(this.lastReceivedAudioTC, Math.max(this.lastReceivedVideoTC, this.lastReceivedDataTC));
		 if (lastTC < 0)
			 lastTC = 0;

		 if (WMSLoggerFactory.isGlobalLogValueSet(Base64.substring("", 46 + 109)) == false)
			 WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(47 * 53, ""), new Long(lastTC)); 
	 }
	 
	 public long getLastReceivedAudioTC()
	 {
		 return this.lastReceivedAudioTC;
	 }

	 public long getLastReceivedVideoTC()
	 {
		 return this.lastReceivedVideoTC;
	 }

	 public long getLastReceivedDataTC()
	 {
		 return this.lastReceivedDataTC;
	 }

	 public long getLastSentAudioTC()
	 {
		 return this.lastSentAudioTC;
	 }

	 public long getLastSentVideoTC()
	 {
		 return this.lastSentVideoTC;
	 }

	 public long getLastSentDataTC()
	 {
		 return this.lastSentDataTC;
	 }

	 public long getLastFlushAudioTC()
	 {
		 return this.lastFlushAudioTC;
	 }

	 public long getLastFlushVideoTC()
	 {
		 return this.lastFlushVideoTC;
	 }

	 public long getLastFlushDataTC()
	 {
		 return this.lastFlushDataTC;
	 }
	    
     public long getLastFlushTimecode()
     {
    	 return this.lastFlushTC;	 
     }
     
     public long getLastFlushRTTimecode()
     {
    	 return this.lastFlushRTTime;	 
     }
     
     public long getLastFlushTime()
     {
    	 return this.lastFlushTime;	 
     }

	 /**
	  * Returns the configuration in force at tc: an exact key match, else the nearest earlier
	  * entry, else the earliest entry when tc precedes all of them. Example: with keys 1000 and
	  * 5000, tc 3000 gives the 1000 entry, tc 500 also gives the 1000 entry, and tc 5000 gives the
	  * 5000 one. A null marker entry yields null.
	  */
	 public AMFPacket getAudioCodecConfigPacket(long tc)
	 {
		 AMFPacket lastAudio = null;
		 Long cTc = new Long(tc);
		 SortedMap submap = null;
		 
		 synchronized(this.audioCodecConfigs)
		 {
			 if (this.audioCodecConfigs.size() > 0)
			 {
				submap = this.audioCodecConfigs.tailMap(cTc);
			  if (submap.size() > 0 && ((Long)submap.firstKey()).longValue() == tc)
			 	 lastAudio = (AMFPacket)submap.get((Long)submap.firstKey());
			 	else
			 	{
				 	submap = this.audioCodecConfigs.headMap(cTc);
				 	if (submap.size() > 0)
						lastAudio = (AMFPacket)submap.get((Long)submap.lastKey());
					else
					 	lastAudio = (AMFPacket)this.audioCodecConfigs.get((Long)this.audioCodecConfigs.firstKey());
				}
			}
		 }
		 
		 return lastAudio;
	 }
	 
	 /**
	  * Registers a configuration directly; a null cPacket records that none applies from tc.
	  */
	 public void addAudioCodecConfigPacket(long tc, AMFPacket cPacket)
	 {
		synchronized(this.audioCodecConfigs)
		{
			this.audioCodecConfigs.put(new Long(tc), cPacket);
			this.lastAudioCodecConfig.set(cPacket);
			this.audioCodecConfigCount = this.audioCodecConfigs.size();
		}
	 }

	 /**
	  * Reads the NAL length-prefix size from the H.264 configuration in force at tc, using 4 when
	  * none exists or it fails to decode.
	  */
	 public int getNALUnitSizeLength(long tc)
	 {
		 int nalUnitSizeLength = 4;
		 
		AMFPacket packet = getVideoCodecConfigPacket(tc);
		if (packet != null)
		 {
			 byte[] buf = packet.getData();
			 int size = packet.getSize();
			 if (buf != null && size > 5)
			 {
				 H264CodecConfigInfo cInfo = H264Utils.decodeAVCC(buf, 5);
				 if (cInfo != null)
					 nalUnitSizeLength = cInfo.nalUnitLen;
			 }
		 }
		 
		 return nalUnitSizeLength;
 	 }

	 /**
	  * Same lookup rule as getAudioCodecConfigPacket, applied to the video map.
	  */
	 public AMFPacket getVideoCodecConfigPacket(long tc)
	 {
		 AMFPacket lastVideo = null;
		 Long cTc = new Long(tc);
		 SortedMap submap = null;
		 
		 synchronized(this.videoCodecConfigs)
		 {
			 if (this.videoCodecConfigs.size() > 0)
			 {
				submap = this.videoCodecConfigs.tailMap(cTc);
			  if (submap.size() > 0 && ((Long)submap.firstKey()).longValue() == tc)
			 	 lastVideo = (AMFPacket)submap.get((Long)submap.firstKey());
			 	else
			 	{
				 	submap = this.videoCodecConfigs.headMap(cTc);
				 	if (submap.size() > 0)
						lastVideo = (AMFPacket)submap.get((Long)submap.lastKey());
					else
					 	lastVideo = (AMFPacket)this.videoCodecConfigs.get((Long)this.videoCodecConfigs.firstKey());
				}
			}
		 }
		 
		 return lastVideo;
	 }

	public void addVideoCodecConfigPacket(long tc, AMFPacket cPacket)
	{
		synchronized(this.videoCodecConfigs)
		{
			this.videoCodecConfigs.put(new Long(tc), cPacket);
			this.lastVideoCodecConfig.set(cPacket);
			this.videoCodecConfigCount = this.videoCodecConfigs.size();
		}
	 }

	 /**
	  * Adds the newest merged metadata message to the caller's list so a starting player receives
	  * it; without one, the list is left unchanged.
	  */
	 public void onStreamStart(List packets, long timecode)
	 {
		 AMFPacket lastMetaPacket = this.lastMetadataPacket.get();
			if (lastMetaPacket != null)
			{
				packets.add(lastMetaPacket);
			}
	 }
	 
		/**
		 * Forces a flush only when pendingPackets holds something. With the sorter enabled,
		 * packets never go there, so this call does nothing.
		 */
		public void flush() {
			if (this.pendingPackets.size() > 0)
				checkFlush(0, true);
		}

		/**
		 * Looks up an existing packetizer by this stream's name and the given packetizer name; a
		 * missing one yields null.
		 */
		public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
		{
	        ILiveStreamPacketizer packetizer = this.stream.getStreams().getLiveStreamPacketizer(this.stream.getName(), name, false);
	        
	        return packetizer;
		}

		/**
		 * Last codec id seen in a complete video message, or -1 before any.
		 */
		public int getVideoCodecId() {
			synchronized(this.videoCodecConfigs)
			{
				return this.videoCodecId;
			}		}

		/**
		 * Last codec id seen in a complete audio message, or -1 before any.
		 */
		public int getAudioCodecId() {
			synchronized(this.audioCodecConfigs)
			{
				return this.audioCodecId;
			}
		}

		public void setVideoCodecId(int codecId)
		{
			synchronized(this.audioCodecConfigs)
			{
				this.videoCodecId = codecId;
			}
		}
		
		public void setAudioCodecId(int codecId)
		{
			synchronized(this.audioCodecConfigs)
			{
				this.audioCodecId = codecId;
			}
		}
		
		/**
		 * Ready unless a requested track has no codec id yet, or is AAC or H.264 with an empty
		 * configuration map. Example: AAC audio before its sequence header is not ready, while MP3
		 * is ready as soon as its id is known. A null marker entry counts as an entry.
		 */
		public boolean isPublishStreamReady(boolean doAudio, boolean doVideo)
		{
			int audioConfigSize = -1;
			int videoConfigSize = -1;
			
			boolean isReady = true;
			
			if (doAudio)
			{
				int audioCodecId = getAudioCodecId();
				if (audioCodecId != -1)
				{
					if (audioCodecId == 10)
					{
						synchronized(this.audioCodecConfigs)
						{
							audioConfigSize = this.audioCodecConfigs.size();
						}
						
						if (audioConfigSize <= 0)
							isReady = false;
					}
				}
				else
					isReady = false;
			}
			
			if (doVideo)
			{
				int videoCodecId = getVideoCodecId();
				if (videoCodecId != -1)
				{
					if (videoCodecId == 7)
					{
						synchronized(this.videoCodecConfigs)
						{
							videoConfigSize = this.videoCodecConfigs.size();
						}

						if (videoConfigSize <= 0)
							isReady = false;
					}
				}
				else
					isReady = false;
			}
			
			return isReady;
		}

		public int getMaximumPacketsPerSecond() {
			return maxPacketsPerSecond;
		}

		/**
		 * Caps the published list at maxPacketsPerSecond * maxLatency / 1000 packets during trim's
		 * deeper pass; zero or less turns the cap off.
		 */
		public void setMaximumPacketsPerSecond(int maxPacketsPerSecond) {
			this.maxPacketsPerSecond = maxPacketsPerSecond;
		}
}
