/*
 * Binds RTP/RTSP tracks to a server media stream. describe fills the tracks from the newest
 * packets of a live stream, or from the packets ahead in a VOD reader, and returns SDP.
 * createStream makes the IMediaStream; play and record seek the reader, build RTP-Info and start
 * the player or publisher; idle enforces the session timeout and pushes packets; shutdown releases
 * it all. getAppInstance resolves the application through the session's vhost and, on first
 * success, loads RTP properties into fields. streamLock guards most state and is shared with the
 * RTP player; timeoutLock guards activity counters. The session and application names must be set
 * before getAppInstance resolves anything.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.RTPMulticastTransport;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMina;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaReaderStreamPosition;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.PlaylistSeekResult;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.stream.rtp.MediaStreamRTPPlay;
import com.lanteza.wms.stream.rtp.RTPPlayer;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.VHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Instances get only a context and an id at construction. The session, names, mode, live flag and
 * destination arrive later through setters, and most behavior depends on which of those have been
 * set.
 */
public class RTPStream {
	
	/**
	 * Placement of an extra SDP line added through putRTSPSessionExtraLine. describe writes STREAM
	 * lines at session level, AUDIO lines in the audio media section, and VIDEO lines in the video
	 * section and in the single MPEG-TS section.
	 */
	public static final int SDPLOCATION_STREAM = 0;
	public static final int SDPLOCATION_AUDIO = 1;
	public static final int SDPLOCATION_VIDEO = 2;

	/**
	 * startPlayback copies the caller's mode in only while the mode is still MODE_UNKNOWN, so the
	 * first play or record call fixes it unless setMode is used.
	 */
	public static final int MODE_UNKNOWN = 0;
	public static final int MODE_PLAY = 1;
	public static final int MODE_PUBLISH = 2;
	
	/**
	 * avSyncNameToId maps a name prefix onto these ids; isAVSyncNonSR groups SYSTEMCLOCK and
	 * RTPTIMECODE together.
	 */
	public static final int AVSYNCMETHODS_UNKNOWN = 0;
	public static final int AVSYNCMETHODS_SENDERREPORT = 1;
	public static final int AVSYNCMETHODS_SYSTEMCLOCK = 2;
	public static final int AVSYNCMETHODS_RTPTIMECODE = 3;
	
	public static final String STREAMINFO_SESSIONPROTOCOLVERSION = "";

	public static final String STREAMINFO_SESSIONPORIGIN = "";
	
	public static final String STREAMINFO_SESSIONNAME = "";
	
	public static final String STREAMINFO_SESSIONINFORMATION = "";
	
	public static final String STREAMINFO_SESSIONURI = "uri";
	
	public static final String STREAMINFO_SESSIONEMAILADDRESS = "";
	
	public static final String STREAMINFO_SESSIONPHONENUMBER = "";
	
	public static final String STREAMINFO_SESSIONCONNECTIONDATA = "";
	
	public static final String STREAMINFO_SESSIONBANDWIDTH = "";
	
	public static final String STREAMINFO_SESSIONTIMING = "";
	
	public static final String STREAMINFO_SESSIONREPEATTIMES = "";
	
	public static final String STREAMINFO_SESSIONTIMEZONES = "";
	
	public static final String STREAMINFO_SESSIONATTRIBUTES = "";

	
	/**
	 * Tracks keyed by track id. This map is used by describe, playback, pause, RTP-Info formatting
	 * and shutdown; a track added with an existing id replaces the earlier one.
	 */
	private Map<String, RTPTrack> tracks = new HashMap<String, RTPTrack>();
	/**
	 * Second track set, read only by getMetadataPacket, which prefers it whenever it is non-empty.
	 * Neither clearTracks nor shutdown empties it.
	 */
	private Map<String, RTPTrack> internalTracks = new HashMap<String, RTPTrack>();
	/**
	 * Name-to-id lookup filled by addTrackId; it is independent of the tracks map and is not
	 * cleared with it.
	 */
	private Map<String, String> trackIds = new HashMap<String, String>();
	
	/**
	 * getVHost reads the vhost from this session, so while it is null getVHost and getAppInstance
	 * both return null.
	 */
	private RTPSession session = null;
	private RTPContext rtpContext = null;
	
	private IMediaStream stream = null;
	private String streamId = null;
	/**
	 * Monitor for most mutable fields. createStream also hands it to the RTP player, so the player
	 * and this object serialize on one lock.
	 */
	private Object streamLock = new Object();
	/**
	 * Loaded from the RTP properties in getAppInstance and otherwise only stored and returned
	 * here.
	 */
	private boolean resyncAudioVideoOnSR = false;
	
	/**
	 * Both maps are copied into the stream-level object of the metadata packet, with null values
	 * skipped; their public getters return copies.
	 */
	private Map<String, String> streamInfoMap = new HashMap<String, String>();
	private Map<String, String> streamAttributes = new HashMap<String, String>();
	/**
	 * Ids of tracks that have already triggered a metadata packet; checkSendMetadata adds to it
	 * and resetSentMetadataFlag empties it.
	 */
	private Set<String> sentMetadataTrackIds = new HashSet<String>();
	
	private String streamType = null;

	private String host = null;
	private String outHost = null;	
	/**
	 * getAppInstance needs appName and appInstanceName to be non-null before it looks anything up,
	 * so setters that null them disable resolution.
	 */
	private String appName = Base64.substring("", 237 / 38);
	private String appInstanceName = FileChunk.regionMatches(42 + 123, "");
	private String streamName = FileChunk.regionMatches(33 * 37, "");
	private String streamNameLogging = Base64.substring("", 1537 / 223);
	private String streamExt = FileChunk.regionMatches(55 * 39, "");
	private String streamQueryStr = "";
	
	private String rtspBindIpAddress = null;
	private String rtspConnectionIpAddress = FileChunk.regionMatches(36 - 34, "");
	private String rtspConnectionAddressType = Base64.substring("", 489 / 137);
	private String rtspOriginIpAddress = FileChunk.regionMatches(151 / 39, "");
	private String rtspOriginAddressType = FileChunk.regionMatches(32 + 106, "");
	/**
	 * Loaded from the RTP properties in getAppInstance; its accessors lock streamLock.
	 */
	private boolean rtspAlwaysUseSDPPorts = false;
	
	/**
	 * -1 until a caller sets it; describe uses the RTP session id for the SDP origin line, not
	 * this field.
	 */
	private long streamSessionId = -1;
	private long streamSessionVersion = -1;
	private String streamSessionIp = null;
	private boolean checkSSRC = true;
	private boolean checkIpAddr = false;
	private IUDPTransport udpTransport = null;
	/**
	 * Default for a new stream. createStream overwrites it from the application instance, and the
	 * first startPlayback on a stream with one track or none switches it to SYSTEMCLOCK.
	 */
	private int avSyncMethod = AVSYNCMETHODS_SENDERREPORT;
	/**
	 * Default wait in ms; createStream replaces it with the application instance's value.
	 */
	private int maxRTCPWaitTime = 10000;

	/**
	 * -1 means not set; this class only stores and returns these MPEG-TS identifiers.
	 */
	private int mpegtsVideoPID = -1;
	private int mpegtsAudioPID = -1;
	private String mpegtsAudioLanguage = null;
	private int mpegtsProgramID = -1;

	private boolean rtsp = false;
	private boolean rtspPull = false;
	
	private int mode = MODE_UNKNOWN;

	private String transportMode = null;

	/**
	 * Wall-clock base of getNormalizedNTPTimecode, taken when the object is created.
	 */
	private long startTimeMillis = System.currentTimeMillis();
	/**
	 * -1 until getNormalizedNTPTimecode sees its first timecode, which then becomes the offset
	 * origin.
	 */
	private long ntpBaseTimecode = -1;

	/**
	 * Used only as a monitor by lockRepeaterStreams and unlockRepeaterStreams.
	 */
	private List<String> repeaterLock = new ArrayList<String>();
	/**
	 * Items acquired in lockRepeaterStreams; unlockRepeaterStreams releases each one.
	 */
	private List<MediaCasterStreamItem> mediaCasterItems = new ArrayList<MediaCasterStreamItem>();
	/**
	 * Set once by lockRepeaterStreams before anything can fail and never reset here, so
	 * acquisition is attempted at most once per instance.
	 */
	private boolean repeaterStreamsLocked = false;
	
	/**
	 * Flag for the one-time property load in getAppInstance; it is checked outside and again
	 * inside streamLock.
	 */
	private boolean propertiesLoaded = false;
	/**
	 * Milliseconds after which isPublishStreamReady treats a live stream as ready; 0 or less
	 * disables this shortcut.
	 */
	private int publishStreamTimeout = 10000;
	private String metadataProviderClass = null;
	/**
	 * forceMPEGTSOut is configuration; mpegtsOut is the decision describe makes for each request
	 * from the stream type, the destination and this flag.
	 */
	private boolean forceMPEGTSOut = false;
	private boolean mpegtsOut = false;
	/**
	 * Both are overwritten in lockRepeaterStreams from the media caster definition and then from
	 * the application's media caster properties.
	 */
	private boolean requireAudioPublishReady = true;
	private boolean requireVideoPublishReady = true;	
	
	/**
	 * Template expanded by getExpandedSessionName; when null, the stream name is used as the SDP
	 * session name.
	 */
	private String rtspSessionName = null;
	private String rtspSessionDescription = null;
	/**
	 * Extra SDP lines kept in insertion order; describe emits them in that order within each
	 * location.
	 */
	private List<RTSPExtraLine> rtspSessionExtraLines = new ArrayList<RTSPExtraLine>();
	private boolean sendSDESEvents = true;
	private boolean forceRTSPInterleaved = false;
	
	/**
	 * Next interleaved channel to hand out; getAutoAllocateInterleavePorts advances it by two on
	 * each call.
	 */
	private int interleavedPortCounter = 0;
	
	/**
	 * Chooses the packet source: true reads the named live stream from the application, false
	 * reads from mediaReader. getAppInstance overrides it only when the stream-type definition has
	 * the property.
	 */
	private boolean live = false;
	/**
	 * Opened in createStream for VOD streams; shutdown closes it and sets it back to null.
	 */
	private IMediaReader mediaReader = null;
	/**
	 * When false, createStream leaves mediaReader null, and describe and getRTPInfo then fail for
	 * VOD streams.
	 */
	private boolean autoOpenMediaReader = true;
	/**
	 * Milliseconds without touch() before idle closes the session; 0 or less disables the check.
	 */
	private int rtspSessionTimeout = 90000;
	private boolean rtpIgnoreProfileLevelId = false;
	
	/**
	 * Copied from the application instance in getAppInstance; stored and returned only.
	 */
	private int rtspMaxPendingWriteBytes = 0;
	
	/**
	 * touch() increments this counter. isTimeout compares it with lastActivityCounter to tell
	 * whether any activity happened since its last check.
	 */
	private long activityCounter = 0;
	private Object timeoutLock = new Object();
	private long lastActivityCounter = -1;
	private long lastActivityTime = -1;
	/**
	 * Starts true and stays true until the first play or record; pause sets it back.
	 */
	private boolean paused = true;
	
	/**
	 * Set when a stream already started receives a play request that is not a resume, so the
	 * player restarts.
	 */
	private boolean resetPlayStream = false;
	/**
	 * Becomes true at the end of the first successful startPlayback. From then on, later calls
	 * skip setting up the stream and send seek or publish notifications instead.
	 */
	private boolean streamStarted = false;
	
	/**
	 * VOD positions in milliseconds. vodStartTimeTC is where the reader actually landed after a
	 * seek, and vodPlayLen is the requested play length, or 0 for no limit.
	 */
	private long vodStartTimeTC = 0;
	private long vodLastTimeTC = 0;
	private long vodPlayLen = 0;	
	
	/**
	 * When set, describe takes hosts, ports, TTL and the MPEG-TS choice from it, startPlayback
	 * skips RTP-Info, and idle does not drive the player.
	 */
	private RTPDestination rtpDestination = null;
	
	private String sdpLang = FileChunk.regionMatches(27 - 22, "");
	
	/**
	 * Pairs an extra SDP line with its placement. describe reads its package-private fields
	 * directly.
	 */
	class RTSPExtraLine
	{
		String text = null;
		int location = SDPLOCATION_STREAM;
		
		public RTSPExtraLine(int setLocation, String setText)
		{
			location = setLocation;
			text = setText;
		}
	}
	
	public RTPStream(RTPContext rtpContext, String streamId)
	{
		this.rtpContext = rtpContext;
		this.streamId = streamId;
	}

	public RTPContext getRTPContext() {
		return rtpContext;
	}

	/**
	 * Lets outside code synchronize on the same monitor this class uses for its tracks and fields.
	 */
	public Object getStreamLock() {
		return streamLock;
	}
	
	/**
	 * Sets the track's back-reference before storing it, so the track can reach this stream as
	 * soon as it is visible in the map.
	 */
	public void addTrack(RTPTrack rtpTrack)
	{
		synchronized(streamLock)
		{
			rtpTrack.setStream(this);
			tracks.put(rtpTrack.getTrackId(), rtpTrack);
		}
	}

	/**
	 * Returns the removed track, or null if no track had that id.
	 */
	public RTPTrack removeTrack(String trackId)
	{
		RTPTrack rtpTrack = null;
		synchronized(streamLock)
		{
			rtpTrack = tracks.remove(trackId);
		}
		
		return rtpTrack;
	}
	
	/**
	 * Same as addTrack, but into internalTracks, which only the metadata packet uses.
	 */
	public void addTrackInternal(RTPTrack rtpTrack)
	{
		synchronized(streamLock)
		{
			rtpTrack.setStream(this);
			internalTracks.put(rtpTrack.getTrackId(), rtpTrack);
		}
	}
	
	public RTPTrack removeTrackInternal(String trackId)
	{
		RTPTrack rtpTrack = null;
		synchronized(streamLock)
		{
			rtpTrack = internalTracks.remove(trackId);
		}
		
		return rtpTrack;
	}

	/**
	 * Empties only tracks; internalTracks and trackIds keep their entries.
	 */
	public void clearTracks()
	{
		synchronized(streamLock)
		{
			tracks.clear();
		}
	}

	
	/**
	 * The bytes are dropped silently when no media stream has been created yet.
	 */
	public void incrementMediaInBytes(long inc)
	{
		synchronized(streamLock)
		{
			if (stream != null)
				stream.incrementMediaInBytes(inc);
		}
	}
	
	/*
	 * Look up a track whose trackId ends the given name or equals it
	 * ignoring case.
	 */
	public RTPTrack sloppyGetTrack(String name)
	{
		// A suffix match is case-sensitive; only a full match ignores case. For example, name
		// "a/b/t1" matches a track with id "t1", and "T1" matches "t1" only by full equality.
		RTPTrack rtpTrack = null;

		synchronized(streamLock)
		{
			Iterator<RTPTrack> itr = tracks.values().iterator();
			while(itr.hasNext())
			{
				RTPTrack currentTrack = itr.next();
				if (name.endsWith(currentTrack.getTrackId()))
					rtpTrack = currentTrack;
				else if (name.equalsIgnoreCase(currentTrack.getTrackId()))
					rtpTrack = currentTrack;
				
				// Stops at the first match. When several ids match, HashMap iteration order
				// decides which track is returned.
				if (rtpTrack != null)
					break;
			}
		}
		
		return rtpTrack;
	}
	
	public RTPTrack getTrack(String trackId)
	{
		RTPTrack rtpTrack = null;
		synchronized(streamLock)
		{
			rtpTrack = tracks.get(trackId);
		}
		
		return rtpTrack;
	}

	public void addTrackId(String trackName, String trackId)
	{
		synchronized(streamLock)
		{
			trackIds.put(trackName, trackId);
		}
	}
	
	/**
	 * Returns null when no id was registered for the name.
	 */
	public String getTrackId(String trackName)
	{
		String trackId = null;
		synchronized(streamLock)
		{
			trackId = trackIds.get(trackName);
		}
		return trackId;
	}

