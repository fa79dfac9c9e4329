/*
 * Most fields are unsynchronized and rely on the caller holding the session lock. Only the pending
 * request, the HTTP session set and the interleave map lock themselves, each on its own monitor.
 * resetHeader clears the per-request lengths between requests, while the other fields last for the
 * whole connection.
 */
package com.lanteza.wms.server;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.rtp.model.IRTPMessageHandler;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * State of one accepted connection, kept as a MINA session attribute: the protocol found on it,
 * the HTTP header of the request being read, open/close and handler state, the queue of messages
 * that wait while a handler runs, and what RTSP, RTSP interleaving and HTTP streaming keep per
 * connection.
 */
public class RtmpSessionInfo
{
	/**
	 * Fixed at construction, as is name; neither has a setter.
	 */
	private boolean ssl = false;
	private String name = null;
	/**
	 * 0 until setProtocol is called.
	 */
	private int protocol = 0;

	// header of the request being read
	private boolean gotHeader = false;
	/**
	 * headerLength plus contentLength is the full request size that getReqSize reports.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	/**
	 * Path, content type, accept and method start as empty strings rather than null, while
	 * userAgent and protocolStr start as null. resetHeader leaves all of them as they were.
	 */
	private String path = "";
	private String userAgent = null;
	private String protocolStr = null;
	private String contentType = "";
	private String accept = "";
	private String method = "";

	private String ipAddress = null;
	private String localIpAddress = null;
	private IServer server = null;
	private HostPort hostPort = null;
	private IVHost vhost = null;

	private boolean idleRunning = false;
	private boolean open = false;
	private boolean closed = false;
	private boolean didNotifySessionOpen = false;
	/**
	 * -1 until a client id is assigned.
	 */
	private int clientId = -1;

	/**
	 * Nesting depth of handler calls. decInHandler stops at 0, so an extra decrement can't drive
	 * it negative.
	 */
	private int inHandler = 0;
	/**
	 * Messages deferred while a handler runs, taken out first in, first out.
	 */
	private LinkedList<Object> messageQueue = new LinkedList<Object>();

	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	/**
	 * Locked on itself. getHTTPSession hands out a copy, so callers can iterate while other
	 * threads add sessions.
	 */
	private Set<IHTTPStreamerSession> httpSessions = new HashSet<IHTTPStreamerSession>();
	/**
	 * -1 means nothing has been recorded yet, for both bytes and timecode.
	 */
	private long lastBytesToWriteBytes = -1;
	private long lastBytesToWriteTimecode = -1;
	private boolean closeOnIdle = false;

	private String rtspSessionId = null;
	private String rtspTunnelingSessionId = null;
	private int rtspRequestTimeout = 12000;
	/**
	 * Guarded by this object's monitor, unlike most other fields.
	 */
	private RtmpRequestMessage pendingRequest = null;
	/**
	 * Not synchronized. getLeftovers returns this live list, so changes made through it show up
	 * here.
	 */
	private List<RtmpLeftover> leftovers = new ArrayList<RtmpLeftover>();
	/**
	 * Keyed by interleave channel number and locked on itself.
	 */
	private Map<Integer, IRTPMessageHandler> rtpInterleaveHandlers = new HashMap<Integer, IRTPMessageHandler>();

	public RtmpSessionInfo(boolean ssl, String name)
	{
		this.ssl = ssl;
		this.name = name;
	}

	public boolean isSSL()
	{
		return ssl;
	}

	public String getName()
	{
		return name;
	}

