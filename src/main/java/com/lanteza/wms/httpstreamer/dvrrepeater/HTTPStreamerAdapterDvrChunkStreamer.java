/*
 * Serves HTTP requests for ranges of DVR chunks and manages the idle lifetime of the TCP
 * connections that carry them. service splits incoming messages: those of type 3 either replay a
 * parked request or run idle and stall checks on the connection, and all others go to serviceMsg.
 * serviceMsg records the close-on-idle choice and passes chunk paths to onDvrChunk. onDvrChunk
 * resolves the application, reuses one streamer session per application instance through
 * sessionIdMap, and runs validation, domain and accept checks. It then checks canRepeat, gathers
 * chunks with collectRawChunks and writes them serialized. Per-connection state (close-on-idle
 * flag, parked request, queued-byte tracking, attached HTTP sessions) lives in the RtmpSessionInfo
 * stored as an IoSession attribute.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class HTTPStreamerAdapterDvrChunkStreamer extends HTTPStreamerAdapterBase
{	
	private static final Class<HTTPStreamerAdapterDvrChunkStreamer> loggerClass = HTTPStreamerAdapterDvrChunkStreamer.class;
	protected boolean debugLog = false;
	public final static int CROSSDOMAIN_READ_FREQUENCY = 5000;
	/**
	 * Maximum age in milliseconds of a parked request; once exceeded, service drops it and answers
	 * 404.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle milliseconds after which a connection flagged close-on-idle is closed while its write
	 * queue is empty.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Idle milliseconds before closing a connection not flagged close-on-idle; also how long the
	 * queued byte count may stay unchanged before the connection counts as stalled and is closed.
	 */
	protected int tcpKeepAliveTimeout = 5000;
	/**
	 * Content type sent with every chunk response; init may replace it from adapter properties.
	 */
	protected String chunkMimeType = Base64.substring("",61*41);
	/**
	 * Maps an application instance context string to a session id, so all chunk requests for one
	 * instance share a single streamer session.
	 */
	protected Map<String, String> sessionIdMap = new HashMap<String, String>();

	public HTTPStreamerAdapterDvrChunkStreamer()
	{
		super();
	}

	/**
	 * Each property lookup passes the field's current value as its default, so an unset property
	 * keeps the field initializer value. debugLog is sampled once here, so changing the logger
	 * level afterwards does not change it.
	 */
	@Override
	public void init()
	{
		super.init();

		this.chunkMimeType = getProperties().getPropertyStr(Base64.substring("",21*29), this.chunkMimeType);
		this.requestTimeout = getProperties().getPropertyInt(FileChunk.regionMatches(-11-38,""), this.requestTimeout);
		
		this.tcpTimeToLive = getProperties().getPropertyInt(Base64.substring("",458/140), this.tcpTimeToLive);
		this.tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.substring("",33-15), this.tcpKeepAliveTimeout);
		
		if (WMSLoggerFactory.getLogger(loggerClass).isDebugEnabled())
			debugLog = true;
		
	}

	@Override
	public boolean canHandle(String uri)
	{
        int queryPos = uri.indexOf("");
        if (queryPos >= 0)
           uri = uri.substring(0, queryPos);
        
		// The base adapter decides first; a substring match on the URI is the fallback, so either
		// test is enough to claim the request.
		boolean canHandle = super.canHandle(uri);
		if (!canHandle)
		{
			canHandle = uri.indexOf(FileChunk.regionMatches(61*23,"")) >= 0;
		}
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.regionMatches(62- -23,"") + uri + FileChunk.regionMatches(234/73,"") + canHandle);
		}
		return canHandle;
	}

	/**
	 * Messages of type 3 never reach serviceMsg directly; they either retry a parked request or
	 * police idle and stalled connections.
	 */
	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		long currentTimeMillis = System.currentTimeMillis();

		if (request.getType() == 3)
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.substring("",44+96));
			// The parked request is cleared before it is retried, so it stays parked only if the
			// retry parks it again.
			RtmpRequestMessage pendingRequest = rtmpSessionInfo.getAndClearPendingRequest();
			if (pendingRequest != null)
			{
				serviceMsg(currentTimeMillis, session, pendingRequest, response);
				if (rtmpSessionInfo.isPendingRequest())
				{
					// Still parked after the retry means no data was served. Example with the
					// default 8000: a request created 9000 ms ago is dropped and answered 404,
					// while one created 3000 ms ago stays parked for the next pass.
					if (currentTimeMillis - pendingRequest.getCreateTime() > requestTimeout)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.regionMatches(47- -13,"") + requestTimeout);
						rtmpSessionInfo.getAndClearPendingRequest();
						response.setResponseCode(404);
					}
				}
			}
			else
			{
				long idleTime = currentTimeMillis - session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				boolean proprieatarySessionClosed = false;

				// An empty write queue resets tracking to -1, so the next non-empty queue starts a
				// fresh stall timer. Close-on-idle connections use the shorter tcpTimeToLive (500
				// ms by default); others wait tcpKeepAliveTimeout (5000 ms).
				if (bytesToWrite <= 0)
				{
					rtmpSessionInfo.setLastBytesToWriteBytes(-1L);
					if (rtmpSessionInfo.isCloseOnIdle())
					{
						if (idleTime >= tcpTimeToLive)
							session.close();
					}
					else
					{
						if (idleTime >= tcpKeepAliveTimeout)
						{
							session.close();
							proprieatarySessionClosed = true;
						}
					}
				}
				else
				{
					long lastBytesToWrite = rtmpSessionInfo.getLastBytesToWriteBytes();
					long lastBytesToWriteTime = rtmpSessionInfo.getLastBytesToWriteTimecode();
					// A changed queued byte count means the socket is making progress, so the
					// count and time are recorded and the stall timer restarts.
					if (lastBytesToWrite == -1 || lastBytesToWrite != bytesToWrite)
					{
						rtmpSessionInfo.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSessionInfo.setLastBytesToWriteTimecode(currentTimeMillis);
					}
					else // nothing written to TCP socket
					{
						// Example with tcpKeepAliveTimeout 5000: 2048 bytes queued at t=1000 and
						// still 2048 at t=6500 gives 5500 > 5000, so the connection is closed.
						long timeSinceLastByteWrite = currentTimeMillis - lastBytesToWriteTime;
						if (timeSinceLastByteWrite > tcpKeepAliveTimeout)
						{
							session.close();
							proprieatarySessionClosed = true;
						}
					}
				}

				// Attached HTTP sessions are kept alive as long as the connection is open. Only
				// the keep-alive and stall closes set the flag; a close through tcpTimeToLive
				// still touches the sessions.
				if (!proprieatarySessionClosed)
				{
					for (IHTTPStreamerSession httpSession : rtmpSessionInfo.getHTTPSession())
					{
						httpSession.touch(currentTimeMillis);
					}
				}
			}
		}
		else
		{
			serviceMsg(currentTimeMillis, session, request, response);
		}
	}
	
	/**
	 * Every exception is logged and swallowed here, so the caller always returns normally and the
	 * response keeps whatever state onDvrChunk left it in.
	 */
	public void serviceMsg(long currentTimeMillis, IoSession session, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.regionMatches(11-30,""));

			String path = request.getPath();
			// Drops one trailing character when the path ends with the looked-up suffix, before
			// the suffix test further down.
			if (path.endsWith(Base64.substring("",21*13)))
				path = path.substring(0, path.length()-1);
			
			if (this.debugLog)
				WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.regionMatches(25*47,"")+path);

			HTTPStreamerRequest httpRequest = new HTTPStreamerRequest(request);
			HTTPStreamerResponse httpResponse = new HTTPStreamerResponse(response);
			IVHost vhost = request.getVHost();
			
			// A case-insensitive match of this header against a fixed value sets close-on-idle; a
			// missing header or any other value clears it. Because it is stored on the shared
			// RtmpSessionInfo, the last request on a connection decides which idle timeout service
			// applies.
			String connectionStr = httpRequest.getHeader(FileChunk.regionMatches(87+-36,""));
			boolean closeOnIdle = false;
			if (connectionStr != null)
			{
				if (connectionStr.equalsIgnoreCase(Base64.substring("",60+98)))
					closeOnIdle = true;
			}
			rtmpSessionInfo.setCloseOnIdle(closeOnIdle);

	        int q = path.indexOf("");
	        if (q >= 0)
	           path = path.substring(0, q);

			// Only paths ending with this suffix are processed; any other path is left with no
			// response code set here.
			if (path.endsWith(Base64.substring("",-62- -27)))
			{
				onDvrChunk(currentTimeMillis, session, vhost, httpRequest, httpResponse);

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("",525/83) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a chunk session from request headers, fills in client and server details and
	 * registers it before returning it. A port part that fails to parse is ignored, keeping the
	 * request's own server port.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest req, IApplicationInstance appInstance, String streamName, String streamDomainStr)
	{
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionDvrChunk();
		
		httpSession.setReferrer(req.getHeader(Base64.substring("",33*29)));
		
		String serverIP = req.getHeader(Base64.substring("",13-42));
		int serverPort = req.getServerPort();

		if (serverIP != null)
		{
			int cpos = serverIP.indexOf("");
			if (cpos >= 0)
			{
				try
				{
					serverPort = Integer.parseInt(serverIP.substring(cpos + 1));
				}catch(Exception e){}

				serverIP = serverIP.substring(0, cpos);
			}
		}
		
		httpSession.setServerIp(serverIP);
		httpSession.setServerPort(serverPort);

		String uri = req.getHeader(FileChunk.regionMatches(43-30,""));

		String queryStr = null;
		if (uri != null)
		{
			// The header value is URL-decoded before the query part is split off.
			uri = HTTPStreamerUtils.urlDecode(uri);
			int pos = uri.indexOf("");
			if (pos > 0)
			{
				queryStr = uri.substring(pos+1);
				uri = uri.substring(0, pos);
			}
		}
		httpSession.setUri(uri);
		httpSession.setQueryStr(queryStr);
		
		httpSession.setUserAgent(req.getHeader(FileChunk.regionMatches(-4- -62,"")));
		httpSession.setCookieStr(req.getHeader(FileChunk.regionMatches(11*15,"")));
		httpSession.setIpAddress(req.getRemoteAddr());
		httpSession.addStreamDomainStr(streamDomainStr);

		// active sessions
		this.createSession(httpSession, appInstance, streamName);

		return httpSession;
	}
	
	/**
	 * Runs a chain of checks in a fixed order: app context, session validation, stream domain,
	 * accept flag, redirect, DVR manager, canRepeat, non-empty chunk set. The first failing check
	 * sets its response code, and falling through with nothing sent ends in 404.
	 */
	public void onDvrChunk(long currentTimeMillis, IoSession session, IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean sentResponse = false;
		boolean waitingOnChunk = false;
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.regionMatches(23*45,""));
		
		int rtmpBytes = 0;
		try
		{
			
			String uriStr = req.getHeader(Base64.substring("",105-38));
			if (uriStr != null)
			{
				uriStr = HTTPStreamerUtils.urlDecode(uriStr);

				if (debugLog)
					WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.regionMatches(55*11,""),Base64.substring("",24- -12), uriStr));

				DvrStreamingURL urlObj = new DvrStreamingURL(uriStr,2);
				
				String appName = urlObj.getAppName();
				String appInstanceName = urlObj.getAppInstanceName();
				String streamName = urlObj.getStreamName();
				// The base name without version timestamp is used for the stream domain and name
				// resolution, while the full versioned name selects the DVR manager and chunk
				// store.
				String streamNameWithoutTimestamp = DvrStreamManagerUtils.parseVersionedStreamForBase(streamName);
				
				String queryStr = urlObj.getQueryStr();
				
				String adapterName = getAdapterName();
				IHTTPStreamerApplicationContext appContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, adapterName, true);
				// With no application context, only a warning is logged; sentResponse stays false,
				// so the request ends with 404.
				if (appContext == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.substring("",33*17),Base64.substring("",990/226), uriStr, adapterName));
				}
				else
				{
					IApplicationInstance appInstance = appContext.getAppInstance();
					// The thread context is set to the instance before any session or DVR work for
					// it.
					this.setThreadContext(appInstance);

					String streamDomainStr = this.getStreamDomainStr(appInstance, streamNameWithoutTimestamp);
					
					boolean isDvrContext = true;
					boolean isDvrRepeaterContext = isDvrRepeater(appInstance);
					// isDvrContext is always true here, so the adapter id depends only on whether
					// the instance is a DVR repeater.
					String dvrAdapter = determineDvrId(isDvrContext,isDvrRepeaterContext);
					
					DvrChunkFragmentId urlParsed = DvrChunkFragmentId.parseURL(uriStr);
					
					// A mapped id whose session is no longer in the vhost registry yields null, so
					// a new session is created and its id replaces the map entry.
					String sessionId = sessionIdMap.get(appInstance.getContextStr());
					HTTPStreamerContext httpCtx = vhost.getHTTPStreamerContext();
					IHTTPStreamerSession httpSession = null;
					if (sessionId != null)
						httpSession = httpCtx.getSessions().getSession(sessionId);
					boolean newSession = false;
					if (httpSession == null)
					{
						httpSession = createSession(req, appInstance, sessionId, streamDomainStr);
						sessionIdMap.put(appInstance.getContextStr(), httpSession.getSessionId());
						newSession = true;
					}
					
					HTTPStreamerStreamNameParts fctx = resolveStreamName(httpSession, appInstance, isDvrRepeaterContext, streamNameWithoutTimestamp);
					boolean sessionIsActive = true;
					if (httpSession != null)
					{
						// Validation runs once per session; later requests reuse the stored
						// result.
						if(!httpSession.isValidated())
						{
							markSessionValid(appInstance, fctx.resolvedName, fctx.streamExt, queryStr, FileChunk.regionMatches(-63- -44,""), httpSession, req.getRemoteAddr());
						}
						
						httpSession.touch(currentTimeMillis);
						sessionIsActive = httpSession.isActive();
						rtmpSessionInfo.addHTTPSession(httpSession);
					}
					
					// A session that failed validation is refused with 403 before any stream
					// checks.
					if(!httpSession.isValidated())
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.regionMatches(76+84,""));
						resp.setResponseCode(403);
						sentResponse = true;						
					}
					else
					{
						// Listeners are notified of a new session only after it has passed
						// validation.
						if (newSession)
							this.notifySessionCreate(httpSession, appInstance);

						// The requested stream's domain string must be one recorded on the
						// session, otherwise 403.
						if (!httpSession.isValidStreamDomainStr(streamDomainStr))
						{
							if (debugLog)
								WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.substring("",626/196),FileChunk.regionMatches(5*21,""),uriStr, streamDomainStr));
							resp.setResponseCode(403);
							sentResponse = true;
						}
						else if (sessionIsActive)
						{
							if (httpSession != null && !httpSession.isAcceptSession())
							{
								if (debugLog)
									WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.substring("",-19-10),FileChunk.regionMatches(20+117,""),uriStr));
								resp.setResponseCode(403);
								sentResponse = true;
							}
							else
							{
								if (httpSession.isRedirectSession())
								{
									WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.regionMatches(12+41,"")+uriStr+FileChunk.regionMatches(776/133,"")+httpSession.getSessionId()+Base64.substring("",45*49)+httpSession.getRedirectSessionURL());
									// Redirected sessions get the redirect response instead of
									// chunk data.
									httpSession.doSessionRedirect(resp);
									sentResponse = true;
								}
								else
								{
									IDvrStreamManager dvrStreamManager = getDvrStreamManager(appInstance, dvrAdapter, streamName);
									if (dvrStreamManager == null)
									{
										WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.regionMatches(61- -19,""), FileChunk.regionMatches(1305/204,""), uriStr, streamName));
										resp.setResponseCode(403);
										sentResponse = true;
									}
									else
									{
										ArrayList<Integer> chunkTypes = urlParsed.getTypes();
										int fromChunkIndex = urlParsed.getStartIndex();
										int toChunkIndex = urlParsed.getEndIndex();
										
										// canRepeat only checks store availability and encryption
										// prerequisites; it does not check whether the requested
										// indices exist.
										if (!canRepeat(dvrStreamManager, streamName, chunkTypes, fromChunkIndex, toChunkIndex))
										{
											WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.substring("",9*61),FileChunk.regionMatches(56-46,""), uriStr, streamName));
											resp.setResponseCode(403);
											sentResponse = true;
										}
										else
										{
											DvrRawChunksHolder rawChunks = collectRawChunks(dvrStreamManager, streamName, chunkTypes, fromChunkIndex, toChunkIndex);
											// A null or empty chunk set means nothing was found in
											// the requested range, answered with 403.
											if (rawChunks==null || rawChunks.getNumberChunks() <= 0)
											{
												WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.substring("",94-67),FileChunk.regionMatches(-43-49,""), uriStr, streamName, fromChunkIndex, toChunkIndex));
												resp.setResponseCode(403);
												sentResponse = true;
											}
											else						
											{
												// checkAndSetPlayLogged makes the play entry appear
												// once per session, not once per chunk request.
												if (httpSession != null && !httpSession.checkAndSetPlayLogged())
												{
													WMSLoggerFactory.getLogger(loggerClass).info(null, httpSession.getStream(), Base64.substring("",119-57),"", 200, httpSession.getStreamName());
												}
												
												resp.setHeader(Base64.substring("",61*53), chunkMimeType);
												resp.setHeader(FileChunk.regionMatches(47*43,""), "");
												resp.setHeader(FileChunk.regionMatches(33- -34,""), getHTTPDate());
													
												OutputStream os = resp.getOutputStream();
												IFasterByteArrayWriteReference fastbos = null;											
												// The faster write interface is used when the output
												// stream supports it; otherwise plain
												// OutputStream.write is used.
												if (os instanceof IFasterByteArrayWriteReference)
													fastbos = (IFasterByteArrayWriteReference)os;
													
												
												byte[] resultBytes = rawChunks.serialize();
												if (resultBytes == null)
												{
													WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.regionMatches(-11-10,""),Base64.substring("",61+44), uriStr, streamName, fromChunkIndex, toChunkIndex));
													resp.setResponseCode(403);
													sentResponse = true;
												}
												else
												{
													if (fastbos!=null)
													{
														fastbos.write(resultBytes, 0, resultBytes.length, true);
													}
													else
													{
														os.write(resultBytes, 0, resultBytes.length);
													}
													sentResponse = true;
													
													// update perf counters
													rtmpBytes += resultBytes.length;
													if (httpSession != null)
													{
														IMediaStream stream = httpSession.getStream();
														if (stream != null)
															stream.getMediaIOPerformance().incrementMessagesOut(rtmpBytes, 1);
														
														httpSession.getIOPerformanceCounter().incrementMessagesOut(rtmpBytes + resp.getHeaderSize(),1);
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
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("",94-11) + e.toString());
			e.printStackTrace();
		}
		
		// A request that reaches here with no response set ends with 404.
		if (!sentResponse)
		{
			if (waitingOnChunk)
			{
				rtmpSessionInfo.setPendingRequest(((HTTPStreamerRequest)req).getRTMPRequest());
			}
			else
			{
				resp.setResponseCode(404);
			}
		}
		
	}
	
    /**
     * Built from the vhost name and instance context string only, so every stream of one
     * application instance shares the same domain string and streamName has no effect.
     */
    @Override
	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName)
	{
		return appInstance.getVHost().getName() + "" + appInstance.getContextStr();
	}
	
	/**
	 * Refuses when the manager or its store for the stream is missing, or when the store is
	 * encrypted and the manager's getEncryptionRepeaterSharedSecret value is empty; otherwise
	 * allows the request.
	 */
	protected boolean canRepeat(IDvrStreamManager dvrStreamManager, String streamName, ArrayList<Integer> allowedChunkTypes, int fromChunkIndex, int toChunkIndex)
	{
		if (dvrStreamManager == null)
		{
			return false;
		}
		else if (debugLog)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.regionMatches(39*31,""),Base64.substring("",13*19), dvrStreamManager.getContextStr()+""+streamName, fromChunkIndex, toChunkIndex));
		}

		IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamName);
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.substring("",3+56),FileChunk.regionMatches(27+38,""), dvrStreamManager.getContextStr()+""+streamName));
			return false;
		}
		
		if (dvrStreamStore.hasEncryption())
		{
			String encryptionRepeaterSharedSecret = dvrStreamManager.getEncryptionRepeaterSharedSecret();
			
			if (StringUtils.isEmpty(encryptionRepeaterSharedSecret))
			{
				WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.regionMatches(15*63,""),FileChunk.regionMatches(97-74,""), dvrStreamStore.getContextStr()));
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Walks indices from fromChunkIndex to toChunkIndex inclusive and, for each index, every
	 * allowed type in list order. Example: indices 4 to 6 with two types gives six lookups.
	 * Missing chunks are logged and skipped, so the holder may be partial. If fromChunkIndex
	 * exceeds toChunkIndex the holder stays empty, which onDvrChunk answers with 403.
	 */
	private final DvrRawChunksHolder collectRawChunks(IDvrStreamManager dvrStreamManager, String streamName, ArrayList<Integer> allowedChunkTypes, int fromChunkIndex, int toChunkIndex)
	{
		if (dvrStreamManager == null)
		{
			return null;
		}
		
		DvrChunk dvrChunk = null;
		
		if (debugLog)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.regionMatches(49*55,""),FileChunk.regionMatches(70-17,""), dvrStreamManager.getContextStr()+""+streamName, fromChunkIndex, toChunkIndex));
		}
		
		IDvrStreamStore dvrStreamStore = dvrStreamManager.getStreamStore(streamName);
		if (dvrStreamStore == null)
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.substring("",1476/233),Base64.substring("",461/82), dvrStreamManager.getContextStr()+""+streamName));
			return null;
		}
		
		DvrRawChunksHolder rawChunksHolder = new DvrRawChunksHolder();
			
		// An exception stops the walk but is not rethrown; chunks gathered before it are still
		// returned.
		try
		{
			for (int chunkIdx = fromChunkIndex; chunkIdx <= toChunkIndex; chunkIdx++)
			{
				for (int chunkType : allowedChunkTypes)
				{
					dvrChunk = dvrStreamStore.getDvrChunkByIndex(chunkType, chunkIdx);
					
					if (dvrChunk == null)
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(String.format(FileChunk.regionMatches(94+95,""),Base64.substring("",35-46), dvrStreamStore.getContextStr(), chunkType, chunkIdx));
					}
					else
					{
						if (debugLog)
						{
							WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.substring("",7- -24),FileChunk.regionMatches(48- -3,""), chunkType, chunkIdx));
						}
						
						appendChunk(rawChunksHolder, chunkType, chunkIdx, dvrChunk);
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.substring("",3*27),Base64.substring("",-12- -44), dvrStreamStore.getContextStr() , ex.getMessage()), ex);
			ex.printStackTrace();
		}
		
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(Base64.substring("",55*61)+rawChunksHolder+Base64.substring("",519/124)+rawChunksHolder.getNumberChunks());

		return rawChunksHolder;
	}
	
	/**
	 * Logs the lookup when debugging, then delegates to DvrStreamManagerUtils with the instance,
	 * adapter id and full stream name.
	 */
	private final IDvrStreamManager getDvrStreamManager(IApplicationInstance appInstance, String dvrAdapter, String streamName)
	{
		if (debugLog)
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.substring("",118/31),Base64.substring("",696/134), appInstance.getContextStr()+""+streamName));
		
		return DvrStreamManagerUtils.getStreamManager(appInstance, dvrAdapter, streamName, false);
	}

	/**
	 * Wraps one fetched chunk in a block carrying its index and adds it to the holder that
	 * collectRawChunks returns.
	 */
	private final void appendChunk(DvrRawChunksHolder rawChunks, int chunkType, int chunkIdx, DvrChunk dvrChunk)
	{
		rawChunks.addChunk(new DvrRawChunkBlock(9, chunkIdx, dvrChunk));
	}
}
