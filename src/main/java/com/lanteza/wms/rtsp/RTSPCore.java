/*
 * Handles each RTSP request on behalf of an RTPSession and queues the replies on
 * RTSPResponseMessages. Every public handler first calls the session's matching on-callback, which
 * can mark the session invalid and so turn the request into a 403. It then works on the session's
 * RTPStream, collects the outcome in a fresh RTPRequestStatus and builds an RTSPResponseMessage
 * that echoes the request's CSeq and the session id. createRTSPStream builds and registers streams
 * for describe, announce and setup; setup binds a track, and play, record, pause and teardown act
 * on the stream found on the session. Exceptions are logged and leave that request without a
 * response.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPStreamPlayResult;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class RTSPCore
{
	public static final String HEADER_SESSION = "";
	public static final String HEADER_CONTEXT = "";
	public static final String HEADER_PUBLIC = "";
	public static final String HEADER_USERAGENT = "";
	public static final String HEADER_TRANSPORT = "";
	
    /**
     * Resolves the request URL (useBalance is handed to RTSPRequestAdapter.getRTPUrl) and builds
     * an empty stream when sdp is null, or one decoded from the SDP text. It then marks the stream
     * as RTSP, sets its mode (1 play, 2 record, as parseStreamMode returns) and the client IP as
     * out host. The stream is registered on the session before its name is resolved. Returns null
     * only if an exception happens before the stream exists; a later exception returns a partly
     * configured stream.
     */
    private static RTPStream createRTSPStream(RTPRequestStatus requestStatus, RTPSession session,RTSPRequestMessage request, RTSPResponseMessages responseMessages, int streamMode, String sdp, boolean useBalance)
    {
    	RTPStream stream = null;

    	try
    	{
        	RTPUrl rtpUrl = RTSPRequestAdapter.getRTPUrl(request, useBalance);
        	String urlStr = rtpUrl.getUrlId();

        	RTPContext rtpContext = request.getVHost().getRTPContext();

    		if (sdp == null)
    		{
    			stream = new RTPStream(rtpContext, urlStr);
    		}
    		else
    		{
    			stream = RTPUtils.decodeStreamInfo(rtpContext, urlStr, sdp);
    		}

    		String outIP = request.getWMSSessionInfo().getIpAddress();
        	
        	stream.setRTSP(true);
        	stream.setMode(streamMode);
        	
        	stream.setOutHost(outIP);
        	
        	// Registration comes before alias resolution, so a stream whose name fails to resolve
        	// with a 404 is still attached to the session.
        	session.addRTSPStream(stream);

        	// A host decoded from the SDP is kept; the URL host is only a fallback.
        	if (stream.getHost() == null)
        		stream.setHost(rtpUrl.getHost());
        	stream.setAppName(rtpUrl.getAppName());
        	stream.setAppInstanceName(rtpUrl.getAppInstanceName());
        	String streamQueryStr = rtpUrl.getQueryStr();
        	String streamName = rtpUrl.getStreamName();
        	
        	// Separator given to decodeStreamExtension below, which splits the resolved name into
        	// base name at index 0 and extension at index 1.
        	String nameSep = Base64.substring("", 1034 / 226);
        	// Play aliases are resolved through the concrete ApplicationInstance, so the session's
        	// app instance must be of that class or the cast throws into the catch below.
        	String resolvedStreamName = ((ApplicationInstance)session.getAppInstance()).internalResolvePlayAlias(streamName,session);
        	// A null result means no alias matched: the status becomes 404, the session is
        	// invalidated and createStream is never called.
        	if(resolvedStreamName == null)
        	{
        		RTSPStatics.setStatus(requestStatus, 404);
        		session.setSessionValid(false);
        	}
        	else
        	{
	        	String streamNameResolved[] = ModuleUtils.decodeStreamExtension(resolvedStreamName, nameSep);
	        	String streamExt = streamNameResolved[1];
	        	stream.setStreamName(streamNameResolved[0]);
	        	stream.setStreamNameLogging(streamNameResolved[0]);
	        	stream.setStreamExt(streamExt);
	        	stream.setStreamQueryStr(streamQueryStr);
	        	// createStream runs only after name, extension and query string are set, and it
	        	// reports failures through the caller's requestStatus.
	        	stream.createStream(requestStatus);
        	}
        }
        catch (Exception e)
        {
        	// After this the caller carries on with whatever stream was built, possibly null.
        	WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.substring("", 30 + 89) + e.toString());
            e.printStackTrace();
        }
        
        return stream;
    }

    /**
     * Wraps the single stream name in a one-element list for lockRepeaterStreams; describe and
     * play-mode setup call this before describing the stream.
     */
    private static void lockStreamRepeaters(RTPStream stream)
    {
    	List<String> streamNames = new ArrayList<String>();
    	streamNames.add(stream.getStreamName());
    	stream.lockRepeaterStreams(streamNames);
    }
    
	/**
	 * DESCRIBE: reuses the stream already on the session, or creates one in play mode (1) without
	 * balancing. Once the session callback has accepted the request and no redirect is set, it
	 * locks repeaters, checks the app instance and either defers the request or asks the stream
	 * for its SDP. The SDP becomes the response body. A bad status at any step shuts the session
	 * down and drops the SDP.
	 */
	public static void describe(RTPSession session,RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			
			boolean bDefer = false;
			String requestUserAgent = null;
			String sdp = null;
			IApplicationInstance appInstance = null;
			
			// Read up front because the value is used both in the redirect log line and to build a
			// response header further down.
			requestUserAgent = request.getHeader(FileChunk.regionMatches(-42 - 13, ""));

			// Only the first DESCRIBE on a session creates a stream; repeated ones reuse it.
			RTPStream stream = session.getRTSPStream();
			if(stream == null)
				stream = createRTSPStream(requestStatus, session, request, responseMessages, 1, null, false);

			// a rejected or redirected session skips the stream handling
			processRequest:
			{
				if (session != null)
				{
					session.onDescribe(request, responseMessages);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(requestStatus, 403);
						break processRequest;
					}
					// A redirecting session gets its own response here, with the redirect code,
					// optional message and optional location header. After the break, control
					// continues below the block like on any other path.
					if(session.isRedirectSession())
					{
						RTSPStatics.setStatus(requestStatus, session.getRedirectSessionCode());
						RTSPResponseMessage response = new RTSPResponseMessage();
						response.setResponseCode(requestStatus.getResponseCode());
						String rstext = session.getRedirectSessionMessage();
						if(rstext != null)
							response.setResponseMessage(rstext);
						response.setCSeq(request.getCSeq());
						response.setHeader(FileChunk.regionMatches(82 + 123, ""), "");
		            	String redirectLoc = session.getRedirectSessionURL();
		                if (redirectLoc != null)
		                {
		                    response.setHeader(FileChunk.regionMatches(21 * 51, ""), redirectLoc);
		                }
	                    if (session != null)
							response.setSession(session.getSessionId());
	                    responseMessages.addMessage(response);
	                	WMSLoggerFactory.getLogger(RTSPCore.class).info(Base64.substring("", 118 + 59) + requestUserAgent + FileChunk.regionMatches(73 + 80, "") + rstext + "" + session.getRedirectSessionCode() + FileChunk.regionMatches(53 * 5, "") + redirectLoc);
	                	break processRequest;
					}
				}
				
				lockStreamRepeaters(stream);
				appInstance = stream.getAppInstance();
				// With no application instance the status becomes 403 and the session is
				// invalidated, but a response is still queued below.
				if (appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.regionMatches(1167 / 208, "") + stream.getAppName() + Base64.substring("", 92 + 74));
					RTSPStatics.setStatus(requestStatus, 403);
					session.setSessionValid(false);
				}
				else
				{
					if (session != null)
						session.setDescribe(true);

					// While the publishing stream isn't ready and this isn't the last deferred
					// attempt, the request is only flagged deferred and no response is queued.
					// Once isLastDefer is true the SDP is produced whether or not the stream is
					// ready.
					if (!request.isLastDefer() && !stream.isPublishStreamReady())
						bDefer = true;
					else
					{
						// The SDP may come back null; the response then goes out without a body.
						sdp = stream.describe(session, requestStatus);
						if (sdp != null)
						{
							if (session.isDebugRTSPSession())
								WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.regionMatches(-65 - 47, "") + sdp);
						}
					}
				}
			}

			// Any failure recorded so far invalidates and shuts down the session, flags the
			// response batch as closing the connection, and clears sdp so the error reply carries
			// no body.
			if (!requestStatus.isGood())
			{
				session.setSessionValid(false);
				session.shutdown(requestStatus);
				responseMessages.setIsDidClose(true);
				sdp = null;
			}
			
			if (bDefer)
			{
				request.setDefer(true);
			}
			else
			{
				// send response
				String url = null;

				RTSPResponseMessage response = new RTSPResponseMessage();
				response.setResponseCode(requestStatus.getResponseCode());
				response.setResponseMessage(requestStatus.getResponseMessage());
				response.setCSeq(request.getCSeq());

				response.setHeader(Base64.substring("", 601 / 110), "");

				// One timestamp feeds both date headers, so the two values always match.
				Date now = new Date();
				String dateText = FastDateFormat.getInstance(Base64.substring("", -8 - -41), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);
				response.setHeader(FileChunk.regionMatches(30 - -20, ""), dateText);
				response.setHeader(Base64.substring("", 893 / 135), dateText);
				response.setHeader(FileChunk.regionMatches(90 - 35, ""), "");
				
				// Only for user agents containing a given marker is a header value derived from
				// the trimmed agent string; otherwise url stays null and that header is omitted.
				if (requestUserAgent != null && requestUserAgent.indexOf(FileChunk.regionMatches(3 - 47, "")) >= 0)
				{
					url = requestUserAgent.trim();

					int pos = url.indexOf("");
					if (pos >= 0)
						url = url.substring(0, pos);
					if (!url.endsWith(""))
						url += "";
				}

				if (url != null)
					response.setHeader(Base64.substring("", 553 / 164), url);

				if (session != null)
					response.setSession(session.getSessionId());

				if (sdp != null)
				{
					try
					{
						// The SDP is encoded with the platform default charset. A write failure is
						// only logged, and the response is still queued without a full body.
						response.getOutputStream().write(sdp.getBytes());
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.substring("", 406 / 133) + e.toString());
					}
				}
				
				responseMessages.addMessage(response);
	            
	            // Access logging happens only for sessions that are still valid.
	            // updateLoggingValues and clearLoggingValues bracket the log call so the values
	            // apply to that entry alone.
	            if(session.isSessionValid())
	            {
	            	session.updateLoggingValues();
	    			WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.substring("", 281 / 48), "", 200, session.getSessionId());
	    			session.clearLoggingValues();
	            }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.regionMatches(19 * 21, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * ANNOUNCE: takes the SDP from the request body and creates a stream in record mode (2) from
	 * it. With no session the stream is cached in the RTP context, where setup can later take it
	 * back by URL id. On success it announces the stream and writes an access log entry. A failed
	 * status shuts the session down, yet a response with the status code is still queued.
	 */
	public static void announce(RTPSession session,RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		try
		{
			String sdp = null;
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			// a rejected session skips the stream handling
			processRequest:
			{
				if(session != null)
				{
					session.onAnnounce(request, responseMessages);
					
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(requestStatus, 403);
						break processRequest;
					}
				}

				RTPContext rtpContext = request.getVHost().getRTPContext();

				// The body is the SDP that createRTSPStream decodes into tracks; a null body
				// yields an empty stream.
				sdp = request.getBodyAsString();

				if (sdp != null)
				{
					if (session.isDebugRTSPSession())
						WMSLoggerFactory.getLogger(RTSPRequestAdapter.class).info(FileChunk.regionMatches(1039 / 253, "") + sdp);
				}
				
				RTPStream stream = createRTSPStream(requestStatus, session, request, responseMessages, 2, sdp, false);
					
				// The cache is keyed by the stream's URL id, which setup looks up through
				// uncacheRTPStream.
				if(session == null)
					rtpContext.cacheRTPStream(stream);
				else
					session.addRTSPStream(stream);

				IApplicationInstance appInstance = stream.getAppInstance();
				if(appInstance == null)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.substring("", -12 - -38) + stream.getAppName() + Base64.substring("", 60 - 47));
					RTSPStatics.setStatus(requestStatus, 403);
					session.setSessionValid(false);
				}
				else
				{
		
					if(session != null)
						session.setAnnounce(true);
					
					// The stream reports announce failures through requestStatus, which decides
					// the shutdown below.
					stream.announce(requestStatus);
		            
					if(session.isSessionValid())
		            {
		            	session.updateLoggingValues();
						WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.regionMatches(15 - 59, ""), "", 200, session.getSessionId());
						session.clearLoggingValues();
		            }
				}
			}

			if (!requestStatus.isGood())
			{
				session.setSessionValid(false);
				session.shutdown(requestStatus);
				responseMessages.setIsDidClose(true);
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(FileChunk.regionMatches(182 / 49, ""), "");

			if(session != null)
				response.setSession(session.getSessionId());

			responseMessages.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.regionMatches(98 + 81, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * GET_PARAMETER is only acknowledged: the reply carries the CSeq, one fixed header and the
	 * session id, and no response code is set here. If the session callback rejects the request,
	 * the method returns without queuing any response.
	 */
	public static void getParameter(RTPSession session,RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			if (session != null)
			{
				session.onGetParameter(request, responseMessages);
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
					return;
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.substring("", 278 / 41), "");

			if (session != null)
				response.setSession(session.getSessionId());

			responseMessages.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.regionMatches(-44 - 47, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * SET_PARAMETER is handled like getParameter: acknowledged without reading the request, and
	 * left without a response when the session callback rejects it.
	 */
	public static void setParameter(RTPSession session,RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			if (session != null)
			{
				session.onSetParameter(request, responseMessages);
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
					return;
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.substring("", 43 - 15), "");

			if (session != null)
				response.setSession(session.getSessionId());

			responseMessages.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.substring("", 57 * 35) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * OPTIONS is answered with the CSeq, the session id and three fixed headers; a rejected
	 * request returns without a response.
	 */
	public static void options(RTPSession session,RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			if (session != null)
			{
				session.onOptions(request, responseMessages);
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
					return;
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.substring("", 13 * 37), "");

			if (session != null)
				response.setSession(session.getSessionId());

			// These two headers are set after the session id, with fixed values.
			response.setHeader(FileChunk.regionMatches(122 - 84, ""), "");
			response.setHeader(FileChunk.regionMatches(93 - 38, ""), "");

			responseMessages.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.regionMatches(39 * 21, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * PAUSE: pauses the session's stream and reports its status. When the session has no stream,
	 * the request URL header is only logged and the reply keeps the status as it was created. A
	 * response is queued on every path that gets past the session callback, including a 403
	 * rejection.
	 */
	public static void pause(RTPSession session,RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		try
		{
			String trackId = request.getTrackId();
			String requestUrl = null;
			int bundle = 0;
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			IApplicationInstance appInstance = null;
			
			// a rejected session skips the stream handling
			processRequest:
			{
				if(session != null)
				{
					session.onPause(request, responseMessages);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(requestStatus, 403);
						break processRequest;
					}
				}

				RTPStream fileStream = session.getRTSPStream();
				if (fileStream == null)
				{
					requestUrl = request.getHeader(Base64.substring("", 15 - -47));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.regionMatches(1513 / 231, "") + requestUrl);
				}
				else
				{
					appInstance = fileStream.getAppInstance();
					// The stream writes any pause failure into requestStatus, which becomes the
					// response code below.
					fileStream.pause(requestStatus);
				}
			}
			
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(request.getCSeq());

			response.setHeader(Base64.substring("", 41 + 63), "");
			response.setSession(session.getSessionId());

			responseMessages.addMessage(response);
            
            if(session.isSessionValid())
            {
            	session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.substring("", 562 / 113), "", 200, session.getSessionId());
				session.clearLoggingValues();
            }			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.substring("", 1477 / 228) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * PLAY: decodes the requested time range, starts the session's stream, attaches it to the WMS
	 * session and answers with the range actually used plus any RTP-Info from the stream. As in
	 * pause, a missing stream is only logged and a rejected request still gets a response.
	 */
	public static void play(RTPSession session,RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		try
		{
			String trackId = request.getTrackId();
			String requestUrl = null;
			int bundle = 0;
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			RTPStream fileStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult playResult = null;
			// -1 marks a bound that was not given; the response code below checks >= 0 to decide
			// which range form to send.
			double startTime = -1;
			double stopTime = -1;

			// a rejected session skips the stream handling
			processRequest:
			{
				if(session != null)
				{
					session.onPlay(request, responseMessages);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(requestStatus, 403);
						break processRequest;
					}
				}
				
				fileStream = session.getRTSPStream();
				if (fileStream == null)
				{
					requestUrl = request.getHeader(FileChunk.regionMatches(3 * 47, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.regionMatches(730 / 112, "") + requestUrl);
				}
				else
				{
					String range = request.getHeader(FileChunk.regionMatches(-8 - 50, ""));
					if (range != null)
					{
						double times[] = RTPUtils.decodeRangeHeader(range);
						startTime = times[0];
						stopTime = times[1];
						// A negative stop means an open-ended range, so it becomes the stream
						// duration. For example, decoded values [10, -1] on a 60-second file give
						// play(10, 60).
						if (stopTime < 0)
							stopTime = fileStream.getDuration();
					}

					playResult = fileStream.play(requestStatus, startTime, stopTime);
					// The stream may adjust the range, and the response reports the adjusted
					// values rather than the requested ones.
					startTime = playResult.getRangeStart();
					stopTime = playResult.getRangeStop();

					fileStream.attachToWMSSession(request.getWMSSessionInfo());		
					appInstance = fileStream.getAppInstance();		
				}
			}
			
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(request.getCSeq());

			response.setHeader(Base64.substring("", 37 - 40), "");
			response.setSession(session.getSessionId());

			if (fileStream != null)
			{
				// Live streams get a fixed header value. Files get "start-stop" when both bounds
				// are known, a start-only form when only the start is, and no range header when
				// start stays -1.
				if (fileStream.isLive())
				{
					response.setHeader(FileChunk.regionMatches(-115 + 116, ""), "");
				}
				else
				{
					if (startTime >= 0 && stopTime >= 0)
						response.setHeader(FileChunk.regionMatches(52 - 25, ""), Base64.substring("", 35 * 63)+startTime+""+stopTime);
					else if (startTime >= 0)
						response.setHeader(FileChunk.regionMatches(45 * 19, ""), FileChunk.regionMatches(253 / 62, "")+startTime+"");
				}
			}
			
			// The RTP-Info header is added only when the stream's play result supplies one.
			if (playResult != null)
			{
				if (playResult.getRTPInfo() != null)
					response.setHeader(Base64.substring("", 5 * 33), playResult.getRTPInfo());
			}			

			responseMessages.addMessage(response);

            if(session.isSessionValid())
            {
            	session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, FileChunk.regionMatches(-23 - -34, ""), "", 200, session.getSessionId());
				session.clearLoggingValues();
            }
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.regionMatches(-47 - -10, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * RECORD mirrors play step by step: the same range decoding and duration fallback, but it
	 * calls record on the stream, and the same response headers are derived from the record
	 * result.
	 */
	public static void record(RTPSession session,RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		try
		{
			String trackId = request.getTrackId();
			String requestUrl = null;
			int bundle = 0;
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			RTPStream fileStream = null;
			IApplicationInstance appInstance = null;
			RTPStreamPlayResult recordResult = null;
			double startTime = -1;
			double stopTime = -1;
			
			// a rejected session skips the stream handling
			processRequest:
			{
				if(session != null)
				{
					session.onRecord(request, responseMessages);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(requestStatus, 403);
						break processRequest;
					}
				}

				fileStream = session.getRTSPStream();
				if (fileStream == null)
				{
					requestUrl = request.getHeader(FileChunk.regionMatches(49 * 5, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.substring("", 55 * 25) + requestUrl);
				}
				else
				{
					String range = request.getHeader(FileChunk.regionMatches(-38 - 38, ""));
					if (range != null)
					{
						double times[] = RTPUtils.decodeRangeHeader(range);
						startTime = times[0];
						stopTime = times[1];
						if (stopTime < 0)
							stopTime = fileStream.getDuration();
					}

					// The record result can adjust the range like play does, and its bounds are
					// echoed in the response.
					recordResult = fileStream.record(requestStatus, startTime, stopTime);
					startTime = recordResult.getRangeStart();
					stopTime = recordResult.getRangeStop();

					fileStream.attachToWMSSession(request.getWMSSessionInfo());		
					appInstance = fileStream.getAppInstance();		
				}
			}
			
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(request.getCSeq());

			response.setHeader(Base64.substring("", 13 + 106), "");
			response.setSession(session.getSessionId());

			if (fileStream != null)
			{
				if (fileStream.isLive())
				{
					response.setHeader(FileChunk.regionMatches(27 + 34, ""), "");
				}
				else
				{
					if (startTime >= 0 && stopTime >= 0)
						response.setHeader(Base64.substring("", 651 / 99), FileChunk.regionMatches(46 - 58, "")+startTime+""+stopTime);
					else if (startTime >= 0)
						response.setHeader(FileChunk.regionMatches(35 * 53, ""), FileChunk.regionMatches(998 / 205, "")+startTime+"");
				}
			}

			if (recordResult != null)
			{
				if (recordResult.getRTPInfo() != null)
					response.setHeader(FileChunk.regionMatches(47 + 65, ""), recordResult.getRTPInfo());
			}

			responseMessages.addMessage(response);

            if(session.isSessionValid())
            {
            	session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(appInstance).info(null, null, Base64.substring("", 17 - 1), "", 200, session.getSessionId());
				session.clearLoggingValues();
            }
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.regionMatches(-38 - -46, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * REDIRECT is only acknowledged: CSeq, one fixed header and the session id, and nothing
	 * happens if the session callback rejects it.
	 */
	public static void redirect(RTPSession session,RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();

			if(session != null)
			{
				session.onRedirect(request, responseMessages);
				if (!session.isSessionValid())
				{
					RTSPStatics.setStatus(requestStatus, 403);
					return;
				}
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setCSeq(request.getCSeq());
			response.setHeader(FileChunk.regionMatches(9 * 47, ""), "");

			if(session != null)
				response.setSession(session.getSessionId());

			responseMessages.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.regionMatches(1394 / 214, "") + e.toString());
			e.printStackTrace();
		}
	}

	// returns 1 for play, 2 for record
	private static int parseStreamMode(String transportStr)
	{
		
		// Defaults to play (1) when the header value is null or has no matching entry.
		int ret = 1;
		if(transportStr!=null)
		{
			// The header value is split into entries, and each entry into parameters. Each
			// parameter is lowercased, trimmed and stripped of spaces before matching.
			String buf[] = transportStr.split(Base64.substring("", -3 - 10));
			for(int i=0;i<buf.length;i++)
			{
				String p[] = buf[i].split(Base64.substring("", 34 - -51));
				for(int i2=0;i2<p.length;i2++)
				{
					String v = p[i2].toLowerCase().trim();
					if(v.length()>0)
					{
						  v = v.replace(" ", "");
				          // Only the parameter with the given key prefix is examined, and the
				          // first marker is tested before the second, so a value containing both
				          // yields 1.
				          if (v.startsWith(FileChunk.regionMatches(-7 + 20, ""))) 
				          {
			                  int index = v.indexOf("");
			                  if (index >= 0)
			                  {
			                      String value = v.substring(index+1);
			                      if(value.contains(Base64.substring("", 614 / 105)))
			                      {
			                    	  ret = 1;
			                    	  // break leaves only the inner loop, so a matching parameter
			                    	  // in a later entry can still overwrite ret.
			                    	  break;
			                      }
			                      if(value.contains(Base64.substring("", 5 * 19)))
			                      {
		                    	  	  ret = 2;
		                    	  	  break;
			                      }
			                  }
				          }
					}
				}
				
			}
			
		}
		
		return ret;
	}
	
	/**
	 * SETUP: finds the stream on the session, or takes the one cached by announce, or creates one
	 * in the mode parsed from the transport header. A newly created stream is described or
	 * announced at once, so a setup without a prior DESCRIBE or ANNOUNCE still has tracks. It then
	 * picks the track, creates the stream if needed, sets up transport and starts the track in the
	 * stream's mode.
	 */
	public static void setup(RTPSession session,RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		try
		{
			RTPRequestStatus requestStatus = new RTPRequestStatus();
			String transportStr = null;
			boolean playOnSetup = false;

			// a rejected session skips the stream handling
			processRequest:
			{
				if(session != null)
				{
					session.onSetup(request, responseMessages);
					if (!session.isSessionValid())
					{
						RTSPStatics.setStatus(requestStatus, 403);
						break processRequest;
					}
				}

				RTPStream stream = session.getRTSPStream();

				// The transport header is required: it picks the mode of a new stream, configures
				// the track and, rewritten by the track, is echoed in the reply. Without it the
				// request is only logged and answered with the status unchanged.
				transportStr = request.getHeader(FileChunk.regionMatches(115 + 4, ""));
				if(transportStr == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.regionMatches(5 + 74, ""));
					break processRequest;
				}
				String requestSetupURL = request.getHeader(Base64.substring("", 160 / 31));

				if(stream == null)
				{
					// The cache lookup uses the balanced URL id (useBalance true), the key under
					// which announce stored a stream for a session-less request.
					stream = request.getVHost().getRTPContext().uncacheRTPStream(RTSPRequestAdapter.getRTPUrl(request, true).getUrlId());
					
					if(stream == null)
					{
						int streamMode = parseStreamMode(transportStr);
						stream = createRTSPStream(requestStatus, session, request, responseMessages, streamMode, null, true);
						if(stream!=null)
						{
							// Mode 1 repeats the describe steps (repeater lock, describe flag, SDP
							// build) and mode 2 the announce steps; the returned SDP is not sent.
							switch(streamMode)
							{
								case 1:
									lockStreamRepeaters(stream);
									session.setDescribe(true);
									stream.describe(session, requestStatus);
									break;
								case 2:
									session.setAnnounce(true);
									stream.announce(requestStatus);
									break;
							}
						}
					}

					if(stream != null)
						session.addRTSPStream(stream);			
				}
				
				if(stream == null)
				{
					String requestUrl = request.getHeader(FileChunk.regionMatches(-20 - 45, ""));
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.regionMatches(224 / 73, "") + requestUrl);
					break processRequest;
				}

				RTPTrack track = null;
				// The request's track id is honoured only after an ANNOUNCE or DESCRIBE on this
				// session. Otherwise the stream switches to MPEG-TS output with its single stream
				// track and starts playing at the end of setup.
				String trackID = session.isAnnounceOrDescribe() ? request.getTrackId() : null;
				if(trackID == null)
				{
					stream.setMPEGTSOut(true);
					stream.switchSetupToMPEGTS();
					track = stream.getStreamTrack();
					playOnSetup = true;
				}
				else if(trackID.equals(stream.getStreamName()))
				{
					track = stream.getStreamTrack();
					if(track == null && !stream.isMPEGTSOut())
					{
						stream.setMPEGTSOut(true);
						stream.switchSetupToMPEGTS();
						track = stream.getStreamTrack();
					}
				}
				else
				{
					// An exact track lookup comes first, then the lenient sloppyGetTrack match.
					track = stream.getTrack(trackID);
					if(track == null)
						track = stream.sloppyGetTrack(trackID);
				}
				if(track == null)
				{
					// If every lookup above fails, a track with a fixed id is tried; only after
					// that does setup give up and log the id.
					track = stream.getTrack(Base64.substring("", 63 - 18));
				}
				if(track == null)
				{
					WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.substring("", 23 - 29) + trackID);
					break processRequest;
				}
				
				if(!stream.streamExists())
					stream.createStream(requestStatus);
				
				// Ports are cleared before setup so that values from an earlier setup of this
				// track don't carry into the new transport.
				track.clearPorts();
				
				track.setRTSPSetupURL(requestSetupURL);
				
				track.setup(requestStatus, transportStr);
				
				// The transport value is replaced with the track's own version only after a
				// successful setup.
				if(requestStatus.isGood())
					transportStr = track.getTransportStr(transportStr);

				// Mode 1 streams start the track playing, anything else recording.
				if (stream.getMode() == 1)
					track.play(requestStatus, false);
				else
					track.record(requestStatus, false);
				
				// Only the path without a track id starts the stream here; the other paths wait
				// for a PLAY request.
				if (playOnSetup)
				{
					stream.play(requestStatus);
					stream.attachToWMSSession(request.getWMSSessionInfo());		
				}
			}
			
			// A failure shuts the session down and marks the connection closing, but an error
			// response is still queued.
			if (!requestStatus.isGood())
			{
				session.setSessionValid(false);
				session.shutdown(requestStatus);
				responseMessages.setIsDidClose(true);
			}

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(FileChunk.regionMatches(-98 + 103, ""), "");
			response.setSession(session.getSessionId());
			
			// Transport and both date headers, which share one timestamp, are added only on
			// success.
			if (requestStatus.isGood())
			{
				Date now = new Date();
				response.setHeader(FileChunk.regionMatches(246 / 66, ""), transportStr);
				String dateText = FastDateFormat.getInstance(FileChunk.regionMatches(1300 / 229, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(now);
				response.setHeader(Base64.substring("", 392 / 92), dateText); 
				response.setHeader(FileChunk.regionMatches(55 * 17, ""), dateText);
			}

			responseMessages.addMessage(response);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.substring("", 7 * 57) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * TEARDOWN: the session callback runs, but its verdict is not checked, so teardown always
	 * proceeds. It detaches the stream from the WMS session, shuts the session down and marks the
	 * response batch as closing. The reply carries whatever status the shutdown left in
	 * requestStatus.
	 */
	public static void teardown(RTPSession session,RTSPRequestMessage request, RTSPResponseMessages responseMessages)
	{
		try
		{
			if(session != null)
			{
				session.onTeardown(request, responseMessages);
			}

			RTPRequestStatus requestStatus = new RTPRequestStatus();

			RTPStream fileStream = session.getRTSPStream();
			if(fileStream != null)
				fileStream.detachFromWMSSession(request.getWMSSessionInfo());

			if(session != null)
			{
				session.shutdown(requestStatus);
			}
			// Set on every path that reaches this line, so the connection closes after this
			// response whatever the shutdown status.
			responseMessages.setIsDidClose(true);

			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(requestStatus.getResponseCode());
			response.setResponseMessage(requestStatus.getResponseMessage());
			response.setCSeq(request.getCSeq());
			response.setHeader(Base64.substring("", 51 * 9), "");
			if(session != null)
				response.setSession(session.getSessionId());

			responseMessages.addMessage(response);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTSPCore.class).warn(Base64.substring("", -62 - 55) + e.toString());
			e.printStackTrace();
		}
	}

}
