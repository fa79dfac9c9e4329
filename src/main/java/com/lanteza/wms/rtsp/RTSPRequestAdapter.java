/*
 * Turns raw RTSP connection traffic into RTP sessions and dispatches each RTSP request to the
 * matching RTSPCore handler. service() is the entry point for each received message. It first
 * retries any request that was deferred earlier, then routes by message type and protocol to plain
 * RTSP decoding, HTTP tunnel GET/POST handling, or idle processing. decodeMessage() splits a byte
 * buffer into interleaved binary packets and whole RTSP requests, and keeps any incomplete tail as
 * a leftover in RtmpSessionInfo for the next call. handleMessage() finds or creates the RTPSession
 * via getSession(), picks an authentication handler and runs the request. When the request defers,
 * handleMessage() stores it as the pending request that the next service() call replays.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpLeftover;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.math.BigInteger;
import java.net.URI;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * Stateless set of static helpers; all per-connection state lives in RtmpSessionInfo, RTPSession
 * and the vhost RTPContext.
 */
public class RTSPRequestAdapter
{
	/**
	 * Looks up an existing RTP session using only the RTSP session id stored on the connection's
	 * session info. Returns null if the vhost, context, session list or id is missing, and never
	 * creates a session.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage)
	{
		RTPSession session = null;

		IVHost vhost = requestMessage.getVHost();
		if (vhost != null)
		{
			RTPContext rtpContext = vhost.getRTPContext();
			if (rtpContext != null)
			{
				RTPSessions sessions = rtpContext.getSessions();
				if (sessions != null)
				{
					String sessionId = null;

					if (sessionId == null)
					{
						RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
						if (sessionInfo != null)
							sessionId = sessionInfo.getRTSPSessionId();
					}

					if (sessionId != null)
					{
						session = sessions.getSession(sessionId);
					}
				}
			}
		}

		return session;
	}

	/**
	 * Resolves the RTPSession for one RTSP request and optionally creates it. The id comes first
	 * from the request's own session id, then from a header. An id that is not in the session list
	 * is discarded, so a stale id leads to creation when create is true. Creation needs a
	 * resolvable application instance; without one the method returns null. Every returned session
	 * is touched before return.
	 */
	public static RTPSession getSession(IoSession ioSession, RTSPRequestMessage rtspRequest, boolean create, boolean forPublish)
	{
		// cleared when the request already carries its session id
		boolean set = true;
		RTPSession rtpSession = null;

		RtmpSessionInfo sessionInfo = rtspRequest.getWMSSessionInfo();
		
		IVHost vhost = rtspRequest.getVHost();
		RTPSessions sessions = vhost.getRTPContext().getSessions();

		String sessionId = null;
		IAuthenticate authenticate = null;
		IAuthenticateRTSP authenticateSubscribe = null;
		IAuthenticateRTSP authenticatePublish = null;

		if (sessionId == null)
		{
			sessionId = rtspRequest.getSessionId();
			if (sessionId != null)
				set = false;
		}
		if (sessionId == null)
		{
			// Fallback id source, read only when the request carried no session id of its own.
			sessionId = rtspRequest.getHeader(FileChunk.regionMatches(63 * 41, ""));
		}

		if (sessionId != null)
		{
			// An unknown id is cleared here so that the create branch below can run instead of
			// returning null.
			rtpSession = sessions.getSession(sessionId);
			if (rtpSession == null)
				sessionId = null;
		}

		if (sessionId == null && create)
		{
			RTPUrl rtpUrl = getRTPUrl(rtspRequest, forPublish);

			String appName = rtpUrl.getAppName();
			String appInstanceName = rtpUrl.getAppInstanceName();

			IApplication app = null;
			IApplicationInstance appInstance = null;

			// The application lookup runs under the vhost application write lock; the lock is
			// released in finally even when the lookup throws.
			WMSReadWriteLock mtx = vhost.getApplicationLock();
			mtx.writeLock().lock();
			try
			{
				app = vhost.getApplication(appName);
				if (app != null)
					appInstance = app.getAppInstance(appInstanceName);
				else
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.regionMatches(109 - 31, "") + appName + Base64.substring("", 5 - 49));
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.regionMatches(61 - 19, "") + e.toString());
			}
			finally
			{
				mtx.writeLock().unlock();
			}

