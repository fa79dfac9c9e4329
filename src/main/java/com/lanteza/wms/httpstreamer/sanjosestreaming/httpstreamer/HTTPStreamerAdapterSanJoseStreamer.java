/*
 * Serves HTTP streaming requests that reach the server as RTMP-layer request messages. Each one
 * goes to a playlist, media-fragment or crossdomain handler, chosen by its path. Type-3 messages
 * act as a periodic tick: each tick retries a parked request or enforces idle and stalled-write
 * timeouts on the connection. Both streaming handlers decode a header into a SanJoseStreamingURL,
 * find the application context, find or create an HTTP streamer session and validate it. They then
 * read data from DVR stores, live packetizers or a per-session index. When a source is not ready,
 * the raw request is parked on RtmpSessionInfo for the next tick; otherwise an unhandled request
 * gets 404.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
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
import com.lanteza.wms.httpstreamer.sanjosestreaming.dvr.DvrPlayerAdapterSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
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

import org.apache.mina.common.IoSession;

/**
 * Adapter whose state is set by init and then shared by every request it serves. The cross-domain
 * cache and the resolved crossdomainPath are shared across requests without any locking in this
 * class.
 */
public class HTTPStreamerAdapterSanJoseStreamer extends HTTPStreamerAdapterBase
{
	/**
	 * Used as the logger key for every log call in this class.
	 */
	private static final Class<HTTPStreamerAdapterSanJoseStreamer> streamerClass = HTTPStreamerAdapterSanJoseStreamer.class;

	/**
	 * Set in init when the class logger has debug enabled; it gates the per-request info logging
	 * in canHandle, serviceMsg, onPlaylist and onMediaFile.
	 */
	protected boolean debugLog = false;
	
	/**
	 * Milliseconds a cached cross-domain body stays fresh, compared against the
	 * currentTimeMillis-based timestamp passed to onCrossdomain.
	 */
	public static final int CROSSDOMAIN_READ_FREQUENCY = 5000;
	
	/**
	 * Milliseconds a parked request may stay pending. If a request created at t=1000 is still
	 * pending after its retry at t=9500, then 8500 > 8000, so the tick drops it and answers 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle limit in milliseconds used by the tick when the connection was marked close-on-idle by
	 * its last request.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle limit in milliseconds for connections not marked close-on-idle. It is also how long the
	 * queued write byte count may stay unchanged before the connection is treated as stalled and
	 * closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	
	/**
	 * Default content-type strings; init replaces each with an adapter property when one is set.
	 */
	protected String playlistMimeType 		= FileChunk.regionMatches(91+119, "");
	protected String videoMimeType 			= FileChunk.regionMatches(53-(-52), "");
	protected String audioAACMimeType		= Base64.substring("", 31*17);
	protected String audioMP3MimeType 		= FileChunk.regionMatches(729/179, "");
	protected String keyMimeType    		= Base64.substring("", 81-59);
	
	/**
	 * Location of the cross-domain file. It may contain environment references that
	 * getCrossdomainFile expands once, using the vhost name and home path.
	 */
	protected String crossdomainPath =  FileChunk.regionMatches(20+21, "");
	/**
	 * True once crossdomainPath has been expanded, so the expansion runs at most once.
	 */
	protected boolean crossdomainResolved = false;
	/**
	 * Timestamp of the last read attempt on an existing cross-domain file; -1 means it has never
	 * been read.
	 */
	protected long lastCrossdomainRead = -1;
 
	/**
	 * Cached cross-domain body; null until a read succeeds, and kept from the last good read if a
	 * later read fails.
	 */
	protected String crossdomainStr = null;
	
	/**
	 * Names of the query parameters that onPlaylist reads to override the session's play start and
	 * duration.
	 */
	protected String playStartQueryParameter = Base64.substring("", 45 * 25);
	protected String playDurationQueryParameter = FileChunk.regionMatches(61*33, "");

	/**
	 * Runs super.init first so that super.properties is loaded, then installs the San Jose DVR
	 * player adapter. The DVR paths later cast dvrPlayerAdapter to DvrPlayerAdapterSanJose, so
	 * they depend on init having run. Each property lookup passes the current field value as its
	 * default, so a missing property keeps the initializer value.
	 */
	@Override
	public void init()
	{
		super.init();
		super.dvrPlayerAdapter = new DvrPlayerAdapterSanJose();
		crossdomainPath = super.properties.getPropertyStr(FileChunk.regionMatches(75-48, ""), crossdomainPath);
		playlistMimeType = getProperties().getPropertyStr(FileChunk.regionMatches(101+19, ""), playlistMimeType);
		videoMimeType = getProperties().getPropertyStr(FileChunk.regionMatches(12-10, ""), videoMimeType);
		audioAACMimeType = getProperties().getPropertyStr(Base64.substring("", 5-(-39)), audioAACMimeType);
		audioMP3MimeType = getProperties().getPropertyStr(Base64.substring("", 63-25), audioMP3MimeType);
		keyMimeType = getProperties().getPropertyStr(Base64.substring("", 15*47), keyMimeType);
		requestTimeout = getProperties().getPropertyInt(Base64.substring("", 119-108), requestTimeout);
		tcpTimeToLive = getProperties().getPropertyInt(Base64.substring("", (-7)-13), tcpTimeToLive);
		tcpKeepAliveTimeout = getProperties().getPropertyInt(FileChunk.regionMatches(52+10, ""), tcpKeepAliveTimeout);
		playStartQueryParameter = getProperties().getPropertyStr(Base64.substring("", 24-38), playStartQueryParameter);
		playDurationQueryParameter = getProperties().getPropertyStr(Base64.substring("", 25*47), playDurationQueryParameter);
		
		if (WMSLoggerFactory.getLogger(streamerClass).isDebugEnabled())
			debugLog = true;
	}

	/**
	 * Accepts a URL if the base adapter accepts it; otherwise it accepts the URL when it contains
	 * a fixed marker substring. With debug logging on, it logs the URL and the decision.
	 */
	@Override
	public boolean canHandle(String url)
	{
		int i = url.indexOf("");
		if (i >= 0)
			url = url.substring(0, i);

		boolean status = super.canHandle(url);

		if (!status)
			status = url.indexOf(FileChunk.regionMatches(-7-(-1), "")) >= 0;

		if (debugLog)
			WMSLoggerFactory.getLogger(streamerClass).info(FileChunk.regionMatches(-24-(-51), "")+ url + Base64.substring("", 7-41) + status);
		
		return status;
	}
	