	/**
	 * Returns a new list, so callers may change it without touching the map.
	 */
	public List<String> getTrackNames()
	{
		List<String> names = new ArrayList<String>();
		synchronized(streamLock)
		{
			names.addAll(tracks.keySet());
		}
		return names;
	}
	
	public RTPSession getSession() {
		return session;
	}

	public void setSession(RTPSession session) {
		this.session = session;
	}

	public String getStreamId() {
		return streamId;
	}

	public IMediaStream getStream()
	{
		IMediaStream resultStream = null;

		synchronized(streamLock)
		{
			resultStream = stream;
		}
		return resultStream;
	}
	
	/**
	 * Returns the first audio track in HashMap iteration order, or null if there is none; with
	 * several audio tracks, which one is returned is not fixed.
	 */
	public RTPTrack getAudioTrack()
	{
		RTPTrack audioTrack = null;
		synchronized(streamLock)
		{			
			Iterator<RTPTrack> itr = tracks.values().iterator();
			while(itr.hasNext())
			{
				RTPTrack currentTrack = itr.next();
				if (currentTrack.isAudio())
				{
					audioTrack = currentTrack;
					break;
				}
			}
		}
		return audioTrack;
	}

	public RTPTrack getVideoTrack()
	{
		RTPTrack videoTrack = null;
		synchronized(streamLock)
		{
			Iterator<RTPTrack> itr = tracks.values().iterator();
			while(itr.hasNext())
			{
				RTPTrack currentTrack = itr.next();
				if (currentTrack.isVideo())
				{
					videoTrack = currentTrack;
					break;
				}
			}
		}
		return videoTrack;
	}

	/**
	 * getRTPInfo returns empty RTP-Info whenever a track answering isStreamTrack exists.
	 */
	public RTPTrack getStreamTrack()
	{
		RTPTrack streamTrack = null;
		synchronized(streamLock)
		{
			Iterator<RTPTrack> itr = tracks.values().iterator();
			while(itr.hasNext())
			{
				RTPTrack currentTrack = itr.next();
				if (currentTrack.isStreamTrack())
				{
					streamTrack = currentTrack;
					break;
				}
			}
		}
		return streamTrack;
	}

	public void addStreamInfo(String key, String value)
	{
		synchronized(streamLock)
		{
			streamInfoMap.put(key,value);
		}
	}
	
	public String getStreamInfo(String key)
	{
		String value = null;
		synchronized(streamLock)
		{
			value = streamInfoMap.get(key);
		}
		
		return value;
	}

	public void addStreamAttribute(String key, String value)
	{
		synchronized(streamLock)
		{
			streamAttributes.put(key,value);
		}		
	}
	
	/**
	 * The session is read under the lock and the vhost is fetched after the lock is released.
	 */
	public IVHost getVHost()
	{
		IVHost vhost = null;
		RTPSession setSession = null;

		synchronized(streamLock)
		{
			setSession = session;
		}
		
		if (setSession != null)
		{
			vhost = setSession.getVHost();
		}
		
		return vhost;
	}
	
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Reads the field without taking streamLock.
	 */
	public boolean streamExists()
	{
		if (stream != null)
			return true;
		return false;
	}
	
