/*
 * Serves Smooth Streaming over HTTP. service takes each request on a connection and either retries
 * a parked request or checks whether an idle connection should close. serviceMsg then routes by
 * URI suffix to onManifest, onISMVData or onClientAccessPolicy. onManifest resolves the stream,
 * waits until live packetizers or DVR stores hold enough data, creates and validates an HTTP
 * streamer session, then writes the manifest text. onISMVData finds that session by the id in the
 * fragment URL and writes the requested fragment from a VOD index, a live packetizer or a DVR
 * store. A request that cannot be answered yet is parked on the connection's RtmpSessionInfo so
 * the next service pass retries it until requestTimeout expires.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyEncryptionResult;
import com.lanteza.wms.drm.playready.PlayReadyEncryptor;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrChunkToAMFPacketParser;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrEncryptionInfo;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.dvr.DvrPlayerAdapterSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.LiveStreamPacketizerSmoothStreaming;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriter;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterContext;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingFragmentWriterMedia;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylistEntry;
import com.lanteza.wms.httpstreamer.smoothstreaming.util.LiveStreamPacketizerSmoothStreamerUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Relies on the base adapter for init, properties, vhost, packetizer and repeater names, and the
 * dvrPlayerAdapter field that init replaces here.
 */
public class HTTPStreamerAdapterSmoothStreamer extends HTTPStreamerAdapterBase
{

	private static final Class<HTTPStreamerAdapterSmoothStreamer> loggerClass = HTTPStreamerAdapterSmoothStreamer.class;
	/**
	 * Global switch read on every request. When true, canHandle results, manifest URLs and bodies,
	 * and fragment sizes or misses are logged or printed to standard output.
	 */
	public static boolean doDebug = false;

	/**
	 * Milliseconds that a cached client access policy stays fresh before onClientAccessPolicy
	 * reads the file again.
	 */
	public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 5000;

	/**
	 * Default policy file path. init replaces it from a property, and getClientAccessPolicyFile
	 * expands variables in it once, after which clientAccessPolicyResolved stays true.
	 */
	protected String clientAccessPolicyPath = FileChunk.regionMatches(1209 / 227, "");
	protected boolean clientAccessPolicyResolved = false;

	/**
	 * Time of the last read attempt. Together with a null cached string, the starting value of -1
	 * forces a read on the first request.
	 */
	protected long lastClientAccessPolicyRead = -1;
	protected String clientAccessPolicyStr = null;

	/**
	 * Milliseconds that a parked request may wait, counted from its creation, before service gives
	 * up with 404.
	 */
	protected int requestTimeout = 12000;
	/**
	 * Idle milliseconds after which a connection flagged close-on-idle is closed when nothing is
	 * queued for writing.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds for other connections. It is also how long an output backlog may stay at
	 * one byte count before the connection is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * Debug bookkeeping keyed by session id. Every access is synchronized on the map itself, and
	 * onISMVData skips tracking entirely when the map is null.
	 */
	private Map<String, DebugSession> debugSessions = null;
	private DebugThread debugThread = null;

	/**
	 * Query parameter names for play start and play duration, in seconds. Both can be overridden
	 * in init and are also substituted into manifest templates.
	 */
	protected String playStartQueryParameter = Base64.substring("", 13 * 55);
	protected String playDurationQueryParameter = Base64.substring("", -87 + 127);
	
	/**
	 * Clear-size argument passed to PlayReadyUtils.encryptVideo for each DVR video packet that is
	 * encrypted.
	 */
	protected int dvrSmoothPlayReadyH264ClearSize = 5;

	public HTTPStreamerAdapterSmoothStreamer()
	{
		super();
		if (debugSessions != null)
			debugThread.start();
	}

	@Override
	public void init()
	{
		super.init();
		super.dvrPlayerAdapter = new DvrPlayerAdapterSmoothStreaming();

		clientAccessPolicyPath = super.properties.getPropertyStr(FileChunk.regionMatches(-66 - 23, ""), clientAccessPolicyPath);

		requestTimeout = getProperties().getPropertyInt(FileChunk.regionMatches(63 * 3, ""), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(FileChunk.regionMatches(46 + 89, ""), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.substring("", 59 * 53), tcpKeepAliveTimeout);

		playStartQueryParameter = getProperties().getPropertyStr(FileChunk.regionMatches(59 + 103, ""), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.substring("", 220 / 35), playDurationQueryParameter);

	}

	@Override
	public boolean canHandle(String path)
	{
		int bIndex = path.indexOf("");
		if (bIndex >= 0)
			path = path.substring(0, bIndex);

		boolean canHandle = super.canHandle(path);
		
		if (doDebug)
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).info(Base64.substring("", -26 - 46) + path + FileChunk.regionMatches(49 - -47, "") + canHandle);
		
		return canHandle;
	}

	/**
	 * Copies every tracked request into one text block while holding the map lock, so onISMVData
	 * cannot add or remove entries during iteration. Prints the block only when it is non-empty.
	 */
	public void dumpDebugRequests()
	{
		StringBuffer debugBuffer = new StringBuffer();
		debugBuffer.append(FileChunk.regionMatches(21 * 21, ""));

		synchronized (debugSessions)
		{
			for (String sessionId : debugSessions.keySet())
			{
				DebugSession debugSession = debugSessions.get(sessionId);
				if (debugSession == null)
					continue;

				for (String reqKey : debugSession.requests.keySet())
				{
					DebugRequest debugRequest = debugSession.requests.get(reqKey);
					debugBuffer.append(Base64.substring("", 218 / 32) + sessionId + "" + reqKey + "" + debugRequest.fragmentType + "\n");
				}
			}
		}

		if (debugBuffer.length() > 0)
			System.out.println(debugBuffer.toString());

	}

	/**
	 * Calls owner.dumpDebugRequests once a second in an endless loop. Exceptions are printed and
	 * the loop continues, so the thread never ends on its own.
	 */
	class DebugThread extends Thread
	{
		HTTPStreamerAdapterSmoothStreamer owner;

		@Override
		public void run()
		{
			System.out.println(FileChunk.regionMatches(533 / 127, ""));
			while (true)
			{
				try
				{
					owner.dumpDebugRequests();

					Thread.sleep(1000);
				}
				catch (Exception e)
				{
					System.out.println(Base64.substring("", 24 - 63) + e.toString());
				}
			}
		}
	}

	/**
	 * Outstanding fragment requests for one session id, keyed by a timecode string.
	 */
	class DebugSession
	{
		Map<String, DebugRequest> requests = new HashMap<String, DebugRequest>();
		String sessionId = null;
	}

	/**
	 * Fragment type and start timecode copied from the parsed fragment URL.
	 */
	class DebugRequest
	{
		int fragmentType = 0;
		String startTimecode = null;
	}

