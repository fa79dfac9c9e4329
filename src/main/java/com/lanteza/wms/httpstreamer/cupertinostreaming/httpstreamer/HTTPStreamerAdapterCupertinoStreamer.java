/*
 * Serves HTTP streaming requests that reach the server as RTMP-layer request messages, choosing a
 * handler from the request path's suffix: availability probes, playlists, encryption keys and
 * media chunks. Every handler resolves the application instance and stream name from the request
 * URL. It then picks one of three sources: a DVR stream store, a live stream packetizer, or a
 * per-session file index. The handler either writes the response body, sets a 403 or 404 code, or
 * parks the request on the RTMP session as pending. When a later message of type 3 arrives,
 * service() replays a parked request, and it drops the request with a 404 once it is older than
 * requestTimeout. HTTP streamer sessions are looked up by the session ID carried in the query
 * string, created when absent, and touched on every request so they stay active.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.DvrTimeScaleUtils;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignedEntry;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentManager;
import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.dvr.DvrPlayerAdapterCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.LiveStreamPacketizerCupertinoUtils;
import com.lanteza.wms.httpstreamer.model.DvrSessionInfo;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerAdapterBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerContext;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerRequest;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerResponse;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerStreamNameParts;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.vhost.IVHost;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

/**
 * Uses liveStreamPacketizer, liveStreamRepeater, dvrPacketizer, dvrRepeater and dvrPlayerAdapter
 * without declaring them, so they come from HTTPStreamerAdapterBase. dvrPlayerAdapter is replaced
 * in init() and is later cast to DvrPlayerAdapterCupertino, so that replacement must stay in place
 * for the DVR paths to work.
 */
public class HTTPStreamerAdapterCupertinoStreamer extends HTTPStreamerAdapterBase {
	/**
	 * Every logger lookup in this class is keyed on this class object, so debug, info, warn and
	 * error output all share one logger category.
	 */
	private static final Class<HTTPStreamerAdapterCupertinoStreamer> selfClass = HTTPStreamerAdapterCupertinoStreamer.class;

	/**
	 * Turned on in init() only when the class logger has debug enabled. It gates the per-request
	 * debug traces and the playlist dump to standard output.
	 */
	protected boolean debugLog = false;
	/**
	 * Age limit in milliseconds for a parked request. service() measures it from the original
	 * request's create time, not from the latest retry, so a request that stays pending is
	 * answered with 404 once this much time has passed since it first arrived.
	 */
	protected int requestTimeout = 8000;
	/**
	 * Idle time in milliseconds after which service() closes a TCP session that asked to be closed
	 * on idle and has nothing left to write.
	 */
	protected int tcpTimeToLive = 500;
	/**
	 * Used in two ways by service(): it is the idle limit for sessions that are kept alive, and it
	 * is the limit for a write backlog whose byte count has not changed between checks.
	 */
	protected int tcpKeepAliveTimeout = 5000;

	/**
	 * The mime type defaults in this group come from the string helpers. init() may replace each
	 * one with an application property value, and the defaults stay when the property is absent.
	 */
	protected String playlistMimeType = FileChunk.regionMatches(58 + 18, "");
	protected String videoMimeType = Base64.substring("", -34 - 22);
	protected String audioAACMimeType = FileChunk.regionMatches(59 + 16, "");
	protected String audioMP3MimeType = FileChunk.regionMatches(33 * 57, "");
	protected String keyMimeType = Base64.substring("", 47 * 41);
	/**
	 * These three query parameter names are read back from the URL to detect audio-only and
	 * play-window requests. They are also written into generated playlists, so changing one
	 * changes both what is parsed and what is emitted.
	 */
	protected String audioOnlyQueryParameter = Base64.substring("", 5 - 36);
	protected String playStartQueryParameter = FileChunk.regionMatches(18 - 28, "");
	protected String playDurationQueryParameter = FileChunk.regionMatches(164 / 46, "");

	public HTTPStreamerAdapterCupertinoStreamer() {
		super();
	}

	@Override
	public void init() {
		super.init();

		dvrPlayerAdapter = new DvrPlayerAdapterCupertino();

		// Each property lookup passes the current field value as its default, so a missing
		// property leaves the field-initializer default in place.
		this.playlistMimeType = getProperties().getPropertyStr(Base64.substring("", 9 - -62), this.playlistMimeType);
		this.videoMimeType = getProperties().getPropertyStr(FileChunk.regionMatches(17 * 23, ""), this.videoMimeType);
		this.audioAACMimeType = getProperties().getPropertyStr(FileChunk.regionMatches(41 * 23, ""), this.audioAACMimeType);
		this.audioMP3MimeType = getProperties().getPropertyStr(FileChunk.regionMatches(19 * 9, ""), this.audioMP3MimeType);
		this.keyMimeType = getProperties().getPropertyStr(FileChunk.regionMatches(614 / 135, ""), this.keyMimeType);
		// The three timing values are read as integers in milliseconds and feed the
		// pending-request and keep-alive checks in service().
		this.requestTimeout = getProperties().getPropertyInt(FileChunk.regionMatches(652 / 133, ""), this.requestTimeout);
		this.tcpTimeToLive = getProperties().getPropertyInt(FileChunk.regionMatches(-50 - 27, ""), this.tcpTimeToLive);
		this.tcpKeepAliveTimeout = getProperties().getPropertyInt(Base64.substring("", 10 + 31), this.tcpKeepAliveTimeout);
		this.audioOnlyQueryParameter = getProperties().getPropertyStr(Base64.substring("", 27 * 39), this.audioOnlyQueryParameter);
		this.playStartQueryParameter = getProperties().getPropertyStr(Base64.substring("", 928 / 164), this.playStartQueryParameter);
		this.playDurationQueryParameter = getProperties().getPropertyStr(Base64.substring("", -54 - -6), this.playDurationQueryParameter);

		// The debug decision is taken once at init. Raising the log level later does not enable
		// the traces until init runs again.
		if (WMSLoggerFactory.getLogger(selfClass).isDebugEnabled())
			this.debugLog = true;
	}

	/**
	 * Resolves the chunk duration target in two steps. The first property supplies a fallback that
	 * defaults to 10000, and the second property overrides it when present. For example, if
	 * neither property is set the result is 10000; if only the first is set to 6000 the result is
	 * 6000; if the second is 4000 it wins regardless of the first.
	 */
	public static int getChunkDurationTarget(IApplicationInstance appInstance) {
		WMSProperties props = appInstance.getHTTPStreamerProperties();
		int defaultDurationMS = props.getPropertyInt(FileChunk.regionMatches(41 + 38, ""), 10000);
		return props.getPropertyInt(FileChunk.regionMatches(41 * 23, ""), defaultDurationMS);
	}

	@Override
	public boolean canHandle(String httpRequest) {
		int p = httpRequest.indexOf("");
		if (p >= 0)
			httpRequest = httpRequest.substring(0, p);

		boolean can = super.canHandle(httpRequest);
		if (debugLog)
			WMSLoggerFactory.getLogger(selfClass).debug(FileChunk.regionMatches(4 - -44, "") + httpRequest + FileChunk.regionMatches(23 + 80, "") + can);
		return can;
	}

