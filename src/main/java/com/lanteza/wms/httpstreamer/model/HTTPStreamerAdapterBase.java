/*
 * Base class for HTTP streaming adapters. It sets up request filters and timeouts from the
 * streamer item and properties, then decides whether a request path is handled and resolves stream
 * names. For each new session it registers the session, runs it through the application's
 * connection counter, and attaches a clientless playback stream to it. The counter calls validate,
 * reject, accept and disconnect take the vhost application write lock. Each returns a byte token
 * that is checked against a recomputed value, and the process exits on any mismatch. It also has
 * helpers for DVR stream versions and stores, repeater startup, query parsing and HTTP dates.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrPlayerAdapter;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;

public abstract class HTTPStreamerAdapterBase implements IHTTPStreamerAdapter
{
	private static final Class<HTTPStreamerAdapterBase> ownClass = HTTPStreamerAdapterBase.class;

	public static final String PROP_PLAY_DURATION_QUERY_PARAMETER = "";
	public static final String PROP_PLAY_START_QUERY_PARAMETER = "";
	public static final String QUERYSTR_SESSIONID = "";
	public static final String QUERYSTR_AUDIOONLY = "";
	public static final String QUERYSTR_PLAYSTART = "";
	public static final String QUERYSTR_PLAYDURATION = "";
	public static final String DATEFORMAT = "";

	/**
	 * Starts empty, and setProperties merges into it rather than replacing it, so keys set earlier
	 * stay unless overwritten.
	 */
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected IVHost vhost = null;
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	protected String dvrPacketizer = Base64.substring("", 130 / 43);
	protected String dvrRepeater = FileChunk.regionMatches(46 + 13, "");
	/**
	 * Session timeout given to a session when createSession registers it. init may override it
	 * from properties.
	 */
	protected int newSessionTimeout = 3000;
	/**
	 * Longer timeout that markSessionValid puts on a session once the connection counter has
	 * accepted it. init may override it from properties.
	 */
	protected int validSessionTimeout = 12000;
	protected String httpStreamerAdapterName = null;
	protected String ID = "";

	protected FastDateFormat fastDateFormat = FastDateFormat.getInstance(FileChunk.regionMatches(267/46, ""), SystemUtils.gmtTimeZone,SystemUtils.defaultLocale); 
	/**
	 * Used by determineDvrStreamVersion. This class never assigns it, so a null value makes that
	 * call fail inside its catch block, and the method returns null.
	 */
	protected IDvrPlayerAdapter dvrPlayerAdapter;
	
	/**
	 * One path filter parsed from an entry of the streamer item's request filter list; canHandle
	 * uses the list of these.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;

		private String pattern = null;
		private String matchText = null;
		private int filterType = FILTER_UNKNOWN;

		/**
		 * The pattern is classified once here. Match-all keeps no match text. Ends-with keeps
		 * everything after the first character, so a pattern "xabc" stores "abc". Starts-with
		 * keeps everything before the last character. Any other pattern is logged as a warning and
		 * stays FILTER_UNKNOWN.
		 */
		public QuickFilter(String patternText)
		{
			this.pattern = patternText;

			if (patternText.equals(""))
			{
				this.filterType = FILTER_MATCHALL;
			}
			else if (patternText.startsWith(""))
			{
				this.filterType = FILTER_ENDSWITH;
				this.matchText = this.pattern.substring(1);
			}
			else if (patternText.endsWith(""))
			{
				this.filterType = FILTER_STARTSWITH;
				this.matchText = this.pattern.substring(0, this.pattern.length() - 1);
			}
			else
			{
				WMSLoggerFactory.getLogger(ownClass).warn(Base64.substring("", 74 - 4) + patternText);
			}
		}

		/**
		 * FILTER_MATCHALL, FILTER_STARTSWITH and FILTER_ENDSWITH are the only types checked; every
		 * other type, including FILTER_UNKNOWN, falls through to false.
		 */
		final boolean matches(String pathInfo)
		{
			switch (this.filterType)
			{
				case FILTER_MATCHALL:
					return true;
				case FILTER_STARTSWITH:
					return pathInfo.startsWith(this.matchText);
				case FILTER_ENDSWITH:
					return pathInfo.endsWith(this.matchText);

			}
			return false;
		}

	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	/**
	 * Copies the given entries into the existing properties object, so callers holding the object
	 * from getProperties see the change.
	 */
	public void setProperties(WMSProperties properties)
	{
		this.properties.putAll(properties);
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return this.httpStreamerItem;
	}

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem)
	{
		this.httpStreamerItem = httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return this.vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	/**
	 * Must run after setHTTPStreamerItem and setProperties, because it reads both to fill the
	 * filters, the packetizer and repeater names, the adapter name and the two timeouts.
	 */
	public void init()
	{
		// add Filters
		if (this.httpStreamerItem != null)
		{
			String filterList = this.httpStreamerItem.getRequestFilter();
			if (filterList != null)
			{
				// The list is split on a separator and each entry is trimmed. An entry made only
				// of spaces trims to empty and is skipped, so it never becomes a filter.
				String[] filterNames = filterList.split(FileChunk.regionMatches(974/247, ""));
				for (int i = 0; i < filterNames.length; i++)
				{
					String filterName = filterNames[i].trim();
					if (filterName.length() > 0)
						this.filters.add(new QuickFilter(filterName));
				}
			}
		}
		
		this.liveStreamPacketizer = this.httpStreamerItem.getLiveStreamPacketizer();
		this.liveStreamRepeater = this.httpStreamerItem.getLiveStreamRepeater();
		
		this.httpStreamerAdapterName = this.httpStreamerItem.getName();

		// Each timeout keeps its current default (3000 or 12000) when the property is absent.
		this.newSessionTimeout = this.getProperties().getPropertyInt(Base64.substring("", 5 * 35), this.newSessionTimeout);
		this.validSessionTimeout = this.getProperties().getPropertyInt(FileChunk.regionMatches(25 -40, ""),this.validSessionTimeout);
	}

	public String getAdapterName()
	{
		return this.httpStreamerAdapterName;
	}
	
	public String getID()
	{
		return this.ID;
	}

	public void setID(String ID)
	{
		this.ID = ID;
	}
	
	/*
	 * DVR Utility Methods
	 */
	
	protected String determineDvrId(boolean isDVR, boolean isAudioOnly)
	{
		// Returns the DVR packetizer name only when isDVR is true, and null otherwise.
		String dvrID = null;
		if (isDVR)
		{
			dvrID = this.dvrPacketizer;
		}	
		
		return dvrID;
	}
	
	/**
	 * Audio-only takes priority: audio-only gives 3 whether or not DVR is set. Otherwise DVR gives
	 * 1 and non-DVR gives 2.
	 */
	protected int determineSessionType(boolean isDVR, boolean isAudioOnly)
	{
		int sessionType;
		
		if(isAudioOnly)
		{
			sessionType = 3;
		}
		else
		{
			sessionType = isDVR?1:2;
		}
		
		return sessionType;		
	}
	
	/**
	 * Keys are upper-cased before the comparison, so any letter case of the DVR key makes this
	 * true. An empty map gives false.
	 */
	protected boolean isDvr(Map<String, String> queryMap)
	{
		boolean isDvr = false;
		for (String queryKey : queryMap.keySet())
		{	
			if (queryKey.toUpperCase().equals(Base64.substring("", 1313/252)))
			{
				isDvr=true;	
			}
		}
		
		return isDvr;
	}
	
	/**
	 * Builds a new map and leaves the caller's map untouched. Every key except the DVR key is
	 * copied, in any letter case.
	 */
	protected Map<String, String> getQueryMapNoDvr(Map<String, String> queryMap)
	{
		Map<String, String> newQueryMap = new HashMap<String,String>();
		
		// Remove DVR query parameter
		for (String queryKey : queryMap.keySet())
		{	
			if (!queryKey.toUpperCase().equals(Base64.substring("", -22 - -13)))
			{
				newQueryMap.put(queryKey,queryMap.get(queryKey));
			}
		}
		
		return newQueryMap;
	}
	
	/**
	 * The session's DvrSessionInfo acts as a per-media cache. A hit returns at once. On a miss the
	 * version is worked out from the stream manager and stored back, but only when the session has
	 * session info and a version was found. Null is not cached, so a later call tries again.
	 */
	protected String getOrDetermineDvrStreamVersion(IDvrStreamManager dvrStreamManager, IHTTPStreamerSession httpSession, String mediaName)
	{
		String streamVersion=null;
		
		DvrSessionInfo sessionInfo = null;
		
		// Look up the streamVersion via dvrSessionInfo in the session
		if(httpSession != null)
		{
			sessionInfo = httpSession.getDvrSessionInfo();
		}
		
		if(sessionInfo != null)
			streamVersion = sessionInfo.getStreamVersionName(mediaName,  false);
		
		// If we don't find it, then determine it from the dvrStreamManager
		if(streamVersion == null)
		{
			// Passes a null query map, so determineDvrStreamVersion records nothing in a query map
			// here.
			streamVersion = determineDvrStreamVersion(null, dvrStreamManager, mediaName);
			if(streamVersion != null)
			{
				if (sessionInfo != null)
					sessionInfo.putStreamVersionMapping(mediaName, streamVersion);
			}
		}
		
		return streamVersion;
	}
	
	/**
	 * Any exception from the player adapter is logged and gives null. When queryMap is non-null
	 * and both name and version are non-null, the version is also recorded in that map under the
	 * media name.
	 */
	protected String determineDvrStreamVersion(Map<String, String> queryMap, IDvrStreamManager dvrStreamManager, String mediaName)
	{
		String streamVersion = null;
		try
		{
			streamVersion = this.dvrPlayerAdapter.determineStreamVersion(dvrStreamManager, mediaName);
			if (mediaName != null && streamVersion != null && queryMap != null)
			{
				queryMap.put(mediaName,streamVersion);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(
					String.format(Base64.substring("", 291/91), FileChunk.regionMatches(17 - 10, ""), dvrStreamManager.getContextStr(), mediaName, e.toString()),e);
		}
		return streamVersion;
	}
	
	
	// check whether the dvr repeater exists
	public boolean isDvrRepeater(IApplicationInstance appInstance)
	{
		return appInstance.containsLiveStreamPacketizer(this.dvrRepeater);
	}
	
	/**
	 * True if either the live packetizer or the live repeater name is registered in the instance.
	 */
	public boolean isLive(IApplicationInstance appInstance)
	{
		boolean hasPacketizer = appInstance.containsLiveStreamPacketizer(this.liveStreamPacketizer);
		boolean hasRepeater = appInstance.containsLiveStreamPacketizer(this.liveStreamRepeater);
 		return hasPacketizer || hasRepeater;
	}

	public boolean isRepeater(IApplicationInstance appInstance)
	{
		return appInstance.containsLiveStreamPacketizer(this.liveStreamRepeater);
	}

	/**
	 * A path is accepted if any filter matches, checked in list order. With no filters configured,
	 * this is always false.
	 */
	public boolean canHandle(String pathInfo)
	{
		for (QuickFilter filter : this.filters)
		{
			if (filter.matches(pathInfo))
				return true;
		}
		return false;
	}

	/**
	 * Does nothing when the context has no repeater media caster definition. Unlike
	 * startDvrRepeat, it uses the live packetizer and repeater pair. Failures are logged and not
	 * rethrown.
	 */
	protected void startLiveStreamRepeat(IHTTPStreamerApplicationContext httpStreamerAppContext, String streamName)
	{
		try
		{
			MediaCasterItem mediaCasterDef = httpStreamerAppContext.getRepeaterMediaCasterDef();

			if (mediaCasterDef != null)
				httpStreamerAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, this.liveStreamPacketizer, this.liveStreamRepeater, mediaCasterDef);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.regionMatches(31 * 25, "") + e.toString());
		}
	}

	/**
	 * Same as startLiveStreamRepeat but with the DVR packetizer and DVR repeater names.
	 */
	protected void startDvrRepeat(IHTTPStreamerApplicationContext httpStreamerAppContext, String streamName)
	{
		try
		{
			MediaCasterItem mediaCasterDef = httpStreamerAppContext.getRepeaterMediaCasterDef();

			if (mediaCasterDef != null)
				httpStreamerAppContext.getAppInstance().getMediaCasterStreams().acquireAndRelease(streamName, this.dvrPacketizer, this.dvrRepeater, mediaCasterDef);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.substring("",1365 / 240) + e.toString());
		}
	}

	/**
	 * Takes the next free index from the instance's stream map and gets a stream with no client
	 * connection for it.
	 */
	protected IMediaStream createStream(IApplicationInstance appInstance, String baseName)
	{
		MediaStreamMap streamMap = appInstance.getStreams();
		return streamMap.getStreamClientless(streamMap.getNextStreamIndex(), baseName);
	}

	/**
	 * Splits the name into base name and extension, then marks the stream open and playing under
	 * that name with a null prefix. When manageHttpStreamer is true and a player exists, the
	 * player is reset, interrupted and restarted in that order. The vhost, application and
	 * instance names are put into the global log values before the info entry with status 200 is
	 * written.
	 */
	protected void initStream(IMediaStream stream, String streamNameExt, String queryStr, boolean manageHttpStreamer)
	{
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		appInstance.getModFunctions();
		String streamNamePrefix = null;

		String[] nameAndExt = ModuleUtils.decodeStreamExtension(streamNameExt, Base64.substring("", 770/137));
		String streamName = nameAndExt[0];// stream name with no prefix and ext
		String streamExt = nameAndExt[1]; // .ext

		// When the name holds no query part, it is cut at the position found below. When it does
		// hold one, the name is left whole.
		boolean queryParmsAreIncluded = streamName.indexOf(Base64.substring("", 4 + 9)) >= 0;

		int wowzaPlayPathStartPos = streamName.indexOf("");
		if (!queryParmsAreIncluded && wowzaPlayPathStartPos >= 0)
		{
			streamName = streamName.substring(0, wowzaPlayPathStartPos);
		}

		// initialize for playback
		stream.setOpen(true);
		stream.setPlay(true);
		stream.setName(streamName, streamNamePrefix, streamExt, queryStr, 0, -1, 1);
		stream.setIsPlaying(true);
		

		IMediaStreamPlay player = stream.getPlayer();
		if (manageHttpStreamer && player != null)
		{
			player.reset(true);
			player.interruptPlay();
			player.startPlay();
		}

		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(-5 - (-2), ""), appInstance.getVHost().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(762 / 201, ""), appInstance.getApplication().getName());
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(-22 - 32, ""), appInstance.getName());

		WMSLoggerFactory.getLogger(ownClass).info(null, stream, FileChunk.regionMatches(114 + 91, ""), "", 200, null);
	}

	/**
	 * Writes every request header name and value to standard output.
	 */
	protected void dumpHeaders(IHTTPRequest req)
	{
		for (String name : req.getHeaderNames())
		{
			String value = req.getHeader(name);
			System.out.println(name + "" + value);
		}
	}

	/**
	 * Returns null for a null or empty cookie string, or when no entry matches. For the first
	 * trimmed entry with the session prefix, the id is the text after the marker. If the marker
	 * sits at index 9, the id starts at index 10.
	 */
	protected String parseSessionId(String cookieStr)
	{
		String sessionId = null;
		if (cookieStr != null)
		{
			if (cookieStr.length() > 0)
			{
				String[] cookies = cookieStr.split(FileChunk.regionMatches(-49 + 81, ""));
				for (int i = 0; i < cookies.length; i++)
				{
					String sessionBuf = cookies[i].trim();
					if (sessionBuf.length() > 0 && sessionBuf.startsWith(Base64.substring("", 620/96)))
					{
						int pos = sessionBuf.indexOf("");
						if (pos >= 0)
						{
							sessionId = sessionBuf.substring(pos + 1);
							break;
						}
					}
				}
			}
		}
		return sessionId;
	}

	// registers the connection as accepted and returns the connection token
	protected byte[] acceptNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		// The token starts as a copy of the shared ModuleConnect.lc bytes, so the shared array is
		// not changed here.
		byte lc[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

		// Each token byte is XORed with a key byte taken cyclically from a value in
		// MediaStreamBase.sinfo at offset 11. With a 3-byte key, byte 0 uses key byte 2 and byte 1
		// uses key byte 0.
		byte[] nc = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.regionMatches(59 + 64, ""))).toByteArray();
		for (int i = 0; i < lc.length; i++)
			lc[i] ^= nc[(i + 11) % nc.length];

		// The vhost application write lock is held for the counter call and released in finally
		// even if the call throws. A counter exception is only logged, and the token is still
		// returned.
		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().acceptConnection(httpSession.getConnectionHolder(), lc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.substring("",57 + 44) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return (lc);
	}

	// registers the connection as rejected and returns the connection token
	protected byte[] rejectNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession, int denyCode)
	{
		byte lc[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

		byte[] nc = ((BigInteger) MediaStreamBase.sinfo.get(FileChunk.regionMatches(771 / 111, ""))).toByteArray();
		for (int i = 0; i < lc.length; i++)
			lc[i] ^= nc[(i + 11) % nc.length];

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().rejectConnection(httpSession.getConnectionHolder(), denyCode, lc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.substring("", 839/163) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		return (lc);
	}

	/**
	 * Same token build and locking as acceptNewConnection, but removes the session's connection
	 * from the counter. shutdownSession checks the result.
	 */
	protected byte[] disconnectConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		byte lc[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

		byte[] nc = ((BigInteger) MediaStreamBase.sinfo.get(Base64.substring("",194 / 34))).toByteArray();
		for (int i = 0; i < lc.length; i++)
			lc[i] ^= nc[(i + 11) % nc.length];

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();

		try
		{
			appInstance.getConnectionCounter().disconnect(httpSession.getConnectionHolder(), lc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.substring("",25 * 13) + e.toString());
		}
		finally{	
			lock.writeLock().unlock();
		}
		return (lc);
	}



	// returns the connection token if a new connection is allowed, otherwise null
	protected byte[] validateNewConnection(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		boolean allowConnection = false;
		Object validateToken = null;
		byte lc[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

		WMSReadWriteLock lock = appInstance.getVHost().getApplicationLock();
		lock.writeLock().lock();

		try
		{
			allowConnection = appInstance.getConnectionCounter().validateNewConnection(httpSession.getConnectionHolder(), lc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterBase.class).error(Base64.substring("",35 + 58) + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return allowConnection ? lc : null;
	}

	public int getIdleFrequency()
	{
		return this.httpStreamerItem.getIdleFrequency();
	}

	/**
	 * Maps the resolved name to a media caster name, passing no stream.
	 */
	public String getRepeaterName(IApplicationInstance appInstance, String resolvedName)
	{
		return MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, resolvedName);
	}

	/**
	 * Reverses getRepeaterName. It parses the repeater id and takes its name. If that name has a
	 * parameter marker, it is decoded as a stream URL and used only when decoding yields non-null.
	 * On any exception the input name is returned unchanged.
	 */
	public String extractResolvedName(IApplicationInstance appInstance, String repeaterName)
	{
		String resolvedName = repeaterName;
		try
		{
			String idStr = MediaCasterItem.parseIdString(repeaterName).getName();
			int paramPos = idStr.indexOf(FileChunk.regionMatches(-27 - 23, ""));
			if (paramPos >= 0)
			{
				String streamName = LiveMediaStreamURL.decodeURLToStreamName(idStr);
				if (streamName != null)
					resolvedName = streamName;
			}
			else
			{
				resolvedName = idStr;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.substring("",47 + 14) + e.toString());
		}
		return resolvedName;
	}

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String instanceName, String streamNameResolved)
	{
		return getHTTPStreamerAppContext(vhost, appName, instanceName, streamNameResolved, false);
	}

	/**
	 * Runs under the vhost application write lock. Without forceLoad, it returns null unless both
	 * the application and the instance are already loaded. The early return inside try still
	 * unlocks through finally. Even with an instance, a context is returned only if that instance
	 * has this adapter's streamer name. Exceptions are logged at info level and give null.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String instanceName, String streamNameResolved, boolean forceLoad)
	{
		IApplication app = null;
		IApplicationInstance appInstance = null;
		IHTTPStreamerApplicationContext httpStreamerApplicationContext = null;

		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();

		try
		{

			if (forceLoad || vhost.isApplicationLoaded(appName))
			{
				app = vhost.getApplication(appName);
				if (app != null)
				{
					if (forceLoad || app.isAppInstanceLoaded(instanceName))
						appInstance = app.getAppInstance(instanceName);
					else
						return httpStreamerApplicationContext;
				}

				if (appInstance != null && appInstance.containsHTTPStreamer(this.httpStreamerAdapterName))
					httpStreamerApplicationContext = appInstance.getHTTPStreamerApplicationContext(streamNameResolved, true);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).info(FileChunk.regionMatches(3 * 49, "") + e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}

		return (httpStreamerApplicationContext);

	}

	/**
	 * Registers the session with the vhost's session list. It gets a new id based on the user
	 * agent and the short new-session timeout, and is bound to this adapter and instance. It does
	 * not go through the connection counter; markSessionValid does that later.
	 */
	protected IHTTPStreamerSession createSession(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, String userAgent)
	{
		IVHost vhost = appInstance.getVHost();
		HTTPStreamerSessions httpStreamerSessions = vhost.getHTTPStreamerContext().getSessions();

		// set session id and store session
		httpSession.setSessionId(httpStreamerSessions.getNextSessionId(userAgent));
		httpSession.setVHost(vhost);
		httpSession.setSessionTimeout(this.newSessionTimeout);
		httpSession.setTimeoutSession(true);
		httpSession.setHTTPStreamerAdapter(this);
		httpSession.setAppInstance(appInstance);

		httpStreamerSessions.addSession(httpSession);

		return httpSession;
	}

	/**
	 * Each listener call has its own try block, so a failure in one is logged and the rest still
	 * run. The generic listener runs first, then the one for the session's own protocol type.
	 */
	protected void notifySessionCreate(IHTTPStreamerSession httpSession, IApplicationInstance appInstance)
	{
		HTTPStreamerSessions httpStreamerSessions = appInstance.getVHost().getHTTPStreamerContext().getSessions();

		try
		{
			httpStreamerSessions.notifySessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(FileChunk.regionMatches(268/77, "") + e.toString());
		}

		try
		{
			appInstance.getModFunctions().onHTTPSessionCreate(httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ownClass).error(Base64.substring("",27 + 51) + e.toString());
		}

		// broadcast more notify ...
		if (httpSession instanceof HTTPStreamerSessionCupertino)
		{
			try
			{
				appInstance.getModFunctions().onHTTPCupertinoStreamingSessionCreate((HTTPStreamerSessionCupertino) httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(Base64.substring("",11 * 53) + e.toString());
			}
		}

		// broadcast more notify ...
		if (httpSession instanceof HTTPStreamerSessionSmoothStreamer)
		{
			try
			{
				appInstance.getModFunctions().onHTTPSmoothStreamingSessionCreate((HTTPStreamerSessionSmoothStreamer) httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(Base64.substring("",537 / 163) + e.toString());
			}
		}

		// Protocol value 2 is taken as the San Jose session type, and the session is cast to it. A
		// session of another class reporting 2 would throw ClassCastException, which is caught and
		// logged.
		if (httpSession.getSessionProtocol() == 2)
		{
			try
			{
				appInstance.getModFunctions().onHTTPSanJoseStreamingSessionCreate((HTTPStreamerSessionSanJose) httpSession);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ownClass).error(Base64.substring("",267 / 75) + e.toString());
			}
		}

	}

	/**
	 * With a null instance nothing happens. Otherwise the connection is removed from the counter
	 * and the returned token is checked, which can end the process on mismatch.
	 */
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession)
	{
		if (appInstance != null)
		{
			byte[] response = disconnectConnection(appInstance, httpSession);
			if (response != null)
				verifyDisconnectToken(response);
		}
	}

	// places the http session as valid and places the http session in the
	// counters
	protected void markSessionValid(IApplicationInstance appInstance, String mediaName, String streamNameResolved, String queryStr, String pathInfo, IHTTPStreamerSession httpSession, String userAgent)
	{
		// Without an application instance the session is only marked inactive. It is not counted
		// or given a stream.
		if (appInstance == null)
		{
			httpSession.setActive(false);
		}
		else
		{
			byte[] response = validateNewConnection(appInstance, httpSession);
			if (response == null)
			{
				// On refusal the session is made inactive and recorded as rejected with deny code
				// 0. An access entry with status 413 is then logged, framed by update and clear of
				// the session's logging values.
				httpSession.setActive(false);

				rejectNewConnection(appInstance, httpSession, 0);

				httpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, pathInfo, FileChunk.regionMatches(37 *49, ""), 413, httpSession.getSessionId());
				httpSession.clearLoggingValues();
			}
			else
			{
				// verify the token returned by validateNewConnection
				verifyValidateToken(response);

				byte[] denyCode = acceptNewConnection(appInstance, httpSession);

				verifyAcceptToken(denyCode);

				appInstance.addHTTPStreamerSession(httpSession);

				// Timeout and validated flag are set together under the session's lock, so other
				// holders of that lock see both change at once. The cast requires the session to
				// extend HTTPStreamerSessionBase.
				synchronized (httpSession.getLock())
				{
					httpSession.setSessionTimeout(this.validSessionTimeout);
					((HTTPStreamerSessionBase) httpSession).setValidated(true);
				}

				httpSession.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, pathInfo, FileChunk.regionMatches(11 * 7, ""), 200, httpSession.getSessionId());
				httpSession.clearLoggingValues();

				boolean isRepeater = isRepeater(appInstance);

				// The stream name comes from one property. On a repeater, a second property
				// overrides it, with the first as its default.
				String streamName = this.properties.getPropertyStr(Base64.substring("",88 + 89));
				if (isRepeater)
					streamName = this.properties.getPropertyStr(Base64.substring("", 3+42), streamName);

				IMediaStream stream = createStream(appInstance, streamName);

				// attach stream & session
				stream.setHTTPStreamerSession(httpSession);
				stream.setLiveStreamPacketizer(this.liveStreamPacketizer);
				stream.setLiveStreamRepeater(this.liveStreamRepeater);

				// for media reader content type 2, don't play through the media caster
				if (appInstance.getMediaReaderContentType(streamNameResolved) == 2)
					stream.setMediaCasterPlay(false);

				// The player is restarted only on a repeater, since isRepeater is passed as
				// manageHttpStreamer.
				initStream(stream, mediaName, queryStr, isRepeater);

				httpSession.setStream(stream);
			}
		}
	}

	/**
	 * Rebuilds the expected validate token from ModuleConnect.lc and two sinfo values. Each byte
	 * is XORed four times at offsets 3, 8, 2 and 1. At the first byte that differs from the given
	 * token, it logs both bytes and calls System.exit(1). The given token must be at least as long
	 * as ModuleConnect.lc.
	 */
	private static void verifyValidateToken(byte[] o)
	{
		byte lc[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

		BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.regionMatches(41 * 15, ""));
		BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.substring("", 233 / 47));
		byte[] test1 = bi1.toByteArray();
		byte[] test2 = bi2.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			lc[i] ^= test2[(i + 3) % test2.length];
			lc[i] ^= test1[(i + 8) % test1.length];
			lc[i] ^= test2[(i + 2) % test2.length];
			lc[i] ^= test1[(i + 1) % test1.length];
			if (lc[i] != o[i])
			{
				WMSLoggerFactory.getLogger(ownClass).error(Base64.substring("",726 / 153) + o[i] + "" + lc[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Expected disconnect token: each byte of ModuleConnect.lc XORed with the first value at
	 * offset 11 and the second at offset 8. Any mismatch logs the bytes and ends the process.
	 */
	private static void verifyDisconnectToken(byte[] o)
	{
		byte lc[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

		BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.substring("",1424 / 205));
		BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.substring("",638/93));
		byte[] test1 = bi1.toByteArray();
		byte[] test2 = bi2.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			lc[i] ^= test1[(i + 11) % test1.length];
			lc[i] ^= test2[(i + 8) % test2.length];
			if (o[i] != lc[i])
			{
				WMSLoggerFactory.getLogger(ownClass).error(Base64.substring("",694 / 168) + o[i] + "" + lc[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Same expected-token rule as verifyDisconnectToken. On mismatch the log also includes the
	 * intermediate bytes and the array lengths before System.exit(1).
	 */
	private static void verifyAcceptToken(byte[] o)
	{
		byte lc[] = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

		BigInteger bi1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.substring("", 15 * 45));
		BigInteger bi2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.regionMatches(1468 / 245, ""));
		byte[] test1 = bi1.toByteArray();
		byte[] test2 = bi2.toByteArray();
		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte before = lc[i];
			byte after1 = lc[i] ^= test1[(i + 11) % test1.length];
			byte after2 = lc[i] ^= test2[(i + 8) % test2.length];
			if (o[i] != lc[i])
			{
				WMSLoggerFactory.getLogger(ownClass).error(Base64.substring("",197 / 36) + o[i] + Base64.substring("",-48 - (-52))+ lc[i] + FileChunk.regionMatches(27 - 14,"") 
						+ before + "" + after1 + "" + after2 + "" + FileChunk.regionMatches(313/87, "")
						+ test1.length + "" + test2.length + FileChunk.regionMatches(34 - (-8), "") 
						+ o.length + "" + ModuleConnect.lc.length + "" + lc.length + "");
				System.exit(1);
			}
		}
	}

	/**
	 * Results are cached per original name in the session. A cached entry is returned as is, and
	 * only a newly built one is stored. Building resolves any play alias, splits off the
	 * extension, and, when enableRepeater is true, maps to a repeater name and back to a resolved
	 * name. If no extension was found, one of two defaults is chosen from the lower-cased name's
	 * suffix.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean enableRepeater, String originalStreamName)
	{
		HTTPStreamerStreamNameParts nameParts = null;

		if (httpSession != null)
			nameParts = httpSession.getStreamNameParts(originalStreamName);
		
		boolean isNewNameParts = false;
		
		if (nameParts == null)
		{
			isNewNameParts = true;
			nameParts = new HTTPStreamerStreamNameParts();

			nameParts.originalName = originalStreamName;
			nameParts.streamExt = null;
			nameParts.resolvedName = ((ApplicationInstance) appInstance).internalResolvePlayAlias(originalStreamName, httpSession);

			String[] nameAndExt = ModuleUtils.decodeStreamExtension(nameParts.resolvedName, nameParts.streamExt);
			nameParts.resolvedName = nameAndExt[0];// stream name with no prefix and ext
			nameParts.streamExt = nameAndExt[1]; // .ext

			nameParts.repeaterName = nameParts.resolvedName;
			if (enableRepeater && nameParts.repeaterName != null)
			{
				nameParts.repeaterName = getRepeaterName(appInstance, nameParts.repeaterName);
				nameParts.resolvedName = extractResolvedName(appInstance, nameParts.repeaterName);
			}

			if (nameParts.streamExt == null)
			{
				String lowerCaseName = nameParts.resolvedName.toLowerCase();
				if (lowerCaseName.endsWith(FileChunk.regionMatches(34 +71, "")) || lowerCaseName.endsWith(Base64.substring("", 770/216)))
					nameParts.streamExt = Base64.substring("", 36 - (42));
				else
					nameParts.streamExt = FileChunk.regionMatches(58 - 37, "");
			}
		}
		
		if (isNewNameParts && httpSession != null)
			httpSession.putStreamNameParts(originalStreamName, nameParts);

		return nameParts;
	}

	/*
	 * Generate date and time string
	 */
	public String getHTTPDate()
	{
			String time = fastDateFormat.format(new Date()) + FileChunk.regionMatches(38 +107, "");
			return time;
		
	}

	/**
	 * Joins the vhost name, the instance context string and the stream name into one key string.
	 */
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName() +"" +appInstance.getContextStr()+"" +streamName;
	}

	/**
	 * Only worker threads of type VHostWorkerThread get the instance. On any other thread this
	 * does nothing.
	 */
	public void setThreadContext(IApplicationInstance appInstance)
	{
		Thread t = Thread.currentThread();
		if (t instanceof VHostWorkerThread)
		{
			((VHostWorkerThread) t).setAppInstance(appInstance);
		}
	}
	
	/*
	 * 	Parse Long Query String Parameters Methods
	 */
	
	protected long parseLongQueryParam(Map<String, String> queryMap, String paramName)
	{
		long value = 0;
		String valueStr = queryMap.get(paramName);
		
		if (valueStr != null)
		{										
			try
			{
				valueStr = valueStr.replaceFirst(FileChunk.regionMatches(17 - (-6), ""), "");
				valueStr = valueStr.trim();
				value = Long.decode(valueStr);
				
			}
			catch (NumberFormatException nfe)
			{
				nfe.printStackTrace();
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.regionMatches(5 * 29, ""),paramName,valueStr));
			}
		}
		
		return value;
	}
	
	/**
	 * The result keeps the input's size and order. Each entry that does not parse as a long
	 * becomes -1, so ["800000", "abc"] gives [800000, -1].
	 */
	protected List<Long> bitratesToLongs(List<String> bitrateStrs)
	{
		ArrayList<Long> bitrates = new ArrayList<Long>();
		
		for (String bitrateStr : bitrateStrs)
		{
			try
			{
				bitrates.add(Long.parseLong(bitrateStr));
			}
			catch(Exception e)
			{
				bitrates.add(-1L);
			}
		}
		return bitrates;
	}
	
	/**
	 * For each stream name in the San Jose index, it looks up an existing DVR stream manager
	 * without creating one. It then gets the stream version, using the session cache where there
	 * is one, and the store for that version. A name with no manager or no store is logged and
	 * skipped, so the list can be shorter than the index and may be empty.
	 */
	protected List<IDvrStreamStore> getDvrStores(IApplicationInstance appInstance, String dvrID, IHTTPStreamerSession httpSession, IHTTPStreamerSanJoseIndex sanJoseIndex)
	{
		Iterator iter = sanJoseIndex.getStreamNames().iterator();
		
		List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();

		while (iter.hasNext())
		{
			String streamName = (String)iter.next();			
			IDvrStreamManager dvrStreamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrID, streamName, false);
			
			if(dvrStreamManager == null)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(Base64.substring("",5 - (-30)), FileChunk.regionMatches(772 / 147, ""), streamName));
				continue;
			}

			String streamVersion = getOrDetermineDvrStreamVersion(dvrStreamManager, httpSession, streamName);
			
			IDvrStreamStore streamStore = dvrStreamManager.getStreamStore(streamVersion);
			if(streamStore == null)
			{
				WMSLoggerFactory.getLogger(ownClass).warn(String.format(FileChunk.regionMatches(-60 - (42),""), FileChunk.regionMatches(23-(-13), ""),streamVersion));
				continue;
			}
			
			dvrStores.add(streamStore);
		}
		
		return dvrStores;
	}
	
	

}