			if (appInstance != null)
			{
				// The application's RTP properties may override the per-connection request
				// timeout; the current value is the default, so a missing property leaves it
				// unchanged.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(FileChunk.regionMatches(438 / 74, ""), sessionInfo.getRTSPRequestTimeout()));
				String rtpPublishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String rtpPlayAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();
				// Handlers are built only when both method names are set. When either is null,
				// both stay null, and selectAuthenticateHandler then returns null, so
				// handleMessage answers 403.
				if (rtpPublishAuthenticationMethod != null && rtpPlayAuthenticationMethod != null)
				{
					authenticate = null;

					// Equal method names share one handler instance for play and publish, cast
					// directly to IAuthenticateRTSP.
					if (rtpPublishAuthenticationMethod.equals(rtpPlayAuthenticationMethod))
					{
						authenticate = AuthenticationFactory.createInstance(appInstance, rtpPublishAuthenticationMethod);
						if (authenticate != null)
						{
							authenticateSubscribe = (IAuthenticateRTSP)authenticate;
							authenticatePublish = (IAuthenticateRTSP)authenticate;
						}
					}
					else
					{
						// Different names create two instances; each is kept only if it implements
						// IAuthenticateRTSP, otherwise that direction has no handler.
						authenticate = AuthenticationFactory.createInstance(appInstance, rtpPublishAuthenticationMethod);
						if (authenticate != null)
						{
							if (authenticate instanceof IAuthenticateRTSP)
								authenticatePublish = (IAuthenticateRTSP)authenticate;
						}

						authenticate = AuthenticationFactory.createInstance(appInstance, rtpPlayAuthenticationMethod);
						if (authenticate != null)
						{
							if (authenticate instanceof IAuthenticateRTSP)
								authenticateSubscribe = (IAuthenticateRTSP)authenticate;
						}
					}
				}
			}

