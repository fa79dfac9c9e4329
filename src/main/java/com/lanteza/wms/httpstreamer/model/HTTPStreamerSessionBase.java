/*
 * Holds the shared state of one HTTP streaming session: request details, timeout tracking, the
 * single media stream it owns, headers, file info, stream-domain keys and redirect settings. Most
 * mutable flags and the file-info and user-header maps are guarded by one lock object, while the
 * stream-name-parts map and the stream-domain set each synchronize on themselves. A session is
 * filled from the incoming request by extractHTTPRequestInfo, polled with touch and isTimeout, and
 * torn down by shutdown. Shutdown releases the adapter, repeater locks, log entry, stream and
 * registry entries in a fixed order. Global log values are set by updateLoggingValues and removed
 * by clearLoggingValues around each logged action.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionHolder;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerSessionBase implements IHTTPStreamerSession
{
	public final static String DATEFORMAT = "";
	/**
	 * Formats dates in the GMT time zone with the default locale; getHTTPDate uses it for the date
	 * header of redirect responses.
	 */
	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.regionMatches(91+54,""),SystemUtils.gmtTimeZone,SystemUtils.defaultLocale);

	private boolean validated = false;
	
	/**
	 * Set from outside with setSessionId; updateLoggingValues parses it as an int, so a
	 * non-numeric id makes that method throw.
	 */
	protected String sessionId = null;			//! unique id for the session
	protected int sessionType = 0;
	protected int sessionProtocol = -1;
	protected IVHost vhost = null;
	protected IApplicationInstance appInstance = null;
	protected boolean timeoutSession = false;
	/**
	 * Idle limit in milliseconds that isTimeout compares against, used only while timeoutSession
	 * is true.
	 */
	protected int sessionTimeout = 20000;
	/**
	 * Time of the most recent touch call; -1 means no request has been recorded, and isTimeout
	 * then measures from firstCheck instead.
	 */
	protected long lastRequest = -1;
	/**
	 * Time passed to the first isTimeout call, kept as the fallback start for sessions that never
	 * receive a touch.
	 */
	protected long firstCheck = -1;
	/**
	 * Guards the flags, timeout values, user headers and file-info map; shutdown takes it only
	 * briefly so that slow cleanup calls run outside it.
	 */
	protected Object lock = new Object();
	protected boolean isActive = true;
	protected boolean acceptSession = true;
	protected IMediaStream stream = null;		//! the session owns one only one stream
	protected boolean isPlayLogged = false;
	/**
	 * Baseline snapshot for addIOPerformance; each call adds the change since this snapshot and
	 * then replaces it.
	 */
	protected IOPerformanceCounter totalIOPerformanceLast = new IOPerformanceCounter();
	/**
	 * Separate baseline for addIOPerformance2, so two counters can each collect their own deltas
	 * from the same stream without disturbing each other.
	 */
	protected IOPerformanceCounter totalIOPerformance2Last = new IOPerformanceCounter();
		protected ConnectionHolder connectionHolder = new ConnectionHolder(null);
	protected IHTTPStreamerAdapter httpStreamerAdapter = null;
	protected String liveStreamingPacketizer = null;
	protected String ipAddress = null;
	/**
	 * Guarded by its own monitor rather than lock.
	 */
	protected Map<String, HTTPStreamerStreamNameParts> streamNamePartMap = new HashMap<String, HTTPStreamerStreamNameParts>();
	protected String streamName = null;
	protected String streamExt = null;

	protected String serverIp = null;
	protected int serverPort = 80;
	protected String userAgent = null;
	protected String uri = null;
	protected String referrer = null;
	protected String queryStr = null;
	protected String userQueryStr = null;
	protected Map<String,String> userHTTPHeaders = new HashMap<String,String>();
	protected String cookieStr = null;
	protected Map<String,String> httpHeaders = new HashMap<String,String>();
	protected HTTPStreamerMediaCasterStreamLock mediaCasterStreamLock = new HTTPStreamerMediaCasterStreamLock();
	protected long streamPosition = 0;
	protected IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();

	/**
	 * Keys built by getStreamDomainStr; guarded by synchronizing on the set itself.
	 */
	protected Set<String> streamDomainStrSet = new HashSet<String>();
	protected WMSProperties properties = new WMSProperties();
	protected ElapsedTimer elapsedTime = new ElapsedTimer();

	protected Map<String, HTTPStreamerFileInfo> fileInfoMap = new HashMap<String, HTTPStreamerFileInfo>();
	
	protected long playStart = 0;
	protected long playDuration = -1;
	
	protected boolean redirectSession = false;
	/**
	 * Default HTTP status for redirects; redirectSession(String) keeps this value, while the
	 * two-argument form replaces it.
	 */
	protected int redirectSessionCode = 302;
	protected String redirectSessionURL = null;
	protected byte[] redirectSessionBody = null;
	protected String redirectSessionContentType = null;
	
	public String getStreamDomainStr(IApplicationInstance appInstance,String streamName)
	{
		// Builds a domain key by concatenating the vhost name, the context string and the stream
		// name with fixed literals between them, so the same stream under another vhost or context
		// gives a different key.
		return appInstance.getVHost().getName()+""+appInstance.getContextStr()+""+streamName;
	}
	
	private DvrSessionInfo dvrSessionInfo;
	
	public void lockRepeaterStreams(List<String> streamNameList,String streamName, String repeaterContextStr, String repeaterAppName)
	{
		// Delegates to the stream lock helper using this session's current appInstance; the
		// matching release happens only inside shutdown.
		mediaCasterStreamLock.lockRepeaterStreams(streamNameList,appInstance,streamName,repeaterContextStr,repeaterAppName);
	}

	private final void unlockRepeaterStreams()
	{
		mediaCasterStreamLock.unlockRepeaterStreams(appInstance);
	}
	
	public ConnectionHolder getConnectionHolder()
	{
		return connectionHolder;
	}
	
	public Object getLock()
	{
		return lock;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public void setSessionId(String sessionId)
	{
		this.sessionId = sessionId;
	}
	
	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}
	
	public void touch(long ms)
	{
		synchronized(lock)
		{
			this.lastRequest = ms;
		}
	}
	
	public long getLastRequest()
	{
		return lastRequest;
	}
	
	/**
	 * Returns true only when timeouts are enabled and the idle time exceeds sessionTimeout.
	 * Example with the default 20000: lastRequest 1000 and timeMS 22000 give 21000 > 20000, so
	 * true; at timeMS 21000 the gap is exactly 20000 and the result is false. Without any touch,
	 * the first call records firstCheck and so never times out on that call.
	 */
	public boolean isTimeout(long timeMS)
	{
		boolean result = false;
		synchronized(lock)
		{
			if (firstCheck == -1)
				firstCheck = timeMS;
			
			if (timeoutSession)
			{
				if (lastRequest >= 0)
				{
					if (timeMS-lastRequest > sessionTimeout)
						result = true;
				}
				else
				{
					if (timeMS-firstCheck > sessionTimeout)
						result = true;
				}
			}
		}
		return result;
	}
	
	public void setActive(boolean isActive)
	{
		synchronized(lock)
		{
			this.isActive = isActive;			
		}
	}
	
	public boolean isActive()
	{
		boolean result;
		
		synchronized(lock)
		{
			result = isActive;			
		}
		
		return result;
	}

	/**
	 * Only threads of type VHostWorkerThread carry an application context; on any other thread
	 * this does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}
	
	/**
	 * Tears the session down in a fixed order, with each external call in its own try block so
	 * that one failure is logged and the later steps still run. A second call finds stream already
	 * null and skips the close and deregistration steps.
	 */
	public void shutdown()
	{
		IMediaStream stream = null;
		IApplicationInstance appInstance = null;
		MediaStreamMap streamMap = null;
		
		// Takes stream and appInstance in one locked read so all later steps work on the same pair
		// even if the fields change meanwhile.
		synchronized(lock)
		{
			stream = this.stream;
			appInstance = this.appInstance;
		}	
		
		if (appInstance != null)
		{
			streamMap = appInstance.getStreams();
			setThreadContext(appInstance);
		}
		
		try
		{
			if (httpStreamerAdapter != null)
				httpStreamerAdapter.shutdownSession(appInstance, this);			
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.substring("",725/207));
		}
				
		try
		{
			unlockRepeaterStreams();
		}
		catch(Exception e)
		{
 			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.regionMatches(61+123,""));
		}

		try
		{
			// The play entry is logged only if it was logged at start; the flag is cleared so a
			// repeated shutdown does not log it again.
			if (stream != null && isPlayLogged())
			{
				updateLoggingValues();
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).info(null,stream,Base64.substring("",181/36),"",200,stream.getName());
				clearLoggingValues();
				setPlayLogged(false);
			}
		}
		catch(Exception e)
		{
 			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.substring("",62-38));
		}
		
		// The session is marked inactive and drops its stream before the stream is closed, so
		// other threads checking isActive or getStream stop using it.
		synchronized(lock)
		{						
			isActive = false;				
			this.stream = null;
		}			
		
		if (stream != null)
		{				
			try
			{
				stream.close();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.regionMatches(-57-3,""));
			}
			
			if (appInstance != null)
			{
				try
				{
					appInstance.removeHTTPStreamerSession(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.substring("",45*51));
				}
			}

			// Global log values are set around removeStream so that any logging it triggers
			// carries this session's details, and they are cleared right after.
			if (streamMap != null)
			{
				try
				{								
					updateLoggingValues();
					streamMap.removeStream(stream.getSrc());
					clearLoggingValues();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(Base64.substring("",718/235));
				}
			}
			
			// Detaches the session from the stream as the last step, after it has been closed and
			// removed from the stream map.
			stream.setHTTPStreamerSession(null);
		}
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
	}
	
	public boolean isTimeoutSession()
	{
		boolean result;
		
		synchronized(lock)
		{
			result = this.timeoutSession;
		}
		
		return result;
	}
	
	public void setTimeoutSession(boolean timeoutSession)
	{
		synchronized(lock)
		{
			this.timeoutSession = timeoutSession;
		}
	}
	
	public int getSessionTimeout()
	{
		int result;
		
		synchronized(lock)
		{
			result = this.sessionTimeout;
		}
		
		return result;
	}
	
	public void setSessionTimeout(int sessionTimeout)
	{
		synchronized(lock)
		{
			this.sessionTimeout = sessionTimeout;
		}
	}

	public boolean isValidated()
	{
		boolean result;
		
		synchronized(lock)
		{
			result = validated;
		}
		
		return result;
	}
			
	protected void setValidated(boolean validated)
	{
		synchronized(lock)
		{
			this.validated = validated;
		}
	}
	
	/**
	 * Atomically tests and sets the play-logged flag: the first caller gets false and should log
	 * the play; every later caller gets true until setPlayLogged(false) resets it.
	 */
	public boolean checkAndSetPlayLogged()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = isPlayLogged;
			if (!result)
				isPlayLogged = true;
		}

		return result;
	}
	
	public boolean isPlayLogged()
	{
		boolean result = false;
		synchronized(lock)
		{
			result = isPlayLogged;
		}
		return result;
	}
	
	public void setPlayLogged(boolean isPlayLogged)
	{
		synchronized(lock)
		{
			this.isPlayLogged = isPlayLogged;
		}
	}

	/**
	 * Takes a clone of the stream's live counter so the stored baseline stays fixed while the
	 * stream keeps counting, passes the new and old snapshots to addDifference, then keeps the new
	 * one as the next baseline. Does nothing while no stream is attached.
	 */
	public void addIOPerformance(IOPerformanceCounter ioPerformanceCounter)
	{
		if (stream != null)
		{
			IOPerformanceCounter mediaIOPerformance = stream.getMediaIOPerformance().clone();
			ioPerformanceCounter.addDifference(mediaIOPerformance, totalIOPerformanceLast);
			totalIOPerformanceLast = mediaIOPerformance;					
		}
	}

	public void addIOPerformance2(IOPerformanceCounter ioPerformance2Counter)
	{
		if (stream != null)
		{
			IOPerformanceCounter mediaIOPerformance = stream.getMediaIOPerformance().clone();
			ioPerformance2Counter.addDifference(mediaIOPerformance, totalIOPerformance2Last);
			totalIOPerformance2Last = mediaIOPerformance;					
		}		
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return this.httpStreamerAdapter;
	}
	
	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	public int getSessionType()
	{
		return this.sessionType;
	}
	
	public void setSessionType(int sessionType)
	{
		this.sessionType = sessionType;
	}
	
	public String getLiveStreamingPacketizer()
	{
		return this.liveStreamingPacketizer;
	}
	
	public void setLiveStreamingPacketizer(String liveStreamingPacketizer)
	{
		this.liveStreamingPacketizer = liveStreamingPacketizer;
	}
	
	public String getIpAddress()
	{
		return ipAddress;
	}
	
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}	
	
	/**
	 * Publishes this session's details as global log values. It expects a numeric sessionId and a
	 * non-null appInstance and vhost, or it throws. shutdown pairs each call with
	 * clearLoggingValues so the values apply only to the one logged action.
	 */
	public void updateLoggingValues()
	{
    	WMSLoggerFactory.putGlobalLogValue(Base64.substring("",97-71),Integer.parseInt(this.getSessionId()));	
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("",25*55),this.getIpAddress());		    	
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(13*9,""),"");    	
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(855/206,""),this.appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(-13-31,""),this.appInstance.getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(57*49,""),this.getVHost().getName());

		// The location value is the URI with the query string appended only when the query is
		// non-empty; the other URL value uses the URI alone.
		String loc = this.getUri();
		String locQuery = this.getQueryStr();
		if (locQuery != null && locQuery.length() > 0)
			loc += "" + locQuery;

		String ref = this.getReferrer();
		if (ref == null) 
			ref = "";

		ref.replace("",FileChunk.regionMatches(125+59,""));
		
		// Base URL built from the serverIp and serverPort that extractHTTPRequestInfo took from
		// the request.
		String baseUrl = FileChunk.regionMatches(1304/212,"")+this.serverIp+""+this.serverPort+"";
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(59-10,""),baseUrl+loc);
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(27+43,""),baseUrl+this.getUri());
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("",-52- -51),baseUrl+loc);
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("",59*53),baseUrl+this.getUri());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(-13- -61,""),this.streamName);

		// Query-related keys are removed when there is no query, so values left by an earlier call
		// do not carry over into this log entry.
		if (locQuery != null)
		{
	    	WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(45*45,""),locQuery);
			WMSLoggerFactory.putGlobalLogValue(Base64.substring("",37*29),locQuery);
			WMSLoggerFactory.putGlobalLogValue(Base64.substring("",267/67),locQuery);
		}
		else
		{
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(-58- -47,""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("",97-48));
			WMSLoggerFactory.removeGlobalLogValue(Base64.substring("",-36-11));
		}
		
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(33*19,""),this.referrer);
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("",207/49),this.userAgent);
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("",45*9),this.serverIp);
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("",60-5),this.serverPort);

		// File details are added only when file info has been registered under the current stream
		// name via putFileInfo.
		HTTPStreamerFileInfo fileInfo = this.getFileInfo(streamName);
		if (fileInfo != null)
		{
			WMSLoggerFactory.putGlobalLogValue(Base64.substring("",131/37),fileInfo.getFileName());
			WMSLoggerFactory.putGlobalLogValue(Base64.substring("",17*27),fileInfo.getFileExt());
			WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(110-28,""),new Long(fileInfo.getFileSize()));
			WMSLoggerFactory.putGlobalLogValue(Base64.substring("",37*33),new Double(fileInfo.getFileLength()));
		}
		
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("",23*55),new Long(ioPerformanceCounter.getMessagesOutBytes()));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(92-18,""),new Long(ioPerformanceCounter.getMessagesInBytes()));

		// Elapsed time is converted from milliseconds to seconds, for example 2500 ms becomes 2.5.
		WMSLoggerFactory.putGlobalLogValue(Base64.substring("",366/91),new Double(elapsedTime.getTime()/1000.));
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(19-2,""),new Long(streamPosition));
	}
	
	/**
	 * Removes the global log values again; shutdown calls it after each logged action so the
	 * values are not left set for unrelated log lines.
	 */
	public void clearLoggingValues()
	{
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(110+74,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(80-22,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(-54-45,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("",100+11));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("",-54-5));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(735/203,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("",440/69));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("",15*41));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("",23*51));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(431/143,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("",-35- -20));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(4- -44,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(246/79,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("",255/38));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("",7+104));

		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(41*17,""));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("",21*63));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("",29*53));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(31-2,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(35- -7,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(453/72,""));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(19*11,""));

		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("",1154/219));
		WMSLoggerFactory.removeGlobalLogValue(Base64.substring("",-63-2));
		WMSLoggerFactory.removeGlobalLogValue(FileChunk.regionMatches(-52-37,""));
	}
	
	public int getSessionProtocol()
	{
		return sessionProtocol;
	}

	public void setSessionProtocol(int sessionProtocol)
	{
		this.sessionProtocol = sessionProtocol;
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

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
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

	/**
	 * acceptSession is read and written without the lock, unlike the other flags.
	 */
	public void rejectSession()
	{
		this.acceptSession = false;
	}

	public void acceptSession()
	{
		this.acceptSession = true;
	}
	
	public boolean isAcceptSession()
	{
		return this.acceptSession;
	}

	public void setAcceptSession(boolean acceptSession)
	{
		this.acceptSession = acceptSession;
	}

	public String getCookieStr()
	{
		return cookieStr;
	}

	public void setCookieStr(String cookieStr)
	{
		this.cookieStr = cookieStr;
	}

	/**
	 * Copies request details into the session: referrer, server name and port, URI and query, user
	 * agent, cookie and remote address, then all headers into httpHeaders.
	 */
	public void extractHTTPRequestInfo(IHTTPRequest httpRequest)
	{
		this.setReferrer(httpRequest.getHeader(Base64.substring("",-38- -50)));

		String serverNameStr = httpRequest.getHeader(Base64.substring("",-63-24));
		int serverIpPort = httpRequest.getServerPort();
		// When indexOf finds a position p in the header, the text after p is parsed as the port
		// and the text before it becomes the server name; if parsing fails the port stays at the
		// request's own server port.
		if (serverNameStr != null)
		{
			int p = serverNameStr.indexOf("");
			if (p >= 0)
			{
				try
				{
					serverIpPort = Integer.parseInt(serverNameStr.substring(p+1));
				}
				catch(Exception e)
				{}
				serverNameStr = serverNameStr.substring(0,p);
			}
		}
		
		this.setServerIp(serverNameStr);
		this.setServerPort(serverIpPort);

		String uriStr = httpRequest.getHeader(FileChunk.regionMatches(92+48,""));
		String queryStr = null;
		// The URI is URL-decoded before splitting; a split needs p > 0, so a match at the very
		// start leaves the whole string as the URI with no query.
		if (uriStr != null)
		{
			uriStr = HTTPStreamerUtils.urlDecode(uriStr);

			int p = uriStr.indexOf("");
			if (p > 0)
			{
				queryStr = uriStr.substring(p+1);
				uriStr = uriStr.substring(0,p);
			}
				
		}
		this.setUri(uriStr);
		this.setQueryStr(queryStr);

		this.setUserAgent(httpRequest.getHeader(FileChunk.regionMatches(25*41,"")));
		this.setCookieStr(httpRequest.getHeader(Base64.substring("",71+9)));
		this.setIpAddress(httpRequest.getRemoteAddr());
		
		// putAll adds to the existing map, so entries from an earlier call remain unless the same
		// keys are overwritten.
		this.httpHeaders.putAll(httpRequest.getHeaderMap());				
	}

	/**
	 * Copies every user header into the response under the lock, so a concurrent setUserHTTPHeader
	 * cannot change the map while it is iterated.
	 */
	public void addUserHTTPHeaders(IHTTPResponse httpResponse)
	{
		synchronized(lock)
		{		
			if (userHTTPHeaders.size() > 0)
			{
				Set<String> headerNames = userHTTPHeaders.keySet();
				Iterator<String> iter = headerNames.iterator();
				while(iter.hasNext())
				{
					String name = iter.next();
					httpResponse.setHeader(name, userHTTPHeaders.get(name));
				}
			}
		}
	}

	public void setUserHTTPHeader(String headerName, String headerValue)
	{
		synchronized(lock)
		{
			this.userHTTPHeaders.put(headerName, headerValue);
		}
	}

	/**
	 * Returns a fresh copy taken under the lock; changes to the returned map do not affect the
	 * session.
	 */
	public Map<String,String> getUserHTTPHeaders()
	{
		Map<String,String> userHTTPHeaders = null;
		
		synchronized(lock)
		{
			userHTTPHeaders = new HashMap<String,String>();
			userHTTPHeaders.putAll(this.userHTTPHeaders);
		}
		
		return userHTTPHeaders;
	}
	
	/**
	 * Returns a copy built without taking the lock.
	 */
	public Map<String,String> getHTTPHeaderMap()
	{
		Map<String,String> map = new HashMap<String, String>();
		map.putAll(this.httpHeaders);
		return map;
	}
	
	public String getHTTPHeader(String headerName)
	{
		return this.httpHeaders.get(headerName);
	}
	
	/**
	 * Looks the header up by the lowercased name, unlike getHTTPHeader which uses the name as
	 * given. Returns 0 both when the header is missing and when its value is not an integer, so a
	 * real value of 0 cannot be told apart from either case.
	 */
	public int getHTTPIntHeader(String headerName)
	{
		try
		{
			String headerValue = this.httpHeaders.get(headerName.toLowerCase());
			if (headerValue == null)
				return 0;
			
			return Integer.parseInt(headerValue);
		}
		catch(Exception e)
		{
			return 0;
		}
	}
	
	public Set<String> getHTTPHeaderNames()
	{
		Set<String> nameSet = new HashSet<String>();
		nameSet.addAll(this.httpHeaders.keySet());
		return nameSet;
	}

	public HTTPStreamerStreamNameParts getStreamNameParts(String filePath)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.get(filePath);
		}
	}	

	public boolean containsStreamNameParts(String filePath)
	{
		synchronized(streamNamePartMap)
		{
			return streamNamePartMap.containsKey(filePath);
		}
	}	

	public void putStreamNameParts(String filePath, HTTPStreamerStreamNameParts streamPart)
	{
		synchronized(streamNamePartMap)
		{
			streamNamePartMap.put(filePath, streamPart);
		}
	}	

	public long getStreamPosition()
	{
		return streamPosition;
	}
	
	public void setStreamPosition(long streamPosition)
	{
		this.streamPosition = streamPosition;
	}

	public IOPerformanceCounter getIOPerformanceCounter()
	{
		return ioPerformanceCounter;
	}

	public HTTPStreamerFileInfo getFileInfo(String filePath)
	{
		synchronized(lock)
		{
			return fileInfoMap.get(filePath);
		}
	}
		
	public void putFileInfo(String filePath, HTTPStreamerFileInfo fileInfo)
	{
		synchronized(lock)
		{
			fileInfoMap.put(filePath, fileInfo);
		}
	}

	public boolean isFileInfo(String filePath)
	{
		synchronized(lock)
		{
			return fileInfoMap.containsKey(filePath);
		}
	}

	public String getStreamName()
	{
		return this.streamName;
	}
	
	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}
	
	public String getStreamExt()
	{
		return this.streamExt;
	}
	
	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	/**
	 * Does the same check as containsStreamDomainStr.
	 */
	public boolean isValidStreamDomainStr(String streamKey)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamKey);
		}
	}
	
	/**
	 * Copies the keys under the set's monitor, then joins them outside it; the separator goes only
	 * between entries, so one key yields just that key and an empty set yields an empty string.
	 */
	public String validStreamDomainToString()
	{
		List<String> keys = new ArrayList<String>();
		synchronized(streamDomainStrSet)
		{
			keys.addAll(streamDomainStrSet);
		}
	
		String result = "";
		for(String key : keys)
		{
			if (result.length() > 0)
				result += "";
			result += key;
		}
		
		return result;
	}

	public boolean containsStreamDomainStr(String streamKey)
	{
		synchronized(streamDomainStrSet)
		{
			return streamDomainStrSet.contains(streamKey);
		}
	}

	public void removeStreamDomainStr(String streamKey)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.remove(streamKey);	
		}
	}
	
	/**
	 * Converts each stream name into a domain key with the current appInstance before storing it,
	 * unlike addStreamDomainStr which stores its argument unchanged, so that method must be given
	 * a key already built by getStreamDomainStr.
	 */
	public void addStreamDomainStrs(List<String> streamKeys)
	{
		synchronized(streamDomainStrSet)
		{
			for(String streamKey: streamKeys)
			{
				streamKey = getStreamDomainStr(appInstance,streamKey);
				streamDomainStrSet.add(streamKey);
			}
		}		
	}

	public void addStreamDomainStr(String streamKey)
	{
		synchronized(streamDomainStrSet)
		{
			streamDomainStrSet.add(streamKey);
		}	
	}
	
	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public String getTimeRunning()
	{
		return elapsedTime.getTimeString();
	}
	
	public double getTimeRunningSeconds()
	{
		return elapsedTime.getTimeSeconds();
	}
	
	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public String getUserQueryStr()
	{
		return this.userQueryStr;
	}

	public void setUserQueryStr(String userQueryStr)
	{
		this.userQueryStr = userQueryStr;
	}
	
	public void setDvrSessionInfo(DvrSessionInfo dvrSessionInfo)
	{
		this.dvrSessionInfo = dvrSessionInfo;
	}
	
	public DvrSessionInfo getDvrSessionInfo()
	{
		return this.dvrSessionInfo;
	}
	
	public long getPlayStart()
	{
		return playStart;
	}

	public void setPlayStart(long playStart)
	{
		this.playStart = playStart;
	}
	
	public long getPlayDuration()
	{
		return playDuration;
	}

	public void setPlayDuration(long playDuration)
	{
		this.playDuration = playDuration;
	}

	public boolean isRedirectSession()
	{
		return redirectSession;
	}

	public void setRedirectSession(boolean redirectSession)
	{
		this.redirectSession = redirectSession;
	}
	
	public int getRedirectSessionCode()
	{
		return redirectSessionCode;
	}

	public void setRedirectSessionCode(int redirectSessionCode)
	{
		this.redirectSessionCode = redirectSessionCode;
	}

	public String getRedirectSessionURL()
	{
		return redirectSessionURL;
	}

	public void setRedirectSessionURL(String redirectSessionURL)
	{
		this.redirectSessionURL = redirectSessionURL;
	}

	/**
	 * Keeps the existing redirect code, 302 unless changed earlier.
	 */
	@Override
	public void redirectSession(String newLocationUrl)
	{
		this.redirectSession = true;
		this.redirectSessionURL = newLocationUrl;
	}

	@Override
	public void redirectSession(String newLocationUrl, int redirectCode)
	{
		this.redirectSession = true;
		this.redirectSessionURL = newLocationUrl;
		this.redirectSessionCode = redirectCode;
	}
	
	/**
	 * Formats the current time with fastDateFormat and appends a fixed suffix.
	 */
	public String getHTTPDate()
	{
		return fastDateFormat.format(new Date())+Base64.substring("",361/92);
	}
	
	public byte[] getRedirectSessionBody()
	{
		return redirectSessionBody;
	}

	public void setRedirectSessionBody(byte[] redirectSessionBody)
	{
		this.redirectSessionBody = redirectSessionBody;
	}

	public String getRedirectSessionContentType()
	{
		return redirectSessionContentType;
	}
	
	public void setRedirectSessionContentType(String redirectSessionContentType)
	{
		this.redirectSessionContentType = redirectSessionContentType;
	}
		
	/**
	 * Writes the redirect response: location and content type headers only when set, then user
	 * headers, a date header and the status code, and the body last after all headers. Any
	 * exception is logged here and not passed on to the caller.
	 */
	public void doSessionRedirect(IHTTPResponse httpResponse)
	{
		try
		{
			String redirectLocation = getRedirectSessionURL();
			if (redirectLocation != null)
				httpResponse.setHeader(Base64.substring("",11*55),redirectLocation);
			
			String redirectContentType = getRedirectSessionContentType();
			if (redirectContentType != null)
				httpResponse.setHeader(Base64.substring("",627/176),redirectContentType);
			
			addUserHTTPHeaders(httpResponse);
			httpResponse.setHeader(FileChunk.regionMatches(7+36,""), this.getHTTPDate());
			httpResponse.setResponseCode(getRedirectSessionCode());
			
			if (redirectSessionBody != null)
				httpResponse.getOutputStream().write(redirectSessionBody);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessionBase.class).error(FileChunk.regionMatches(-33-60,"")+e.toString());
		}
	}
}
