/*
 * Holds the state of one RTSP/RTP client session: its id, the RTP streams it owns, client and
 * server addresses, authentication handlers, redirect settings and per-track packetizer overrides.
 * Streams are kept both in a map by id and in a list in insertion order, and the last-added stream
 * acts as the session's main stream for I/O accounting and logging. setAppInstance registers the
 * session with an application and arms shutdown, and shutdown runs its teardown at most once per
 * arming. RTSP method events are delivered to registered action listeners through a snapshot of
 * the listener list, so the list can change while events are delivered.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.support.BaseIoSession;

public class RTPSession
{	
	/**
	 * Values for lastAuthenticateMethod. This class only stores the value set through
	 * setLastAuthenticateMethod and never reads it itself.
	 */
	public static final int AUTHMETHOD_UNKNOWN = 0;
	public static final int AUTHMETHOD_PLAY = 1;
	public static final int AUTHMETHOD_PUBLISH = 2;
	
	protected String sessionId = null;
	protected String rtspTunnelingSessionId = null;
	/**
	 * Streams keyed by stream id. addRTSPStream and removeRTSPStream update this map and
	 * streamsOrder together.
	 */
	protected Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	/**
	 * Streams in the order they were added. Its last element is what the no-argument getRTSPStream
	 * returns.
	 */
	protected List<RTPStream> streamsOrder = new ArrayList<RTPStream>();
	
	protected IVHost vhost = null;
	
	protected String userAgent = Base64.substring("", -5 - 29);
	protected String cookieStr = null;
	protected String ip = Base64.substring("", -36 - -63);
	
	protected boolean isSessionValid = true;
	protected IAuthenticateRTSP authenticatePlayHandler = null;
	protected IAuthenticateRTSP authenticatePublishHandler = null;
	protected int lastAuthenticateMethod = AUTHMETHOD_UNKNOWN;
	protected IApplicationInstance appInstance = null;
	/**
	 * Set to the same instance as appInstance under lock and cleared by the first shutdown call. A
	 * non-null value is what lets shutdown run its teardown, so teardown happens once per
	 * setAppInstance.
	 */
	protected IApplicationInstance appInstanceShutdown = null;
	protected boolean loggedConnect = false;
	protected WMSProperties properties = new WMSProperties();
	
	protected boolean isDescribe = false;
	protected boolean isAnnounce = false;
	/**
	 * Created with this session as owner. shutdown unhooks it and nulls the field, so
	 * getRTPWriteListener returns null after a shutdown.
	 */
	protected RTPWriteListener rtpWriteListener = new RTPWriteListener(this);
	/**
	 * Wall-clock milliseconds taken in the constructor.
	 */
	protected long timeCreated = -1;
	
	/**
	 * Running I/O counter for the session. The two fields below hold the snapshots taken by the
	 * previous addIOPerformance and addIOPerformance2 calls, so each of the two callers is
	 * credited against its own last snapshot.
	 */
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
	protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected boolean isConnected = false;
	protected RTPIdleHandler idleHandler = null;
	
	protected String serverIp = null;
	protected int serverPort = 80;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;

	protected List<IRTSPActionNotify> actionListeners = new ArrayList<IRTSPActionNotify>();
	
	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	
	/**
	 * Stays -1 until setAppInstance copies the application's RTP idle frequency.
	 */
	protected int idleFrequency = -1;

	protected boolean debugRTSPSession = false;

	/**
	 * -1 marks a play range bound that has not been set.
	 */
	protected double rtspPlayRangeStart = -1;
	protected double rtspPlayRangeStop = -1;
	
	protected boolean shutdownClient = false;
	
	/**
	 * Per-track packetizer overrides keyed by track id. Each map stays null until the first put
	 * call for its media kind, and the get methods read it before the RTPContext defaults.
	 */
	protected Map<Integer, RTPPacketizerItem> audioPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> videoPacketizers = null;
	protected Map<Integer, RTPPacketizerItem> streamPacketizers = null;
	
	protected boolean redirectSession = false;
	/**
	 * Status code used when the session is redirected. redirectSession(url) keeps it,
	 * redirectSession(url, code) and setRedirectSessionCode replace it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionMessage = FileChunk.regionMatches(185 / 42, "");
	protected String redirectSessionURL = null;
	
	/**
	 * Guards only the hand-off of appInstanceShutdown between setAppInstance and shutdown.
	 */
	protected Object lock = new Object();
	protected BaseIoSession ioSession = null;
	
	/**
	 * The session starts valid and not connected. The connection holder is created without a
	 * client and given connection type 1.
	 */
	public RTPSession(String sessionId)
	{
		this.sessionId = sessionId;
		timeCreated = System.currentTimeMillis();
		connectionHolder.setConnectionType(1);
	}

	public void acceptSession()
	{
		isSessionValid = true;
	}

	public void rejectSession()
	{
		isSessionValid = false;
	}

	public String getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	public void addRTSPStream(RTPStream rtspStream)
	{
		// The stream is bound to this session before it is stored. With a duplicate id, the map
		// keeps only the new stream but the list holds both, and the older one stays the ordered
		// list's entry until removed.
		rtspStream.setSession(this);
		streams.put(rtspStream.getStreamId(), rtspStream);
		streamsOrder.add(rtspStream);
	}
	
	public RTPStream removeRTSPStream(String streamId)
	{
		// Returns null for an unknown id and leaves the ordered list untouched. For a known id,
		// List.remove drops the first list entry equal to the removed stream.
		RTPStream rs = streams.remove(streamId);
		if(rs != null)
			streamsOrder.remove(rs);
		
		return rs;
	}
	
	public RTPStream getRTSPStream(String streamId)
	{
		return streams.get(streamId);
	}
	
	/**
	 * Returns the most recently added stream still listed, or null for an empty session. For
	 * example, after adding an audio stream and then a video stream, the video stream is returned.
	 */
	public RTPStream getRTSPStream()
	{
		RTPStream rtspStream = null;
		if(streamsOrder.size()>0)
			rtspStream = streamsOrder.get(streamsOrder.size()-1);
		
		return rtspStream;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public String getUserAgent()
	{
		return this.userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
	
	public void touch()
	{
		// Forwards the touch to each stream in the map. A session with no streams does nothing.
		for(RTPStream rtspStream : this.streams.values())
		{
			rtspStream.touch();
		}
	}
	
	public void shutdown()
	{
		// Shuts down with a fresh default request status.
		this.shutdown(new RTPRequestStatus());
	}
	
	public void shutdown(RTPRequestStatus requestStatus)
	{
		// The armed check and the clearing of appInstanceShutdown happen together under lock, so
		// among concurrent callers only one sees true. The teardown then runs outside the lock.
		// Calling shutdown before setAppInstance, after setAppInstance(null), or a second time
		// does nothing.
		boolean shutdown = false;
		
		synchronized (lock)
		{
			if (appInstanceShutdown != null)
			{
				appInstanceShutdown = null;
				shutdown = true;
			}
		}
		
		if (shutdown)
		{
			// The connection counter is released only while the session is marked connected, and
			// the flag is cleared afterwards, so the release is not repeated.
			if (isConnected())
			{
				if (appInstance != null)
				{
					// disconnectConnectionHolder always returns a new array unless it throws, so
					// verifyKey runs after every release made here.
					byte[] lc = this.disconnectConnectionHolder(appInstance);
					if (lc != null)
						this.verifyKey(lc);
				}
				setConnected(false);
			}
	
			// The session is unregistered from the application before its streams are shut down.
			appInstance.removeRTPSession(this);
	
			for(RTPStream rs : streams.values())
			{
				// Each stream's exception is logged and swallowed, so one failing stream does not
				// stop the others from shutting down.
				try 
				{ 
					rs.shutdown(requestStatus); 
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.substring("", 395 / 94) + e.toString());						
				}
			}
			
			// Both collections are cleared after the loop rather than during it, because changing
			// the map while iterating its values would throw ConcurrentModificationException.
			streams.clear();
			streamsOrder.clear();
	
			if (rtpWriteListener != null)
				rtpWriteListener.unhook();
			
			rtpWriteListener = null;
		}
	}	
	
	// Decodes the connection key and releases this session from the application's connection counter.
    private final byte[] disconnectConnectionHolder(IApplicationInstance appInstance)
    {
    	byte[] lc = null;
		// Works on a copy, so the shared ModuleConnect.lc array is left unchanged.
		lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
		byte[] sginfo2 = ((BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 44 - 54))).toByteArray();
		// Each byte is XORed with a byte of the looked-up value at index (i + 11) modulo its
		// length. For a 4-byte value, byte 0 uses index 3 and byte 1 uses index 0.
		for (int i=0; i<lc.length; i++)
		{
			lc[i] ^= sginfo2[(i + 11) % sginfo2.length];
		}

		// The vhost's application write lock is held only around the counter release and is
		// unlocked in finally. A failed release is logged and the key array is still returned.
		WMSReadWriteLock rwLock = appInstance.getVHost().getApplicationLock();
		rwLock.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().disconnect(this.getConnectionHolder(), lc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPSession.class).error(Base64.substring("", 89 + 7) + e.toString());						
		}
		finally
		{
			rwLock.writeLock().unlock();
		}
    	
    	return lc;
    }

	// Compares the key against the expected one and terminates the process on a mismatch.
	private final void verifyKey(byte[] lc)
	{
		// Builds the expected bytes from a fresh copy of ModuleConnect.lc. Each byte is XORed with
		// a byte of one looked-up value at offset 11 and a byte of another at offset 8, each
		// wrapped by that value's length.
		byte[] ac = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, ac, 0, ModuleConnect.lc.length);
		BigInteger keyinfo = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 58 - 24));
		BigInteger sginfo2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.regionMatches(-7 - 7, ""));
		byte[] keybytes = keyinfo.toByteArray();
		byte[] sginfobytes = sginfo2.toByteArray();
		for (int i=0; i<ModuleConnect.lc.length; i++)
		{
			ac[i] ^= keybytes[(i + 11) % keybytes.length];		
			ac[i] ^= sginfobytes[(i + 8) % sginfobytes.length];	
			// Comparison is byte by byte in index order. The first differing byte logs both values
			// and exits the JVM, so later bytes are never checked.
			if (lc[i] != ac[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.substring("", -26 - -37) + lc[i] + "" + ac[i]);						
				System.exit(1);
			}
		}
	}

	public boolean isSessionValid()
	{
		return isSessionValid;
	}

	public void setSessionValid(boolean isSessionValid)
	{
		this.isSessionValid = isSessionValid;
	}
	
	public IAuthenticateRTSP getAuthenticatePublishHandler()
	{
		return this.authenticatePublishHandler;
	}
	
	public void setAuthenticatePublishHandler(IAuthenticateRTSP authenticatePublishHandler)
	{
		this.authenticatePublishHandler = authenticatePublishHandler;
	}
	
	public IAuthenticateRTSP getAuthenticatePlayHandler()
	{
		return this.authenticatePlayHandler;
	}
	
	public void setAuthenticatePlayHandler(IAuthenticateRTSP authenticatePlayHandler)
	{
		this.authenticatePlayHandler = authenticatePlayHandler;
	}
	
	public int getLastAuthenticateMethod()
	{
		return this.lastAuthenticateMethod;
	}
	
	public void setLastAuthenticateMethod(int lastAuthenticateMethod)
	{
		this.lastAuthenticateMethod = lastAuthenticateMethod;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		// The session is registered with the new instance before the field is set. A new instance
		// is added without removing the session from an earlier one. Passing null disarms shutdown
		// and leaves idleFrequency as it was.
		if (appInstance != null)
			appInstance.addRTPSession(this);
		
		this.appInstance = appInstance;
		synchronized (this.lock)
		{
			// Arms shutdown with the same instance that shutdown will later unregister from.
			this.appInstanceShutdown = appInstance; 
		}
		
		// The idle frequency is refreshed from every non-null instance passed in.
		if (appInstance != null)
			setIdleFrequency(appInstance.getRTPIdleFrequency());
	}

	public boolean isLoggedConnect()
	{
		return loggedConnect;
	}
	
	public void setLoggedConnect(boolean loggedConnect)
	{
		this.loggedConnect = loggedConnect;
	}
	
	public String getIp()
	{
		return ip;
	}
	
	public void setIp(String ip)
	{
		this.ip = ip;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public boolean isDescribe()
	{
		return isDescribe;
	}

	public void setDescribe(boolean isDescribe)
	{
		this.isDescribe = isDescribe;
	}

	public boolean isAnnounce()
	{
		return isAnnounce;
	}

	public void setAnnounce(boolean isAnnounce)
	{
		this.isAnnounce = isAnnounce;
	}
	
	public boolean isAnnounceOrDescribe()
	{
		// True when either flag is set. The non-short-circuit OR gives the same result as || here,
		// since both operands are plain fields.
		return isAnnounce | isDescribe;
	}
	
	public RTPWriteListener getRTPWriteListener()
	{
		return rtpWriteListener;
	}
	
	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		// Without a stream, or while the last-added stream has no media stream, nothing is
		// credited and the snapshot is not advanced. The next credited call then covers the whole
		// interval since the previous snapshot.
		RTPStream rs = this.getRTSPStream();
		if (rs == null)
			return;
		
		if (rs.getStream() != null)
		{
			// The counter is cloned, so the stored snapshot does not change as the live counter
			// keeps counting.
			IOPerformanceCounter ioPerformanceUpdate = getIOPerformanceCounter().clone();
			
			// The caller's counter receives the current snapshot and the previous one through
			// addDifference. The current snapshot then becomes the base for the next call.
			ioPerformanceCounter.addDifference(ioPerformanceUpdate, totalIOPerformanceLast);
			
			totalIOPerformanceLast = ioPerformanceUpdate;
		}		
	}

	public void addIOPerformance2(IOPerformanceCounter ioPerformanceCounter2)
	{
		// Same rules as addIOPerformance, but tracked against its own snapshot, so calls to one
		// method do not shift the other's base.
		RTPStream rs = this.getRTSPStream();
		if (rs == null)
			return;
		
		if (rs.getStream() != null)
		{
			IOPerformanceCounter ioPerformanceUpdate = getIOPerformanceCounter().clone();
			
			ioPerformanceCounter2.addDifference(ioPerformanceUpdate, totalIOPerformance2Last);
			
			totalIOPerformance2Last = ioPerformanceUpdate;
		}		
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}

	public boolean isConnected()
	{
		return isConnected;
	}

	public void setConnected(boolean isConnected)
	{
		this.isConnected = isConnected;
	}

	public RTPIdleHandler getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(RTPIdleHandler connectionIdleHandler)
	{
		this.idleHandler = connectionIdleHandler;
	}

	public String getServerIp()
	{
		return serverIp;
	}

	public void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public int getServerPort()
	{
		return serverPort;
	}

	public void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public String getUri()
	{
		return uri;
	}

	public void setUri(String uri)
	{
		this.uri = uri;
	}

	public String getReferrer()
	{
		return referrer;
	}

	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public void updateLoggingValues()
	{
		// Requires appInstance and the vhost to be set, or a NullPointerException is thrown. The
		// session id must parse as a decimal int, or Integer.parseInt throws NumberFormatException
		// before any further value is set.
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", -11 - 18), new Integer(Integer.parseInt(this.getSessionId())));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(5 * 51, ""), this.ip);
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 983 / 161), "");
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 17 * 51), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(13 * 39, ""), appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 51 - -28), getVHost().getName());
		
		String uri = this.getUri();
		String queryStr = this.getQueryStr();
		
		// The query string is appended only to the local copy of the URI. The field this.uri keeps
		// the bare URI, which two of the keys below use.
		if (queryStr != null && queryStr.length() > 0)
			uri += "" + queryStr;
		
		String referrer = this.getReferrer();
		// Null is replaced by an empty string in the local copy only. The field is left as it was.
		if (referrer == null) referrer = "";
		referrer.replace("", FileChunk.regionMatches(47 * 3, ""));
		
		String streamFullURL = "";
		
		// A prefix built from the server IP and port is added only for a non-null URI that lacks a
		// marker string, compared case-insensitively. A null URI leaves the prefix empty.
		if (uri != null && uri.toLowerCase().indexOf(Base64.substring("", 61 * 31)) < 0)
		{
			streamFullURL = Base64.substring("", 51 * 29) + this.serverIp + "" + this.serverPort;
			if (!uri.startsWith(""))
				streamFullURL = "" + streamFullURL;
		}
		
		String streamName = null;
		RTPStream rs = this.getRTSPStream();
		if (rs != null)
			streamName = rs.getStreamNameLogging();
		
		// Of these four keys, the first and third get the URI with its query string, and the
		// second and fourth get the bare this.uri.
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 305 / 66), streamFullURL + uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 79 - 36), streamFullURL + this.uri);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(16 - -17, ""), streamFullURL + uri);
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 43 * 61), streamFullURL + this.uri);
		
		// Without a stream name the key is removed, so a value put earlier for another session is
		// not carried into this one.
		if (streamName != null)
			WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 48 - 6), streamName);
		else
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 21 - -52));
		
		// A null query removes all three query keys. An empty query still sets them to the empty
		// string.
		if (queryStr != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 715 / 216), queryStr);						
			WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(73 - 37, ""), queryStr);
			WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 5 + 76), queryStr);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 67 + 72));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(7 + 31, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(39 * 55, ""));
		}
		
		// Logs the referrer field itself, not the local copy, so a null referrer is passed on as
		// null.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(-30 - -40, ""), this.referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 37 * 7), userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 808 / 117), serverIp);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(546 / 125, ""), serverPort);
		
		long bytesOut = 0;
		long bytesIn = 0;
		// Byte counts stay 0 when the session has no stream, even if the counter has data.
		if (rs != null)
		{
			bytesOut = getIOPerformanceCounter().getMessagesOutBytes();
			bytesIn = getIOPerformanceCounter().getMessagesInBytes();
		}
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(-29 - 41, ""), new Long(bytesOut));
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 1135 / 242), new Long(bytesIn));
		// Elapsed time is divided by 1000.0, so a timer reading of 2500 is logged as 2.5.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(1068 / 211, ""), new Double(elapsedTime.getTime()/1000.0));
		
		if (rs != null)
		{
			// File details are logged only when the last-added stream has a media reader.
			// Otherwise these keys keep whatever value they already had.
			IMediaReader mediaReader = rs.getMediaReader();
			if (mediaReader != null)
			{
				WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(37 * 51, ""), mediaReader.getPath());
				WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(33 - 14, ""), mediaReader.getMediaExtension());
				WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 1364 / 241), new Long(mediaReader.getLength()));
				WMSLoggerFactory.putGlobalLogValue(Base64.substring("", 1007 / 246), new Double(mediaReader.getDuration()/1000.0));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(60 - 50, ""), new Long(rs.getVODLastTimeTC()));
			}
		}
	}
	
	public void clearLoggingValues()
	{
		// Removes a fixed set of 25 global log keys, so values set for this session are not left
		// behind for later log lines.
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 46 + 19));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 3 * 33));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 54 + 77));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(5 * 61, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 49 * 39));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(36 + 69, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 45 + 36));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 41 * 63));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 370 / 111));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(-41 - 35, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(53 * 5, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(40 + 109, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 53 * 43));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(17 * 29, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", -4 - 45));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(-65 - 25, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", -51 - 56));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 34 - 9));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(13 * 45, ""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("", 31 * 37));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(33 * 7, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(998 / 181, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(1391 / 246, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(61 * 55, ""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(442 / 77, ""));
	}
	
	// RTSP / RTP Event Hooks

	public void addActionListener(IRTSPActionNotify actionListener)
	{
		// The listener list is guarded by its own monitor. A listener added twice receives each
		// event twice, and each remove call takes out one occurrence.
		synchronized(actionListeners)
		{
			actionListeners.add(actionListener);
		}
	}
	
	public void removeActionListener(IRTSPActionNotify actionListener)
	{
		synchronized(actionListeners)
		{
			actionListeners.remove(actionListener);
		}
	}
	
	private final List<IRTSPActionNotify> copyActionListeners()
	{
		// Returns null when no listener is registered, so the event methods skip the loop.
		// Listeners run outside the lock on this copy, so a listener may add or remove listeners
		// during an event without deadlock or ConcurrentModificationException. Such changes apply
		// from the next event.
		List<IRTSPActionNotify> listenersCopy = null;
		
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				listenersCopy = new ArrayList<IRTSPActionNotify>();
				listenersCopy.addAll(actionListeners);
			}
		}
		
		return listenersCopy;
	}
	
	public void onDescribe(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		// Listeners are called in registration order. An exception from one listener propagates to
		// the caller, and the listeners after it are not called for that event.
		List<IRTSPActionNotify> listenersCopy = copyActionListeners();
		if (listenersCopy != null)
			for (IRTSPActionNotify listener : listenersCopy )
				listener.onDescribe(this, request, response);
	}
	
	public void onAnnounce(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> listenersCopy = copyActionListeners();
		if (listenersCopy != null)
			for (IRTSPActionNotify listener : listenersCopy )
				listener.onAnnounce(this, request, response);
	}
	
	public void onGetParameter(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> listenersCopy = copyActionListeners();
		if (listenersCopy != null)
			for (IRTSPActionNotify listener : listenersCopy )
				listener.onGetParameter(this, request, response);
	}
	
	public void onSetParameter(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> listenersCopy = copyActionListeners();
		if (listenersCopy != null)
			for (IRTSPActionNotify listener : listenersCopy )
				listener.onSetParameter(this, request, response);
	}
		
	public void onOptions(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> listenersCopy = copyActionListeners();
		if (listenersCopy != null)
			for (IRTSPActionNotify listener : listenersCopy )
				listener.onOptions(this, request, response);
	}
	
	public void onPause(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> listenersCopy = copyActionListeners();
		if (listenersCopy != null)
			for (IRTSPActionNotify listener : listenersCopy )
				listener.onPause(this, request, response);
	}
	
	public void onPlay(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> listenersCopy = copyActionListeners();
		if (listenersCopy != null)
			for (IRTSPActionNotify listener : listenersCopy )
				listener.onPlay(this, request, response);
	}
	
	public void onRecord(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> listenersCopy = copyActionListeners();
		if (listenersCopy != null)
			for (IRTSPActionNotify listener : listenersCopy )
				listener.onRecord(this, request, response);
	}
	
	public void onRedirect(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> listenersCopy = copyActionListeners();
		if (listenersCopy != null)
			for (IRTSPActionNotify listener : listenersCopy )
				listener.onRedirect(this, request, response);
	}
			
	public void onSetup(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> listenersCopy = copyActionListeners();
		if (listenersCopy != null)
			for (IRTSPActionNotify listener : listenersCopy )
				listener.onSetup(this, request, response);
	}

	public void onTeardown(RTSPRequestMessage request, RTSPResponseMessages response)
	{
		List<IRTSPActionNotify> listenersCopy = copyActionListeners();
		if (listenersCopy != null)
			for (IRTSPActionNotify listener : listenersCopy )
				listener.onTeardown(this, request, response);
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}
	
	public boolean isDebugRTSPSession()
	{
		return debugRTSPSession;
	}

	public void setDebugRTSPSession(boolean debugRTSPSession)
	{
		this.debugRTSPSession = debugRTSPSession;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}	
	
	public double getRTSPPlayRangeStart()
	{
		return rtspPlayRangeStart;
	}

	public void setRTSPPlayRangeStart(double rtspPlayRangeStart)
	{
		this.rtspPlayRangeStart = rtspPlayRangeStart;
	}

	public double getRTSPPlayRangeStop()
	{
		return rtspPlayRangeStop;
	}

	public void setRTSPPlayRangeStop(double rtspPlayRangeStop)
	{
		this.rtspPlayRangeStop = rtspPlayRangeStop;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}
	
	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}
	
	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public void setIOPerformanceCounter(IOPerformanceCounter ioPerformanceCounter)
	{
		this.ioPerformanceCounter = ioPerformanceCounter;
	}

	public boolean isShutdownClient()
	{
		return shutdownClient;
	}

	public void setShutdownClient(boolean shutdownClient)
	{
		this.shutdownClient = shutdownClient;
	}
	
	
	public RTPPacketizerItem getAudioPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int trackId)
	{
		RTPPacketizerItem packetizerItem = null;
		
		// The condition is true on entry, so the session override for the track is tried first.
		// When the map is null or has no entry, the RTPContext supplies the item for the given
		// application.
		if (packetizerItem == null)
			packetizerItem = (audioPacketizers != null ? audioPacketizers.get(new Integer(trackId)) : null);
		if (packetizerItem == null)
			packetizerItem = rtpContext.getAudioPacketizerItem(appInstance, trackId);
		
		return packetizerItem;
	}
	
	public RTPPacketizerItem getVideoPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int trackId)
	{
		// Same lookup order as for audio: the session's video override first, then the
		// RTPContext's item for the application.
		RTPPacketizerItem packetizerItem = null;

		if (packetizerItem == null)
			packetizerItem = (videoPacketizers != null ? videoPacketizers.get(new Integer(trackId)) : null);
		if (packetizerItem == null)
			packetizerItem = rtpContext.getVideoPacketizerItem(appInstance, trackId);
		
		return packetizerItem;
	}
	
	public RTPPacketizerItem getStreamPacketizerItem(RTPContext rtpContext, IApplicationInstance appInstance, int trackId)
	{
		// Same lookup order for the stream kind: session override first, then the RTPContext's
		// item.
		RTPPacketizerItem packetizerItem = null;
		
		if (packetizerItem == null)
			packetizerItem = (streamPacketizers != null ? streamPacketizers.get(new Integer(trackId)) : null);
		
		if (packetizerItem == null)
			packetizerItem = rtpContext.getStreamPacketizerItem(appInstance, trackId);
		
		return packetizerItem;
	}

	public void putAudioPacketizerItem(int trackId, String packetizerName)
	{
		// The map is created on first use. A second put for the same track replaces the earlier
		// override.
		if (audioPacketizers == null)
			audioPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		audioPacketizers.put(new Integer(trackId), new RTPPacketizerItem(packetizerName));
	}

	public void putVideoPacketizerItem(int trackId, String packetizerName)
	{
		// Created on first use. Later puts for a track replace its override.
		if (videoPacketizers == null)
			videoPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		videoPacketizers.put(new Integer(trackId), new RTPPacketizerItem(packetizerName));
	}

	public void putStreamPacketizerItem(int trackId, String packetizerName)
	{
		// Created on first use. Later puts for a track replace its override.
		if (streamPacketizers == null)
			streamPacketizers = new HashMap<Integer, RTPPacketizerItem>();
		
		streamPacketizers.put(new Integer(trackId), new RTPPacketizerItem(packetizerName));
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getTimeRunning()
	{
		// Formatted running time from the session's elapsed timer.
		return this.elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return this.elapsedTime.getTimeSeconds();
	}
	
	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean sessionDirect)
	{
		this.redirectSession = sessionDirect;
	}

	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int sessionRedirectCode)
	{
		this.redirectSessionCode = sessionRedirectCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String sessionRedirectURL)
	{
		this.redirectSessionURL = sessionRedirectURL;
	}
	
	public void redirectSession(String sessionRedirectURL)
	{
		// Keeps the current redirect code, 302 unless it was changed earlier.
		this.redirectSession = true;
		this.redirectSessionURL = sessionRedirectURL;
	}
	
	public void redirectSession(String sessionRedirectURL, int sessionRedirectCode)
	{
		// Sets the flag, URL and code together. The redirect message stays as it was.
		this.redirectSession = true;
		this.redirectSessionURL = sessionRedirectURL;
		this.redirectSessionCode = sessionRedirectCode;
	}

	public String getRedirectSessionMessage()
	{
		return redirectSessionMessage;
	}

	public void setRedirectSessionMessage(String sessionRedirectMessage)
	{
		this.redirectSessionMessage = sessionRedirectMessage;
	}	
	
	public BaseIoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(BaseIoSession ioSession)
	{
		this.ioSession = ioSession;
	}	
	
	public void doIdle()
	{
		// Does nothing until an IO session has been set.
		if (ioSession != null)
		{
			// Counts a both-directions idle event on the MINA session and fires sessionIdle
			// through its filter chain, as if the session had gone idle on its own.
			IdleStatus state = IdleStatus.BOTH_IDLE;
			ioSession.increaseIdleCount(state);
			ioSession.getFilterChain().fireSessionIdle(ioSession, state);
		}
	}
}
