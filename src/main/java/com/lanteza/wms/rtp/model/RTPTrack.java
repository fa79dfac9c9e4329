/*
 * Represents one media track of an RTP/RTSP stream and holds everything needed to receive or send
 * it: SDP-style attributes in a string map, the codec configuration with its H.264 SPS/PPS, frame
 * and display sizes, local and remote port or channel numbers, and the two RTPPort sockets. A
 * typical session calls announce to pick a depacketizer name, then setup to parse the client
 * transport and create the depacketizer or reserve ports. After that, bind (directly or through
 * record/play) opens the sockets, and shutdown unbinds them and releases the ports. Incoming RTP
 * and RTCP reach the two inner handlers, which pass each packet to the depacketizer under the
 * owning stream's lock. Outgoing packets go through the two send methods, either framed on the
 * RTSP connection when interleaved or over UDP. Most accessors lock the RTPStream's lock, so
 * setStream must run before them or they fail on a null stream.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;
import com.lanteza.wms.rtsp.RTSPCore;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.util.RTPUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPTrack
{
	/**
	 * Keys used in the trackInfo map filled from the track's announce or describe data.
	 */
	public final static String STREAMINFO_SAMPLETYPE = "sample-type";
	public final static String STREAMINFO_TIMESCALE = "timescale";
	public final static String STREAMINFO_CHANNELCOUNT = "channel-count";
	
	// SPS and PPS
	public final static String STREAMINFO_PARAMETERSETS = "sprop-parameter-sets";
	public final static String STREAMINFO_CLIPRECT = "cliprect";
	public final static String STREAMINFO_CONFIG = "config";
	public final static String STREAMINFO_CONFIGURATION = "configuration";
	public final static String STREAMINFO_PROFILELEVELID = "profile-level-id";
	public final static String STREAMINFO_SESSIONCONNECTIONDATA = "connectiondata";

	public final static String STREAMINFO_AUXILIARYDATASIZELENGTH = "auxiliarydatasizelength";
	public final static String STREAMINFO_CONSTANTSIZE = "constantsize";
	public final static String STREAMINFO_CONSTANTDURATION = "constantduration";
	public final static String STREAMINFO_MAXDISPLACEMENT = "maxdisplacement";
	public final static String STREAMINFO_DEINTERLEAVEBUFFERSIZE = "de-interleavebuffersize";
	public final static String STREAMINFO_SIZELENGTH = "sizelength";
	public final static String STREAMINFO_INDEXLENGTH = "indexlength";
	public final static String STREAMINFO_INDEXDELTALENGTH = "indexdeltalength";
	public final static String STREAMINFO_CTSDELTALENGTH = "ctsdeltalength";
	public final static String STREAMINFO_DTSDELTALENGTH = "dtsdeltalength";
	public final static String STREAMINFO_RANDOMACCESSINDICATION = "randomaccessindication";
	public final static String STREAMINFO_STREAMSTATEINDICATION = "streamstateindication";


	/**
	 * Default for samplesPerFrame; nothing in this class changes it except setSamplesPerFrame.
	 */
	public final static int SAMPLES_PERFRAME = 1024;
	/**
	 * 14 is the static RTP payload type for MPEG audio; 96 and 97 fall in the dynamic payload-type
	 * range.
	 */
	public final static int RTPMAPTYPE_MP3 = 14;
	// dynamic
	public final static int RTPMAPTYPE_H264 = 96;
	public final static int RTPMAPTYPE_AAC = 97;

	/**
	 * Always replaced by the constructor argument, since the only constructor assigns trackId.
	 */
	private String trackId = Base64.substring("", 99 + 97);
	private RTPStream stream = null;
	/**
	 * Attribute name to value pairs for this track, read and written only under the stream lock.
	 */
	private Map<String, String> trackInfo = new HashMap<String, String>();
	private int trackType = 0; // 0 stream track, 8 audio, 9 video
	
	// this is video resolution, not DAR
	private int frameWidth = 0;
	private int frameHeight = 0;
	
	private int displayWidth = 0;
	private int displayHeight = 0;
	
	/**
	 * Both handlers keep a reference to this track and read its dePacketizer field, so packets
	 * arriving before setup creates a depacketizer are counted but not decoded.
	 */
	private HandleRTPMessage rtpMessageHandler = new HandleRTPMessage(this);
	private HandleRTCPMessage rtcpMessageHandler = new HandleRTCPMessage(this);
	private IRTPDePacketizer dePacketizer = null;
	/**
	 * Set by announce, or directly through setRTPDePacketizerName, and used by setup in publish
	 * mode to look up the depacketizer item.
	 */
	private String dePacketizerName = null;

	private int timescale = 0;
	private int channelCount = 1;
	private String sampleType = "";
	
	private String announceData = "";

	private boolean interleaved = false;
	private boolean interleaveAutoAllocated = false;
	
	/**
	 * Raw codec configuration; for H.264 this is the AVCC record that setCodecConfig splits into
	 * sps and pps.
	 */
	private byte codecConfig[] = null;
	
	// H.264
	private byte sps[] = null;
	private List<byte[]> pps = null;
	
	private int samplesPerFrame = SAMPLES_PERFRAME;
	
	/**
	 * setup sets this to true only for RTSP publishing over a multicast bind address that isn't
	 * interleaved.
	 */
	private boolean waitForFirstEnd = true;
	
	private String host = null;
	private String outHost = null;
	
	/**
	 * Starts from the SSRC generator singleton in the constructor; getTransportStr reports it in
	 * play mode.
	 */
	private long ssrc = 0;
	private int maxPacketSize = 1438;
	
	private IRTPPacketizer rtpPacketizer = null;
	private int rtpMapType = -1;
	private int mmapType = -1;
	private int bitrate = -1;
	
	/**
	 * Let only the first failed interleaved write after each bind be logged; bind sets both back
	 * to true.
	 */
	private boolean rtpSendErrorPending = true;
	private boolean rtcpSendErrorPending = true;
	
	private RTPPort rtpPort = null;
	private RTPPort rtcpPort = null;
	
	/**
	 * Remote RTP/RTCP ports for UDP, or channel numbers when interleaved; -1 until setup parses
	 * the transport.
	 */
	private int rtpOutPortNum = -1;
	private int rtcpOutPortNum = -1;
	
	/**
	 * Local receive ports: -1 means none allocated and 0 means reset by setup so that addPorts
	 * acquires a new pair. When acquired, RTCP is always RTP + 1.
	 */
	private int rtpInPortNum = -1;
	private int rtcpInPortNum = -1;
	
	/**
	 * Defaults that SDP connection data or a transport TTL parameter can override; bind passes
	 * them to the ports.
	 */
	private int rtpTTL = 63;
	private int rtcpTTL = 63;
	
	private int rtpAddressCount = 1;
	private int rtcpAddressCount = 1;
	
	/**
	 * Cleared by setup when the transport names only one port or channel, so no RTCP socket is
	 * bound and no RTCP number is advertised.
	 */
	private boolean rtcp = true;
	/**
	 * Copied onto the packetizer in bind; setup changes it only for MPEG-TS output that doesn't
	 * use an RTP destination.
	 */
	private boolean rtpWrapped = true;
	
	/**
	 * True when setup found a stream-level RTP destination whose multicast mode matches the
	 * client's. bind then opens no sockets and getTransportStr advertises the destination's
	 * addresses.
	 */
	private boolean usesRTPDestination = false;
	
	private String rtspSetupURL = null;

	/**
	 * Built lazily on first send and then kept, so later changes to the out port or host don't
	 * affect them.
	 */
	private InetSocketAddress rtpOutAddress = null;
	private InetSocketAddress rtcpOutAddress = null;
	
	/**
	 * The SSRC is drawn here, once per track; setSSRC is the only way to replace it.
	 */
	public RTPTrack(String trackId)
	{
		this.trackId = trackId;
		this.ssrc = RTPSSRCGeneratorSingleton.getInstance().getNextSSRC();
	}

	public String getTrackId()
	{
		return trackId;
	}

	public void setTrackId(String trackId)
	{
		this.trackId = trackId;
	}

	public RTPStream getStream()
	{
		return stream;
	}

	public void setStream(RTPStream stream)
	{
		this.stream = stream;
	}

	/**
	 * A null track-level value falls back to the stream's value, so the stream must be set before
	 * these calls.
	 */
	public String getOutHost()
	{
		return outHost == null?stream.getOutHost():outHost;
	}

	public void setOutHost(String outHost)
	{
		this.outHost = outHost;
	}

	public String getHost()
	{
		return host == null?stream.getHost():host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	/**
	 * Track types are 0 for a whole-stream track, 8 for audio and 9 for video, compared under the
	 * stream lock.
	 */
	public boolean isStreamTrack()
	{
		synchronized(stream.getStreamLock())
		{
			return (trackType == 0);
		}
	}

	public boolean isAudio()
	{
		synchronized(stream.getStreamLock())
		{
			return (trackType == 8);
		}
	}

	public boolean isVideo()
	{
		synchronized(stream.getStreamLock())
		{
			return (trackType == 9);
		}
	}

	public int getTrackType()
	{
		synchronized(stream.getStreamLock())
		{
			return trackType;
		}
	}

	public void setTrackType(int trackType)
	{
		synchronized(stream.getStreamLock())
		{
			this.trackType = trackType;
		}
	}

	/**
	 * Returns a copy made under the lock, so callers can iterate it while other threads change
	 * trackInfo.
	 */
	public List<String> getTrackInfoKeys()
	{
		List<String> keyList = new ArrayList<String>();
		synchronized(stream.getStreamLock())
		{
			keyList.addAll(trackInfo.keySet());
		}
		
		return keyList;
	}

	public void addTrackInfo(String trackInfoName, String trackInfoValue)
	{
		synchronized(stream.getStreamLock())
		{
			trackInfo.put(trackInfoName, trackInfoValue);			
		}
	}

	public String getTrackInfo(String trackInfoName)
	{
		String info = null;
		synchronized(stream.getStreamLock())
		{
			info = trackInfo.get(trackInfoName);					
		}
		return info;
	}

	/**
	 * Reads the codec id from the publishing media stream, giving -1 when the RTP stream has no
	 * media stream yet.
	 */
	public int getVideoCodecId()
	{
		int codecId = -1;
		IMediaStream MediaStream = stream.getStream();
		if (MediaStream != null)
			codecId = MediaStream.getPublishVideoCodecId();

		return codecId;
	}

	public int getAudioCodecId()
	{
		int codecId = -1;
		IMediaStream MediaStream = stream.getStream();
		if (MediaStream != null)
			codecId = MediaStream.getPublishAudioCodecId();

		return codecId;
	}

	/**
	 * Parses the stored codec config with the video codec id and copies all four sizes at once.
	 * Nothing changes for non-video tracks, for a null config, or when the parser returns null. It
	 * is called from getters that already hold the stream lock; Java monitors are reentrant, so
	 * the nested locks don't block.
	 */
	private final void updateCodecDimensions()
	{
		if (isVideo())
		{
			byte[] videoCodecConfig = codecConfig;
			if (videoCodecConfig != null)
			{
				ICodecConfigInfoVideo codecConfigInfo = CodecConfigInfoUtils.parseCodecConfigInfoVideo(getVideoCodecId(), videoCodecConfig);
				if (codecConfigInfo != null)
				{
					synchronized(stream.getStreamLock())
					{
						frameWidth = codecConfigInfo.getFrameWidth();
						frameHeight = codecConfigInfo.getFrameHeight();
						displayWidth = codecConfigInfo.getDisplayWidth();
						displayHeight = codecConfigInfo.getDisplayHeight();
					}
				}
				
			}
		}
	}
	
	/**
	 * The config is parsed lazily, again on each call while the width is still 0 or less. If
	 * parsing leaves the display width at 0, the frame width is returned; for example, frame 1280
	 * with display 0 gives 1280.
	 */
	public int getDisplayWidth()
	{
		synchronized(stream.getStreamLock())
		{
			if (displayWidth <= 0)
			{
				updateCodecDimensions();
			}
			return displayWidth > 0?displayWidth:frameWidth;
		}
	}

	/**
	 * Like the display getters, this re-parses the config each call until a positive frame width
	 * is known.
	 */
	public int getFrameWidth()
	{
		synchronized(stream.getStreamLock())
		{
			if (frameWidth <= 0)
			{
				updateCodecDimensions();
			}
			return frameWidth;
		}
	}

	public void setFrameWidth(int frameWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameWidth = frameWidth;
		}
	}

	public void setDisplayWidth(int displayWidth)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayWidth = displayWidth;
		}
	}

	/**
	 * Falls back to the frame height when no positive display height was parsed or set.
	 */
	public int getDisplayHeight()
	{
		synchronized(stream.getStreamLock())
		{
			if (displayHeight <= 0)
			{
				updateCodecDimensions();
			}
			return displayHeight > 0?displayHeight:frameHeight;
		}
	}

	public int getFrameHeight()
	{
		synchronized(stream.getStreamLock())
		{
			if (frameHeight <= 0)
			{
				updateCodecDimensions();
			}
			return frameHeight;
		}
	}

	public void setDisplayHeight(int displayHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.displayHeight = displayHeight;
		}
	}

	public void setFrameHeight(int frameHeight)
	{
		synchronized(stream.getStreamLock())
		{
			this.frameHeight = frameHeight;
		}
	}

	/**
	 * True when any config is stored, whether it came from setCodecConfig or
	 * extractCodecConfigFromTrackInfo.
	 */
	public boolean isCodecConfig()
	{
		synchronized(stream.getStreamLock())
		{
			return codecConfig != null;
		}
	}

	/**
	 * Hands out the stored array itself, read under the lock; callers see later replacements only
	 * by calling again.
	 */
	public byte[] getSPS()
	{
		byte[] arrSPS = null;
		synchronized(stream.getStreamLock())
		{
			arrSPS = sps;
		}
		return arrSPS;
	}

	public List<byte[]> getPPS()
	{
		List<byte[]> listPPS = null;
		synchronized(stream.getStreamLock())
		{
			listPPS = pps;
		}
		return listPPS;
	}

	public byte[] getCodecConfig()
	{
		byte[] arrCodecConfig = null;
		synchronized(stream.getStreamLock())
		{
			arrCodecConfig = codecConfig;
		}
		return arrCodecConfig;
	}

	/**
	 * The new config is split as an AVCC record. When H264Utils can't split it, as for a non-H.264
	 * config, sps and pps stay null and the config is still stored. Passing null clears all three.
	 */
	public void setCodecConfig(byte[] codecConfig)
	{
		synchronized(stream.getStreamLock())
		{
			this.codecConfig = codecConfig;
			// we always want to start with null these so they don't get stale
			this.pps = null;
			this.sps = null;
			if (this.codecConfig != null)
			{
				H264CodecConfigParts h264CodecConfig = H264Utils.breakApartAVCC(this.codecConfig, 0, this.codecConfig.length);
				if (h264CodecConfig != null)
				{
					this.pps = h264CodecConfig.ppss;
					this.sps = h264CodecConfig.sps;
				}
			}
		}
	}

	/**
	 * Reads a hex-string attribute from trackInfo and decodes it; returns null when that attribute
	 * is absent.
	 */
	public byte[] getConfigBytes()
	{
		byte codecConfigBytes[] = null;

		String strCodecConfig = getTrackInfo(Base64.substring("", 17 * 29));
		if (strCodecConfig != null)
		{
			codecConfigBytes = BufferUtils.decodeHexString(strCodecConfig);
		}
		
		return codecConfigBytes;
	}

	/**
	 * Returns null in three cases: the stream is set to ignore profile-level-id, the attribute is
	 * missing, or hex decoding throws. Otherwise it returns the decoded bytes, which
	 * extractCodecConfigFromTrackInfo passes to RTPUtils.formatH264CodecConfig.
	 */
	public byte[] getProfileLevelIdBytes()
	{
		byte profileLevelIdBytes[] = null;

		RTPStream rtpStream = getStream();
		String strProfileLevelId = getTrackInfo(FileChunk.regionMatches(43 - -58, "")); 
		if (rtpStream != null ? rtpStream.isRTPIgnoreProfileLevelId() : false)
		{
		}
		else if (strProfileLevelId != null)
		{
			try
			{
				strProfileLevelId = strProfileLevelId.replace("", "");
				strProfileLevelId = strProfileLevelId.replace("", "");
				profileLevelIdBytes = BufferUtils.decodeHexString(strProfileLevelId);
			}
			catch(Exception e)
			{
				profileLevelIdBytes = null;
			}
		}
		
		return profileLevelIdBytes;
	}

	/**
	 * Rebuilds codec config, SPS/PPS, host, TTL and address count from trackInfo, so it must run
	 * after the attributes are added. The fields are assigned directly rather than through
	 * setCodecConfig, without taking the stream lock. For video, sps and pps come from the parsed
	 * segments and are overwritten even when none were found.
	 */
	public void extractCodecConfigFromTrackInfo()
	{
		byte[] newConfig = null;

		byte[] SPSRawBytes = null;
		List<byte[]> PPSRawBytesList = null;
		
		if (isVideo())
		{
			if (newConfig == null)
			{
				// set videoConfig with extracted SPS and PPS
				String strSPropParameterSets = getTrackInfo(Base64.substring("", 11 * 27));
				
				if (strSPropParameterSets != null)
				{
					// Each non-blank segment is Base64-decoded to one NAL unit.
					String segments[] = strSPropParameterSets.split(FileChunk.regionMatches(42 - -36,""));
					int segmentCount = segments.length;
		
					int ppsCount = 0;
					for(int i=0; i<segmentCount; i++)
					{
						String segment = segments[i];
						if (segment.trim().length() > 0)
						{
							// SPS and PPS
							byte[] segmentRawBytes = Base64.decode(segment.trim());
							if (segmentRawBytes != null)
							{
								// The low five bits of the first byte give the H.264 NAL unit
								// type. For example, 0x67 & 0x1f = 7 is an SPS, and a later SPS
								// replaces an earlier one. 0x68 & 0x1f = 8 is a PPS, and every PPS
								// is kept in order.
								int nal_unit_type = (segmentRawBytes[0] & 0x1f);
								if (nal_unit_type == 7)
								{
									SPSRawBytes = segmentRawBytes;
								}
								else if (nal_unit_type == 8)
								{
									if (PPSRawBytesList == null)
										PPSRawBytesList = new ArrayList<byte[]>();
									PPSRawBytesList.add(segmentRawBytes);
									ppsCount++;
								}
							}
						}
					}
		
					// A config is built only with an SPS and at least one PPS. If formatting
					// throws, the failure is logged and the previous codecConfig is kept.
					if (SPSRawBytes != null && ppsCount > 0)
					{
						try
						{
							newConfig = RTPUtils.formatH264CodecConfig(SPSRawBytes, PPSRawBytesList, getProfileLevelIdBytes());
						}
						catch (Exception e)
						{
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.substring("",14 + 14)+e.toString());
						}
					}
					else
					{
						// Each missing parameter set gets its own warning; the size-0 branch can't
						// be reached, since the list is created only when a PPS is added.
						if (SPSRawBytes == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.substring("",3 * 21));
		
						if (PPSRawBytesList == null)
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(FileChunk.regionMatches(761 / 173,""));
						else
						{
							if (PPSRawBytesList.size() == 0)
								WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.substring("",-51 - 1));
						}
		
					}
				}
			}
		}
		else if (isAudio())
		{
			// Audio config can come from a Base64 attribute, taken only when another attribute
			// matches a value (ignoring case), or from a hex attribute. When both exist the hex
			// value is read second and wins.
			String configAudio = getTrackInfo(FileChunk.regionMatches(-21 - 30,""));
			if (configAudio != null && configAudio.equalsIgnoreCase(Base64.substring("",19 * 11)))
			{
				String encodedBytes = getTrackInfo(Base64.substring("",1240 / 224));
				if (encodedBytes != null)
				{
					newConfig = Base64.decode(encodedBytes);
				}
			}
			
			String configHexStr = getTrackInfo(FileChunk.regionMatches(1041 / 235,""));
			if (configHexStr != null)
			{
				newConfig = BufferUtils.decodeHexString(configHexStr);
			}
		}
		
		// A null result leaves any earlier codec config in place.
		if (newConfig != null)
			codecConfig = newConfig;
		
		if (isVideo())
		{
			sps = SPSRawBytes;
			pps = PPSRawBytesList;
		}

		// A track-level connection attribute takes precedence; otherwise the stream-level value is
		// used.
		String sessionConnectionData = getTrackInfo(Base64.substring("",477 / 93));

		if (sessionConnectionData == null)
			sessionConnectionData = getStream().getStreamInfo(Base64.substring("",-51 - -22));

		if (sessionConnectionData != null)
		{
			// split session connection data into components - network type/address type/IP address
			String strSessionConnectionData[] = sessionConnectionData.split(Base64.substring("",33 * 63));
			// Fewer than three parts leaves host, TTL and address count unchanged.
			if (strSessionConnectionData.length >= 3)
			{
				// grab IP address component
				String call_address = strSessionConnectionData[2];
				String ttl = null;
				// The address part may carry TTL and address count after the address. For parts
				// address, 127 and 3, host becomes the address, both TTLs become 127 and both
				// address counts become 3. Non-numeric or negative values are ignored.
				if (call_address.indexOf("") >= 0)
				{
					String strAddr[] = call_address.split("");
					if (strAddr.length > 0)
						host = strAddr[0];
					
					if (strAddr.length > 1)
					{
						int ttlInt = -1;
						try
						{
							ttlInt = Integer.parseInt(strAddr[1]);
						}
						catch(Exception e){}
						if (ttlInt >= 0)
						{
							rtpTTL = ttlInt;
							rtcpTTL = ttlInt;
						}
					}
					if (strAddr.length > 2)
					{
						int addrCount = -1;
						try
						{
							addrCount = Integer.parseInt(strAddr[2]);
						}
						catch(Exception e){}
						if (addrCount >= 0)
						{
							rtpAddressCount = addrCount;
							rtcpAddressCount = addrCount;
						}
					}				
				}
				else
					host = call_address;
			}
		}
	}

	/**
	 * Unlike most accessors, the out-port numbers are guarded by this track's own monitor, not the
	 * stream lock.
	 */
	synchronized public int getRTPOutPortNum()
	{
		return rtpOutPortNum;
	}

	synchronized public void setRTPOutPortNum(int rtpOutPortNum)
	{
		this.rtpOutPortNum = rtpOutPortNum;		
	}

	synchronized public int getRTCPOutPortNum()
	{
		return rtcpOutPortNum;
	}

	synchronized public void setRTCPOutPortNum(int rtcpOutPortNum)
	{
		this.rtcpOutPortNum = rtcpOutPortNum;
	}

	public IVHost getVHost()
	{
		return stream.getVHost();
	}

	/**
	 * Returns null when the stream has no virtual host; bind, unbind and addPorts call methods on
	 * the result without checking.
	 */
	public RTPContext getRTPContext()
	{
		IVHost vhost = stream.getVHost();
		return vhost != null ? vhost.getRTPContext() : null;
	}

	/**
	 * Opens the RTP and, when enabled, RTCP sockets with the track's handlers, TTL and address
	 * count. No sockets are opened when an RTP destination or interleaving carries the data.
	 * Existing RTPPort objects are reused, so calling this again rebinds them instead of creating
	 * new ones.
	 */
	public void bind()
	{
		IRTPPacketizer packetizer = getRTPPacketizer();
		if (packetizer != null)
			packetizer.setRTPWrapped(this.rtpWrapped);

		if (!usesRTPDestination && !interleaved)
		{
			String bindAddress = getBindAddress();
			
			String destAddress = getOutHost(); 
			if (destAddress == null)
				destAddress = getRTPStream().getOutHost();
			
			boolean destIsMulticast = false;
			
			// When publishing, the local bind address decides multicast; when playing, the
			// destination address does.
			if (getRTPStream().isModePublish())
				destIsMulticast = NetworkUtils.isAddressMulticast(bindAddress);
			else
				destIsMulticast = NetworkUtils.isAddressMulticast(destAddress);
			
			// if this is multicast then don't allocate a port
			if (!destIsMulticast && rtpInPortNum < 0)
			{
				rtpInPortNum = getRTPContext().acquireUDPPortPair();
				rtcpInPortNum = rtpInPortNum+1;
			}
			
			// Mode 1 is publish and 2 is any other mode, passed to RTPPort.bind.
			int mode = getRTPStream().isModePublish()?1:2;
			
			if (rtpPort == null)
			{
				rtpPort = new RTPPort(bindAddress, rtpInPortNum, destAddress, rtpOutPortNum, destIsMulticast);
				rtpPort.setTrack(this);
			}
			if (rtpPort != null)
			{
				rtpPort.setHandler(rtpMessageHandler);
				rtpPort.setTTL(rtpTTL);
				rtpPort.setAddressCount(rtpAddressCount);
				rtpPort.bind(mode);
			}
			
			if (isRTCP())
			{
				if (rtcpPort == null)
				{
					rtcpPort = new RTPPort(bindAddress, rtcpInPortNum, destAddress, rtcpOutPortNum, destIsMulticast);
					rtcpPort.setTrack(this);					
				}
				if (rtcpPort != null)
				{
					rtcpPort.setHandler(rtcpMessageHandler);
					rtcpPort.setTTL(rtcpTTL);
					rtcpPort.setAddressCount(rtcpAddressCount);
					rtcpPort.bind(mode);
				}
			}
		}
		
		// Re-arms the one-time send-error logging for the new binding.
		rtpSendErrorPending = true;
		rtcpSendErrorPending = true;
	}

	/**
	 * Closes both sockets and releases the local ports, then marks them unallocated with -1. An
	 * even RTP port with RTCP = RTP + 1 is released once as a pair, for example 6970/6971. Any
	 * other combination, such as 6971/6980, releases each number separately. Ports of 0 or less
	 * are treated as never allocated.
	 */
	public void unbind()
	{
		if (rtpPort != null)
			rtpPort.shutdown();
		rtpPort = null;
		if (rtcpPort != null)
			rtcpPort.shutdown();
		rtcpPort = null;
		if (rtpInPortNum > 0)
		{
			RTPContext rtpctx = getRTPContext();
			
			// release port(s)
			if (rtpInPortNum % 2 == 0 && rtpInPortNum+1 == rtcpInPortNum)
			{
				rtpctx.releaseUDPPortPair(rtpInPortNum);
			}
			else
			{
				rtpctx.releaseUDPPortPair(rtpInPortNum);
				rtpctx.releaseUDPPortPair(rtcpInPortNum);
			}
		}
		rtpInPortNum = -1;
		rtcpInPortNum = -1;
	}

	/**
	 * The status argument isn't used; ports are released before the depacketizer is shut down and
	 * dropped.
	 */
	public void shutdown(RTPRequestStatus status)
	{
		unbind();

		if (dePacketizer != null)
		{
			dePacketizer.shutdown(this);
		}
		dePacketizer = null;
	}

	/**
	 * For unicast RTSP the sockets bind to the RTSP connection's local IP. For multicast, or for
	 * non-RTSP streams, they bind to the track host, which falls back to the stream host.
	 */
	private final String getBindAddress()
	{
		String host = null;
		
		boolean isMulticast = false;
		String primaryHost = this.getHost(); // setup/session/per track but will fall back to stream if null
		if (primaryHost != null && primaryHost.length() > 0)
			isMulticast = NetworkUtils.isAddressMulticast(primaryHost);	
		
		if (!isMulticast && stream.isRTSP())
		{
			host = stream.getRTSPBindIpAddress(); 
		}
		else
		{
			host = getHost();
		}
		return host;
	}

	/**
	 * Acquires a pair only when both numbers are 0 or less, so a port set by hand or from the SDP
	 * is kept.
	 */
	public void addPorts()
	{
		if (rtpInPortNum <= 0 && rtcpInPortNum <= 0)
		{
			rtpInPortNum = getRTPContext().acquireUDPPortPair();
			rtcpInPortNum = rtpInPortNum+1;
		}
	}

	public void setRTPInPortNum(int rtpInPortNum)
	{
		this.rtpInPortNum = rtpInPortNum;		
	}

	public void setRTCPInPortNum(int rtcpInPortNum)
	{
		this.rtcpInPortNum = rtcpInPortNum;		
	}

	public int getRTPInPortNum()
	{
		return rtpInPortNum;
	}

	public int getRTCPInPortNum()
	{
		return rtcpInPortNum;
	}

	public RTPPort getRTPPort()
	{
		return rtpPort;
	}

	public RTPPort getRTCPPort()
	{
		return rtcpPort;
	}

	// for interleaved
	public void attachToWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		// The handlers are registered under the channel numbers parsed or auto-allocated in setup,
		// so interleaved data on those channels reaches this track. Non-interleaved tracks
		// register nothing.
		if (interleaved)
		{
			rtmpSessionInfo.addRTPInterleaveHandler(rtpOutPortNum, rtpMessageHandler);
			rtmpSessionInfo.addRTPInterleaveHandler(rtcpOutPortNum, rtcpMessageHandler);
		}
	}

	// for interleaved
	public void detachFromWMSSession(RtmpSessionInfo rtmpSessionInfo)
	{
		// Clears every interleave handler of the session, not only this track's, and does so even
		// for UDP tracks.
		rtmpSessionInfo.clearRTPInterleaveHandler();
	}

	/**
	 * Callers that already bound the track pass true to skip a second bind.
	 */
	public void record(RTPRequestStatus status, boolean bindFinished)
	{
		if (!bindFinished)
			bind();
	}

	public void play(RTPRequestStatus status, boolean bindFinished)
	{
		if (!bindFinished)
			bind();
	}

	public void pause(RTPRequestStatus status)
	{
		
	}

	public int getTimescale()
	{
		synchronized(stream.getStreamLock())
		{
			return timescale;
		}
	}

	public void setTimescale(int timescale)
	{
		synchronized(stream.getStreamLock())
		{
			this.timescale = timescale;
		}
	}

	public int getChannelCount()
	{
		synchronized(stream.getStreamLock())
		{
			return channelCount;
		}
	}

	public void setChannelCount(int channelCount)
	{
		synchronized(stream.getStreamLock())
		{
			this.channelCount = channelCount;
		}
	}

	public String getSampleType()
	{
		String sampleType = null;
		synchronized(stream.getStreamLock())
		{
			sampleType = this.sampleType;
		}
		return sampleType;
	}

	public void setSampleType(String sampleType)
	{
		synchronized(stream.getStreamLock())
		{
			this.sampleType = sampleType;
		}
	}

	public RTPStream getRTPStream()
	{
		return stream;
	}
	
	/**
	 * Drops the port references without shutting them down or releasing their numbers, unlike
	 * unbind.
	 */
	public void clearPorts()
	{
		synchronized(stream.getStreamLock())
		{
			rtpPort = null;
			rtcpPort = null;
		}		
	}

	/**
	 * Applies a client transport header to this track, then prepares receiving (publish) or
	 * sending (play) under the stream lock. The header is first reduced to the stream's best match
	 * and split into parameters; the first parameter is kept as the transport spec. Parameter
	 * parse errors leave the earlier values in place. Errors in the locked part are swallowed
	 * without logging, while errors before it are logged.
	 */
	public void setup(RTPRequestStatus status, final String transport)
	{
		try
		{
			String transportSpec = null;
			boolean multicast = false;
			
			if (transport != null)
			{
				String transportStr = getRTPStream().transportFindBestMatch(transport);
	
				String streams[] = transportStr.split(Base64.substring("", 27 * 35));
				for (int i = 0; i < streams.length; i++)
				{
					String transportParam = streams[i].trim();
					if (transportParam.length() >= 1)
					{
						if (i == 0)
							transportSpec = transportParam;
	
						// Each parameter is recognised by its prefix; the cast/multicast flag is
						// later compared with the stream's RTP destination.
						if (transportParam.startsWith(Base64.substring("", 63 * 23)))
						{
							multicast = true;
						}
						else if (transportParam.startsWith(FileChunk.regionMatches(54 - -56, "")))
						{
							multicast = false;
						}
						else if (transportParam.startsWith(FileChunk.regionMatches(35 * 17,"")))
						{
							// The TTL suffix is cut off before the port range is parsed.
							int ttlCutPoint = transportParam.indexOf("");
							if (ttlCutPoint >= 0)
							{
								transportParam = transportParam.substring(0, ttlCutPoint);
							}
	
							int udpCutPoint = transportParam.indexOf("");
							if (udpCutPoint < 0)
								udpCutPoint = transportParam.indexOf("");
							if (udpCutPoint >= 0)
							{
								String portStr = transportParam.substring(udpCutPoint + 1);
								String ports[] = portStr.split(FileChunk.regionMatches(-28 - 45, ""));
								// Two numbers set both out ports, for example 5000 and 5001. A
								// single number sets only the RTP port and turns RTCP off.
								if (ports.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(ports[0]);
										rtcpOutPortNum = Integer.parseInt(ports[1]);
									}
									catch (Exception e)
									{
									}
								}
								else if (ports.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(ports[0]);
										setRTCP(false);
									}
									catch (Exception e)
									{
									}							
								}
							}
						}
						else if (transportParam.startsWith(Base64.substring("", 13 + 55)))
						{
							int ttlCutPoint = transportParam.indexOf("");
							if (ttlCutPoint >= 0)
							{
								String strTTL = transportParam.substring(ttlCutPoint+1);
								int ttlInt = -1;
								try
								{
									ttlInt = Integer.parseInt(strTTL);
								}
								catch(Exception e){}
								// Only a positive TTL is applied, to both RTP and RTCP.
								if (ttlInt > 0)
								{
									rtpTTL = ttlInt;
									rtcpTTL = ttlInt;
								}
							}
						}
						else if (transportParam.startsWith(FileChunk.regionMatches(63 * 23, "")))
						{
							// Channel numbers follow the same rule as ports: "0" and "1" give RTP
							// channel 0 and RTCP channel 1, while "2" alone gives channel 2 with
							// RTCP off.
							interleaved = true;
							int cutPoint = transportParam.indexOf("");
							if (cutPoint < 0)
								cutPoint = transportParam.indexOf("");
							if (cutPoint >= 0)
							{
								String channelStr = transportParam.substring(cutPoint + 1);
								String channels[] = channelStr.split(FileChunk.regionMatches(59 - -18, ""));
								if (channels.length >= 2)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(channels[0]);
										rtcpOutPortNum = Integer.parseInt(channels[1]);
									}
									catch (Exception e)
									{
									}
								}
								else if (channels.length >= 1)
								{
									try
									{
										rtpOutPortNum = Integer.parseInt(channels[0]);
										setRTCP(false);
									}
									catch (Exception e)
									{
									}							
								}
	
								
							}
						}
					}
				}
			}
			
			RTPContext rtpContext = getRTPStream().getRTPContext();
			try
			{
				synchronized(stream.getStreamLock())
				{
					// Publish: the depacketizer item is found by the name chosen in announce. If
					// none matches, a warning naming the sample type is logged and no depacketizer
					// is created, so incoming packets are only counted.
					if (getRTPStream().isModePublish())
					{
						RTPDePacketizerItem depi = rtpContext.getDePacketizerList().getDePacketizerItem(this.dePacketizerName);
						IApplicationInstance appInstance = getRTPStream().getAppInstance();
						if (getRTPStream().isRTSP() || getRTPStream().isRTSPPull())
						{
							boolean multicastHost = false;
							String bindHost = getBindAddress();
							if (bindHost != null)
								multicastHost = NetworkUtils.isAddressMulticast(bindHost);
							// Waiting for the first end is enabled only for a multicast bind
							// address without interleaving.
							this.setWaitForFirstEnd(!this.isInterleaved() && multicastHost);
						}
						
						if (depi != null)
							dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, depi, appInstance);
						else
							WMSLoggerFactory.getLogger(RTPTrack.class).warn(Base64.substring("",52 + 63)+getSampleType()+"");
						if (dePacketizer != null)
							dePacketizer.startup(this);
					}
					else if (transportSpec != null)
					{
						RTPStream rtpStream = getRTPStream();
						
						// use the stream packetizer if the destination is set and the multicast mode matches up
						RTPDestination rtpDestination = rtpStream.getRTPDestination();
						// A matching multicast mode makes the track send through the stream's RTP
						// destination. A mismatch removes the destination from the whole stream,
						// so the other tracks of this stream also use client settings from then
						// on.
						if (rtpDestination != null)
						{
							if (multicast == rtpDestination.isMulticast())
							{
								this.usesRTPDestination = true;
								if (rtpDestination.isMulticast())
								{
									// These calls expect both ports to exist already; if either is
									// null, the exception is swallowed silently by the inner
									// catch.
									getRTPPort().setTTL(rtpDestination.getTTL());
									getRTCPPort().setTTL(rtpDestination.getTTL());								
								}
							}
							else
							{
								// remove the destination so we can use client settings
								rtpStream.setRTPDestination(null);
							}
						}
						
						if (!usesRTPDestination)
						{
							// if this is MPEG-TS over RTSP then we need to set the RTP wrapping based on what the client requests
							if (rtpStream.isMPEGTSOut())
							{
								if (transportSpec.startsWith(Base64.substring("",11 * 41)))
								{
									rtpWrapped = false;
								}
								else if (transportSpec.startsWith(FileChunk.regionMatches(729 / 137,"")))
								{
									rtpWrapped = true;
								}	
							}
						
							// auto-allocate interleaved channels
							if (transportSpec.endsWith(Base64.substring("", 17 * 45)) && !interleaved)
							{
								int allocatedInterleavePort = getRTPStream().getAutoAllocateInterleavePorts();
								interleaved = true;
								interleaveAutoAllocated = true;
								rtpOutPortNum = allocatedInterleavePort;
								rtcpOutPortNum = allocatedInterleavePort + 1;
							}
						}
					}
					
					// For unicast RTSP not forced to use SDP ports, the local ports are zeroed so
					// addPorts takes a fresh pair. Otherwise addPorts keeps any positive numbers
					// already present.
					if (!usesRTPDestination && !interleaved)
					{
						boolean destIsMulticast = false;
					
						String primaryHost = this.getHost(); // setup/session/per track but will fall back to stream if null
						if (primaryHost != null && primaryHost.length() > 0)
							destIsMulticast = NetworkUtils.isAddressMulticast(primaryHost);
						
						if (!destIsMulticast && (stream.isRTSP() && !stream.isRTSPAlwaysUseSDPPorts()))
						{
							// reset the ports so that new ones get acquired
							rtpInPortNum = 0;
							rtcpInPortNum = 0;
						}
						addPorts();
					}
				}
			}
			catch(Exception e)
			{
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.regionMatches(-1 + 73,"")+e.toString());
			e.printStackTrace();
		}

	}

	public String getAnnounceData()
	{
		return announceData;
	}

	public void setAnnounceData(String announceData)
	{
		this.announceData = announceData;
	}

	public IRTPDePacketizer getRTPDePacketizer()
	{
		IRTPDePacketizer rtpDePacketizer = null;
		synchronized(stream.getStreamLock())
		{
			rtpDePacketizer = dePacketizer;
		}
		return rtpDePacketizer;
	}

	public String getRTPDePacketizerName()
	{
		String dePacketizerName = null;
		synchronized(stream.getStreamLock())
		{
			dePacketizerName = this.dePacketizerName; 
		}
		return dePacketizerName;
	}

	public void setRTPDePacketizerName(String dePacketizerName)
	{
		this.dePacketizerName = dePacketizerName;
	}

	/**
	 * Resolves the depacketizer name from the RTP context when none was set. If that still fails,
	 * the request status becomes RTSP 461 so that the announce is refused; exceptions are only
	 * logged.
	 */
	public void announce(RTPRequestStatus status)
	{
		try
		{
			if (this.dePacketizerName == null)
			{
				dePacketizerName = getRTPStream().getRTPContext().getDePacketizerName(this);
			}

			if (this.dePacketizerName == null)
			{
				RTSPStatics.setStatus(status, 461, FileChunk.regionMatches(462 / 79,""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.substring("",251 / 64)+e.toString());
		}
	}

	/**
	 * Builds the transport string returned to the client: the stream's best match, then
	 * track-specific addresses, then the SSRC. Client-requested interleaved channels add nothing
	 * beyond the best match.
	 */
	public String getTransportStr(final String transportStr)
	{
		RTPStream rtpStream = getRTPStream();

		String transportOut = rtpStream.transportFindBestMatch(transportStr);
		String ssrcStr = "";

		// The SSRC is added only in mode 1, as upper-case hex.
		if (rtpStream.getMode() == 1)
		{
			String ssrcHex = Long.toHexString(getSSRC());
			while (ssrcHex.length() < 8)
				ssrcHex = "" + ssrcHex;
			ssrcHex = ssrcHex.toUpperCase();
			ssrcStr = FileChunk.regionMatches(55 * 61,"") + (ssrcHex);
		}
		
		if (usesRTPDestination)
		{
			RTPDestination rtpDestination = rtpStream.getRTPDestination();
			if (rtpDestination != null)
			{	
				String destinationTransport = "";
				String destinationHost = null;
				int destinationPort = 0;
				
				// A whole-stream destination uses its own host and stream port, a video track the
				// video pair, and any other track the audio pair. The RTCP port is always the RTP
				// port + 1, for example 5000 and 5001, followed by the destination TTL.
				if (rtpDestination.isStream())
				{
					destinationHost = rtpDestination.getHost();
					destinationPort = rtpDestination.getStreamPort();
				}
				else if (this.isVideo())
				{
					destinationHost = rtpDestination.getVideoHost();
					destinationPort = rtpDestination.getVideoPort();
				}
				else 
				{
					destinationHost = rtpDestination.getAudioHost();
					destinationPort = rtpDestination.getAudioPort();
				}

				destinationTransport = Base64.substring("", 301 / 89) + destinationHost + FileChunk.regionMatches(47 * 39,"") + destinationPort + "" + (destinationPort + 1) + FileChunk.regionMatches(11 - 30,"") + rtpDestination.getTTL();
				
				transportOut += destinationTransport + ssrcStr;				
			}
		}
		else if (interleaveAutoAllocated)
		{
			String channelStr = Base64.substring("", 29 * 21) + rtpOutPortNum + (isRTCP() ? "" + rtcpOutPortNum : "");
			transportOut += channelStr + ssrcStr;		
		}
		else if (!interleaved)
		{
			// Plain UDP advertises this server's local ports, using the RTSP connection IP unless
			// it is null or equals one given value, in which case the track host is used. The RTCP
			// port is omitted when RTCP is off.
			String destAddr = getStream().getRTSPConnectionIpAddress();
			if (destAddr == null)
			{
				destAddr = getHost();
			}
			else if (destAddr.equals(FileChunk.regionMatches(87 + 111,"")))
				destAddr = getHost();
			
			String commRange = Base64.substring("", 14 - 57) + destAddr + Base64.substring("", 35 * 27) + getRTPInPortNum() + (isRTCP() ? "" + getRTCPInPortNum() : "");
			transportOut += commRange + ssrcStr;		
		}
		WMSLoggerFactory.getLogger(RTSPCore.class).debug(FileChunk.regionMatches(21 * 45,"") + transportOut);

		return transportOut;
	}

	public void setInterleaved(boolean interleaved)
	{
		synchronized(stream.getStreamLock())
		{
			this.interleaved = interleaved;
		}
	}
	
	public boolean isInterleaved()
	{
		synchronized(stream.getStreamLock())
		{
			return interleaved;
		}
	}

	public int getSamplesPerFrame()
	{
		return samplesPerFrame;
	}

	public void setSamplesPerFrame(int samplesPerFrame)
	{
		this.samplesPerFrame = samplesPerFrame;
	}

	public boolean isWaitForFirstEnd()
	{
		return waitForFirstEnd;
	}

	public void setWaitForFirstEnd(boolean waitForFirstEnd)
	{
		this.waitForFirstEnd = waitForFirstEnd;
	}

	/**
	 * Delegates to the stream, passing this track so the stream knows which track's packet count
	 * is reported.
	 */
	public void checkSendMetadata(long packetNumber)
	{
		stream.checkSendMetadata(packetNumber, this);
	}

	public long getSSRC()
	{
		return ssrc;
	}

	public void setSSRC(long ssrc)
	{
		this.ssrc = ssrc;
	}

	public int getMaxPacketSize()
	{
		return maxPacketSize;
	}

	public void setMaxPacketSize(int maxPacketSize)
	{
		this.maxPacketSize = maxPacketSize;
	}

	public IRTPPacketizer getRTPPacketizer()
	{
		return rtpPacketizer;
	}

	public void setRTPPacketizer(IRTPPacketizer rtpPacketizer)
	{
		this.rtpPacketizer = rtpPacketizer;
	}

	public int getRTPMapType()
	{
		return rtpMapType;
	}

	public void setRTPMapType(int rtpMapType)
	{
		this.rtpMapType = rtpMapType;
	}

	public int getMMapType()
	{
		return mmapType;
	}

	public void setMMapType(int mmapType)
	{
		this.mmapType = mmapType;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}

	/**
	 * Uses the stream's out host, not the track-level out host. It stays null, so nothing is sent,
	 * while the RTP out port is 0 or less; once built, it is cached.
	 */
	public InetSocketAddress getRTPOutAddress()
	{
		if (rtpOutAddress == null)
		{
			String destAddressStr = getRTPStream().getOutHost();
			
			int destPort = getRTPOutPortNum();
			if (destPort > 0)			
				rtpOutAddress = new InetSocketAddress(destAddressStr, destPort);
		}	
		return rtpOutAddress;
	}
	
	public InetSocketAddress getRTCPOutAddress()
	{
		if (rtcpOutAddress == null)
		{
			String destAddressStr = getRTPStream().getOutHost();
			
			int destPort = getRTCPOutPortNum();
			if (destPort > 0)			
				rtcpOutAddress = new InetSocketAddress(destAddressStr, destPort);
		}	
		return rtcpOutAddress;
	}
	
	/**
	 * Interleaved packets are framed for the RTSP connection as '$', the channel masked to 7 bits
	 * (130 becomes 2), a two-byte length, then the payload. Otherwise the packet goes over UDP,
	 * and only when an out address exists. The IO counters grow by length in every case, including
	 * failed or skipped sends.
	 */
	public void sendRTPMessage(OutputStream outputStream, byte[] buffer, int offset, int length)
	{
		if (interleaved)
		{
			try
			{
				byte header[] = new byte[4];
				header[0] = '$';
				header[1] = (byte) (rtpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(length, header, 2, 2);
				outputStream.write(header, 0, header.length);
				outputStream.write(buffer, offset, length);
			}
			catch (Exception e)
			{
				if (rtpSendErrorPending)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(FileChunk.regionMatches(54 - 12,"") + e.toString());
				rtpSendErrorPending = false;
			}
		}
		else
		{
			InetSocketAddress address = getRTPOutAddress();
			if (address != null)
				getRTPPort().sendResponse(buffer, offset, length, address);
		}

		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream  != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1);
	}

	/**
	 * Returns the bytes written, header included, only for a successful interleaved write: a
	 * 100-byte packet gives 104. UDP sends and failed writes return 0, while the counters still
	 * grow by length.
	 */
	public int sendRCTPMessage(OutputStream outputStream, byte[] buffer, int offset, int length)
	{
		int messageLength = 0;
		
		if (interleaved)
		{
			try
			{
				byte header[] = new byte[4];
				header[0] = '$';
				header[1] = (byte) (rtcpOutPortNum & 0x7F);
				BufferUtils.intToByteArray(length, header, 2, 2);
				outputStream.write(header, 0, header.length);
				outputStream.write(buffer, offset, length);
				messageLength += header.length + length;
			}
			catch (Exception e)
			{
				if (rtcpSendErrorPending)
					WMSLoggerFactory.getLogger(RTSPCore.class).error(FileChunk.regionMatches(561 / 175,"") + e.toString());
				rtcpSendErrorPending = false;
			}
		}
		else
		{
			InetSocketAddress address = getRTCPOutAddress();
			if (address != null)
				getRTCPPort().sendResponse(buffer, offset, length, address);
		}		

		stream.getSession().getIOPerformanceCounter().incrementMessagesOut(length, 1);
		IMediaStream mediaStream = stream.getStream();
		if (mediaStream  != null)
			mediaStream.getMediaIOPerformance().incrementMessagesOut(length, 1);

		return messageLength;
	}

	public IRTPMessageHandler getRTPMessageHandler()
	{
		return rtpMessageHandler;
	}

	public IRTPMessageHandler getRTCPMessageHandler()
	{
		return rtcpMessageHandler;
	}

	public boolean isRTCP()
	{
		return rtcp;
	}

	public void setRTCP(boolean rtcp)
	{
		this.rtcp = rtcp;
	}

	public boolean isRTPWrapped()
	{
		return this.rtpWrapped;
	}

	public void setRTPWrapped(boolean rtpWrapped)
	{
		this.rtpWrapped = rtpWrapped;
	}
	
	public void setPublishVideoCodecId(int videoCodecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
				mediaStream.setPublishVideoCodecId(videoCodecId);
		}
	}

	public void setPublishAudioCodecId(int audioCodecId)
	{
		RTPStream rtpStream = getRTPStream();
		if (rtpStream != null)
		{
			IMediaStream mediaStream = rtpStream.getStream();
			if (mediaStream != null)
				mediaStream.setPublishAudioCodecId(audioCodecId);
		}
	}

	public int getRTPTTL()
	{
		return rtpTTL;
	}

	public void setRTPTTL(int rtpTTL)
	{
		this.rtpTTL = rtpTTL;
	}

	public int getRTCPTTL()
	{
		return rtcpTTL;
	}

	public void setRTCPTTL(int rtcpTTL)
	{
		this.rtcpTTL = rtcpTTL;
	}

	public String getRTSPSetupURL()
	{
		return rtspSetupURL;
	}

	public void setRTSPSetupURL(String rtspSetupURL)
	{
		this.rtspSetupURL = rtspSetupURL;
	}

	/**
	 * Receives RTP for this track from a UDP port or an interleaved session. Each packet marks the
	 * stream active and goes to the depacketizer under the stream lock. The IO counters are
	 * updated outside the lock. The media stream is cast to MediaStream, so other IMediaStream
	 * implementations aren't supported here, and pending direct messages are flushed under the
	 * lock again.
	 */
	class HandleRTPMessage implements IRTPMessageHandler
	{
		private RTPTrack track = null;

		public HandleRTPMessage(RTPTrack track)
		{
			this.track = track;
		}

		public void handleMessage(SocketAddress inetAddr, byte[] buffer, int offset, int length)
		{
			RTPStream rtpStream = track.getRTPStream();
			IMediaStream mediaStream = null;
			Object streamLock = rtpStream.getStreamLock();
			synchronized(streamLock)
			{
				rtpStream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTPPacket(inetAddr, track, buffer, offset, length);
			}
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			mediaStream = rtpStream.getStream();
			if (mediaStream != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(length, 1);

				// send direct message if aggregation is enabled
				if (((MediaStream) mediaStream).isSendDirectMessages())
				{
					synchronized(streamLock)
					{
						((MediaStream) mediaStream).processSendDirectMessages();			
					}
				}
			}
		}
	}

	/**
	 * Same flow as HandleRTPMessage, but packets go to the depacketizer's RTCP entry point.
	 */
	class HandleRTCPMessage implements IRTPMessageHandler
	{
		RTPTrack track = null;

		public HandleRTCPMessage(RTPTrack track)
		{
			this.track = track;
		}

		public void handleMessage(SocketAddress inetAddr, byte[] buffer, int offset, int length)
		{
			RTPStream rtpStream = track.getRTPStream();
			IMediaStream mediaStream = null;
			Object streamLock = rtpStream.getStreamLock();
			synchronized(streamLock)
			{
				rtpStream.touch();
				if (dePacketizer != null)
					dePacketizer.handleRTCPPacket(inetAddr, track, buffer, offset, length);
			}
			rtpStream.getSession().getIOPerformanceCounter().incrementMessagesIn(length, 1);
			mediaStream = rtpStream.getStream();
			if (mediaStream  != null)
			{
				mediaStream.getMediaIOPerformance().incrementMessagesIn(length, 1);

				// send direct message if aggregation is enabled
				if (((MediaStream) mediaStream).isSendDirectMessages())
				{
					synchronized(streamLock)
					{
						((MediaStream) mediaStream).processSendDirectMessages();			
					}
				}
			}
		}
	}
}