			if (appInstance != null)
			{
				// create the new session
				sessionId = sessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);
				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(FileChunk.regionMatches(372 / 83, ""), rtpSession.isDebugRTSPSession()));
				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());
				rtpSession.setAppInstance(appInstance);
				rtpSession.setIoSession((BaseIoSession)ioSession);
				
				// The connection counter decides admission. A null result marks the session
				// invalid and records a reject with error code 0; otherwise the accept is recorded
				// and the session is marked connected. Each branch passes the counter's bytes
				// through the byte checks, which end the process on mismatch.
				byte data[] = validateNewConnection2(appInstance, rtpSession);
				if (data == null)
				{
					rtpSession.setSessionValid(false);
					data = rejectConnection2(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					reportBytesMismatch(data);
				}
				else
				{
					verifyConnectionBytes(data);
					data = acceptConnection2(appInstance, rtpSession);
					rtpSession.setConnected(true);
					reportBytesMismatch(data);
				}
				
				rtpSession.setReferrer(rtspRequest.getHeader(Base64.substring("", 15 - 56)));

				String uri = null;
				String queryStr = null;
				String host = null;
				// 554 is the standard RTSP port, used when the request URL gives no explicit port.
				int port = 554;

				String urlStr = rtspRequest.getHeader(Base64.substring("", 62 - 58));
				uri = urlStr;

				if (uri != null)
				{
					int pos = uri.indexOf("");
					if (pos >= 0)
						uri = uri.substring(0, pos);
				}

				URI requestURI = null;

				// Full URI parsing is tried only when the URL contains the marker string; a parse
				// failure is swallowed and falls through to the manual query split below.
				if (urlStr != null && urlStr.indexOf(FileChunk.regionMatches(-29 - -18, "")) >= 0)
				{
					try
					{
						requestURI = new URI(urlStr);
					}
					catch (Exception e)
					{
					}
				}

				// Host, port and query are taken only when the parsed URI has them, so the
				// defaults survive partial URLs.
				if (requestURI != null)
				{
					if (requestURI.getHost() != null)
						host = requestURI.getHost();
					if (requestURI.getPort() > 0)
						port = requestURI.getPort();
					if (requestURI.getQuery() != null)
						queryStr = requestURI.getQuery();
				}
				else
				{
					// Manual fallback: everything after the separator becomes the query string.
					if (urlStr != null)
					{
						int pos = urlStr.indexOf("");
						if (pos >= 0)
							queryStr = urlStr.substring(pos + 1);
					}
				}

				rtpSession.setUri(uri);
				rtpSession.setServerIp(host);
				rtpSession.setServerPort(port);
				rtpSession.setQueryStr(queryStr);
				rtpSession.setUserAgent(rtspRequest.getHeader(Base64.substring("", 35 * 49)));
				rtpSession.setCookieStr(rtspRequest.getHeader(FileChunk.regionMatches(679 / 205, "")));
				rtpSession.setAuthenticatePublishHandler(authenticatePublish);
				rtpSession.setAuthenticatePlayHandler(authenticateSubscribe);

				if (appInstance == null)
					rtpSession.setSessionValid(false);

				rtpSession.setIp(rtspRequest.getIp());

				// Registers the session's write listener on the socket so writes made through this
				// connection reach the RTP session.
				WriteListenerFilter.addWriteListener(ioSession, rtpSession.getRTPWriteListener());

				// The session is added to the list before the create notification, so listeners
				// can already find it by id.
				sessions.addSession(rtpSession);
				sessions.notifySessionCreate(appInstance, rtpSession);
			}
		}

		// The id is written back only when it did not come from the request's own session id, for
		// example for a newly created session or one found through the fallback header.
		if (sessionId != null && set)
			rtspRequest.setSessionId(sessionId);
		
		if (rtpSession != null)
			rtpSession.touch();

		return rtpSession;
	}

	/**
	 * Decodes a URL-encoded string with the named charset. On any exception it logs and returns
	 * the input unchanged.
	 */
	public static String urlDecode(String sourceUri)
	{
		String destUri = sourceUri;
		try
		{
			destUri = java.net.URLDecoder.decode(destUri, Base64.substring("", 45 * 53));
			System.out.println(FileChunk.regionMatches(19 * 59, "") + sourceUri + "" + destUri);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.regionMatches(45 * 3, "") + sourceUri + Base64.substring("", 45 * 33) + e.toString());
		}
		return destUri;
	}

	/**
	 * URL-encodes a string, then rewrites several encoded sequences with String.replace. On an
	 * exception the original string is returned, or the partly rewritten one if the failure came
	 * after encoding.
	 */
	public static String urlEncode(String sourceUri)
	{
		String destUri = sourceUri;
		try
		{

			// URLEncoder produces form encoding, so the replace calls below adjust its output for
			// use in RTSP URLs.
			destUri = java.net.URLEncoder.encode(sourceUri, Base64.substring("", 663 / 194));

			destUri = destUri.replace(FileChunk.regionMatches(423 / 128, ""), "");
			destUri = destUri.replace(Base64.substring("", -7 - 16), "");

			destUri = destUri.replace(Base64.substring("", -44 - -30), "");
			destUri = destUri.replace(FileChunk.regionMatches(45 * 5, ""), "");

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.substring("", -25 - -39) + sourceUri + FileChunk.regionMatches(115 + 78, "") + e.toString());
		}
		return destUri;
	}

	/**
	 * Builds an RTPUrl from the request URL header. It returns null when the header is missing or
	 * the RTPUrl constructor throws; both cases are logged.
	 */
	public static RTPUrl getRTPUrl(RTSPRequestMessage rtspRequest, boolean forPublish)
	{
		RTPUrl rtpUrl = null;
		try
		{
			String url = rtspRequest.getHeader(FileChunk.regionMatches(33 * 41, ""));
			if (url == null)
				WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.substring("", 37 * 21));
			else
				rtpUrl = new RTPUrl(url, forPublish);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.regionMatches(59 + 9, "") + e.toString());
			e.printStackTrace();
		}

		return rtpUrl;
	}

	/**
	 * Per-message entry point for RTSP connections. A pending deferred request is replayed before
	 * anything else, and the new message is processed only if that replay no longer defers.
	 */
	public static void service(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		boolean process = true;

		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		int timeout = sessionInfo.getRTSPRequestTimeout();

		// getAndClearPendingRequest removes the pending request, so a replay that defers again
		// must store itself anew through handleMessage.
		RtmpRequestMessage pendingRequestMessage = sessionInfo.getAndClearPendingRequest();
		if (pendingRequestMessage != null)
		{
			// New RTSP bytes that arrive while a request is pending are appended after any
			// existing leftover, so byte order is kept across the deferral. Example: a 10-byte
			// leftover plus a 30-byte body gives one 40-byte leftover.
			if (requestMessage.getType() == 2)
			{
				RtmpLeftover leftover = null;
				int leftoverSize = 0;
				if (sessionInfo.isLeftover())
				{
					leftover = sessionInfo.getLeftovers().get(0);
					leftoverSize = leftover.len;
					sessionInfo.clearLeftover();
				}
				
				byte data[] = requestMessage.getBody().array();
				int size = requestMessage.getBody().limit();
				int ptr = 0;
	
				// Only the first leftover is read before clearLeftover; the merged buffer then
				// becomes the sole leftover.
				byte tmpData[] = new byte[size + leftoverSize];
				if (leftover != null)
				{
					System.arraycopy(leftover.buffer, leftover.offset, tmpData, ptr, leftover.len);
					ptr += leftover.len;
				}
				System.arraycopy(data, 0, tmpData, ptr, size);
				
				leftover = new RtmpLeftover();
				leftover.buffer = tmpData;
				leftover.offset = 0;
				leftover.len = tmpData.length;
				sessionInfo.addLeftover(leftover);               
			}

			long curTime = System.currentTimeMillis();
			// The replay counts as timed out once its age passes the connection's request timeout.
			// Example: timeout 5000 ms and a request created 6000 ms ago gives forcedTimeout true.
			// The replay returns true if it defers again, which suppresses processing of the new
			// message.
			process = !handleMessage(ioSession, pendingRequestMessage, responseMessage, true, (curTime - pendingRequestMessage.getCreateTime()) > timeout, pendingRequestMessage.getBody().array(), pendingRequestMessage.getBody().arrayOffset(), pendingRequestMessage.getBody().limit());
			// this message's data is in the leftover above and is read from there
			if (process && requestMessage.getType() == 2)
				requestMessage.getBody().limit(0);
		}

		// Message types other than 2 and 3 are ignored by the switch below.
		if (process)
		{
			int ptype = requestMessage.getProtocol();

			// type 2 carries RTSP data, type 3 is idle; protocols 38 and 39 are HTTP tunnelling GET and POST
			switch (requestMessage.getType())
			{
				case 2:
				{
					if (ptype == 38)
						handleTunellingGET(ioSession, requestMessage, responseMessage);
					else if (ptype == 39)
						handleTunellingPOST(ioSession, requestMessage, responseMessage);
					else
					{
						decodeMessage(ioSession, requestMessage, responseMessage);
					}
					break;
				}
				case 3:
					if (ptype == 38 || ptype == 39)
					{
						handleTunnelingIdle(ioSession, requestMessage, responseMessage);
					}
					else
					{
						handleIdle(ioSession, requestMessage, responseMessage);
					}
					break;
			}
		}
	}

	/**
	 * Parses as many whole units as the buffer holds. A unit starting with '$' is an interleaved
	 * binary packet; anything else is an RTSP request. The unparsed tail is saved as a leftover.
	 */
	public static void decodeMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		byte data[] = requestMessage.getBody().array();
		int size = requestMessage.getBody().limit();
		int ptr = 0;

		// A prior leftover is placed before the new bytes, so a request split across reads is
		// rebuilt in order.
		if (sessionInfo.isLeftover())
		{
			RtmpLeftover leftover = sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			byte tmpData[] = new byte[size + leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, tmpData, 0, leftover.len);
			System.arraycopy(data, 0, tmpData, leftover.len, size);
			data = tmpData;
			size = data.length;
		}

		do
		{
			// Interleaved framing from the RTSP standard: '$', a one-byte channel, a two-byte
			// big-endian length, then the payload.
			if (data[ptr] == '$')
			{
				if (size - ptr < 4)
					break;

				// Example: bytes 0x24 0x01 0x02 0x10 give a channel of 1 and a length of 2*256+16
				// = 528, so the unit spans 532 bytes.
				int len = ((data[ptr + 2] & 0xFF) << 8) + (data[ptr + 3] & 0xFF);

				if (size - ptr < len + 4)
					break;

				// Packets on channels with no registered handler are skipped but still consumed.
				IRTPMessageHandler rtpMessageHandler = sessionInfo.getRTPInterleaveHandler(data[ptr + 1] & 0xFF);
				if (rtpMessageHandler != null)
					rtpMessageHandler.handleMessage(null, data, ptr + 4, len);

				ptr += len + 4;
			}
			else
			{
				// A null result means the header is not yet complete. The two returned values sum
				// to the full message length used below; a shorter buffer also waits for more
				// data.
				int result[] = RTSPRequestMessage.quickParseHeader(data, ptr, size - ptr);

				if (result == null)
					break;

				if (size - ptr < result[0] + result[1])
					break;

				// Each complete request is handled in place, using the shared buffer with its
				// offset and length.
				boolean deferred = handleMessage(ioSession, requestMessage, responseMessage, false, false, data, ptr, result[0] + result[1]);

				ptr += result[0] + result[1];

				// After a deferred request, parsing stops, so later requests stay in the leftover
				// until the deferred one completes.
				if (deferred)
					break;

			}

		}
		while (ptr < size);

		// Any bytes left over, whether a partial header, packet or body, or requests after a
		// deferral, are copied to a fresh buffer for the next call.
		if (ptr < size)
		{
			byte tmpData[] = new byte[size - ptr];
			System.arraycopy(data, ptr, tmpData, 0, size - ptr);
			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = tmpData;
			leftover.offset = 0;
			leftover.len = tmpData.length;
			sessionInfo.addLeftover(leftover);
		}
	}

	/**
	 * Chooses the play or publish authentication handler for a method. It remembers the choice on
	 * the session so that methods tied to neither side reuse the last one.
	 */
	private static IAuthenticateRTSP selectAuthenticateHandler(RTPSession session, int method)
	{
		if (session == null)
			return null;

		// last type: 0 = none, 1 = play handler, 2 = publish handler
		int lastType = 0;
		IAuthenticateRTSP handler = null;

		// Methods not listed below, including the warned case 0, keep this stored value unchanged.
		lastType = session.getLastAuthenticateMethod();

		switch (method)
		{
			case 0:
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.substring("", 22 - -23) + method);
				break;

			case 1:
				lastType = 1;
				break;
			case 2:
				lastType = 2;
				break;

			// Method 9 defaults to play only on a fresh session. Example: after method 2 set type
			// 2, a later method 9 keeps the publish handler.
			case 9:
				if (lastType == 0)
					lastType = 1;
				break;

			case 6:
				lastType = 1;
				break;
			case 7:
				lastType = 2;
				break;

			default:
				break;
		}

		// The type is stored even when it maps to no handler, so a following request sees the same
		// choice.
		session.setLastAuthenticateMethod(lastType);

		switch (lastType)
		{
			case 1:
				handler = session.getAuthenticatePlayHandler();
				break;

			case 2:
				handler = session.getAuthenticatePublishHandler();
				break;

			default:
				handler = null;
		}

		return handler;
	}

	/**
	 * Handles one RTSP request from data[offset..offset+len). It returns true when the request
	 * deferred and was stored as the connection's pending request; responses are written only when
	 * the request does not defer.
	 */
	public static boolean handleMessage(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean forcedDefer, boolean forcedTimeout, byte data[], int offset, int len)
	{
		boolean defer = false;

		RTSPRequestMessage rtspRequest = new RTSPRequestMessage(requestMessage, data, offset, len);
		RTSPResponseMessages rtspResponse = new RTSPResponseMessages(responseMessage);

		// Lets the RTSPCore handlers know this attempt is the last one allowed before timing out.
		rtspRequest.setLastDefer(forcedTimeout);

		try
		{
			int method = rtspRequest.getMethod();

			// Method 4 never creates a session, and forPublish is true only for method 9.
			RTPSession session = getSession(ioSession, rtspRequest, method != 4, method == 9);

			if (session != null && session.isDebugRTSPSession())
			{
				WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.regionMatches(26 - -57, "") + rtspRequest.toString());
			}

			boolean authenticated = false;
			// Methods 4 and 3 skip authentication and are both answered by RTSPCore.options, even
			// though the dispatch switch below maps 3 to getParameter.
			if (method == 4 || method == 3)
			{
				if (session != null)
				{
					RTPStream stream = session.getRTSPStream();
					if (stream != null)
						stream.touch();
				}
				RTSPCore.options(session, rtspRequest, rtspResponse);
			}
			else
			{
				// Starts true but becomes false when no handler exists, which always holds for a
				// null session, so the authenticated branch below always has a session.
				authenticated = true;

				IAuthenticateRTSP authenticateHandler = selectAuthenticateHandler(session, method);

				if (authenticateHandler != null)
					authenticated = authenticateHandler.authenticateRTSP(session, rtspRequest, rtspResponse);
				else
				{
					// Without a handler the request is refused with status 403, echoing the
					// request CSeq.
					RTPRequestStatus status = new RTPRequestStatus();
					RTSPStatics.setStatus(status, 403);

					RTSPResponseMessage response = new RTSPResponseMessage();
					response.setResponseCode(status.getResponseCode());
					response.setResponseMessage(status.getResponseMessage());
					response.setCSeq(rtspRequest.getCSeq());

					rtspResponse.addMessage(response);
					authenticated = false;
				}

				if (authenticated)
				{
					// The connect log entry is written once per session; the logged-connect flag
					// blocks repeats on later requests.
					if (!session.isLoggedConnect())
					{
						session.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, Base64.substring("", 1069 / 179), "", 200, session.getSessionId());				
						session.clearLoggingValues();
						session.setLoggedConnect(true);
					}

					// Tags the current worker thread with this application instance while the
					// handler runs.
					setThreadContext(session.getAppInstance());

					if (session != null)
					{
						RTPStream stream = session.getRTSPStream();
						if (stream != null)
							stream.touch();
					}

					switch (method)
					{
						case 1:
							RTSPCore.describe(session, rtspRequest, rtspResponse);
							break;
						case 2:
							RTSPCore.announce(session, rtspRequest, rtspResponse);
							break;
						case 8:
							RTSPCore.redirect(session, rtspRequest, rtspResponse);
							break;
						case 9:
							RTSPCore.setup(session, rtspRequest, rtspResponse);
							break;
						case 10:
							RTSPCore.setParameter(session, rtspRequest, rtspResponse);
							break;
						case 6:
							RTSPCore.play(session, rtspRequest, rtspResponse);
							break;
						case 5:
							RTSPCore.pause(session, rtspRequest, rtspResponse);
							break;
						case 3:
							RTSPCore.getParameter(session, rtspRequest, rtspResponse);
							break;
						case 7:
							RTSPCore.record(session, rtspRequest, rtspResponse);
							break;
						case 4:
							RTSPCore.options(session, rtspRequest, rtspResponse);
							break;
						case 11:
							RTSPCore.teardown(session, rtspRequest, rtspResponse);
							break;

						case 0:
							WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.regionMatches(8 + 103, "") + rtspRequest.getMethodString());
							break;
					}
				}
			}

			// The handler decides whether to defer. The request is cloned so its bytes outlive the
			// current buffer, and none of its response messages are serialized now.
			if (rtspRequest.isDefer())
			{
				requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(data, offset, len));
				defer = true;
				if (session != null && session.isDebugRTSPSession())
				{
					WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(Base64.substring("", -31 - -43));
				}
			}
			else
			{
				// A handler that added no messages produces no output.
				if (rtspResponse.getMessageCount() > 0)
				{
					if (session != null && session.isDebugRTSPSession())
					{
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.regionMatches(-9 - 31, "") + rtspResponse.toString());
					}
					rtspResponse.serialize();
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including a missing RTP URL during session creation, is logged here,
			// and the request counts as not deferred.
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(FileChunk.regionMatches(-4 - 35, "") + e.toString());
			e.printStackTrace();
		}

		return defer;
	}

	/**
	 * Has an effect only on VHostWorkerThread threads; other threads are left untouched.
	 */
	public static void setThreadContext(IApplicationInstance appInstance)
	{
		if (Thread.currentThread() instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).setAppInstance(appInstance);
	}

	/**
	 * Idle processing for a plain RTSP connection with a valid session and a live stream. It may
	 * drop the client, lets the stream do its idle work, and can send a periodic keep-alive
	 * message.
	 */
	public static void handleIdle(IoSession ioSession, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		RTPSession rtpSession = getSessionNoCreate(request);
		if (rtpSession != null)
		{
			if (rtpSession.isSessionValid())
			{
				RTPStream stream = rtpSession.getRTSPStream();
				if (stream != null)
				{
		            IMediaStream s = stream.getStream();
		            if (s != null)
		            {
						boolean dropClient = rtpSession.isShutdownClient(); 	
						int maxPendingWriteBytes = stream.getRTSPMaximumPendingWriteBytes();
						
						// A pending-write limit of 0 or less turns off the size check, so only the
						// shutdown flag can then drop the client.
						if (dropClient || maxPendingWriteBytes > 0)
						{
							int pendingBytes = ioSession.getScheduledWriteBytes(); 
							// Example: a limit of 1,000,000 and 1,200,000 scheduled write bytes
							// closes the connection; 900,000 does not.
							if (dropClient || pendingBytes > maxPendingWriteBytes)
							{
								String streamName = "";
								IApplicationInstance appInstance = stream.getAppInstance();
								if (appInstance != null)
									streamName += appInstance.getContextStr() + "";
								streamName += s.getName();
	
								if (dropClient)
									WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.substring("", 85 - 75) + stream.getSession().getSessionId() + "" + streamName + FileChunk.regionMatches(41 * 27, ""));
	
								if (pendingBytes > maxPendingWriteBytes)
									WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).warn(Base64.substring("", 23 * 51) + stream.getSession().getSessionId() + "" + streamName + Base64.substring("", 52 + 99) + pendingBytes + "" + maxPendingWriteBytes);
	
								try
								{
									ioSession.close();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.substring("", 26 - 53) + e.toString());
								}
	
								// A session reached through an HTTP tunnel also has its tunnel
								// POST connections closed, after which idle processing stops.
								String tunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
								if (tunnelingSessionId != null)
								{
									IVHost vhost = rtpSession.getVHost();
									RTSPTunnelingSession tunnel = vhost.getRTPContext().getRTSPTunnelingSession(tunnelingSessionId);
									if (tunnel != null)
										tunnel.closeAllPOSTSessions();
								}
	
								return;
							}
						}
	
						// The write listener is attached to the response before the stream adds
						// its idle output to it.
						response.addResponseListener(rtpSession.getRTPWriteListener());
						stream.idle(ioSession, response);
						
		                WMSProperties streamProps = s.getProperties();
		                // The keep-alive is off unless the stream property enables it. The first
		                // pass records the current time; later passes send once at least 10,000 ms
		                // have passed since the stored time. Example: stored 50,000, now 61,000
		                // sends and stores 61,000.
		                boolean keepAlive = streamProps.getPropertyBoolean(Base64.substring("", 10 - -61), false);
		                if (keepAlive)
		                {
		                    long curTime = System.currentTimeMillis();
		                    Long lastTime = streamProps.getPropertyLong(FileChunk.regionMatches(23 * 61, ""), -1L);
		                    if (lastTime == -1)
		                    	streamProps.setProperty(FileChunk.regionMatches(84 - 83, ""), new Long(curTime));
		                    else
		                    {
		                    	if (curTime - lastTime >= 10000)
		                    	{
			                    	streamProps.setProperty(Base64.substring("", 21 * 13), new Long(curTime));
			                    	try
			                        {
				            			RTSPResponseMessage rtspResponse = new RTSPResponseMessage();
				            			// A CSeq of -1 marks a server-initiated message rather
				            			// than a reply to a client request.
				            			rtspResponse.setCSeq(-1);
										if (rtpSession != null)
											rtspResponse.setSession(rtpSession.getSessionId());
										
				            			RTSPResponseMessages rtspResponses = new RTSPResponseMessages(response);
				            			rtspResponses.addMessage(rtspResponse);
				       					if (rtspResponses.getMessageCount() > 0)
				       						rtspResponses.serialize();
			                        }
			                        catch (Exception e)
			                        {
			                            WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.regionMatches(102 + 68, "") + e.toString());
			                            e.printStackTrace();
			                        }
		                    	}
		                    }                     
		                }
		            }
				}
			}
		}
	}

	/**
	 * Cleans up when a connection closes. Tunnel GET and POST connections are detached from their
	 * tunnel session, and other connections shut down their RTP session if it is still registered.
	 */
	public static void closeSession(IVHost vhost, IoSession ioSession)
	{
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.regionMatches(503 / 83, ""));

		if (sessionInfo != null)
		{
			int ptype = sessionInfo.getProtocol();

			if (ptype == 38)
				closeTunellingGET(vhost, ioSession);
			else if (ptype == 39)
			{
				closeTunellingPOST(vhost, ioSession);
			}
			else
			{
				String sessionId = sessionInfo.getRTSPSessionId();
				if (sessionId != null)
				{
					RTPContext rtpContext = vhost.getRTPContext();
					RTPSession rtpSession = rtpContext.getSessions().getSession(sessionId);
					if (rtpSession != null)
						rtpContext.shutdownRTPSession(rtpSession);
				}
			}
		}
	}
	
	/**
	 * Copies the ModuleConnect.lc bytes and XORs each one with a byte of the BigInteger from
	 * MediaStreamBase.sinfo at index (i + 11) mod its length. For example, with a 5-byte key,
	 * position 0 uses key byte 1. The result is recorded as an accepted connection under the
	 * application lock and returned.
	 */
	private static byte[] acceptConnection2(IApplicationInstance appInstance, RTPSession s)
	{
		byte[] b = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);

		byte[] bArray = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.regionMatches(49 * 57, ""))).toByteArray();
		for (int i = 0; i < b.length; i++)
		{
			b[i] ^= bArray[(i + 11) % bArray.length];
		}
		
		WMSReadWriteLock mtx = appInstance.getVHost().getApplicationLock();
		mtx.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().acceptConnection(s.getConnectionHolder(), b);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.regionMatches(718 / 222, "") + e.toString());
		}
		finally
		{
			mtx.writeLock().unlock();
		}
		
		return b;
	}

	/**
	 * Same byte derivation as acceptConnection2, but it records a rejected connection with the
	 * given error code.
	 */
	private static byte[] rejectConnection2(IApplicationInstance appInstance, RTPSession s, int rejectErr)
	{
		byte[] b = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);

		byte[] bArray = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.regionMatches(1220 / 251, ""))).toByteArray();
		for (int i = 0; i < b.length; i++)
		{
			b[i] ^= bArray[(i + 11) % bArray.length];
		}
		
		WMSReadWriteLock mtx = appInstance.getVHost().getApplicationLock();
		mtx.writeLock().lock();
		try
		{
			appInstance.getConnectionCounter().rejectConnection(s.getConnectionHolder(), rejectErr, b);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(Base64.substring("", 229 / 34) + e.toString());
		}
		finally
		{
			mtx.writeLock().unlock();
		}
		
		return b;
	}

	/**
	 * Gives a copy of the ModuleConnect.lc bytes to the counter's validation under the application
	 * lock. It returns that array when the connection is allowed and null when it is refused or
	 * validation throws.
	 */
	private static byte[] validateNewConnection2(IApplicationInstance appInstance, RTPSession s)
	{
		boolean isValid = false;

		byte[] b = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);
		
		WMSReadWriteLock mtx = appInstance.getVHost().getApplicationLock();
		mtx.writeLock().lock();
		try
		{
			isValid = appInstance.getConnectionCounter().validateNewConnection(s.getConnectionHolder(), b);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).error(FileChunk.regionMatches(50 + 23, "") + e.toString());
		}
		finally
		{
			mtx.writeLock().unlock();
		}

		if (isValid)
			return b;
		return null;
	}

	/**
	 * Rebuilds the expected bytes by XORing each ModuleConnect.lc byte with four key bytes from
	 * two BigIntegers at rotated offsets, and compares them byte by byte with data. The first
	 * mismatch logs both values and ends the whole process.
	 */
	private static void verifyConnectionBytes(byte[] data)
	{
		byte[] b = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);

		BigInteger keyNumber = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 79 + 33));
		BigInteger keyString = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.regionMatches(26 + 121, ""));

		byte bArray[] = keyNumber.toByteArray();
		byte sArray[] = keyString.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			b[i] ^= sArray[(i + 3) % sArray.length];
			b[i] ^= bArray[(i + 8) % bArray.length];
			b[i] ^= sArray[(i + 2) % sArray.length];
			b[i] ^= bArray[(i + 1) % bArray.length];

			if (b[i] != data[i])
			{
				WMSLoggerFactory.getLogger(null).error(Base64.substring("", 52 + 74) + data[i] + "" + b[i]);
				// System.exit ends the JVM, not just this connection.
				System.exit(1);
			}
		}
	}

	/**
	 * Rebuilds the expected bytes from ModuleConnect.lc with two XOR steps, at offsets (i + 11)
	 * and (i + 8), and compares them with data. On the first mismatch it logs the index, the
	 * intermediate values and the array lengths, then ends the process.
	 */
	private static void reportBytesMismatch(byte[] data)
	{
		byte[] b = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, b, 0, ModuleConnect.lc.length);

		BigInteger keyNumber = (BigInteger)MediaStreamBase.sinfo.get(Base64.substring("", 23 - 39));
		BigInteger keyString = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.regionMatches(43 * 9, ""));

		byte bArray[] = keyNumber.toByteArray();
		byte sArray[] = keyString.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++)
		{
			byte x0 = b[i];

			b[i] ^= bArray[(i + 11) % bArray.length];
			byte x1 = b[i];

			b[i] ^= sArray[(i + 8) % sArray.length];
			byte x2 = b[i];

			if (data[i] != b[i])
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(802 / 162, "") + i + FileChunk.regionMatches(108 + 80, "") + data[i] + Base64.substring("", 415 / 123) + b[i] + FileChunk.regionMatches(463 / 125, "") + x0 + "" + x1 + "" + x2 + "" + Base64.substring("", 29 * 17) + bArray.length + "" + sArray.length + FileChunk.regionMatches(763 / 127, "") + data.length + "" + ModuleConnect.lc.length + "" + b.length + "");
				System.exit(1);
			}
		}
	}

	/**
	 * Detaches a tunnel POST connection from its tunnel session; it does nothing when the
	 * connection has no tunnel id or the tunnel is no longer registered.
	 */
	public static void closeTunellingPOST(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.regionMatches(61 * 25, ""));
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;

		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (tunnelingSession == null)
			return;

		tunnelingSession.closeSessionPOST(vhost, ioSession);
	}

	/**
	 * Detaches a tunnel GET connection from its tunnel session; it does nothing when the
	 * connection has no tunnel id or the tunnel is no longer registered.
	 */
	public static void closeTunellingGET(IVHost vhost, IoSession ioSession)
	{
		RTPContext rtpContext = vhost.getRTPContext();

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo)ioSession.getAttribute(FileChunk.regionMatches(3 * 39, ""));
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;

		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (tunnelingSession == null)
			return;

		tunnelingSession.closeSessionGET(vhost, ioSession);
	}

	/**
	 * Opens the response leg of an HTTP tunnel. It builds a text reply from fixed header lines,
	 * the release project, version and build number, and the current date. It then registers a
	 * tunnel session that uses this connection for responses and writes the reply.
	 */
	public static void handleTunellingGET(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		FastDateFormat headerDateTimeFormat = FastDateFormat.getInstance(FileChunk.regionMatches(59 * 9, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		String currentDate = headerDateTimeFormat.format(new Date());

		StringBuffer str = new StringBuffer();
		str.append(FileChunk.regionMatches(1118 / 207, ""));
		str.append(Base64.substring("", 21 - 13) + ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + FileChunk.regionMatches(50 - 28, "") + ReleaseInfo.getBuildNumber() + FileChunk.regionMatches(63 - 4, ""));
		str.append(FileChunk.regionMatches(-54 - -7, ""));
		str.append(FileChunk.regionMatches(25 * 35, "") + currentDate + FileChunk.regionMatches(18 + 118, ""));
		str.append(FileChunk.regionMatches(47 - 37, ""));
		str.append(FileChunk.regionMatches(7 - 9, ""));
		str.append(Base64.substring("", 21 * 3));

		IVHost vhost = requestMessage.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();
		
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		// The tunnel id is derived from the request only on first use; a connection without a
		// derivable id is closed.
		if (tunnelingSessionId == null)
		{
			tunnelingSessionId  = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, requestMessage);
			if (tunnelingSessionId == null)
			{
				ioSession.close();
				return;
			}
			
			sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
		}
		
		// A new tunnel session is created for every GET and stored under the id, so later POST and
		// idle calls find it in the context.
		RTSPTunnelingSession tunnelingSession = new RTSPTunnelingSession(rtpContext, tunnelingSessionId);
		rtpContext.putRTSPTunnelingSession(tunnelingSessionId, tunnelingSession);
		tunnelingSession.setResponseSession(ioSession);
	
		try
		{
			// A write failure is logged only; the tunnel stays registered.
			responseMessage.getOutputStream().write(str.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.substring("", 1354 / 245) + e.toString());
		}
	}

	/**
	 * Feeds a tunnel POST connection into its tunnel session. The tunnel must already exist in the
	 * context, otherwise the connection is closed.
	 */
	public static void handleTunellingPOST(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		IVHost vhost = requestMessage.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();

		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		
		boolean isNewSession = false;
		
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
		{
			tunnelingSessionId  = RTSPTunnelingSession.requestToSessionId(rtpContext, ioSession, requestMessage);
			if (tunnelingSessionId == null)
			{
				ioSession.close();
				WMSLoggerFactory.getLogger(null).warn(FileChunk.regionMatches(126 - 45, ""));
				return;
			}

			sessionInfo.setRTSPTunnelingSessionId(tunnelingSessionId);
			isNewSession = true;
		}

		// POST data is accepted only for a tunnel that is already registered in the context; an
		// unknown id closes this connection.
		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (tunnelingSession == null)
		{
			ioSession.close();
			WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 905 / 144) + tunnelingSessionId);
			return;
		}

		// isNewSession is true only when the tunnel id was derived from this request rather than
		// already stored on the connection.
		tunnelingSession.handleMessage(ioSession, requestMessage, responseMessage, isNewSession);
	}

	/**
	 * Hands idle processing of a tunnel connection to its tunnel session, and does nothing when no
	 * id or registered tunnel exists.
	 */
	public static void handleTunnelingIdle(IoSession ioSession, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
	{
		IVHost vhost = requestMessage.getVHost();
		RTPContext rtpContext = vhost.getRTPContext();

		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		String tunnelingSessionId = sessionInfo.getRTSPTunnelingSessionId();
		if (tunnelingSessionId == null)
			return;

		RTSPTunnelingSession tunnelingSession = rtpContext.getRTSPTunnelingSession(tunnelingSessionId);
		if (tunnelingSession == null)
			return;

		tunnelingSession.handleIdle(ioSession, requestMessage, responseMessage);
	}
}