	public int getProtocol()
	{
		return protocol;
	}

	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}

	public boolean gotHeader()
	{
		return gotHeader;
	}

	/**
	 * Clears the lengths and the header flag for the next request. Path, method and the other text
	 * fields keep the previous request's values until they are set again.
	 */
	public void resetHeader()
	{
		gotHeader = false;
		headerLength = 0;
		contentLength = 0;
	}

	public int getReqSize()
	{
		// For example, a 120-byte header with a content length of 30 gives 150; after resetHeader
		// it gives 0.
		return headerLength + contentLength;
	}

	public int getHeaderLength()
	{
		return headerLength;
	}

	/**
	 * Setting the header length is what marks the header as read; setContentLength on its own
	 * doesn't.
	 */
	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
		this.gotHeader = true;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public String getContentType()
	{
		return contentType;
	}

	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public String getAccept()
	{
		return accept;
	}

	public void setAccept(String accept)
	{
		this.accept = accept;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getIpAddress()
	{
		return ipAddress;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setLocalIpAddress(String localIpAddress)
	{
		this.localIpAddress = localIpAddress;
	}

	public IServer getServer()
	{
		return server;
	}

	public void setServer(IServer server)
	{
		this.server = server;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}

	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vhost;
	}

	public void setVHost(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public boolean isIdleRunning()
	{
		return idleRunning;
	}

	public void setIdleRunning(boolean idleRunning)
	{
		this.idleRunning = idleRunning;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isClosed()
	{
		return closed;
	}

	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	public boolean isDidNotifySessionOpen()
	{
		return didNotifySessionOpen;
	}

	public void setDidNotifySessionOpen(boolean didNotifySessionOpen)
	{
		this.didNotifySessionOpen = didNotifySessionOpen;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	// handler nesting and the messages that wait for it; callers hold the session lock
	public int getInHandler()
	{
		return inHandler;
	}

	public void incInHandler()
	{
		inHandler++;
	}

	public void decInHandler()
	{
		// Guarded, so a decrement without a matching increment leaves the count at 0.
		if (inHandler > 0)
			inHandler--;
	}

	public void addMessageQueue(Object message)
	{
		messageQueue.add(message);
	}

	public Object getFirstMessageQueue()
	{
		// Returns null when the queue is empty instead of throwing, so a caller can drain it by
		// looping until null.
		return messageQueue.isEmpty() ? null : messageQueue.removeFirst();
	}

	public boolean isMessageQueueEmpty()
	{
		return messageQueue.isEmpty();
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public void setHTTPStreamerAdapter(IHTTPStreamerAdapter httpStreamerAdapter)
	{
		this.httpStreamerAdapter = httpStreamerAdapter;
	}

	public void addHTTPSession(IHTTPStreamerSession httpSession)
	{
		synchronized (httpSessions)
		{
			httpSessions.add(httpSession);
		}
	}

	public Set<IHTTPStreamerSession> getHTTPSession()
	{
		synchronized (httpSessions)
		{
			// A snapshot: later adds don't appear in it, and changes made to it don't reach the
			// session.
			return new HashSet<IHTTPStreamerSession>(httpSessions);
		}
	}

	public long getLastBytesToWriteBytes()
	{
		return lastBytesToWriteBytes;
	}

	public void setLastBytesToWriteBytes(long lastBytesToWriteBytes)
	{
		this.lastBytesToWriteBytes = lastBytesToWriteBytes;
	}

	public long getLastBytesToWriteTimecode()
	{
		return lastBytesToWriteTimecode;
	}

	public void setLastBytesToWriteTimecode(long lastBytesToWriteTimecode)
	{
		this.lastBytesToWriteTimecode = lastBytesToWriteTimecode;
	}

	public boolean isCloseOnIdle()
	{
		return closeOnIdle;
	}

	public void setCloseOnIdle(boolean closeOnIdle)
	{
		this.closeOnIdle = closeOnIdle;
	}

	public String getRTSPSessionId()
	{
		return rtspSessionId;
	}

	public void setRTSPSessionId(String rtspSessionId)
	{
		this.rtspSessionId = rtspSessionId;
	}

	public String getRTSPTunnelingSessionId()
	{
		return rtspTunnelingSessionId;
	}

	public void setRTSPTunnelingSessionId(String rtspTunnelingSessionId)
	{
		this.rtspTunnelingSessionId = rtspTunnelingSessionId;
	}

	public int getRTSPRequestTimeout()
	{
		return rtspRequestTimeout;
	}

	public void setRTSPRequestTimeout(int rtspRequestTimeout)
	{
		this.rtspRequestTimeout = rtspRequestTimeout;
	}

	public synchronized void setPendingRequest(RtmpRequestMessage pendingRequest)
	{
		this.pendingRequest = pendingRequest;
	}

	public synchronized boolean isPendingRequest()
	{
		return pendingRequest != null;
	}

	/**
	 * Reads and clears in one locked step, so two threads can't both take the same request.
	 */
	public synchronized RtmpRequestMessage getAndClearPendingRequest()
	{
		RtmpRequestMessage ret = pendingRequest;
		pendingRequest = null;
		return ret;
	}

	public boolean isLeftover()
	{
		return leftovers.size() > 0;
	}

	public List<RtmpLeftover> getLeftovers()
	{
		return leftovers;
	}

	public void addLeftover(RtmpLeftover leftover)
	{
		// Leftovers pile up in arrival order until clearLeftover empties the list.
		leftovers.add(leftover);
	}

	public void clearLeftover()
	{
		leftovers.clear();
	}

	public void addRTPInterleaveHandler(int channel, IRTPMessageHandler handler)
	{
		synchronized (rtpInterleaveHandlers)
		{
			// A second handler on the same channel replaces the first. Keys compare by value, so a
			// fresh Integer in get still finds the entry.
			rtpInterleaveHandlers.put(new Integer(channel), handler);
		}
	}

	public IRTPMessageHandler getRTPInterleaveHandler(int channel)
	{
		synchronized (rtpInterleaveHandlers)
		{
			// Returns null for a channel that has no handler.
			return rtpInterleaveHandlers.get(new Integer(channel));
		}
	}

	public void clearRTPInterleaveHandler()
	{
		synchronized (rtpInterleaveHandlers)
		{
			rtpInterleaveHandlers.clear();
		}
	}
}