	/**
	 * Entry point for each request on a connection. Type 3 messages carry no new request: they
	 * drive a retry of a parked request, or idle-connection housekeeping when none is parked. All
	 * other types go straight to serviceMsg.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpReq, RtmpResponseMessage rtmpRes)
	{
		long nowTime = System.currentTimeMillis();
		if (rtmpReq.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.substring("", 57 + 9));
			// Taking the pending request also clears it. serviceMsg can then park it again if data
			// is still missing, and isPendingRequest reports whether that happened.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();

			if (pendingRequest != null)
			{
				// The retry runs the stored original request through the normal handlers but
				// writes to the response of this call.
				serviceMsg(nowTime, session, pendingRequest, rtmpRes);

				//check request timeout
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Age is measured from the original request's creation, not from the retry.
					// With the 12000 ms default, a request created at t=0 is dropped on the first
					// pass after t=12000, however often it was retried.
					if (nowTime - pendingRequest.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).warn(Base64.substring("", -88 + 96) + requestTimeout);

						rtmpSessionInfo.getAndClearPendingRequest();
						// Clearing again drops the request that the retry just re-parked. The 404
						// then goes out on the current response.
						rtmpRes.setResponseCode(404);
					}
				}
			}
			else
			{
				// No parked request, so decide whether to close the connection. idleTime is the
				// time since the last I/O, and msgToWrite is the number of bytes still queued for
				// output.
				long idleTime = nowTime - session.getLastIoTime();
				long msgToWrite = session.getScheduledWriteBytes();
				boolean sessionClosed = false;

				if (msgToWrite <= 0)
				{
					// Nothing is queued, so the stalled-write tracker is reset to -1 and the next
					// backlog starts a fresh measurement.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);

					// Clients flagged close-on-idle get the short tcpTimeToLive; all others get
					// tcpKeepAliveTimeout. With the defaults, 700 ms of idle time closes a
					// close-on-idle connection but not a keep-alive one.
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
						{
							session.close();
						}
					}
					else if (idleTime >= tcpKeepAliveTimeout)
					{
						session.close();
						sessionClosed = true;
					}
				}
				else
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();

					// The same queued byte count as on the previous pass means output made no
					// progress. The connection is closed once that has lasted longer than
					// tcpKeepAliveTimeout since the count was first recorded.
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == msgToWrite)
					{
						if (nowTime - lastBytesToWriteTimecode > tcpKeepAliveTimeout)
						{
							session.close();
							sessionClosed = true;
						}
					}
					else
					{
						// The queue size changed, so the new count and the current time are
						// recorded, which restarts the stall timer.
						rtmpSessionInfo.setLastBytesToWriteBytes(msgToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(nowTime);
					}
				}

				if (!sessionClosed)
				{
					// Touching each HTTP streamer session attached to the connection keeps it
					// alive while the connection stays open.
					Set<IHTTPStreamerSession> httpStreamerSessions = rtmpSessionInfo.getHTTPSession();
					for (IHTTPStreamerSession httpStreamerSession : httpStreamerSessions)
					{
						httpStreamerSession.touch(nowTime);
					}
				}
			}
		}
		else
		{
			serviceMsg(nowTime, session, rtmpReq, rtmpRes);
		}
	}

	/**
	 * Derives the close-on-idle flag from a request header for use by service, then dispatches on
	 * the URI suffix. A URI matching none of the suffixes gets no body or status here. Any
	 * exception is logged and swallowed, so the connection keeps being serviced.
	 */
	public void serviceMsg(long nowTime, IoSession session, RtmpRequestMessage rtmpReq, RtmpResponseMessage rtmpRes)
	{
		try
		{
			// Per-connection state stored as an IoSession attribute. It carries the pending
			// request, the idle-tracking values and the attached HTTP sessions.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.substring("", 13 * 3));

			String uri = rtmpReq.getPath();
			int bIndex = uri.indexOf("");
			if (bIndex >= 0)
				uri = uri.substring(0, bIndex);

			HTTPStreamerRequest httpReq = new HTTPStreamerRequest(rtmpReq);
			HTTPStreamerResponse httpRes = new HTTPStreamerResponse(rtmpRes);
			IVHost vhost = rtmpReq.getVHost();

			String connHeader = httpReq.getHeader(Base64.substring("", 619 / 151));
			boolean closeOnIdle = false;
			// The flag is recomputed on every request, so the most recent request on a connection
			// decides how idle handling treats it.
			if (connHeader != null && connHeader.equalsIgnoreCase(FileChunk.regionMatches(106 + 90, "")))
				closeOnIdle = true;

			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);
			
			if (uri.endsWith(FileChunk.regionMatches(-37 - -28, "")))
			{
				onManifest(nowTime, session, vhost, httpReq, httpRes);
			}
			else if (uri.endsWith(Base64.substring("", 7 * 11)) || uri.endsWith(Base64.substring("", -1 - -14)))
			{
				onISMVData(nowTime, session, vhost, httpReq, httpRes);
			}
			else if (uri.endsWith(FileChunk.regionMatches(25 * 7, "")))
			{
				onClientAccessPolicy(nowTime, session, vhost, httpReq, httpRes);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).error(Base64.substring("", -2 - 19) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Without a vhost, the raw path is used and resolution is retried on the next call. With a
	 * vhost, variables in the path are expanded from the vhost name and home path, and the result
	 * replaces the field, so expansion happens at most once.
	 */
	public File getClientAccessPolicyFile()
	{
		if (!clientAccessPolicyResolved)
		{
			if (super.vhost == null)
				return new File(clientAccessPolicyPath);

			Map<String, String> valueMap = new HashMap<String, String>();
			valueMap.put(Base64.substring("", 9 + 33), super.vhost.getName());
			valueMap.put(Base64.substring("", 7 + 109), super.vhost.getHomePath());

			clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, valueMap);
			clientAccessPolicyResolved = true;
		}

		return new File(this.clientAccessPolicyPath);
	}

	/**
	 * Serves the policy text from a cache that is refreshed from disk at most every
	 * CLIENTACCESSPOLICY_READ_FREQUENCY ms. For example, a read at t=1000 is reused until a
	 * request after t=6000 triggers the next read.
	 */
	public void onClientAccessPolicy(long nowTime, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes)
	{
		try
		{
			//re-check client access policy file if needed
			if (clientAccessPolicyStr == null || (nowTime - lastClientAccessPolicyRead) > CLIENTACCESSPOLICY_READ_FREQUENCY)
			{
				File file = getClientAccessPolicyFile();
				// When the file is missing, the cached text and timestamp stay as they were, so
				// the file is checked again on every request once the interval has passed.
				if (file.exists())
				{
					BufferedReader inputReader = null;
					try
					{
						StringBuffer b = new StringBuffer();
						inputReader = new BufferedReader(new FileReader(file));
						String str = null;
						// Lines are rejoined with newline characters, so the file's own line
						// endings are normalised in the served text.
						while ((str = inputReader.readLine()) != null)
							b.append(str + "\n");
						// The cache is replaced only after the whole file has been read. An
						// exception before this point leaves the old text in place.
						clientAccessPolicyStr = b.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						if (inputReader != null)
						{
							try
							{
								inputReader.close();
							}
							catch (Exception e2)
							{
							}
						}
					}
					// The timestamp advances even after a failed read, which delays the next
					// attempt by the full interval.
					lastClientAccessPolicyRead = nowTime;
				}
			}

			boolean hasClientAccessPolicy = true;
			// A null or empty policy yields 404 rather than a 200 response with an empty body.
			if (clientAccessPolicyStr == null || clientAccessPolicyStr.length() == 0)
				hasClientAccessPolicy = false;

			try
			{
				if (hasClientAccessPolicy)
				{
					httpRes.setHeader(FileChunk.regionMatches(519 / 129, ""), "");
					httpRes.setHeader(Base64.substring("", 841 / 241), "");
					httpRes.setHeader(Base64.substring("", 85 + 1), "");
					httpRes.getOutputStream().write(clientAccessPolicyStr.getBytes());
				}
				else
				{
					httpRes.setResponseCode(404);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).error(Base64.substring("", 123 + 34) + e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).error(FileChunk.regionMatches(510 / 154, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the given session, or else a fresh session that is never registered but is filled by
	 * extractHTTPRequestInfo. This way resolveStreamName always receives request information, even
	 * before a real session exists.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession sessionToNotify, IHTTPRequest httpReq)
	{
		IHTTPStreamerSession phantomSession = sessionToNotify;
		if (phantomSession == null)
		{
			phantomSession = new HTTPStreamerSessionSmoothStreamer();
			if (httpReq != null)
				phantomSession.extractHTTPRequestInfo(httpReq);
		}
		return phantomSession;
	}

    /**
     * Builds a Smooth Streaming session, copies request information and the stream domain into it,
     * then registers it through the base createSession under sessionId, which may be null.
     */
    protected IHTTPStreamerSession createSession(IHTTPRequest httpReq, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		HTTPStreamerSessionSmoothStreamer httpStreamerSession = new HTTPStreamerSessionSmoothStreamer();
		httpStreamerSession.extractHTTPRequestInfo(httpReq);
		httpStreamerSession.addStreamDomainStr(streamDomainStr);
		createSession(httpStreamerSession, appInstance,sessionId);
		return httpStreamerSession;
	}
    
    
	/**
	 * Answers a manifest request. request404 stays true until a body, a 403 or a redirect is sent.
	 * pendingRequest marks cases where data may still arrive, so the request is parked instead of
	 * getting a 404. Every early exit uses break manifestRequest, so the status logic at the end
	 * always runs.
	 */
	public void onManifest(long nowTime, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes)
	{

		boolean request404 = true;
		boolean pendingRequest = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.regionMatches(1088 / 239, ""));

		manifestRequest:
		try
		{
			// The full request URL comes from a header. It is URL-decoded before being parsed into
			// application, instance, stream and query parts.
			String urlStr = httpReq.getHeader(Base64.substring("", -7 - -6));

			if (urlStr != null)
			{
				
				urlStr = HTTPStreamerUtils.urlDecode(urlStr);
				if(doDebug)
					System.out.println(Base64.substring("", 12 - 8) + urlStr);
				
				SmoothStreamingURL parsedURL = new SmoothStreamingURL(urlStr,true);

				String appName = parsedURL.getAppName();
				String appInstanceName = parsedURL.getAppInstanceName();
				String streamName = parsedURL.getStreamName();
				String queryStr = parsedURL.getQueryStr();
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);

				// An unknown application or instance is logged and leaves the request to end in
				// 404.
				IHTTPStreamerApplicationContext httpAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (httpAppContext == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).warn(FileChunk.regionMatches(99 + 3, "") + urlStr + Base64.substring("", 689 / 130) + appName + "" + appInstanceName);
				}
				else
				{
					HTTPStreamerApplicationContextSmoothStreamer httpSmoothAppContext = null;
					if (httpAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpSmoothAppContext = (HTTPStreamerApplicationContextSmoothStreamer) httpAppContext;

					IApplicationInstance appInstance = httpAppContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					// The live and repeater flags come from the application instance, while DVR
					// playback is chosen per request from the query parameters.
					boolean liveSource = isLive(appInstance);
					boolean liveRepeater = isRepeater(appInstance);
					boolean dvrRepeater = isDvrRepeater(appInstance);
					boolean dvrSource = isDvr(queryParams);

					// Collects the stream version chosen for each DVR stream name. It is stored in
					// the session's DvrSessionInfo so later fragment requests read the same
					// versions.
					Map dvrStreamVersions = new HashMap();
					DvrPlaylistRequest dvrPlaylistRequest = null;
					IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
					String dvrId = determineDvrId(dvrSource, dvrRepeater);

					IHTTPStreamerSession httpStreamerSession = null;
					// The repeater flag passed depends on the source: DVR requests use the DVR
					// repeater setting and all others use the live one.
					HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpReq), appInstance, (dvrSource ? dvrRepeater : liveRepeater), streamName);
					if (streamNameParts.resolvedName != null)
					{

						ILiveStreamPacketizer liveStreamPacketizer = null;
						SmoothStreamingLivePlaylist livePlaylistBitrate = null;
						boolean isLivePacketizer = false;

						if (dvrSource)
						{
							// Media reader content type 2 for the stream extension selects the
							// multi-bitrate playlist path, where each playlist entry resolves to
							// its own stream.
							isLivePacketizer = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);
							if (isLivePacketizer)
							{
								livePlaylistBitrate = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpAppContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(httpStreamerSession, httpReq));
								if(livePlaylistBitrate == null)
								{
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).warn(Base64.substring("", 1150 / 175) + urlStr);
									break manifestRequest;
								}
								

								// wait collects failures across all bitrates instead of stopping
								// at the first one, so repeaters are started for every rendition
								// in a single pass.
								boolean wait = false;
								List<String> bitrates = livePlaylistBitrate.getBitrates();
								List<Long> bitratesLong = bitratesToLongs(bitrates);
								Iterator<String> bitratesIterator = bitrates.iterator();
								List<IDvrStreamStore> dvrStreamStores = new ArrayList<IDvrStreamStore>();
								while (bitratesIterator.hasNext())
								{
									String bitrate = bitratesIterator.next();
									SmoothStreamingLivePlaylistEntry plEntry = livePlaylistBitrate.get(bitrate);

									HTTPStreamerStreamNameParts plNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpReq), appInstance, (dvrSource ? dvrRepeater : liveRepeater), plEntry.getStreamName());
									// A name that fails to resolve ends the loop. Later renditions
									// are not checked, and only the stores gathered so far are
									// used.
									if (plNameParts.resolvedName == null)
										break;

									if (dvrRepeater)
									{
										startDvrRepeat(httpAppContext, plNameParts.repeaterName);
									}

									String dvrStreamName = plNameParts.resolvedName;
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
									if (streamManager == null)
									{
										// A repeater may still be fetching the stream, so the
										// request is parked. Otherwise the warning is logged and
										// the request ends in 404, because pendingRequest stays
										// false.
										if (dvrRepeater)
										{
											pendingRequest = true;
										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).warn(String.format(Base64.substring("", 5 * 49), FileChunk.regionMatches(60 + 75, ""), urlStr, dvrStreamName));
										}
										wait = true;
										continue;
									}

									String streamVersion = determineDvrStreamVersion(dvrStreamVersions, streamManager, dvrStreamName);
									IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
									if (dvrStreamStore == null)
									{
										if (dvrRepeater)
										{
											pendingRequest = true;
										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).warn(String.format(Base64.substring("", -46 - 51), Base64.substring("", 51 * 5), urlStr, streamVersion));
										}
										wait = true;
										continue;
									}

									dvrStreamStores.add(dvrStreamStore);
								}
								if (wait)
								{
									break manifestRequest;
								}
								
								// The playlist request is built once from all stores and the query
								// parameters, then readiness is checked against every store. If
								// not ready, the request is parked.
								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, dvrStreamStores, queryParams);
								if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStores, dvrPlaylistRequest))
								{
									pendingRequest = true;
									wait = true;
								}
								if (wait)
									break manifestRequest;
								
								// Alignment across bitrates is looked up only after all stores are
								// ready. Its id goes into DvrSessionInfo, and index-based fragment
								// requests depend on it.
								if (dvrPlaylistAlignment == null)
									dvrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(httpAppContext, bitratesLong, dvrStreamStores);					
								
							}
							else
							{
								if (streamNameParts.resolvedName == null)
								{
									break manifestRequest;
								}
								
								if (dvrRepeater)
								{
									startDvrRepeat(httpAppContext, streamNameParts.repeaterName);
								}
								
								String dvrStreamName = streamNameParts.resolvedName;
								// Single-stream DVR goes through the same manager, store and
								// readiness checks as the loop above, but stops at the first
								// missing piece.
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, true);
								if (streamManager == null)
								{
									if (dvrRepeater)
									{
										pendingRequest = true;
										break manifestRequest;
									}
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).warn(String.format(Base64.substring("", 3 * 63), FileChunk.regionMatches(111 + 86, ""), urlStr, dvrStreamName));
									break manifestRequest;
								}
								
								String streamVersion = determineDvrStreamVersion(dvrStreamVersions, streamManager, dvrStreamName);
								IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
								if (dvrStreamStore == null)
								{
									if (dvrRepeater)
									{
										pendingRequest = true;
										break manifestRequest;
									}
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).warn(String.format(FileChunk.regionMatches(7 + 118, ""), Base64.substring("", 55 * 61), urlStr, streamVersion));
									break manifestRequest;
								}
								
								if (dvrPlaylistRequest == null)
									dvrPlaylistRequest = super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, dvrStreamStore, queryParams);
								if (!super.dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest))
								{
									pendingRequest = true;
									break manifestRequest;
								}
							}
						}
						else if (liveSource)
						{
							MediaStreamMap mediaStreamMap = appInstance.getStreams();

							isLivePacketizer = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);
							// Minimum playlist duration required before live playback starts.
							// 20000 is used when the context is not a Smooth Streaming context.
							int liveStartDuration = (httpSmoothAppContext != null ? httpSmoothAppContext.getMinPlaylistStartDuration() : 20000);

							if (isLivePacketizer)
							{
								livePlaylistBitrate = LiveStreamPacketizerSmoothStreamerUtils.parseLivePlaylist(httpAppContext, streamNameParts.resolvedName, streamNameParts.streamExt, createPhantomSessionIfNeeded(httpStreamerSession, httpReq));
								if(livePlaylistBitrate == null)
								{
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).warn(FileChunk.regionMatches(5 * 55, "") + urlStr);
									break manifestRequest;
								}

								boolean wait = false;
								Iterator<String> bitratesIterator = livePlaylistBitrate.getBitrates().iterator();
								while (bitratesIterator.hasNext())
								{
									String bitrate = bitratesIterator.next();
									SmoothStreamingLivePlaylistEntry plEntry = livePlaylistBitrate.get(bitrate);

									HTTPStreamerStreamNameParts plNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpStreamerSession, httpReq), appInstance, (dvrSource ? dvrRepeater : liveRepeater),
											plEntry.getStreamName());
									if (plNameParts.resolvedName == null)
										break;

									if (liveRepeater)
									{
										startLiveStreamRepeat(httpAppContext, plNameParts.repeaterName);
									}

									ILiveStreamPacketizer plPacketizer = mediaStreamMap.getLiveStreamPacketizer(plNameParts.resolvedName, super.liveStreamPacketizer, false);
									if (plPacketizer == null)
									{
										if (liveRepeater)
										{
											pendingRequest = true;
										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).warn(Base64.substring("", 72 - 42) + plNameParts.resolvedName + Base64.substring("", 1061 / 185) + super.liveStreamPacketizer);
										}
										wait = true;
										continue;
									}

									LiveStreamPacketizerSmoothStreaming plSSLIPacketizer = (LiveStreamPacketizerSmoothStreaming) plPacketizer;

									// Every rendition's packetizer must hold at least
									// liveStartDuration of data. Any shortfall parks the whole
									// manifest request.
									if (!plSSLIPacketizer.testPlaylistDuration(liveStartDuration))
									{
										pendingRequest = true;
										wait = true;
									}
								}
								if (wait)
									break manifestRequest;
							}
							else
							{
								if (streamNameParts.resolvedName == null)
								{
									break manifestRequest;
								}

								if (liveRepeater)
								{
									startLiveStreamRepeat(httpAppContext, streamNameParts.repeaterName);
								}

								liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);

								if (liveStreamPacketizer == null)
								{
									if (liveRepeater)
									{
										pendingRequest = true;
										break manifestRequest;
									}
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).warn(FileChunk.regionMatches(51 * 9, "") + urlStr + Base64.substring("", -16 - -8) + super.liveStreamPacketizer);
									break manifestRequest;
								}

								//wait for the live stream packetizer to receive enough data before playback starts
								LiveStreamPacketizerSmoothStreaming liveSSLIPacketizer = (LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer;
								if (!liveSSLIPacketizer.testPlaylistDuration(liveStartDuration))
								{
									pendingRequest = true;
									break manifestRequest;
								}
							}
						}

						// A new session is created on every manifest request, with no id supplied.
						// The session id is written into the manifest text below, and onISMVData
						// looks sessions up by the id parsed from fragment URLs.
						IHTTPStreamerSession httpSession = null;
						boolean isNewSession = false;
						if (httpSession == null)
						{
							isNewSession = true;
							httpSession = createSession(httpReq, appInstance, (String) null, streamDomainStr);
						}

						if (isNewSession)
						{
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);
							// DVR sessions record the chosen versions, the playlist request and
							// the alignment id. onISMVData reads these back through
							// getDvrSessionInfo.
							if (dvrSource)
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrStreamVersions, dvrPlaylistRequest, (dvrPlaylistAlignment!=null?dvrPlaylistAlignment.getId():null)));
						}
						
						if (httpSession == null)
						{
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).warn(Base64.substring("", 63 * 37) + urlStr + FileChunk.regionMatches(-38 - 41, "") + appName + "" + appInstanceName);
							break manifestRequest;
						}

                        // Attaching the session to the connection lets service touch it while the
                        // connection stays open.
                        rtmpSessionInfo.addHTTPSession(httpSession);
						
						// Validation runs once per session: the packetizer name is recorded,
						// markSessionValid is applied, and the session type is set from the source
						// kind.
						if(!httpSession.isValidated())
						{
							httpSession.setLiveStreamingPacketizer(super.liveStreamPacketizer);								
							markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.regionMatches(686 / 217, ""), httpSession, httpReq.getRemoteAddr());
							httpSession.setSessionType(determineSessionType(liveSource, dvrSource));
						}

						if(isNewSession)
						{
							notifySessionCreate(httpSession, appInstance);
						}
						
						// Checks run in order. A rejected session gets 403, a redirected session
						// gets the redirect response, and a stream domain mismatch gets 403. Only
						// a session that passes all three receives a manifest.
						if (!httpSession.isAcceptSession())
						{
							httpRes.setResponseCode(403);
							request404 = false;
						}
						else if (httpSession.isRedirectSession())
						{
							WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).info(Base64.substring("", 57 * 47) + urlStr + FileChunk.regionMatches(21 + 50, "") + httpSession.getSessionId() + FileChunk.regionMatches(68 + 62, "") + httpSession.getRedirectSessionURL());
							httpSession.doSessionRedirect(httpRes);
							request404 = false;
						}
						else if(!httpSession.isValidStreamDomainStr(streamDomainStr))
						{
							httpRes.setResponseCode(403);
							request404 = false;
						}
						else
						{
							httpSession.touch(nowTime);
							// Saves the parsed multi-bitrate playlist on the session, so fragment
							// requests can map bitrates to stream names without parsing it again.
							if (isLivePacketizer)
								((HTTPStreamerSessionSmoothStreamer) httpSession).setLivePlaylist(livePlaylistBitrate);

							if (httpSession.isActive())
							{
								long playStartSecs = httpSession == null ? 0 : httpSession.getPlayStart();
								long playDurationSecs = httpSession == null ? -1 : httpSession.getPlayDuration();
								// Play start and duration are removed from the query map so they
								// are not passed on with the other parameters. Values that fail to
								// parse keep the session's getPlayStart and getPlayDuration.
								String playStart = queryParams.remove(this.playStartQueryParameter);
								if (playStart != null)
								{
									try
									{
										playStartSecs = Long.parseLong(playStart);
									}
									catch (Exception e)
									{
									}
								}
								String playDuration = queryParams.remove(this.playDurationQueryParameter);
								if (playDuration != null)
								{
									try
									{
										playDurationSecs = Long.parseLong(playDuration);
									}
									catch (Exception e)
									{
									}
								}

								// The remaining parameters, plus the player's own query string,
								// form the parameter string substituted into the manifest below.
								String queryParamStr = HTTPUtils.assembleQueryStr(queryParams);

								String playerQueryStr = httpSession.getUserQueryStr();
								if (playerQueryStr != null)
								{
									if (queryParamStr.length() > 0)
										queryParamStr += "";
									queryParamStr += playerQueryStr;
								}

								String playlist = "";
								boolean hasSMILData = true;

								if (liveSource || dvrSource)
								{
									if (dvrSource)
									{
										if (!isLivePacketizer)
										{

											String dvrStreamName = streamNameParts.resolvedName;
											// Single-stream DVR: the manager and store are fetched
											// again without creating them, and the version comes
											// from the session so it matches what fragment
											// requests will use. A missing store or an empty
											// playlist ends in 404.
											IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
											if (streamManager == null)
											{
												break manifestRequest;
											}

											String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
											IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
											if (dvrStreamStore == null)
											{
												break manifestRequest;
											}

											if(dvrPlaylistRequest == null)
												super.dvrPlayerAdapter.getDvrPlaylistRequest(httpAppContext, dvrStreamStore, queryParams);
											
											byte[] httpPlaylistData = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getAbsolutePlaylist(httpAppContext, dvrStreamStore, dvrPlaylistRequest);
											
											if (ArrayUtils.isEmpty(httpPlaylistData))
											{
												break manifestRequest;
											}
											playlist = new String(httpPlaylistData);
										}
										else
										{
											if (livePlaylistBitrate != null)
											{
												// Multi-bitrate DVR: the bitrate advertised for each
												// rendition is either the SMIL or entry bitrate, or
												// one calculated from stored video at the start of
												// the requested playlist window.
												DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
												DvrPlaylistRequest playlistRequest = dvrSessionInfo.getPlaylistRequest();

												long playlistOffset = 0;
												Map<String, String> remappedBitrates = new HashMap<String, String>();
												boolean areBitratesUnique = true;
												boolean useSmilBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpAppContext).isSmoothStreamingUseSMILBitrates(); 

												Iterator<String> bitratesIterator = livePlaylistBitrate.getBitrates().iterator();
												while (bitratesIterator.hasNext())
												{
													String bitrate = bitratesIterator.next();
													SmoothStreamingLivePlaylistEntry plEntry = livePlaylistBitrate.get(bitrate);

													HTTPStreamerStreamNameParts plNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpReq), appInstance, (dvrSource ? dvrRepeater : liveRepeater),
															plEntry.getStreamName());
													if (plNameParts.resolvedName == null)
														break;

													String dvrStreamName = plNameParts.resolvedName;
													IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
													if (streamManager == null)
													{
														continue;
													}

													String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
													IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
													if (dvrStreamStore == null)
													{
														continue;
													}

													String smoothBitrate = bitrate;
													// An entry's own positive video bitrate overrides
													// the playlist key. For example, key 1500000 with
													// entry video bitrate 1400000 advertises 1400000
													// when SMIL bitrates are in use.
													if (plEntry.getEntryBitrateVideo() > 0)
														smoothBitrate = (plEntry.getEntryBitrateVideo() + "");														
													
													if(playlistRequest != null)
													{
														// Converts the playlist request to the store's time
														// scale so calcBitrate samples at the playlist
														// start. If conversion returns null, playlistOffset
														// keeps the value from the previous rendition,
														// starting from 0.
														DvrPlaylistRequest dvrPlaylistRequestDvrScale = DvrTimeScaleUtils.convertToDvrTimeScale(dvrStreamStore, playlistRequest);
														if(dvrPlaylistRequestDvrScale != null)
															playlistOffset = dvrPlaylistRequestDvrScale.getPlaylistStart();
													}
													
													// fragment type 9: video
													String remappedBitrate = (useSmilBitrates ? smoothBitrate : (super.dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, playlistOffset) + ""));
													if (!remappedBitrates.containsKey(remappedBitrate))
													{
														remappedBitrates.put(bitrate, remappedBitrate);
													}
													else
														areBitratesUnique = false;
												}
												
												// Remapping is applied only when no collision was
												// recorded; otherwise the playlist keeps its
												// original bitrate keys.
												if (areBitratesUnique)
												{
													livePlaylistBitrate.remapBitrates(remappedBitrates);
												}												
												
												// The manifest text comes from the DVR player
												// adapter. Calculated bitrates are requested only
												// when SMIL bitrates are off.
												playlist = ((DvrPlayerAdapterSmoothStreaming) super.dvrPlayerAdapter).getMultibitratePlaylist(httpAppContext, queryParams, appInstance, dvrSessionInfo, streamNameParts.resolvedName, !useSmilBitrates, livePlaylistBitrate, playlistRequest, dvrPlaylistAlignment);
												if (httpSession != null)
												{
													// All rendition stream names join the session's
													// allowed stream domains, and for repeaters the
													// streams are locked to this session.
													List<String> streamNames = livePlaylistBitrate.getStreamNames();
													httpSession.addStreamDomainStrs(streamNames);
													if (dvrRepeater)
														httpSession.lockRepeaterStreams(streamNames, super.dvrPacketizer, super.dvrRepeater, httpAppContext.getStreamTypeStr());
												}
											}
										}
									}
									else if (liveSource)
									{
										if (isLivePacketizer)
										{
											if (livePlaylistBitrate != null)
											{
												// The live multi-bitrate manifest is assembled from
												// XML pieces that each packetizer holds: a header,
												// stream index elements, quality levels, sample
												// lists, and data and protection blocks.
												String xmlSMILHead = "";
												boolean xmlIsVideo = false;
												String xmlStreamIndexVideo = "";
												String xmlSamplesVideo = "";
												String xmlSamplesVideoFooter = "";
												boolean xmlIsAudio = false;
												boolean xmlIsData = false;
												boolean xmlIsProtection = false;
												String xmlStreamIndexAudio = "";
												String xmlQualityAudio = "";
												String xmlSamplesAudio = "";
												String xmlData = "";
												String xmlProtection = "";
												String primaryStreamName = null;

												MediaStreamMap mediaStreamMap = appInstance.getStreams();
												LiveStreamPacketizerSmoothStreaming liveSSLIPacketizer = null;

												Map<String, String> remappedBitrates = new HashMap<String, String>();
												boolean areBitratesUnique = true;
												boolean useSmilBitrates = ((HTTPStreamerApplicationContextSmoothStreamer)httpAppContext).isSmoothStreamingUseSMILBitrates(); 
												
												String audioTrackStreamName = null;
												// First pass: bitrates are remapped as in the DVR
												// branch, using packetizer video bitrates when SMIL
												// bitrates are off. The audio track stream is the
												// rendition whose resolved name equals the
												// playlist's audio stream name, or else the first
												// rendition that has a packetizer.
												String audioStreamName = livePlaylistBitrate.getAudioStreamName();
												
												Iterator<String> bitratesIterator = livePlaylistBitrate.getBitrates().iterator();
												while (bitratesIterator.hasNext())
												{
													String bitrate = bitratesIterator.next();
													SmoothStreamingLivePlaylistEntry plEntry = livePlaylistBitrate.get(bitrate);

													HTTPStreamerStreamNameParts plNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpReq), appInstance, (dvrSource ? dvrRepeater : liveRepeater),
															plEntry.getStreamName());
													if (plNameParts.resolvedName == null)
														break;

													liveSSLIPacketizer = (LiveStreamPacketizerSmoothStreaming) mediaStreamMap.getLiveStreamPacketizer(plNameParts.resolvedName, super.liveStreamPacketizer, false);
													if (liveSSLIPacketizer == null)
														continue;

													if (primaryStreamName == null)
														primaryStreamName = plNameParts.resolvedName;

													if (plNameParts.resolvedName.equals(audioStreamName))
													{
														audioTrackStreamName = plNameParts.resolvedName;
													}

													String smoothBitrate = bitrate;
													if (plEntry.getEntryBitrateVideo() > 0)
														smoothBitrate = (plEntry.getEntryBitrateVideo() + "");														
													
													String remappedBitrate = (useSmilBitrates ? smoothBitrate : (liveSSLIPacketizer.getVideoBitrate() + ""));
													if (!remappedBitrates.containsKey(remappedBitrate))
													{
														remappedBitrates.put(bitrate, remappedBitrate);
													}
													else
														areBitratesUnique = false;
												}

												if (areBitratesUnique)
												{
													livePlaylistBitrate.remapBitrates(remappedBitrates);
												}												
												
												if (audioTrackStreamName == null)
												{
													audioTrackStreamName = primaryStreamName;
												}

												// Second pass: the iterator is rebuilt because
												// remapBitrates may have changed the keys. Each
												// rendition with a packetizer contributes one
												// quality-level element with its bitrate and a
												// running index filled in. For example, three
												// renditions use indexes 0, 1 and 2 and leave
												// bitrateIndex at 3.
												bitratesIterator = livePlaylistBitrate.getBitrates().iterator();
												int bitrateIndex = 0;
												while (bitratesIterator.hasNext())
												{
													String bitrateStr = bitratesIterator.next();
													SmoothStreamingLivePlaylistEntry plEntry = livePlaylistBitrate.get(bitrateStr);

													HTTPStreamerStreamNameParts plNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpReq), appInstance, (dvrSource ? dvrRepeater : liveRepeater),
															plEntry.getStreamName());
													if (plNameParts.resolvedName == null)
														break;

													liveSSLIPacketizer = (LiveStreamPacketizerSmoothStreaming) mediaStreamMap.getLiveStreamPacketizer(plNameParts.resolvedName, super.liveStreamPacketizer, false);
													if (liveSSLIPacketizer == null)
														continue;

													String xmlQuality = liveSSLIPacketizer.getXMLQualityLevelVideo();
													xmlQuality = xmlQuality.replace(Base64.substring("", 117 + 119), bitrateStr);
													xmlQuality = xmlQuality.replace(Base64.substring("", 1561 / 248), FileChunk.regionMatches(34 - -10, "") + (bitrateIndex++) + "");

													// The audio-track rendition also supplies the shared
													// header, the stream indexes, the audio quality
													// level, the sample lists, and the data and
													// protection blocks. Its flags decide which blocks
													// are emitted.
													if (plNameParts.resolvedName.equals(audioTrackStreamName))
													{
														xmlIsVideo = liveSSLIPacketizer.isXMLIsVideo();
														xmlIsAudio = liveSSLIPacketizer.isXMLIsAudio();
														xmlIsData = liveSSLIPacketizer.isXMLIsData();
														xmlIsProtection = liveSSLIPacketizer.isXMLIsProtection();

														String xmlQualityAudioTemplate = liveSSLIPacketizer.getXMLQualityLevelAudio();
														int audioBitrate = liveSSLIPacketizer.getAudioBitrate();
														String audioBitrateStr = audioBitrate + "";
														String smilBitrate = null;
														// The audio bitrate defaults to the packetizer's
														// value. When SMIL bitrates are on, it is replaced
														// by the playlist's positive entry audio bitrate or,
														// failing that, by its audio bitrate string.
														if (livePlaylistBitrate.getEntryBitrateAudio() > 0)
														{
															smilBitrate = (livePlaylistBitrate.getEntryBitrateAudio() + "");														
														}
														else if(livePlaylistBitrate.getAudioBitrate() != null)														
															smilBitrate = livePlaylistBitrate.getAudioBitrate();														
														if(useSmilBitrates)
															if (smilBitrate != null)
																audioBitrateStr = smilBitrate;														
														xmlQualityAudio = xmlQualityAudioTemplate.replace(Base64.substring("", -56 - 39), audioBitrateStr);

														xmlSMILHead = liveSSLIPacketizer.getXMLSmoothStreamingMedia();
														xmlStreamIndexVideo = liveSSLIPacketizer.getXMLStreamIndexVideo();
														xmlSamplesVideoFooter = xmlQuality;
														xmlSamplesVideo = liveSSLIPacketizer.getXMLSamplesVideo();
														xmlStreamIndexAudio = liveSSLIPacketizer.getXMLStreamIndexAudio();
														xmlSamplesAudio = liveSSLIPacketizer.getXMLSamplesAudio();
														xmlData = liveSSLIPacketizer.getXMLData();
														xmlProtection = liveSSLIPacketizer.getXMLProtection();
													}
													else
													{
														xmlSamplesVideoFooter += xmlQuality;
													}
												}

												// Blocks are emitted in a fixed order: header, then
												// the audio block, then the video block with the
												// quality-level count substituted, then data and
												// protection, all between fixed opening and closing
												// text.
												StringBuffer playlistBuffer = new StringBuffer();
												playlistBuffer.append(FileChunk.regionMatches(-36 - 52, ""));
												playlistBuffer.append(xmlSMILHead);
												if (xmlIsAudio)
												{
													playlistBuffer.append(xmlStreamIndexAudio);
													playlistBuffer.append(xmlQualityAudio);
													playlistBuffer.append(xmlSamplesAudio);
													playlistBuffer.append(FileChunk.regionMatches(52 - -48, ""));
												}
												if (xmlIsVideo)
												{
													playlistBuffer.append(xmlStreamIndexVideo.replace(Base64.substring("", 774 / 219), bitrateIndex + ""));
													playlistBuffer.append(xmlSamplesVideoFooter);
													playlistBuffer.append(xmlSamplesVideo);
													playlistBuffer.append(FileChunk.regionMatches(-45 - 50, ""));
												}
												if (xmlIsData)
													playlistBuffer.append(xmlData);
												if (xmlIsProtection)
													playlistBuffer.append(xmlProtection);
												playlistBuffer.append(Base64.substring("", 93 - 63));
												playlist = playlistBuffer.toString();
											}

											if (httpSession != null)
											{
												List<String> streamNames = livePlaylistBitrate.getStreamNames();
												httpSession.addStreamDomainStrs(streamNames);
												if (liveRepeater)
													httpSession.lockRepeaterStreams(streamNames, super.liveStreamPacketizer, super.liveStreamRepeater, httpAppContext.getStreamTypeStr());
											}
										}
										else
										{
											// Single live stream: the packetizer's ready-made
											// manifest has two placeholders replaced with its
											// current video and audio bitrates.
											if (liveStreamPacketizer == null)
											{
												break manifestRequest;
											}

											String smil = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getXMLISMC();
											int videoBitrate = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getVideoBitrate();
											int audioBitrate = ((LiveStreamPacketizerSmoothStreaming) liveStreamPacketizer).getAudioBitrate();

											smil = smil.replace(FileChunk.regionMatches(83 + 80, ""), "" + videoBitrate);
											smil = smil.replace(FileChunk.regionMatches(779 / 161, ""), "" + audioBitrate);
											playlist = smil;
										}
									}
								}
								else
								{
									// VOD: the session returns an index for the stream, limited by
									// play start and duration in seconds. The index supplies the
									// manifest text and the stream names added to the allowed
									// domains.
									IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer) httpSession).getIndex(httpSession, httpAppContext, streamNameParts.streamExt, streamNameParts.resolvedName, playStartSecs, playDurationSecs);
									if (index == null)
									{
										break manifestRequest;
									}

									httpSession.addStreamDomainStrs(index.getStreamNames());

									playlist = index.getPlaylistStr();
								}

								httpSession.touch(nowTime);

								if (hasSMILData)
								{
									// Template substitution replaces placeholder tokens in the
									// manifest with the configured play start and duration
									// parameter names, the request parameter string in two forms,
									// and this session's id.
									String requestParams = queryParamStr.replace("", Base64.substring("", 7 * 5));
									playlist = playlist.replace(FileChunk.regionMatches(-50 + 52, ""), playStartQueryParameter)
											.replace(FileChunk.regionMatches(57 * 63, ""), playDurationQueryParameter)
											.replace(FileChunk.regionMatches(17 * 61, ""), (requestParams.length() > 0 ? "" + requestParams : ""))
											.replace(Base64.substring("", -14 - 25), (requestParams.length() > 0 ? "" + requestParams + Base64.substring("", 51 + 48) : ""))
											.replace(Base64.substring("", 1259 / 180), httpSession.getSessionId());
								}

								if (doDebug)
									System.out.println(Base64.substring("", 9 - 12) + playlist);

								if (httpSession != null)
									httpSession.addUserHTTPHeaders(httpRes);

								// Fixed response headers, plus a date header from getHTTPDate.
								httpRes.setHeader(Base64.substring("", 31 * 57), "");
								httpRes.setHeader(Base64.substring("", 28 - 43), "");
								httpRes.setHeader(Base64.substring("", -14 - -36), "");
								httpRes.setHeader(Base64.substring("", 514 / 140), getHTTPDate());

								byte[] playlistData = playlist.getBytes();
								httpRes.getOutputStream().write(playlistData);
								request404 = false;

								httpSession.touch(nowTime);

								if (playlistData != null && httpSession != null)
								{
									// The session's output counter records the body plus header
									// bytes as one message.
									long bytesOut = playlistData.length + httpRes.getHeaderSize();
									httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesOut, 1);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).error(Base64.substring("", 13 * 21) + e.toString());
			e.printStackTrace();
		}

		// Final decision for every path: a parked request is stored on RtmpSessionInfo for service
		// to retry on its next pass, and anything else still unanswered gets 404.
		if (request404)
		{
			if (pendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			else
				httpRes.setResponseCode(404);
		}

	}

	/**
	 * Answers one fragment request. The parsed fragment id supplies the session id, fragment type,
	 * bitrate, start timecode and chunk id, and the named session supplies play limits, DVR state
	 * and the saved live playlist. Failures break to the shared ending, where a null fragment list
	 * parks the request and anything else gives 404.
	 */
	public void onISMVData(long nowTime, IoSession session, IVHost vhost, IHTTPRequest httpReq, IHTTPResponse httpRes)
	{
		boolean request404 = true;
		boolean pendingRequest = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.substring("", -53 - -32));

		fragmentRequest:
		try
		{
			String urlStr = httpReq.getHeader(FileChunk.regionMatches(11 * 19, ""));

			if (urlStr != null)
			{
				urlStr = HTTPStreamerUtils.urlDecode(urlStr);
				SmoothStreamingURL parsedURL = new SmoothStreamingURL(urlStr, true);

				String appName = parsedURL.getAppName();
				String appInstanceName = parsedURL.getAppInstanceName();
				String streamName = parsedURL.getStreamName();
				String queryStr = parsedURL.getQueryStr();
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(queryStr);

				
				IHTTPStreamerApplicationContext httpAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
				if (httpAppContext == null)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).warn(FileChunk.regionMatches(528 / 175, "") + urlStr + Base64.substring("", 25 - 20) + appName + "" + appInstanceName);
				}
				else
				{

					HTTPStreamerApplicationContextSmoothStreamer httpSmoothAppContext = null;
					if (httpAppContext instanceof HTTPStreamerApplicationContextSmoothStreamer)
						httpSmoothAppContext = (HTTPStreamerApplicationContextSmoothStreamer) httpAppContext;

					IApplicationInstance appInstance = httpAppContext.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);

					boolean liveSource = isLive(appInstance);
					boolean liveRepeater = isRepeater(appInstance);
					boolean dvrRepeater = isDvrRepeater(appInstance);
					boolean dvrSource = isDvr(queryParams);

					String dvrId = determineDvrId(dvrSource, dvrRepeater);

					// An unparsable fragment URL is logged and ends in 404.
					SmoothStreamerFragmentId fragmentId = SmoothStreamerFragmentId.parseURL(urlStr);
					if (fragmentId == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).warn(FileChunk.regionMatches(59 * 3, "") + urlStr + "");
					}
					else
					{

						DebugSession debugSession = null;
						DebugRequest debugRequest = null;
						// Debug tracking records each request under its start timecode and removes
						// it once the fragment is served. dumpDebugRequests therefore lists
						// fragments that were requested but not yet delivered.
						if (debugSessions != null)
						{
							synchronized (debugSessions)
							{
								debugSession = debugSessions.get(fragmentId.getSessionId());
								if (debugSession == null)
								{
									debugSession = new DebugSession();
									debugSession.sessionId = fragmentId.getSessionId();
									debugSessions.put(debugSession.sessionId, debugSession);
								}

								debugRequest = debugSession.requests.get(fragmentId.getChunkId() + "");
								if (debugRequest == null)
								{
									debugRequest = new DebugRequest();
									debugRequest.fragmentType = fragmentId.getFragmentType();
									debugRequest.startTimecode = fragmentId.getStartTimecode() + "";
									debugSession.requests.put(debugRequest.startTimecode, debugRequest);
								}
							}
						}

						boolean isNewSession = false;
						IHTTPStreamerSession httpSession = null;
						String wowzaSessionId = fragmentId.getSessionId();
						HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
						// Sessions are looked up in the vhost-wide list by the id from the URL,
						// and an unknown id creates a session with that id. Without an id no
						// session exists, and the request ends in 404 because all serving happens
						// inside the session check below.
						if (wowzaSessionId != null)
						{
							httpSession = httpStreamerContext.getSessions().getSession(wowzaSessionId);
							if (httpSession == null)
							{
								isNewSession = true;
								httpSession = createSession(httpReq, appInstance, wowzaSessionId, streamDomainStr);
							}
						}

						// A phantom session stands in when no real session exists, so name
						// resolution still sees request information.
						HTTPStreamerStreamNameParts streamNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpReq), appInstance, (dvrSource ? dvrRepeater : liveRepeater), streamName);
						if (streamNameParts.resolvedName == null)
						{
							break fragmentRequest;
						}

						if (isNewSession)
						{
							httpSession.setStreamExt(streamNameParts.streamExt);
							httpSession.setStreamName(streamNameParts.resolvedName);
							// A session first seen through a fragment request gets DVR info with
							// no playlist request, versions or alignment.
							if (dvrSource)
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
						}

						if (httpSession != null)
						{
							if(!httpSession.isValidated())
							{
								markSessionValid(appInstance, streamNameParts.resolvedName, streamNameParts.streamExt, queryStr, FileChunk.regionMatches(119 - 22, ""), httpSession, httpReq.getRemoteAddr());
							}
							
							httpSession.touch(nowTime);

							// Inactive sessions fall through with request404 still true, so they
							// receive 404.
							boolean isValid = httpSession.isActive();
							httpSession.getSessionType();

							rtmpSessionInfo.addHTTPSession(httpSession);

							if (isValid)
							{
								if (isNewSession)
								{
									notifySessionCreate(httpSession, appInstance);
								}
								
								if (!httpSession.isAcceptSession())
								{
									httpRes.setResponseCode(403);
									request404 = false;
									break fragmentRequest;
								}
								else if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).info(Base64.substring("", 5 * 49) + urlStr + FileChunk.regionMatches(114 - 31, "") + httpSession.getSessionId() + FileChunk.regionMatches(59 * 51, "") + httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(httpRes);
									request404 = false;
									break fragmentRequest;
								}
								else if(!httpSession.isValidStreamDomainStr(streamDomainStr))
								{
									httpRes.setResponseCode(403);
									request404 = false;
									break fragmentRequest;
								}
								else
								{
									// Query values override the session's play window here as
									// well, but unlike in onManifest they are read without being
									// removed from the map.
									long playStartSecs = httpSession == null ? 0 : httpSession.getPlayStart();
									long playDurationSecs = httpSession == null ? -1 : httpSession.getPlayDuration();
									String playStart = (String) queryParams.get(this.playStartQueryParameter);
									if (playStart != null)
									{
										try
										{
											playStartSecs = Long.parseLong(playStart);
										}
										catch (Exception e)
										{
										}
									}
									String playDuration = (String) queryParams.get(this.playDurationQueryParameter);
									if (playDuration != null)
									{
										try
										{
											playDurationSecs = Long.parseLong(playDuration);
										}
										catch (Exception e)
										{
										}
									}

									RTPPacketFragmentList list = null;

									if (dvrSource)
									{
										// Content type 2 again selects the multi-bitrate path,
										// which depends on the playlist that onManifest saved on
										// the session.
										boolean isLivePacketizer = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);

										// only audio (8) and video (9) fragments are served
										if ((fragmentId.getFragmentType() != 9) && (fragmentId.getFragmentType() != 8))
										{
											break fragmentRequest;
										}

										// Smooth Streaming timecodes are in 100-nanosecond units,
										// so dividing by 10000 gives milliseconds. For example,
										// 20000000 becomes 2000 ms.
										long startTimecodeMs = fragmentId.getStartTimecode() / 10000L;

										if (!isLivePacketizer)
										{
											if (dvrRepeater)
											{
												startDvrRepeat(httpSmoothAppContext, streamNameParts.repeaterName);
											}

											String dvrStreamName = streamNameParts.resolvedName;
											IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
											if (streamManager == null)
											{
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).warn(String.format(Base64.substring("", 15 - 38), Base64.substring("", 15 * 61), urlStr, dvrStreamName));
												break fragmentRequest;
											}

											String streamVersion = getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName);
											IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(streamVersion);
											if (dvrStreamStore == null)
											{
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).warn(String.format(FileChunk.regionMatches(10 + 104, ""), FileChunk.regionMatches(747 / 124, ""), urlStr, streamVersion));
												break fragmentRequest;
											}									
											
											list = getDvrSmoothStreamingFragmentsByTime(dvrStreamStore, fragmentId.getFragmentType(), startTimecodeMs);
										}
										else
										{
											// Without a saved playlist, bitrates cannot be mapped
											// to streams, so the request ends in 404.
											SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer) httpSession).getLivePlaylist();
											if (livePlaylist == null)
												break fragmentRequest;

											if (fragmentId.getFragmentType() == 8)
											{
												// Audio is always served from the first playlist
												// entry's stream.
												SmoothStreamingLivePlaylistEntry plEntry = livePlaylist.get(0);

												HTTPStreamerStreamNameParts plNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpReq), appInstance, (dvrSource ? dvrRepeater : liveRepeater), plEntry.getStreamName());
												if (plNameParts.resolvedName == null)
													break fragmentRequest;

												if (dvrRepeater)
												{
													startDvrRepeat(httpSmoothAppContext, plNameParts.repeaterName);
												}
												
												String dvrStreamName = plNameParts.resolvedName;
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
												if (streamManager == null)
												{
													break fragmentRequest;
												}

												IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName));
												if (dvrStreamStore == null)
												{
													break fragmentRequest;
												}							
												
												if (fragmentId.hasChunksSection())
												{
													// URLs with a chunks section are addressed by index:
													// the chunk id plus the session's first chunk index,
													// mapped through the session's bitrate alignment.
													// For example, chunk id 4 with first index 120
													// requests aligned index 124. Other URLs are looked
													// up by time.
													long requestChunkIndex = fragmentId.getChunkId() + getFirstChunkIndex(httpSession);

													list = getDvrSmoothStreamingFragmentsByIndex(dvrStreamStore, fragmentId.getFragmentType(), requestChunkIndex, super.dvrPlayerAdapter.getPlaylistAlignment(httpSession));
												}
												else
												{
													list = getDvrSmoothStreamingFragmentsByTime(dvrStreamStore, fragmentId.getFragmentType(), startTimecodeMs);
												}

											}
											else if (fragmentId.getFragmentType() == 9)
											{
												// Video uses the entry keyed by the requested
												// bitrate, or the first entry when that bitrate is
												// not in the playlist.
												SmoothStreamingLivePlaylistEntry plEntry = livePlaylist.get(fragmentId.getBitrate() + "");
												if (plEntry == null)
													plEntry = livePlaylist.get(0);

												HTTPStreamerStreamNameParts plNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpReq), appInstance, (dvrSource ? dvrRepeater : liveRepeater), plEntry.getStreamName());
												if (plNameParts.resolvedName == null)
													break fragmentRequest;

												if (dvrRepeater)
												{
													startDvrRepeat(httpSmoothAppContext, plNameParts.repeaterName);
												}
												

												String dvrStreamName = plNameParts.resolvedName;
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
												if (streamManager == null)
												{
													break fragmentRequest;
												}

												IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName));
												if (dvrStreamStore == null)
												{
													break fragmentRequest;
												}													
												
												if (fragmentId.hasChunksSection())
												{
													long requestChunkIndex = fragmentId.getChunkId() + getFirstChunkIndex(httpSession);

													list = getDvrSmoothStreamingFragmentsByIndex(dvrStreamStore, fragmentId.getFragmentType(), requestChunkIndex, super.dvrPlayerAdapter.getPlaylistAlignment(httpSession));
												}
												else
												{
													list = getDvrSmoothStreamingFragmentsByTime(dvrStreamStore, fragmentId.getFragmentType(), startTimecodeMs);
												}

												// fall back to the first playlist entry
												if (list == null && plEntry.getIndex() > 0)
												{
													plEntry = livePlaylist.get(0);

													plNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpReq), appInstance, (dvrSource ? dvrRepeater : liveRepeater), plEntry.getStreamName());
													if (plNameParts.resolvedName == null)
														break fragmentRequest;

													dvrStreamName = plNameParts.resolvedName;
													streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, dvrStreamName, false);
													if (streamManager == null)
													{
														break fragmentRequest;
													}

													dvrStreamStore = streamManager.getStreamStore(getOrDetermineDvrStreamVersion(streamManager, httpSession, dvrStreamName));
													if (dvrStreamStore == null)
													{
														break fragmentRequest;
													}													
													
													if (fragmentId.hasChunksSection())
													{
														long requestChunkIndex = fragmentId.getChunkId() + getFirstChunkIndex(httpSession);

														list = getDvrSmoothStreamingFragmentsByIndex(dvrStreamStore, fragmentId.getFragmentType(), requestChunkIndex, super.dvrPlayerAdapter.getPlaylistAlignment(httpSession));
													}
													else
													{
														list = getDvrSmoothStreamingFragmentsByTime(dvrStreamStore, fragmentId.getFragmentType(), startTimecodeMs);
													}	
													
												}
											}
										}
									}
									else if (!liveSource)
									{
										IHTTPStreamerSmoothStreamerIndex index = ((HTTPStreamerSessionSmoothStreamer) httpSession).getIndex(httpSession, httpAppContext, streamNameParts.streamExt, streamNameParts.resolvedName,playStartSecs,
												playDurationSecs);
										if (index == null)
										{
											break fragmentRequest;
										}

										// VOD fragments come straight from the index by type,
										// bitrate, chunk id and info flag. A null result parks the
										// request like any other missing fragment.
										list = index.getFragment(fragmentId.getFragmentType(), fragmentId.getBitrate(), fragmentId.getChunkId(), fragmentId.isInfo());

										((HTTPStreamerSessionSmoothStreamer) httpSession).logVODFragment(fragmentId, list);
									}
									else
									{
										boolean isLivePacketizer = (appInstance.getMediaReaderContentType(streamNameParts.streamExt) == 2);
										MediaStreamMap mediaStreamMap = appInstance.getStreams();
										// The keyframe alignment tolerance is passed to video
										// lookups as their auto-advance argument.
										int autoAdvance = httpSmoothAppContext.getKeyFrameAlignmentTolerance();

										if (isLivePacketizer)
										{
											SmoothStreamingLivePlaylist livePlaylist = ((HTTPStreamerSessionSmoothStreamer) httpSession).getLivePlaylist();
											if (livePlaylist == null)
												break fragmentRequest;

											if (fragmentId.getFragmentType() == 8)
											{
												// Audio comes from the first entry's packetizer,
												// looked up by the raw start timecode.
												SmoothStreamingLivePlaylistEntry plEntry = livePlaylist.get(0);

												HTTPStreamerStreamNameParts plNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpReq), appInstance, (dvrSource ? dvrRepeater : liveRepeater), plEntry.getStreamName());
												if (plNameParts.resolvedName == null)
													break fragmentRequest;

												LiveStreamPacketizerSmoothStreaming liveSSLIPacketizerAudio = (LiveStreamPacketizerSmoothStreaming) mediaStreamMap.getLiveStreamPacketizer(plNameParts.resolvedName, super.liveStreamPacketizer, false);
												if (liveSSLIPacketizerAudio == null)
													break fragmentRequest;

												list = liveSSLIPacketizerAudio.getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
											}
											else if (fragmentId.getFragmentType() == 9)
											{
												SmoothStreamingLivePlaylistEntry plEntry = livePlaylist.get(fragmentId.getBitrate() + "");
												if (plEntry == null)
													plEntry = livePlaylist.get(0);

												HTTPStreamerStreamNameParts plNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpReq), appInstance, (dvrSource ? dvrRepeater : liveRepeater), plEntry.getStreamName());
												if (plNameParts.resolvedName == null)
													break fragmentRequest;

												LiveStreamPacketizerSmoothStreaming liveSSLIPacketizerVideo = (LiveStreamPacketizerSmoothStreaming) mediaStreamMap.getLiveStreamPacketizer(plNameParts.resolvedName, super.liveStreamPacketizer, false);
												if (liveSSLIPacketizerVideo == null)
													break fragmentRequest;

												list = liveSSLIPacketizerVideo.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), autoAdvance);

												// fall back to the first playlist entry
												if (list == null && plEntry.getIndex() > 0)
												{
													plEntry = livePlaylist.get(0);

													plNameParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, httpReq), appInstance, (dvrSource ? dvrRepeater : liveRepeater), plEntry.getStreamName());
													if (plNameParts.resolvedName == null)
														break fragmentRequest;

													liveSSLIPacketizerVideo = (LiveStreamPacketizerSmoothStreaming) mediaStreamMap.getLiveStreamPacketizer(plNameParts.resolvedName, super.liveStreamPacketizer, false);
													if (liveSSLIPacketizerVideo == null)
														break fragmentRequest;

													list = liveSSLIPacketizerVideo.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), autoAdvance);
												}
											}
										}
										else
										{
											ILiveStreamPacketizer liveStream = mediaStreamMap.getLiveStreamPacketizer(streamNameParts.resolvedName, super.liveStreamPacketizer, false);
											if (liveStream == null)
											{
												WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).warn(FileChunk.regionMatches(47 * 43, "") + urlStr + FileChunk.regionMatches(39 - 5, "") + super.liveStreamPacketizer);
												break fragmentRequest;
											}

											LiveStreamPacketizerSmoothStreaming liveSSLIPacketizer = (LiveStreamPacketizerSmoothStreaming) liveStream;

											// Only types 9 and 8 are looked up. Any other type
											// leaves list null, which parks the request until
											// service times it out.
											if (fragmentId.getFragmentType() == 9)
											{
												list = liveSSLIPacketizer.getVideoPacket(fragmentId.getStartTimecode(), fragmentId.isInfo(), autoAdvance);
											}
											else if (fragmentId.getFragmentType() == 8)
											{
												list = liveSSLIPacketizer.getAudioPacket(fragmentId.getStartTimecode(), fragmentId.isInfo());
											}
										}

										((HTTPStreamerSessionSmoothStreamer) httpSession).logLiveFragment(fragmentId, list);
									}

									// we didn't get ready -- try again, make sure you handle the 404 to pass the pending flag
									if (list == null)
									{
										if (doDebug)
										{
											System.out.println(Base64.substring("", 13 - 24) + urlStr + "");
										}
										pendingRequest = true;
									}
									else
									{
										// The play event is logged once per session, on the first
										// fragment served.
										if (!httpSession.checkAndSetPlayLogged())
											WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).info(null, httpSession.getStream(), FileChunk.regionMatches(9 + 49, ""), "", 200, httpSession.getStreamName());

										if (httpSession != null)
											httpSession.addUserHTTPHeaders(httpRes);

										httpRes.setHeader(FileChunk.regionMatches(21 * 33, ""), "");
										httpRes.setHeader(Base64.substring("", 5 * 17), "");
										httpRes.setHeader(FileChunk.regionMatches(59 + 20, ""), "");
										httpRes.setHeader(Base64.substring("", 990 / 154), getHTTPDate());

										OutputStream out = httpRes.getOutputStream();

										// When the output stream implements
										// IFasterByteArrayWriteReference, each fragment is written
										// through that interface; otherwise it goes through plain
										// OutputStream.write.
										IFasterByteArrayWriteReference fbawr = null;
										if (out instanceof IFasterByteArrayWriteReference)
											fbawr = (IFasterByteArrayWriteReference) out;

										int bytesOut = 0;
										List<RTPPacketFragment> fragments = list.getFragments();
										for (RTPPacketFragment fragment : fragments)
										{
											if (fbawr != null)
												fbawr.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen(), true);
											else
												out.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());

											// bytesOut counts payload only. The stream's media
											// counter receives that figure, while the session
											// counter also adds the header size.
											bytesOut += fragment.getLen();
										}

										if (httpSession != null)
										{
											IMediaStream fmsStream = httpSession.getStream();
											if (fmsStream != null)
											{
												fmsStream.getMediaIOPerformance().incrementMessagesOut(bytesOut, 1);
											}
											httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesOut + httpRes.getHeaderSize(), 1);
										}

										if (doDebug)
											System.out.println(FileChunk.regionMatches(580 / 191, "") + urlStr + FileChunk.regionMatches(17 * 33, "") + bytesOut);
										
										request404 = false;

										// A served fragment is removed from debug tracking by its
										// start timecode.
										if (debugSessions != null)
										{
											synchronized (debugSessions)
											{
												if (debugRequest != null)
												{
													debugSession.requests.remove(fragmentId.getStartTimecode() + "");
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
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).error(FileChunk.regionMatches(715 / 122, "") + e.toString());
			e.printStackTrace();
		}

		if (request404)
		{
			if (pendingRequest)
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)httpReq).getRTMPRequest());
			else
				httpRes.setResponseCode(404);
		}

	}
	
	/**
	 * Offset added to client chunk ids for index-based DVR requests. It is 0 when the session or
	 * its DVR info is absent.
	 */
	private final long getFirstChunkIndex(IHTTPStreamerSession httpSession)
	{
		long result = 0;
		
		if(httpSession != null)
		{			
			DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
			if(dvrSessionInfo != null)
			{
				result = dvrSessionInfo.getFirstChunkIndex();
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the DVR chunk covering the requested time as a single fragment, or null when none
	 * exists, which callers treat as not ready. Encryption and read-ahead each build a new
	 * DvrChunk through deepCopy instead of editing the stored one.
	 */
	protected RTPPacketFragmentList getDvrSmoothStreamingFragmentsByTime(IDvrStreamStore dvrStreamStore, int fragmentType, long requestStartTimecodeMs)
	{
		RTPPacketFragmentList result = null;

		byte[] chunkBytes = null;
		DvrChunk dvrChunk = null;
		DvrManifestEntry manifestEntry = null;
		if (dvrStreamStore != null)
		{
			int additionalChunks = getReadAheadChunkCount(dvrStreamStore);

			dvrChunk = dvrStreamStore.getDvrChunkAtTime(fragmentType, requestStartTimecodeMs);

			manifestEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(fragmentType, requestStartTimecodeMs);

			// If a request at 1 ms finds nothing, it is retried at 0 ms, so a first fragment
			// addressed as 1 still maps to the chunk at the start.
			if (dvrChunk == null && requestStartTimecodeMs == 1)
			{
				dvrChunk = dvrStreamStore.getDvrChunkAtTime(fragmentType, 0);
				manifestEntry = dvrStreamStore.getManifest().getRecordedEntryByTimeKey(fragmentType, 0);
			}

			if (dvrChunk != null && manifestEntry != null)
			{
				DvrEncryptionInfoHolder encryptions = null;
				if (manifestEntry instanceof DvrManifestChunkEntry)
					encryptions = ((DvrManifestChunkEntry) manifestEntry).getEncryptions();

				PlayReadyEncryptor playReadyEncryptor = null;
				// Encryption applies only when the manifest entry is a DvrManifestChunkEntry
				// carrying type 2 encryption info that is a PlayReadyKeyInfo. Otherwise the chunk
				// is sent as stored.
				if (encryptions != null && !encryptions.isEmpty())
				{
					// encryption type 2: PlayReady
					IDvrEncryptionInfo encryptionInfo = encryptions.getEncryption(2);
					if (encryptionInfo != null && (Object) encryptionInfo instanceof PlayReadyKeyInfo)
					{
						playReadyEncryptor = new PlayReadyEncryptor();
						playReadyEncryptor.init((PlayReadyKeyInfo) (Object) encryptionInfo);
					}
				}

				if (playReadyEncryptor != null)
				{
					PlayReadySampleData sampleData = new PlayReadySampleData();

					RTPPacketFragmentList encryptedFragments = new RTPPacketFragmentList();
					// Each raw packet in the chunk is encrypted separately: audio in full, video
					// with dvrSmoothPlayReadyH264ClearSize as its clear size. Encrypted fragments
					// are concatenated into the new media data, each result adds its sample data,
					// and flush is called before the protection atom is built.
					List<byte[]> rawChunkPackets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
					for (byte[] rawChunkPacket : rawChunkPackets)
					{
						int chunkLen = rawChunkPacket.length;
						PlayReadyEncryptionResult encryptionResult = null;

						if (fragmentType == 8)
							encryptionResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, rawChunkPacket, 0, chunkLen);
						else if (fragmentType == 9)
							encryptionResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, rawChunkPacket, 0, chunkLen, dvrSmoothPlayReadyH264ClearSize);

						if (encryptionResult != null)
						{
							encryptedFragments.addPacketFragments(encryptionResult.getFragments());
							sampleData.add(encryptionResult);
						}
					}
					sampleData.flush();

					dvrChunk = addPlayReadyProtection(dvrChunk, playReadyEncryptor.getKeyInfo(), sampleData, encryptedFragments);

				}
			}

			// The store returns up to additionalChunks+1 recorded entries from the request time.
			// The first is dropped and the rest become start and duration pairs. For example,
			// minimum available chunks of 3 gives additionalChunks 2, a limit of 3 and at most two
			// pairs. With one entry or none, the chunk is sent unchanged.
			if (dvrChunk != null && additionalChunks > 0)
			{
				List<DvrManifestEntry> manifestEntries = dvrStreamStore.getRecordedEntriesWithLimit(fragmentType, requestStartTimecodeMs, additionalChunks + 1);
				if (manifestEntries.size() > 1)
				{
					manifestEntries = manifestEntries.subList(1, manifestEntries.size());

					List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();
					for (DvrManifestEntry manifestEntry1 : manifestEntries)
					{
						long nextStartTime = manifestEntry1.getStartTimecode();
						long nextStopTime = manifestEntry1.getStopTimecode();

						long startTime = nextStartTime;
						long duration = (nextStopTime - nextStartTime);

						readAheadList.add(new DvrStartDuration(startTime, duration));

					}

					dvrChunk = buildReadAheadChunk(fragmentType, dvrChunk, readAheadList);
				}
			}

			// A missing chunk yields null, which makes onISMVData park the request.
			if (dvrChunk == null)
				return result;
			chunkBytes = dvrChunk.getBytes();
			result = new RTPPacketFragmentList();
			result.addPacketFragment(new RTPPacketFragment(chunkBytes));
		}

		return result;
	}

	/**
	 * One less than the DVR manager's minimum available chunks. A result of zero or less turns
	 * read-ahead off in both lookup methods.
	 */
	private final int getReadAheadChunkCount(IDvrStreamStore dvrStreamStore)
	{
		int minimumAvailableChunks = dvrStreamStore.getDvrManager().getMinimumAvailableChunks();
		int result = minimumAvailableChunks - 1;
		return result;
	}

	/**
	 * Index-based variant for multi-bitrate DVR. The alignment maps the requested index in this
	 * store to an actual store, an index within that store and a time delta. Returns null when the
	 * store, the aligned entry or its actual store is missing.
	 */
	protected RTPPacketFragmentList getDvrSmoothStreamingFragmentsByIndex(IDvrStreamStore dvrStreamStore, int fragmentType, long requestChunkIndex, IDvrMbrPlaylistAlignment dvrPlayerAdapterPlaylistAlignment)
	{
		RTPPacketFragmentList result = null;

		byte[] chunkBytes = null;

		DvrMbrAlignedEntry alignedEntry = null;
		DvrChunk dvrChunk = null;
		DvrManifestEntry manifestEntry = null;
		if (dvrStreamStore == null)
			return result;

		long chunkDeltaMs = 0;

		alignedEntry = dvrPlayerAdapterPlaylistAlignment.getAlignedEntryByIndex(dvrStreamStore, requestChunkIndex);

		if (alignedEntry == null)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).warn(String.format(Base64.substring("", 27 + 28), Base64.substring("", 93 + 23), requestChunkIndex, dvrStreamStore.getStreamName()));
			return result;
		}

		if (alignedEntry.actualStore == null)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).warn(String.format(Base64.substring("", 32 - -12), Base64.substring("", 267 / 48), requestChunkIndex, dvrStreamStore.getStreamName(), alignedEntry.actualStore));
			return result;
		}

		int additionalChunks = getReadAheadChunkCount(dvrStreamStore);

		// The chunk and manifest entry come from the aligned actual store at its own index, not
		// from the requested store.
		dvrChunk = alignedEntry.actualStore.getDvrChunkByIndex(fragmentType, (int) alignedEntry.actualStoreIndex);
		manifestEntry = alignedEntry.actualStore.getManifest().getRecordedEntryByIndex(fragmentType, (int) alignedEntry.actualStoreIndex);

		chunkDeltaMs = alignedEntry.delta;

		if (dvrChunk != null && manifestEntry != null)
		{
			DvrEncryptionInfoHolder encryptions = null;
			if (manifestEntry instanceof DvrManifestChunkEntry)
				encryptions = ((DvrManifestChunkEntry) manifestEntry).getEncryptions();

			PlayReadyEncryptor playReadyEncryptor = null;
			if (encryptions != null && !encryptions.isEmpty())
			{
				// encryption type 2: PlayReady
				IDvrEncryptionInfo encryptionInfo = encryptions.getEncryption(2);
				if (encryptionInfo != null && (Object) encryptionInfo instanceof PlayReadyKeyInfo)
				{
					playReadyEncryptor = new PlayReadyEncryptor();
					playReadyEncryptor.init((PlayReadyKeyInfo) (Object) encryptionInfo);
				}
			}

			if (playReadyEncryptor != null)
			{
				PlayReadySampleData sampleData = new PlayReadySampleData();

				RTPPacketFragmentList encryptedFragments = new RTPPacketFragmentList();
				List<byte[]> rawChunkPackets = DvrChunkToAMFPacketParser.rawPacketsFromDvrChunk(dvrChunk);
				for (byte[] rawChunkPacket : rawChunkPackets)
				{
					int chunkLen = rawChunkPacket.length;
					PlayReadyEncryptionResult encryptionResult = null;

					if (fragmentType == 8)
						encryptionResult = PlayReadyUtils.encryptAudio(playReadyEncryptor, rawChunkPacket, 0, chunkLen);
					else if (fragmentType == 9)
						encryptionResult = PlayReadyUtils.encryptVideo(playReadyEncryptor, rawChunkPacket, 0, chunkLen, dvrSmoothPlayReadyH264ClearSize);

					if (encryptionResult != null)
					{
						encryptedFragments.addPacketFragments(encryptionResult.getFragments());
						sampleData.add(encryptionResult);
					}
				}
				sampleData.flush();

				dvrChunk = addPlayReadyProtection(dvrChunk, playReadyEncryptor.getKeyInfo(), sampleData, encryptedFragments);

			}

			// Read-ahead pairs come from the next additionalChunks aligned indexes, each start
			// shifted by its own delta. Missing entries are logged or skipped, so the list may be
			// shorter. For example, request 50 with additionalChunks 2 looks at 51 and 52.
			if (dvrChunk != null && additionalChunks > 0)
			{
				List<DvrStartDuration> readAheadList = new ArrayList<DvrStartDuration>();

				for (int a = 1; a <= additionalChunks; a++)
				{
					DvrMbrAlignedEntry alignedEntry2 = dvrPlayerAdapterPlaylistAlignment.getAlignedEntryByIndex(dvrStreamStore, requestChunkIndex + a);
					if (alignedEntry2 == null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamerAdapterSmoothStreamer.loggerClass).warn(String.format(Base64.substring("", 53 * 21), FileChunk.regionMatches(47 * 5, ""), requestChunkIndex + a, dvrStreamStore.getStreamName()));
					}
					else
					{
						if (alignedEntry2.actualStore == null)
						{
							continue;
						}

						DvrManifestEntry nextEntry = (DvrManifestChunkEntry) alignedEntry2.actualStore.getRecordedEntryByIndex(fragmentType, (int) alignedEntry2.actualStoreIndex);

						if (nextEntry != null)
						{
							long nextStartTime = nextEntry.getStartTimecode();
							long nextStopTime = nextEntry.getStopTimecode();

							long startTime = nextStartTime + alignedEntry2.delta;
							long duration = (nextStopTime - nextStartTime);

							readAheadList.add(new DvrStartDuration(startTime, duration));
						}
					}
				}
				// The sequence number and time delta are rewritten only inside buildAlignedChunk,
				// which is reached only when read-ahead is on.
				dvrChunk = buildAlignedChunk(fragmentType, dvrStreamStore.isLive(), (int) requestChunkIndex, dvrChunk, chunkDeltaMs, readAheadList);
			}

			chunkBytes = dvrChunk.getBytes();
			result = new RTPPacketFragmentList();
			result.addPacketFragment(new RTPPacketFragment(chunkBytes));
		}

		return result;
	}

	/**
	 * Works on a deep copy parsed into an atom tree, so single atoms can be edited and the tree
	 * serialised back with AtomTreeToBytes.
	 */
	private final DvrChunk buildAlignedChunk(int fragmentType, boolean isLive, int dvrIndex, DvrChunk dvrChunk, long dvrDeltaMs, List<DvrStartDuration> readAhead)
	{

		DvrChunk alignedChunk = new DvrChunk();
		alignedChunk.deepCopy(dvrChunk);

		byte[] dvrChunkTreeBytes = alignedChunk.getBytes();

		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom rootAtom = bytesToTree.bytesToAtoms(dvrChunkTreeBytes);

		IAtom uuidDvrAudioAtom = rootAtom.getAtom(FileChunk.regionMatches(11 + 60, ""));

		// Atoms identified by the DVR header info and codec info GUIDs are removed, so they do not
		// appear in the bytes sent to the player.
		uuidDvrAudioAtom.removeAtom(FileChunk.regionMatches(127 + 99, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		uuidDvrAudioAtom.removeAtom(Base64.substring("", 982 / 145), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom fragmentSequenceAtom = uuidDvrAudioAtom.getAtom(FileChunk.regionMatches(8 + 47, ""));
		if (fragmentSequenceAtom != null)
		{
			byte[] fragmentSequenceData = fragmentSequenceAtom.getData();
			// Bytes 4 to 7 of the sequence atom's data receive the requested chunk index, so the
			// player sees the aligned index rather than the stored one.
			BufferUtils.intToByteArray(dvrIndex, fragmentSequenceData, 4, 4);
			fragmentSequenceAtom.setData(fragmentSequenceData);
		}

		IAtom fragmentTime = uuidDvrAudioAtom.getAtom(FileChunk.regionMatches(-47 - -18, ""));
		if (dvrDeltaMs != 0)
		{
			IAtom fragmentTimeXUUID = fragmentTime.getAtom(Base64.substring("", 917 / 220), SmoothStreamingFragmentWriter.DURATION_GUID_BYTES);
			if (fragmentTimeXUUID != null)
			{
				byte[] fragmentTimeXUUIDData = fragmentTimeXUUID.getData();

				// Inside the duration UUID atom's data, the 8-byte value at offset 20 (8 plus 12)
				// is the time that is adjusted here.
				final int DUR_VERSION_OFFSET = 8;
				final int DUR_OFFSET = DUR_VERSION_OFFSET + 12;
				final int DUR_LENGTH = 8;

				long fragmentAdjTime = BufferUtils.byteArrayToLong(fragmentTimeXUUIDData, DUR_OFFSET, DUR_LENGTH);
				// The delta is converted from milliseconds to 100-ns units by multiplying by
				// 10,000. For example, a delta of 250 ms adds 2500000.
				fragmentAdjTime += (10 * 1000 * dvrDeltaMs);
				BufferUtils.longToByteArray(fragmentAdjTime, fragmentTimeXUUIDData, DUR_OFFSET, DUR_LENGTH);
				fragmentTimeXUUID.setData(fragmentTimeXUUIDData);
			}
		}

		// If present, the read-ahead atom receives freshly serialised entries, replacing whatever
		// the stored chunk carried.
		IAtom readAheadAtom = fragmentTime.getAtom(Base64.substring("", 55 * 27), SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES);
		if (readAheadAtom != null)
		{
			readAheadAtom.setData(serializeReadAhead(readAhead));
		}

		AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
		byte[] adjustedChunkBytes = treeToBytes.toBytes(rootAtom);
		alignedChunk.setBytes(adjustedChunkBytes);

		return alignedChunk;
	}

	/**
	 * Same atom-tree editing as buildAlignedChunk, limited to stripping the DVR header and codec
	 * atoms and replacing the read-ahead data. An empty chunk is returned as a copy without being
	 * parsed.
	 */
	private final DvrChunk buildReadAheadChunk(int fragmentType, DvrChunk dvrChunk, List<DvrStartDuration> readAhead)
	{
		DvrChunk readAheadChunk = new DvrChunk();
		readAheadChunk.deepCopy(dvrChunk);

		byte[] dvrChunkTreeBytes = readAheadChunk.getBytes();
		if (dvrChunkTreeBytes.length == 0)
			return readAheadChunk;

		AtomBytesToTree bytesToTree = new AtomBytesToTree();
		IAtom rootAtom = bytesToTree.bytesToAtoms(dvrChunkTreeBytes);

		IAtom uuidDvrAudioAtom = rootAtom.getAtom(Base64.substring("", 52 + 8));

		uuidDvrAudioAtom.removeAtom(Base64.substring("", -13 + 77), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
		uuidDvrAudioAtom.removeAtom(Base64.substring("", 264 / 68), DvrChunkCreator.CODEC_INFO_GUID_BYTES);

		IAtom fragmentTime = uuidDvrAudioAtom.getAtom(Base64.substring("", 468 / 155));

		IAtom readAheadAtom = fragmentTime.getAtom(FileChunk.regionMatches(37 * 13, ""), SmoothStreamingFragmentWriter.READ_AHEAD_GUID_BYTES);
		if (readAheadAtom != null)
		{
			readAheadAtom.setData(serializeReadAhead(readAhead));
		}

		AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
		byte[] adjustedChunkBytes = treeToBytes.toBytes(rootAtom);
		readAheadChunk.setBytes(adjustedChunkBytes);

		return readAheadChunk;
	}

	/**
	 * Builds an encrypted copy: the media data atom receives the concatenated encrypted fragments,
	 * and a PlayReady track atom built from the sample data is added under a nested atom. The
	 * copy's bytes are reserialised only when that track atom is built; otherwise the copy keeps
	 * its original bytes.
	 */
	private final DvrChunk addPlayReadyProtection(DvrChunk dvrChunk, PlayReadyKeyInfo playReadyKeyInfo, PlayReadySampleData sampleData, RTPPacketFragmentList encryptedFragments)
	{
		DvrChunk encryptedChunk = new DvrChunk();
		encryptedChunk.deepCopy(dvrChunk);

		byte[] dvrChunkTreeBytes = encryptedChunk.getBytes();

		AtomBytesToTree bytesToTree = new AtomBytesToTree();

		IAtom rootAtom = bytesToTree.bytesToAtoms(dvrChunkTreeBytes);
		IAtom uuidDvrVideoAtom = rootAtom.getAtom(Base64.substring("", -37 - 38)).getAtom(FileChunk.regionMatches(49 * 43, ""));
		IAtom mediaDataAtom = rootAtom.getAtom(Base64.substring("", 11 * 23));
		mediaDataAtom.setData(encryptedFragments.toByteArray());

		IAtom playReadyTrackAtom = buildPlayReadyAtom(sampleData);
		if (playReadyTrackAtom != null)
		{
			uuidDvrVideoAtom.addAtom(playReadyTrackAtom);

			AtomTreeToBytes treeToBytes = new AtomTreeToBytes();
			byte[] adjustedChunkBytes = treeToBytes.toBytes(rootAtom);
			encryptedChunk.setBytes(adjustedChunkBytes);
		}

		return encryptedChunk;
	}

	/**
	 * Writes the read-ahead UUID atom with SmoothStreamingFragmentWriter into a buffer of 29 bytes
	 * plus 16 per entry, then returns everything after the first 8 bytes. For example, two entries
	 * give a 61-byte buffer and 53 returned bytes.
	 */
	private final byte[] serializeReadAhead(List<DvrStartDuration> readAhead)
	{
		int chunks = readAhead.size();
		byte[] bigEndianReadAheadData = new byte[29 + (chunks << 4)];

		int offset = 0;
		SmoothStreamingFragmentWriterContext writerContext = new SmoothStreamingFragmentWriterContext();
		SmoothStreamingFragmentWriterMedia writerMedia = new SmoothStreamingFragmentWriterMedia();
		writerMedia.readAheadStartTimes = new long[chunks];
		writerMedia.readAheadDurations = new long[chunks];
		for (int a = 0; a < chunks; a++)
		{
			DvrStartDuration readAheadEntry = readAhead.get(a);
			// Start times and durations are multiplied by 10,000 to convert milliseconds to 100-ns
			// units. For example, 2000 ms becomes 20000000.
			writerMedia.readAheadStartTimes[a] = 10 * 1000 * readAheadEntry.startTime;
			writerMedia.readAheadDurations[a] = 10 * 1000 * readAheadEntry.duration;
		}

		SmoothStreamingFragmentWriter.writeAtomUUIDReadAhead(bigEndianReadAheadData, offset, writerContext, writerMedia);

		// strip the atom size and type header
		final int REMOVAL_SIZE = 8;

		byte[] readAheadData = new byte[bigEndianReadAheadData.length - REMOVAL_SIZE];
		System.arraycopy(bigEndianReadAheadData, REMOVAL_SIZE, readAheadData, 0, readAheadData.length);

		return readAheadData;
	}

	/**
	 * Sizes a buffer with getPlayReadySize, writes the PlayReady track UUID atom from the sample
	 * data at offset 0, and parses it back into one atom for insertion into a chunk's tree.
	 */
	private final IAtom buildPlayReadyAtom(PlayReadySampleData sampleData)
	{

		int offset = 0;

		byte[] playreadyUuidAtomBytes = new byte[SmoothStreamingFragmentWriter.getPlayReadySize(sampleData)];

		SmoothStreamingFragmentWriterContext ftypWriterContext = new SmoothStreamingFragmentWriterContext();
		SmoothStreamingFragmentWriterMedia ftypWriterMedia = new SmoothStreamingFragmentWriterMedia();

		ftypWriterMedia.playReadySampleData = sampleData;
		SmoothStreamingFragmentWriter.writeAtomPlayReadyTrackUUID(playreadyUuidAtomBytes, offset, ftypWriterContext, ftypWriterMedia);

		AtomBytesToTree atomBTree = new AtomBytesToTree();
		IAtom playreadyUuidAtom = atomBTree.bytesToAtom(playreadyUuidAtomBytes);

		return playreadyUuidAtom;
	}

	/**
	 * Start and duration pair for one read-ahead entry, kept in the manifest's millisecond
	 * timecodes. serializeReadAhead scales both values to 100-ns units.
	 */
	public class DvrStartDuration
	{
		private long startTime;
		private long duration;

		public DvrStartDuration(long startTime, long duration)
		{
			this.startTime = startTime;
			this.duration = duration;
		}

		@Override
		public String toString()
		{
			return String.format(FileChunk.regionMatches(77 + 39, ""), startTime, duration);
		}
	}

}
