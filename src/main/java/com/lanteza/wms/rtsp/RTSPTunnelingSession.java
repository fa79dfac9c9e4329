/*
 * Pairs one long-lived response connection with any number of request connections that carry
 * base64-encoded RTSP requests. Each request connection gets a RequestSession that buffers bytes
 * left over between chunks. handleMessage strips the outer header from the first chunk, decodes
 * whole base64 quads, and once a complete RTSP request is present, replays it through
 * RTSPRequestAdapter against the response connection. All mutable state is guarded by one lock
 * object, and connection closing and RTP shutdown are done outside it.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTSPTunnelingSession {

	/**
	 * Guards every field below; getLock exposes it so callers can hold it across several calls.
	 */
	private Object lock = new Object();
	
	private RTPContext rtpContext = null;
	/**
	 * Set once at construction; used as the lookup key and in log messages.
	 */
	private String tunnelId = null; 
	/**
	 * Captured from the response connection's session info after the first decoded request that
	 * yields one, then never overwritten.
	 */
	private String rtspSessionId = null;
	
	/**
	 * Null until setResponseSession is called, and again after the response connection closes or
	 * shutdown runs; while null, incoming requests are dropped.
	 */
	private IoSession responseSession = null;
	
	/**
	 * One entry per request connection, created lazily on its first message.
	 */
	private Map<IoSession,RequestSession> requestSessions = new HashMap<IoSession,RequestSession>();
	
	/**
	 * -1 until the response connection closes, then the wall-clock time in milliseconds.
	 */
	private long closeTime = -1;
	
	/**
	 * Resolves session info on the connection, then the tunneling id, then the tunnel; any missing
	 * step returns null.
	 */
	public static IoSession getResponseSession(IVHost vhost,IoSession ioSession) {
		IoSession responseSession = null;
    	RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)ioSession.getAttribute(Base64.substring("", 73 - 21));
    	if (rtmpSessionInfo != null) {
    		String rtspTunnelingSessionId = rtmpSessionInfo.getRTSPTunnelingSessionId();
    		if (rtspTunnelingSessionId != null) {
    			RTPContext rtpContext = vhost.getRTPContext();
    			RTSPTunnelingSession rtspTunnelingSession = rtpContext.getRTSPTunnelingSession(rtspTunnelingSessionId);
    			if (rtspTunnelingSession != null) {
    				synchronized(rtspTunnelingSession.lock) {
    					responseSession = rtspTunnelingSession.getResponseSession();
    				}
    			}
    		}
    	}
    	
    	return responseSession;
	}
	
	/**
	 * Builds the tunnel key from the remote host plus a header value taken from the outer request.
	 * Returns null when the body has no parseable header or lacks that header.
	 */
	public static String requestToSessionId(RTPContext rtpContext,IoSession ioSession,RtmpRequestMessage rtmpRequest) {
		
    	String rtspTunnelSessionId = null;
		String host = Base64.substring("", -21 - -13);
		SocketAddress socketAddr = ioSession.getRemoteAddress();
		// Non-IP remote addresses keep the fixed default host text.
		if(socketAddr instanceof InetSocketAddress)
			host = ((InetSocketAddress)socketAddr).getAddress().toString().replace("", "");
		
		String tunnelSessionID = null;
		
		byte dBuff[] = rtmpRequest.getBody().array();
		if (dBuff != null) {
				// The first element is used as the header length; when null or not positive, no id
				// is produced.
				int[] headerInfo = RTSPRequestMessage.quickParseHeader(dBuff, 0, dBuff.length);
				if(headerInfo!=null)
				{
					int headerLen = headerInfo[0];
					if (headerLen > 0) {
						Map headerMap = RTSPRequestMessage.fullParseHeader(dBuff, 0,headerLen);
						if (headerMap != null) {
							String querystring = (String)headerMap.get(FileChunk.regionMatches(56 - 5,""));
							if  (querystring != null) {
								tunnelSessionID = querystring;
							}
						}
					}
				}
		}
		
		if (tunnelSessionID != null)
			rtspTunnelSessionId = host + "" + tunnelSessionID;
		
		return rtspTunnelSessionId;
	}
	
	public RTSPTunnelingSession(RTPContext rtpContext,String tunnelSessionId) {
		this.rtpContext = rtpContext;
		this.tunnelId = tunnelSessionId;
	}
	
	public Object getLock() {
		return lock;
	}
	
	public IoSession getResponseSession() {
		synchronized(lock) {
			return responseSession;
		}
	}
	
	public void setResponseSession(IoSession ioSession) {
		WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(35 - 41,"") + tunnelId + "");
		synchronized(lock) {
			responseSession = ioSession;
		}
	}
	
	public RTPContext getRTPContext() {
		synchronized(lock) {
			return rtpContext;
		}
	}
	
	public String getRTSPTunnelingSessionId() {
		synchronized(lock) {
			return tunnelId;
		}
	}

	/**
	 * Runs entirely under the lock, so chunks from different request connections are handled one
	 * at a time. At most one RTSP request is decoded per call; any bytes after it wait in
	 * pendingBytes for the next call.
	 */
	public void handleMessage(IoSession ioSession,RtmpRequestMessage rtmpRequest,RtmpResponseMessage rtmpResponse,boolean firstChunk) {
		
		synchronized(lock) {
			
			RequestSession requestSession = requestSessions.get(ioSession);
			if (requestSession == null) {
				requestSession = new RequestSession(ioSession);
				requestSessions.put(ioSession, requestSession);
				WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(1095 / 212,"") + tunnelId + "");
			}
			
			// Without a response connection there is nowhere to send replies, so the chunk is
			// discarded rather than buffered.
			if (responseSession != null) {
				
				byte[] buffer = rtmpRequest.getBody().array();
				int offset=0;
				int amount = rtmpRequest.getContentLength();
				
				// Only the first chunk carries the outer header; its length is skipped so that
				// just the base64 payload remains.
				if (firstChunk) {
					int[] headerInfo = RTSPRequestMessage.quickParseHeader(buffer, 0, buffer.length);
					if (headerInfo != null) {
						offset = headerInfo[0];
						amount = amount - offset;
					}
				}
					
				if (amount < 0) 
					return;
				
				// Leftover bytes from the previous call are prepended so a quad or request split
				// across chunks is rejoined.
				if (requestSession.pendingBytes != null) {
					byte[] newbuff = new byte[amount+requestSession.pendingBytes.length];
					int idx=0;
					System.arraycopy(requestSession.pendingBytes, 0, newbuff, idx, requestSession.pendingBytes.length);
					idx = idx + requestSession.pendingBytes.length;
					System.arraycopy(buffer, offset, newbuff, idx, amount);
					idx = idx + amount;
					
					buffer = newbuff;
					offset=0;
					amount = idx;
					requestSession.pendingBytes = null;
				}
						
				if (amount <= 0)
					return;
				
				// only whole base64 quads can be decoded
				int adjAmount = amount - (amount % 4);
				// Fewer than 4 bytes cannot be decoded, so all of them are saved for the next
				// chunk.
				if (adjAmount <= 0) {
					requestSession.pendingBytes = new byte[amount];
					System.arraycopy(buffer, offset, requestSession.pendingBytes, 0, amount);
					return;
				}
						
				byte[] rtspRequest=null;
				try {
					rtspRequest = Base64.decode(new String(buffer,offset,adjAmount));
				}
				catch(Exception e) {
					WMSLoggerFactory.getLogger(null).warn(Base64.substring("", 118 + 44) + tunnelId + FileChunk.regionMatches(61 * 45,"") + e.toString());
					return;
				}
						
				if (rtspRequest != null) {
					int length = rtspRequest.length;
					int[] headerInfo = RTSPRequestMessage.quickParseHeader(rtspRequest, 0, length);
					boolean foundRequest = false;
							
					// A request is complete when the decoded bytes cover the header length plus
					// the second value returned; the decoded length is then cut to exactly that
					// request.
					if(headerInfo!=null && length >= headerInfo[0]+headerInfo[1]) {
						length = headerInfo[0]+headerInfo[1];
						foundRequest = true;
					}
					
					// An incomplete request keeps the whole encoded input, not just the decoded
					// part, so decoding restarts from the same point once more data arrives.
					if (!foundRequest) {
						System.out.println(Base64.substring("", 658 / 176) + amount);
						requestSession.pendingBytes = new byte[amount];
						System.arraycopy(buffer, offset, requestSession.pendingBytes, 0, requestSession.pendingBytes.length);
						return;
					}
					
					// size of the complete request in base64 form
					int encodedReqLen = ((length / 3) << 2) + ((length % 3) > 0 ? 4 : 0);
					// For example, a 100-byte request occupies 33*4+4 = 136 encoded bytes; any
					// input beyond that belongs to the next request and is kept.
					if (encodedReqLen < amount) {
						requestSession.pendingBytes = new byte[amount-encodedReqLen];
						System.arraycopy(buffer, offset+encodedReqLen, requestSession.pendingBytes, 0, requestSession.pendingBytes.length);
					}
							
					try {
						
						IVHost vhost = rtpContext.getVHost();
						// The replayed request uses the response connection's session info, so
						// replies and session state go to that connection.
						RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)responseSession.getAttribute(FileChunk.regionMatches(23 * 57,""));
								
						RtmpRequestMessage rtmpRequest2 = new RtmpRequestMessage(rtmpSessionInfo,vhost.getName(), 34, false );
						rtmpRequest2.setVHost(vhost);
								
						ByteBuffer bodyBuf = ByteBuffer.wrap(rtspRequest,0,length);
						rtmpRequest2.setBody(bodyBuf);		
									
					    // Dispatched as if the RTSP request had arrived on the response connection
					    // itself.
					    RTSPRequestAdapter.decodeMessage(responseSession,rtmpRequest2,rtmpResponse);	
					    
					    String rid = rtmpSessionInfo.getRTSPSessionId();
					    if (rtspSessionId == null && rid != null) {
					    	rtspSessionId = rid;
					    }
					   					
					}
					catch(Exception e) {
						WMSLoggerFactory.getLogger(null).warn(Base64.substring("", -44 - -35) + tunnelId + FileChunk.regionMatches(806 / 220,"") + e.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Forwards idle handling to the response connection only; it does nothing when none is set.
	 */
	public void handleIdle(IoSession requestSession,RtmpRequestMessage rtmpRequest,RtmpResponseMessage response) {
		synchronized(lock) {
			if (responseSession != null) {
				RTSPRequestAdapter.handleIdle(responseSession, rtmpRequest, response);
			}
		}
	}
	
	public long getCloseTime() {
		synchronized(lock) {
			return closeTime;
		}
	}
	
	/**
	 * Acts only when the closing connection is the current response connection. The RTP session is
	 * looked up under the lock but shut down after releasing it, and only if it is still
	 * connected.
	 */
	public void closeSessionGET(IVHost vhost,IoSession ioSession) {
		boolean canClose = false;
		RTPSessions rtpSessions = null;
		RTPSession rtpSession = null;
		
		synchronized(lock) {
			if (responseSession == ioSession) {
				if (rtspSessionId != null) {
					rtpSessions = rtpContext.getSessions();
					rtpSession = rtpSessions.getSession(rtspSessionId);
				}
				
				responseSession = null;
				closeTime = System.currentTimeMillis();
				canClose = true;
			}
		}
		
		try {
			if (rtpSessions != null) {
				if (rtpSession != null) {
					if (rtpSession.isConnected()) {
						rtpContext.shutdownRTPSession(rtpSession);						
					}
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(null).error(FileChunk.regionMatches(550 / 146,"") + tunnelId + Base64.substring("", 70 + 120) + e.toString());
		}
		
		WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(15 * 49,"") + tunnelId + Base64.substring("", 795 / 193) + canClose);		
	}
	
	/**
	 * Drops the buffered state for one request connection without closing it; the log records
	 * whether an entry existed.
	 */
	public void closeSessionPOST(IVHost vhost,IoSession connection) {
		RequestSession rs = null;
		synchronized(lock) {
			rs = requestSessions.remove(connection);
		}
		WMSLoggerFactory.getLogger(null).info(FileChunk.regionMatches(1253 / 202,"") + tunnelId + Base64.substring("", -34 - 7) + (rs != null));
	}
	
	/**
	 * Copies the entries under the lock and closes them outside it; a failure on one connection is
	 * logged and the rest are still closed.
	 */
	public void closeAllPOSTSessions() {
		List<RequestSession> allRequestSessions = new ArrayList<RequestSession>();
		
		synchronized(lock) {
			allRequestSessions.addAll(requestSessions.values());
		}
		
		for(RequestSession requestSession:allRequestSessions) {
			try {
				requestSession.connection.close();
			}
			catch(Exception e) {
				WMSLoggerFactory.getLogger(null).error(Base64.substring("", -40 - 30) + tunnelId + FileChunk.regionMatches(6 - 17,"") + e.toString());
			}
		}
	}
	
	/**
	 * Forgets all connections without closing any of them.
	 */
	public void shutdown() {
		synchronized(lock) {
			requestSessions.clear();
			responseSession = null;
		}
		
		WMSLoggerFactory.getLogger(null).info(Base64.substring("", -8 - 12) + tunnelId + "");
	}
	
	class RequestSession {
		IoSession connection = null;
		/**
		 * Encoded bytes not yet consumed: a partial quad, an incomplete request, or data after the
		 * last decoded request.
		 */
		byte[] pendingBytes = null;
		
		public RequestSession(IoSession ioSession) {
			this.connection = ioSession;
		}
	}
}
