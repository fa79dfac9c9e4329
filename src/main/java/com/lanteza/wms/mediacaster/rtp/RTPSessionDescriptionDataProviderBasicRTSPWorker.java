/*
 * Acts as an RTSP client for a media caster: it connects to a source URL, sends requests, and
 * parses the server's responses. From the session description it gets back, it assembles SDP text
 * that the rest of the program reads through getSDPData. doConnect opens the connection, and
 * onOpen sends the first request. Each response is matched to its pending request by CSeq in
 * handleResponse, and handleResponseForRequest then chains the next request: one per track, then
 * updateSDPData. sessionStart, doIdle/sendPing and close run later on the same connection.
 * Incoming bytes pass through onMessage to either the framed interleaved decoder (transportMode 1)
 * or the plain text decoder. Shared state is guarded by the worker's own monitor.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.util.RTCPUtils;
import com.lanteza.wms.vhost.VHost;

import java.net.URI;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.WriteFuture;

public class RTPSessionDescriptionDataProviderBasicRTSPWorker
{
    /**
     * Cached credentials and challenge values from a 401 reply, kept so that later requests can
     * carry an authorization header without waiting for another challenge.
     */
    class AuthInfo
    {
        String method = null;
        String uri = null;
        String username = null;
        String password = null;
        String realm = null;
        String nonce = null;
        String opaque = null;
        String nonceCount = null;
        String clientNonce = null;
        String basicAuthValue = null;
        
        /**
         * Returns the stored basicAuthValue unchanged when it is set. Otherwise it recomputes the
         * hashed response with MD5DigestUtils.generateAuth for this method and target. Calling it
         * mutates uri, method and nonceCount, and it advances the outer authNonceCounter, so each
         * call produces a new nonce count.
         */
        public String getResponse(String method, String targetStr)
        {
        	String res = "";
        	
        	if (basicAuthValue != null)
        	{
        		res = basicAuthValue;
        	}
        	else
        	{
	            try
	            {
	            	// The URI is rebuilt with a null user-info part so that credentials embedded
	            	// in the target never appear in the hashed uri. useFullUri chooses between
	            	// that whole rebuilt URI and just its path. A malformed target leaves uri at
	            	// its previous value.
	            	URI u = new URI(targetStr);
		            URI u2 = new URI(u.getScheme(),null,u.getHost(),u.getPort(),u.getPath(),u.getQuery(),u.getFragment()); 
		            if (useFullUri)
		            	uri = u2.toString();
		            else
		            	uri = u.getPath();
	            }
	            catch (Exception e) {}
	
	            nonceCount = authNonceCounter+"";
	            while (nonceCount.length()<8)
	            	nonceCount = ""+nonceCount;
	            
	            // authNonceCounter belongs to the enclosing worker, so the 401 handler and every
	            // cached-auth request draw from one increasing sequence.
	            authNonceCounter++;
	            this.method=method;
	            // The hashed response covers the same uri that is written into the header value
	            // below, so the two always agree.
	            String response = MD5DigestUtils.generateAuth(method, uri, username,password, realm, nonce, opaque, nonceCount, clientNonce);
	            res = "";
	            res+=FileChunk.regionMatches(53 - -33, "")+username+"";
	            res+=FileChunk.regionMatches(-18 - 31, "")+realm+"";
	            res+=Base64.substring("", -25 - -13)+nonce+"";
	            res+=Base64.substring("", -49 - -20)+uri+"";
	            // The opaque value, nonce count and client nonce are only added when the server
	            // supplied an opaque value, which matches when the 401 handler generates a client
	            // nonce.
	            if (opaque != null)
	            {
	            	res+=FileChunk.regionMatches(57 * 21, "")+opaque+"";
	            	res+=FileChunk.regionMatches(66 - 43, "")+nonceCount;
	            	res+=FileChunk.regionMatches(51 + 74, "")+clientNonce+"";
	            }
	            res+=FileChunk.regionMatches(20 + 76, "")+response+"";
	            // The scheme prefix is prepended last, after all name/value pairs have been
	            // joined.
	            res=FileChunk.regionMatches(25 * 61, "")+res;
        	}
            
            return res;
        }        
    }

	/**
	 * Initial capacity of pendingBytes in decodeMessage. The buffer grows past this size when one
	 * read plus the unparsed bytes need more room.
	 */
	public static final int MSGBUFFER_SIZE = 2048;
	
	/**
	 * Eleven command names, lowercased into knownCommands by the constructor.
	 */
	public static final String RTSP_COMMANDS[] = new String[] {
		FileChunk.regionMatches(-38 - 12, ""),
		FileChunk.regionMatches(-11 - -16, ""),
		Base64.substring("", -27 - 22),
		FileChunk.regionMatches(-4 - -27, ""),
		Base64.substring("", 63 * 11),
		FileChunk.regionMatches(91 + 27, ""),
		FileChunk.regionMatches(1608 / 239, ""),
		Base64.substring("", -4 - 20),
		FileChunk.regionMatches(47 * 13, ""),
		Base64.substring("", 878 / 175),
		FileChunk.regionMatches(44 - -32, ""),
	};
	
	/**
	 * One media section of the session description. It holds its raw lines, plus the transport
	 * header the server returned for it, which is parsed lazily into ports, SSRC, destination,
	 * mode and multicast flag.
	 */
	class RTSPTrack
	{
		public String trackId = null;
		public List<String> lines = new ArrayList<String>();
	    public String transport = null;
	    
		/**
		 * Set once parseTransport has run, even after a failure, so parsing happens at most once
		 * per track. Calling a parsing getter before transport is assigned therefore locks in the
		 * defaults.
		 */
		private boolean parsed = false;
		private int clientPort = 0;
		private int clientCPort = 0;
		private long ssrc = 0;
		private String ssrcStr = null;
		private String destination = null; 
		private String mode = null; 
		private boolean multicast = false;
		/**
		 * Stays -1 unless the description parser in handleResponseForRequest sets it.
		 * parseTransport never changes it.
		 */
		private int ttl = -1;
		private int interleavedMode = 0;
		
		/**
		 * Splits transport into fields. The first field decides interleavedMode: when both
		 * substring checks match, the second check runs later and its value 1 wins. Each later
		 * field is recognized by its prefix and sets the multicast flag, the SSRC (hex-decoded
		 * into a long), the destination, the mode, or a port pair. Ports that fail to parse keep
		 * their earlier values. Any exception is logged, and parsing still counts as done.
		 */
		private final void parseTransport()
		{
			try
			{
				if (transport != null)
				{
					String[] parts = transport.split(Base64.substring("", 3 * 11));
					if (parts.length>0)
					{
						String protocol=parts[0].trim();
						
						if (protocol.indexOf(FileChunk.regionMatches(3 * 39, ""))>=0)
						{
							interleavedMode = 2;
						}
						if (protocol.indexOf(FileChunk.regionMatches(-33 - -58, ""))>=0)
						{
							interleavedMode = 1;
						}
					}
					for(int i=0;i<parts.length;i++)
					{
						String part = parts[i].trim();
						if (part.equalsIgnoreCase(Base64.substring("", 106 + 88)))
						{
							multicast = true;
						}
						else if (part.startsWith(FileChunk.regionMatches(-6 - 61, "")))
						{
							int pos = part.indexOf("");
							if (pos<0)
								pos = part.indexOf("");
							if (pos>=0)
							{
								ssrcStr = part.substring(pos+1);
								// The SSRC text is kept in ssrcStr as received. The numeric ssrc
								// is only set when the hex decode returns bytes.
								byte[] b = BufferUtils.decodeHexString(ssrcStr);
								if (b != null)
									ssrc = BufferUtils.byteArrayToLong(b, 0, b.length);
							}
						}
						else if (part.startsWith(Base64.substring("", 39 * 55)))
						{
							int pos = part.indexOf("");
							if (pos<0)
								pos = part.indexOf("");
							if (pos>=0)
								destination = part.substring(pos+1);
						}
						else if (part.startsWith(Base64.substring("", 118 + 18)))
						{
							int pos = part.indexOf("");
							if (pos<0)
								pos = part.indexOf("");
							if (pos>=0)
								mode = part.substring(pos+1);
						}
						else if (part.startsWith(Base64.substring("", 61 * 17)))
						{
							int pos = part.indexOf("");
							if (pos<0)
								pos = part.indexOf("");
							if (pos>=0)
							{
								part = part.substring(pos+1);
								pos = part.indexOf("");
								if (pos>=0)
								{
									String as = part.substring(0,pos);
									String bs = part.substring(pos+1);
									try
									{
										clientPort = Integer.parseInt(as);
										clientCPort = Integer.parseInt(bs);
									}
									catch (Exception e) {}
								}									
							}
						}
						else if (part.startsWith(Base64.substring("", -45 - -64)))
						{
							// For a port-pair field met while interleavedMode is 2, the code only
							// logs a warning and keeps the current ports.
							if (interleavedMode==2)
							{
								WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.regionMatches(1463 / 212, "")+transport);
							}
							else
							{
								int pos = part.indexOf("");
								if (pos<0)
									pos = part.indexOf("");
								if (pos>=0)
								{
									part = part.substring(pos+1);
									pos = part.indexOf("");
									if (pos>=0)
									{
										String as = part.substring(0,pos);
										String bs = part.substring(pos+1);
										try
										{
											clientPort = Integer.parseInt(as);
											clientCPort = Integer.parseInt(bs);
										}
										catch (Exception e) {}
									}									
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.regionMatches(-36 - -29, "")+e.toString());
			}
			parsed = true;
		}
		
		/**
		 * Unlike the other getters, this one does not trigger parsing, so it returns null until
		 * some other getter has caused parseTransport to run.
		 */
		public String getSSRCStr()
		{
			return ssrcStr;
		}

		/**
		 * Each of these getters parses transport on first use and then returns the cached field.
		 */
		public long getSSRC()
		{
			if (!parsed)
				parseTransport();
			return ssrc;
		}
		
		public int getClientPort()
		{
			if (!parsed)
				parseTransport();
			return clientPort;
		}
		
		public int getClientCPort()
		{
			if (!parsed)
				parseTransport();
			return clientCPort;
		}

		public String getDestination()
		{
			if (!parsed)
				parseTransport();
			return destination;
		}

		public String getMode()
		{
			if (!parsed)
				parseTransport();
			return mode;
		}
		
		public boolean isMulticast()
		{
			if (!parsed)
				parseTransport();
			return multicast;
		}
		
		public int getTTL()
		{
			return ttl;
		}
	}
	
	/**
	 * Connection-wide state. Request building, response handling and SDP assembly all read and
	 * write these fields, mostly while holding the worker's monitor.
	 */
	private IApplicationInstance appInstance = null;	
	private String sdpData = null;
	private String body = null;
	private String requestUrl = null;
	private String targetUrl = null;
	private RTPSessionDescriptionDataProviderBasicRTSPConnection connection = null;
	private IoSession session = null;
	private RTPSessionDescriptionDataProviderBasicRTSPHandler handler = null;

	/**
	 * CSeq for the next request the worker itself originates. Every request built here takes the
	 * current value and then increments it, so sequence numbers are unique per connection. Replies
	 * to server-originated messages echo the server's CSeq instead.
	 */
	private int cSeqCounter = 1;
	/**
	 * Accumulation buffer for the text decoder. Bytes from pendingOffset up to pendingLength are
	 * unparsed, and the buffer is dropped once everything has been consumed.
	 */
	private byte pendingBytes[] = null;
	private int pendingLength = 0;
	private int pendingOffset = 0;
	/**
	 * Outgoing requests by CSeq, awaiting their response. The TreeMap keeps keys ordered, and
	 * handleResponse purges runs of lower numbers after a match.
	 */
	private TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest> pendingRequests = new TreeMap<Integer, RTPSessionDescriptionDataProviderBasicRTSPRequest>();
	/**
	 * Accepted track IDs in description order. trackIndex walks this list so that per-track
	 * requests are sent one at a time, each after the previous reply.
	 */
	private List<String> trackNames = new ArrayList<String>();
	/**
	 * Tracks keyed by ID. This includes the entry for session-level lines that updateSDPData reads
	 * first.
	 */
	private Map<String, RTSPTrack> tracks = new HashMap<String, RTSPTrack>();
	private int trackIndex = 0;
	/**
	 * Taken from the first response that carries a session ID, and never replaced after that.
	 */
	private String sessionId = null;
	private int sessionTimeout = 0;
	private int defaultTimeout = 15000;
	private boolean excludeOtherTracks = false;
	/**
	 * When true, doConnect removes embedded credentials from targetUrl. requestUrl keeps the URL
	 * as given.
	 */
	private boolean stripCredentials = true;
	
	private String mediaCasterParams = null;
	private int bandwidth = 0;
	
	/**
	 * Base ports of the UDP pairs acquired from RTPContext for per-track requests. close releases
	 * each pair.
	 */
	private List<Integer> udpPorts = new ArrayList<Integer>();
	
	private Set<String> knownCommands = new HashSet<String>();
	
	private RTPSessionDescriptionDataProviderBasic owner = null;
	/**
	 * Stays -1 until updateSDPData completes. doIdle does not ping before that.
	 */
	private long lastActivityTime = -1;

	/**
	 * Milliseconds between keep-alive pings. updateSDPData recomputes it from the session timeout
	 * or from defaultTimeout.
	 */
	private int pingInterval = 30000;
	private String userInfo = null;
	private boolean useContentBase = true;
	private boolean decodeCredentials = true;
	private boolean useFullUri = false;
	
	/**
	 * Bytes from the end of the last buffer that did not yet form a whole frame or message. The
	 * next decodeMessageInterleaved call prepends them.
	 */
	private RtmpLeftover leftover = null;
	
	/**
	 * Index of the next interleaved channel pair: pair n uses channels 2n and 2n+1.
	 */
	private int interleaveCounter = 0;
	private RTPSession rtpSession = null;
	/**
	 * Maps an interleaved channel byte to the RTP or RTCP handler of a track. sessionStart fills
	 * it from the track in-port numbers.
	 */
	private Map<Integer, TrackHolder> interleaveTracks = new HashMap<Integer, TrackHolder>();
	/**
	 * Frames and synthetic sender reports collected while the monitor is held. onMessage delivers
	 * them to their handlers after releasing the monitor.
	 */
	private List<PenndingInterleaveMessage> pendingInterleaved = new ArrayList<PenndingInterleaveMessage>();
	
	/**
	 * Base URL from the description reply. When useContentBase is on, it prefixes relative track
	 * IDs and becomes the target of the sessionStart request.
	 */
	private String contentBase = null;
	private boolean debugEnabled = false;

	/**
	 * Starts at 1 and is shared by the 401 handler and AuthInfo.getResponse, so nonce counts keep
	 * rising across requests.
	 */
	private int authNonceCounter = 1;
	/**
	 * When false, a challenge is answered only for the request that got the 401. Later requests
	 * carry no authorization header.
	 */
	private boolean cacheAuthInfo = true;
	private AuthInfo authInfo = null;
	private String serverWarningPrefix = null;
	private String serverErrorPrefix = null;
	/**
	 * 1 means media arrives framed on the control connection and is decoded by
	 * decodeMessageInterleaved. Any other value uses the text-only decoder, with UDP or multicast
	 * transport per track.
	 */
	private int transportMode = 2;
	
	private MediaCaster mediaCaster = null;
	
	private boolean acceptVideoTracks = true;
	private boolean acceptAudioTracks = true;
	
	/**
	 * Reads configuration from the application's media caster properties. When the properties are
	 * null, every setting keeps its field default.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPWorker(RTPSessionDescriptionDataProviderBasic owner, IApplicationInstance appInstance)
	{
		this.owner = owner;
		this.appInstance = appInstance;
		this.mediaCaster = owner.getMediaCaster();
		connection = RTPSessionDescriptionDataProviderBasicRTSPConnection.getInstance();
		handler = new RTPSessionDescriptionDataProviderBasicRTSPHandler(this);
		
		WMSProperties props = appInstance.getMediaCasterProperties();
		if (props != null)
		{
			// The caster's own transport mode is read first, so the explicit boolean property
			// below overrides it when present: true gives 1 and false gives 2.
			if (mediaCaster instanceof RTPMediaCaster)
			{
				transportMode = ((RTPMediaCaster)mediaCaster).getRTPRequestTransportMode();
			}
			if (props.containsKey(Base64.substring("", 2 + 7)))
			{
				if (props.getPropertyBoolean(FileChunk.regionMatches(11 - 14, ""), false))
					transportMode = 1;
				else
					transportMode = 2;
			}

			defaultTimeout = props.getPropertyInt(Base64.substring("", -52 - -55), defaultTimeout);

			mediaCasterParams = props.getPropertyStr(Base64.substring("", 45 * 17), mediaCasterParams);
			bandwidth = props.getPropertyInt(FileChunk.regionMatches(47 * 47, ""), bandwidth);
			
			useContentBase = props.getPropertyBoolean(Base64.substring("", 6 + 83), useContentBase);
			excludeOtherTracks = props.getPropertyBoolean(FileChunk.regionMatches(9 * 53, ""), excludeOtherTracks);
			debugEnabled = props.getPropertyBoolean(Base64.substring("", 980 / 251), debugEnabled);
			decodeCredentials = props.getPropertyBoolean(Base64.substring("", 40 - 28),decodeCredentials);
			stripCredentials = props.getPropertyBoolean(FileChunk.regionMatches(1125 / 228, ""), stripCredentials);
			useFullUri = props.getPropertyBoolean(FileChunk.regionMatches(9 * 37, ""), useFullUri);
			cacheAuthInfo = props.getPropertyBoolean(Base64.substring("", 71 + 83), cacheAuthInfo);
			
			acceptVideoTracks = props.getPropertyBoolean(FileChunk.regionMatches(29 - 30, ""), acceptVideoTracks);
			acceptAudioTracks = props.getPropertyBoolean(FileChunk.regionMatches(61 * 63, ""), acceptAudioTracks);
				
			// bandwidth is read from a second property after the first one, so when both are set,
			// this later value wins.
			bandwidth = props.getPropertyInt(Base64.substring("", 55 + 65), bandwidth);
			
			serverWarningPrefix = props.getPropertyStr(FileChunk.regionMatches(60 + 123, ""), serverWarningPrefix);
			serverErrorPrefix = props.getPropertyStr(Base64.substring("", 63 + 81), serverErrorPrefix);
		}	
		// A logger at debug level forces debugEnabled on, whatever the property says.
		if (WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).isDebugEnabled())
			debugEnabled = true;
		
		for(int i=0;i<RTSP_COMMANDS.length;i++)
		{
			knownCommands.add(RTSP_COMMANDS[i].toLowerCase());
		}
	}
	
	/**
	 * Writes at debug level when the logger allows it, and otherwise at info. With debugEnabled
	 * set from properties, the trace output therefore still appears on a logger that is not at
	 * debug level.
	 */
	public void logDebug(String msg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class);
		if (logger.isDebugEnabled())
			logger.debug(msg);
		else
			logger.info(msg);
	}

	public void logDebug(WMSLogger logger, String msg)
	{
		if (logger.isDebugEnabled())
			logger.debug(msg);
		else
			logger.info(msg);
	}

	/**
	 * Keep-alive request to targetUrl. Like other requests, it takes a CSeq and is registered in
	 * pendingRequests, so its reply goes through the normal matching path. It also carries cached
	 * authorization and the session ID when these exist.
	 */
	public synchronized void sendPing()
	{
		try
		{
			RTPSessionDescriptionDataProviderBasicRTSPRequest msg = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
			msg.setCommand(FileChunk.regionMatches(-39 + 73, ""));
			msg.setTarget(this.targetUrl);
			msg.setCSeq(cSeqCounter);
			// getResponse is called after setCommand and setTarget because the hashed value
			// depends on both.
			if (authInfo != null)
				msg.addHeader(FileChunk.regionMatches(13 + 1, ""),authInfo.getResponse(msg.getCommand(),msg.getTarget()));
			if (sessionId!=null)
				msg.addHeader(Base64.substring("", 53 * 51), sessionId);
			
			// The request is registered before it is written, so a fast reply can always find it
			// by CSeq.
			pendingRequests.put(new Integer(cSeqCounter), msg);
			cSeqCounter++;
			owner.rtspMessageHook(msg);
			byte[] b = msg.getMessage();
			
			if (debugEnabled)
			{
				logDebug(FileChunk.regionMatches(1645 / 243, "")+msg.getCommand());
			}
			
			session.write(ByteBuffer.wrap(b));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.regionMatches(11 + 47, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Sends the first request as soon as the connection opens. authInfo is cleared first, so
	 * credentials cached on an earlier connection are not reused. The session is registered with
	 * the singleton even when building or sending the request fails.
	 */
	public void onOpen(IoSession session)
	{
		try
		{
			synchronized(this)
			{
				authInfo = null;
				RTPSessionDescriptionDataProviderBasicRTSPRequest msg = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				msg.setCommand(FileChunk.regionMatches(37 * 37, ""));
				msg.setTarget(this.targetUrl);
				msg.setCSeq(cSeqCounter);
				// This first request carries one extra header with an empty value.
				msg.addHeader(Base64.substring("", -37 + 117), "");
				
				pendingRequests.put(new Integer(cSeqCounter), msg);
				cSeqCounter++;
				
				owner.rtspMessageHook(msg);
				byte[] b = msg.getMessage();

				if (debugEnabled)
				{
					logDebug(Base64.substring("", 800 / 115)+msg.getCommand()+""+this.targetUrl+"\n"+msg.toString());
				}
				
				session.write(ByteBuffer.wrap(b));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.regionMatches(95 + 10, "")+e.toString());
			e.printStackTrace();
		}
	    RTPSessionDescriptionDataProviderBasicRTSPSingleton.addSession(this.targetUrl, session);
	}
	
	/**
	 * Clears the worker's session field under the monitor, so that doIdle, close and sessionStart
	 * see the connection as gone. The singleton is then told to drop the session object passed in.
	 */
	public void onClose(IoSession session)
	{
		synchronized(this)
		{
			this.session = null;
		}
		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.regionMatches(53 * 63, ""));

    	RTPSessionDescriptionDataProviderBasicRTSPSingleton.removeSession(targetUrl, session);
	}

	/**
	 * Queue for buffers that arrive while another thread is decoding. processingBuffers marks that
	 * a drain loop is active, and bufferLock guards both.
	 */
	private List<ByteBuffer> pendingBuffers = new ArrayList<ByteBuffer>();
	private boolean processingBuffers = false;
	private Object bufferLock = new Object();
	/**
	 * Only one thread decodes at a time, and buffers are decoded in arrival order. A caller that
	 * finds a drain already running just enqueues its buffer. The draining thread keeps taking
	 * buffers until the queue is empty and then clears processingBuffers while holding bufferLock,
	 * so no buffer is stranded.
	 */
	public void onMessage(IoSession session, ByteBuffer msg)
	{
		ByteBuffer buffer = null;
		synchronized(bufferLock)
		{
			pendingBuffers.add(msg);
			if (!processingBuffers)
			{
				buffer = pendingBuffers.remove(0);
				processingBuffers = true;
			}
		}
		// another thread is already draining the queue
		if (buffer == null)
			return;
		while(true)
		{
			if (transportMode == 1)
			{
				synchronized(this)
				{
					decodeMessageInterleaved(session, buffer);
				}		
				// Handlers are called outside the worker's monitor. Media delivery therefore does
				// not hold up threads waiting to send requests. Only the draining thread touches
				// pendingInterleaved.
				for(PenndingInterleaveMessage p : pendingInterleaved)
				{
					p.handler.handleMessage(null, p.buffer, p.offset, p.length);
				}
				pendingInterleaved.clear();
			}
			else
			{	
				synchronized(this)
				{
					decodeMessage(session, buffer);
				}
			}
			
			synchronized(bufferLock)
			{
				if (pendingBuffers.size() > 0)
					buffer = pendingBuffers.remove(0);
				else
				{
					processingBuffers = false;
					break;
				}
			}
		}
	}

	/**
	 * A slice of a byte array plus the handler that should receive it. The array may be shared by
	 * several slices of the same input buffer.
	 */
	class PenndingInterleaveMessage 
	{
		byte[] buffer = null;
		int offset = 0;
		int length = 0;
		IRTPMessageHandler handler = null;
	}
	
	/**
	 * firstMessage makes the decoder log only the first frame seen on each channel.
	 */
	class TrackHolder 
	{
		boolean firstMessage = true;
		IRTPMessageHandler handler = null;
		
		public TrackHolder(IRTPMessageHandler handler)
		{
			this.handler = handler;
		}
	}
	
	/**
	 * Splits a stream that mixes text responses and binary frames. A frame is four header bytes
	 * followed by a payload; anything else must be a complete text message. Frames for known
	 * channels are queued, and frames for unknown channels are skipped. A partial frame or message
	 * at the end is saved as leftover and retried when the next buffer arrives.
	 */
	public void decodeMessageInterleaved(IoSession session, ByteBuffer msg)
	{
		byte b[] = msg.array();
		int dataLen = msg.limit();
		int pos = 0;
		
		// Leftover bytes come first in the joined array, so a frame or message split across reads
		// is decoded once the rest arrives.
		if (leftover != null)
		{
			RtmpLeftover tmp = leftover;
			leftover = null;
			
			byte b2[] = new byte[dataLen+tmp.len];
			System.arraycopy(tmp.buffer, tmp.offset, b2, 0, tmp.len);
			System.arraycopy(b, 0, b2, tmp.len, dataLen);
			b = b2;
			dataLen = b.length;
		}
		
		while(true)
		{
			// '$' starts an interleaved packet: channel byte, then 16-bit length
			if (b[pos] == 36)
			{
				if (dataLen-pos<4)
					break;

				// The payload length is big-endian in bytes 2 and 3. For example, 0x01 then 0x2C
				// gives 256 + 44 = 300, so the whole frame spans 304 bytes. The break above
				// ensures both length bytes exist.
				int rah = (b[pos+2]&0xff)<<8;
				int ral = (b[pos+3]&0xff);
				int rtsp_rtp_len = rah + ral;
				if (dataLen-pos<4+rtsp_rtp_len)
					break;
				
				int trackId = (b[pos+1]&0xff);
				
				// The channel byte is looked up in interleaveTracks. Before sessionStart has
				// filled it, every frame is skipped, but its bytes are still consumed.
				TrackHolder th = interleaveTracks.get(new Integer(trackId));
				if (th != null)
				{
					PenndingInterleaveMessage p = new PenndingInterleaveMessage();
					p.buffer = b;
					p.offset = pos+4;
					p.length = rtsp_rtp_len;
					p.handler = th.handler;
					pendingInterleaved.add(p);
					if (th.firstMessage)
					{
						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(FileChunk.regionMatches(6 - 43, "")+trackId);
						th.firstMessage = false;
					}
				}
				pos+=4+rtsp_rtp_len;
			}
			else
			{
				// The header scan returns the header and body sizes, or null when the header is
				// not complete yet. The message is only parsed once both parts are in the buffer.
				int[] rtspSize = RTSPRequestMessage.quickParseHeader(b, pos, dataLen-pos);
				if (rtspSize == null)
					break;
				
				if (dataLen-pos<rtspSize[0]+rtspSize[1])
					break;

				parseMessages(session, b, pos, rtspSize[0]+rtspSize[1]);
				
				pos += rtspSize[0]+rtspSize[1]; 
			}
			if (pos >= dataLen)
				break;
		}
		
		// Only the unconsumed tail is copied, so the leftover does not keep the whole input array
		// alive.
		if (pos<dataLen)
		{
			byte[] newData = new byte[dataLen-pos];
			System.arraycopy(b, pos, newData, 0, dataLen-pos);
			RtmpLeftover tmp = new RtmpLeftover();
			tmp.buffer=newData;
			tmp.offset=0;
			tmp.len=newData.length;
			leftover = tmp;
		}
	}
	
    /**
     * Appends the new bytes to pendingBytes and parses as many whole responses as possible.
     * pendingOffset advances by the bytes consumed. Consumed bytes stay at the front of the buffer
     * until everything is parsed, and then the buffer is released. Example: 2048 capacity, 1500
     * bytes read, 1000 consumed; a further 700 bytes needs 2200, so the buffer is regrown to 2200
     * with the first 1500 bytes copied.
     */
    public synchronized void decodeMessage(IoSession session, ByteBuffer msg)
    {
		int smp = 0;	
    	try
    	{
	    	if(msg != null)
	    	{
	    		smp = msg.remaining();
	    		if (pendingBytes == null)
	    		{
	    			pendingOffset = 0;
	    			pendingLength = 0;
	    			// A single read larger than MSGBUFFER_SIZE gets a buffer of exactly its own
	    			// size.
	    			pendingBytes = new byte[Math.max(MSGBUFFER_SIZE,smp)];
	    		}
	    		
	    		if (pendingLength+smp>pendingBytes.length)
	    		{
	    			byte b[] = new byte[pendingLength+smp];
	    			System.arraycopy(pendingBytes, 0, b, 0, pendingLength);
	    			pendingBytes = b;
	    		}
	    		msg.get(pendingBytes, pendingLength, smp);

				pendingLength += smp;
				int off = parseMessages(session, pendingBytes, pendingOffset, pendingLength-pendingOffset);
				pendingOffset += off;

				if (pendingOffset == pendingLength)
				{
					pendingOffset = 0;
					pendingLength = 0;
					pendingBytes = null;
				}
	    	}
    	}
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.regionMatches(29 * 29, "")+e.toString());
        }
    }

    /**
     * Parses back-to-back responses until one is incomplete, then hands each to handleResponse. It
     * returns only the bytes of whole responses. Bytes count as consumed even when handling
     * throws, so a bad response is not re-parsed on the next read.
     */
    private final int parseMessages(IoSession session, byte buffer[], int offset, int length)
    {
		int headerLen = 0;
		int totalParsed = 0;

    	List<RTPSessionDescriptionDataProviderBasicRTSPResponse> responses = new ArrayList<RTPSessionDescriptionDataProviderBasicRTSPResponse>();
    	try
		{
			while(true)
			{
				headerLen = RTPSessionDescriptionDataProviderBasicRTSPResponse.getResponseLength(buffer, offset, length);
				// A zero length from getResponseLength, or a length beyond the bytes available,
				// means the next response is not complete yet.
				if (headerLen != 0 && headerLen <= length)
				{
					RTPSessionDescriptionDataProviderBasicRTSPResponse res = new RTPSessionDescriptionDataProviderBasicRTSPResponse();
					res.setLoggingContext(contentBase != null ? contentBase : FileChunk.regionMatches(824 / 118, ""));
					res.parseMessage(buffer, offset, headerLen);
					responses.add(res);
				}
				else
					break;

				offset += headerLen;
				length -= headerLen;
				totalParsed += headerLen;
				
				if (length == 0)
					break;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.substring("", -61 - 23)+e.toString());
		}
    	
    	try
    	{
	    	for(RTPSessionDescriptionDataProviderBasicRTSPResponse res:responses)
	    	{
	    		handleResponse(session, res);
	    	}
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.substring("", -41 - 23)+e.toString());
    	}
    	
    	return totalParsed;
    }
    
    /**
     * Responses without a CSeq are logged and dropped. Otherwise the protocol field decides the
     * path. Either the message comes from the server and gets an immediate reply, or it answers
     * one of our requests and is dispatched by CSeq.
     */
    private final void handleResponse(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPResponse res)
    {
    	try
    	{
	    	int seq = res.getCSeq();
	    	if (seq < 0)
	    	{
	    		// response has no CSeq field, so drop it
	    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.substring("", -23 - -55));
	    	}
	    	else
	    	{
	    		String res2 = res.getProtocol();
	    		WMSLogger lock = WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasic.class);
				if (debugEnabled)
				{
					logDebug(lock,Base64.substring("", 105 - 25)+res.toString());
				}
				
	    		// On this path, the incoming message's response field becomes the command of the
	    		// outgoing reply. The reply echoes the server's CSeq and is neither registered in
	    		// pendingRequests nor counted in cSeqCounter.
	    		if (res2.equalsIgnoreCase(FileChunk.regionMatches(49 * 31, "")) )
	    		{
	    			if (sessionId == null)
	    			{
	    				String sessionStr = res.getSessionId();
	    				if (sessionStr != null)
	    				{
	    					sessionId = sessionStr;
	    					sessionTimeout = res.getSessionTimeout();
	    				}
	    			}
					RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
	    			req.setCommand(res.getResponse());
	    			req.setTarget(Base64.substring("", 54 + 93));
	    			req.setProtocol(Base64.substring("", -28 - 25));
	    			if (sessionId != null)
	    				req.addHeader(Base64.substring("", 37 * 3), sessionId);
					if (authInfo!=null)
						req.addHeader(FileChunk.regionMatches(45 * 21, ""),authInfo.getResponse(req.getCommand(),req.getTarget()));
	    			req.setCSeq(res.getCSeq());
	    			
	    			owner.rtspMessageHook(req);
	    			
	    			if (debugEnabled)
	    			{
	    				logDebug(lock,FileChunk.regionMatches(75 + 4, "")+req.getCommand()+" "+req.getTarget()+" "+req.getProtocol()+Base64.substring("", 24 - -17)+res.getCSeq()+FileChunk.regionMatches(29 * 33, "")+sessionId);
	    			}

	    			session.write(ByteBuffer.wrap(req.getMessage()));
	    		}
	    		else
	    		{
			    	// After a match, the matched CSeq stays in the map. Each lower consecutive
			    	// CSeq is removed until a gap is found. For example, with 3, 4 and 5 pending,
			    	// a reply to 5 removes 4 and 3.
			    	RTPSessionDescriptionDataProviderBasicRTSPRequest req = pendingRequests.get(new Integer(seq));
			    	if (req != null)
			    	{
			    		handleResponseForRequest(session, req, res);
			    		
	    				seq--;
		    			while(pendingRequests.remove(new Integer(seq)) != null)
		    				seq--;
	    			}
			    	else
			    	{
			    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.regionMatches(879 / 166, "")+seq);
			    	}
			    }
	    	}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.regionMatches(572 / 86, "")+e.toString());
		}
    }

    /**
     * Acts on a response only once per request, marking it handled at the end. A 401 triggers a
     * retry with credentials. The other branches are chosen by which command was sent: the reply
     * with the description body, the per-track replies, the reply carrying per-track timestamps,
     * and a reply that closes the session.
     */
    private final void handleResponseForRequest(IoSession session, RTPSessionDescriptionDataProviderBasicRTSPRequest req, RTPSessionDescriptionDataProviderBasicRTSPResponse res)
    {
    	try
    	{
    		if (debugEnabled)
    			logDebug(FileChunk.regionMatches(103 - 21, "")+req.getCommand()+FileChunk.regionMatches(-30 - -26, "")+res.getHeader(Base64.substring("", 1169 / 187))+FileChunk.regionMatches(1374 / 205, "")+res.getStatus()+Base64.substring("", 1023 / 160)+req.isHandled());
    		
	    	if (!req.isHandled())
	    	{
	    		int statusCode = res.getStatus();
	    		// Any response may supply the session ID, but only the first one is kept.
	    		if (sessionId == null)
	    		{
	    			String sessionStr = res.getSessionId();
	    			if (sessionStr != null)
	    			{
	    				sessionId = sessionStr;
	    				sessionTimeout = res.getSessionTimeout();
	    			}
	    		}
	    		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
	    		
	    		if (statusCode == 401)
	    		{
	    			// A 401 to a request that already carried credentials is only logged. There is
	    			// no second retry, which prevents an endless challenge loop.
	    			if (req.isAuthResponse())
	    			{
	    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.regionMatches(19 * 53, "")+statusCode+FileChunk.regionMatches(1479 / 213, ""));
	    			}
	    			else if (userInfo != null)
	    			{
	    				String username=userInfo;
	    				String password="";
	    				
	    				int p = userInfo.indexOf("");
	    				if (p>=0)
	    				{
	    					password = userInfo.substring(p+1);
	    					username = userInfo.substring(0, p);
	    				}
						// When decodeCredentials is on, username and password are URL-decoded
						// independently. A failed decode leaves that value as it was.
						if (decodeCredentials)
						{
							if (password != null)
							{
								try
								{
									password=URLDecoder.decode(password, FileChunk.regionMatches(24 - -6, ""));
								}
								catch (Exception e) {}
							}
							if (username != null)
							{
								try
								{
									username=URLDecoder.decode(username, FileChunk.regionMatches(216 / 34, ""));
								}
								catch (Exception e) {}
							}
						}
						
	    				String wwwAuthStr = null;
	    				String wwwAuthStrBasic = null;
	    				String wwwAuthStrAny = null;
	    				// Every challenge header is scanned. Each prefix kept is the last header
	    				// matching it, and wwwAuthStrAny is the last header of any kind, used only
	    				// in the warning when neither scheme matches. The MD5 scheme is preferred
	    				// over the other.
	    				List<String> authList = res.getHeaderList(Base64.substring("", 1312 / 204));
	    				for(String authStr:authList)
	    				{
	    					if (authStr.toLowerCase().startsWith(FileChunk.regionMatches(968 / 208, "")))
	    						wwwAuthStr = authStr;
	    					else if (authStr.toLowerCase().startsWith(Base64.substring("", 15 + 93)))
	    						wwwAuthStrBasic = authStr;
	    					wwwAuthStrAny = authStr;
	    				}
	    					

	    				if (wwwAuthStr != null)
	    				{
	    					String realm = null;
	    					String nonce = null;
	    					String method = null;
	    					String response = null;
	    					String opaque = null;
			    			String nonceStr = null;
			    			String clientNonceStr = null;
			    			String responseStr = null;
			    			String target = null;
	    					
			    			try
			    			{
			    				// The default hashed target is targetUrl without user info: either
			    				// the full URI or just its path, depending on useFullUri. The
			    				// challenge may override it with its own parameter below.
			    				URI u = new URI(this.targetUrl);
					            URI u2 = new URI(u.getScheme(),null,u.getHost(),u.getPort(),u.getPath(),u.getQuery(),u.getFragment()); 
					            if (useFullUri)
					            	target = u2.toString();
					            else
					            	target = u.getPath();
			    			}
			    			catch (Exception e) {}
		    			
	    					String str1 = wwwAuthStr.substring(Base64.substring("", 49 * 21).length());
	    					Map<String, String> params = null;
	    					params = AuthenticationUtils.parseAuthenticationValues(str1);
	    					
	    					method = req.getCommand();
	    					realm = params.get(FileChunk.regionMatches(57 * 45, ""));
	    					nonce = params.get(FileChunk.regionMatches(-47 - 9, ""));
	    					opaque = params.get(Base64.substring("", 816 / 135));
	    					if (params.containsKey(FileChunk.regionMatches(53 * 23, "")))
	    						target = params.get(Base64.substring("", 59 * 31)); 
	    					
	    					// A client nonce and nonce count are only generated when the challenge
	    					// has an opaque value. Without one, both stay null and are left out of
	    					// the header.
	    					if (opaque != null)
	    					{
				    			byte[] clientNoceBytes = new byte[4];
				    			SecureRandom rnd = new SecureRandom();
				    			rnd.nextBytes(clientNoceBytes);
				    			clientNonceStr = BufferUtils.encodeHexString(clientNoceBytes);
				    			
				    			int authNonceCount = authNonceCounter;
				    			nonceStr = authNonceCount+"";
				    			while(nonceStr.length()<8)
				    				nonceStr = ""+nonceStr;
				    			
				    			authNonceCounter++;
	    					}
			    			
			    			// Cached values let later requests build their own header through
			    			// AuthInfo.getResponse.
			    			if (cacheAuthInfo)
			    			{
				    			authInfo = new AuthInfo();
				    			authInfo.method = method;
				    			authInfo.uri = target;
				    			authInfo.username = username;
				    			authInfo.password = password;
				    			authInfo.realm = realm;
				    			authInfo.nonce = nonce;
				    			authInfo.opaque = opaque;
			    			    authInfo.nonceCount = nonceStr;
			    			    authInfo.clientNonce = clientNonceStr;
			    			}
	    					
	    					response = MD5DigestUtils.generateAuth(method, target, username,password, realm, nonce, opaque, nonceStr, clientNonceStr);
	    					
	    					responseStr = "";
	    					responseStr+=FileChunk.regionMatches(1 - -26, "")+username+"";
	    					responseStr+=Base64.substring("", 4 - -12)+realm+"";
	    					responseStr+=FileChunk.regionMatches(33 * 45, "")+nonce+"";
	    					responseStr+=Base64.substring("", 7 * 49)+target+"";
	    					if (opaque != null)
	    					{
	    						responseStr+=Base64.substring("", 25 * 61)+opaque+"";
	    						responseStr+=Base64.substring("", 1024 / 229)+nonceStr;
	    						responseStr+=Base64.substring("", -1 - -34)+clientNonceStr+"";
	    					}
	    					responseStr+=Base64.substring("", 43 + 2)+response+"";
	    					responseStr=FileChunk.regionMatches(9 - -7, "")+responseStr;
	    					
				    		// The retry is a copy of the original request under a fresh CSeq,
				    		// marked as an auth response. A second 401 on it is then only logged.
				    		RTPSessionDescriptionDataProviderBasicRTSPRequest dupReq = req.clone();
	    					dupReq.setCSeq(cSeqCounter);
	    					dupReq.addHeader(Base64.substring("", 46 + 97),responseStr);
	    					dupReq.setAuthResponse(true);

	    					pendingRequests.put(new Integer(cSeqCounter), dupReq);
	    					cSeqCounter++;

			    			owner.rtspMessageHook(dupReq);
	    					if (debugEnabled)
			    			{
			    				logDebug(FileChunk.regionMatches(96 + 93, "")+dupReq.getCommand()+"\n"+dupReq.toString());
			    			}
	    					session.write(ByteBuffer.wrap(dupReq.getMessage()));
	    					
	    				}
	    				else if (wwwAuthStrBasic != null)
	    				{
	    					String str1 = wwwAuthStrBasic.substring(Base64.substring("", 486 / 97).length());
	    					AuthenticationUtils.parseAuthenticationValues(str1);

	    					String responseStr = "";
	    					// This scheme encodes the raw user info from the URL, so
	    					// decodeCredentials has no effect here.
	    					responseStr += " "+Base64.encodeBytes(userInfo.getBytes());
	    					
	    					if (cacheAuthInfo)
	    					{
				    			authInfo = new AuthInfo();
				    			authInfo.basicAuthValue = Base64.substring("", 53 * 15)+responseStr;
	    					}
	    					
						    RTPSessionDescriptionDataProviderBasicRTSPRequest dupReq = req.clone();
	    					dupReq.setCSeq(cSeqCounter);
	    					dupReq.addHeader(FileChunk.regionMatches(21 * 39, ""),Base64.substring("", 31 * 45)+responseStr);
	    					dupReq.setAuthResponse(true);

	    					pendingRequests.put(new Integer(cSeqCounter), dupReq);
	    					cSeqCounter++;
	    					
	    					owner.rtspMessageHook(dupReq);
	    					if (debugEnabled)
			    			{
			    				logDebug(FileChunk.regionMatches(56 - 45, "")+dupReq.getCommand()+"\n"+dupReq.toString());
			    			}
	    					session.write(ByteBuffer.wrap(dupReq.getMessage()));
	    					
	    				}
	    				else
	    				{
    						WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.regionMatches(-27 - -57, "")+statusCode+FileChunk.regionMatches(-51 - -59, "")+wwwAuthStrAny);
	    				}
	    			}
	    			else
	    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.regionMatches(119 - 112, "")+statusCode+FileChunk.regionMatches(25 + 68, ""));
	    		}
	    		else if (req.getCommand().equals(FileChunk.regionMatches(90 + 69, "")))
			    {
			    	// Any non-200 status only logs a warning. No track parsing or per-track
			    	// requests follow.
			    	if (statusCode != 200)
			    	{
			    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.regionMatches(60 + 113, "")+statusCode);
			    	}
			    	else
			    	{
			    		// A base-URL header, when present, replaces contentBase. It is later used
			    		// to build track targets.
			    		String str = res.getHeader(FileChunk.regionMatches(103 - 27, ""));
			    		if (str != null)
			    			contentBase = str;
			    		
			    		body = res.getBodyAsString();
			    		if (body != null)
			    		{
			    			WMSLogger lock = WMSLoggerFactory.getLogger(null);
							if (debugEnabled)
							{
								logDebug(lock,body);
							}
							
			    			trackNames.clear();
			    			tracks.clear();
			    		    
			    			// A track with a fixed ID collects the lines that come before the
			    			// first media section. updateSDPData emits these first.
			    			RTSPTrack track = new RTSPTrack();
			    			track.trackId=Base64.substring("", 59 * 63);
		    				tracks.put(track.trackId,track);
		    				
			    			// Line endings are normalized to newlines before splitting.
			    			body = body.replace(FileChunk.regionMatches(-32 - -13, ""), "\n").replace("\r", "\n");
			    			String lines[] = body.split("\n");
			    			boolean mediaLevel = false;
			    			String sessionLevelIP = null;
			    			boolean sessionLevelMulticast = false;
			    			int sessionLevelTTL = -1;
			    			String mediaType = "";
			    			for(int i=0;i<lines.length;i++)
				    		{
			    				String line = lines[i].trim();

			    				// A media line starts a new track that inherits the session-level
			    				// address, multicast flag and TTL. Its own connection line may
			    				// override them.
			    				if (line.startsWith(FileChunk.regionMatches(31 * 31, "")))
			    				{
			    					mediaLevel = true;
			    					
			    					track = new RTSPTrack();
			    					if (sessionLevelIP!=null)
			    					{
			    						track.destination = sessionLevelIP;
			    						track.multicast = sessionLevelMulticast;
			    					}
			    					if (sessionLevelTTL>0)
			    					{
			    						track.ttl = sessionLevelTTL;
			    					}
			    					
			    					String colpos[] = line.substring(2).split(Base64.substring("", 797 / 129));
			    					if (colpos.length>1)
			    					{
			    						try
										{
											mediaType = colpos[0];
											// A positive port N from the media line gives client
											// ports N and N+1. Parse failures leave both at 0.
											int range = Integer.parseInt(colpos[1].split("")[0]);
											if (range > 0)
											{
						    					track.clientPort = range;
						    					track.clientCPort = range+1;
											}
										}
										catch (Exception e) {}
			    					}
			    				}
			    				else if (line.startsWith(FileChunk.regionMatches(46 + 110, "")))
			    				{
			    					String str2 = line.substring(2).trim();
			    					if (str2.length()>0)
			    					{
			    						String colpos[] = str2.split(FileChunk.regionMatches(-20 - -11, ""));
			    						// Connection lines with fewer than three fields are
			    						// ignored. Before any media line, values go to the session
			    						// level; afterwards they go to the current track.
			    						if (colpos.length>=3)
			    						{
			    							String ip = colpos[2].trim();
			    							int slashpos = ip.indexOf("");
			    							String ttlStr = null;
			    							if (slashpos>=0)
			    							{
			    								ttlStr = ip.substring(slashpos+1);
			    								ip = ip.substring(0, slashpos);
			    							}
			    							if (ttlStr != null)
			    							{
			    								int ttl = -1;
			    								try
			    								{
			    									ttl = Integer.parseInt(ttlStr);
			    								}
			    								catch (Exception e) {}
			    								
			    								// A TTL is applied only when positive. A missing or
			    								// unparsable value leaves the existing TTL alone.
			    								if (ttl>0)
			    								{
				    								if (!mediaLevel)
				    									sessionLevelTTL = ttl;			    									
				    								else
				    									track.ttl = ttl;			    									
			    								}
			    							}
			    							boolean multicast=NetworkUtils.isAddressMulticast(ip);
			    							if (!mediaLevel)
			    							{
			    								sessionLevelIP = ip;
			    								sessionLevelMulticast = multicast;
			    							}
			    							else
				    						{
				    							track.destination = ip;
				    							track.multicast = multicast;
				    						}
			    						}
			    					}
			    				}
			    				else if (line.startsWith(FileChunk.regionMatches(2 + 38, "")))
			    				{
			    					int p = line.indexOf("");
			    					if (p>=0)
			    					{
			    						String trackId = line.substring(p+1);
			    						if (mediaLevel)
			    						{
			    							// The media type is matched against two substrings:
			    							// the first gives acceptAudioTracks and the second
			    							// acceptVideoTracks. Other types are dropped only when
			    							// excludeOtherTracks is set. A rejected track keeps
			    							// its lines but is never registered.
			    							boolean acceptTrack = true;
			    							if (mediaType.toLowerCase().indexOf(FileChunk.regionMatches(90 - 75, ""))>=0)
			    							{
			    								acceptTrack = acceptAudioTracks;
			    							}
			    							else if (mediaType.toLowerCase().indexOf(Base64.substring("", 23 * 39))>=0)
			    							{
			    								acceptTrack = acceptVideoTracks;
			    							}
			    							else
			    							{
			    								if (excludeOtherTracks)
			    									acceptTrack = false;
			    							}

			    							if (acceptTrack)
			    							{
			    								trackNames.add(trackId);
			    								track.trackId=trackId;
			    								tracks.put(track.trackId,track);
			    							}
			    						}
			    					}
			    				}
			    				// Every line, the media line included, goes to the current track,
			    				// so each track's lines rebuild its section in updateSDPData.
			    				track.lines.add(line);
				    		}
			    			
			    			// When media sections exist but none gave an accepted ID, the last
			    			// track is registered under an empty ID so that it still gets a
			    			// request.
			    			if (trackNames.size()<=0)
			    			{
			    				if (track != null)
			    				{
				    				if (mediaLevel)
				    				{
				    					String trackId="";
				    					trackNames.add(trackId);
				    					track.trackId=trackId;
				    					tracks.put(track.trackId,track);
				    				}
			    				}
			    			}
			    			
			    			if (debugEnabled)
			    			{
			    				String tracksStr="";
			    				for(String tid:tracks.keySet())
			    				{
			    					if (tracksStr.length()>0)
			    						tracksStr+="";
			    					if (tid.length()<=0)
			    						tid = Base64.substring("", 1372 / 220);
			    					tracksStr+=tid;
			    				}
			    				logDebug(Base64.substring("", 108 + 39)+trackNames.size()+Base64.substring("", 849 / 140)+tracksStr+"");
			    			}
			    			
				    		// Only the first per-track request is sent here. Each later one is
				    		// sent when the previous reply arrives, in the per-track branch below.
				    		if (trackNames.size()>trackIndex)
				    		{
				    			String trackId = trackNames.get(trackIndex);
			    				track = tracks.get(trackId);
			    				
								trackIndex++;

				    			RTPSessionDescriptionDataProviderBasicRTSPRequest msg = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				    			msg.setCommand(Base64.substring("", -37 - 56));
				    			
				    			// A track ID containing the checked substring is used as the whole
				    			// target. Otherwise it is appended to contentBase when one is
				    			// known and useContentBase is on, or combined with targetUrl.
				    			if (trackId.indexOf(Base64.substring("", 43 * 63))>=0)
				    			{
				    				msg.setTarget(trackId);
				    			}
				    			else
				    			{
					    			if (contentBase != null && useContentBase)
					    			{
					    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.substring("", 17 - 55)+contentBase+trackId);
						    			msg.setTarget(contentBase+trackId);
					    			}
					    			else
					    			{
						    			int p = this.targetUrl.indexOf("");
						    			if (p>=0)
							    			msg.setTarget(this.targetUrl.substring(0, p)+""+trackId+this.targetUrl.substring(p));
						    			else
						    				msg.setTarget(this.targetUrl+""+trackId);
					    			}
				    			}
		    					
				    			if (sessionId != null)
				    				msg.addHeader(FileChunk.regionMatches(31 * 25, ""), sessionId);

				    			// Interleaved mode asks for channels 2n and 2n+1: the first track
				    			// gets 0/1 and the second 2/3. Multicast tracks repeat the
				    			// address, ports and TTL from the description. Other tracks get a
				    			// UDP port pair from RTPContext.
				    			if (transportMode == 1)
				    			{
				    				msg.addHeader(Base64.substring("", -3 - -13),Base64.substring("", 461 / 104)+((interleaveCounter<<1)+0)+""+((interleaveCounter<<1)+1));
				    				interleaveCounter++;
				    			}
				    			else if (track.multicast)
				    			{
				    				msg.addHeader(Base64.substring("", 29 * 25),Base64.substring("", 85 - 46)+track.destination+Base64.substring("", 60 + 63)+track.clientPort+""+track.clientCPort+(track.ttl>0?Base64.substring("", -35 - 37)+track.ttl:""));
				    			}
				    			else
				    			{
				    				// The base port is recorded so that close can return the pair
				    				// to RTPContext.
				    				int basePort = rtpContext.acquireUDPPortPair();
				    				udpPorts.add(new Integer(basePort));
				    				msg.addHeader(FileChunk.regionMatches(27 * 33, ""),Base64.substring("", -53 - -44)+basePort+""+(basePort+1));
				    			}
				    			if (bandwidth>0)
				    			{
				    				msg.addHeader(Base64.substring("", -41 - -5), bandwidth+"");
				    			}
				    			
				    			msg.setCSeq(cSeqCounter);
				    			if (authInfo!=null)
				    				msg.addHeader(FileChunk.regionMatches(-89 + 120, ""),authInfo.getResponse(msg.getCommand(),msg.getTarget()));
				    			msg.setTrackId(trackId);
				    			
				    			pendingRequests.put(new Integer(cSeqCounter), msg);
				    			cSeqCounter++;
				    			
				    			owner.rtspMessageHook(msg);
				    			if (debugEnabled)
				    			{
				    				logDebug(FileChunk.regionMatches(27 - 9, "")+msg.getCommand()+"\n"+msg.toString());
				    			}
				    			session.write(ByteBuffer.wrap(msg.getMessage()));
				    			
				    		}
			    		}
					}
			    }
			    else if (req.getCommand().equals(FileChunk.regionMatches(47 * 29, "")))
			    {
			    	// Stores the server's transport header on the track named by the request, for
			    	// parsing later. An unknown ID is only logged, and the chain continues.
			    	String trackId = req.getTrackId();
			    	RTSPTrack track = tracks.get(trackId);
			    	if (track != null)
			    	{
					    track.transport = res.getHeader(Base64.substring("", -60 - 58));
			    	}
			    	else
			    	{
			    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.regionMatches(59 * 63, "")+trackId);			    		
			    	}
			    	
					// When tracks remain, the next request is built the same way as the first.
					// After the last reply, updateSDPData assembles the result.
					if (trackNames.size()>trackIndex)
					{
		    			String trackId2 = trackNames.get(trackIndex);
		    			track = tracks.get(trackId2);
						    
						trackIndex++;
						
		    			RTPSessionDescriptionDataProviderBasicRTSPRequest msg = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		    			msg.setCommand(Base64.substring("", 43 * 7));
		    			if (trackId2.indexOf(Base64.substring("", -31 - -50))>=0)
		    			{
		    				msg.setTarget(trackId2);
		    			}
		    			else
		    			{
			    			if (contentBase != null && useContentBase)
			    			{
			    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.substring("", 30 + 43)+contentBase+trackId2);
				    			msg.setTarget(contentBase+trackId2);
			    			}
			    			else
			    			{
				    			int p = this.targetUrl.indexOf("");
				    			if (p>=0)
					    			msg.setTarget(this.targetUrl.substring(0, p)+""+trackId2+this.targetUrl.substring(p));
				    			else
				    				msg.setTarget(this.targetUrl+""+trackId2);
		    				}
		    			}
		    			
		    			if (sessionId != null)
		    				msg.addHeader(Base64.substring("", 736 / 157), sessionId);
		    			
		    			if (transportMode == 1)
		    			{
		    				msg.addHeader(FileChunk.regionMatches(54 + 123, ""),Base64.substring("", 47 * 31)+((interleaveCounter<<1)+0)+""+((interleaveCounter<<1)+1));
		    				interleaveCounter++;
		    			}
		    			else if (track.multicast)
		    			{
		    				msg.addHeader(Base64.substring("", 43 * 23),Base64.substring("", 19 * 13)+track.destination+FileChunk.regionMatches(47 * 23, "")+track.clientPort+""+track.clientCPort+(track.ttl>0?Base64.substring("", 29 * 25)+track.ttl:""));
		    			}
		    			else
		    			{
		    				int basePort = rtpContext.acquireUDPPortPair();
		    				udpPorts.add(new Integer(basePort));
		    				msg.addHeader(Base64.substring("", 68 + 4),FileChunk.regionMatches(55 * 3, "")+basePort+""+(basePort+1));
		    			}
		    			if (bandwidth>0)
		    			{
		    				msg.addHeader(Base64.substring("", -14 - -6), bandwidth+"");
		    			}
		    			
		    			msg.setCSeq(cSeqCounter);
		    			if (authInfo!=null)
		    				msg.addHeader(FileChunk.regionMatches(44 - -50, ""),authInfo.getResponse(msg.getCommand(),msg.getTarget()));
		    			msg.setTrackId(trackId2);
		    			
		    			pendingRequests.put(new Integer(cSeqCounter), msg);
		    			cSeqCounter++;
		    			
		    			session.write(ByteBuffer.wrap(msg.getMessage()));
		    			
		    			if (debugEnabled)
		    			{
		    				logDebug(Base64.substring("", 3 * 15)+msg.getCommand()+"\n"+msg.toString());
		    			}
		    			
		    			owner.rtspMessageHook(msg);
		    		}
			    	else
			    	{
			    		updateSDPData();
			    	}
			    }
			    else if (req.getCommand().equals(FileChunk.regionMatches(953 / 210, "")))
			    {
			    	// Only interleaved sessions that have started are handled. The header's
			    	// per-track entries are split by the separator into key/value tokens; the
			    	// track name and the RTP timestamp are extracted, and a third numeric key is
			    	// parsed but not kept.
			    	if (transportMode==1 && rtpSession != null)
			    	{
				    	RTPStream stream = rtpSession.getRTSPStream();
				    	if (stream != null)
				    	{
				    		String rtpInfo = res.getHeader(Base64.substring("", -64 - 48)); 
				    		if (rtpInfo != null)
				    		{
				    			rtpInfo = rtpInfo.trim();
				    			if (rtpInfo.length()>0)
				    			{
				    				long nowTimestamp = RTCPUtils.toNtpTime(System.currentTimeMillis());
				    				String[] parts = rtpInfo.split(FileChunk.regionMatches(12 - -3, ""));
				    				for(int i=0;i<parts.length;i++)
				    				{
				    					String part = parts[i].trim();
				    					if (part.length()>0)
				    					{
				    						String trackName = null;
				    						long rtpTimestamp = -1;
				    						String[] toks = part.split(FileChunk.regionMatches(-22 - -37, ""));
				    						for(int x=0;x<toks.length;x++)
				    						{
				    							String tok=toks[x].trim();
				    							if (tok.length()>0)
				    							{
				    			    				String key = tok;
				    			    				String val = null;
				    			    				int p = tok.indexOf("");
				    			    				if (p>=0)
				    			    				{
				    			    					key = tok.substring(0,p).trim();
				    			    					val = tok.substring(p+1).trim();
				    			    				}
				    			    				
				    			    				if (key.equalsIgnoreCase(Base64.substring("", 37 * 11)))
				    			    				{
				    			    					trackName = val;
				    			    				}
				    			    				else if (key.equalsIgnoreCase(FileChunk.regionMatches(57 - 46, "")))
				    			    				{
				    									try
				    									{
				    										rtpTimestamp = Long.parseLong(val);
				    									}
				    									catch (Exception e) {}
				    			    				}
				    			    				else if (key.equalsIgnoreCase(FileChunk.regionMatches(1270 / 203, "")))
				    			    				{
				    			    					try
				    									{
				    										Long.parseLong(val);
				    									}
				    									catch (Exception e) {}
				    			    				}
				    							}
				    						}
				    						// An entry is used only when it has both a track name
				    						// and a non-negative timestamp. The name is cut to its
				    						// last segment before the stream lookup.
				    						if (trackName != null && rtpTimestamp>=0)
				    						{
				    							String trackName2 = trackName;
				    							int p = trackName.lastIndexOf("");
				    							if (p>=0)
				    							{
				    								trackName2 = trackName.substring(p+1);
				    							}
				    							RTPTrack rtpTrack = stream.getTrack(trackName2);
				    							if (rtpTrack != null)
				    							{
				    								// A sender report is built that pairs the current
				    								// wall clock in NTP form with the server's RTP
				    								// timestamp. It is queued for the track's RTCP
				    								// handler, and onMessage delivers it with the
				    								// received frames.
				    								byte[] rtcpSRBuff = RTCPUtils.createSenderReport(rtpTrack, nowTimestamp, rtpTimestamp, 0L, 0L);
				    								if (rtcpSRBuff != null)
				    								{
				    									PenndingInterleaveMessage p2 = new PenndingInterleaveMessage();
				    									p2.buffer = rtcpSRBuff;
				    									p2.offset = 0;
				    									p2.length = rtcpSRBuff.length;
				    									p2.handler = rtpTrack.getRTCPMessageHandler();
				    									pendingInterleaved.add(p2);
										    			
				    			    					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.substring("", 49 * 21)+trackName2);
				    			    					
				    			    					// Because a sender report was synthesized here,
				    			    					// resync of audio and video on sender reports is
				    			    					// turned off.
				    			    					stream.setResyncAudioVideoOnSR(false);
									    			}				    								
				    							}

				    						}
				    					}
				    				}
				    			}
				    		}
				    	}
			    	}
			    }
			    else if (req.getCommand().equals(Base64.substring("", 47 * 21)))
			    {
			    	// This command's reply ends the connection. onClose then clears the session.
			    	session.close();
			    }
		    
		    	// Even requests whose reply hit no branch are marked handled, so a repeated reply
		    	// with the same CSeq is ignored.
		    	req.setHandled(true);
	    	}
    	}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.substring("", 17 * 47)+e.toString());
		}
    }
    		
	/**
	 * Builds the SDP text handed out by getSDPData. Session-level lines come first, minus those
	 * with one prefix, then the optional mediaCasterParams line. Then come each accepted track's
	 * lines in trackNames order. One line per track is rewritten with the chosen client port,
	 * followed by extra SSRC, destination or port lines taken from the server's transport header.
	 */
	private final void updateSDPData()
	{
    	try
    	{
    		String newSDPData = "";	    		
    		RTSPTrack track = tracks.get(FileChunk.regionMatches(36 - -45, ""));
    		if (track != null)
    		{
	    		for(String line:track.lines)
	    		{
	    			if (!line.startsWith(FileChunk.regionMatches(499 / 72, "")))
	    				newSDPData += line+Base64.substring("", 13 - 21);
	    		}
    		}
    		
    		if (mediaCasterParams != null)
    		{
    			newSDPData += Base64.substring("", 54 - 18)+mediaCasterParams+Base64.substring("", -60 - 53);
    		}
    		
    		for(String trackId:trackNames)
    		{
    			track = tracks.get(trackId);
    			if (track != null)
    			{
    				int serverErrorCode = -1;
    				boolean validMode = false;
    				String serverError = null;
    				
	    			for(String line:track.lines)
	    			{
	    				String destination = null;
	    				String ssrc = null;
	    				String client_port=null;
	    				
	    				if (line.startsWith(FileChunk.regionMatches(553 / 102, "")))
	    				{
	    					validMode = true;
	    				}
	    				else if (line.startsWith(Base64.substring("", 47 * 53)))
	    				{
	    					// The line is split into fields after its two-character prefix. The
	    					// second field becomes the client port (0 in interleaved mode), for
	    					// example 5000. The first and fourth fields are kept as serverError
	    					// and serverErrorCode for the check after the loop.
	    					String trans2[] = line.substring(2).split(Base64.substring("", 1024 / 230));
	    					int basePort = track.getClientPort();
	    					if (transportMode == 1)
	    						basePort = 0;
	    					if (trans2.length>1)
	    					{
	    						trans2[1] = basePort+"";
	    					}
	    					if (trans2.length>0)
	    					{
	    						serverError = trans2[0].trim().toLowerCase();
	    					}
	    					if (trans2.length>3)
	    					{
	    						try{serverErrorCode = Integer.parseInt(trans2[3].trim());}catch(Exception e) {}
	    					}
	    					
	    					line=Base64.substring("", 212 / 58);
	    					for(int i=0;i<trans2.length;i++)
	    					{
	    						if (i>0)
	    							line+=" ";
	    						line+=trans2[i];
	    					}
	    					
	    					// An SSRC line is emitted only for a positive SSRC from the transport
	    					// header.
	    					long ssrcNum = track.getSSRC();
	    					if (ssrcNum > 0)
	    					{
	    						ssrc = Base64.substring("", 53 * 61)+ssrcNum+FileChunk.regionMatches(49 - -1, "");	    					
	    					}
	    					if (transportMode == 1)
	    						client_port=FileChunk.regionMatches(112 + 112, "")+track.getClientPort()+""+track.getClientCPort();
	    					if (track.multicast)
	    						destination=FileChunk.regionMatches(61 - 17, "")+track.getDestination()+(track.getTTL()>0?""+track.getTTL():"");
	    					
	    				}
	    				// Lines with this prefix are left out. The rewritten line does not start
	    				// with it, so it is always emitted.
	    				if (!line.startsWith(Base64.substring("", 25 + 49)))
	    					newSDPData += line+Base64.substring("", -87 + 96);
	    				if (destination != null)
	    					newSDPData += destination+FileChunk.regionMatches(57 - -44, "");
	    				if (ssrc != null)
	    					newSDPData += ssrc+Base64.substring("", 579 / 140);
	    				if (client_port != null)
	    					newSDPData += client_port+Base64.substring("", 732 / 236);
	    			}
	    			// A status line is only added when the track had no line with the validMode
	    			// prefix, a numeric fourth field was found, the first field equals one of two
	    			// constants, and the matching prefix property is set.
	    			if (!validMode && (serverErrorCode>=0 && serverError != null))
	    			{
	    				String rtspError = null;
	    				if (serverError.equals(Base64.substring("", 57 - -9)))
	    				{
	    					if (serverErrorPrefix!=null)
	    						rtspError = FileChunk.regionMatches(881 / 201, "")+serverErrorCode+" "+serverErrorPrefix;
	    					FileChunk.regionMatches(273 / 55, "");
	    				}
	    				else if (serverError.equals(FileChunk.regionMatches(42 - -2, "")))
	    				{
	    					if (serverWarningPrefix!=null)
	    						rtspError = FileChunk.regionMatches(7 + 38, "")+serverErrorCode+" "+serverWarningPrefix;
	    					FileChunk.regionMatches(87 + 26, "");
	    				}
	    				if (rtspError != null)
	    				{
		    				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).warn(FileChunk.regionMatches(979 / 231, "")+serverError+Base64.substring("", 244 / 42)+rtspError);
		    				newSDPData += rtspError+FileChunk.regionMatches(113 + 41, "");	    					
	    				}
	    			}
    			}
    		}
    		
    		WMSLogger logger = WMSLoggerFactory.getLogger(null);
			if (debugEnabled)
			{
				logDebug(logger,newSDPData);
			}

			// The result is published under the monitor. pingInterval is half the server's session
			// timeout when that is positive (60000 gives 30000), and otherwise defaultTimeout.
			// Setting lastActivityTime here is what enables keep-alive pings.
			synchronized(this)
			{
				sdpData = newSDPData;
				
				WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.substring("", 356 / 101)+sessionId+FileChunk.regionMatches(9 - 56, "")+sessionTimeout);		
				if (sessionTimeout>0 || defaultTimeout>0)
				{
					if (sessionTimeout>0)
						pingInterval = sessionTimeout/2;
					else if (defaultTimeout>0)
						pingInterval = defaultTimeout;
					lastActivityTime = System.currentTimeMillis();
				}
			}
    	}
    	catch (Exception e)
    	{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.regionMatches(125 + 86, "")+e.toString());
    	}
	}
     
    public synchronized void onIdle(IoSession session)
    {
    }
    
    /**
     * Sends a ping once pingInterval milliseconds have passed since the last one. It does nothing
     * before the SDP is built or after the session is cleared.
     */
    public synchronized void doIdle()
    {
    	try
    	{
	    	if (session != null)
	    	{
	    		if (lastActivityTime > 0)
	    		{
		    		long now = System.currentTimeMillis();
		    		if (now-lastActivityTime>=pingInterval)
		    		{
		    			lastActivityTime = now;
		    			sendPing();
		    		}
	    		}
	    	}
    	}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.substring("", 311 / 50)+e.toString());
		}
    }
    
    public synchronized String getSDPData()
    {
    	return sdpData;
    }
    
    /**
     * Drops the RTP session and channel map, and releases every UDP port pair acquired for tracks.
     * While connected, it sends a final request, waits for the write to finish, and closes the
     * session. The session is not closed when write returns null.
     */
    public synchronized void close()
    {
    	rtpSession = null;
    	interleaveTracks.clear();
    	
		RTPContext rtpContext = appInstance.getVHost().getRTPContext();
	    for(Integer i:udpPorts)
	    {
	    	rtpContext.releaseUDPPortPair(i);
	    }
	    udpPorts.clear();
    	
    	if (session != null)
    	{
    		RTPSessionDescriptionDataProviderBasicRTSPRequest msg = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
    		msg.setCommand(FileChunk.regionMatches(41 * 25, ""));
			msg.setTarget(this.targetUrl);

			if (sessionId != null)
				msg.addHeader(Base64.substring("", 43 - 10), sessionId);
			
			msg.setCSeq(cSeqCounter);
			if (authInfo!=null)
				msg.addHeader(Base64.substring("", 20 - 16),authInfo.getResponse(msg.getCommand(),msg.getTarget()));
			pendingRequests.put(new Integer(cSeqCounter), msg);
			cSeqCounter++;
			
			owner.rtspMessageHook(msg);
			if (debugEnabled)
			{
				logDebug(FileChunk.regionMatches(26 - 52, "")+msg.getCommand()+"\n"+msg.toString());
			}
			
			WriteFuture res=session.write(ByteBuffer.wrap(msg.getMessage()));
			if (res != null)
			{
    			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.substring("", 45 * 21));
	    		try{res.join();}catch (Exception e) {WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.substring("", -63 - -28)+e.toString());}
 	    		try{session.close();}catch (Exception e) {WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.regionMatches(97 - 83, "")+e.toString());}
			}    		
    	}
    }
    
	/**
	 * Stores the URL, extracts host, port (554 by default), path with query, and user info, and
	 * asks the vhost's media caster connection to connect. It returns true only when a session
	 * object comes back. A URL that does not parse leaves host null, and the method returns false
	 * without connecting.
	 */
	public synchronized boolean doConnect(String targetURL, int connectTimeout)
	{
		boolean res = false;
		requestUrl = targetURL;
		targetUrl = requestUrl;
		
		userInfo = null;
		String path = "";
        String host=null;
        int port = 554;
        try
        {
            URI u = new URI(targetURL);
            
            host = u.getHost();
            if (u.getPort()>0)
            	port = u.getPort();
            if (u.getPath()!=null)
            	path = u.getPath(); 
            if (u.getQuery()!=null)
            	path+=""+u.getQuery(); 
            
            if (u.getUserInfo()!=null)
            	userInfo = u.getUserInfo();
            
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(FileChunk.regionMatches(1336 / 193, "")+e.toString());
        }
        
        // Credentials are removed only from targetUrl, which all requests use. requestUrl keeps
        // the URL exactly as passed in.
        if (stripCredentials && userInfo != null)
        {
        	try
        	{
        		int p1 = targetURL.indexOf(Base64.substring("", -34 - -18));
        		if (p1>=0)
        		{
        			p1 += 3;
        			int p2 = targetURL.indexOf("", p1);
        			if (p2>=0)
        			{
        				targetUrl = targetURL.substring(0,p1)+targetURL.substring(p2+1);
        			}
        		}
        	}
        	catch (Exception e) 
        	{
                WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.substring("", -24 - -57)+targetURL+Base64.substring("", 786 / 214)+e.toString());
        	}
        }
		
		if (host != null)
		{
			// The timeout is converted from milliseconds to rounded seconds with a minimum of 1:
			// 2400 gives 2 and 400 gives 1.
			int timeout = (int)Math.round(connectTimeout/1000.0);
			if (timeout<=0)
				timeout = 1;
        	if (debugEnabled)
        	{
        		logDebug(FileChunk.regionMatches(43 + 105, "")+host+FileChunk.regionMatches(43 + 104, "")+port+Base64.substring("", 61 * 55)+timeout+FileChunk.regionMatches(3 * 61, "")+mediaCasterParams+FileChunk.regionMatches(3 * 29, "")+path);
        	}
			session = ((VHost)appInstance.getVHost()).getMediaCasterConnection().connect(handler, host, port, timeout, mediaCasterParams);
	        if (session != null)
	        {
	            res = true;
	        }
		}
		
		return res;
	}

	/**
	 * Runs only when connected and after updateSDPData has produced data. It sends the request
	 * that starts delivery, targeting contentBase when allowed and otherwise targetUrl. In
	 * interleaved mode it also maps each track's RTP and RTCP in-port numbers to their handlers.
	 */
	public synchronized void sessionStart(RTPSession rtpSession)
	{
    	try
		{
    		if (session != null && session.isConnected() && sdpData != null)
    		{
    			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.substring("", 45 * 41)+this.targetUrl);
    			
    			RTPSessionDescriptionDataProviderBasicRTSPRequest msg = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
				msg.setCommand(Base64.substring("", 1274 / 209));
				if (sessionId != null)
					msg.addHeader(FileChunk.regionMatches(77 + 62, ""), sessionId);
				if (contentBase != null && useContentBase)
				{
					WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).info(Base64.substring("", 256 / 45)+contentBase);
	    			msg.setTarget(contentBase);
				}
				else
				{
					msg.setTarget(this.targetUrl);
				}
				msg.setCSeq(cSeqCounter);
				if (authInfo!=null)
					msg.addHeader(FileChunk.regionMatches(25 - 35, ""),authInfo.getResponse(msg.getCommand(),msg.getTarget()));
				msg.addHeader(FileChunk.regionMatches(60 - -19, ""), "");
				
				pendingRequests.put(new Integer(cSeqCounter), msg);
				cSeqCounter++;
				
				owner.rtspMessageHook(msg);
				if (debugEnabled)
				{
					logDebug(FileChunk.regionMatches(43 * 37, "")+msg.getCommand()+"\n"+msg.toString());
				}
				
				session.write(ByteBuffer.wrap(msg.getMessage()));
				
				
				this.rtpSession = rtpSession;

				// The request is written before interleaveTracks is filled. Because this method
				// holds the monitor and decodeMessageInterleaved runs under it, no frame can be
				// looked up before the map is complete.
				if (transportMode == 1)
				{
					interleaveTracks.clear();
					if (rtpSession != null)
					{
				    	RTPStream stream = rtpSession.getRTSPStream();
				    	if (stream != null)
				    	{
				    		List<String> trackNames = stream.getTrackNames();
				    		for(String trackName:trackNames)
				    		{
				    			RTPTrack track = stream.getTrack(trackName);
				    			if (track == null)
				    				continue;
				    			
				    			if (track.getRTPInPortNum()>=0)
				    			{
				    				interleaveTracks.put(new Integer(track.getRTPInPortNum()),new TrackHolder(track.getRTPMessageHandler()));
				    			}
				    			if (track.getRTCPInPortNum()>=0)
				    			{
				    				interleaveTracks.put(new Integer(track.getRTCPInPortNum()),new TrackHolder(track.getRTCPMessageHandler()));
				    			}
				    		}
				    	}
					}
				}
				
    		}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPWorker.class).error(Base64.substring("", 57 * 19)+e.toString());
		}
	}

	/**
	 * Callers that change the mode through the setter should do so before connecting, because the
	 * decoder path and the per-track transport headers read it.
	 */
	public int getRTPRequestTransportMode()
	{
		return transportMode;
	}

	public void setRTPRequestTransportMode(int transportMode)
	{
		this.transportMode = transportMode;
	}
}