	/**
	 * Entry point for every message on the connection. Type 3 is treated as a tick with no URL of
	 * its own: it either replays the parked request or checks timeouts and touches the sessions.
	 * Every other type is dispatched right away. The same ct timestamp is used for all timeout
	 * arithmetic and session touches within one call.
	 */
	public void service(IoSession ioSession, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		long ct = System.currentTimeMillis();
		
		if (req.getType() == 3)
		{
			// Per-connection state is stored as an IoSession attribute. This code expects it to be
			// present and dereferences it without a null check.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.regionMatches(263/64, ""));
			// The pending request is removed before it is retried, so that serviceMsg can park it
			// again through setPendingRequest if its source is still not ready.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(ct, ioSession, pendingRequest, resp);
				// Only when the retry parked the request again and the original request is older
				// than requestTimeout is it dropped for good with a 404.
				if (rtmpSessionInfo.isPendingRequest() 
					&& (ct-pendingRequest.getCreateTime()) > requestTimeout)
				{
					WMSLoggerFactory.getLogger(streamerClass).warn(Base64.substring("", 960/199)+requestTimeout);

					rtmpSessionInfo.getAndClearPendingRequest();
					resp.setResponseCode(404);
				}
			}
			else
			{
				// Milliseconds since the last read or write on this connection, as tracked by the
				// MINA session.
				long idletimeout = ct - ioSession.getLastIoTime();
				
				// Bytes still queued for writing. A positive count means the peer has not drained
				// earlier responses.
				long bytesToWrite = ioSession.getScheduledWriteBytes();
				boolean closed = false;
				if (bytesToWrite <= 0)
				{
					// Nothing is queued, so stall tracking is reset; a later non-empty queue then
					// starts a fresh measurement.
					rtmpSessionInfo.setLastBytesToWriteBytes(-1);
					
					// closeOnIdle was set by the most recent request's header in serviceMsg. It
					// selects the short tcpTimeToLive instead of tcpKeepAliveTimeout.
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idletimeout >= tcpTimeToLive)
						{
							ioSession.close();
						}
					}
					else
					{
						if (idletimeout >= tcpKeepAliveTimeout)
						{
							closed = true;
							ioSession.close();
						}
					}
				}
				else
				{
					long lastBytesToWriteBytes = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// Stall detection. Whenever the queued count changes, or no count has been
					// recorded yet, it is recorded with the current time. If 4096 bytes are queued
					// at t=0 and still exactly 4096 at t=5001, the queue made no progress for more
					// than 5000 ms and the connection is closed.
					if (lastBytesToWriteBytes == -1 || lastBytesToWriteBytes != bytesToWrite)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(ct);
					}
					else
					{
						if ((ct-lastBytesToWriteTimecode) > tcpKeepAliveTimeout)
						{
							closed = true;
							ioSession.close();
						}
					}
				}
				
				// While the connection stays open, each tick touches every HTTP session attached
				// to it, keeping sessions alive between fragment requests.
				if (!closed)
				{
					for (IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
						httpSession.touch(ct);
				}
			}
		}
		else
		{
			// Ordinary requests are served immediately, without any timeout checks.
			serviceMsg(ct, ioSession, req, resp);
		}
	} 

	/**
	 * Normalizes the request path, records the close-on-idle choice on the connection and
	 * dispatches by path. Any exception is logged and swallowed, so no response code is set here
	 * on failure.
	 */
	public void serviceMsg(long ct, IoSession ioSession, RtmpRequestMessage req, RtmpResponseMessage resp)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.regionMatches(79-57, ""));
			String url = req.getPath();
			// A single trailing character is dropped when the path ends with a fixed suffix, so
			// both forms of the path dispatch the same way.
			if (url.endsWith(Base64.substring("", (-77)+118)))
				url = url.substring(0, url.length()-1);
			
			if (debugLog)
				WMSLoggerFactory.getLogger(streamerClass).info(Base64.substring("", 110+16) + url);
			
			// The RTMP message objects are wrapped as HTTP request and response views; onPlaylist
			// and onMediaFile later cast the request view back to reach the raw message for
			// parking.
			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(req);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(resp);
			
			IVHost vhost = req.getVHost();

			httpRequest.getHeader(FileChunk.regionMatches(37*23, ""));
			String headerValue = httpRequest.getHeader(Base64.substring("", 5*31));
			
			boolean closeOnIdle = false;
			// closeOnIdle is true only when the header is present and equals a fixed value
			// ignoring case. It is reset on every request, so the latest request on the connection
			// decides the idle policy.
			if (headerValue != null && headerValue.equalsIgnoreCase(Base64.substring("", 23*17)))
				closeOnIdle = true;
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

			int qi = url.indexOf("");
			if (qi >= 0)
				url = url.substring(0, qi);
		
			// Checks run in a fixed order: the two playlist suffixes, then a media marker anywhere
			// in the path, then the cross-domain suffix. A path matching none gets no response
			// code here. The isF4M flag passed to onPlaylist comes from a separate suffix test.
			if (url.endsWith(FileChunk.regionMatches(798/118, "")) || url.endsWith(Base64.substring("", (-19)-(-64))))
				onPlaylist(ct, ioSession, vhost, httpRequest, httpResponse, url.endsWith(FileChunk.regionMatches(-50-27, "")));
			else if (url.indexOf(Base64.substring("", 49-17)) >= 0 )
				onMediaFile(ct, ioSession, vhost, httpRequest, httpResponse);
			else if (url.endsWith(FileChunk.regionMatches(856/170, "")))
				onCrossdomain(ct, ioSession, vhost, httpRequest, httpResponse);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(streamerClass).error(Base64.substring("", -37-2) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the given session unchanged. When it is null, it builds a new
	 * HTTPStreamerSessionSanJose filled from the request (if there is one), so resolveStreamName
	 * always has a session to work with. The new one is not passed through createSession.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest httpRequest)
	{
		IHTTPStreamerSession phantomHTTPSession = httpSession;
		if (phantomHTTPSession == null)
		{
			phantomHTTPSession = new HTTPStreamerSessionSanJose();
			if (httpRequest != null)
				phantomHTTPSession.extractHTTPRequestInfo(httpRequest);
		}
		return phantomHTTPSession;
	}
	
	/**
	 * Builds a San Jose session, fills it from the request and adds the stream domain string. It
	 * then hands the session to the base createSession overload together with the application
	 * instance and session id.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInstance, String sessionId, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionSanJose();
		httpSession.extractHTTPRequestInfo(req);
		httpSession.addStreamDomainStr(streamDomainStr);
		createSession(httpSession, appInstance, sessionId);
		return httpSession;
	}
	
	/**
	 * Expands environment references in crossdomainPath once, with the vhost name and home path as
	 * variables. While vhost is null, the unexpanded path is used and expansion is tried again on
	 * the next call.
	 */
	public File getCrossdomainFile()
	{
		if (!crossdomainResolved && super.vhost != null)
		{
			Map<String, String> env = new HashMap<String, String>();
			env.put(Base64.substring("", 39*55), super.vhost.getName());
			env.put(Base64.substring("", 117+113), super.vhost.getHomePath());
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, env);
			crossdomainResolved = true;
		}
		return new File(crossdomainPath);
	}
	
	/**
	 * Serves the cross-domain file from a cache that is refreshed at most every
	 * CROSSDOMAIN_READ_FREQUENCY ms. A missing file leaves lastCrossdomainRead unchanged, so its
	 * existence is checked on every request. A failed read keeps the previous body but still
	 * advances the timestamp. An empty or absent body yields 404.
	 */
	public void onCrossdomain(long ts, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		try
		{
			// Re-read the crossdomain file if it has not been read yet or is stale
			if (crossdomainStr == null || (ts - lastCrossdomainRead) > CROSSDOMAIN_READ_FREQUENCY)
			{
				File cdFile = getCrossdomainFile();
				if (cdFile.exists())
				{
					BufferedReader reader = null;
					try
					{
						StringBuffer buf = new StringBuffer();
						reader = new BufferedReader(new FileReader(cdFile));
						String line = null;
						// Lines are rejoined with a newline after each one, so any original line
						// endings become a single newline and the body always ends with one.
						while ((line = reader.readLine()) != null)
							buf.append(line+"\n");
						crossdomainStr = buf.toString();
					}
					catch (Exception e)
					{
					}
					finally
					{
						if (reader != null)
						{
							try
							{
								reader.close();
							}
							catch (Exception e)
							{
							}
						}
					}				
					
					// The timestamp advances even when the read threw, so a file that cannot be
					// read is retried only after the refresh interval.
					lastCrossdomainRead = ts;
				}
			}
			
			// An empty file is treated like a missing one, so both are answered with 404.
			boolean foundFile = true;
			if (crossdomainStr == null)
				foundFile = false;
			else if (crossdomainStr.length() == 0)
				foundFile = false;

			try
			{
				if (foundFile)
				{
					resp.setHeader(FileChunk.regionMatches(117-89, ""), "");
					resp.setHeader(Base64.substring("", (-36)-2), "");
					resp.setHeader(Base64.substring("", 199/32), "");

					OutputStream bodyOutput = resp.getOutputStream();
					// The body is encoded with the platform default charset.
					bodyOutput.write(crossdomainStr.getBytes());
				}
				else
					resp.setResponseCode(404);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(streamerClass).error(FileChunk.regionMatches(-5-11, "")+e.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(streamerClass).error(FileChunk.regionMatches(957/157, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a playlist response (F4M text or binary bootstrap data) in three phases. First comes
	 * a readiness pre-check that creates no session, so a stream that is not ready leaves nothing
	 * behind. Next the session is found or created and then validated. Last, the response is built
	 * from DVR stores, live packetizers or a VOD index. Any `break process` skips to the final
	 * block: the request is parked when pendingRequest is set, otherwise it gets 404.
	 */
	public void onPlaylist(long ts, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp, boolean isF4M)
	{
		boolean handled = false;
		boolean pendingRequest = false;
		// Connection state that receives the session and, on a not-ready result, the parked raw
		// request.
		RtmpSessionInfo rtmpConnection = (RtmpSessionInfo)ioSession.getAttribute(Base64.substring("", 347/98));
		
		String sessionId = null;
		// Filled during the pre-check with the DVR stream version chosen for each stream name. A
		// newly created session receives it through DvrSessionInfo, so later requests in that
		// session keep the same versions.
		HashMap<String, String> dvrStreamVersions = new HashMap<String, String>();
		DvrPlaylistRequest dvrActivePlaylistItem = null;
		IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;
		
		// Label on the try block; every `break process` leaves the whole block and falls through
		// to the handled/pending/404 decision after the catch.
		process:
		try
		{
			// The slug header carries the URL-encoded stream URI. Without it nothing is handled,
			// and the request gets 404.
			String slugURIEncoded = req.getHeader(FileChunk.regionMatches(-63-(-40), ""));
			if (slugURIEncoded != null)
			{
				String slugUri = HTTPStreamerUtils.urlDecode(slugURIEncoded);
				// The decoded URI loses one trailing character when it ends with a fixed suffix,
				// before it is parsed.
				if (slugUri.endsWith(Base64.substring("", 586/86)))
					slugUri = slugUri.substring(0, slugUri.length()-1);
				
				// Parsed in mode 1 here; onMediaFile parses fragment URIs in mode 2.
				SanJoseStreamingURL sanJoseStreamingURL = new SanJoseStreamingURL(slugUri, 1);
				String appName = sanJoseStreamingURL.getAppName();
				String appInstanceName = sanJoseStreamingURL.getAppInstanceName();
				String streamName = sanJoseStreamingURL.getStreamName();
				req.getHeader(FileChunk.regionMatches(-64-(-26), ""));
				
				String queryStr = sanJoseStreamingURL.getQueryStr();
				// The query string is split into a map for parameter lookups and reassembled into
				// assembledQueryStr, which is later substituted into text playlists.
				Map<String, String> queryStrMap = HTTPUtils.splitQueryStr(queryStr);
				String assembledQueryStr = HTTPUtils.assembleQueryStr(queryStrMap);

				String liveStreamName = null;
				
				// Used only in the warning logged when no application context is found.
				String streamNameParts = slugUri + Base64.substring("", 683/164) + appName + "" + appInstanceName;
				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(streamerClass).warn(Base64.substring("", 572/187)+streamNameParts+FileChunk.regionMatches(41+14, "")+appName+""+appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = appCtx.getAppInstance();
					// Binds the application instance to the current thread before any stream
					// lookups.
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					String bitrateStr = null;
					HTTPStreamerContext httpCtx = vhost.getHTTPStreamerContext();
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					// For playlists, DVR mode is decided from the query parameters; onMediaFile
					// decides it from the URL path instead.
					boolean isDvr = isDvr(queryStrMap);
					String dvrId = determineDvrId(isDvr, isDvrRepeater);
					HTTPStreamerStreamNameParts streamNameParts2 = null;
					IHTTPStreamerSession httpSession = null;
					// For non-F4M requests the URI carries a fragment id holding the session id
					// and bitrate. A positive bitrate becomes bitrateStr; otherwise bitrateStr
					// stays null.
					if (!isF4M)
					{
						SanJoseFragmentId streamFragmentIdRequestInfo = SanJoseFragmentId.parseURL(slugUri, false);
						if (streamFragmentIdRequestInfo != null)
						{
							sessionId = streamFragmentIdRequestInfo.getSessionId();
							int cksBitrate = streamFragmentIdRequestInfo.getBitrate();
							if (cksBitrate > 0)
								bitrateStr = cksBitrate+"";
							
							// check to see if session exists... if so then get it
							if (sessionId != null)
								httpSession = httpCtx.getSessions().getSession(sessionId);
						}
					}
					
					boolean sessionCreated = false;
					// DVR pre-check. Each stream must have a stream manager, a store for its
					// chosen version and a ready playlist; otherwise the request is parked as
					// pending. The stream name is resolved with a fresh phantom session because no
					// real session may exist yet.
					if (isDvr)
					{
						streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isDvr?isDvrRepeater:isRepeater, streamName);
						if (streamNameParts2.resolvedName == null)
							break process;
						else
						{
							// Content type 2 goes through an index that lists several stream names
							// and bitrates. Every other type treats the resolved name as a single
							// stream.
							switch (appInstance.getMediaReaderContentType(streamNameParts2.streamExt))
							{
							case 2:

								IHTTPStreamerSanJoseIndex index2Live = null;
								if (httpSession != null)
									index2Live = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appCtx, httpSession, streamName, streamNameParts2.streamExt, streamNameParts2.resolvedName);
								else
									index2Live = HTTPStreamerSessionSanJose.createIndexLive(appCtx, null, streamName, streamNameParts2.streamExt, streamNameParts2.resolvedName);
								
								// A missing index, or one with no bitrates, ends in 404 rather
								// than a retry.
								if (index2Live == null || index2Live.getBitrates().isEmpty())
									break process;
								
								Iterator<String> keys1 = index2Live.getStreamNames().iterator();
								List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
								// The loop keeps going after a missing manager or store, so every
								// stream's DVR repeater still gets started before the request is
								// parked.
								while (keys1.hasNext())
								{
									String key1 = keys1.next();
									if (isDvrRepeater)
										startDvrRepeat(appCtx, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, key1));
									
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, key1, true);
									if (streamManager == null)
									{
										pendingRequest = true;
										continue;
									}
									
									DvrSessionInfo dvrSessionInfo = null;
									
									String dvrStreamName = null;
									if (httpSession == null)
										dvrStreamName = determineDvrStreamVersion(dvrStreamVersions, streamManager, key1);
									else
									{
										dvrSessionInfo = httpSession.getDvrSessionInfo();
										dvrStreamName = dvrSessionInfo.getStreamVersionName(key1, false);
										dvrActivePlaylistItem = dvrSessionInfo.getPlaylistRequest();
									}
									
									IDvrStreamStore store = streamManager.getStreamStore(dvrStreamName);
									if (store == null)
									{
										pendingRequest = true;
										continue;
									}
									
									dvrStores.add(store);
								}
								
								if (pendingRequest)
									break process;
								
								// Without an active playlist request from the session, one is
								// derived from the query parameters across all stores.
								if (dvrActivePlaylistItem == null)
									dvrActivePlaylistItem = dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, dvrStores, queryStrMap);
								
								if (dvrActivePlaylistItem == null)
								{
									pendingRequest = true;
									break process;
								}
								
								// The multi-bitrate alignment across the index's bitrates and the
								// stores is computed once. Its id is stored in the new session's
								// DvrSessionInfo, and it is passed to the response builders.
								if (dvrPlaylistAlignment == null)
									dvrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(appCtx, index2Live.getBitrates(), dvrStores);

								if (!dvrPlayerAdapter.isPlaylistReady(dvrStores, dvrActivePlaylistItem))
								{
									pendingRequest = true;
									break process;
								}
								
								break;
							// Single-stream DVR, with the same manager, version, store and
							// readiness checks as the loop above, but each failure parks the
							// request immediately.
							default:
								if (isDvrRepeater)
									startDvrRepeat(appCtx, streamNameParts2.repeaterName);

								DvrSessionInfo dvrSessionInfo = null;
								String streamNameParts3 = streamNameParts2.resolvedName; 
								
								IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameParts3, true);
								if (streamManager == null)
								{
									pendingRequest = true;
									break process;
								}
								
								String dvrStreamName = null;
								if (httpSession == null)
									dvrStreamName = determineDvrStreamVersion(dvrStreamVersions, streamManager, streamNameParts3);
								else
								{
									dvrSessionInfo = httpSession.getDvrSessionInfo();
									dvrStreamName = dvrSessionInfo.getStreamVersionName(streamNameParts3, false);
									dvrActivePlaylistItem = dvrSessionInfo.getPlaylistRequest();
								}

								IDvrStreamStore store = streamManager.getStreamStore(dvrStreamName);
								if (store == null)
								{
									pendingRequest = true;
									break process;
								}
								
								if (dvrActivePlaylistItem == null)
									dvrActivePlaylistItem = dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, store, queryStrMap);

								if (!dvrPlayerAdapter.isPlaylistReady(store, dvrActivePlaylistItem))
								{
									pendingRequest = true;
									break process;
								}
							}
						}
					}
					else if (isRepeater && isLive)
					{
						// Get the stream server side packetizer queue...
						MediaStreamMap streams = appInstance.getStreams();
						
						streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isDvr?isDvrRepeater:isRepeater, streamName);

						if (streamNameParts2.resolvedName == null)
							break process;
						else
						{
							switch (appInstance.getMediaReaderContentType(streamNameParts2.streamExt))
							{
							case 2:

								IHTTPStreamerSanJoseIndex index2Live = null;
								if (httpSession != null)
									index2Live = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appCtx, httpSession, streamName, streamNameParts2.streamExt, streamNameParts2.resolvedName);
								else
									index2Live = HTTPStreamerSessionSanJose.createIndexLive(appCtx, null, streamName, streamNameParts2.streamExt, streamNameParts2.resolvedName);
								
								if (index2Live == null)
									break process;
	
								Iterator<String> keys1 = index2Live.getStreamNames().iterator();
								// Every listed stream gets its repeat started, and the loop does
								// not stop at the first failure, so each missing or unready
								// packetizer marks the request pending.
								while (keys1.hasNext())
								{
									String key1 = keys1.next();
									if (isRepeater)
										startLiveStreamRepeat(appCtx, MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, key1));
									
									ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(key1, this.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null)
									{
										pendingRequest = true;
										continue;
									}
									
									if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
										pendingRequest = true;
								}
								
								if (pendingRequest)
									break process;
								break;
							default:
								if (isRepeater)
									startLiveStreamRepeat(appCtx, streamNameParts2.repeaterName);
								ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts2.resolvedName,  this.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									pendingRequest = true;
									break process;
								}
								
								if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
								{
									pendingRequest = true;
									break process;
								}
								break;
							}
						}
					}
					else if (isLive)
					{
						// Get the stream server side packetizer queue...
						MediaStreamMap streams = appInstance.getStreams();
						
						streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(null, req), appInstance, isDvr?isDvrRepeater:isRepeater, streamName);

						if (streamNameParts2.resolvedName == null)
							break process;
						else
						{
							switch (appInstance.getMediaReaderContentType(streamNameParts2.streamExt))
							{
							case 2:
								break;
							default:
								liveStreamName = streamNameParts2.resolvedName;
								// Because this branch runs only when isRepeater is false, a
								// missing packetizer ends in 404 rather than a retry.
								ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts2.resolvedName,  this.liveStreamPacketizer, false);
								if (liveStreamPacketizer == null)
								{
									if (isRepeater)
										pendingRequest = true;
									break process;
								}
								
								// An existing packetizer that is not ready yet still parks the
								// request.
								if (!((LiveStreamPacketizerSanJose)liveStreamPacketizer).isPlaylistReady())
								{
									pendingRequest = true;
									break process;
								}
								break;
							}
						}
					}
					
					if (debugLog)
						WMSLoggerFactory.getLogger(streamerClass).info(Base64.substring("", 25*13)+sessionId);

					
					// A session is created only after the pre-check passes; VOD requests skip the
					// pre-check and reach this point directly.
					if (httpSession == null)
					{
						sessionCreated = true;
						httpSession = createSession(req, appInstance, sessionId, streamDomainStr);
					}
					
					// The stream name is resolved again, now with the real session, and this
					// result drives validation and response building.
					streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isDvr?isDvrRepeater:isRepeater, streamName);
					if (streamNameParts2.resolvedName != null)
					{
						
						if (httpSession == null)
						{
							WMSLoggerFactory.getLogger(streamerClass).warn(Base64.substring("", 19*25)+slugUri+FileChunk.regionMatches(-12-14, "")+appName+""+appInstanceName);
						}
						else
						{
							// Only a newly created session records its stream extension and name.
							// In DVR mode it also records the versions, playlist request and
							// alignment id gathered during the pre-check.
							if (sessionCreated)
							{
								httpSession.setStreamExt(streamNameParts2.streamExt);
								httpSession.setStreamName(streamNameParts2.resolvedName);
								
								if (isDvr)
								{
									String playlistAlignmentId = null;
									if (dvrPlaylistAlignment != null)
										playlistAlignmentId = dvrPlaylistAlignment.getId();
									httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId, dvrStreamVersions, dvrActivePlaylistItem, playlistAlignmentId));
								}
							}
					
							// The session id is added to the query map under a fixed key, so the
							// later getDvrPlaylistRequest calls in this method see it.
							queryStrMap.put(Base64.substring("", 25*33), httpSession.getSessionId());
				
							// Attaching the session to the connection lets the service tick touch
							// it while the connection stays open.
							rtmpConnection.addHTTPSession(httpSession); 
	
							if (httpSession != null)
							{
								// validate the session if needed
								if (!httpSession.isValidated())
								{
									httpSession.setLiveStreamingPacketizer(this.liveStreamPacketizer);
									markSessionValid(appInstance, streamNameParts2.resolvedName, streamNameParts2.streamExt, queryStr,
											FileChunk.regionMatches(29*25, ""), httpSession, req.getRemoteAddr());
									
									httpSession.setSessionType(determineSessionType(isLive, isDvr));
								}
	
								httpSession.touch(ts);
							}
		
							// Validation failed, so the request gets 403 and is marked handled,
							// which prevents the 404 fallback.
							if (!httpSession.isValidated())
							{
								WMSLoggerFactory.getLogger(streamerClass).warn(FileChunk.regionMatches(51-(-34), ""));
								resp.setResponseCode(403);
								handled = true;
							}
							else
							{
								// The create notification fires only for new sessions, and only
								// after they have passed validation.
								if (sessionCreated)
									notifySessionCreate(httpSession, appInstance);
		
								// check for session reject
								if (!httpSession.isAcceptSession())
								{
									resp.setResponseCode(403);
									handled = true;
								}
								// check for session redirect
								else if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(streamerClass).info(Base64.substring("", 31*61)+slugUri+Base64.substring("", 43*15)+httpSession.getSessionId()+Base64.substring("", 426/102)+httpSession.getRedirectSessionURL());
									httpSession.doSessionRedirect(resp);
									handled = true;
								}
								else if (!httpSession.isValidStreamDomainStr(streamDomainStr))
								{
									resp.setResponseCode(403);
									handled = true;
								}
								else
								{
									// Append any user query string from the session
									String adapterQueryStr = httpSession.getUserQueryStr();
									if (adapterQueryStr != null)
									{
										if (!(assembledQueryStr.length() <= 0))
											assembledQueryStr += "";
										assembledQueryStr += adapterQueryStr;
									}
							
									// Play start and duration default to the session's values.
									// Query parameters override them. A value that does not parse,
									// such as "abc", throws NumberFormatException, which is
									// ignored, so the session value stays.
									long playStart = httpSession == null ? 0 : httpSession.getPlayStart();						
									long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();
									
									// Check for play start and duration query parameters
									String pStr = queryStrMap.get(playStartQueryParameter);
									if (pStr != null)
									{
										try
										{
											playStart = Long.parseLong(pStr);
										}
										catch (Exception e)
										{}
									}
									pStr = queryStrMap.get(playDurationQueryParameter);
									if (pStr != null)
									{
										try
										{
											playDuration = Long.parseLong(pStr);
										}
										catch (Exception e)
										{}
									}
									
									// Exactly one of these is normally filled: binary data for
									// bootstrap responses, or text for F4M playlists, which is
									// substituted and converted to bytes afterwards.
									byte[] responseData = null;
									String responseStrData = null;
									
									// Sentinels -1 and null mean the debug response headers are
									// not added.
									int debugBootstrapVersion = -1;
									long[] debugChunkRange = null;
									
									if (isDvr)
									{
										switch (appInstance.getMediaReaderContentType(streamNameParts2.streamExt))
										{
										case 2:

											// The multi-stream index is fetched through the
											// session, so each session works with its own index.
											IHTTPStreamerSanJoseIndex index2Live = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appCtx, httpSession, streamName, streamNameParts2.streamExt, streamNameParts2.resolvedName);
											if (index2Live == null)
												break process;
											
											// The index's stream names are added to the session's
											// allowed domain strings, and for DVR repeaters those
											// repeater streams are locked to the session.
											if (httpSession != null)
											{
												List<String> sNames = index2Live.getStreamNames();
												httpSession.addStreamDomainStrs(sNames);
												
												// lock the repeater stream
												if (isDvrRepeater)
													httpSession.lockRepeaterStreams(sNames, this.dvrPacketizer, this.dvrRepeater, appCtx.getStreamTypeStr());
											}
											
											// Multi-bitrate F4M. Every stream must already have a
											// manager (now looked up without creation) and a
											// store. A non-repeater logs a warning and ends in
											// 404, while a repeater parks the request.
											if (isF4M)
											{
												DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
												DvrPlaylistRequest playlistRequest = dvrSessionInfo.getPlaylistRequest();
												
												Iterator<String> keys1 = index2Live.getStreamNames().iterator();
												boolean playlistsReady = true;
												List<IDvrStreamStore> dvrStores = new ArrayList<IDvrStreamStore>();
												while (keys1.hasNext())
												{
													String key1 = keys1.next();
													IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, key1, false);
													if (streamManager == null)
													{
														playlistsReady = false;
														
														if (isDvrRepeater)
															pendingRequest = true;
														else
															WMSLoggerFactory.getLogger(streamerClass).warn(String.format(Base64.substring("", 61-(-55)), FileChunk.regionMatches(56-16, ""), slugUri, key1));
														
														continue;
													}
													
													String dvrStreamName = getOrDetermineDvrStreamVersion(streamManager, httpSession, key1);
													IDvrStreamStore store = streamManager.getStreamStore(dvrStreamName);
													if (store == null)
													{
														playlistsReady = false;
														
														if (isDvrRepeater)
															pendingRequest = true;
														else
															WMSLoggerFactory.getLogger(streamerClass).warn(String.format(Base64.substring("", 215/40), Base64.substring("", 45*53), slugUri, dvrStreamName));
														continue;
													}
													
													dvrStores.add(store);
												}
												
												if (!playlistsReady)
													break process;
												
												// A session created before any playlist request
												// existed gets one derived now across all stores.
												if (playlistRequest == null)
													playlistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, dvrStores, queryStrMap);

												if (!dvrPlayerAdapter.isPlaylistReady(dvrStores, playlistRequest))
												{
													playlistsReady = false;
													pendingRequest = true;
												}
												
												if (!playlistsReady)
													break process;

												// Builds the multi-bitrate F4M text from the
												// adapter, using the session's DVR info, the index,
												// the playlist request and the alignment from the
												// pre-check.
												responseStrData = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getMultibitratePlaylistF4M(appCtx, slugUri, appInstance, dvrSessionInfo, streamNameParts2.resolvedName, index2Live, playlistRequest, dvrPlaylistAlignment);
												if (responseStrData == null)
												{
													WMSLoggerFactory.getLogger(streamerClass).warn(Base64.substring("", -47-(-48))+slugUri+Base64.substring("", 1018/160)+streamNameParts2.resolvedName);
													break process;
												}
											}
											else
											{
												// Non-F4M: the request's bitrate selects one stream
												// from the index. When no stream matches,
												// responseData stays null, which ends in pending for
												// repeaters and 404 otherwise.
												String streamNameParts3 = index2Live.bitrateStrToStreamName(bitrateStr);
												if (streamNameParts3 != null)
												{
													IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameParts3, false);
													if (streamManager == null)
													{
														if (isDvrRepeater)
															pendingRequest = true; 
														else
															WMSLoggerFactory.getLogger(streamerClass).warn(String.format(Base64.substring("", 60+115), FileChunk.regionMatches(730/143, ""), slugUri, streamNameParts3));
														break process;
													}
													
													String dvrStreamName = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamNameParts3);
													IDvrStreamStore store = streamManager.getStreamStore(dvrStreamName);
													if (store == null)
													{
														if (isDvrRepeater)
															pendingRequest = true;
														else
															WMSLoggerFactory.getLogger(streamerClass).warn(String.format(Base64.substring("", 200/55), Base64.substring("", 91-84), slugUri, dvrStreamName));
														break process;
													}
													
													// Bootstrap data for the chosen store, aligned
													// across bitrates with the alignment from the
													// pre-check.
													responseData = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getMultiBitratePlaylistAbst(appCtx, store, dvrActivePlaylistItem, dvrPlaylistAlignment);
												}
											}
											break;
										// Single-stream DVR: the manager and store are looked up
										// again, then the F4M text or bootstrap data is built from
										// the store and the active playlist request.
										default:
											String streamNameParts3 = streamNameParts2.resolvedName;
											IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameParts3, false);
											if (streamManager == null)
											{
												if (isDvrRepeater)
													pendingRequest = true; 
												else
													WMSLoggerFactory.getLogger(streamerClass).warn(String.format(Base64.substring("", 28-14), FileChunk.regionMatches(121-45, ""), slugUri, streamNameParts3));
												break process;
											}
											
											String dvrStreamName = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamNameParts3);
											IDvrStreamStore store = streamManager.getStreamStore(dvrStreamName);
											if (store == null)
											{
												if (isDvrRepeater)
													pendingRequest = true;
												else
													WMSLoggerFactory.getLogger(streamerClass).warn(String.format(FileChunk.regionMatches(-38-(-57), ""), Base64.substring("", 43+38), slugUri, dvrStreamName));
												break process;
											}
											
											// When neither the session nor the pre-check supplied
											// a playlist request, one is derived from the query
											// map, which now includes the session id.
											if (dvrActivePlaylistItem == null)
												dvrActivePlaylistItem = dvrPlayerAdapter.getDvrPlaylistRequest(appCtx, store, queryStrMap);

											if (!dvrPlayerAdapter.isPlaylistReady(store, dvrActivePlaylistItem))
											{
												pendingRequest = true;
												break process;
											}

											if (isF4M)
											{
												responseStrData = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getPlaylistF4M(appCtx, store, dvrActivePlaylistItem);
												if (responseStrData == null)
												{
													WMSLoggerFactory.getLogger(streamerClass).warn(Base64.substring("", (-13)-25)+slugUri+FileChunk.regionMatches(988/195, "")+dvrStreamName);
													break process;
												}												
											}
											else
											{
												responseData = ((DvrPlayerAdapterSanJose)dvrPlayerAdapter).getPlaylistAbst(appCtx, store, dvrActivePlaylistItem);
												if (responseData == null)
												{
													WMSLoggerFactory.getLogger(streamerClass).warn(FileChunk.regionMatches(32-(-63), "")+slugUri+Base64.substring("", 27*41)+dvrStreamName);
													break process;
												}
											}
											break;
										}										
									}
									else if (isLive)
									{
										// Get the stream server side packetizer queue...
										MediaStreamMap streams = appInstance.getStreams();
										
										switch (appInstance.getMediaReaderContentType(streamNameParts2.streamExt))
										{
										case 2:

											IHTTPStreamerSanJoseIndex index2Live = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appCtx, httpSession, streamName, streamNameParts2.streamExt, streamNameParts2.resolvedName);
											if (index2Live == null)
												break process;
											
											if (httpSession != null)
											{
												List<String> sNames = index2Live.getStreamNames();
												httpSession.addStreamDomainStrs(sNames);
												
												// lock the repeater stream
												if (isRepeater)
													httpSession.lockRepeaterStreams(sNames, this.liveStreamPacketizer, this.liveStreamRepeater, appCtx.getStreamTypeStr());
											}
											
											if (isF4M)
											{
												// Multi-bitrate live F4M. Ready packetizers are
												// collected in a map keyed by stream name, plus an
												// ordered name list. Any missing or unready
												// packetizer ends the request, and only repeaters
												// park it.
												Iterator<String> keys1 = index2Live.getStreamNames().iterator();
												boolean playlistsReady = true;
												Map<String, LiveStreamPacketizerSanJose> liveStreamPacketizers = new HashMap<String, LiveStreamPacketizerSanJose>();
												List<String> liveStreams = new ArrayList<String>();
												while (keys1.hasNext())
												{
													String key1 = keys1.next();
													
													ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(key1, this.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														playlistsReady = false;
														
														if (isRepeater)
															pendingRequest = true;
														else
															WMSLoggerFactory.getLogger(streamerClass).warn(Base64.substring("", (-57)-(-35))+slugUri + Base64.substring("", 107+81)+streamNameParts2.resolvedName);
														continue;
													}
													
													LiveStreamPacketizerSanJose lsps = (LiveStreamPacketizerSanJose)liveStreamPacketizer;
													if (!lsps.isPlaylistReady())
													{
														playlistsReady = false;
														pendingRequest = true;
														continue;														
													}
													liveStreamPacketizers.put(key1, lsps);
													liveStreams.add(key1);
												}
												
												if (!playlistsReady)
													break process;
												
												responseStrData = LiveStreamPacketizerSanJose.getMultibitratePlaylistF4M(streamNameParts2.resolvedName, index2Live, liveStreams, liveStreamPacketizers);
											}
											else
											{
												// Single bitrate from the index. The first bootstrap
												// request for a stream in this session gets the
												// packetizer's start data; later requests get its
												// full data.
												String streamNameParts3 = index2Live.bitrateStrToStreamName(bitrateStr);
												if (streamNameParts3 != null)
												{
													liveStreamName = streamNameParts3;
													ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts3, this.liveStreamPacketizer, false);
													if (liveStreamPacketizer == null)
													{
														if (isRepeater)
															pendingRequest = true; 
														else
															WMSLoggerFactory.getLogger(streamerClass).warn(FileChunk.regionMatches(78-75, "")+slugUri + FileChunk.regionMatches(311/77, "")+streamNameParts2.resolvedName);
														break process;
													}
													
													LiveStreamPacketizerSanJose lsps =  (LiveStreamPacketizerSanJose)liveStreamPacketizer;
													// Data and debug values are read under the
													// packetizer's lock so that the bootstrap and the
													// chunk range come from the same packetizer state.
													// isFirstABSTRequest is evaluated before the lock is
													// taken.
													Object lock = lsps.getLock();
													
													boolean isFirstABSTRequest = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(liveStreamName);
													
													synchronized(lock)
													{
														if (isFirstABSTRequest)
															responseData = lsps.getABSTStartData();
														else
															responseData = lsps.getABSTFullData();
														
														if (((HTTPStreamerApplicationContextSanJoseStreamer)appCtx).isSanjoseDebugFragmentRequestErrors())
														{
															debugChunkRange = lsps.getChunkRange(); 
															debugBootstrapVersion = lsps.getABSTBoostrapVersion();
														}
													}
												}
											}
											break;
										default:

											// Single live stream. The name is kept in
											// liveStreamName so the session can record that its
											// first bootstrap request was served.
											liveStreamName = streamNameParts2.resolvedName;
											ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts2.resolvedName, this.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												if (isRepeater)
													pendingRequest = true; 
												else
													WMSLoggerFactory.getLogger(streamerClass).warn(FileChunk.regionMatches(271/77, "")+slugUri + FileChunk.regionMatches(-78+95, "")+streamNameParts2.resolvedName);
												break process;
											}
											LiveStreamPacketizerSanJose lsps =  (LiveStreamPacketizerSanJose)liveStreamPacketizer;
											if (!lsps.isPlaylistReady())
											{
												pendingRequest = true;
												break process;
											}
											
											// F4M text comes straight from the packetizer;
											// bootstrap data follows the same first/full rule
											// under the lock.
											if (isF4M)
												responseStrData = lsps.getPlaylistStr();
											else
											{
												Object lock = lsps.getLock();
												
												boolean isFirstABSTRequest = ((HTTPStreamerSessionSanJose)httpSession).isFirstABSTRequest(liveStreamName);
												
												synchronized(lock)
												{
													if (isFirstABSTRequest)
														responseData = lsps.getABSTStartData();
													else
														responseData = lsps.getABSTFullData();
													if (((HTTPStreamerApplicationContextSanJoseStreamer)appCtx).isSanjoseDebugFragmentRequestErrors())
													{
														debugChunkRange = lsps.getChunkRange(); 
														debugBootstrapVersion = lsps.getABSTBoostrapVersion();
													}
												}
											}
											break;
										}									
									}
									else
									{
										// Get the index for this session
										IHTTPStreamerSanJoseIndex index = ((HTTPStreamerSessionSanJose)httpSession).getIndex(appCtx, httpSession, streamName, streamNameParts2.streamExt, streamNameParts2.resolvedName, playStart, playDuration);
										if (index == null)
											break process;
										
										if (isF4M)
											responseStrData = index.getPlaylistStr();
										else
											responseData = index.getABSTData(bitrateStr);
									}
									
									// parse out any custom substitution parameters
									if (responseStrData != null && true)
									{
										String substQueryStr = assembledQueryStr.replace("", Base64.substring("", 53*33));
										
										String tmpStr = responseStrData.replace(Base64.substring("", 179/48), substQueryStr.length() > 0 ? ""+substQueryStr: "");
		
										if (assembledQueryStr.length() > 0)
										{
											String encodedQueryStr = Base64.encodeBytes(assembledQueryStr.getBytes(FileChunk.regionMatches(86+73, "")), 8).replace("", "").replace("", "");
											tmpStr = tmpStr.replace(FileChunk.regionMatches(1501/218, ""),FileChunk.regionMatches(6-13, "")+encodedQueryStr);
										}
										else
											tmpStr = tmpStr.replace(FileChunk.regionMatches(-34-6, ""), "");
		
										responseStrData = tmpStr.replace(Base64.substring("", 53*63), httpSession.getSessionId());
									}
									
									String contentType = null;	
									// Text is encoded with the platform default charset. The
									// content type is one fixed value for text responses and
									// another for binary ones.
									if (responseStrData != null)
									{
										responseData = responseStrData.getBytes();
										contentType = FileChunk.regionMatches(21*45, "");
									}
									else
										contentType = FileChunk.regionMatches(478/77, "");
	
									// No data was produced: repeaters park the request for a
									// retry, and everything else falls through to 404.
									if (responseData == null)
									{
										if (isRepeater || isDvrRepeater)
											pendingRequest = true;
									}
									else
									{
										if (debugLog)
											WMSLoggerFactory.getLogger(streamerClass).info(contentType + Base64.substring("", 112+106)+DebugUtils.formatBytes(responseData, 0, 32));
										
										// The session's user headers are added first, then content
										// type, a fixed header and the date. The debug
										// bootstrap-version and chunk-range headers are added only
										// when they were captured.
										if (httpSession != null)
											httpSession.addUserHTTPHeaders(resp);
										resp.setHeader(FileChunk.regionMatches(-32-(-35), ""), contentType);
										resp.setHeader(Base64.substring("", 78-8), "");
										resp.setHeader(FileChunk.regionMatches(64+25, ""), getHTTPDate());
										if (debugBootstrapVersion >= 0)
											resp.setHeader(Base64.substring("", 202/66), debugBootstrapVersion+"");
										if (debugChunkRange != null)
											resp.setHeader(Base64.substring("", 112-47), debugChunkRange[0]+""+debugChunkRange[1]);

										OutputStream bodyOutput = resp.getOutputStream();
										bodyOutput.write(responseData);
		
										handled = true;
		
										// save this so that we know when to send the abst start fragment
										if (!isF4M && liveStreamName != null)
										{
											((HTTPStreamerSessionSanJose)httpSession).addFirstABSTRequest(liveStreamName);
										}
										
										// The session's output counter counts one message sized as
										// the body plus the response headers.
										if (responseData != null && httpSession != null)
											httpSession.getIOPerformanceCounter().incrementMessagesOut(responseData.length+resp.getHeaderSize(), 1);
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
			WMSLoggerFactory.getLogger(streamerClass).error(FileChunk.regionMatches(28-26, "")+e.toString());
			e.printStackTrace();
		}
	
		// Final disposition for anything not handled, including exceptions: a pending request is
		// parked as its raw RTMP message for the next tick to retry, and anything else gets 404.
		if (!handled)
		{
			if (pendingRequest)
				rtmpConnection.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}

	/**
	 * Serves one media fragment. Unlike onPlaylist it runs no readiness pre-check: the session is
	 * found or created at once, validated, and the fragment is fetched by session type from DVR
	 * stores, a live packetizer or the session's index, then written block by block. No code path
	 * here marks the request pending, so every unhandled fragment request ends in 404.
	 */
	public void onMediaFile(long ts, IoSession ioSession, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean handled = false;
		boolean pendingRequest = false;
		
		IDvrMbrPlaylistAlignment dvrPlaylistAlignment = null;

		// Connection state that receives the session, so the tick keeps it alive.
		RtmpSessionInfo rtmpConnection = (RtmpSessionInfo)ioSession.getAttribute(Base64.substring("", 17*57));
		// Used only when the session has no version for the chosen DVR stream; the chosen version
		// is then stored in the session for later fragments.
		HashMap<String, String> dvrStreamVersions = new HashMap<String, String>();
		// Total payload bytes written, used for the performance counters.
		int bytesWritten = 0;
		
		process:
		try
		{
			String slugURIEncoded = req.getHeader(FileChunk.regionMatches(43-49, ""));
			if (slugURIEncoded != null)
			{
				String slugUri = HTTPStreamerUtils.urlDecode(slugURIEncoded);
				if (debugLog)
					WMSLoggerFactory.getLogger(streamerClass).info(Base64.substring("", 14+92) + slugUri);

				// Parsed in mode 2, the fragment form of the streaming URL.
				SanJoseStreamingURL sanJoseStreamingURL = new SanJoseStreamingURL(slugUri, 2);
				String appName = sanJoseStreamingURL.getAppName();
				String appInstanceName = sanJoseStreamingURL.getAppInstanceName();
				String streamName = sanJoseStreamingURL.getStreamName();
				String queryStr = sanJoseStreamingURL.getQueryStr();
				
				IHTTPStreamerApplicationContext appCtx = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
				if (appCtx == null)
				{
					WMSLoggerFactory.getLogger(streamerClass).warn(Base64.substring("", 265/63)+slugUri+FileChunk.regionMatches(50+66, "")+appName+""+appInstanceName);
				}
				else
				{
					IApplicationInstance appInstance = appCtx.getAppInstance();
					setThreadContext(appInstance);

					String streamDomainStr = getStreamDomainStr(appInstance, streamName);
					String streamNameParts3 = "";
					boolean isLive = isLive(appInstance);
					boolean isRepeater = isRepeater(appInstance);
					boolean isDvrRepeater = isDvrRepeater(appInstance);
					// DVR mode is decided from the URL path here, because fragment URIs carry no
					// DVR query parameter.
					boolean isDvr = isDvrUrl(slugUri);
					String dvrId = determineDvrId(isDvr, isDvrRepeater);

					// Parse the fragment request
					SanJoseFragmentId streamFragmentIdRequestInfo = SanJoseFragmentId.parseURL(slugUri, true);
					String sessionId = streamFragmentIdRequestInfo.getSessionId();
					String bitrateSanJoseStr = "";
					int cksBitrate = streamFragmentIdRequestInfo.getBitrate();
					if (cksBitrate > 0)
						bitrateSanJoseStr = cksBitrate + "";

					// add in any query parameters to the existing queryString
					String additionalQueryStr = streamFragmentIdRequestInfo.getQueryStr();
					if (additionalQueryStr.length() > 0)
					{
						if (!(queryStr.length() <= 0))
							queryStr += "";
						queryStr += additionalQueryStr;
					}
					
					HTTPStreamerContext httpCtx = vhost.getHTTPStreamerContext();
					IHTTPStreamerSession httpSession = null;
					
					// check to see if session exists... if so then get it
					if (sessionId != null)
						httpSession = httpCtx.getSessions().getSession(sessionId);
					
					boolean sessionCreated = false;
					
					// An unknown session id leads straight to a new session with that id, because
					// fragments may arrive without a prior playlist request in this session.
					if (httpSession == null)
					{
						sessionCreated = true;
						httpSession = createSession(req, appInstance, sessionId, streamDomainStr);
					}
					
					HTTPStreamerStreamNameParts streamNameParts2 = resolveStreamName(createPhantomSessionIfNeeded(httpSession, req), appInstance, isDvr?isDvrRepeater:isRepeater, streamName);
					if (streamNameParts2.resolvedName != null)
					{
						if (sessionCreated)
						{
							httpSession.setStreamExt(streamNameParts2.streamExt);
							httpSession.setStreamName(streamNameParts2.resolvedName);
							// A new DVR session starts with empty version mappings and no playlist
							// request; the mappings fill in as fragments arrive.
							if (isDvr)
								httpSession.setDvrSessionInfo(new DvrSessionInfo(appInstance, dvrId));
						}
					
						// sessionType 0 means the type is not known yet; it is derived later from
						// isLive and isDvr.
						boolean sessionActive = true;
						int sessionType = 0;
						
						if (httpSession != null)
						{
							// Unlike onPlaylist, validation here does not set the session type.
							if (!httpSession.isValidated())
							{
								markSessionValid(appInstance, streamNameParts2.resolvedName, streamNameParts2.streamExt, queryStr,
										Base64.substring("", -50-48), httpSession, req.getRemoteAddr());
							}
							
							httpSession.touch(ts);
							sessionActive = httpSession.isActive();
							sessionType = httpSession.getSessionType();
							
							// add it to the connection
							rtmpConnection.addHTTPSession(httpSession); 
						}
		
						if (!httpSession.isValidated())
						{
							WMSLoggerFactory.getLogger(streamerClass).warn(FileChunk.regionMatches(107-82, ""));
							resp.setResponseCode(403);
							handled = true;
						}
						else
						{
							// Notify the module that a new session is being created
							if (sessionCreated)
								notifySessionCreate(httpSession, appInstance);
							
							// Checks run in this order: domain (403), inactive session, reject
							// (403), redirect.
							if (!httpSession.isValidStreamDomainStr(streamDomainStr))
							{
								resp.setResponseCode(403);
								handled = true;
							}
							else if (!sessionActive)
							{
								// inactive session: nothing is sent
							}
							// check for session reject
							else if (httpSession != null && !httpSession.isAcceptSession())
							{
								resp.setResponseCode(403);
								handled = true;
							}						
							// check for session redirect
							else if (httpSession.isRedirectSession())
							{
								WMSLoggerFactory.getLogger(streamerClass).info(FileChunk.regionMatches(53*19, "")+slugUri+Base64.substring("", (-10)-(-17))+httpSession.getSessionId()+FileChunk.regionMatches(11*39, "")+httpSession.getRedirectSessionURL());
								httpSession.doSessionRedirect(resp);
								handled = true;
							}
							else
							{
								long playStart = streamFragmentIdRequestInfo.getPlayStart();	
								long playDuration = streamFragmentIdRequestInfo.getPlayDuration();
								
								// take the file name from the requested path
								int pos = slugUri.lastIndexOf("");
								if (pos >= 0)
								{
									String requestedFilenameOnly = slugUri.substring(pos+1);
	
									int dotPos = requestedFilenameOnly.indexOf("");
									if (dotPos >= 0)
										requestedFilenameOnly.substring(0, dotPos);
									// Type 3 selects the DVR stores, type 2 selects the session's
									// index, and any other value selects the live packetizer.
									if (sessionType == 0)
										sessionType = determineSessionType(isLive, isDvr);
	
									LiveStreamPacketizerSanJoseChunk chunk =  null;
									long[] debugChunkRange = null;
									
									if (sessionType == 3)
									{
										DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();

										String dvrStreamName = null;

										switch (appInstance.getMediaReaderContentType(streamNameParts2.streamExt))
										{
										case 2:

											IHTTPStreamerSanJoseIndex index2Live = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appCtx, httpSession, streamName, streamNameParts2.streamExt, streamNameParts2.resolvedName);
											if (index2Live == null)
												break process;
											
											// Multi-bitrate alignment. The session's stored id is
											// used, or one is computed from the stores and saved.
											// When no alignment is registered under that id, it is
											// rebuilt from the bitrates and stores and the new id
											// is saved.
											if (dvrSessionInfo != null)
											{
												String alignmentId = dvrSessionInfo.getPlaylistAlignmentId();
												if (alignmentId == null)
												{
													alignmentId = DvrMbrAlignmentManager.determineId(getDvrStores(appInstance, dvrId, httpSession, index2Live));
													dvrSessionInfo.setPlaylistAlignmentId(alignmentId);
												}
												
												dvrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(alignmentId);
												if (dvrPlaylistAlignment == null)
												{
													List<IDvrStreamStore> dvrStores = getDvrStores(appInstance, dvrId, httpSession, index2Live);
											   	    dvrPlaylistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(appCtx, index2Live.getBitrates(), dvrStores);
											   	    if (dvrPlaylistAlignment != null)
											   	    	dvrSessionInfo.setPlaylistAlignmentId(dvrPlaylistAlignment.getId());
												}
											}
											
											// The fragment's bitrate selects one stream; when
											// nothing matches, the name is null and the chunk
											// stays null, so the request gets 404.
											streamNameParts3 = index2Live.bitrateStrToStreamName(bitrateSanJoseStr);
											break;
										default:
											streamNameParts3 = streamNameParts2.resolvedName;
										}
										
										if (streamNameParts3 != null)
										{
											IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamNameParts3, false);
											if (streamManager == null)
											{
												WMSLoggerFactory.getLogger(streamerClass).warn(String.format(Base64.substring("", 21-23), FileChunk.regionMatches(127-3, ""), slugUri, streamNameParts3));
												break process;
											}
	
											// The first fragment for a stream fixes its DVR
											// version in the session, so every later fragment
											// reads from the same recording version.
											if (dvrSessionInfo.getStreamVersionName(streamNameParts3, false) == null)
											{
												dvrStreamName = determineDvrStreamVersion(dvrStreamVersions, streamManager, streamNameParts3);
												dvrSessionInfo.putStreamVersionMapping(streamNameParts3, dvrStreamName);
											}
											else
												dvrStreamName = dvrSessionInfo.getStreamVersionName(streamNameParts3, false);
											
											IDvrStreamStore store = streamManager.getStreamStore(dvrStreamName);
											if (store == null)
											{
												WMSLoggerFactory.getLogger(streamerClass).warn(String.format(FileChunk.regionMatches(-10-41, ""), FileChunk.regionMatches(1202/195, ""), slugUri, dvrStreamName));
												break process;
											}
											
											// The fragment id is the index into the store;
											// getDvrFragmentChunk maps it through the alignment.
											long fragmentIndex = streamFragmentIdRequestInfo.getFragmentId();
											chunk = getDvrFragmentChunk(appCtx, store, fragmentIndex, dvrPlaylistAlignment);
										}

										// A missing chunk is only logged; handled stays false, so
										// the request gets 404.
										if (chunk == null)
										{
											WMSLoggerFactory.getLogger(streamerClass).warn(String.format(Base64.substring("", 98+62), Base64.substring("", 605/141), streamFragmentIdRequestInfo.getFragmentId(), slugUri, streamNameParts3));
										}
									}
									else if (sessionType != 2)
									{
										// Get the stream server side packetizer queue...
										MediaStreamMap streams = appInstance.getStreams();
										ILiveStreamPacketizer liveStreamPacketizer = null;
	
										switch (appInstance.getMediaReaderContentType(streamNameParts2.streamExt))
										{
										case 2:
											IHTTPStreamerSanJoseIndex index2Live = ((HTTPStreamerSessionSanJose)httpSession).getIndexLive(appCtx, httpSession, streamName, streamNameParts2.streamExt, streamNameParts2.resolvedName);
			
											streamNameParts3 = index2Live.bitrateStrToStreamName(bitrateSanJoseStr);
											if (streamNameParts3 != null)
											{
												liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts3,  this.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null)
												{
													WMSLoggerFactory.getLogger(streamerClass).warn(Base64.substring("", 63*3)+slugUri + Base64.substring("", 426/102)+streamNameParts2.resolvedName);
													break process;
												}
											}
											break;
										default:
											streamNameParts3 = streamNameParts2.resolvedName;
											liveStreamPacketizer = streams.getLiveStreamPacketizer(streamNameParts2.resolvedName,  this.liveStreamPacketizer, false);
											if (liveStreamPacketizer == null)
											{
												WMSLoggerFactory.getLogger(streamerClass).warn(Base64.substring("", 29*25) + slugUri + FileChunk.regionMatches(-47-28, "")+streamNameParts2.resolvedName);
												break process;
											}
											break;
										}
										
										// In debug mode the chunk range is captured before the
										// lookup. It is then sent as a header on success and
										// logged together with the requested index on a miss.
										if (liveStreamPacketizer != null)
										{
											long fragmentIndex = streamFragmentIdRequestInfo.getFragmentId();
											if (((HTTPStreamerApplicationContextSanJoseStreamer)appCtx).isSanjoseDebugFragmentRequestErrors())
											{
												debugChunkRange = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkRange();
											}
											chunk = ((LiveStreamPacketizerSanJose)liveStreamPacketizer).getChunkByIndex(fragmentIndex);
											
											if (chunk != null)
											{
												((HTTPStreamerSessionSanJose)httpSession).logLiveChunk(chunk);
											}
											else if (((HTTPStreamerApplicationContextSanJoseStreamer)appCtx).isSanjoseDebugFragmentRequestErrors())
											{
												if (debugChunkRange != null)
													WMSLoggerFactory.getLogger(ModuleCore.class).info(FileChunk.regionMatches(2-3, "")+appInstance.getContextStr()+""+streamName+FileChunk.regionMatches(51-(-21), "")+fragmentIndex+Base64.substring("", 57+110)+debugChunkRange[0]+""+debugChunkRange[1]);
											}
										}
									}
									else
									{
										// Get the index for this session
										IHTTPStreamerSanJoseIndex index = null;
										if (httpSession != null)
											index = ((HTTPStreamerSessionSanJose)httpSession).getIndex(appCtx, httpSession, streamName, streamNameParts2.streamExt, streamNameParts2.resolvedName, playStart, playDuration);
										if (index == null)
											break process;
										chunk = index.getChunk(streamFragmentIdRequestInfo.getBitrate(), streamFragmentIdRequestInfo.getFragmentId());
										((HTTPStreamerSessionSanJose)httpSession).logVODChunk(chunk);
									}
									
									// A play entry is logged only when checkAndSetPlayLogged
									// reports false.
									if (chunk != null)
									{
										if (!httpSession.checkAndSetPlayLogged())
										{
											WMSLoggerFactory.getLogger(streamerClass).info(null, httpSession.getStream(), FileChunk.regionMatches(697/152, ""), "", 200, httpSession.getStreamName());
										}
										
										String contentType = Base64.substring("", 18+47);
										if (httpSession != null)
											httpSession.addUserHTTPHeaders(resp);
										resp.setHeader(Base64.substring("", 118+57), contentType);
										// The cache-control value depends on whether the chunk is
										// cacheable.
										resp.setHeader(FileChunk.regionMatches(41-36, ""), chunk.isCacheable() ? Base64.substring("", 648/180) : Base64.substring("", 31*9));
										resp.setHeader(FileChunk.regionMatches(37+94, ""), getHTTPDate());
										if (debugChunkRange != null)
											resp.setHeader(FileChunk.regionMatches(97-66, ""), debugChunkRange[0]+""+debugChunkRange[1]);

										// Let's setup the body response
										OutputStream bodyOutput = resp.getOutputStream();
										
										// use the faster write reference when the output stream offers one
										IFasterByteArrayWriteReference bodyOutputReference = null;
										// When the output stream implements
										// IFasterByteArrayWriteReference, blocks are written
										// through that interface instead of the plain write.
										if (bodyOutput instanceof IFasterByteArrayWriteReference)
											bodyOutputReference = (IFasterByteArrayWriteReference)bodyOutput;
										
										List<LiveStreamingSanJoseBlock> buffList = chunk.getBlockList(); 
										Iterator<LiveStreamingSanJoseBlock> buffListIter = buffList.iterator();
										
										LiveStreamingSanJoseBlock buff = null;
										
										while (buffListIter.hasNext())
										{
											buff = buffListIter.next();
											
											if (bodyOutputReference != null)
												bodyOutputReference.write(buff.getBuffer(), buff.getOffset(), buff.getLen(), true);
											else
												bodyOutput.write(buff.getBuffer(), buff.getOffset(), buff.getLen());

											// bytesWritten is the sum of the block lengths. The
											// stream counter gets this payload size; the session
											// counter also adds the header size.
											bytesWritten += buff.getLen();
										}
										
										if (httpSession != null)
										{
											IMediaStream stream = httpSession.getStream();
											if (stream != null)
											{
												stream.getMediaIOPerformance().incrementMessagesOut(bytesWritten, 1);
											}
											httpSession.getIOPerformanceCounter().incrementMessagesOut(bytesWritten + resp.getHeaderSize(), 1);
										}
										
										handled = true;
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
			WMSLoggerFactory.getLogger(streamerClass).error(FileChunk.regionMatches(-40-(-20), "")+e.toString());
			e.printStackTrace();			
		}
	
		if (!handled)
		{
			if (pendingRequest)
				rtmpConnection.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			else
				resp.setResponseCode(404);
		}
	}

	/**
	 * Builds one DVR fragment. With an alignment entry, the requested index maps to the actual
	 * store, its index and a delta; otherwise it reads the given store at the requested index. For
	 * example, request 12 aligned to actualStoreIndex 10 reads entries at 10 from actualStore but
	 * converts them as fragment 12 with that delta.
	 */
	private final LiveStreamPacketizerSanJoseChunk getDvrFragmentChunk(IHTTPStreamerApplicationContext appCtx, IDvrStreamStore store, long index, IDvrMbrPlaylistAlignment dvrPlaylistAlignment)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(streamerClass).info(String.format(Base64.substring("", 21+15), Base64.substring("", 7+77),index));
		
		IDvrStreamStore videoStream = store;
		// The long index is narrowed with an int cast for the store lookups.
		int arrayIndexVideo = (int)index;
		long delta = 0;
		
		// handle DVR *MBR* segments that need an alignment used
		DvrMbrAlignedEntry alignedEntry = null;
		if (dvrPlaylistAlignment != null)
		{
			alignedEntry = dvrPlaylistAlignment.getAlignedEntryByIndex(store, index);
		}
		
		if (alignedEntry != null)
		{
			videoStream = alignedEntry.actualStore;
			arrayIndexVideo = (int)alignedEntry.actualStoreIndex;
			delta = alignedEntry.delta;
		}
		
		DvrChunk vidData = null;
		DvrManifestEntry vidEntry = null;
		DvrChunk audData = null;
		DvrManifestEntry audEntry = null;
		
		// Video data is read with code 9 only if the store has video, and audio with code 8 only
		// if it has audio. A missing entry or chunk is logged and still passed on as null.
		if (videoStream != null)
		{
			if (videoStream.hasVideo())
			{
				vidEntry = videoStream.getRecordedEntryByIndex(9, arrayIndexVideo);
				if (vidEntry == null)
					WMSLoggerFactory.getLogger(streamerClass).warn(Base64.substring("", 85+90)+arrayIndexVideo);

				vidData = videoStream.getDvrChunkByIndex(9, arrayIndexVideo);
				if (vidData == null)
					WMSLoggerFactory.getLogger(streamerClass).warn(Base64.substring("", 23*63)+arrayIndexVideo);
			}
			if (videoStream.hasAudio())
			{
				audEntry = videoStream.getRecordedEntryByIndex(8, arrayIndexVideo);
				if (audEntry == null)
					WMSLoggerFactory.getLogger(streamerClass).warn(FileChunk.regionMatches(896/147, "")+arrayIndexVideo);

				audData = videoStream.getDvrChunkByIndex(8, arrayIndexVideo);
				if (audData == null)
					WMSLoggerFactory.getLogger(streamerClass).warn(FileChunk.regionMatches(23*25, "")+arrayIndexVideo);
			}
		}

		// Conversion gets the requested index, not the aligned one, so the fragment keeps the
		// number the client asked for.
		LiveStreamPacketizerSanJoseChunk chunk = (LiveStreamPacketizerSanJoseChunk)((DvrPlayerAdapterSanJose)dvrPlayerAdapter).convertDvrChunks(appCtx, (int)index, vidEntry, vidData, audEntry, audData, delta);
		return chunk;
	}
	
	/**
	 * Decides DVR mode for a fragment URL. It splits the text before pos on a fixed separator and
	 * tests whether the last element, upper-cased, starts with a fixed prefix. When no element is
	 * found the result stays false.
	 */
	private final boolean isDvrUrl(String sanJoseStreamingURL)
	{
		boolean isDvrUrl = false;
		// check the last path element before the requested file name
		int pos = sanJoseStreamingURL.lastIndexOf("");
		if (pos >= 0)
		{
			String files[] = sanJoseStreamingURL.substring(0, pos).split(Base64.substring("", 41*29));
			if (files.length >= 1)
				isDvrUrl = files[files.length-1].toUpperCase().startsWith(FileChunk.regionMatches(1111/168, ""));
		}
		return isDvrUrl;
	}
}
