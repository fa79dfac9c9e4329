/*
 * Routes data arriving on a streaming connection into SIP request handling. service first retries
 * any deferred request, then either decodes newly arrived bytes or runs idle-time work.
 * decodeMessage splits a buffer into '$'-framed interleaved packets, which go to per-channel
 * handlers, and text messages, which go to handleMessage; any incomplete tail is kept as a
 * leftover on the connection's session info for the next call. handleMessage finds or creates an
 * RTPSession through getSession, authenticates the request, dispatches by method number to
 * SIPCore, and then either stores the request as pending or serializes the queued responses.
 * Creating a session also runs a connection-count check against the application instance, under
 * the vhost application write lock.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticateRTSP;
import com.lanteza.wms.authentication.IAuthenticateSIP;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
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
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

public class SIPRequestAdapter {

	/**
	 * Looks up an existing RTP session by the id stored on the connection's session info. It
	 * returns null when the vhost, its RTP context, the sessions registry or the id is missing,
	 * and it never creates a session.
	 */
	public static RTPSession getSessionNoCreate(RtmpRequestMessage requestMessage) {
		RTPSession rtpSession = null;

		IVHost vhost = requestMessage.getVHost();
		if (vhost == null)
			return null;
		RTPContext rtspContext = vhost.getRTPContext();
		if (rtspContext == null)
			return null;
		RTPSessions rtpSessions = rtspContext.getSessions();
		if (rtpSessions == null)
			return null;

		String sessionId = null;
		if (sessionId == null) {
			RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
			if (sessionInfo != null)
				sessionId = sessionInfo.getRTSPSessionId();
		}

		if (sessionId == null)
			return null;

		rtpSession = rtpSessions.getSession(sessionId);
		return rtpSession;
	}

	/**
	 * Resolves the RTP session for a SIP request, first from the request's own session id and then
	 * from a header; an id that names no registered session is dropped. A new session is built
	 * only when none was found and createSession is true, and only if the application instance
	 * named by the request URL exists. Otherwise the result is null. The vhost and its RTP context
	 * are dereferenced directly, so both must be non-null.
	 */
	public static RTPSession getSession(IoSession session, SIPRequestMessage requestMessage, boolean createSession) {
		RTPSession rtpSession = null;

		RtmpSessionInfo sessionInfo = requestMessage.getWMSSessionInfo();
		IVHost vhost = requestMessage.getVHost();

		RTPSessions rtpSessions = vhost.getRTPContext().getSessions();

		String sessionId = null;
		// Marks that the id came from the request itself, so it is not written back onto the
		// request at the end.
		boolean externalSessionId = false;
		if (sessionId == null) {
			sessionId = requestMessage.getSessionId();
			if (sessionId != null)
				externalSessionId = true;
		}

		if (sessionId == null)
			sessionId = requestMessage.getHeader(FileChunk.regionMatches(18 - 55, ""));

		// An id that matches no registered session is cleared, so the creation branch below can
		// run.
		if (sessionId != null) {
			rtpSession = rtpSessions.getSession(sessionId);
			if (rtpSession == null)
				sessionId = null;
		}

		if (sessionId == null && createSession) {
			SIPUrl sipUrl = getSIPUrl(requestMessage, false);
			String mediaSetName = sipUrl.getAppName();
			String mediaName = sipUrl.getAppInstanceName();

			IAuthenticateSIP publishAuthHandler = null;
			IAuthenticateSIP playAuthHandler = null;

			IApplicationInstance appInstance = null;
			// The application lookup runs under the vhost's application write lock. The finally
			// block releases the lock even if getApplication throws; an exception is only logged
			// and leaves appInstance null.
			WMSReadWriteLock vhostLock = vhost.getApplicationLock();
			vhostLock.writeLock().lock();
			try {
				IApplication application = vhost.getApplication(mediaSetName);
				if (application != null)
					appInstance = application.getAppInstance(mediaName);
				else
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.substring("", 49 * 15) + mediaSetName + Base64.substring("", 560 / 81));
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.substring("", -10 - 56) + e.toString());
			} finally {
				vhostLock.writeLock().unlock();
			}

			if (appInstance != null) {
				// Overrides the connection's request timeout from the app instance's RTP
				// properties, keeping the current timeout as the default.
				sessionInfo.setRTSPRequestTimeout(appInstance.getRTPProperties().getPropertyInt(FileChunk.regionMatches(24 - 41, ""), sessionInfo.getRTSPRequestTimeout()));
				String publishAuthenticationMethod = appInstance.getRTPPublishAuthenticationMethod();
				String playAuthenticationMethod = appInstance.getRTPPlayAuthenticationMethod();
				// Handlers are built only when both a publish and a play method are configured.
				// When the two are equal, one instance is created and shared by both roles.
				// Otherwise each is created separately and kept only if it implements
				// IAuthenticateSIP.
				if (publishAuthenticationMethod != null && playAuthenticationMethod != null) {
					Object authObj = null;
					if (publishAuthenticationMethod.equals(playAuthenticationMethod)) {
						authObj = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
						if (authObj != null) {
							playAuthHandler = (IAuthenticateSIP) authObj;
							publishAuthHandler = (IAuthenticateSIP) authObj;
						}
					} else {
						authObj = AuthenticationFactory.createInstance(appInstance, publishAuthenticationMethod);
						if (authObj != null && authObj instanceof IAuthenticateSIP)
							publishAuthHandler = (IAuthenticateSIP) authObj;

						authObj = AuthenticationFactory.createInstance(appInstance, playAuthenticationMethod);
						if (authObj != null && authObj instanceof IAuthenticateSIP)
							playAuthHandler = (IAuthenticateSIP) authObj;
					}
				}
			}

			if (appInstance != null) {
				// create
				sessionId = rtpSessions.getNextSessionId();
				rtpSession = new RTPSession(sessionId);

				rtpSession.setDebugRTSPSession(appInstance.getRTPProperties().getPropertyBoolean(Base64.substring("", 615 / 123), rtpSession.isDebugRTSPSession()));

				rtpSession.setRTSPTunnelingSessionId(sessionInfo.getRTSPTunnelingSessionId());

				rtpSession.setAppInstance(appInstance);

				// handle connection quota.
				byte[] lc = validateConnectionKey(appInstance, rtpSession);

				// validateConnectionKey returns null when the connection counter refuses the
				// connection. In that case the session is marked invalid and not connected, and a
				// rejection with code 0 is recorded. Otherwise acceptance is recorded and the
				// session is marked connected. Either way the session is still registered below.
				// Each verify call terminates the JVM on a key mismatch.
				if (lc == null) {
					// reject
					rtpSession.setSessionValid(false);
					byte[] lc1 = buildRejectKey(appInstance, rtpSession, 0);
					rtpSession.setConnected(false);
					verifyRejectKey(lc1);
				} else {
					// accept/validate
					verifyAcceptKey(lc);
					byte[] lc1 = buildAcceptKey(appInstance, rtpSession);
					rtpSession.setConnected(true);
					verifyRejectKey(lc1);
				}

				rtpSession.setReferrer(requestMessage.getHeader(Base64.substring("", 111 + 114)));

				// The port stays 554 unless the request URI parses and carries an explicit
				// positive port.
				String serverIp = null;
				int serverPort = 554;
				String queryStr = null;
				String uri = requestMessage.getHeader(FileChunk.regionMatches(19 * 15, ""));
				String strInternalURI = uri;
				if (strInternalURI != null) {
					int qpos = strInternalURI.indexOf("");
					if (qpos >= 0)
						strInternalURI = strInternalURI.substring(0, qpos);
				}
				URI internalURI = null;
				// java.net.URI parsing is tried only when the URI contains the marker substring. A
				// parse failure is swallowed and leaves internalURI null, which sends control to
				// the manual query extraction below.
				if (uri != null && uri.indexOf(FileChunk.regionMatches(23 + 70, "")) >= 0) {
					try {
						internalURI = new URI(uri);
					} catch (Exception e) {
					}
				}
				if (internalURI != null) {
					if (internalURI.getHost() != null)
						serverIp = internalURI.getHost();
					if (internalURI.getPort() > 0)
						serverPort = internalURI.getPort();
					if (internalURI.getQuery() != null)
						queryStr = internalURI.getQuery();
				} else if (uri != null) {
					int qpos = uri.indexOf("");
					if (qpos >= 0)
						queryStr = uri.substring(qpos + 1);
				}
				rtpSession.setUri(strInternalURI);
				rtpSession.setServerIp(serverIp);
				rtpSession.setServerPort(serverPort);
				rtpSession.setQueryStr(queryStr);
				rtpSession.setUserAgent(requestMessage.getHeader(Base64.substring("", 14 + 3)));
				rtpSession.setCookieStr(requestMessage.getHeader(FileChunk.regionMatches(29 * 63, "")));

				// set the auth handlers
				rtpSession.setAuthenticatePublishHandler((IAuthenticateRTSP) publishAuthHandler);
				// Both handlers are stored cast to IAuthenticateRTSP; a null handler passes the
				// cast unchanged.
				rtpSession.setAuthenticatePlayHandler((IAuthenticateRTSP) playAuthHandler);

				if (appInstance == null)
					rtpSession.setSessionValid(false);

				rtpSession.setIp(requestMessage.getIp());
				// The write listener is attached to the I/O session before the session is added to
				// the registry and create listeners are notified.
				WriteListenerFilter.addWriteListener(session, rtpSession.getRTPWriteListener());

				rtpSessions.addSession(rtpSession);
				rtpSessions.notifySessionCreate(appInstance, rtpSession);
			}

		}

		// A generated id, or one taken from the header, is written back onto the request so later
		// processing of this request sees it.
		if (sessionId != null && !externalSessionId)
			requestMessage.setSessionId(sessionId);

		// touch runs on every successful lookup or creation.
		if (rtpSession != null)
			rtpSession.touch();

		return rtpSession;
	}

	/**
	 * Decodes with URLDecoder using a charset name from the string table. On any failure it logs
	 * the error and returns the input unchanged.
	 */
	public static String urlDecode(String str) {
		String retStr = str;
		try {
			retStr = URLDecoder.decode(retStr, FileChunk.regionMatches(220 / 57, ""));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.substring("", 168 / 31) + str + FileChunk.regionMatches(-39 - 27, "") + e.toString());
		}
		return retStr;
	}

	/**
	 * Encodes with URLEncoder, then applies two pairs of literal string replacements to the
	 * result. If encoding throws, the original string is returned.
	 */
	public static String urlEncode(String str) {
		String retStr = str;
		try {
			retStr = URLEncoder.encode(str, FileChunk.regionMatches(115 + 60, ""));
			retStr = retStr.replace(Base64.substring("", 549 / 130), "").replace(Base64.substring("", 46 - -24), "");
			retStr = retStr.replace(Base64.substring("", 9 + 89), "").replace(FileChunk.regionMatches(17 + 98, ""), "");
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.substring("", 35 * 63) + str + Base64.substring("", 47 * 19) + e.toString());
		}
		return retStr;
	}

	/**
	 * Builds a SIPUrl from one request header and passes validate through. It returns null with a
	 * warning when the header is absent, and null with a printed stack trace when the constructor
	 * throws.
	 */
	public static SIPUrl getSIPUrl(SIPRequestMessage message, boolean validate) {
		SIPUrl sipUrl = null;
		try {

			String sipUrlStr = message.getHeader(FileChunk.regionMatches(7 + 15, ""));
			if (sipUrlStr == null) {
				WMSLoggerFactory.getLogger(SIPResponseMessage.class).warn(Base64.substring("", 681 / 161));
			} else {
				sipUrl = new SIPUrl(sipUrlStr, validate);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPCore.class).warn(FileChunk.regionMatches(50 - 14, "") + e.toString());
			e.printStackTrace();
		}
		return sipUrl;
	}

	/**
	 * Handles one incoming event. A pending request is retried first; lastDefer is true once it
	 * has waited longer than the request timeout in milliseconds. New data (type 2) is not decoded
	 * now but appended after any leftover, so it is processed after the pending request. For
	 * example, 10 leftover bytes plus a 50-byte body give a 60-byte leftover. When the retry
	 * defers again, handleMessage returns true and normal handling is skipped.
	 */
	public static void service(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		int requestTimout = sessionInfo.getRTSPRequestTimeout();

		boolean callHandleIdle = true;
		RtmpRequestMessage pendingRequest = sessionInfo.getAndClearPendingRequest();
		if (pendingRequest != null) {
			if (requestMessage.getType() == 2) {
				RtmpLeftover leftover = null;
				int leftoverSize = 0;
				if (sessionInfo.isLeftover()) {
					// Only the first entry of the leftover list is read before clearLeftover is
					// called.
					leftover = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
					leftoverSize = leftover.len;
					sessionInfo.clearLeftover();
				}

				byte msgData[] = requestMessage.getBody().array();
				int msgLength = requestMessage.getBody().limit();
				byte[] data = new byte[leftoverSize + msgLength];
				int pos = 0;
				if (leftover != null) {
					System.arraycopy(leftover.buffer, leftover.offset, data, pos, leftover.len);
					pos = leftover.len;
				}
				System.arraycopy(msgData, 0, data, pos, msgLength);

				leftover = new RtmpLeftover();
				leftover.buffer = data;
				leftover.offset = 0;
				leftover.len = data.length;
				sessionInfo.addLeftover(leftover);
			}
			callHandleIdle = !handleMessage(session, pendingRequest, responseMessage, true, (System.currentTimeMillis() - pendingRequest.getCreateTime()) > requestTimout, pendingRequest.getBody().array(), pendingRequest.getBody().arrayOffset(),
					pendingRequest.getBody().limit());
		}

		// Type 2 events go to decodeMessage and type 3 events to handleIdle; any other type does
		// nothing.
		if (callHandleIdle) {
			requestMessage.getProtocol();
			switch (requestMessage.getType()) {
			case 2:
				decodeMessage(session, requestMessage, responseMessage);
				break;
			case 3:
				handleIdle(session, requestMessage, responseMessage);
				break;
			}
		}
	}

	/**
	 * Prepends any leftover to the body, then walks the combined buffer. A frame starting with '$'
	 * is interleaved: byte 1 is the channel, bytes 2 and 3 a big-endian length, and the payload
	 * follows. For example, 24 01 00 10 means channel 1 with 16 payload bytes, 20 bytes in all.
	 * Other data is parsed as a text message sized by quickParseHeader. Parsing stops at an
	 * incomplete frame, an unparseable header or a deferral, and the unconsumed tail becomes the
	 * new leftover.
	 */
	public static void decodeMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {
		RtmpSessionInfo sessionInfo = requestMessage.getSessionInfo();
		byte msgData[] = requestMessage.getBody().array();
		int msgLength = requestMessage.getBody().limit();
		byte[] data = null;

		if (sessionInfo.isLeftover()) {
			RtmpLeftover leftover = (RtmpLeftover) sessionInfo.getLeftovers().get(0);
			sessionInfo.clearLeftover();

			data = new byte[msgLength + leftover.len];
			System.arraycopy(leftover.buffer, leftover.offset, data, 0, leftover.len);
			System.arraycopy(msgData, 0, data, leftover.len, msgLength);
			msgLength = data.length;
		} else {
			data = msgData;
		}

		int pos = 0;
		do {
			if (data[pos] == (byte) '$') {
				// Fewer than 4 bytes means the frame header itself is incomplete, so the rest
				// waits for more data.
				if (((msgLength - pos) < 4)) {
					break;
				}

				// The 0xFF masks undo sign extension of Java bytes, so the length ranges from 0 to
				// 65535.
				int len = ((0xFF & data[pos + 2]) << 8) + (0xFF & data[pos + 3]);

				if (((msgLength - pos) < (4 + len))) {
					break;
				}

				// Packets on channels with no registered handler are dropped but still consumed.
				IRTPMessageHandler interleaveHandler = sessionInfo.getRTPInterleaveHandler(0xFF & data[pos + 1]);
				if (interleaveHandler != null) {
					interleaveHandler.handleMessage(null, data, pos + 4, len);
				}

				pos += 4 + len;
			} else {
				// Returns two lengths whose sum is the full message size, or null, which stops
				// parsing and keeps the rest as leftover.
				int[] len = SIPRequestMessage.quickParseHeader(data, pos, msgLength - pos);
				if (len == null) {
					break;
				}

				if (((msgLength - pos) < (len[0] + len[1]))) {
					break;
				}

				boolean defer = handleMessage(session, requestMessage, responseMessage, false, false, data, pos, len[0] + len[1]);
				pos += len[0] + len[1];
				// After a deferral, the remaining bytes are kept as leftover rather than handled,
				// so they stay queued behind the pending request.
				if (defer) {
					break;
				}
			}
		} while (pos < msgLength);

		// The tail is copied into a fresh array, so the leftover does not point into the message
		// buffer.
		if (pos < msgLength) {
			byte[] remaining = new byte[msgLength - pos];
			System.arraycopy(data, pos, remaining, 0, msgLength - pos);

			RtmpLeftover leftover = new RtmpLeftover();
			leftover.buffer = remaining;
			leftover.offset = 0;
			leftover.len = remaining.length;
			sessionInfo.addLeftover(leftover);
		}
	}

	/**
	 * Wraps bytes offset to offset+len as a SIPRequestMessage, resolves the session (method 4
	 * never creates one), authenticates and dispatches it. Without a session or auth handler, a
	 * 403 response is queued. Returns true when the request asks to be deferred: it is then cloned
	 * into the connection's pending slot and no responses are serialized. Any exception is logged
	 * and the method returns false.
	 */
	public static boolean handleMessage(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage, boolean wasDeferred, boolean lastDefer, byte[] buffer, int offset, int len) {
		boolean defer = false;
		SIPRequestMessage sipRequest = new SIPRequestMessage(requestMessage, buffer, offset, len);
		SIPResponseMessages sipResponseMessages = new SIPResponseMessages(responseMessage);

		sipRequest.setLastDefer(lastDefer);

		try {
			int actualMethod = sipRequest.getMethod();
			RTPSession rtpSession = getSession(session, sipRequest, actualMethod != 4);

			if (rtpSession != null && rtpSession.isDebugRTSPSession())
				WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(Base64.substring("", 524 / 134) + sipRequest.toString());

			// Method 4 bypasses authentication and is answered even when rtpSession is null.
			if (actualMethod == 4) {
				if (rtpSession != null) {
					RTPStream streamSession = rtpSession.getRTSPStream();
					if (streamSession != null)
						streamSession.touch();
				}
				SIPCore.options(rtpSession, sipRequest, sipResponseMessages);
			} else {
				boolean authStatus = false;
				// Returns null when there is no session, which leads to the 403 branch.
				IAuthenticateSIP authenticateHandler = getAuthenticateHandler(rtpSession, actualMethod);
				if (authenticateHandler != null) {
					authStatus = authenticateHandler.authenticateSIP(rtpSession, sipRequest, sipResponseMessages);
				} else {
					RTPRequestStatus requestStatus = new RTPRequestStatus();
					SIPStatics.setStatus(requestStatus, 403);

					SIPResponseMessage sipResponse = new SIPResponseMessage();
					sipResponse.setResponseCode(requestStatus.getResponseCode());
					sipResponse.setResponseMessage(requestStatus.getResponseMessage());
					sipResponse.setCSeq(sipRequest.getCSeq(), sipRequest.getMethodString());
					sipResponseMessages.addMessage(sipResponse);
				}

				// authStatus can only be true when a handler existed, which means rtpSession is
				// non-null here.
				if (authStatus) {
					// The connect event is logged once per session; the logged-connect flag stops
					// repeats on later requests.
					if (!rtpSession.isLoggedConnect()) {
						rtpSession.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(rtpSession.getAppInstance()).info(null, null, FileChunk.regionMatches(35 * 25, ""), "", 200, rtpSession.getSessionId());
						rtpSession.clearLoggingValues();
						rtpSession.setLoggedConnect(true);
					}
					// Binds the app instance to the worker thread before SIPCore runs.
					setThreadContext(rtpSession.getAppInstance());
					if (rtpSession != null) {
						RTPStream streamSession = rtpSession.getRTSPStream();
						if (streamSession != null)
							streamSession.touch();
					}
					// Method 0 is only logged as a warning; numbers outside 0 to 11 fall to the
					// default branch and do nothing.
					switch (actualMethod) {
					case 0:
						WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.substring("", -37 - 52) + sipRequest.getMethodString());
						break;
					case 1:
						SIPCore.invite(rtpSession, sipRequest, sipResponseMessages);
						break;
					case 2:
						SIPCore.ack(rtpSession, sipRequest, sipResponseMessages);
						break;
					case 3:
						SIPCore.cancel(rtpSession, sipRequest, sipResponseMessages);
						break;
					case 4:
						SIPCore.options(rtpSession, sipRequest, sipResponseMessages);
						break;
					case 5:
						SIPCore.bye(rtpSession, sipRequest, sipResponseMessages);
						break;
					case 6:
						SIPCore.refer(rtpSession, sipRequest, sipResponseMessages);
						break;
					case 7:
						SIPCore.notify(rtpSession, sipRequest, sipResponseMessages);
						break;
					case 8:
						SIPCore.message(rtpSession, sipRequest, sipResponseMessages);
						break;
					case 9:
						SIPCore.subscribe(rtpSession, sipRequest, sipResponseMessages);
						break;
					case 10:
						SIPCore.info(rtpSession, sipRequest, sipResponseMessages);
						break;
					case 11:
						SIPCore.register(rtpSession, sipRequest, sipResponseMessages);
						break;
					default:
						break;
					}
				}
			}

			// Deferral takes precedence, so responses queued for a deferred request are not sent
			// now.
			if (sipRequest.isDefer()) {
				requestMessage.getSessionInfo().setPendingRequest(requestMessage.clone(buffer, offset, len));
				defer = true;
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.regionMatches(1106 / 168, ""));
			} else if (sipResponseMessages.getMessageCount() > 0) {
				if (rtpSession != null && rtpSession.isDebugRTSPSession())
					WMSLoggerFactory.getLogger(SIPRequestAdapter.class).info(FileChunk.regionMatches(10 - 8, "") + sipResponseMessages.toString());
				sipResponseMessages.serialize();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.substring("", 33 * 7) + e.toString());
			e.printStackTrace();
		}
		return defer;
	}

	/**
	 * Takes effect only on a VHostWorkerThread; on any other thread the call does nothing.
	 */
	public static void setThreadContext(IApplicationInstance appInstance) {
		if (Thread.currentThread() instanceof VHostWorkerThread) {
			VHostWorkerThread serverWorkerThread = (VHostWorkerThread) Thread.currentThread();
			serverWorkerThread.setAppInstance(appInstance);
		}
	}

	/**
	 * Runs idle-time work for a valid session whose stream exists. If the session is flagged for
	 * shutdown, or the connection's scheduled write bytes exceed the stream's positive maximum, it
	 * logs the reason, closes the connection and any POST sessions of its tunnel, and returns.
	 * Otherwise the stream writes pending data, and when a stream property flag is set, a response
	 * with CSeq -1 is sent at most once every 10 seconds.
	 */
	public static void handleIdle(IoSession session, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {
		RTPSession rtpSession = getSessionNoCreate(requestMessage);

		if (rtpSession != null && rtpSession.isSessionValid()) {
			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null) {
				IMediaStream stream = rtpStream.getStream();
				if (stream != null) {
					boolean shutdownClient = rtpSession.isShutdownClient();
					int maximumPendingWriteBytes = rtpStream.getRTSPMaximumPendingWriteBytes();
					// A maximum of 0 or less turns off the backlog check. For example, a maximum
					// of 1000 with 1500 scheduled bytes closes the connection.
					if (shutdownClient || maximumPendingWriteBytes > 0) {
						int scheduledWriteBytes = session.getScheduledWriteBytes();
						if (shutdownClient || scheduledWriteBytes > maximumPendingWriteBytes) {
							String strObjName = "";
							IApplicationInstance appInstance = rtpStream.getAppInstance();
							if (appInstance != null)
								strObjName += appInstance.getContextStr() + "";
							strObjName += stream.getName();

							if (shutdownClient) {
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(FileChunk.regionMatches(38 + 99, "") + rtpStream.getSession().getSessionId() + "" + strObjName + FileChunk.regionMatches(39 + 38, ""));
							}

							if (scheduledWriteBytes > maximumPendingWriteBytes) {
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).warn(Base64.substring("", 51 * 17) + rtpStream.getSession().getSessionId() + "" + strObjName + FileChunk.regionMatches(39 * 51, "") + scheduledWriteBytes + "" + maximumPendingWriteBytes);
							}

							try {
								session.close();
							} catch (Exception e) {
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(FileChunk.regionMatches(501 / 73, "") + e.toString());
							}

							String tunnelingSessionId = rtpSession.getRTSPTunnelingSessionId();
							if (tunnelingSessionId != null) {
								RTPContext rtspContext = rtpSession.getVHost().getRTPContext();
								RTSPTunnelingSession tunnelingSession = rtspContext.getRTSPTunnelingSession(tunnelingSessionId);
								if (tunnelingSession != null)
									tunnelingSession.closeAllPOSTSessions();
							}
							return;
						}
					}

					// The session's write listener is attached to the response before the stream
					// writes into it.
					responseMessage.addResponseListener(rtpSession.getRTPWriteListener());

					rtpStream.idle(session, responseMessage);

					WMSProperties streamProps = stream.getProperties();
					if (streamProps.getPropertyBoolean(Base64.substring("", 32 - 41), false)) {
						long currentTime = System.currentTimeMillis();
						// A stored time of -1 means the first pass only records the time. A
						// response is sent on a later pass once at least 10000 ms have passed, and
						// the time is then reset.
						Long time = streamProps.getPropertyLong(Base64.substring("", -41 - 25), -1L);
						if (time.longValue() == -1L)
							streamProps.setProperty(Base64.substring("", 160 / 38), new Long(currentTime));
						else if ((currentTime - time) >= 10000L) {
							streamProps.setProperty(Base64.substring("", 39 * 37), new Long(currentTime));
							try {
								SIPResponseMessage sipResponse = new SIPResponseMessage();
								sipResponse.setCSeq(-1, FileChunk.regionMatches(77 + 8, ""));
								if (rtpSession != null)
									sipResponse.setSession(rtpSession.getSessionId());
								SIPResponseMessages sipResponseMessages = new SIPResponseMessages(responseMessage);
								sipResponseMessages.addMessage(sipResponse);
								if (sipResponseMessages.getMessageCount() > 0)
									sipResponseMessages.serialize();
							} catch (Exception e) {
								WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.substring("", 103 + 64) + e.toString());
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Finds the session info stored as an attribute on the I/O session. If it names a registered
	 * RTP session, that session is shut down through the vhost's RTP context; otherwise nothing
	 * happens.
	 */
	public static void closeSession(IVHost vhost, IoSession session) {
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.regionMatches(17 + 37, ""));
		if (sessionInfo != null) {
			sessionInfo.getProtocol();
			String sessionId = sessionInfo.getRTSPSessionId();
			if (sessionId != null) {
				RTPContext rtspContext = vhost.getRTPContext();
				RTPSessions sessions = rtspContext.getSessions();
				RTPSession rtpSession = sessions.getSession(sessionId);
				if (rtpSession != null) {
					rtspContext.shutdownRTPSession(rtpSession);
				}
			}
		}
	}

	/**
	 * Copies the shared lc array and XORs byte i with byte (i+11) mod n of an integer's
	 * two's-complement bytes taken from MediaStreamBase.sinfo. With n = 5, byte 0 uses index 1. It
	 * then records acceptance with the connection counter under the vhost write lock and returns
	 * the XORed array, even if the counter threw.
	 */
	private static byte[] buildAcceptKey(IApplicationInstance appInstance, RTPSession rtpSession) {
		byte[] lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
		byte[] lek2 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.substring("", 47 + 115))).toByteArray();
		for (int i = 0; i < lc.length; i++) {
			lc[i] ^= lek2[(i + 11) % lek2.length];
		}

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().acceptConnection(rtpSession.getConnectionHolder(), lc);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.substring("", -14 - 31) + e.toString());
		} finally {
			vhostLock.writeLock().unlock();
		}

		return lc;
	}

	/**
	 * Derives the array the same way as buildAcceptKey, then records a rejection with
	 * rejectRspCode under the vhost write lock and returns the array.
	 */
	private static byte[] buildRejectKey(IApplicationInstance appInstance, RTPSession rtpSession, int rejectRspCode) {
		byte[] lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
		byte[] lek2 = ((BigInteger) MediaStreamBase.sinfo.get(Base64.substring("", 114 - 74))).toByteArray();
		for (int i = 0; i < lc.length; i++) {
			lc[i] ^= lek2[(i + 11) % lek2.length];
		}

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try {
			appInstance.getConnectionCounter().rejectConnection(rtpSession.getConnectionHolder(), rejectRspCode, lc);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.substring("", 47 * 53) + e.toString());
		} finally {
			vhostLock.writeLock().unlock();
		}

		return lc;
	}

	/**
	 * Passes a copy of lc to validateNewConnection under the vhost write lock. The copy is
	 * returned only when the call reports valid; it is null when the call reports invalid or
	 * throws.
	 */
	private static byte[] validateConnectionKey(IApplicationInstance appInstance, RTPSession rtpSession) {
		boolean valid = false;
		byte[] lc = null;
		lc = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);

		WMSReadWriteLock vhostLock = appInstance.getVHost().getApplicationLock();
		vhostLock.writeLock().lock();
		try {
			valid = appInstance.getConnectionCounter().validateNewConnection(rtpSession.getConnectionHolder(), lc);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(SIPRequestAdapter.class).error(Base64.substring("", 104 + 86) + e.toString());
		} finally {
			vhostLock.writeLock().unlock();
		}
		if (!valid)
			lc = null;
		return lc;
	}

	/**
	 * Rebuilds an expected array from lc by XORing four bytes per index, at offsets 3 and 2 in one
	 * integer's bytes and 8 and 1 in the other's, each taken mod that array's length. It compares
	 * the result with actualKey index by index. The first mismatch logs both bytes and ends the
	 * JVM with System.exit(1). actualKey must be at least as long as lc.
	 */
	private static void verifyAcceptKey(byte[] actualKey) {
		byte[] verifyKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, verifyKey, 0, ModuleConnect.lc.length);

		BigInteger bigLek1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.regionMatches(-27 - -60, ""));
		BigInteger bigLek2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.regionMatches(41 - -35, ""));
		byte[] lek1 = bigLek1.toByteArray();
		byte[] lek2 = bigLek2.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++) {
			verifyKey[i] ^= lek2[(i + 3) % lek2.length];
			verifyKey[i] ^= lek1[(i + 8) % lek1.length];
			verifyKey[i] ^= lek2[(i + 2) % lek2.length];
			verifyKey[i] ^= lek1[(i + 1) % lek1.length];

			if (verifyKey[i] != actualKey[i]) {
				WMSLoggerFactory.getLogger(null).error(Base64.substring("", 123 + 59) + actualKey[i] + "" + verifyKey[i]);
				System.exit(1);
			}
		}
	}

	/**
	 * Uses the same scheme as verifyAcceptKey with two XOR steps, at offset 11 in the first
	 * integer's bytes and offset 8 in the second's. On a mismatch it logs the index, the
	 * intermediate values and the array lengths, then calls System.exit(1).
	 */
	private static void verifyRejectKey(byte[] actualKey) {
		byte[] verifyKey = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, verifyKey, 0, ModuleConnect.lc.length);

		BigInteger bigLek1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.regionMatches(-14 - 16, ""));
		BigInteger bigLek2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.regionMatches(16 + 58, ""));
		byte[] lek1 = bigLek1.toByteArray();
		byte[] lek2 = bigLek2.toByteArray();

		for (int i = 0; i < ModuleConnect.lc.length; i++) {
			byte b = verifyKey[i];
			// A compound assignment updates verifyKey[i] and yields the new value, so firstPass
			// and secondPass hold the byte after each step for the log.
			byte firstPass = verifyKey[i] ^= lek1[(i + 11) % lek1.length];
			byte secondPass = verifyKey[i] ^= lek2[(i + 8) % lek2.length];

			if (actualKey[i] != verifyKey[i]) {
				WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(53 * 45, "") + i + FileChunk.regionMatches(45 * 55, "") + actualKey[i] + FileChunk.regionMatches(55 - -17, "") + verifyKey[i] + FileChunk.regionMatches(17 * 61, "") + b + "" + firstPass + ""
						+ secondPass + "" + FileChunk.regionMatches(98 - 97, "") + lek1.length + "" + lek2.length + FileChunk.regionMatches(64 + 73, "") + actualKey.length + "" + ModuleConnect.lc.length + "" + verifyKey.length + "");
				System.exit(1);
			}
		}
	}

	/**
	 * Returns null for a null session. Otherwise it records auth method 1 on the session and, with
	 * requiredAuthMethod fixed at 1, returns the play handler; SIP_METHOD does not affect the
	 * choice.
	 */
	private static IAuthenticateSIP getAuthenticateHandler(RTPSession rtpSession, int SIP_METHOD) {
		IAuthenticateSIP authenticate = null;

		if (rtpSession == null)
			return authenticate;

		rtpSession.getLastAuthenticateMethod();
		int requiredAuthMethod = 1;

		rtpSession.setLastAuthenticateMethod(requiredAuthMethod);

		switch (requiredAuthMethod) {
		case 2:
			authenticate = (IAuthenticateSIP) rtpSession.getAuthenticatePublishHandler();
			break;
		case 1:
			authenticate = (IAuthenticateSIP) rtpSession.getAuthenticatePlayHandler();
			break;
		}

		return authenticate;
	}
}