	/**
	 * True without further checks when no media caster type is configured, or when the stream is
	 * not live. For live streams the named stream must exist; then it is ready after the timeout,
	 * or when the stream reports ready and the required audio and video packets are present. False
	 * when the application cannot be resolved.
	 */
	public boolean isPublishStreamReady()
	{
		boolean publishReady = false;
		
		String mediaCasterType = getMediaCasterType();
		if (mediaCasterType == null)
			publishReady = true;
		else
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance != null)
			{
				boolean playOnStream = isLive();
				if (!playOnStream)
					publishReady = true;
				else
				{
					IMediaStream playStream = null;
					if (playOnStream)
					{
						playStream = appInstance.getStreams().getStream(getStreamName());
						if (playStream == null)
							return publishReady;
					}
					else
					{
						if (mediaReader == null)
							return publishReady;
					}

					// check time-out
					if (publishStreamTimeout > 0 && playStream.getElapsedTime().getTime() > publishStreamTimeout)
					{
						// Example: with a publishStreamTimeout of 10000 and an elapsed time of
						// 12000 ms, the stream counts as ready even with no packets yet.
						publishReady = true;
					}
					// use stream ready check
					else
					{
						if (playStream.isPublishStreamReady(requireAudioPublishReady, requireVideoPublishReady))
						{
							// check for appropriate audio and video packets
							AMFPacket[] lastPacketsByType = getLastPacketsByType(playStream);
							// Slot 0 holds the newest accepted audio packet and slot 1 the newest
							// accepted video packet; config packets are in slots 2 and 3.
							AMFPacket lastAudioPacket = lastPacketsByType[0];
							AMFPacket lastVideoPacket = lastPacketsByType[1];
							// A requirement flag set to false drops the need for that packet type;
							// with both flags false, any stream reporting ready passes.
							if (((!requireAudioPublishReady) || lastAudioPacket != null) && ((!requireVideoPublishReady) || lastVideoPacket != null))
							{
								publishReady = true;
							}
						}
					}
				}
			}
		}
		
		return publishReady;
	}
	
	/**
	 * Acquires a media caster stream item for each name while holding the media caster map's write
	 * lock, and keeps every non-null item for unlockRepeaterStreams. The flag is set first, so a
	 * call that finds no caster type still blocks later calls.
	 */
	public void lockRepeaterStreams(List<String> streamNames)
	{
		synchronized(repeaterLock)
		{
			if (repeaterStreamsLocked)
				return;
		
			repeaterStreamsLocked = true;
			
			String mediaCasterType = getMediaCasterType();
			
			if (mediaCasterType == null)
				return;
			
			IApplicationInstance appInstance = getAppInstance();
			IVHost vhost = appInstance.getVHost();
			
			MediaCasterStreamMap mediaCasterStreamManager = appInstance.getMediaCasterStreams();
			
			MediaCasterItem mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType);
			
			if (mediaCasterDef == null)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).warn(FileChunk.regionMatches(-22 - 62, "") + mediaCasterType);
			}
			else
			{
				WMSProperties testModeProps = mediaCasterDef.getProperties();
				// In test mode each name is mapped first and also becomes this stream's name; with
				// several names, the last mapped one is kept.
				boolean testModeEnabled = testModeProps.getPropertyBoolean(Base64.substring("", 8 + 53), false);
				
				// The caster definition gives the value and the application-level media caster
				// property then overrides it; swapping these two lines would reverse the
				// precedence.
				requireAudioPublishReady = mediaCasterDef.getProperties().getPropertyBoolean(Base64.substring("", 220 / 53), requireAudioPublishReady);
				requireAudioPublishReady = appInstance.getMediaCasterProperties().getPropertyBoolean(FileChunk.regionMatches(35 * 3, ""), requireAudioPublishReady);
				
				// Same precedence for the video requirement: caster definition first,
				// application-level property last.
				requireVideoPublishReady = mediaCasterDef.getProperties().getPropertyBoolean(FileChunk.regionMatches(63 - 11, ""), requireVideoPublishReady);
				requireVideoPublishReady = appInstance.getMediaCasterProperties().getPropertyBoolean(FileChunk.regionMatches(105 + 125, ""), requireVideoPublishReady);
	
				// One write-lock hold covers every acquire; the finally block releases it even if
				// an acquire throws partway through the list.
				WMSReadWriteLock mapLock = mediaCasterStreamManager.getLock();
				mapLock.writeLock().lock();
				try
				{
					Iterator<String> itrStreams = streamNames.iterator();
					while(itrStreams.hasNext())
					{
						String testStreamName = itrStreams.next();
						
						if (testModeEnabled)
						{
							testStreamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, testStreamName);
							setStreamName(testStreamName);
						}
	
						// acquire may return null; only non-null items are kept, so release never
						// sees a missing item.
						MediaCasterStreamItem streamDef = mediaCasterStreamManager.acquire(testStreamName, mediaCasterDef);
						if (streamDef != null)
							mediaCasterItems.add(streamDef);
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.regionMatches(-18 + 105, "") + e.toString());
				}
				finally
				{
					mapLock.writeLock().unlock();
				}
	
				// Logging happens after the write lock is released. It logs the names as the
				// caller gave them, not the test-mode mapped names.
				Iterator<String> itrStreams = streamNames.iterator();
				while(itrStreams.hasNext())
				{
					String currentName = itrStreams.next();				
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(FileChunk.regionMatches(-27 - -6, "") + currentName);
				}
			}
		}
	}
	
	/**
	 * Releases every acquired item under the map's write lock and logs their ids after unlocking.
	 * Nothing happens if locking never ran, if no items were kept, or if the application cannot be
	 * resolved.
	 */
	public void unlockRepeaterStreams()
	{
		synchronized(repeaterLock)
		{
			if (!repeaterStreamsLocked)
				return;
			
			if (mediaCasterItems.size() > 0)
			{
				IApplicationInstance appInstance =  getAppInstance();
				if (appInstance != null)
				{
					// Ids are gathered inside the lock and logged only after it is released, so
					// logging does not extend the lock hold.
					List<String> lockNames = new ArrayList<String>();	
					MediaCasterStreamMap mediaCasterStreamManager = appInstance.getMediaCasterStreams();
					WMSReadWriteLock mapLock = mediaCasterStreamManager.getLock();
					mapLock.writeLock().lock();
					try
					{
						Iterator<MediaCasterStreamItem> itrStreams = mediaCasterItems.iterator();
			    		while(itrStreams.hasNext())
			    		{
			    			MediaCasterStreamItem mediaCasterStreamDef = itrStreams.next();
			    			if (mediaCasterStreamDef == null)
			    				continue;
			    			mediaCasterStreamDef.release();
			    			lockNames.add(mediaCasterStreamDef.getMediaCasterId());
			    		}
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.substring("", 16 - 24) + e.toString());
					}
					finally
					{
						mapLock.writeLock().unlock();
					}
					
					Iterator<String> itrStreams = lockNames.iterator();
					while(itrStreams.hasNext())
					{
						String currentName = itrStreams.next();				
						WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(Base64.substring("", 1263 / 244) + currentName);
					}
				}
			}
		}
	}
	
	/**
	 * Uses this stream's type, or the application's default type when none is set. It reads the
	 * value from that type's definition, and the application's stream properties override it. Null
	 * when there is no application or no type definition.
	 */
	public String getMediaCasterType()
	{
		String mediaCasterType = null;
		IApplicationInstance appInstance = getAppInstance();
		
		if (appInstance != null)
		{
			String streamType = getStreamType();
			if (streamType == null)
				streamType = appInstance.getStreamType();
			StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
			if (streamItem != null)
			{
				// Each lookup keeps the previous value as its default, so a missing property
				// leaves the earlier result in place.
				mediaCasterType = streamItem.getProperties().getPropertyStr(FileChunk.regionMatches(108 / 31, ""), mediaCasterType);
				mediaCasterType = appInstance.getStreamProperties().getPropertyStr(FileChunk.regionMatches(-12 - 32, ""), mediaCasterType);
			}
		}
		
		return mediaCasterType;
	}

	
	/**
	 * Returns null when no reader is registered for the extension. On an exception, the reader
	 * created before it is still returned. With isClient false the reader is initialized but not
	 * opened.
	 */
	private final IMediaReader openMediaReader(IApplicationInstance appInstance, IMediaStream mediaStream, String streamName, String streamExt, boolean isClient)
	{
		IMediaReader mediaReader = null;

		try
		{
			mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
			if (mediaReader == null)
				return mediaReader;

			String storageDir = appInstance.getStreamStoragePath();
			mediaReader.init(appInstance, mediaStream, streamExt, storageDir, streamName);
			if (isClient)
			{
				mediaReader.open(storageDir, streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("", 57 * 51) + e.toString());	
		}

		return mediaReader;
	}
	
	/**
	 * Returns false when a stream already exists, the application cannot be resolved, or the
	 * clientless stream cannot be created. Any mode other than MODE_PUBLISH gets a fixed play
	 * stream type, so setMode(MODE_PUBLISH) must come before this call for a publish stream to use
	 * its configured type.
	 */
	public boolean createStream(RTPRequestStatus requestStatus) 
	{
		boolean result = false;
		try
		{
			synchronized(streamLock)
			{
				// The existing stream is kept; shutdown must null it before a new one can be
				// created.
				if (stream != null)
					return result;
				
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					// Application values replace the field defaults for every new stream.
					setAVSyncMethod(appInstance.getRTPAVSyncMethod());
					setMaxRTCPWaitTime(appInstance.getRTPMaxRTCPWaitTime());
					
					// create stream
					MediaStreamMap streamManager = appInstance.getStreams();
					// The index comes from the application's stream map and is used only to create
					// this clientless stream.
					int streamIndex = streamManager.getNextStreamIndex();
					
					String streamType = getStreamType();
					if (streamType == null)
						streamType = appInstance.getStreamType();
					if (!isModePublish())
						streamType = Base64.substring("", 882 / 160);
					stream = streamManager.getStreamClientless(streamIndex, streamType);
					if(stream != null)
					{
						stream.setRTPStream(this);
						// Sharing streamLock keeps the player's work from interleaving with track
						// and playback changes made here.
						RTPPlayer rtpPlayer = getRTPPlayer();
						if (rtpPlayer != null)
							rtpPlayer.setLock(streamLock);
						
						appInstance.getModFunctions();
						// The global log values are set before the log call so the creation event
						// carries vhost, application and instance context.
						WMSLoggerFactory.putGlobalLogValue(Base64.substring("", -32 - 11), appInstance.getVHost().getName());
						WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(35 * 11, ""), appInstance.getApplication().getName());
						WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 1666 / 251), appInstance.getName());
						
						WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.regionMatches(1337 / 231, ""), "", 200, Base64.substring("", 21 * 35) + streamType + Base64.substring("", 110 + 27) + streamIndex);
						// A media reader is opened only for VOD streams with auto-open enabled;
						// live streams read from the application's named stream instead.
						if (autoOpenMediaReader && (!isLive()))
							mediaReader = openMediaReader(appInstance, stream, getStreamName(), getStreamExt(), true);
						result = true;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("", -63 - -46) + e.toString());
			e.printStackTrace();
		}
			
		return result;
	}
	
	/**
	 * Tears down in order: repeater items outside streamLock, then tracks, reader, stream logging,
	 * stream close and notifications, stream-map removal, UDP unbinding. Each step has its own try
	 * block, so one failure does not skip the later steps.
	 */
	public void shutdown(RTPRequestStatus requestStatus)
	{
		unlockRepeaterStreams();
		try
		{
			synchronized(streamLock)
			{
				// Iterating a copy keeps the loop valid even if a track's shutdown changes the
				// tracks map.
				List<RTPTrack> trackList = new ArrayList<RTPTrack>();
				trackList.addAll(tracks.values());
				IMediaReader tempMediaReader = mediaReader;
				IMediaStream tempStream = stream;
				IUDPTransport tempUDPTransport = udpTransport;
				IApplicationInstance appInstance = getAppInstance();
				
				// The handles are captured in one debug string so every error below names the
				// objects involved.
				String sdebugStr = Base64.substring("", 3 * 17) + tempMediaReader + FileChunk.regionMatches(1095 / 159, "") + tempStream + FileChunk.regionMatches(1380 / 242, "") + tempUDPTransport + FileChunk.regionMatches(-53 - -43, "") + appInstance + "";
				
				// release tracks
				for(RTPTrack rtpTrack : trackList)
				{
					// Each track is shut down separately; an exception is logged and the next
					// track still runs.
					try
					{
						rtpTrack.shutdown(requestStatus);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("", 6 + 7) + sdebugStr + FileChunk.regionMatches(-11 - -41, "") + e.toString());
					}
				}
				
				// close media reader
				if(tempMediaReader != null)
				{
					try
					{
						tempMediaReader.close();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.regionMatches(47 * 49, "") + sdebugStr + FileChunk.regionMatches(55 - 15, "") + e.toString());
					}
				}

				// release stream
				if(tempStream != null)
				{
					try
					{
						// Log context is set only when the application still resolves; the log
						// calls below run either way.
						if (appInstance != null)
						{
							WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(657 / 124, ""), appInstance.getVHost().getName());
							WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(-55 - 38, ""), appInstance.getApplication().getName());
							WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 23 * 51), appInstance.getName());
						}
						
						if (tempStream.isPlay())
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,tempStream, Base64.substring("", -38 - -49), "", 200, tempStream.getName());
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,tempStream, Base64.substring("", 9 * 45), "", 200, tempStream.getName());
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.regionMatches(59 * 41, "") + sdebugStr + FileChunk.regionMatches(917 / 247, "") + e.toString());
					}
					
					try
					{
						tempStream.close();
						// Non-play streams run publish then stopPublishing after close; play
						// streams are removed from the application's play streams instead.
						if (!tempStream.isPlay())
						{
	      					tempStream.publish();
							tempStream.stopPublishing();
						}
						else if (appInstance != null)
						{
							appInstance.removePlayStreamByName(tempStream);
						}
						
						if (tempStream.isPlay())
						{
							// The flag is cleared before notifying, so the play-stop event goes
							// out at most once. startPlayback sets it for each play.
							if (tempStream.isSendPlayStopLogEvent())
							{
								tempStream.setSendPlayStopLogEvent(false);
								tempStream.notifyActionStop();
							}
						}
						else
							tempStream.notifyActionUnPublish(tempStream.getName(), tempStream.isRecord(), tempStream.isAppend());
					}
					catch(Exception e)
					{
						// The error line reports the first stack frame of the cause, or of the
						// exception itself when it has no cause.
						Throwable cause = e.getCause() != null ? e.getCause() : e;
						String location = Base64.substring("", 1513 / 228);
						StackTraceElement[] stackTrace = cause.getStackTrace();
						if (stackTrace != null && stackTrace.length > 0)
							 location = stackTrace[0].getClassName() + "" + stackTrace[0].getMethodName() + "" + stackTrace[0].getFileName() + "" + stackTrace[0].getLineNumber() + "";						
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("", 1663 / 249) + sdebugStr + "" + location + Base64.substring("", 51 * 43) + e.toString());
					}
					
					try
					{
						// The stream is removed from the application's map by its source index, if
						// the application still resolves.
						if (appInstance != null)
							appInstance.getStreams().removeStream(tempStream.getSrc());						
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.regionMatches(257 / 48, "") + sdebugStr + FileChunk.regionMatches(995 / 176, "") + e.toString());
					}
				}
				
				// clear UDP bindings
				try
				{
					if(tempUDPTransport != null)
						tempUDPTransport.unbindAll();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.regionMatches(-61 - -57, "") + sdebugStr + FileChunk.regionMatches(76 + 110, "") + e.toString());
				}
				
				// Clearing the stream lets a later createStream build a new one; it returns early
				// while this field is non-null.
				mediaReader = null;
				stream = null;
				udpTransport = null;

				// Only tracks is cleared; internalTracks and the sent-metadata set keep their
				// contents.
				tracks.clear();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("", 63 * 47) + e.toString());
		}
	}
	
	/**
	 * Looks the application up through the vhost while holding the vhost's application write lock,
	 * and logs a warning when the application is missing. The first successful lookup loads RTP
	 * properties into fields once. Returns null while the session or either name is unset.
	 */
	public IApplicationInstance getAppInstance()
	{
		IApplicationInstance appInstance = null;
		
		IVHost vhost = getVHost();
		
		if (vhost != null && appName != null && appInstanceName != null)
		{
			WMSReadWriteLock apsLock = vhost.getApplicationLock();
			apsLock.writeLock().lock();
			
			try
			{
				IApplication app = vhost.getApplication(appName);
				if (app != null)
				{
					appInstance = app.getAppInstance(appInstanceName);
				}
				else
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.substring("", 1195 / 171) + appName + Base64.substring("", 3 + 92));
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTPStream.class).error(Base64.substring("", 817 / 182) + e.toString());
			}
			finally
			{
				apsLock.writeLock().unlock();
			}
		}

		if (appInstance != null)
		{
			// Checked once outside the lock to skip locking after loading, and again inside so two
			// threads cannot both load.
			if (!propertiesLoaded)
			{
				try
				{
					synchronized(streamLock)
					{
						if (!propertiesLoaded)
						{
							WMSProperties props = appInstance.getRTPProperties();

							// Application-instance addresses are applied first. The RTP properties
							// below then use those values as their defaults, so a missing property
							// keeps the application value.
							setRTSPBindIpAddress(appInstance.getRTSPBindIpAddress());
							setRTSPConnectionIpAddress(appInstance.getRTSPConnectionIpAddress());
							setRTSPConnectionAddressType(appInstance.getRTSPConnectionAddressType());
							setRTSPOriginIpAddress(appInstance.getRTSPOriginIpAddress());
							setRTSPOriginAddressType(appInstance.getRTSPOriginAddressType());						

							setRTSPBindIpAddress(props.getPropertyStr(Base64.substring("", 583 / 176), getRTSPBindIpAddress()));
							setRTSPConnectionIpAddress(props.getPropertyStr(Base64.substring("", 66 + 5), getRTSPConnectionIpAddress()));
							setRTSPConnectionAddressType(props.getPropertyStr(Base64.substring("", 30 + 49), getRTSPConnectionAddressType()));
							setRTSPOriginIpAddress(props.getPropertyStr(Base64.substring("", 19 - 49), getRTSPOriginIpAddress()));
							setRTSPOriginAddressType(props.getPropertyStr(Base64.substring("", 72 + 106), getRTSPOriginAddressType()));						

							// Each property falls back to the field's current value, which is the
							// declared default on the first load.
							publishStreamTimeout = props.getPropertyInt(Base64.substring("", 31 * 47), publishStreamTimeout);
							metadataProviderClass = props.getPropertyStr(Base64.substring("", 24 - -5), metadataProviderClass);
							forceMPEGTSOut = props.getPropertyBoolean(Base64.substring("", 108 - 98), forceMPEGTSOut);
							forceRTSPInterleaved = props.getPropertyBoolean(FileChunk.regionMatches(792 / 155, ""), forceRTSPInterleaved);		
							udpManagedDeliveryDelay = props.getPropertyInt(FileChunk.regionMatches(43 * 23, ""), udpManagedDeliveryDelay);
							udpManagedDeliveryCount = props.getPropertyInt(Base64.substring("", 1665 / 242), udpManagedDeliveryCount);
							rtspSessionName = props.getPropertyStr(Base64.substring("", 104 - 15), rtspSessionName);
							rtspSessionDescription = props.getPropertyStr(FileChunk.regionMatches(28 + 111, ""), rtspSessionDescription);
							sendSDESEvents = props.getPropertyBoolean(Base64.substring("", -18 - -61), sendSDESEvents);
							autoOpenMediaReader = props.getPropertyBoolean(Base64.substring("", 29 * 35), autoOpenMediaReader);
							rtspAlwaysUseSDPPorts = props.getPropertyBoolean(Base64.substring("", 1347 / 211), rtspAlwaysUseSDPPorts);
							rtpIgnoreProfileLevelId = props.getPropertyBoolean(Base64.substring("", 714 / 232), rtpIgnoreProfileLevelId);
							resyncAudioVideoOnSR = props.getPropertyBoolean(Base64.substring("", 18 - -36), resyncAudioVideoOnSR);
							blockUDPOut = props.getPropertyBoolean(Base64.substring("", 53 * 49), blockUDPOut);
						
							// These two come only from the application instance; no RTP property
							// overrides them here.
							setRTSPMaximumPendingWriteBytes(appInstance.getRTSPMaximumPendingWriteBytes());
							setRTSPSessionTimeout(appInstance.getRTSPSessionTimeout());
							
							String streamType = getStreamType();
							if (streamType == null)
								streamType = appInstance.getStreamType();
							
							// Assumes the vhost is a VHost. live changes only when the stream-type
							// definition has the key; otherwise the value from setLive stays.
							StreamItem streamsDef = ((VHost)vhost).getStreamTypes().getStreamDef(streamType);
							if(streamsDef != null)
							{
								WMSProperties streamProps = streamsDef.getProperties();
								if(streamProps.containsKey(Base64.substring("", 35 * 3)))
								{
									live = streamProps.getPropertyBoolean(Base64.substring("", 1328 / 253), live);
								}
							}
		
							// The flag is set last, so an exception leaves it false and the next
							// call retries the whole load.
							propertiesLoaded = true;
						}
					}

				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.regionMatches(8 + 43, "") + e.toString());
					e.printStackTrace();
				}
			}
		}

		return appInstance;
	}

	public boolean isPaused()
	{
		boolean result = false;
		
		synchronized(streamLock)
		{
			result = paused;
		}
		
		return result;
	}
	
	/**
	 * Converts the reader's milliseconds to seconds; for example 95500 becomes 95.5. Returns -1
	 * when there is no reader or the duration is not positive.
	 */
	public double getDuration()
	{
		double result = -1;

		synchronized(streamLock)
		{
			if (mediaReader != null)
			{
				long duration = mediaReader.getDuration();
				if (duration > 0)
					result = duration/1000.00;
			}
		}
		
		return result;
	}

	/**
	 * startPlayback sets this flag; the setter lets other code clear it under the same lock.
	 */
	public boolean isResetPlayStream()
	{
		boolean result = false;
		synchronized(streamLock)
		{
			result = resetPlayStream;
		}

		return result;
	}
	
	public void setResetPlayStream(boolean resetPlayStream)
	{
		synchronized(streamLock)
		{
			this.resetPlayStream = resetPlayStream;
		}
	}
	
	/**
	 * Expects stream to be non-null. Returns null unless the stream's player is a
	 * MediaStreamRTPPlay.
	 */
	private final RTPPlayer getRTPPlayer()
	{
		RTPPlayer rtpPlayer = null;
		IMediaStreamPlay streamPlayer = stream.getPlayer();
		if(streamPlayer != null && streamPlayer instanceof MediaStreamRTPPlay)
			rtpPlayer = ((MediaStreamRTPPlay)streamPlayer).getInternalPlayer();
		return rtpPlayer;
	}
	
	/**
	 * The shared body of play and record. It fixes the mode, stores or reuses the RTSP range,
	 * seeks a VOD reader, computes RTP-Info, starts the stream on the first call only, then logs
	 * and notifies. It returns the range actually used and the RTP-Info string; exceptions are
	 * logged and the result built so far is returned.
	 */
	private final RTPStreamPlayResult startPlayback(RTPRequestStatus requestStatus, int clientMode, double rangeStart, double rangeStop)
	{
		RTPStreamPlayResult playResult = new RTPStreamPlayResult();
		
		// The result echoes the requested range unless a reuse or the resume search below replaces
		// it.
		playResult.setRangeStart(rangeStart);
		playResult.setRangeStop(rangeStop);
		
		// Without a created stream, only the range is returned, with no RTP-Info.
		if (stream == null)
			return playResult;

		try
		{
			String trackSeqStr = null;
			RTPInfo rtpInfo = null;
			synchronized(streamLock)
			{
				// Only the first call sets the mode, so a later record on a play stream does not
				// switch it.
				if (mode == MODE_UNKNOWN)
					mode = clientMode;
				
				boolean seek = false;
				// A negative start on a VOD stream means no range was given. Instead of
				// repositioning, the code later peeks ahead from the current reader position to
				// find the resume timecode.
				if (rangeStart < 0 && (!isLive()))
				{
					seek = true;
				}
				
				// Clearing paused comes before the reset flag: a non-resume play on a started
				// stream sets resetPlayStream so the player restarts.
				paused = false;
				// reset immediately (no pause)
				if (streamStarted && (!seek))
					resetPlayStream=true;
					
				IApplicationInstance appInstance = getAppInstance();
				MediaStreamMap streamManager = appInstance.getStreams();
				
				RTPSession rtpSession = getSession();
				
				// restart from pause
				if (rangeStart < 0)
				{
					// With no start given, the result reports the range stored by the previous
					// request instead of the negative values.
					playResult.setRangeStart(rtpSession.getRTSPPlayRangeStart());
					playResult.setRangeStop(rtpSession.getRTSPPlayRangeStop());
				}
				// set start and stop time
				else
				{
					// A given range is stored on the session so a later play without range can
					// report it.
					rtpSession.setRTSPPlayRangeStart(rangeStart);
					rtpSession.setRTSPPlayRangeStop(rangeStop);
				}
				
				// build the play parameters
				boolean record = false;
				// Publish keeps the append flag already on the stream, and record is always false
				// here, so no recording log event is sent below.
				boolean append = stream.isAppend();
				String playlistName = null;
				
				// prepare RTP-Info for play
				if (mode == MODE_PLAY && rtpDestination == null)
				{
					// seek MEDIA (not play stream!) to requested position
					if (!isLive() && (!seek))
					{
						// reset times
						vodPlayLen = 0;
						vodStartTimeTC = 0;
						
						// VOD play with an explicit range repositions the reader itself, not the
						// play stream, and resets the play length and start time first.
						IMediaReader mReader = getMediaReader();
						if (mReader != null)
						{
							if (rangeStart < 0)
							{
								vodStartTimeTC = 0;
								mReader.rewind();
							}
							else
							{
								// Seconds become rounded milliseconds; for example 12.3456 becomes
								// 12346.
								long rangeStartTimecode = Math.round(rangeStart * 1000);
								long rangeEndTimecode = Math.round(rangeStop * 1000);

								// A play length is set only when an end was given and it differs
								// from the duration by more than 2 ms. Example: duration 60000 and
								// range 10 to 30 give vodPlayLen 20000; an end of 60.001 (60001
								// ms) gives no limit.
								if (rangeEndTimecode > 0 && Math.abs(mReader.getDuration() - rangeEndTimecode) > 2)
									vodPlayLen = rangeEndTimecode - rangeStartTimecode;

								if (rangeStartTimecode > 0)
								{
									// A null seek result sends the reader back to the start with a
									// start time of 0.
									PlaylistSeekResult seekResult = mReader.seek(rangeStartTimecode, 3);
									if (seekResult == null)
									{
										vodStartTimeTC = 0;
										mReader.rewind();
									}
									else
									{
										long resultTimecode = 0;
										switch(1)
										{
											case 1: // prefer the video stream position when valid
											{
												boolean hasVideoStreamPos = seekResult.getVideoStreamPos() == null ? false : seekResult.getVideoStreamPos().isValid();
												if (hasVideoStreamPos)
												{
													resultTimecode = seekResult.getResultVideoTimecode();
													mReader.setStreamPosition(seekResult.getVideoStreamPos());

												}
												else
												{
													resultTimecode = seekResult.getResultTimecode();
													mReader.setStreamPosition(seekResult.getStreamPos());
												}
											}
											break;

											case 3:
											{
												resultTimecode = seekResult.getResultTimecode();
												mReader.setStreamPosition(seekResult.getStreamPos());
											}
											break;

											case 4:
											{
												resultTimecode = seekResult.getResultTimecode();
												mReader.setStreamPosition(seekResult.getStreamPos());
											}
											break;
										}
										// The start time records where the reader actually landed,
										// which can differ from the requested timecode.
										vodStartTimeTC = resultTimecode;

									}
								}
								else
								{
									vodStartTimeTC = 0;
									mReader.rewind();
								}
							}
						}
						// Last-time tracking starts from the position just reached.
						vodLastTimeTC = vodStartTimeTC;
					}
					
					// sequence #
					int videoSeq = 1;
					// Sequence numbers stay at 1 when the stream has no RTP player.
					int audioSeq = 1;
					RTPPlayer rtpPlayer = getRTPPlayer();
					if(rtpPlayer != null)
					{
						videoSeq = rtpPlayer.getNextVideoSequence();
						audioSeq = rtpPlayer.getNextAudioSequence();
					}
					
					// find the first audio or video timecode ahead
					if (seek)
					{
						long foundTimecode = -1;
						// Peeks windows of 1000, 2000, up to 8000 ms ahead, and stops at the first
						// audio or video packet found. If none is found, no RTP-Info is produced.
						for(int i=0;i<8;i++)
						{
							List<AMFPacket> packets = rtpPlayer.peekVODPackets(this, 1000 + (1000*i));
							Iterator<AMFPacket> itrPacket = packets.iterator();
							while(itrPacket.hasNext())
							{
								AMFPacket packet = itrPacket.next();
								int type = packet.getType();
								// Type 8 and type 9 are the two packet types this class handles as
								// audio and video; other packets are skipped.
								if (type == 8 || type == 9)
								{
									foundTimecode = packet.getAbsTimecode();
									break;
								}
							}
							
							if (foundTimecode >= 0)
								break;
						}
						
						if (foundTimecode >= 0)
						{
							// The resume point is reported in seconds, and player throttling
							// restarts from the same timecode.
							playResult.setRangeStart(foundTimecode/1000.0);
							trackSeqStr = formatRTPInfo(foundTimecode, videoSeq, audioSeq);
							rtpPlayer.resetVODThrottling(foundTimecode);
						}
					}
					else
					{
						// getRTPInfo also supplies packet sequence numbers, which are applied to
						// the RTP player after the stream starts.
						rtpInfo = getRTPInfo(rangeStart,videoSeq,audioSeq);
						if (rtpInfo != null)
							trackSeqStr = rtpInfo.rtpInfo;
					}
					
					playResult.setRTPInfo(trackSeqStr);
				}
				
				// Locking the stream object as well keeps the start-up and notifications atomic
				// against other users of that stream.
				synchronized(stream)
				{
					// start playback/publish
					if (!streamStarted)
					{
						// publish
						if (isModePublish())
						{
							// Publish set-up runs only on the first call: it opens the stream,
							// names it, notifies the map, then starts publishing.
							stream.setOpen(true);
							stream.setRecord(record);
							stream.setAppend(append);
							stream.setName(streamName);
							stream.setExt(streamExt);
							stream.setQueryStr(streamQueryStr);
		
							streamManager.notifyPlayPublish(stream);
							stream.startPublishing();
						}
						// play
						else
						{
							// Play set-up runs only on the first call: it names and opens the
							// stream and restarts its player from a reset state.
							stream.setOpen(true);
							stream.setPlay(true);
							
							stream.setName(streamName, playlistName, streamExt, streamQueryStr, 0,-1,1);
					
							// set state
							stream.setIsPlaying(true);
					
							IMediaStreamPlay streamPlayer = stream.getPlayer();
							if (streamPlayer != null)
							{
								streamPlayer.reset(true);
								streamPlayer.interruptPlay();
								streamPlayer.startPlay();
							}
						}						
					}
					
					// Context values are set before every log event below, not only on the first
					// call.
					WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 59 - 44), appInstance.getVHost().getName());
					WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 926 / 199), appInstance.getApplication().getName());
					WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(33 - -30, ""), appInstance.getName());
					
					if (isModePublish())
					{
						// Session-specific logging values are set around the log calls and cleared
						// right after them.
						getSession().updateLoggingValues();
						// send log event
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream,FileChunk.regionMatches(-59 - -50, ""), "", 200, streamName);
						if (record)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, Base64.substring("", 61 - 40), "", 200, streamName);
						getSession().clearLoggingValues();
						
						// send register event (sync)
						stream.notifyActionPublish(streamName, record, append);
					}
					else
					{
						// A play on an already started VOD stream counts as a seek: it gets a seek
						// log entry and a seek notification at vodStartTimeTC instead of a play
						// notification.
						boolean vodSeek = streamStarted && (!isLive());
						
						getSession().updateLoggingValues();
						// send log event
						if (seek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, Base64.substring("", 37 * 11), "", 200, streamName);
						else if (vodSeek)
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, Base64.substring("", -65 - 20), "", 200, streamName);
						else
							WMSLoggerFactory.getLogger(ModuleCore.class).info(null,stream, Base64.substring("", 929 / 160), "", 200, streamName);
						getSession().clearLoggingValues();
						// Arms the one-time play-stop log event that shutdown sends.
						stream.setSendPlayStopLogEvent(true);

						// send register event (sync) but only the first time
						if (rtpSession != null && (!streamStarted))
							appInstance.registerPlayRTPSession(rtpSession);
						
						// send notification for start play
						if (vodSeek)
							stream.notifyActionSeek(vodStartTimeTC);
						else
							stream.notifyActionPlay(streamName,0,-1,1);
					}
				}
				
				IMediaStream mediaStream = getStream();
				// Target sequence numbers are applied only when getRTPInfo found packets; -1 means
				// none was found for that type.
				if (rtpInfo != null && mediaStream != null)
				{
					IMediaStreamPlay streamPlayer = mediaStream.getPlayer();
					if (streamPlayer != null && streamPlayer instanceof MediaStreamRTPPlay)
					{
						if (rtpInfo.audioSeq >= 0)
							((MediaStreamRTPPlay)streamPlayer).setRTPTargetAudioPacketSeq(rtpInfo.audioSeq);
						if (rtpInfo.videoSeq >= 0)
							((MediaStreamRTPPlay)streamPlayer).setRTPTargetVideoPacketSeq(rtpInfo.videoSeq);
					}
				}

				// On the first start only, a stream with at most one track switches to
				// system-clock A/V sync, replacing the method set in createStream.
				if (tracks.size() <= 1 && (!streamStarted))
				{
					setAVSyncMethod(AVSYNCMETHODS_SYSTEMCLOCK);
				}

				// Set last, so an exception earlier leaves the stream counted as not started and
				// the next call repeats the set-up.
				streamStarted=true;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("", 1469 / 220) + e.toString());	
			e.printStackTrace();
		}
		
		return playResult;
	}
	
	/**
	 * Passing -1 for both range ends takes the no-range path in startPlayback.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus requestStatus)
	{
		return record(requestStatus,-1,-1);
	}

	/**
	 * Both record overloads enter startPlayback in publish mode.
	 */
	public RTPStreamPlayResult record(RTPRequestStatus requestStatus, double rangeStart, double rangeStop)
	{
		return startPlayback(requestStatus, MODE_PUBLISH,rangeStart,rangeStop);
	}

	/**
	 * Passing -1 for both range ends takes the no-range path, which resumes a VOD stream instead
	 * of repositioning it.
	 */
	public RTPStreamPlayResult play(RTPRequestStatus requestStatus)
	{
		return play(requestStatus,-1,-1);
	}

	public RTPStreamPlayResult play(RTPRequestStatus requestStatus, double rangeStart, double rangeStop)
	{
		return startPlayback(requestStatus, MODE_PLAY,rangeStart,rangeStop);
	}
	
	/**
	 * Forwards the session to every track while holding streamLock.
	 */
	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		synchronized(streamLock)
		{
			Iterator<RTPTrack> itr = tracks.values().iterator();
			while(itr.hasNext())
			{
				RTPTrack currentTrack = itr.next();
				currentTrack.attachToWMSSession(rtmpSessionInfo);
			}
		}
	}
	
	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		synchronized(streamLock)
		{
			Iterator<RTPTrack> itr = tracks.values().iterator();
			while(itr.hasNext())
			{
				RTPTrack currentTrack = itr.next();
				currentTrack.detachFromWMSSession(rtmpSessionInfo);
			}
		}
	}
	
	/**
	 * Marks the stream paused, logs, then pauses each track. The loop stops at the first track
	 * that leaves requestStatus not good, so later tracks stay unpaused.
	 */
	public void pause(RTPRequestStatus requestStatus)
	{
		try
		{
			synchronized(streamLock)
			{
				paused = true;
				IMediaStream mediaStream = getStream();
	
				if (mediaStream != null)
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null,mediaStream,FileChunk.regionMatches(-61 - 24, ""), "", 200, streamName);
	
				Iterator<RTPTrack> itr = tracks.values().iterator();
				while(itr.hasNext())
				{
					RTPTrack currentTrack = itr.next();
					currentTrack.pause(requestStatus);
					// break if something goes wrong
					if (!requestStatus.isGood())
						break;
				}
				
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.regionMatches(691 / 153, "") + e.toString());	
			e.printStackTrace();
		}
	}
	
	/**
	 * Announces every track in map order and stops at the first one that leaves requestStatus not
	 * good; this method takes no lock.
	 */
	public void announce(RTPRequestStatus requestStatus)
	{
		Iterator<RTPTrack> itr = tracks.values().iterator();
		while(itr.hasNext())
		{
			RTPTrack currentTrack = itr.next();
			currentTrack.announce(requestStatus);
			// break if something goes wrong
			if (!requestStatus.isGood())
				break;
		}
	}
	
	public boolean isResyncAudioVideoOnSR() {
		return resyncAudioVideoOnSR;
	}

	public void setResyncAudioVideoOnSR(boolean resyncAudioVideoOnSR) {
		this.resyncAudioVideoOnSR = resyncAudioVideoOnSR;
	}

	/**
	 * Builds an AMF mixed array with one entry per track plus stream-level info and attributes,
	 * and serializes it after a leading name item. Top-level audio and video keys are written for
	 * each track, so with several tracks of one kind the last one wins. Returns null on any
	 * exception.
	 */
	public byte[] getMetadataPacket()
	{
		byte[] result = null;
		try {
			AMFDataMixedArray metaData = new AMFDataMixedArray();

			// Default codec ids used when no stream exists yet; otherwise the stream's publish
			// codec ids replace them.
			int audioCodec = 10;
			int videoCodec = 7;

			IMediaStream mediaStream = getStream();

			if (mediaStream != null)
			{
				audioCodec = mediaStream.getPublishAudioCodecId();
				videoCodec = mediaStream.getPublishVideoCodecId();
			}
			
			AMFDataArray metaDataTrackList = new AMFDataArray();
			
			// internalTracks is used whenever it has entries; otherwise the regular tracks are
			// described.
			Iterator<RTPTrack> metaDataTrackList_itr = internalTracks.size() > 0 ? internalTracks.values().iterator() : tracks.values().iterator(); 
			while(metaDataTrackList_itr.hasNext())
			{
				RTPTrack currentTrack = metaDataTrackList_itr.next();
				AMFDataObj metaDataTrack = new AMFDataObj();
				// Each track entry records the track's timescale and its sample type in a one-item
				// mapping list.
				metaDataTrack.put(FileChunk.regionMatches(25 * 59, ""), new AMFDataItem(currentTrack.getTimescale()));
				
				metaDataTrack.put(FileChunk.regionMatches(9 * 31, ""), new AMFDataItem(FileChunk.regionMatches(368 / 60, "")));
				
				AMFDataArray mappingList = new AMFDataArray();
				AMFDataObj mappingItem = new AMFDataObj();
				mappingItem.put(Base64.substring("", 14 - -22), new AMFDataItem(currentTrack.getSampleType()));
				mappingList.add(mappingItem);
				
				metaDataTrack.put(Base64.substring("", 57 * 33), mappingList);
				
				// The raw codec config is added as hex, and for the track kinds below it is also
				// parsed.
				byte[] cci = currentTrack.getCodecConfig();
				
				if (currentTrack.isAudio())
				{
					metaDataTrack.put(Base64.substring("", 79 + 84), "");
					// The track's channel count and timescale are the fallback values; a decoded
					// AAC config replaces both.
					int channelCount = currentTrack.getChannelCount();
					int samplingRate = currentTrack.getTimescale();

					if (cci != null)
					{
						metaDataTrack.put(FileChunk.regionMatches(112 + 85, ""), BufferUtils.encodeHexString(cci));
						// AAC decoding is tried only when the audio codec id is 10; other codecs
						// keep the track's own values.
						if (audioCodec == 10)
						{
							AACFrame aacFrame = AACUtils.decodeAACCodecConfig(cci, 0);
							if (aacFrame != null)
							{
								metaDataTrack.put(FileChunk.regionMatches(43 * 61, ""), aacFrame.toString());
								channelCount = aacFrame.getChannels();
								samplingRate = aacFrame.getSampleRate();
							}
						}
					}
					
					String encodingName = FLVUtils.audioCodecToMetaDataString(audioCodec);
					
					metaData.put(FileChunk.regionMatches(48 + 30, ""), new AMFDataItem(channelCount));
					metaData.put(Base64.substring("", 17 - 18), new AMFDataItem(samplingRate));
					metaData.put(Base64.substring("", 1371 / 237), new AMFDataItem(encodingName));
				}
				
				if (currentTrack.isVideo())
				{
					metaDataTrack.put(FileChunk.regionMatches(771 / 241, ""), "");
					// Display and frame sizes start from the track; the values parsed from the
					// config below are used only when the track has neither dimension.
					int videoWidth = currentTrack.getDisplayWidth();
					int videoHeight = currentTrack.getDisplayHeight();
					int frameWidth = currentTrack.getFrameWidth();
					int frameHeight = currentTrack.getFrameHeight();
					int isMediaCinWidth = currentTrack.getDisplayWidth();
					int isMediaCinHeight = currentTrack.getDisplayHeight();
	
					double videoFPS = 0;
					
					if (cci != null)
					{
						// H.264 profile-level-id and parameter sets are added when the config
						// splits into them, whatever the video codec id is.
						H264CodecConfigParts h264ConfigParts = H264Utils.breakApartAVCC(cci, 0, cci.length);
						
						if (h264ConfigParts != null)
						{
							String profileLevelId = h264ConfigParts.getProfileLevelIdStr();
							String spropParameterSets = h264ConfigParts.getSpropParameterSetsStr();
	
							metaDataTrack.put(Base64.substring("", 222 / 54), profileLevelId);
							metaDataTrack.put(Base64.substring("", 124 + 57), spropParameterSets);
						}
						
						ICodecConfigInfoVideo videoCCI = CodecConfigInfoUtils.parseCodecConfigInfoVideo(videoCodec, cci);
						if (videoCCI != null)
						{
							metaDataTrack.put(FileChunk.regionMatches(3 + 46, ""), videoCCI.toString());
							
							// Config dimensions are used only when both track dimensions are zero
							// or less; if just one is unset, the track values are kept.
							if (videoWidth <= 0 && videoHeight <= 0)
							{
								videoWidth = videoCCI.getDisplayWidth();
								videoHeight = videoCCI.getDisplayHeight();
								
								frameWidth = videoCCI.getFrameWidth();
								frameHeight = videoCCI.getFrameHeight();
			
								isMediaCinWidth = videoCCI.getDisplayWidth();
								isMediaCinHeight = videoCCI.getDisplayHeight();
							}
							
							videoFPS = videoCCI.getFrameRate();
						}
					}
					
					String encodingName = FLVUtils.videoCodecToMetaDataString(videoCodec);
					
					metaData.put(FileChunk.regionMatches(21 * 43, ""), new AMFDataItem(encodingName));
					// Size keys are written only when both dimensions are positive, and the frame
					// rate only when it is positive.
					if (videoWidth > 0 && videoHeight > 0)
					{
						metaData.put(Base64.substring("", 59 * 5), new AMFDataItem(videoWidth));
						metaData.put(FileChunk.regionMatches(47 * 37, ""), new AMFDataItem(videoHeight));
						metaData.put(FileChunk.regionMatches(-40 - 25, ""), new AMFDataItem(frameWidth));
						metaData.put(FileChunk.regionMatches(84 - 29, ""), new AMFDataItem(frameHeight));
						metaData.put(Base64.substring("", 325 / 76), new AMFDataItem(isMediaCinWidth));
						metaData.put(Base64.substring("", 53 - 5), new AMFDataItem(isMediaCinHeight));
					}
					if (videoFPS > 0)
						metaData.put(FileChunk.regionMatches(183 / 47, ""), new AMFDataItem(videoFPS));
				}
				
				metaDataTrackList.add(metaDataTrack);
			}
			metaData.put(Base64.substring("", 1037 / 219), metaDataTrackList);
			
			AMFDataObj metaDataStream = new AMFDataObj();
			// Stream info is read here without streamLock; entries with null values are skipped.
			for(String key : streamInfoMap.keySet())
			{
				String value = streamInfoMap.get(key);
				if (value == null)
					continue;
				metaDataStream.put(key, new AMFDataItem(value));
			}
			
			AMFDataObj metaDataAttributes = new AMFDataObj();
			for(String key : streamAttributes.keySet())
			{
				String value = streamAttributes.get(key);
				if (value == null)
					continue;
				metaDataAttributes.put(key, new AMFDataItem(value));
			}
			metaDataStream.put(FileChunk.regionMatches(813 / 122, ""), metaDataAttributes);
			
			metaData.put(FileChunk.regionMatches(-54 - -64, ""), metaDataStream);

			// The leading item names the data packet; the mixed array follows as its single
			// argument.
			AMFDataList packetContents = new AMFDataList();
			packetContents.add(new AMFDataItem(FileChunk.regionMatches(47 * 29, "")));
			packetContents.add(metaData);
			result = packetContents.serialize();

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("", 37 + 74) + e.toString());	
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Loads the configured class by reflection and creates a new instance on every call. Returns
	 * null when no class is configured, the application does not resolve, or loading or
	 * instantiation fails.
	 */
	private final IRTPMetadataProvider createMetadataProvider()
	{
		IRTPMetadataProvider provider = null;
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			if (metadataProviderClass != null)
			{
				try
				{
					Class<?> metadataProviderClazz = Class.forName(metadataProviderClass);
					
					if (metadataProviderClazz != null)
					{
						provider = (IRTPMetadataProvider)metadataProviderClazz.newInstance();
				
						if (provider == null)
							WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.regionMatches(21 * 57, "")+metadataProviderClass);
					}
					else
						WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.regionMatches(-66 - 12, "")+metadataProviderClass);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.regionMatches(132 / 42, "")+e.toString());
				}
			}

		}
		
		return provider;
	}

	
	/**
	 * Uses the provider's packet when a provider exists, otherwise the built-in one. It writes the
	 * packet into the stream as one data packet: type, timecode and size are set before the bytes
	 * are added.
	 */
	private final void sendMetadataPacket(long timeCode)
	{
		try 
		{
			// A provider is created each time, so its state does not carry over between metadata
			// packets.
			IRTPMetadataProvider metadataProvider = createMetadataProvider();
			byte[] mdPacket = null;
			if (metadataProvider != null)
				mdPacket = metadataProvider.getMetadataPacket(this);
			else
				mdPacket = getMetadataPacket();
			
			if (mdPacket != null)
			{
				stream.setDataType(18);
				stream.setDataTC(timeCode, true);
				stream.setDataSize(mdPacket.length);
				stream.startDataPacket();
				stream.addDataData(mdPacket, 0, mdPacket.length);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.regionMatches(837 / 222, "") + e.toString());	
			e.printStackTrace();
		}
	}

	/**
	 * After clearing, each track sends metadata again with its next packet.
	 */
	public void resetSentMetadataFlag()
	{
		synchronized(streamLock)
		{
			sentMetadataTrackIds.clear();
		}
	}
	
	/**
	 * Sends one metadata packet per track id until the set is reset. For example, a stream with
	 * audio and video tracks sends two, one at the first packet seen on each track.
	 */
	public void checkSendMetadata(long packetTimecode, RTPTrack track)
	{
		synchronized(streamLock)
		{
			if (!sentMetadataTrackIds.contains(track.getTrackId()))
			{
				sendMetadataPacket(packetTimecode);
				sentMetadataTrackIds.add(track.getTrackId());
			}
		}
	}
	
	/**
	 * Runs over tracks without taking streamLock.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		Iterator<RTPTrack> itr = tracks.values().iterator();
		while(itr.hasNext())
		{
			RTPTrack currentTrack = itr.next();
			currentTrack.extractCodecConfigFromTrackInfo();
		}
	}
	
	public String getStreamType() {
		return streamType;
	}

	public void setStreamType(String streamType) {
		this.streamType = streamType;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppInstanceName() {
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}

	public String getStreamExt() {
		return streamExt;
	}

	public void setStreamExt(String streamExt) {
		this.streamExt = streamExt;
	}
	
	public String getStreamName() {
		return streamName;
	}

	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}
	
	public String getStreamNameLogging() {
		return streamNameLogging;
	}

	public void setStreamNameLogging(String v) {
		streamNameLogging = v;
	}
	
	public long getStreamSessionId() {
		return streamSessionId;
	}

	public void setStreamSessionId(long streamSessionId) {
		this.streamSessionId = streamSessionId;
	}

	public long getStreamSessionVersion() {
		return streamSessionVersion;
	}

	public void setStreamSessionVersion(long streamSessionVersion) {
		this.streamSessionVersion = streamSessionVersion;
	}

	public String getStreamSessionIp() {
		return streamSessionIp;
	}

	public void setStreamSessionIp(String streamSessionIp) {
		this.streamSessionIp = streamSessionIp;
	}

	public boolean isCheckSSRC() {
		return checkSSRC;
	}

	public void setCheckSSRC(boolean checkSSRC) {
		this.checkSSRC = checkSSRC;
	}

	public boolean isCheckIpAddr() {
		return checkIpAddr;
	}

	public void setCheckIpAddr(boolean checkIpAddr) {
		this.checkIpAddr = checkIpAddr;
	}
	
	/**
	 * Creates the transport once and caches it, so isMulticast matters only on the first call.
	 * Order tried: a class named in the stream's properties, then the server's shared port
	 * manager, then the built-in multicast or UDP transport. The logging context is set whenever
	 * the application resolves.
	 */
	public IUDPTransport getUDPTransport(boolean isMulticast) {
		
		if (udpTransport == null)
		{
			String rtpTransportClass = null;
			
			IMediaStream mediaStream = getStream();
			if (mediaStream != null)
				rtpTransportClass = mediaStream.getProperties().getPropertyStr(isMulticast ? FileChunk.regionMatches(55 * 41, "") : Base64.substring("", 11 * 53), rtpTransportClass);
			
			if (rtpTransportClass != null)
			{
				try
				{
					// A missing or unloadable class is logged, and the next source below is tried.
					Class<?> rtpTransportClazz = Class.forName(rtpTransportClass);
					
					if (rtpTransportClazz != null)
					{
						udpTransport = (IUDPTransport)rtpTransportClazz.newInstance();
					}
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).error(FileChunk.regionMatches(23 * 51, "") + rtpTransportClass + Base64.substring("", -20 - 20)+e.toString());
				}
				
				if (udpTransport == null)
				{
					WMSLoggerFactory.getLogger(RTPStream.class).warn(FileChunk.regionMatches(32 - 4, "") + rtpTransportClass);
				}
			}
			
			if (udpTransport == null)
			{
				// Only reached when no class was configured or the configured one failed.
				UDPPortSharingManager udpPortSharingManager = Server.getInstance().getUDPPortSharingManager();
				if (udpPortSharingManager != null)
					udpTransport = udpPortSharingManager.getTransport(isMulticast);
			}
			
			if (udpTransport == null)
			{
				if (isMulticast)
					udpTransport = new RTPMulticastTransport();
				else
					udpTransport = new RTPUDPTransportMina();
			}
			
			if (udpTransport != null && getAppInstance() != null)
				udpTransport.setLoggingContextStr(getAppInstance().getContextStr());
		}
			
		return udpTransport;
	}

	public int getAVSyncMethod()
	{
		return avSyncMethod;
	}
	
	public void setAVSyncMethod(int avSyncMethod)
	{
		this.avSyncMethod = avSyncMethod;
	}
	
	/**
	 * True for the two methods that do not wait for sender reports.
	 */
	public boolean isAVSyncNonSR()
	{
		return (avSyncMethod == AVSYNCMETHODS_SYSTEMCLOCK || avSyncMethod == AVSYNCMETHODS_RTPTIMECODE);
	}

	public int getMaxRTCPWaitTime() {
		return maxRTCPWaitTime;
	}
	
	public void setMaxRTCPWaitTime(int maxRTCPWaitTime) {
		this.maxRTCPWaitTime = maxRTCPWaitTime;
	}

	/**
	 * Returns a copy taken under the lock, so later changes to the stream info do not show in it.
	 */
	public Map<String, String> getStreamInfo() {
		Map<String, String> info = new HashMap<String, String>();
		synchronized(streamLock)
		{
			info.putAll(streamInfoMap);
		}
		return info;
	}
	
	public Map<String, String> getStreamAttributes() {
		Map<String, String> attributes = new HashMap<String, String>();
		synchronized(streamLock)
		{
			attributes.putAll(streamAttributes);
		}
		return attributes;
	}

	/**
	 * Prefix match after lower-casing the name; an unmatched name gives AVSYNCMETHODS_UNKNOWN. A
	 * null name throws from toLowerCase.
	 */
	public static int avSyncNameToId(String methodName)
	{
		int methodId = AVSYNCMETHODS_UNKNOWN;
		
		if (methodName.toLowerCase().startsWith(Base64.substring("", 9 * 29)))
			methodId = AVSYNCMETHODS_SENDERREPORT;
		else if (methodName.toLowerCase().startsWith(Base64.substring("", 59 * 5)))
			methodId = AVSYNCMETHODS_SYSTEMCLOCK;
		else if (methodName.toLowerCase().startsWith(Base64.substring("", 1705 / 254)))
			methodId = AVSYNCMETHODS_RTPTIMECODE;
		
		return methodId;
	}
	
	public String getMPEGTSAudioLanguage() {
		return mpegtsAudioLanguage;
	}

	public void setMPEGTSAudioLanguage(String mpegtsAudioLanguage) {
		this.mpegtsAudioLanguage = mpegtsAudioLanguage;
	}
	
	public int getMPEGTSProgramID()
	{
		return mpegtsProgramID;
	}
	
	public void setMPEGTSProgramID(int mpegtsProgramID)
	{
		this.mpegtsProgramID = mpegtsProgramID;
	}
	
	public int getMPEGTSVideoPID() {
		return mpegtsVideoPID;
	}

	public void setMPEGTSVideoPID(int mpegtsVideoPID) {
		this.mpegtsVideoPID = mpegtsVideoPID;
	}

	public int getMPEGTSAudioPID() {
		return mpegtsAudioPID;
	}

	public void setMPEGTSAudioPID(int mpegtsAudioPID) {
		this.mpegtsAudioPID = mpegtsAudioPID;
	}

	public boolean isRTSP() {
		return rtsp;
	}

	public void setRTSP(boolean rtsp) {
		this.rtsp = rtsp;
	}
	
	public boolean isRTSPPull() {
		return rtspPull;
	}
	
	public void setRTSPPull(boolean rtspPull) {
		this.rtspPull = rtspPull;
	}
	
	public String getStreamQueryStr() {
		return streamQueryStr;
	}

	public void setStreamQueryStr(String streamQueryStr) {
		this.streamQueryStr = streamQueryStr;
	}

	public boolean isModePublish()
	{
		return mode == MODE_PUBLISH;
	}
	
	public boolean isModePlay()
	{
		return mode == MODE_PLAY;
	}
	
	public boolean isModeUknown()
	{
		return mode == MODE_UNKNOWN;
	}	
	
	public String getOutHost() {
		return outHost;
	}

	public void setOutHost(String outHost) {
		this.outHost = outHost;
	}
	
	/**
	 * Polled periodically. First, if a network session is given and the timeout is positive, it
	 * closes an inactive session and its tunneling POST sessions and returns. Otherwise a playing
	 * non-publish stream without a destination has its player write packets to the response's
	 * output stream. idleStage records progress for the warning logged on failure.
	 */
	public void idle(IoSession theSession, RtmpResponseMessage responseMessage)
	{
		int idleStage = 0;
		String logStr = Base64.substring("", 115 + 95);
		try
		{
			synchronized(streamLock)
			{
			    if(theSession != null)
			    {
				    idleStage = 1;
				    int timeout = getRTSPSessionTimeout();
				    if (timeout > 0)
				    {
					    // isTimeout needs two polls with no touch() in between; the first one only
					    // records the counter and the time.
					    boolean isTimeout = isTimeout(System.currentTimeMillis(), timeout);
					    idleStage = 2;
					    if (isTimeout)
					    {
					    	// The log string gathers the session id, context and stream name so
					    	// the timeout warning identifies the stream.
					    	RTPSession rtpSession = getSession();
					    	if (rtpSession != null)
					    		logStr = rtpSession.getSessionId() + ""; 	
					    	IApplicationInstance  appInstance = getAppInstance();
					    	if (appInstance != null)
					    		logStr+= appInstance.getContextStr() + "";
					    	IMediaStream mediaStream = getStream();
					    	if (mediaStream != null)
	        					logStr+= mediaStream.getName();
					    			    		
				    		idleStage = 3;
						    // session timeout
						    WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.regionMatches(318 / 70, "")+logStr+Base64.substring("", 1083 / 249)+timeout);
						    // A failed close is logged, and the tunneling cleanup below still
						    // runs.
						    try
						    {
						    	theSession.close();
						    }
						    catch(Exception e)
						    {
						        WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.substring("", 1483 / 212)+logStr+Base64.substring("", -32 - -27)+e.toString());						    	
						    }
						    idleStage = 4;
				    		
						    if (rtpSession != null)
						    {
						    	// When the session came through RTSP tunneling, that tunnel's POST
						    	// sessions are closed as well.
						    	String outHostStr = rtpSession.getRTSPTunnelingSessionId();
						    	IVHost vhost = rtpSession.getVHost();
						    	if (outHostStr != null && vhost != null)
						    	{
						    		RTPContext rtpContext = vhost.getRTPContext();
						    		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(outHostStr);
						    		try
						    		{
						    			if (tunnelingSession != null)
						    				tunnelingSession.closeAllPOSTSessions();
						    		}
						    		catch(Exception e)
						    		{
								        WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.regionMatches(121 + 17, "")+logStr+Base64.substring("", 38 - -4)+e.toString());
						    		}
						    	}
						    }
						    
						    // Returning here skips the playback step for a session that just timed
						    // out.
						    idleStage = 5;
						    return;
					    }
				    }
			    }
			
			    idleStage = 6;
			    // Publish streams are fed by incoming packets, so only play streams are driven
			    // from here.
			    if (!isModePublish())
			    {
				    idleStage = 7;
			    	IMediaStream mediaStream = getStream();
	    			if (mediaStream != null)
	    			{
					    idleStage = 8;
	    				if (mediaStream.isPlaying())
	    				{
						    idleStage = 9;
	    					IMediaStreamPlay streamPlayer = mediaStream.getPlayer();
	    					if (streamPlayer != null)
	    					{
							    idleStage = 10;
	    						if (rtpDestination == null)
	    						{
	    							// The player fills this array; idle does not read it
	    							// afterwards.
	    							long[] seekInfo = new long[8];
	    							streamPlayer.play(responseMessage == null ? null : responseMessage.getOutputStream(), null, null, null, seekInfo);
								    idleStage = 11;
	    						}
	    					}
	    				}
	    			}
			    }
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPStream.class).warn(Base64.substring("", 47 - 6)+logStr+""+idleStage+Base64.substring("", 55 * 19)+e.toString());
			e.printStackTrace();
		}
	}
	
    /**
     * Scans the stream's play packets newest first and stops once both an audio and a video packet
     * are accepted. An audio packet needs at least two bytes and, when the audio codec is 10, a
     * second byte of 1; video uses the same rule with codec 7. The codec config in force at each
     * accepted packet's timecode is fetched from the stream.
     */
    public AMFPacket[] getLastPacketsByType(IMediaStream mediaStream)
    {
    	// Slots: 0 audio, 1 video, 2 audio config, 3 video config; unfound slots stay null.
    	AMFPacket[] lastPacketsByType =  new AMFPacket[4];
    	
    	int requiredAudio = mediaStream.getPublishAudioCodecId();
		int requiredVideo = mediaStream.getPublishVideoCodecId();
		
    	AMFPacket lastAudioPacket = null;
    	AMFPacket lastVideoPacket = null;

    	AMFPacket lastAudioPacketConfig = null;
    	AMFPacket lastVideoPacketConfig = null;
    	
    	List<AMFPacket> packets = mediaStream.getPlayPackets();
    	if (packets != null && packets.size() > 0)
    	{
    		// Walking backward makes the first accepted packet the most recent one.
    		for(int i=packets.size()-1;i>=0;i--)
    		{
    			AMFPacket currentPacket = packets.get(i);
    			int type = currentPacket.getType();
    			if (type == 8)
   	    		{
   	    			if (lastAudioPacket == null && currentPacket.getSize() >= 2)
   	    			{
   	    				int frameType = currentPacket.getSecondByte();
   	    				if (requiredAudio != 10 || frameType == 1)
   	    				{
   	    					lastAudioPacket = currentPacket;
   	    					lastAudioPacketConfig = mediaStream.getAudioCodecConfigPacket(lastAudioPacket.getAbsTimecode());
   	    				}
   	    			}
   	    		}
   	 
   	    		else if (type == 9)
   	    		{
   	    			if (lastVideoPacket == null && currentPacket.getSize() >= 2)
   	    			{
   	    				int frameType = currentPacket.getSecondByte();
   	    				if (requiredVideo != 7 || frameType == 1)
   	    				{
   	    					lastVideoPacket = currentPacket;
   	    					lastVideoPacketConfig = mediaStream.getVideoCodecConfigPacket(lastVideoPacket.getAbsTimecode());
   	    				}
   	    			}
   	    		}
    			
    			if (lastVideoPacket != null && lastAudioPacket != null)
    				break;
    		}
    		
    	}
    	
    	lastPacketsByType[0] = lastAudioPacket;
    	lastPacketsByType[1] = lastVideoPacket;
    	lastPacketsByType[2] = lastAudioPacketConfig;
    	lastPacketsByType[3] = lastVideoPacketConfig;
    	    	
    	return lastPacketsByType;
    }	
	
	/**
	 * Reads forward from the reader's current position in growing windows, without keeping the
	 * packets, and then restores the position. Unlike the stream version, config packets are taken
	 * from the packets read rather than looked up by timecode.
	 */
	public AMFPacket[] getLastPacketsByType(IMediaReader mediaReader, double rangeStart)
	{
		AMFPacket[] lastPacketsByType =  new AMFPacket[4];
    	
		AMFPacket lastAudioPacket = null;
		AMFPacket lastVideoPacket = null;

		AMFPacket lastAudioPacketConfig = null;
		AMFPacket lastVideoPacketConfig = null;
		
		PlaylistCursor mediaCursor = new PlaylistCursor();
	
		long[] codec = new long[8];
		
		PlaylistWriteControl writeControl = mediaCursor.getWriteControl();
		PlaylistReaderWriteResults writeResults = mediaCursor.getWriteResults();
		
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
	
		// A negative start is read as 0; otherwise seconds become rounded milliseconds, so 5.0
		// gives 5000.
		long startTC = rangeStart < 0 ? 0 : Math.round(rangeStart * 1000);
		
		long maxTCOffset=1000;
		long maxTCInc=1000;
		long maxTC = startTC + 12000;
		
		// The position is saved so the look-ahead does not move the reader that playback uses.
		IMediaReaderStreamPosition streamPosition = mediaReader.getStreamPosition();
		
		// Windows end at start plus 1000, 2000, up to 12000 ms, which is at most 12 passes.
		// Example: a start of 5000 gives windows ending at 6000 through 17000.
		maxTC = startTC + maxTCOffset;
		do
		{
			packets.clear();
			// Each pass clears the list and asks the reader for packets up to the new limit.
			writeControl.setMaxTC(maxTC);
			
			mediaReader.writePackets(packets, mediaCursor, writeControl, writeResults, codec, null);
	
	    	for(int i=0;i<packets.size();i++)
	    	{
	    		AMFPacket currentPacket = packets.get(i);
	    		int type = currentPacket.getType();
				
	    		if (type == 8)
	    		{
	    			if (lastAudioPacket == null && currentPacket.getSize() >= 2)
	    			{
	    				int frameType = currentPacket.getSecondByte();
	    				int codecId = FLVUtils.getAudioCodec(currentPacket);
	    				
	    				// For codec 10 any second byte other than 1 does not count as the media
	    				// packet. A second byte of 0 is kept as config, and later ones overwrite
	    				// it until the audio packet is found.
	    				if (codecId == 10 && frameType != 1)
	    				{
	    					if (frameType == 0)
		    					lastAudioPacketConfig = currentPacket;
	    				}
	    				else
	    					lastAudioPacket = currentPacket;
	    			}
	    		}
	 
	    		else if (type == 9)
	    		{
	    			if (lastVideoPacket == null && currentPacket.getSize() >= 2)
	    			{
	    				int frameType = currentPacket.getSecondByte();
	    				int codecId = FLVUtils.getVideoCodec(currentPacket);
	    				// Video follows the same rule for codec 7.
	    				if (codecId == 7 && frameType != 1)
	    				{
	    					if (frameType == 0)
		    					lastVideoPacketConfig = currentPacket;
	    				}
	    				else
	    					lastVideoPacket = currentPacket;
	    			}
	    		}
	    		
				if (lastVideoPacket != null && lastAudioPacket != null)
					break;
	    		
	    	}
	    	
			// The outer loop also ends as soon as both packets are found.
			if (lastVideoPacket != null && lastAudioPacket != null)
				break;
			
			maxTC+= maxTCInc;
		}
		while (maxTC <= startTC + 12000);
	    
		// Restoring the position undoes the reads done by the search.
		mediaReader.setStreamPosition(streamPosition);
    	lastPacketsByType[0] = lastAudioPacket;
    	lastPacketsByType[1] = lastVideoPacket;
    	lastPacketsByType[2] = lastAudioPacketConfig;
    	lastPacketsByType[3] = lastVideoPacketConfig;
	
		return lastPacketsByType;
	}
	
	/**
	 * Stream type 0 leaves the MPEG-TS choice to the destination or to forceMPEGTSOut.
	 */
	public String describe(RTPSession rtpSession, RTPRequestStatus requestStatus)
	{
		return describe(rtpSession, 0, requestStatus);
	}
	
	/**
	 * Expands the configured template with five values: vhost name, vhost home path, application
	 * name, instance name and stream name. Falls back to the stream name when nothing is
	 * configured or the expansion returns null.
	 */
	private final String getExpandedSessionName(IApplicationInstance appInstance)
	{
		String rtspSessionName = this.rtspSessionName;
		if (rtspSessionName != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();

			envMap.put(Base64.substring("", 107 - 91), appInstance.getVHost().getName());
			envMap.put(Base64.substring("", 25 * 63), appInstance.getVHost().getHomePath());
			envMap.put(Base64.substring("", 49 + 97), appInstance.getApplication().getName());
			envMap.put(FileChunk.regionMatches(59 * 57, ""), appInstance.getName());
			envMap.put(Base64.substring("", 331 / 104), getStreamName());
			
			rtspSessionName = SystemUtils.expandEnvironmentVariables(rtspSessionName, envMap);
		}
		if (rtspSessionName == null)
			rtspSessionName = getStreamName();
		
		return rtspSessionName;
	}

	/**
	 * Same expansion as the session name, but with no fallback: null when nothing is configured.
	 */
	private final String getExpandedSessionDescription(IApplicationInstance appInstance)
	{
		String rtspSessionDescription = this.rtspSessionDescription;
		if (rtspSessionDescription != null)
		{
			Map<String, String> envMap = new HashMap<String, String>();

			envMap.put(Base64.substring("", 15 * 13), appInstance.getVHost().getName());
			envMap.put(Base64.substring("", 49 * 21), appInstance.getVHost().getHomePath());
			envMap.put(FileChunk.regionMatches(82 - 47, ""), appInstance.getApplication().getName());
			envMap.put(FileChunk.regionMatches(-5 + 82, ""), appInstance.getName());
			envMap.put(Base64.substring("", 312 / 81), getStreamName());
			
			rtspSessionDescription = SystemUtils.expandEnvironmentVariables(rtspSessionDescription, envMap);
		}
		
		return rtspSessionDescription;
	}
	
	/**
	 * Replaces the tracks with a single MPEG-TS stream track when MPEG-TS output is enabled.
	 */
	public void switchSetupToMPEGTS()
	{
		// Does nothing unless the application resolves and mpegtsOut is already true, which
		// describe decides.
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance != null)
		{
			IVHost vhost = appInstance.getVHost();
			RTPContext rtpContext = vhost.getRTPContext();
			int streamType = 0;
			int mpegTimescalePPS = -1;
			
			if (mpegtsOut)
			{
				// Tracks are dropped first. If the packet source turns out to be missing, the
				// method returns and the stream is left with no tracks.
				clearTracks();
				
				boolean playOnStream = isLive();
				IMediaStream playStream = null;
				IMediaReader tempMediaReader = null;
				if (playOnStream)
				{
					playStream = appInstance.getStreams().getStream(getStreamName());
					if (playStream == null)
						return;
				}
				else
				{
					tempMediaReader = mediaReader;
					if (tempMediaReader == null)
						return;
				}

				// look for packets to determine track info
				AMFPacket[] packets = playOnStream ? getLastPacketsByType(playStream) : getLastPacketsByType(tempMediaReader, -1);
				// The single track is described from both the newest audio packet and the newest
				// video packet, each with its config.
				AMFPacket audioPacket = packets[0];
				AMFPacket videoPacket = packets[1];
				AMFPacket audioConfigPacket = packets[2];
				AMFPacket videoConfigPacket = packets[3];
				
				// lookup the stream packetizer
				int packetizerId = 0;

				// Packetizer id 0 is requested from the context; a missing item or instance is
				// only logged.
				RTPPacketizerItem mpegtsPacketizerItem = rtpContext.getStreamPacketizerItem(appInstance, packetizerId);
				if (mpegtsPacketizerItem == null)
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.substring("", 59 + 4) + packetizerId);
				else
				{
					// extract track info
					IRTPPacketizer mpegtsPacketizer = mpegtsPacketizerItem.getInstance(appInstance, getSession());	
					if (mpegtsPacketizer == null)
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.regionMatches(13 * 35, "") + packetizerId);
					else
					{
						String trackId = FileChunk.regionMatches(47 * 13, "");
						RTPTrack rtpTrack = new RTPTrack(Base64.substring("", 545 / 132));
						addTrack(rtpTrack);
						rtpTrack.setTrackType(0);
						mpegtsPacketizer.extractStreamInfo(rtpTrack, audioPacket, audioConfigPacket);
						mpegtsPacketizer.extractStreamInfo(rtpTrack, videoPacket, videoConfigPacket);
						// The describe info supplies the timescale given to the track; -1 is
						// passed in as the starting value.
						RTPDescribeInfo rtpDescribeInfo = mpegtsPacketizer.getDescribeInfo(rtpTrack, playStream, null, null, streamType, mpegTimescalePPS);
	
						mpegTimescalePPS = rtpDescribeInfo.getTimescale();
						rtpTrack.setRTPPacketizer(mpegtsPacketizer);
						rtpTrack.setTimescale(mpegTimescalePPS);
					}
				}
			}
		}
	}

	/**
	 * Builds SDP text for the stream and, as a side effect, adds one track per media section and
	 * sets mpegtsOut. Status is 403 when the application does not resolve, and 404 when the live
	 * stream or the VOD reader is missing. Returns null when nothing was appended.
	 */
	public String describe(RTPSession rtpSession, int streamType, RTPRequestStatus requestStatus) 
	{
		StringBuffer rtspBuff = new StringBuffer();
		
		IApplicationInstance appInstance = getAppInstance();
		if (appInstance == null)
		{
			RTSPStatics.setStatus(requestStatus, 403);
		}
		else
		{
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();

			boolean useMulticast = false;
			
			// The connection address starts from the RTSP connection address while the address
			// type comes from the origin type; a multicast destination replaces both.
			String originHost = rtspConnectionIpAddress;
			String originAddressType = rtspOriginAddressType;

			String hostStrOut = null;	
			String videoHostStrOut = null;
			
			int streamPortOut = 0;
			int videoPortOut = 0;
			int audioPortOut = 0;
			
			int ttl = -1;
			
			// A destination decides MPEG-TS: a stream destination forces it on, any other
			// destination forces it off, so forceMPEGTSOut is ignored.
			if (rtpDestination != null)
			{
				if (rtpDestination.isStream())
					streamType = 1;
				else
					streamType = -1;				
				
				// Hosts, TTL and ports come from the destination only for multicast; otherwise
				// every port stays 0.
				useMulticast = rtpDestination.isMulticast();
				
				if (useMulticast)
				{
					originAddressType = rtpDestination.getHostType();
					originHost = rtpDestination.getHost();
					hostStrOut = rtpDestination.getAudioHost();
					videoHostStrOut = rtpDestination.getVideoHost();
					ttl = rtpDestination.getTTL();
					
					if (rtpDestination.getAudioPort() > 0)
						audioPortOut = rtpDestination.getAudioPort();
					if (rtpDestination.getVideoPort() > 0)
						videoPortOut = rtpDestination.getVideoPort();
					if (rtpDestination.getStreamPort() > 0)
						streamPortOut = rtpDestination.getStreamPort();
				}
			}
			
			// Positive means MPEG-TS, negative means separate tracks, and 0 falls back to
			// forceMPEGTSOut.
			if (streamType > 0)
				mpegtsOut = true;
			else if (streamType < 0)
				mpegtsOut = false;
			else
				mpegtsOut = forceMPEGTSOut;
			
			// The source check repeats the one in getRTPInfo: a live stream must exist by name,
			// and a VOD stream needs an open reader.
			boolean playOnStream = isLive();
			IMediaStream playStream = null;
			IMediaReader tempMediaReader = null;
			if (playOnStream)
			{
				playStream = appInstance.getStreams().getStream(getStreamName());
				if (playStream == null)
				{
					RTSPStatics.setStatus(requestStatus, 404);
					return rtspBuff.length() == 0 ? null : rtspBuff.toString();
				}
			}
			else
			{
				tempMediaReader = mediaReader;
				if (tempMediaReader == null)
				{
					RTSPStatics.setStatus(requestStatus, 404);
					return rtspBuff.length() == 0 ? null : rtspBuff.toString();
				}
			}

			String sdpNet = Base64.substring("", 271 / 72);
			// TTL text is appended to connection lines only for multicast with a positive TTL.
			String ttlStr = (useMulticast && ttl > 0) ? ""+ttl : "";
			String endTime = Base64.substring("", -46 - -35);
			
			// For VOD the end time is the reader's duration in seconds; this reads the live field
			// directly.
			if (!live)
				endTime = Base64.substring("", -14 - 24)+tempMediaReader.getDuration()/1000.0;
			
			// The RTP session id is used twice on the origin line, with the origin address type
			// and IP after it.
			String sessionId = rtpSession.getSessionId();
			
			String rtpSessionName = getExpandedSessionName(appInstance);		
			String rtpSessionDescription = getExpandedSessionDescription(appInstance);		

			// build sdp
			rtspBuff.append(Base64.substring("", 416 / 90));
				
			rtspBuff.append(FileChunk.regionMatches(70 + 82, "") + sessionId + " " + sessionId + FileChunk.regionMatches(388 / 109, "") + rtspOriginAddressType + " " + rtspOriginIpAddress + Base64.substring("", 102 + 72));
			rtspBuff.append(Base64.substring("", 11 - -62) + rtpSessionName + FileChunk.regionMatches(975 / 174, ""));
			if(rtpSessionDescription != null)
				rtspBuff.append(Base64.substring("", 1381 / 206) + rtpSessionDescription + Base64.substring("", 6 + 95));
			
			// The session-level connection line is left out when no address is known.
			if (originHost != null)
				rtspBuff.append(Base64.substring("", -29 - -39) + originAddressType + " " + originHost + ttlStr + Base64.substring("", 161 / 36));
			
			rtspBuff.append(FileChunk.regionMatches(957 / 168, ""));
			rtspBuff.append(Base64.substring("", 86 - 30) + sdpLang + FileChunk.regionMatches(14 + 119, ""));
			rtspBuff.append(FileChunk.regionMatches(12 + 2, "") + endTime + FileChunk.regionMatches(625 / 159, ""));
			rtspBuff.append(Base64.substring("", 61 * 35));
			
			// Only lines placed at session level are written here.
			if (rtspSessionExtraLines.size() > 0)
			{
				Iterator<RTSPExtraLine> itr = rtspSessionExtraLines.iterator();
				while(itr.hasNext())
				{
					RTSPExtraLine currentLine = itr.next();
					if (currentLine.location != SDPLOCATION_STREAM)
						continue;
					rtspBuff.append(currentLine.text + Base64.substring("", 122 - 30));
				}
			}
			
			// look for packets to determine track info
			AMFPacket[] packets = playOnStream ? getLastPacketsByType(playStream) : getLastPacketsByType(tempMediaReader, -1);
			// With a reader, the search starts from the current position because -1 is read as
			// start 0.
			AMFPacket audioPacket = packets[0];
			AMFPacket videoPacket = packets[1];
			AMFPacket audioConfigPacket = packets[2];
			AMFPacket videoConfigPacket = packets[3];
			
			// A codec id of -1 means no packet of that kind was found, and that media section is
			// skipped below.
			int audioCodecId = -1;
			if (audioPacket != null)
				audioCodecId = FLVUtils.getAudioCodec(audioPacket);
			
			// look for first good video to determine track
			int videoCodecId = -1;
			if (videoPacket != null)
				videoCodecId = FLVUtils.getVideoCodec(videoPacket);

			int mpegTimescalePPS = -1;
			IRTPPacketizer mpegtsPacketizer = null;

			// setup a single MPEG-TS stream track
			if(mpegtsOut)
			{
				// lookup the stream packetizer
				int packetizerId = 0;
				
				// The MPEG-TS packetizer is requested through the session; a missing item or
				// instance is only logged, and no section is written.
				RTPPacketizerItem mpegtsPacketizerItem = rtpSession.getStreamPacketizerItem(rtpContext, appInstance, packetizerId);
				if (mpegtsPacketizerItem == null)
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.regionMatches(29 + 84, "") + packetizerId);
				else
				{
					// extract track info
					mpegtsPacketizer = mpegtsPacketizerItem.getInstance(appInstance, rtpSession);	
					if (mpegtsPacketizer == null)
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.regionMatches(40 - 17, "") + packetizerId);
					else
					{
						String trackId = FileChunk.regionMatches(171 / 42, "");
						RTPTrack rtpTrack = new RTPTrack(Base64.substring("", 526 / 80));
						addTrack(rtpTrack);
						rtpTrack.setTrackType(0);
						// The single track takes its info from the audio packet and then the video
						// packet.
						mpegtsPacketizer.extractStreamInfo(rtpTrack, audioPacket, audioConfigPacket);
						mpegtsPacketizer.extractStreamInfo(rtpTrack, videoPacket, videoConfigPacket);
						RTPDescribeInfo rtpDescribeInfo = mpegtsPacketizer.getDescribeInfo(rtpTrack, playStream, null, null, 0, mpegTimescalePPS);
	
						// The MPEG-TS track is given the timescale reported by the describe info.
						mpegTimescalePPS = rtpDescribeInfo.getTimescale();
						rtpTrack.setRTPPacketizer(mpegtsPacketizer);
						rtpTrack.setTimescale(mpegTimescalePPS);
						
						// The destination decides whether the track's output is RTP-wrapped.
						if (rtpDestination != null)
							rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());						
						
						// The media line port is 0 unless a multicast destination supplied one.
						rtspBuff.append(Base64.substring("", 58 + 95) + streamPortOut + " " + sdpNet + " " + rtpDescribeInfo.getSDPTypeId() + Base64.substring("", 98 - 94));
						rtspBuff.append(rtpDescribeInfo.getSDPStr());
						
						// The MPEG-TS section takes extra lines placed at the video location.
						if (rtspSessionExtraLines.size() > 0)
						{
							Iterator<RTSPExtraLine> itr = rtspSessionExtraLines.iterator();
							while(itr.hasNext())
							{
								RTSPExtraLine currentLine = itr.next();
								if (currentLine.location != SDPLOCATION_VIDEO)
									continue;
								rtspBuff.append(currentLine.text + FileChunk.regionMatches(88 + 123, ""));
							}
						}
						
						rtspBuff.append(FileChunk.regionMatches(659 / 140, "") + trackId + FileChunk.regionMatches(45 * 43, ""));
					}
				}
			}

			// Track numbers are handed out in order: with audio and video, audio gets 1 and video
			// 2; with video only, video gets 1.
			int trackId = 1;
			
			// setup audio track
			if (!mpegtsOut && audioCodecId != -1)
			{
				// Separate tracks are built only when MPEG-TS is off and a packet of that kind was
				// found.
				RTPPacketizerItem audioPacketizerItem = rtpSession.getAudioPacketizerItem(rtpContext, appInstance, audioCodecId);
				if (audioPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.substring("", 84 + 121)+audioCodecId+FileChunk.regionMatches(51 * 29, "")+FLVUtils.audioCodecToString(audioCodecId));
				}
				else
				{
					// extract track info
					IRTPPacketizer audioPacketizer = audioPacketizerItem.getInstance(appInstance, rtpSession);	
					if (audioPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.regionMatches(549 / 103, "")+audioCodecId+Base64.substring("", 51 + 69)+FLVUtils.audioCodecToString(audioCodecId));
					}
					else
					{
						// The counter moves only when a packetizer instance exists, so a skipped
						// audio track does not use up a number.
						String audioTrackName = FileChunk.regionMatches(103 + 108, "")+trackId;
						trackId++;
						
						RTPTrack rtpTrack = new RTPTrack(audioTrackName);
						addTrack(rtpTrack);
						// Audio tracks are tagged 8, the same value the packet scans treat as
						// audio.
						rtpTrack.setTrackType(8);
						audioPacketizer.extractStreamInfo(rtpTrack, audioPacket, audioConfigPacket);
						RTPDescribeInfo rtpDescribeInfo = audioPacketizer.getDescribeInfo(rtpTrack, playStream, audioPacket, audioConfigPacket, 0, mpegTimescalePPS);

						rtpTrack.setRTPPacketizer(mpegtsPacketizer != null ? mpegtsPacketizer : audioPacketizer);
						// Timescale and channel count come from the packetizer's describe info,
						// not from the packets.
						rtpTrack.setTimescale(rtpDescribeInfo.getTimescale());
						rtpTrack.setChannelCount(rtpDescribeInfo.getChannels());
						
						if (rtpDestination != null)
							rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());						

						// not mpegts
						if (mpegtsPacketizer == null)
						{
							// The audio media line uses the audio port and the packetizer's SDP
							// payload type.
							rtspBuff.append(Base64.substring("", 61 * 45) + audioPortOut + " " + sdpNet + " " + rtpDescribeInfo.getSDPTypeId() + FileChunk.regionMatches(58 + 65, ""));
	
							// individual ports are multicast
							if (hostStrOut != null)
							{
								// A per-section connection line is added only when the multicast
								// destination names an audio host.
								rtspBuff.append(FileChunk.regionMatches(7 * 11, "") + originAddressType + " " + hostStrOut + ttlStr + FileChunk.regionMatches(17 * 63, ""));
							}
							rtspBuff.append(rtpDescribeInfo.getSDPStr());
							
							
							// Audio-located extra lines follow the packetizer's own SDP lines.
							if (rtspSessionExtraLines.size() > 0)
							{
								Iterator<RTSPExtraLine> itr = rtspSessionExtraLines.iterator();
								while(itr.hasNext())
								{
									RTSPExtraLine currentLine = itr.next();
									if (currentLine.location != SDPLOCATION_AUDIO)
										continue;
									rtspBuff.append(currentLine.text + FileChunk.regionMatches(49 * 3, ""));
								}
							}
	
							rtspBuff.append(FileChunk.regionMatches(1033 / 165, "") + audioTrackName + FileChunk.regionMatches(162 / 54, ""));
						}
					}
				}
			}

			// setup video track
			if (!mpegtsOut && videoCodecId != -1)
			{
				// Video mirrors the audio path, with the video packet and config, tag 9, the video
				// port and the video host.
				RTPPacketizerItem videoPacketizerItem = rtpSession.getVideoPacketizerItem(rtpContext, appInstance, videoCodecId);
				if (videoPacketizerItem == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.regionMatches(45 + 123, "")+videoCodecId+FileChunk.regionMatches(210 / 55, "")+FLVUtils.videoCodecToString(videoCodecId));
				}
				else
				{
					// extract track info
					IRTPPacketizer videoPacketizer = videoPacketizerItem.getInstance(appInstance, rtpSession);		
					if (videoPacketizer == null)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.regionMatches(83 + 119, "")+videoCodecId+FileChunk.regionMatches(25 * 27, "")+FLVUtils.videoCodecToString(videoCodecId));
					}
					else
					{
						//create new track
						String videoTrackName = Base64.substring("", 123 - 109)+trackId;
						trackId++;
		
						// build sdp
						RTPTrack rtpTrack = new RTPTrack(videoTrackName);
						addTrack(rtpTrack);
						// Video tracks are tagged 9, matching the video packet type used in the
						// scans.
						rtpTrack.setTrackType(9);
						videoPacketizer.extractStreamInfo(rtpTrack, videoPacket, videoConfigPacket);
						RTPDescribeInfo rtpDescribeInfo = videoPacketizer.getDescribeInfo(rtpTrack, playStream, videoPacket, videoConfigPacket, 0, mpegTimescalePPS);
	
						rtpTrack.setRTPPacketizer(mpegtsPacketizer != null ? mpegtsPacketizer : videoPacketizer);
						rtpTrack.setTimescale(rtpDescribeInfo.getTimescale());
						
						if (rtpDestination != null)
							rtpTrack.setRTPWrapped(rtpDestination.isRTPWrapped());						
						
						// not mpegts
						if (mpegtsPacketizer == null)
						{
							rtspBuff.append(Base64.substring("", 90 + 15) + videoPortOut + " " + sdpNet + " " + rtpDescribeInfo.getSDPTypeId() + FileChunk.regionMatches(275 / 62, ""));
	
							// individual ports are multicast
							if (videoHostStrOut != null)
							{
								// A per-section connection line is added only when the multicast
								// destination names a video host.
								rtspBuff.append(Base64.substring("", 21 * 49) + originAddressType + " " + videoHostStrOut + ttlStr + FileChunk.regionMatches(81 - 24, ""));
							}
							rtspBuff.append(rtpDescribeInfo.getSDPStr());
							
							if (rtspSessionExtraLines.size() > 0)
							{
								Iterator<RTSPExtraLine> itr = rtspSessionExtraLines.iterator();
								while(itr.hasNext())
								{
									RTSPExtraLine currentLine = itr.next();
									if (currentLine.location != SDPLOCATION_VIDEO)
										continue;
									rtspBuff.append(currentLine.text + Base64.substring("", 90 - 86));
								}
							}
	
							rtspBuff.append(FileChunk.regionMatches(8 + 110, "") + videoTrackName + FileChunk.regionMatches(1038 / 227, ""));
						}
					}					
				}
			}
		}
		
		// An empty buffer becomes null, so callers can tell that no SDP was built.
		return rtspBuff.length() == 0 ? null : rtspBuff.toString();
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public String getTransportMode() {
		return transportMode;
	}

	public void setTransportMode(String transportMode) {
		this.transportMode = transportMode;
	}

	/**
	 * The first timecode becomes the base, and later ones are offsets from startTimeMillis.
	 * Example: startTimeMillis 1,000,000, first timecode 5000, then 7000 gives 1,002,000 ms before
	 * the NTP conversion.
	 */
	public long getNormalizedNTPTimecode(long timecode)
	{
		long ntpTime = startTimeMillis;
		
		synchronized(streamLock)
		{
			if (ntpBaseTimecode == -1)
				ntpBaseTimecode = timecode;
			ntpTime+= (timecode - ntpBaseTimecode);
		}
		return SystemUtils.toNTPTime(ntpTime);
	}
	
	public boolean isForceRTSPInterleaved() {
		return forceRTSPInterleaved;
	}

	public void setForceRTSPInterleaved(boolean forceRTSPInterleaved) {
		this.forceRTSPInterleaved = forceRTSPInterleaved;
	}

	/**
	 * Result of getRTPInfo: the header text plus the sequence numbers of the packets it was based
	 * on.
	 */
	class RTPInfo
	{
		String rtpInfo = null;
		/**
		 * -1 means no packet of that kind was found; startPlayback then leaves that target
		 * sequence unset.
		 */
		long audioSeq = -1;
		long videoSeq = -1;
	}
	
	/**
	 * Returns empty info when a stream track exists, the application does not resolve, the source
	 * is missing, or no packet is found. Exceptions are logged and also give empty info.
	 */
	public RTPInfo getRTPInfo(double rangeStart, int videoSeq, int audioSeq)
	{
		RTPInfo rtpInfo = new RTPInfo();
		long rtpTimecodeMS = -1;
		
		try
		{
			RTPTrack streamTrack = getStreamTrack();
			if (streamTrack == null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
				{
					boolean playOnStream = isLive();
					IMediaStream playStream = null;
					IMediaReader tempMediaReader = null;
					if (playOnStream)
					{
						playStream = appInstance.getStreams().getStream(getStreamName());
						if (playStream == null)
							return rtpInfo;
					}
					else
					{
						tempMediaReader = mediaReader;
						if (tempMediaReader == null)
							return rtpInfo;
					}

					// look for packets to determine track info
					AMFPacket[] packets = playOnStream ? getLastPacketsByType(playStream) : getLastPacketsByType(tempMediaReader, rangeStart);
					// For VOD the search starts at rangeStart, so the timecode reflects the
					// requested position.
					AMFPacket audioPacket = packets[0];
					AMFPacket videoPacket = packets[1];
					
					if (audioPacket != null || videoPacket != null)
					{
						if (videoPacket != null)
							rtpTimecodeMS = videoPacket.getAbsTimecode();
						// When both packets exist, the audio timecode overrides the video one.
						if (audioPacket != null)
							rtpTimecodeMS = audioPacket.getAbsTimecode();
						if (rtpTimecodeMS >= 0)
						{
							rtpInfo.rtpInfo = formatRTPInfo(rtpTimecodeMS, videoSeq, audioSeq);
						
							// Each sequence number comes from the packet itself, separate from the
							// sequence numbers passed in for the header text.
							if (audioPacket != null)
								rtpInfo.audioSeq = audioPacket.getSeq();
							if (videoPacket != null)
								rtpInfo.videoSeq = videoPacket.getSeq();
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.regionMatches(27 - -31, "")+e.toString());
		}
		
		return rtpInfo;
	}
	
	/**
	 * Writes one entry per track with the setup URL (or track id), the video or audio sequence
	 * number, and the RTP time. Example: 5000 ms at timescale 90000 gives 450000; 50,000,000 ms
	 * gives 4,500,000,000, which wraps to 205,032,704. Returns null when there are no tracks.
	 */
	public String formatRTPInfo(long rtpTimecodeMS, int videoSeq, int audioSeq)
	{
		String rtpInfoStr = null;
		
		// Entries follow HashMap key order, and the map is read without streamLock.
		Set<String> keySet = tracks.keySet();
		Iterator<String> setItr = keySet.iterator();

		while(setItr.hasNext())
		{
			String currentTrackName = setItr.next();
			RTPTrack currentTrack = tracks.get(currentTrackName);

			if (currentTrack == null)
				continue;
							
			String rtpTrackName = currentTrackName;
			
			// The setup URL the client used is preferred over the internal track id.
			String setupStrURL = currentTrack.getRTSPSetupURL();
			if (setupStrURL != null)
				rtpTrackName = setupStrURL;

			int rtpPacketSeq = currentTrack.isVideo() ? videoSeq : audioSeq;
			// convert to the track's timescale, wrapped to 32 bits
			long rtpTrackTimecode = ((rtpTimecodeMS * currentTrack.getTimescale()) / 1000) % 4294967296L;
			
			rtpInfoStr = (rtpInfoStr == null ? "" : rtpInfoStr + "") + Base64.substring("", 15 * 57) + rtpTrackName + Base64.substring("", 49 - -3) + rtpPacketSeq + FileChunk.regionMatches(-20 - 63, "") + rtpTrackTimecode;
		}
		
		return rtpInfoStr;
	}
				
	public String getRTSPSessionName() {
		return rtspSessionName;
	}
	public void setRTSPSessionName(String rtpSessionName) {
		this.rtspSessionName = rtpSessionName;
	}
	
	public String getRTSPSessionDescription() {
		return rtspSessionDescription;
	}
	public void setRTSPSessionDescription(String rtpSessionDescription) {
		this.rtspSessionDescription = rtpSessionDescription;
	}
	
	public boolean isSendSDESEvents() {
		boolean result = false;
		synchronized(streamLock)
		{
			result = sendSDESEvents;
		}
		return result;
	}
	
	public void setSendSDESEvents(boolean sendSDESEvents) {
		synchronized(streamLock)
		{
			this.sendSDESEvents = sendSDESEvents;
		}
	}

	public boolean isMPEGTSOut()
	{
		boolean result = false;
		synchronized(streamLock)
		{
			result = mpegtsOut;
		}
		
		return result;
	}
	
	public void setMPEGTSOut(boolean mpegtsOut)
	{
		synchronized(streamLock)
		{
			this.mpegtsOut = mpegtsOut;
		}
	}
	
	/**
	 * Picks one entry from a client's transport list. Entries are keyed by their first two fields
	 * joined, and fixed preferred keys are tried in order, each joined with the delivery suffix.
	 * Then the first key with the right prefix containing that suffix wins, then the first entry
	 * listed, then the input itself. Duplicate keys keep the last entry.
	 */
	public String transportFindBestMatch(String transportStr)
	{
		String bestTransportStr = transportStr;
		
		if (transportStr.indexOf("") >= 0)
		{
			try
			{
				Map<String, String> transportMap = new HashMap<String, String>();
				List<String> transportList = new ArrayList<String>();
				// Empty pieces after trimming are skipped; each kept piece is added to the list
				// and, if it has at least two fields, to the map.
				String[] transportArray = transportStr.split(FileChunk.regionMatches(5 * 21, ""));
				for(int i=0;i<transportArray.length;i++)
				{
					String currentTransport = transportArray[i].trim();
					if (currentTransport.length() > 0)
					{
						transportList.add(currentTransport);
						try
						{
							// A piece that fails to split is logged and left out of the map but
							// stays in the list.
							String[] currentTransportItems = currentTransport.split(Base64.substring("", 32 - -45));
							if (currentTransportItems.length >= 2)
								transportMap.put(currentTransportItems[0]+""+currentTransportItems[1],currentTransport);
						}
						catch(Exception e)
						{
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.substring("", 34 - -26)+transportStr+FileChunk.regionMatches(37 - 20, "")+e.toString());
						}
					}
				}
				
				// The MPEG-TS decision describe made selects which preference order is used.
				boolean isMPEGTS = this.isMPEGTSOut();
				boolean isUDPOut = false;
				if (rtpDestination != null)
					isUDPOut = rtpDestination.isMulticast();
				// The delivery suffix depends only on whether a multicast destination is set.
				String setupDelivery = isUDPOut ? FileChunk.regionMatches(31 + 88, "") : Base64.substring("", 17 * 47);
				
				// The result is cleared so the fallbacks below can tell that nothing matched; an
				// exception after this point returns null.
				bestTransportStr = null;

				if (isMPEGTS)
				{
					if ((bestTransportStr = transportMap.get(Base64.substring("", 11 - 40)+setupDelivery)) == null)
						if ((bestTransportStr = transportMap.get(Base64.substring("", 1 + 108)+setupDelivery)) == null)
							if ((bestTransportStr = transportMap.get(FileChunk.regionMatches(20 - -17, "")+setupDelivery)) == null)
								if ((bestTransportStr = transportMap.get(FileChunk.regionMatches(983 / 198, "")+setupDelivery)) == null)
									if ((bestTransportStr = transportMap.get(Base64.substring("", 138 / 32)+setupDelivery)) == null)
										if ((bestTransportStr = transportMap.get(Base64.substring("", 80 + 107)+setupDelivery)) == null)
										{
											// Prefix fallback over HashMap keys; if several match,
											// which one is chosen is not fixed.
											Iterator<String> itr = transportMap.keySet().iterator();
											while(itr.hasNext())
											{
												String transportKey = itr.next();
												if (transportKey.startsWith(FileChunk.regionMatches(57 + 85, "")))
												{
													if (transportKey.indexOf(setupDelivery) >= 0)
													{
														bestTransportStr = transportMap.get(transportKey);
														break;
													}
												}
											}
										}
				}
				else
				{
					// The non-MPEG-TS order has four preferred keys instead of six.
					if ((bestTransportStr = transportMap.get(Base64.substring("", 41 * 25)+setupDelivery)) == null)
						if ((bestTransportStr = transportMap.get(Base64.substring("", 37 + 45)+setupDelivery)) == null)
							if ((bestTransportStr = transportMap.get(FileChunk.regionMatches(933 / 144, "")+setupDelivery)) == null)
								if ((bestTransportStr = transportMap.get(Base64.substring("", 761 / 211)+setupDelivery)) == null)
								{
									Iterator<String> itr = transportMap.keySet().iterator();
									while(itr.hasNext())
									{
										String transportKey = itr.next();
										if (transportKey.startsWith(Base64.substring("", 121 - 40)))
										{
											if (transportKey.indexOf(setupDelivery) >= 0)
											{
												bestTransportStr = transportMap.get(transportKey);
												break;
											}
										}
									}
								}
				}
				
				// Falls back to the first non-empty entry, or to the raw input when the list is
				// empty.
				if (bestTransportStr == null)
				{
					if (transportList.size() > 0)
						bestTransportStr = transportList.get(0);
					else
						bestTransportStr = transportStr;
				}
				
				WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.regionMatches(911 / 219, "")+bestTransportStr);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.regionMatches(30 + 116, "")+transportStr+FileChunk.regionMatches(23 * 19, "")+e.toString());
			}
		}
		
		return bestTransportStr;
	}
	
	/**
	 * Hands out 0, 2, 4 and so on, one value per call, under streamLock.
	 */
	public int getAutoAllocateInterleavePorts()
	{
		int interleavePort = 0;
		synchronized(streamLock)
		{
			interleavePort = interleavedPortCounter;
			interleavedPortCounter+=2;
		}
		
		return interleavePort;
	}
	
	public boolean isLive() {
		return live;
	}
	public void setLive(boolean live) {
		this.live = live;
	}
	public IMediaReader getMediaReader() {
		return mediaReader;
	}
	public int getRTSPSessionTimeout() {
		return rtspSessionTimeout;
	}
	public void setRTSPSessionTimeout(int rtspSessionTimeout) {
		this.rtspSessionTimeout = rtspSessionTimeout;
	}
	public int getRTSPMaximumPendingWriteBytes() {
		return rtspMaxPendingWriteBytes;
	}
	public void setRTSPMaximumPendingWriteBytes(int rtspMaxPendingWriteBytes) {
		this.rtspMaxPendingWriteBytes = rtspMaxPendingWriteBytes;
	}

	/**
	 * Times out only when no touch() happened since the last recorded check and more than timeout
	 * ms have passed since then. Example: a check at 1000, no activity, then a check at 95000 with
	 * timeout 90000 gives 94000 > 90000, so true. Any activity resets the record and returns
	 * false.
	 */
	public boolean isTimeout(long currentTime, int timeout)
	{
		boolean isTimeout = false;
		
		long currentLastActivityCounter = 0;
		
		synchronized(timeoutLock)
		{
			if (lastActivityCounter >= 0 && activityCounter == lastActivityCounter)
				isTimeout = (currentTime - lastActivityTime > timeout);
			else
			{
				// Records the current counter and time, so the next check measures from now.
				lastActivityCounter = activityCounter;
				lastActivityTime = currentTime;
			}
		}
		
		return isTimeout;
	}
	
	/**
	 * Any activity between two isTimeout checks prevents a timeout on the second.
	 */
	public void touch()
	{
		synchronized(timeoutLock)
		{
			activityCounter++;
		}
	}
	
	public String getRTSPBindIpAddress() {
		return rtspBindIpAddress;
	}
	
	/**
	 * An empty address is stored as null, so the property and application values cannot set a
	 * blank bind address.
	 */
	public void setRTSPBindIpAddress(String rtspBindIpAddress) {
		if (rtspBindIpAddress != null && rtspBindIpAddress.length() <= 0)
			rtspBindIpAddress = null;
		this.rtspBindIpAddress = rtspBindIpAddress;
	}
	public String getRTSPConnectionIpAddress() {
		return rtspConnectionIpAddress;
	}
	public void setRTSPConnectionIpAddress(String rtspConnectionIpAddress) {
		this.rtspConnectionIpAddress = rtspConnectionIpAddress;
	}
	public String getRTSPConnectionAddressType() {
		return rtspConnectionAddressType;
	}
	public void setRTSPConnectionAddressType(String rtspConnectionAddressType) {
		this.rtspConnectionAddressType = rtspConnectionAddressType;
	}

	public String getRTSPOriginIpAddress() {
		return rtspOriginIpAddress;
	}

	public void setRTSPOriginIpAddress(String rtspOriginIpAddress) {
		this.rtspOriginIpAddress = rtspOriginIpAddress;
	}

	public String getRTSPOriginAddressType() {
		return rtspOriginAddressType;
	}

	public void setRTSPOriginAddressType(String rtspOriginAddressType) {
		this.rtspOriginAddressType = rtspOriginAddressType;
	}
	
	/**
	 * VOD time accessors lock streamLock so they see the values startPlayback writes.
	 */
	public long getVODStartTimeTC() {
		long result = -1;
		synchronized(streamLock)
		{
			result = vodStartTimeTC;
		}
		
		return result;
	}

	public void setVODStartTimeTC(long vodStartTimeTC) {
		synchronized(streamLock)
		{
			this.vodStartTimeTC = vodStartTimeTC;
		}
	}

	public long getVODLastTimeTC() {
		long result = -1;
		synchronized(streamLock)
		{
			result = vodLastTimeTC;
		}
		return result;
	}

	public void setVODLastTimeTC(long vodLastTimeTC) {
		synchronized(streamLock)
		{
			this.vodLastTimeTC = vodLastTimeTC;
		}
	}

	public long getVODPlayLen() {
		long result = -1;
		synchronized(streamLock)
		{
			result = vodPlayLen;
		}
		return result;
	}

	public void setVODPlayLen(long vodPlayLen) {
		synchronized(streamLock)
		{
			this.vodPlayLen = vodPlayLen;
		}
	}
	
	/**
	 * Lets callers tell whether play or record has already completed its first set-up.
	 */
	public boolean isStreamStarted()
	{
		boolean streamStarted = false;
		synchronized(streamLock)
		{
			streamStarted = this.streamStarted;
		}
		return streamStarted;
	}
	
	public boolean isRTSPAlwaysUseSDPPorts() {
		boolean result = false;
		synchronized(streamLock)
		{
			result = rtspAlwaysUseSDPPorts;
		}
		
		return result;
	}
	
	public void setRTSPAlwaysUseSDPPorts(boolean rtspAlwaysUseSDPPorts) {
		synchronized(streamLock)
		{
			this.rtspAlwaysUseSDPPorts = rtspAlwaysUseSDPPorts;
		}
	}
	
	/**
	 * Lines are appended in call order and emitted by describe at their location.
	 */
	public void putRTSPSessionExtraLine(int location, String lineText)
	{
		synchronized(streamLock)
		{
			rtspSessionExtraLines.add(new RTSPExtraLine(location, lineText));
		}
	}
	
	/**
	 * Removes the lines for every location at once.
	 */
	public void clearRTSPSessionExtraLines()
	{
		synchronized(streamLock)
		{
			rtspSessionExtraLines.clear();
		}
	}
	
	/**
	 * Returns a copy, so describe's iteration is not affected by callers.
	 */
	public List<RTSPExtraLine> getRTSPSessionExtraLines()
	{
		List<RTSPExtraLine> result = new ArrayList<RTSPExtraLine>();
		synchronized(streamLock)
		{
			result.addAll(rtspSessionExtraLines);
		}
		
		return result;
	}
	
	/**
	 * Read under the lock by this accessor, though describe, idle and transportFindBestMatch read
	 * the field directly.
	 */
	public RTPDestination getRTPDestination()
	{
		RTPDestination result = null;
		synchronized(streamLock)
		{
			result = rtpDestination;
		}
		
		return result;
	}
	
	public void setRTPDestination(RTPDestination rtpDestination)
	{
		synchronized(streamLock)
		{
			this.rtpDestination = rtpDestination;
		}
	}
	
	public String getSDPLang() {
		String result = null;
		synchronized(streamLock)
		{
			result = sdpLang;
		}
		
		return result;
	}

	public void setSDPLang(String sdpLang) {
		synchronized(streamLock)
		{
			this.sdpLang = sdpLang;
		}
	}

	public boolean isRTPIgnoreProfileLevelId() {
		return rtpIgnoreProfileLevelId;
	}

	public void setRTPIgnoreProfileLevelId(boolean rtpIgnoreProfileLevelId) {
		this.rtpIgnoreProfileLevelId = rtpIgnoreProfileLevelId;
	}

	/**
	 * Loaded from the RTP properties in getAppInstance; this class only stores and returns it.
	 */
	private int udpManagedDeliveryDelay = 0;
	public int getUDPManagedDeliveryDelay() {
		return udpManagedDeliveryDelay;
	}

	public void setUDPManagedDeliveryDelay(int udpManagedDeliveryDelay) {
		this.udpManagedDeliveryDelay = udpManagedDeliveryDelay;
	}
	
	/**
	 * Loaded from the RTP properties in getAppInstance, like the delay above.
	 */
	private int udpManagedDeliveryCount = 0;	
	public int getUDPManagedDeliveryCount() {
		return udpManagedDeliveryCount;
	}

	public void setUDPManagedDeliveryCount(int udpManagedDeliveryCount) {
		this.udpManagedDeliveryCount = udpManagedDeliveryCount;
	}
	
	public boolean isForceMPEGTSOut() {
		return forceMPEGTSOut;
	}

	public void setForceMPEGTSOut(boolean forceMPEGTSOut) {
		this.forceMPEGTSOut = forceMPEGTSOut;
	}
	
	/**
	 * Loaded from the RTP properties in getAppInstance and only returned here.
	 */
	private boolean blockUDPOut = false;
	public boolean isBlockUDPOut() {
		return blockUDPOut;
	}

	public void setBlockUDPOut(boolean blockUDPOut) {
		this.blockUDPOut = blockUDPOut;
	}

}