	/**
	 * Entry point for each request message. A message of type 3 carries no request of its own: it
	 * either replays the request parked on the RTMP session or performs idle and backlog
	 * housekeeping on the TCP session. Every other message is serviced directly.
	 */
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {
		long nowTC = System.currentTimeMillis();
		// The RTMP session info is read from an IoSession attribute, so it must have been attached
		// to the session before any type 3 message arrives.
		if (rtmpRequest.getType() == 3) {
			RtmpSessionInfo rtmpSession = (RtmpSessionInfo) session.getAttribute(Base64.substring("", 4 + 1));
			// The pending request is cleared before it is replayed. A handler that still cannot
			// answer parks it again through setPendingRequest, which is what isPendingRequest()
			// detects on the next line.
			RtmpRequestMessage pendingRequest = rtmpSession.getAndClearPendingRequest();
			if (pendingRequest != null) {
				serviceMsg(nowTC, session, pendingRequest, rtmpResponse);
				if (rtmpSession.isPendingRequest()) {
					// The age check uses the request's original create time. For example, with
					// requestTimeout 8000, a request created at t=1000 and still pending at t=9500
					// has waited 8500 ms, so it is cleared, a warning is logged and 404 is set.
					if (nowTC - pendingRequest.getCreateTime() > requestTimeout) {
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.substring("", 16 + 67) + requestTimeout);
						rtmpSession.getAndClearPendingRequest();
						rtmpResponse.setResponseCode(404);
					}
				}
			} else {
				// With no pending request, the code manages the connection's lifetime from how
				// long it has been idle and how many bytes are still queued for writing.
				long idleTime = nowTC - session.getLastIoTime();
				long bytesToWrite = session.getScheduledWriteBytes();
				boolean tcpClosed = false;
				// With nothing queued, the stall tracker is reset to -1. A close-on-idle session
				// closes after tcpTimeToLive and a keep-alive session closes after
				// tcpKeepAliveTimeout. For example, with the defaults a keep-alive session idle
				// for 6000 ms is closed, while one idle for 4000 ms is kept.
				if (bytesToWrite <= 0) {
					rtmpSession.setLastBytesToWriteBytes(-1);
					if (rtmpSession.isCloseOnIdle()) {
						if (idleTime >= tcpTimeToLive) {
							// This close does not set tcpClosed, so the HTTP sessions are still
							// touched below even though the socket is closing.
							session.close();
						}
					} else if (idleTime >= tcpKeepAliveTimeout) {
						session.close();
						tcpClosed = true;
					}
				} else {
					// With bytes queued, the code compares the backlog against the last recorded
					// value. The stall clock starts only when a new byte count is seen.
					long lastBytesToWriteBytes = rtmpSession.getLastBytesToWriteBytes();
					long lastBytesToWriteTimecode = rtmpSession.getLastBytesToWriteTimecode();

					// A backlog that keeps exactly the same size for longer than
					// tcpKeepAliveTimeout is treated as a stalled write, and the connection is
					// closed. For example, 4096 bytes recorded at t=0 and still 4096 at t=5200
					// closes with the 5000 default. Any change in the count restarts the clock at
					// the current time.
					if (lastBytesToWriteBytes != -1 && lastBytesToWriteBytes == bytesToWrite) {
						if (nowTC - lastBytesToWriteTimecode > tcpKeepAliveTimeout) {
							session.close();
							tcpClosed = true;
						}
					} else {
						rtmpSession.setLastBytesToWriteBytes(bytesToWrite);
						rtmpSession.setLastBytesToWriteTimecode(nowTC);
					}
				}
				if (!tcpClosed) {
					// Touching every HTTP streamer session bound to this connection keeps them
					// active while the TCP link stays open, even without new requests. The raw
					// cast is needed because the session info exposes an untyped set.
					Set<IHTTPStreamerSession> httpSessions = (Set<IHTTPStreamerSession>) (Set) rtmpSession.getHTTPSession();
					for (IHTTPStreamerSession httpSession : httpSessions) {
						httpSession.touch(nowTC);
					}
				}
			}
		} else {
			serviceMsg(nowTC, session, rtmpRequest, rtmpResponse);
		}
	}

	/**
	 * Builds the HTTP request and response wrappers and records whether the client asked for the
	 * connection to be closed. It then routes the request by the suffix of its path. A path that
	 * matches none of the suffixes gets no handler and no response code set here. Any exception is
	 * logged and swallowed so the connection thread survives.
	 */
	public void serviceMsg(long nowTC, IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse) {
		try {
			RtmpSessionInfo rtmpSession = (RtmpSessionInfo) session.getAttribute(FileChunk.regionMatches(23 * 47, ""));

			String requestStr = rtmpRequest.getPath();

			if (debugLog)
				WMSLoggerFactory.getLogger(selfClass).debug(FileChunk.regionMatches(33 * 41, "") + requestStr);

			IHTTPRequest request = new HTTPStreamerRequest(rtmpRequest);
			IHTTPResponse response = new HTTPStreamerResponse(rtmpResponse);

			IVHost vhost = rtmpRequest.getVHost();

			String userAgent = request.getHeader(Base64.substring("", -39 - 6));
			String connection = request.getHeader(Base64.substring("", 799 / 162));
			// The close-on-idle flag is rewritten on every request, so the most recent request's
			// connection header decides which idle limit service() applies.
			boolean bClose = false;
			if (connection != null && connection.equalsIgnoreCase(Base64.substring("", 1550 / 253)))
				bClose = true;
			rtmpSession.setCloseOnIdle(bClose);

			// A request counts as a test request when the trimmed user-agent header has a tail,
			// after the marker, that equals a fixed string. Such requests bypass the suffix
			// routing and go to the availability check.
			boolean bTestRequest = false;
			if (userAgent != null) {
				userAgent = userAgent.trim();
				if (userAgent.length() > 0) {
					int pktTotCnt = userAgent.indexOf("");
					if (pktTotCnt >= 0) {
						String tmURL = userAgent.substring(pktTotCnt + 1);
						if (tmURL.equals(Base64.substring("", 203 / 45)))
							bTestRequest = true;
					}
				}
			}

			int pStart = requestStr.indexOf("");
			if (pStart >= 0)
				requestStr = requestStr.substring(0, pStart);

			// Test requests are answered by onCheckAvailibility regardless of path suffix. All
			// others reach exactly one handler chosen by the first suffix that matches.
			if (bTestRequest) {
				onCheckAvailibility(nowTC, session, vhost, request, response);
			} else {
				if (requestStr.endsWith(FileChunk.regionMatches(523 / 80, "")) || requestStr.endsWith(FileChunk.regionMatches(880 / 197, ""))) {
					onPlaylist(nowTC, session, vhost, request, response);
				} else if (requestStr.endsWith(FileChunk.regionMatches(35 - -21, ""))) {
					onEncKey(nowTC, session, vhost, request, response);
				} else if (requestStr.endsWith(FileChunk.regionMatches(1001 / 190, "")) || requestStr.endsWith(Base64.substring("", 781 / 113)) || requestStr.endsWith(FileChunk.regionMatches(53 * 31, ""))) {
					onMediaFile(nowTC, session, vhost, request, response);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(selfClass).error(Base64.substring("", 63 * 31) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Answers an availability probe for a stream without creating a real HTTP streamer session. It
	 * resolves the application and stream, then checks the matching source: the index for content
	 * type 2, the DVR stream manager, the live packetizer, or file existence. It writes a short
	 * fixed body chosen by that source. A missing live or DVR stream on a repeater is parked as
	 * pending, because starting the repeat may make it appear later. Every other failure ends in
	 * 404.
	 */
	public void onCheckAvailibility(long nowTC, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response) {
		boolean responseSet = false;
		boolean requestPending = false;

		RtmpSessionInfo rtmpSession = (RtmpSessionInfo) session.getAttribute(FileChunk.regionMatches(58 + 42, ""));
		// The labeled block lets any failing check jump straight to the shared ending below with
		// break process, which decides between parking the request and answering 404.
		process: {
			try {
				String requestStr = request.getHeader(FileChunk.regionMatches(12 + 9, ""));
				if (requestStr != null) {
					requestStr = HTTPStreamerUtils.urlDecode(requestStr);
					if (debugLog)
						WMSLoggerFactory.getLogger(selfClass).info(FileChunk.regionMatches(93 - 11, "") + requestStr);

					CupertinoStreamingURL cupertinoStreamingURL = new CupertinoStreamingURL(requestStr, true);

					String appName = cupertinoStreamingURL.getAppName();
					String appInstanceName = cupertinoStreamingURL.getAppInstanceName();
					String fileName = cupertinoStreamingURL.getStreamName();
					Map<String, String> queryMap = HTTPUtils.splitQueryStr(cupertinoStreamingURL.getQueryStr());

					// The final true is passed only here and in onPlaylist. onEncKey and
					// onMediaFile call the four-argument form.
					IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (httpStreamerAppContext == null) {
						WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.regionMatches(31 * 63, "") + requestStr + Base64.substring("", 49 * 61) + appName + "" + appInstanceName);
					} else {
						IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
						setThreadContext(appInstance);

						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						boolean isDvrRepeater = isDvrRepeater(appInstance);
						boolean isDvr = isDvr(queryMap);
						String dvrId = determineDvrId(isDvr, isDvrRepeater);

						// A DVR request uses the DVR repeater flag and any other request uses the
						// live repeater flag. That flag is what resolveStreamName receives.
						boolean playbackFromDvr = isDvr ? isDvrRepeater : isRepeater;
						// A throwaway session is built from the request only to give
						// resolveStreamName the request details. It is never registered, and this
						// method creates a new one each time it needs one.
						HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, playbackFromDvr, fileName);

						// Only answer when the stream name could be resolved.
						if (streamParts.resolvedName != null) {
							String responseStr = "";

							// Content type 2 is checked before the DVR and live flags, so a stream
							// whose extension maps to it is answered from the file check even when
							// the application is live or the request is for DVR.
							if (appInstance.getMediaReaderContentType(streamParts.streamExt) == 2) {
								if (HTTPStreamerSessionCupertino.doesFileExist(httpStreamerAppContext, fileName, streamParts.streamExt, streamParts.resolvedName, createPhantomSessionIfNeeded(null, request)))
									responseStr = Base64.substring("", 1016 / 200);
								else
									break process;
							} else if (isDvr) {
								// On a DVR repeater the repeat is started before the stream
								// manager is looked up, so the first probe can trigger the remote
								// pull. That probe then waits as pending until the manager exists.
								if (isDvrRepeater)
									startDvrRepeat(httpStreamerAppContext, streamParts.repeaterName);

								String streamName = streamParts.resolvedName;
								if (DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, !isDvrRepeater) == null) {
									if (isDvrRepeater) {
										requestPending = true;
										break process;
									}

									WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.substring("", 853 / 159), Base64.substring("", 59 * 33), requestStr, streamName));
									break process;
								}

								responseStr = Base64.substring("", 116 + 29);
							} else if (isLive) {
								MediaStreamMap mediaStreamMap = appInstance.getStreams();

								if (isRepeater)
									startLiveStreamRepeat(httpStreamerAppContext, streamParts.repeaterName);

								// A missing packetizer on a repeater is not an error, because
								// startLiveStreamRepeat above may still be connecting. The request
								// is retried from service() until requestTimeout runs out.
								if (mediaStreamMap.getLiveStreamPacketizer(streamParts.resolvedName, liveStreamPacketizer, false) == null) {
									if (isRepeater) {
										requestPending = true;
										break process;
									}
									WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.regionMatches(428 / 79, "") + requestStr + Base64.substring("", 512 / 125) + streamParts.resolvedName);
									break process;
								}

								responseStr = Base64.substring("", 29 * 3);
							} else {
								if (HTTPStreamerSessionCupertino.doesFileExist(httpStreamerAppContext, fileName, streamParts.streamExt, streamParts.resolvedName, createPhantomSessionIfNeeded(null, request)))
									responseStr = Base64.substring("", 759 / 205);
								else
									break process;
							}

							// Headers are set before the output stream is fetched and written.
							// responseSet is raised only after the write succeeds, so an exception
							// during the write still falls through to the 404 below.
							response.setHeader(Base64.substring("", 65 - 56), "");
							response.setHeader(Base64.substring("", 19 * 47), "");
							response.setHeader(Base64.substring("", 91 - 2), getHTTPDate());
							OutputStream out = response.getOutputStream();
							out.write(responseStr.getBytes());

							responseSet = true;
						}
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(selfClass).error(Base64.substring("", 1167 / 171) + e.toString());
				e.printStackTrace();
			}
		}

		// This is the single exit for every path. A request with no response and no pending flag
		// gets 404. A pending request is stored as its underlying RTMP message so service() can
		// replay it unchanged.
		if (!responseSet) {
			if (requestPending) {
				rtmpSession.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			} else
				response.setResponseCode(404);
		}
	}

	/**
	 * Returns the given session when present. Otherwise it builds an unregistered
	 * HTTPStreamerSessionCupertino, filled from the request when one is supplied, for lookups that
	 * only need request details.
	 */
	public IHTTPStreamerSession createPhantomSessionIfNeeded(IHTTPStreamerSession httpSession, IHTTPRequest request) {
		if (httpSession != null)
			return httpSession;

		httpSession = new HTTPStreamerSessionCupertino();
		if (request != null)
			httpSession.extractHTTPRequestInfo(request);
		return httpSession;
	}

	/**
	 * Unlike the phantom session, this one is registered through the base createSession with the
	 * requested session ID. It is bound to the stream domain string, which later requests are
	 * checked against with isValidStreamDomainStr.
	 */
	protected IHTTPStreamerSession createSession(IHTTPRequest request, IApplicationInstance appInstance, String httpSessionID, String streamDomainStr) {
		IHTTPStreamerSession httpSession = new HTTPStreamerSessionCupertino();
		httpSession.extractHTTPRequestInfo(request);
		httpSession.addStreamDomainStr(streamDomainStr);
		createSession(httpSession, appInstance, httpSessionID);
		return httpSession;
	}

	/**
	 * Produces a playlist. A request without a usable session ID creates a session and usually
	 * gets a wrapper playlist that points back at the same URL with the new session ID. A request
	 * carrying a known session gets the real playlist built from the DVR store, the live
	 * packetizer or the file index. Content type 2 always returns the index playlist. Streams that
	 * are not ready yet, mostly on repeaters, leave the request pending so service() retries it.
	 */
	public void onPlaylist(long nowTC, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response) {
		boolean responseSet = false;
		boolean requestPending = false;

		RtmpSessionInfo rtmpSession = (RtmpSessionInfo) session.getAttribute(Base64.substring("", 687 / 110));
		process: {
			try {
				String requestStr = request.getHeader(Base64.substring("", -36 - -32));
				if (requestStr != null) {
					requestStr = HTTPStreamerUtils.urlDecode(requestStr);
					if (debugLog)
						WMSLoggerFactory.getLogger(selfClass).info(FileChunk.regionMatches(5 * 33, "") + requestStr);

					CupertinoStreamingURL cupertinoStreamingURL = new CupertinoStreamingURL(requestStr, true);
					String appName = cupertinoStreamingURL.getAppName();
					String appInstanceName = cupertinoStreamingURL.getAppInstanceName();
					String fileName = cupertinoStreamingURL.getStreamName();
					String streamQueryStr = cupertinoStreamingURL.getQueryStr();
					Map<String, String> queryMap = HTTPUtils.splitQueryStr(streamQueryStr);
					// Audio-only is signalled only by the parameter's presence in the query. Its
					// value is ignored.
					boolean isAudioOnly = queryMap.containsKey(audioOnlyQueryParameter);

					IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName(), true);
					if (httpStreamerAppContext == null) {
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.substring("", 23 - 1) + requestStr + Base64.substring("", 448 / 135) + appName + "" + appInstanceName);
					} else {
						HTTPStreamerApplicationContextCupertinoStreamer cupertinoAppContext = ((HTTPStreamerApplicationContextCupertinoStreamer) httpStreamerAppContext);

						// A configured playlist host domain wins over the Host header. For
						// example, a protocol prefix p with a configured domain d gives p+d
						// regardless of the header. With neither value set the host stays empty,
						// and generated URLs stay host-relative.
						String configHostDomain = cupertinoAppContext.getPlaylistHostDomain();
						String headerHost = request.getHeader(Base64.substring("", -15 - 56));
						String httpPlaylistHost = "";
						if (configHostDomain != null)
							httpPlaylistHost = cupertinoAppContext.getPlaylistHostProtocol() + configHostDomain;
						else if (headerHost != null)
							httpPlaylistHost = cupertinoAppContext.getPlaylistHostProtocol() + headerHost;

						IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
						setThreadContext(appInstance);

						// The stream domain string computed here is stored on new sessions and
						// rechecked on later requests, so a session cannot be reused for a
						// different stream domain.
						String streamDomainStr = getStreamDomainStr(appInstance, fileName);

						String httpSessionID = parseSessionId(streamQueryStr);

						HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
						IHTTPStreamerSession httpSession = null;
						// An unknown or expired session ID leaves httpSession null, which then
						// triggers creation of a fresh session below.
						if (httpSessionID != null)
							httpSession = httpStreamerContext.getSessions().getSession(httpSessionID);

						// Create a new session when the supplied one is invalid or missing.
						boolean isNewSession = false;
						// isNewSessionCreated is set whenever a session object was created here.
						// isNewSession is cleared again when the created session kept the
						// requested ID, so a client that reconnects with its old ID gets the real
						// playlist rather than another wrapper.
						boolean isNewSessionCreated = false;
						if (httpSession == null) {
							isNewSession = true;
							isNewSessionCreated = true;
							httpSession = createSession(request, appInstance, httpSessionID, streamDomainStr);
							if (httpSessionID != null && httpSessionID.equals(httpSession.getSessionId()))
								isNewSession = false;
						}

						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						boolean isDvrRepeater = isDvrRepeater(appInstance);
						boolean isDvr = isDvr(queryMap);
						String dvrId = determineDvrId(isDvr, isDvrRepeater);

						DvrPlaylistRequest dvrPlaylistRequest = null;
						IDvrMbrPlaylistAlignment playlistAlignment = null;
						IHTTPStreamerCupertinoIndex cupertinoIndex = null;

						// httpSession is never null at this point, so the phantom helper simply
						// returns it and stream resolution sees the real session's request
						// details.
						HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isDvr ? isDvrRepeater : isRepeater, fileName);
						if (streamParts.resolvedName != null) {
							if (httpSession == null) {
								WMSLoggerFactory.getLogger(selfClass).warn(Base64.substring("", 57 - -56) + requestStr + FileChunk.regionMatches(398 / 132, "") + appName + "" + appInstanceName);
							} else {
								// Only the first request of a DVR repeater session starts the
								// remote DVR pulls. For content type 2 it starts one pull per
								// stream listed in the index, and it stops at the first name that
								// does not resolve.
								if (isNewSessionCreated && isDvr && isDvrRepeater) {
									if (appInstance.getMediaReaderContentType(streamParts.streamExt) == 2) {
										HTTPStreamerSessionCupertino cupSession = (HTTPStreamerSessionCupertino) httpSession;
										IHTTPStreamerCupertinoIndex vodIndex = cupSession.getIndex(httpStreamerAppContext, httpSession, fileName, streamParts.streamExt, streamParts.resolvedName, 0, 0);
										if (vodIndex != null) {
											List<String> streamNames = vodIndex.getStreamNames();
											for (int i = 0; i < streamNames.size(); i++) {
												String vodStreamName = streamNames.get(i);
												HTTPStreamerStreamNameParts vodStreamParts = resolveStreamName(createPhantomSessionIfNeeded(null, request), appInstance, isDvrRepeater, vodStreamName);
												if (vodStreamParts.resolvedName == null)
													break;
												if (isDvrRepeater) {
													// Create the local dvr store.
													startDvrRepeat(httpStreamerAppContext, vodStreamParts.repeaterName);
												}
											}
										}
									} else {
										// We didn't resolve the stream name to play.
										if (streamParts.resolvedName == null)
											break process;
										if (isDvrRepeater) {
											// Create the local dvr store.
											startDvrRepeat(httpStreamerAppContext, streamParts.repeaterName);
										}
									}
								}

								// For DVR, the playlist window and the multi-bitrate alignment are
								// computed once, when the session is created, and are stored in
								// its DvrSessionInfo. Later requests reuse them, so every playlist
								// of a session refers to the same window.
								if (isDvr) {
									if (!isNewSessionCreated) {
										// Reuse the playlist request and alignment of the existing session.
										if (httpSession != null) {
											DvrSessionInfo dvrSessionInfo = httpSession.getDvrSessionInfo();
											if (dvrSessionInfo != null) {
												dvrPlaylistRequest = dvrSessionInfo.getPlaylistRequest();
												playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);
											}
										}
									} else if (appInstance.getMediaReaderContentType(streamParts.streamExt) == 2) {
										HTTPStreamerSessionCupertino cupSession = (HTTPStreamerSessionCupertino) httpSession;
										IHTTPStreamerCupertinoIndex vodIndex = cupSession.getIndex(httpStreamerAppContext, httpSession, fileName, streamParts.streamExt, streamParts.resolvedName, 0, 0);

										List<IDvrStreamStore> dvrStreamStoreList = new ArrayList<IDvrStreamStore>();
										List<Long> dvrStreamStoreBitrateList = new ArrayList<Long>();

										if (vodIndex != null) {
											List<Long> streamBitrates = vodIndex.getStreamBitrates();
											List<String> streamNames = vodIndex.getStreamNames();

											// streamBitrates is read at the same index as
											// streamNames, so the index must return both lists in
											// matching order and at least as many bitrates as
											// names.
											for (int i = 0; i < streamNames.size(); i++) {
												String vodStreamName = streamNames.get(i);
												long bandwidth = streamBitrates.get(i);
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, vodStreamName, true);
												if (streamManager == null) {
													if (isDvrRepeater)
														requestPending = true;
													else
														WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.regionMatches(733 / 208, ""), FileChunk.regionMatches(-51 - 27, ""), requestStr, vodStreamName));
													continue;
												}

												// The stream generation comes from
												// getOrDetermineDvrStreamVersion with the session
												// passed in, so all renditions and later chunk
												// requests can resolve against the same stored
												// version.
												String generation = getOrDetermineDvrStreamVersion(streamManager, httpSession, vodStreamName);
												IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(generation);
												if (dvrStreamStore == null) {
													if (isDvrRepeater)
														requestPending = true;
													else
														WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.regionMatches(88 + 82, ""), Base64.substring("", 527 / 83), requestStr, generation));
													continue;
												}

												dvrStreamStoreList.add(dvrStreamStore);
												dvrStreamStoreBitrateList.add(bandwidth);
											}
											// The playlist request and the alignment are built
											// only when at least one store was found. Otherwise
											// both stay null, and DvrSessionInfo is created with
											// null values.
											if (!dvrStreamStoreList.isEmpty()) {
												if (dvrPlaylistRequest == null)
													dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStoreList, queryMap);
												if (playlistAlignment == null)
													playlistAlignment = DvrMbrAlignmentManager.getDvrMbrPlaylistAlignment(httpStreamerAppContext, dvrStreamStoreBitrateList, dvrStreamStoreList);
											}
										}
									} else {
										IDvrStreamStore dvrStreamStore = null;

										String streamName = streamParts.resolvedName;
										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
										if (streamManager == null) {
											if (isDvrRepeater) {
												requestPending = true;
												break process;
											}
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.regionMatches(262 / 59, ""), FileChunk.regionMatches(116 + 60, ""), requestStr, streamName));
											break process;
										}

										String generation = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
										dvrStreamStore = streamManager.getStreamStore(generation);
										if (dvrStreamStore == null) {
											if (isDvrRepeater) {
												requestPending = true;
												break process;
											}
											WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.regionMatches(426 / 61, ""), FileChunk.regionMatches(-26 - 6, ""), requestStr, generation));
											break process;
										}

										if (dvrPlaylistRequest == null)
											dvrPlaylistRequest = dvrPlayerAdapter.getDvrPlaylistRequest(httpStreamerAppContext, dvrStreamStore, queryMap);
									}

									// Keep the request pending until the dvr store is available.
									if (requestPending)
										break process;
								}

								// Stream name, extension and DVR info are recorded only on a newly
								// created session. An existing session keeps the values from its
								// first request even if this URL resolves differently.
								if (isNewSessionCreated) {
									httpSession.setStreamExt(streamParts.streamExt);
									httpSession.setStreamName(streamParts.resolvedName);

									if (isDvr) {
										String dvrPlaylistAlignmentId = null;
										if (playlistAlignment != null)
											dvrPlaylistAlignmentId = playlistAlignment.getId();
										DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId, null, dvrPlaylistRequest, dvrPlaylistAlignmentId);
										httpSession.setDvrSessionInfo(dvrSessionInfo);
									}
								}

								// Add the session query parameter so that chunk requests
								// will have the session id present.
								queryMap.put(Base64.substring("", 1067 / 245), httpSession.getSessionId());
								// Two query strings are kept from here on. The session one has
								// every parameter plus the session ID, and the non-DVR one has the
								// DVR parameters removed through getQueryMapNoDvr. Each is
								// substituted into a different placeholder in generated playlists.
								String sessionStreamQueryStr = HTTPUtils.assembleQueryStr(queryMap);
								String nonDvrStreamQueryStr = HTTPUtils.assembleQueryStr(getQueryMapNoDvr(queryMap));

								// Binding the session to the RTMP connection lets service() touch
								// it on every idle tick, which keeps it alive while the connection
								// stays open.
								rtmpSession.addHTTPSession(httpSession);

								// This repeater check runs on every playlist request, not only the
								// first, so a DVR repeat that was dropped is started again. A
								// missing manager or store parks the request.
								if (isDvr && (isDvrRepeater && appInstance.getMediaReaderContentType(streamParts.streamExt) != 2)) {
									if (isDvrRepeater) {
										// Create the local dvr store.
										startDvrRepeat(httpStreamerAppContext, streamParts.repeaterName);
									}

									IDvrStreamStore dvrStreamStore = null;

									String streamName = streamParts.resolvedName;
									IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, false);
									if (streamManager == null) {
										if (isDvrRepeater) {
											requestPending = true;
											break process;
										}
										WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.regionMatches(41 - 7, ""), FileChunk.regionMatches(33 * 63, ""), requestStr, streamName));
										break process;
									}

									String generation = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
									dvrStreamStore = streamManager.getStreamStore(generation);
									if (dvrStreamStore == null) {
										if (isDvrRepeater) {
											requestPending = true;
											break process;
										}
										WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.substring("", 93 + 109), Base64.substring("", 83 + 74), requestStr, generation));
										break process;
									}
								} else if (isLive && (isRepeater && appInstance.getMediaReaderContentType(streamParts.streamExt) != 2)) {
									MediaStreamMap mediaStreamMap = appInstance.getStreams();

									if (isRepeater)
										startLiveStreamRepeat(httpStreamerAppContext, streamParts.repeaterName);

									ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamParts.resolvedName, this.liveStreamPacketizer, false);
									if (liveStreamPacketizer == null) {
										if (isRepeater) {
											requestPending = true;
											break process;
										}
										WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.regionMatches(53 - 17, "") + requestStr + Base64.substring("", 853 / 185) + streamParts.resolvedName);
										break process;
									}
								}

								// A session is validated only once. On that first pass it takes
								// the adapter's packetizer and its session type, and
								// markSessionValid decides whether it becomes validated, which the
								// check below then enforces with a 403.
								if (httpSession != null) {
									if (!httpSession.isValidated()) {
										httpSession.setLiveStreamingPacketizer(liveStreamPacketizer);

										markSessionValid(appInstance, streamParts.resolvedName, streamParts.streamExt, streamQueryStr, Base64.substring("", 15 * 31), httpSession, request.getRemoteAddr());

										httpSession.setSessionType(determineSessionType(isLive, isDvr));
									}

									httpSession.touch(nowTC);
								}

								if (!httpSession.isValidated()) {
									WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.regionMatches(55 - 29, "") + requestStr + FileChunk.regionMatches(3 + 99, ""));
									response.setResponseCode(403);
									responseSet = true;
								} else {
									if (isNewSessionCreated)
										notifySessionCreate(httpSession, appInstance);

									// Session defaults are 0 for the play start and -1 for the
									// duration. Query values override them when they parse as
									// long. A malformed value is ignored silently, so "abc" leaves
									// the session default in place.
									long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
									long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();

									String playStartStr = queryMap.get(playStartQueryParameter);
									if (playStartStr != null) {
										try {
											playStart = Long.parseLong(playStartStr);
										} catch (Exception e) {
										}
									}
									String playDurationStr = queryMap.get(playDurationQueryParameter);
									if (playDurationStr != null) {
										try {
											playDuration = Long.parseLong(playDurationStr);
										} catch (Exception e) {
										}
									}

									// Checks run in this order: rejected session gives 403,
									// redirect session gives a redirect response, then a stream
									// domain mismatch gives 403. Only a session that passes all
									// three gets a playlist.
									if (!httpSession.isAcceptSession()) {
										WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.regionMatches(927 / 206, "") + requestStr + Base64.substring("", 53 * 13) + httpSession.getSessionId() + "");
										response.setResponseCode(403);
										responseSet = true;
									} else if (httpSession.isRedirectSession()) {
										WMSLoggerFactory.getLogger(selfClass).info(FileChunk.regionMatches(57 * 19, "") + requestStr + Base64.substring("", 27 * 7) + httpSession.getSessionId() + Base64.substring("", 55 + 18) + httpSession.getRedirectSessionURL());
										httpSession.doSessionRedirect(response);
										responseSet = true;
									} else if (!httpSession.isValidStreamDomainStr(streamDomainStr)) {
										WMSLoggerFactory.getLogger(selfClass).warn(Base64.substring("", 1148 / 176) + requestStr + FileChunk.regionMatches(51 * 49, "") + httpSession.getSessionId() + FileChunk.regionMatches(-11 - -37, "") + streamDomainStr + FileChunk.regionMatches(55 * 11, "") + httpSession.validStreamDomainToString());
										response.setResponseCode(403);
										responseSet = true;
									} else {
										String playlistStr = "";
										boolean isPlaylistIndex = false;
										boolean willCalculateAudioOnlyPlaylist = false;

										// Content type 2 always gets the index playlist, even for
										// a new session, with any user query string the session
										// carries appended to both query strings.
										if (appInstance.getMediaReaderContentType(streamParts.streamExt) == 2) {
											String userStreamQueryStr = httpSession.getUserQueryStr();
											if (userStreamQueryStr != null) {
												if (sessionStreamQueryStr.length() > 0)
													sessionStreamQueryStr += "";
												sessionStreamQueryStr += userStreamQueryStr;
												nonDvrStreamQueryStr += userStreamQueryStr;
											}

											HTTPStreamerSessionCupertino cupSession = (HTTPStreamerSessionCupertino) httpSession;
											cupertinoIndex = cupSession.getIndex(httpStreamerAppContext, httpSession, fileName, streamParts.streamExt, streamParts.resolvedName, playStart, playDuration);
											if (cupertinoIndex == null)
												break process;

											// isPlaylistIndex marks playlists that still contain
											// placeholders, which the block further down replaces
											// with the host, names and query strings.
											playlistStr = cupertinoIndex.getPlaylistStr(isAudioOnly);
											isPlaylistIndex = true;

											if (httpSession != null) {
												httpSession.addStreamDomainStrs(cupertinoIndex.getStreamNamesRaw());

												// Repeater streams named in the index are locked on
												// the session with the matching live or DVR
												// packetizer and repeater, so they stay in use while
												// the session lives.
												if (isRepeater && !isDvr)
													httpSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), liveStreamPacketizer, liveStreamRepeater, httpStreamerAppContext.getStreamTypeStr());
												else if (isDvr && isDvrRepeater)
													httpSession.lockRepeaterStreams(cupertinoIndex.getStreamNames(), dvrPacketizer, dvrRepeater, httpStreamerAppContext.getStreamTypeStr());
											}
										} else if (isNewSession) {
											// Build a playlist that points at the stream playlist (and an audio-only rendition if wanted).
											String userStreamQueryStr = httpSession.getUserQueryStr();
											if (userStreamQueryStr != null) {
												if (sessionStreamQueryStr.length() > 0)
													sessionStreamQueryStr += "";
												sessionStreamQueryStr += userStreamQueryStr;
												nonDvrStreamQueryStr += userStreamQueryStr;
											}

											// The query part is cut only when the marker is found
											// after the first character. A match at position 0
											// leaves the string unchanged.
											String baseRequestStr = requestStr;
											int queryIndex = baseRequestStr.indexOf("");
											if (queryIndex > 0)
												baseRequestStr = baseRequestStr.substring(0, queryIndex);

											boolean autoCreateMultibitratePlaylist = cupertinoAppContext.isAutoCreateMultibitratePlaylist();
											boolean useCalculatedVideoBitrate = cupertinoAppContext.isUseCalculatedVideoBitrate();
											boolean useCalculatedAudioBitrate = cupertinoAppContext.isUseCalculatedAudioBitrate();
											boolean calculatePlaylistBitrates = cupertinoAppContext.isCalculatePlaylistBitrates();
											boolean calculateCodecs = cupertinoAppContext.isCalculateCodecs();
											boolean calculateResolution = cupertinoAppContext.isCalculateResolution();
											boolean relativePlaylistPlaylists = cupertinoAppContext.isRelativePlaylistPlaylists();
											int defaultVideoBitrate = cupertinoAppContext.getDefaultVideoBitrate();
											int defaultAudioBitrate = cupertinoAppContext.getDefaultAudioBitrate();
											// The DVR bitrate figures start at the configured
											// defaults and are replaced only when the store
											// reports audio. They stay at the defaults when
											// bitrate calculation is off or the store is not
											// found.
											int dvrAudioBitrate = defaultAudioBitrate;
											int dvrTotalBitrate = defaultVideoBitrate;
											int maxCalulatedAudioBitrate = cupertinoAppContext.getMaxCalulatedAudioBitrate();
											int maxCalulatedVideoBitrate = cupertinoAppContext.getMaxCalulatedVideoBitrate();
											int bitrateAdjustmentFactor = cupertinoAppContext.getBitrateAdjustmentFactor();
											String resolutionAttr = "";
											String codecsAttr = "";
											String audioCodecsAttr = "";
											LiveStreamPacketizerCupertino cupertinoPacketizer = null;
											boolean addAudioOnlyRendition = false;
											IHTTPStreamerCupertinoIndex fileIndex = null;

											// Codec, resolution and bitrate details are gathered
											// only when the wrapper will list renditions or needs
											// calculated bitrates. Otherwise the configured
											// defaults go into the playlist unchanged.
											if (autoCreateMultibitratePlaylist || calculatePlaylistBitrates) {
												if (isDvr) {
													if (isDvrRepeater) {
														// Create the local dvr store.
														startDvrRepeat(httpStreamerAppContext, streamParts.repeaterName);
													}

													String streamName = streamParts.resolvedName;
													IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
													if (streamManager == null) {
														if (isDvrRepeater)
															requestPending = true;
														else
															WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.regionMatches(121 - 68, ""), FileChunk.regionMatches(1239 / 210, ""), requestStr, streamName));
													} else {
														String generation = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
														IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(generation);
														if (dvrStreamStore == null) {
															if (isDvrRepeater)
																requestPending = true;
															else
																WMSLoggerFactory.getLogger(selfClass).warn(String.format(FileChunk.regionMatches(61 * 43, ""), Base64.substring("", 55 * 53), requestStr, generation));
														} else {
															IDvrManifest manifest = dvrStreamStore.getManifest();
															// The playlist request is converted to the
															// manifest's time scale, so the codec entry and
															// bitrate lookups below are taken at the window's
															// start.
															DvrPlaylistRequest timeScaledRequest = DvrTimeScaleUtils.convertToDvrTimeScale(manifest.getTimeMap(), dvrPlaylistRequest);
															// An audio-only rendition is offered only when
															// multi-bitrate wrappers are enabled and the store
															// has video. A store with audio only gets no
															// separate audio rendition.
															addAudioOnlyRendition = cupertinoAppContext.isAutoCreateMultibitratePlaylist();
															if (!dvrStreamStore.hasVideo())
																addAudioOnlyRendition = false;

															String audioCodecsStr = null;
															if (dvrStreamStore.hasAudio()) {
																DvrManifestCodecEntry audioCodecEntry = manifest.getCodecEntryForTime(timeScaledRequest.getPlaylistStart());
																if (audioCodecEntry != null && audioCodecEntry instanceof DvrManifestCodecEntry)
																	audioCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoAudioToCodecsStr(((DvrManifestCodecEntry) audioCodecEntry).getAudioCodec());
																// With audio, the total starts from the audio
																// bitrate and the video bitrate is added below. For
																// example, audio 128000 and video 2000000 give a
																// total of 2128000 and an audio bitrate of 128000.
																// The code passes 8 in the audio branch and 9 in the
																// video branch.
																dvrAudioBitrate = dvrPlayerAdapter.calcBitrate(dvrStreamStore, 8, timeScaledRequest.getPlaylistStart());
																dvrTotalBitrate = dvrAudioBitrate;
															}

															String videoCodecsStr = null;
															String videoResolutionStr = null;
															if (dvrStreamStore.hasVideo()) {
																DvrManifestCodecEntry videoCodecEntry = dvrStreamStore.getManifest().getCodecEntryForTime(0L);
																if (videoCodecEntry != null && videoCodecEntry instanceof DvrManifestCodecEntry) {
																	MediaCodecInfoVideo videoCodec = ((DvrManifestCodecEntry) videoCodecEntry).getVideoCodec();
																	videoCodecsStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToCodecsStr(videoCodec, false);
																	videoResolutionStr = LiveStreamPacketizerCupertinoUtils.codecInfoVideoToResolutionStr(videoCodec);
																}
																dvrTotalBitrate += dvrPlayerAdapter.calcBitrate(dvrStreamStore, 9, timeScaledRequest.getPlaylistStart());
															}

															// The codecs value joins video and audio with a
															// separator when both are known, uses either one
															// alone otherwise, and is left out entirely when
															// neither is known.
															String combinedCodecsStr;
															if (videoCodecsStr != null && audioCodecsStr != null)
																combinedCodecsStr = videoCodecsStr + Base64.substring("", 127 + 86) + audioCodecsStr;
															else if (videoCodecsStr != null)
																combinedCodecsStr = videoCodecsStr;
															else if (audioCodecsStr != null)
																combinedCodecsStr = audioCodecsStr;
															else
																combinedCodecsStr = null;

															if (audioCodecsStr != null)
																audioCodecsAttr = FileChunk.regionMatches(955 / 193, "") + audioCodecsStr + "";
															if (combinedCodecsStr != null)
																codecsAttr = Base64.substring("", 101 + 40) + combinedCodecsStr + "";
															if (videoResolutionStr != null)
																resolutionAttr = Base64.substring("", -10 - 62) + videoResolutionStr;
														}
													}
												} else if (isLive) {
													MediaStreamMap mediaStreamMap = appInstance.getStreams();

													if (isRepeater)
														startLiveStreamRepeat(httpStreamerAppContext, streamParts.repeaterName);

													ILiveStreamPacketizer livePacketizer = mediaStreamMap.getLiveStreamPacketizer(streamParts.resolvedName, this.liveStreamPacketizer, false);
													if (livePacketizer == null) {
														if (isRepeater)
															requestPending = true;
														else
															WMSLoggerFactory.getLogger(selfClass).warn(Base64.substring("", -9 - -30) + requestStr + Base64.substring("", 55 * 5) + streamParts.resolvedName);
													} else {
														// For live streams the codecs, audio codecs and
														// resolution come straight from the packetizer,
														// which also decides whether an audio-only rendition
														// is offered.
														cupertinoPacketizer = (LiveStreamPacketizerCupertino) livePacketizer;
														addAudioOnlyRendition = cupertinoPacketizer.isAudioOnlyRendition();
														String codecsStr = cupertinoPacketizer.getCodecsStr();
														if (codecsStr != null)
															codecsAttr = FileChunk.regionMatches(-22 - 21, "") + codecsStr + "";
														String codecsAudioStr = cupertinoPacketizer.getCodecsAudioStr();
														if (codecsAudioStr != null)
															audioCodecsAttr = FileChunk.regionMatches(31 * 21, "") + codecsAudioStr + "";
														String resolutionStr = cupertinoPacketizer.getResolutionStr();
														if (resolutionStr != null)
															resolutionAttr = Base64.substring("", 1221 / 220) + resolutionStr;
													}
												} else {
													// For files, an audio-only rendition is offered only
													// when the index reports both a positive audio
													// bitrate and a positive video bitrate.
													fileIndex = ((HTTPStreamerSessionCupertino) httpSession).getIndex(httpStreamerAppContext, httpSession, fileName, streamParts.streamExt, streamParts.resolvedName, playStart, playDuration);
													if (fileIndex != null) {
														addAudioOnlyRendition = fileIndex.getAudioBitrate() > 0 && fileIndex.getVideoBitrate() > 0;
														String codecsStr = fileIndex.getCodecsStr();
														if (codecsStr != null)
															codecsAttr = Base64.substring("", -39 - 41) + codecsStr + "";
														String codecsAudioStr = fileIndex.getCodecsAudioStr();
														if (codecsAudioStr != null)
															audioCodecsAttr = FileChunk.regionMatches(99 + 50, "") + codecsAudioStr + "";
														String resolutionStr = fileIndex.getResolutionStr();
														if (resolutionStr != null)
															resolutionAttr = Base64.substring("", 97 + 96) + resolutionStr;
													}
												}
											}

											// Any source that could not be found while a repeater
											// is warming up aborts the wrapper here, so the client
											// never receives a wrapper built from default values.
											if (requestPending)
												break process;

											// The calculated bitrate replaces the default only
											// when positive. It is scaled by a percentage and then
											// capped. For example, 1000000 with factor 110 gives
											// 1100000, and a cap of 1000000 brings it back to
											// 1000000. A cap of 0 or less disables capping. The
											// multiplication is done in long before the int cast.
											if (useCalculatedVideoBitrate) {
												long calculatedBitrate = 0L;
												if (cupertinoPacketizer != null)
													calculatedBitrate = cupertinoPacketizer.getCalculatedBitrate();
												else if (isDvr)
													calculatedBitrate = dvrTotalBitrate;
												else if (fileIndex != null)
													calculatedBitrate = fileIndex.getAudioBitrate() + fileIndex.getVideoBitrate() + fileIndex.getID3Bitrate(false);

												if (calculatedBitrate > 0L)
													calculatedBitrate = calculatedBitrate * bitrateAdjustmentFactor / 100L;

												if (calculatedBitrate > 0L) {
													defaultVideoBitrate = (int) calculatedBitrate;
													if (maxCalulatedVideoBitrate > 0 && defaultVideoBitrate > maxCalulatedVideoBitrate)
														defaultVideoBitrate = maxCalulatedVideoBitrate;
												}
											}

											// The audio bitrate is worked out the same way. For
											// files it adds the ID3 bitrate with true, while the
											// total above passes false.
											if (useCalculatedAudioBitrate) {
												long calculatedBitrate = 0L;
												if (cupertinoPacketizer != null)
													calculatedBitrate = cupertinoPacketizer.getCalculatedAudioBitrate();
												else if (isDvr)
													calculatedBitrate = dvrAudioBitrate;
												else if (fileIndex != null)
													calculatedBitrate = fileIndex.getAudioBitrate() + fileIndex.getID3Bitrate(true);

												if (calculatedBitrate > 0L)
													calculatedBitrate = calculatedBitrate * bitrateAdjustmentFactor / 100L;

												if (calculatedBitrate > 0L) {
													defaultAudioBitrate = (int) calculatedBitrate;
													if (maxCalulatedAudioBitrate > 0 && defaultAudioBitrate > maxCalulatedAudioBitrate)
														defaultAudioBitrate = maxCalulatedAudioBitrate;
												}
											}

											// Codec and resolution attributes are gathered first
											// and then emptied when their settings are off, so the
											// settings decide only what is printed, not what was
											// looked up.
											if (!calculateCodecs) {
												codecsAttr = "";
												audioCodecsAttr = "";
											}
											if (!calculateResolution)
												resolutionAttr = "";

											// The version line defaults to 2 and is written only
											// for a positive value. A context that returns 0 or
											// less drops the line altogether.
											int extXVersion = 2;
											if (httpStreamerAppContext != null && httpStreamerAppContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
												extXVersion = ((HTTPStreamerApplicationContextCupertinoStreamer) httpStreamerAppContext).getExtXVersion();

											// Each entry is a descriptor line followed by a URL
											// line. The URL is either relative or the playlist
											// host plus the URL-encoded base path, followed by the
											// session query string. The optional second pair adds
											// the audio-only parameter before that query string.
											StringBuffer playlistBuilder = new StringBuffer();
											playlistBuilder.append(Base64.substring("", 17 * 11));
											if (extXVersion > 0)
												playlistBuilder.append(FileChunk.regionMatches(-25 - 57, "").replace("", extXVersion + "") + "\n");
											playlistBuilder.append(FileChunk.regionMatches(924 / 244, "") + defaultVideoBitrate + codecsAttr + resolutionAttr + "\n");
											playlistBuilder.append((relativePlaylistPlaylists ? FileChunk.regionMatches(53 * 33, "") : httpPlaylistHost + "" + HTTPStreamerUtils.urlEncode(baseRequestStr)) + "" + sessionStreamQueryStr + "\n");
											if (autoCreateMultibitratePlaylist && addAudioOnlyRendition) {
												playlistBuilder.append(Base64.substring("", 21 + 42) + defaultAudioBitrate + audioCodecsAttr + "\n");
												playlistBuilder.append((relativePlaylistPlaylists ? Base64.substring("", 40 - -4) : httpPlaylistHost + "" + HTTPStreamerUtils.urlEncode(baseRequestStr)) + "" + audioOnlyQueryParameter + "" + sessionStreamQueryStr + "\n");
											}
											playlistStr = playlistBuilder.toString();
										} else {
											// An existing session gets the real playlist. DVR
											// first makes sure the repeat is running and the store
											// exists, then waits until the adapter reports the
											// requested window is ready.
											if (isDvr) {
												// The dvr store is used to create the live playlist.
												if (isDvrRepeater) {
													// Create the local dvr store.
													startDvrRepeat(httpStreamerAppContext, streamParts.repeaterName);
												}

												IDvrStreamStore dvrStreamStore = null;

												String streamName = streamParts.resolvedName;
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, true);
												if (streamManager == null) {
													if (isDvrRepeater) {
														requestPending = true;
														break process;
													}
													WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.substring("", 511 / 74), FileChunk.regionMatches(358 / 69, ""), requestStr, streamName));
													break process;
												}

												String generation = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);
												dvrStreamStore = streamManager.getStreamStore(generation);
												if (dvrStreamStore == null) {
													if (isDvrRepeater) {
														requestPending = true;
														break process;
													}
													WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.substring("", 56 - 47), Base64.substring("", 6 + 67), requestStr, generation));
													break process;
												}

												if (!dvrPlayerAdapter.isPlaylistReady(dvrStreamStore, dvrPlaylistRequest)) {
													requestPending = true;
													break process;
												}

												byte[] playlistBuffer = null;

												// A multi-bitrate absolute playlist is used only
												// when the alignment spans more than one store.
												// Otherwise the single-store form is used, still
												// given the alignment, which may be null.
												boolean useMultibitratePlaylist = playlistAlignment != null && playlistAlignment.size() > 1;
												if (useMultibitratePlaylist)
													playlistBuffer = ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).getMultibitrateAbsolutePlaylist(httpStreamerAppContext, dvrStreamStore, isAudioOnly, dvrPlaylistRequest, playlistAlignment);
												else
													playlistBuffer = ((DvrPlayerAdapterCupertino) dvrPlayerAdapter).getAbsolutePlaylist(httpStreamerAppContext, dvrStreamStore, isAudioOnly, dvrPlaylistRequest, playlistAlignment);
												// An empty buffer means the DVR has nothing to list
												// yet. The request is parked rather than answered
												// with an empty playlist.
												if (ArrayUtils.isEmpty(playlistBuffer)) {
													requestPending = true;
													break process;
												}

												playlistStr = new String(playlistBuffer);
												// The DVR playlist carries two placeholders. One
												// takes the query string without DVR parameters and
												// the other takes the full session query string.
												playlistStr = playlistStr.replace(Base64.substring("", 165 / 32), nonDvrStreamQueryStr);
												playlistStr = playlistStr.replace(Base64.substring("", 919 / 175), sessionStreamQueryStr);
											} else if (isLive) {
												MediaStreamMap mediaStreamMap = appInstance.getStreams();

												if (isRepeater)
													startLiveStreamRepeat(httpStreamerAppContext, streamParts.repeaterName);

												ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamParts.resolvedName, this.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null) {
													if (isRepeater) {
														requestPending = true;
														break process;
													}
													WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.regionMatches(-11 - -24, "") + requestStr + Base64.substring("", 78 + 61) + streamParts.resolvedName);
													break process;
												}

												// Live playlists are read from the packetizer in
												// audio-only or full form. An empty one parks the
												// request until segments exist.
												if (isAudioOnly) {
													playlistStr = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getPlaylistAudioStr();
												} else {
													playlistStr = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getPlaylistStr();
												}

												if (((LiveStreamPacketizerCupertino) liveStreamPacketizer).isEmptyPlaylist()) {
													requestPending = true;
													break process;
												}
											} else {
												HTTPStreamerSessionCupertino cupSession = (HTTPStreamerSessionCupertino) httpSession;
												cupertinoIndex = cupSession.getIndex(httpStreamerAppContext, httpSession, fileName, streamParts.streamExt, streamParts.resolvedName, playStart, playDuration);
												if (cupertinoIndex == null)
													break process;

												playlistStr = cupertinoIndex.getPlaylistStr(isAudioOnly);
											}
											// Both DVR and live playlists pass through placeholder
											// substitution as well, including their already
											// substituted query strings.
											isPlaylistIndex = true;
										}

										// A null or empty playlist writes nothing. For repeaters
										// it parks the request; otherwise the request falls
										// through to 404.
										if (playlistStr != null && playlistStr.length() > 0) {

											// Every placeholder is replaced with URL-encoded
											// values, and the parameter name placeholders take the
											// configured query parameter names, so playlist links
											// use the same names the handlers parse.
											if (isPlaylistIndex) {
												playlistStr = playlistStr.replace(FileChunk.regionMatches(57 * 7, ""), httpPlaylistHost);
												playlistStr = playlistStr.replace(Base64.substring("", 573 / 161), HTTPStreamerUtils.urlEncode(appName));
												playlistStr = playlistStr.replace(Base64.substring("", 51 * 35), HTTPStreamerUtils.urlEncode(appInstanceName));
												playlistStr = playlistStr.replace(FileChunk.regionMatches(-26 - 5, ""), HTTPStreamerUtils.urlEncode(fileName));
												playlistStr = playlistStr.replace(FileChunk.regionMatches(79 - 41, ""), nonDvrStreamQueryStr);
												playlistStr = playlistStr.replace(Base64.substring("", 33 * 55), sessionStreamQueryStr);
												playlistStr = playlistStr.replace(FileChunk.regionMatches(431 / 76, ""), "" + audioOnlyQueryParameter);
												playlistStr = playlistStr.replace(FileChunk.regionMatches(15 * 53, ""), "" + playStartQueryParameter);
												playlistStr = playlistStr.replace(Base64.substring("", 19 * 15), "" + playDurationQueryParameter);
											}

											if (debugLog) {
												System.out.println(playlistMimeType + FileChunk.regionMatches(63 * 49, "") + playlistStr);
											}

											if (httpSession != null)
												httpSession.addUserHTTPHeaders(response);

											// User headers from the session are added before the
											// standard headers, so setHeader calls here overwrite
											// any user header with the same name.
											response.setHeader(FileChunk.regionMatches(23 * 23, ""), playlistMimeType);
											response.setHeader(FileChunk.regionMatches(107 - 11, ""), "");
											response.setHeader(FileChunk.regionMatches(-64 - 8, ""), getHTTPDate());
											OutputStream out = response.getOutputStream();
											byte[] playlistData = playlistStr.getBytes();
											out.write(playlistData);
											responseSet = true;

											// The output counter is charged with the body length
											// plus the response header size, counted as one
											// message.
											if (playlistData != null && httpSession != null)
												httpSession.getIOPerformanceCounter().incrementMessagesOut(playlistData.length + response.getHeaderSize(), 1);
										} else if (isRepeater || isDvrRepeater)
											requestPending = true;
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(selfClass).error(FileChunk.regionMatches(44 + 48, "") + e.toString());
				e.printStackTrace();
			}
		}

		// Same exit as the other handlers: parked as the original RTMP message when pending,
		// otherwise 404 when no response was written.
		if (!responseSet) {
			if (requestPending) {
				rtmpSession.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			} else
				response.setResponseCode(404);
		}
	}

	/**
	 * Returns the encryption key for a stream. It never creates a session, so the request must
	 * carry a session ID. Encryption info comes from a fixed internal asset for DVR, from the
	 * packetizer for live, or from the session's index for files. Only info marked internal is
	 * served: the module hooks may reject or redirect the session before the key bytes are
	 * written.
	 */
	public void onEncKey(long nowTC, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response) {
		boolean responseSet = false;
		boolean requestPending = false;

		RtmpSessionInfo rtmpSession = (RtmpSessionInfo) session.getAttribute(Base64.substring("", 106 - 23));
		process: {
			try {
				String requestStr = request.getHeader(Base64.substring("", 295 / 91));
				if (requestStr != null) {
					requestStr = HTTPStreamerUtils.urlDecode(requestStr);
					if (debugLog)
						WMSLoggerFactory.getLogger(selfClass).info(FileChunk.regionMatches(39 * 27, "") + requestStr);

					CupertinoStreamingURL cupertinoStreamingURL = new CupertinoStreamingURL(requestStr, true);

					if (cupertinoStreamingURL != null) {
						String appName = cupertinoStreamingURL.getAppName();
						String appInstanceName = cupertinoStreamingURL.getAppInstanceName();
						String fileName = cupertinoStreamingURL.getStreamName();
						String streamQueryStr = cupertinoStreamingURL.getQueryStr();
						Map<String, String> queryMap = HTTPUtils.splitQueryStr(streamQueryStr);
						boolean isAudioOnly = queryMap.containsKey(audioOnlyQueryParameter);

						// This uses the four-argument overload, unlike the availability and
						// playlist handlers, which pass an extra true.
						IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
						if (httpStreamerAppContext == null) {
							WMSLoggerFactory.getLogger(selfClass).warn(Base64.substring("", 384 / 115) + requestStr + FileChunk.regionMatches(54 - -12, "") + appName + "" + appInstanceName);
						} else {
							IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
							setThreadContext(appInstance);

							String streamDomainStr = getStreamDomainStr(appInstance, fileName);

							boolean isLive = isLive(appInstance);
							boolean isRepeater = isRepeater(appInstance);
							boolean isDvrRepeater = isDvrRepeater(appInstance);
							boolean isDvr = isDvr(queryMap);
							String dvrId = determineDvrId(isDvr, isDvrRepeater);

							String httpSessionID = parseSessionId(streamQueryStr);
							HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
							IHTTPStreamerSession httpSession = null;
							if (httpSessionID != null)
								httpSession = httpStreamerContext.getSessions().getSession(httpSessionID);

							// Without a matching session, stream resolution falls back to a
							// phantom session built from the request.
							HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isDvr ? isDvrRepeater : isRepeater, fileName);
							// Only answer when the stream name could be resolved.
							if (streamParts.resolvedName != null) {
								// A session is validated on its first key request if needed,
								// touched, and bound to the connection. isValidSession then
								// follows isActive(), so an inactive session gets no key and ends
								// in 404.
								boolean isValidSession = true;
								if (httpSession != null) {
									if (!httpSession.isValidated())
										markSessionValid(appInstance, streamParts.resolvedName, streamParts.streamExt, streamQueryStr, Base64.substring("", 61 * 25), httpSession, request.getRemoteAddr());
									httpSession.touch(nowTC);

									isValidSession = httpSession.isActive();
									rtmpSession.addHTTPSession(httpSession);
								}

								if (!httpSession.isValidated()) {
									WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.regionMatches(809 / 242, "") + requestStr + FileChunk.regionMatches(105 + 58, ""));
									response.setResponseCode(403);
									responseSet = true;
								} else if (isValidSession && httpSession != null) {
									long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
									long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();

									String playStartStr = queryMap.get(playStartQueryParameter);
									if (playStartStr != null) {
										try {
											playStart = Long.parseLong(playStartStr);
										} catch (Exception e) {
										}
									}
									String playDurationStr = queryMap.get(playDurationQueryParameter);
									if (playDurationStr != null) {
										try {
											playDuration = Long.parseLong(playDurationStr);
										} catch (Exception e) {
										}
									}

									// The session ID is added to the query map here, but this
									// handler builds no URLs from it.
									queryMap.put(FileChunk.regionMatches(21 * 11, ""), httpSession.getSessionId());

									CupertinoEncInfo cei = null;
									// The DVR branch only checks that the stream manager and the
									// store for the session's generation exist. The key info
									// itself does not depend on the store.
									if (isDvr) {
										String streamName = streamParts.resolvedName;
										IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, false);
										if (streamManager == null) {
											WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.regionMatches(61 * 3, "") + requestStr + Base64.substring("", 311 / 93) + streamName);
											break process;
										}

										String generation = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);

										IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(generation);
										if (dvrStreamStore == null) {
											WMSLoggerFactory.getLogger(selfClass).warn(Base64.substring("", 333 / 62) + requestStr + FileChunk.regionMatches(58 - 13, "") + generation);
											break process;
										}

										// DVR key info is built from a fixed asset identifier and
										// marked internal, so it always takes the module-hook path
										// below.
										String assetId = Base64.substring("", 40 - -23);
										cei = new CupertinoEncInfo(assetId, assetId.getBytes(), FileChunk.regionMatches(940 / 241, ""));
										cei.setInternal(true);
									} else if (isLive) {
										MediaStreamMap mediaStreamMap = appInstance.getStreams();
										ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamParts.resolvedName, this.liveStreamPacketizer, false);
										if (liveStreamPacketizer == null) {
											WMSLoggerFactory.getLogger(selfClass).warn(Base64.substring("", 3 * 15) + requestStr + Base64.substring("", -29 - -8) + this.liveStreamPacketizer);
											break process;
										}

										// Live key info comes from the packetizer. It may be null
										// or not internal, and in either case nothing is written
										// and the request ends in 404.
										cei = ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getEncryptionInfo();
									} else {
										IHTTPStreamerCupertinoIndex cupertinoIndex = httpSession == null ? null : ((HTTPStreamerSessionCupertino) httpSession).getIndex(httpStreamerAppContext, httpSession, fileName, streamParts.streamExt, streamParts.resolvedName, playStart, playDuration);
										if (cupertinoIndex == null)
											break process;

										cei = cupertinoIndex.getEncInfo();
									}

									// onHTTPCupertinoEncryptionKeyRequest runs before the accept
									// and redirect checks, so a module can reject or redirect the
									// session for this key request.
									if (cei != null && cei.isInternal()) {
										appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyRequest((HTTPStreamerSessionCupertino) httpSession, request, response);

										if (!httpSession.isAcceptSession()) {
											WMSLoggerFactory.getLogger(selfClass).warn(Base64.substring("", 3 * 37) + requestStr + FileChunk.regionMatches(-15 + 121, ""));

											response.setResponseCode(403);
											responseSet = true;
										} else if (httpSession.isRedirectSession()) {
											WMSLoggerFactory.getLogger(selfClass).info(Base64.substring("", 11 * 39) + requestStr + Base64.substring("", 49 - -41) + httpSession.getSessionId() + FileChunk.regionMatches(47 * 61, "") + httpSession.getRedirectSessionURL());
											httpSession.doSessionRedirect(response);
											responseSet = true;
										} else {
											// A second hook sees the key bytes before they are
											// written. A null key leaves responseSet false, so the
											// request ends in 404.
											byte[] data = cei.getEncKeyBytes();
											if (data != null) {
												appInstance.getModFunctions().onHTTPCupertinoEncryptionKeyData((HTTPStreamerSessionCupertino) httpSession, request, response, data);
												if (httpSession != null)
													httpSession.addUserHTTPHeaders(response);
												response.setHeader(Base64.substring("", 199 / 43), keyMimeType);
												response.setHeader(Base64.substring("", 922 / 245), "");
												response.setHeader(Base64.substring("", 72 + 64), getHTTPDate());
												OutputStream out = response.getOutputStream();
												out.write(data);

												if (data != null && httpSession != null)
													httpSession.getIOPerformanceCounter().incrementMessagesOut(data.length + response.getHeaderSize(), 1);

												responseSet = true;
											}
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(selfClass).error(FileChunk.regionMatches(7 * 19, "") + e.toString());
				e.printStackTrace();
			}
		}

		// Nothing in this handler sets requestPending, so every unanswered key request ends in
		// 404.
		if (!responseSet) {
			if (requestPending) {
				rtmpSession.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			} else
				response.setResponseCode(404);
		}
	}

	/**
	 * Serves one media chunk. It finds or creates the session, validates and touches it, checks
	 * the stream domain, accept and redirect rules, then parses the chunk file name from the last
	 * path segment. The chunk comes from the DVR store, the file index or the live packetizer,
	 * depending on the session type. It writes the chunk's blocks to the response, counts the
	 * bytes against both the stream and the session, and ends in 404 when no chunk is found.
	 */
	public void onMediaFile(long nowTC, IoSession session, IVHost vhost, IHTTPRequest request, IHTTPResponse response) {
		boolean responseSet = false;
		boolean requestPending = false;

		RtmpSessionInfo rtmpSession = (RtmpSessionInfo) session.getAttribute(FileChunk.regionMatches(53 + 57, ""));
		// Declared outside the labeled block so the byte total is accumulated across all blocks of
		// the chunk.
		int chunkByteSize = 0;
		process: {
			try {
				String requestStr = request.getHeader(FileChunk.regionMatches(43 * 57, ""));
				if (requestStr != null) {
					requestStr = HTTPStreamerUtils.urlDecode(requestStr);
					if (debugLog)
						WMSLoggerFactory.getLogger(selfClass).info(FileChunk.regionMatches(468 / 74, "") + requestStr);

					CupertinoStreamingURL cupertinoStreamingURL = new CupertinoStreamingURL(requestStr, true);
					String appName = cupertinoStreamingURL.getAppName();
					String appInstanceName = cupertinoStreamingURL.getAppInstanceName();
					String fileName = cupertinoStreamingURL.getStreamName();
					String streamQueryStr = cupertinoStreamingURL.getQueryStr();
					Map<String, String> queryMap = HTTPUtils.splitQueryStr(streamQueryStr);
					boolean isAudioOnly = queryMap.containsKey(audioOnlyQueryParameter);

					IHTTPStreamerApplicationContext httpStreamerAppContext = getHTTPStreamerAppContext(vhost, appName, appInstanceName, getAdapterName());
					if (httpStreamerAppContext == null) {
						WMSLoggerFactory.getLogger(selfClass).warn(Base64.substring("", 74 + 85) + requestStr + FileChunk.regionMatches(34 - 56, "") + appName + "" + appInstanceName);
					} else {
						IApplicationInstance appInstance = httpStreamerAppContext.getAppInstance();
						setThreadContext(appInstance);

						String streamDomainStr = getStreamDomainStr(appInstance, fileName);

						boolean isLive = isLive(appInstance);
						boolean isRepeater = isRepeater(appInstance);
						boolean isDvrRepeater = isDvrRepeater(appInstance);
						boolean isDvr = isDvr(queryMap);
						String dvrId = determineDvrId(isDvr, isDvrRepeater);

						String httpSessionID = parseSessionId(streamQueryStr);

						HTTPStreamerContext httpStreamerContext = vhost.getHTTPStreamerContext();
						IHTTPStreamerSession httpSession = null;
						if (httpSessionID != null)
							httpSession = httpStreamerContext.getSessions().getSession(httpSessionID);

						// Chunk requests create a session when the ID is unknown. The requested ID
						// is passed along, so a client whose session expired can carry on under
						// the same ID.
						boolean isNewSessionCreated = false;
						// use the same session id or create a new one
						if (httpSession == null) {
							httpSession = createSession(request, appInstance, httpSessionID, streamDomainStr);
							isNewSessionCreated = true;
						}

						HTTPStreamerStreamNameParts streamParts = resolveStreamName(createPhantomSessionIfNeeded(httpSession, request), appInstance, isDvr ? isDvrRepeater : isRepeater, fileName);
						// Only answer when the stream name could be resolved.
						if (streamParts.resolvedName != null) {
							// A DVR session created here gets a DvrSessionInfo without a playlist
							// request or alignment. Chunk lookups for it therefore run without
							// alignment.
							if (isNewSessionCreated) {
								httpSession.setStreamExt(streamParts.streamExt);
								httpSession.setStreamName(streamParts.resolvedName);

								if (isDvr) {
									DvrSessionInfo dvrSessionInfo = new DvrSessionInfo(appInstance, dvrId);
									httpSession.setDvrSessionInfo(dvrSessionInfo);
								}
							}

							boolean isValidSession = true;
							// The streaming mode comes from the session. A value of 0 means it has
							// not been set, and it is derived below from the live and DVR flags.
							int streamingMode = 0;
							if (httpSession != null) {
								if (!httpSession.isValidated())
									markSessionValid(appInstance, streamParts.resolvedName, streamParts.streamExt, streamQueryStr, FileChunk.regionMatches(39 * 57, ""), httpSession, request.getRemoteAddr());

								httpSession.touch(nowTC);

								isValidSession = httpSession.isActive();
								streamingMode = httpSession.getSessionType();
								rtmpSession.addHTTPSession(httpSession);
							}

							if (!httpSession.isValidated()) {
								WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.regionMatches(-50 - 38, "") + requestStr + Base64.substring("", 101 + 46));
								response.setResponseCode(403);
								responseSet = true;
							} else {
								if (isNewSessionCreated)
									notifySessionCreate(httpSession, appInstance);

								if (!httpSession.isValidStreamDomainStr(streamDomainStr)) {
									WMSLoggerFactory.getLogger(selfClass).warn(Base64.substring("", 53 * 3) + requestStr + Base64.substring("", 68 + 121) + streamDomainStr + FileChunk.regionMatches(45 * 27, "") + httpSession.validStreamDomainToString());
									response.setResponseCode(403);
									responseSet = true;
								} else if (isValidSession) {
									if (httpSession != null && !httpSession.isAcceptSession()) {
										WMSLoggerFactory.getLogger(selfClass).warn(FileChunk.regionMatches(3 * 33, "") + requestStr + FileChunk.regionMatches(-11 - -52, ""));
										response.setResponseCode(403);
										responseSet = true;
									} else if (httpSession.isRedirectSession()) {
										WMSLoggerFactory.getLogger(selfClass).info(Base64.substring("", 688 / 115) + requestStr + Base64.substring("", -55 - 39) + httpSession.getSessionId() + FileChunk.regionMatches(185 / 55, "") + httpSession.getRedirectSessionURL());
										httpSession.doSessionRedirect(response);
										responseSet = true;
									} else {
										// The chunk file name is the text after the last marker in
										// the request, cut at the next marker. It is later parsed
										// for the chunk index and stream mode.
										int chunkIndexStart = requestStr.lastIndexOf("");
										if (chunkIndexStart >= 0) {
											String chunkFilename = requestStr.substring(chunkIndexStart + 1);
											int pIndex = chunkFilename.indexOf("");
											if (pIndex >= 0)
												chunkFilename = chunkFilename.substring(0, pIndex);

											if (streamingMode == 0)
												streamingMode = determineSessionType(isLive, isDvr);

											long playStart = httpSession == null ? 0 : httpSession.getPlayStart();
											long playDuration = httpSession == null ? -1 : httpSession.getPlayDuration();

											String playStartStr = queryMap.get(playStartQueryParameter);
											if (playStartStr != null) {
												try {
													playStart = Long.parseLong(playStartStr);
												} catch (Exception e) {
												}
											}
											String playDurationStr = queryMap.get(playDurationQueryParameter);
											if (playDurationStr != null) {
												try {
													playDuration = Long.parseLong(playDurationStr);
												} catch (Exception e) {
												}
											}

											LiveStreamPacketizerCupertinoChunk cupertinoChunk = null;
											// Mode 3 serves chunks from the DVR store for the
											// session's generation, using the session's playlist
											// alignment so indexes match the playlist the client
											// received.
											if (streamingMode == 3) {
												if (isDvrRepeater) {
													// Create the local dvr store.
													startDvrRepeat(httpStreamerAppContext, streamParts.repeaterName);
												}

												String streamName = streamParts.resolvedName;
												IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrId, streamName, false);
												if (streamManager == null) {
													WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.substring("", -2 - 62), FileChunk.regionMatches(24 - 30, ""), requestStr, streamName));
													break process;
												}

												String generation = getOrDetermineDvrStreamVersion(streamManager, httpSession, streamName);

												IDvrStreamStore dvrStreamStore = streamManager.getStreamStore(generation);
												if (dvrStreamStore == null) {
													WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.substring("", -60 - -25), FileChunk.regionMatches(41 * 61, ""), requestStr, generation));
													break process;
												}

												IDvrMbrPlaylistAlignment playlistAlignment = null;
												if (httpSession != null)
													playlistAlignment = dvrPlayerAdapter.getPlaylistAlignment(httpSession);

												cupertinoChunk = getDvrCupertinoFragments(httpStreamerAppContext, dvrStreamStore, chunkFilename, playlistAlignment);
											} else if (streamingMode == 2) {
												IHTTPStreamerCupertinoIndex cupertinoIndex = httpSession == null ? null : ((HTTPStreamerSessionCupertino) httpSession).getIndex(httpStreamerAppContext, httpSession, fileName, streamParts.streamExt, streamParts.resolvedName, playStart, playDuration);

												if (cupertinoIndex == null)
													break process;

												cupertinoChunk = cupertinoIndex.getChunk(chunkFilename, isAudioOnly);

												((HTTPStreamerSessionCupertino) httpSession).logVODChunk(cupertinoChunk);

											} else {
												// Any other mode is served from the live packetizer.
												// On a repeater the repeat is started first, but a
												// missing packetizer ends in 404 here rather than
												// parking the request.
												MediaStreamMap mediaStreamMap = appInstance.getStreams();
												if (isRepeater) {
													// Create the local live stream.
													startLiveStreamRepeat(httpStreamerAppContext, streamParts.repeaterName);
												}

												ILiveStreamPacketizer liveStreamPacketizer = mediaStreamMap.getLiveStreamPacketizer(streamParts.resolvedName, this.liveStreamPacketizer, false);
												if (liveStreamPacketizer == null) {
													WMSLoggerFactory.getLogger(selfClass).warn(Base64.substring("", 112 + 40) + requestStr + FileChunk.regionMatches(35 * 17, "") + streamParts.resolvedName);
													break process;
												}

												// The audio-only flag selects which packetizer
												// lookup is used. A name that matches no chunk
												// returns null, which ends in 404.
												cupertinoChunk = isAudioOnly ? ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getChunkAudioByFilename(chunkFilename) : ((LiveStreamPacketizerCupertino) liveStreamPacketizer).getChunkByFilename(chunkFilename);
												((HTTPStreamerSessionCupertino) httpSession).logLiveChunk(cupertinoChunk);
											}

											if (cupertinoChunk != null) {
												// The play is logged only when checkAndSetPlayLogged
												// returns false.
												if (!httpSession.checkAndSetPlayLogged())
													WMSLoggerFactory.getLogger(selfClass).info(null, httpSession.getStream(), FileChunk.regionMatches(64 + 19, ""), "", 200, httpSession.getStreamName());
												// The chunk's stream mode picks the mime type: 2
												// uses audioMP3MimeType, 3 uses audioAACMimeType,
												// and any other value keeps videoMimeType.
												String mimeType = videoMimeType;
												switch (cupertinoChunk.getStreamMode()) {
												case 2:
													mimeType = audioMP3MimeType;
													break;
												case 3:
													mimeType = audioAACMimeType;
													break;
												default:
													break;
												}

												if (httpSession != null)
													httpSession.addUserHTTPHeaders(response);

												response.setHeader(Base64.substring("", -18 - -42), mimeType);
												// The caching header value depends on whether the
												// chunk reports itself cacheable.
												response.setHeader(FileChunk.regionMatches(244 / 48, ""), cupertinoChunk.isCacheable() ? FileChunk.regionMatches(253 / 54, "") : FileChunk.regionMatches(55 - 31, ""));
												response.setHeader(Base64.substring("", 82 - 3), getHTTPDate());
												OutputStream out = response.getOutputStream();
												// Blocks are written through the faster interface
												// when the response stream supports it, otherwise
												// through plain OutputStream writes. Each block
												// contributes its own offset and length to the byte
												// count; for example, blocks of 188 and 376 bytes
												// give a chunkByteSize of 564.
												IFasterByteArrayWriteReference fastOut = null;
												if (out instanceof IFasterByteArrayWriteReference)
													fastOut = (IFasterByteArrayWriteReference) out;

												for (LiveStreamingCupertinoBlock block : cupertinoChunk.getBlockList()) {
													if (fastOut != null)
														fastOut.write(block.getBuffer(), block.getOffset(), block.getLen(), true);
													else
														out.write(block.getBuffer(), block.getOffset(), block.getLen());
													chunkByteSize += block.getLen();
												}

												if (debugLog)
													WMSLoggerFactory.getLogger(selfClass).info(FileChunk.regionMatches(5 * 53, "") + chunkByteSize);

												// The stream's counter is charged with the body
												// bytes only. The session's counter also includes
												// the response header size, with one message each.
												if (httpSession != null) {
													IMediaStream stream = httpSession.getStream();
													if (stream != null)
														stream.getMediaIOPerformance().incrementMessagesOut(chunkByteSize, 1);

													httpSession.getIOPerformanceCounter().incrementMessagesOut(chunkByteSize + response.getHeaderSize(), 1);
												}

												responseSet = true;
											}
										}
									}
								}
							}
						}
					}
				}
			} catch (Exception e) {
				WMSLoggerFactory.getLogger(selfClass).error(FileChunk.regionMatches(842 / 249, "") + e.toString());
				e.printStackTrace();
			}
		}

		// Like onEncKey, this handler never sets requestPending, so any chunk that could not be
		// served returns 404.
		if (!responseSet) {
			if (requestPending) {
				rtmpSession.setPendingRequest(((HTTPStreamerRequest) request).getRTMPRequest());
			} else
				response.setResponseCode(404);
		}
	}

	/**
	 * Builds a chunk from DVR data. It parses the index and stream mode from the chunk file name
	 * and lets the playlist alignment redirect the lookup to another store, index and timestamp
	 * delta. It then fetches the video and audio entries and chunks at that index and converts
	 * them through the Cupertino DVR adapter. It returns null when neither track has data at the
	 * index.
	 */
	protected LiveStreamPacketizerCupertinoChunk getDvrCupertinoFragments(IHTTPStreamerApplicationContext httpStreamerAppContext, IDvrStreamStore dvrStreamStore, String chunkFilename, IDvrMbrPlaylistAlignment playlistAlignment) {
		int chunkIndex = LiveStreamPacketizerCupertinoUtils.chunkFilenameToIndex(chunkFilename);
		int streamMode = LiveStreamPacketizerCupertinoUtils.chunkFilenameToStreamMode(chunkFilename);
		boolean audioOnly = false;
		// Stream modes 2 and 3 are audio-only, which is the same pair the media handler maps to
		// the audio mime types, so video is not fetched for them.
		if (streamMode == 3 || streamMode == 2)
			audioOnly = true;

		IDvrStreamStore actualDvrStreamStore = dvrStreamStore;
		int actualChunkIndex = chunkIndex;
		long timestampDelta = 0;

		DvrMbrAlignedEntry alignedEntry = null;
		// Without an alignment, or when it has no entry for this index, the requested store and
		// index are used with a zero timestamp delta.
		if (playlistAlignment != null)
			alignedEntry = playlistAlignment.getAlignedEntryByIndex(dvrStreamStore, chunkIndex);

		if (alignedEntry != null) {
			actualDvrStreamStore = alignedEntry.actualStore;
			actualChunkIndex = (int) alignedEntry.actualStoreIndex;
			timestampDelta = alignedEntry.delta;
		}

		DvrChunk dvrVideoChunk = null;
		DvrManifestEntry dvrVideoManifestEntry = null;
		DvrChunk dvrAudioChunk = null;
		DvrManifestEntry dvrAudioManifestEntry = null;

		if (actualDvrStreamStore != null) {
			// Video is read only when the request is not audio-only and the store has video. Audio
			// is read whenever the store has audio, so a full chunk combines both tracks at the
			// same index.
			if (!audioOnly && actualDvrStreamStore.hasVideo()) {
				dvrVideoManifestEntry = actualDvrStreamStore.getRecordedEntryByIndex(9, actualChunkIndex);
				dvrVideoChunk = actualDvrStreamStore.getDvrChunkByIndex(9, actualChunkIndex);
			}

			if (actualDvrStreamStore.hasAudio()) {
				dvrAudioManifestEntry = actualDvrStreamStore.getRecordedEntryByIndex(8, actualChunkIndex);
				dvrAudioChunk = actualDvrStreamStore.getDvrChunkByIndex(8, actualChunkIndex);
			}

			// A missing chunk on both tracks logs the store context, the index and both manifest
			// entries, which may be null, and returns null so the caller answers 404.
			if (dvrVideoChunk == null && dvrAudioChunk == null) {
				WMSLoggerFactory.getLogger(selfClass).warn(String.format(Base64.substring("", 99 - 13), FileChunk.regionMatches(120 + 111, ""), actualDvrStreamStore.getContextStr(), Integer.valueOf(actualChunkIndex), dvrAudioManifestEntry, dvrVideoManifestEntry));
				return null;
			}

			DvrPlayerAdapterCupertino dvrPlayerAdapterCupertino = (DvrPlayerAdapterCupertino) dvrPlayerAdapter;
			// The delta from the alignment is passed to the conversion, so chunks taken from an
			// aligned store line up with the timeline of the playlist the client is using.
			LiveStreamPacketizerCupertinoChunk cupertinoChunk = (LiveStreamPacketizerCupertinoChunk) dvrPlayerAdapterCupertino.convertDvrChunks(httpStreamerAppContext, actualDvrStreamStore, streamMode, dvrVideoManifestEntry, dvrVideoChunk, dvrAudioManifestEntry, dvrAudioChunk, timestampDelta);
			return cupertinoChunk;

		}
		// Reached only when the alignment produced an entry whose store is null. The result is the
		// same as a missing chunk.
		return null;
	}
}
