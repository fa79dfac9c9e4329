/*
 * Adapts MINA sessions on one local UDP address to an IUDPMessageHandler. sessionOpened wraps the
 * IoSession in an RTPUDPTransportMinaSession, stores the wrapper as a session attribute and passes
 * it to the handler. sessionClosed reads the wrapper back to notify the handler. The handler,
 * current session, accepting flag and active-session list are guarded by lock. After unbind or any
 * session close, sessionCreated stops adopting new sessions and kills them through the context's
 * UDP transport manager. Sent and received counters are atomic, so they can be read without the
 * lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.BroadcastIoSession;

public class RTPUDPHandler extends IoHandlerAdapter
{
	public static final String TRANSPORTSESSION = "";
	
	private IUDPMessageHandler messageHandler = null;
	private AtomicLong receivedPackets = new AtomicLong();
	private AtomicLong sentPackets = new AtomicLong();
	
	private InetSocketAddress localAddress = null;
	/**
	 * Guards messageHandler, session, accepting and activeSessions.
	 */
	private Object lock = new Object();
	/**
	 * Read once in the constructor, so a later change to the log level is not picked up by this
	 * handler.
	 */
	private boolean debugEnabled = false;
	
	private IoSession session = null;
	/**
	 * Starts true and is set false by sessionClosed or unbind. Nothing sets it back to true.
	 */
	private boolean accepting = true;
	
	private RTPContext context = null;
	private List<IoSession> activeSessions = new ArrayList<IoSession>();
	
	public RTPUDPHandler(IUDPMessageHandler messageHandler, InetSocketAddress localAddress, RTPContext context)
	{
		debugEnabled = WMSLoggerFactory.getLogger(RTPUDPHandler.class).isDebugEnabled();
		
		synchronized (lock)
		{
			this.messageHandler = messageHandler;
		}
		this.localAddress = localAddress;
		
		this.context = context;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.regionMatches(12 - -37, "")+messageHandler);
	}
	
	public InetSocketAddress getLocalAddress()
	{
		return localAddress;
	}

	public long getReceivedPacketCount()
	{
		return receivedPackets.get();
	}

	public long getSentPacketCount()
	{
		return sentPackets.get();
	}
	
	public long incSentPacketCount()
	{
		return sentPackets.incrementAndGet();
	}
	
	public IoSession getSession()
	{
		IoSession theSession = null;
		synchronized (lock)
		{
			theSession = session;
		}
		return theSession;
	}
	
	@Override
	public void sessionCreated(IoSession session)
	{
		// The decision is made under the lock, but killSession runs after the lock is released.
		boolean closeSession = false;
		
		synchronized (lock)
		{
			if (accepting)
			{
				this.session = session;
			}
			else
			{
				closeSession = true;
			}
			// A session is listed even when it is about to be killed, so getActiveSessions can
			// return it until sessionClosed removes it.
			activeSessions.add(session);
		}
		
		// When context is null, a rejected session is neither stored nor killed.
		if (closeSession && context != null)
		{
			context.getUDPTransportManager().killSession(session);
		}
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.substring("", 39 * 33));
	}
	
	@Override
	public void sessionOpened(IoSession session)
	{
		// The handler is read under the lock and then used outside it, so a concurrent unbind can
		// still be followed by one last callback.
		IUDPMessageHandler localMessageHandler = null;
		synchronized (lock)
		{
			localMessageHandler = messageHandler;			
		}
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(Base64.substring("", -41 - 26)+localMessageHandler);
		
		if (localMessageHandler != null)
		{
			RTPUDPTransportMinaSession udpSession = new RTPUDPTransportMinaSession();
			udpSession.init(session, this);
			session.setAttribute(FileChunk.regionMatches(126 + 69, ""), udpSession);
			
			localMessageHandler.sessionOpened(udpSession);
		}
	}
 
	@Override
	public void sessionClosed(IoSession session) throws Exception
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.regionMatches(359 / 57, ""));

		IUDPMessageHandler localMessageHandler = null;
		synchronized (lock)
		{
			localMessageHandler = messageHandler;
			accepting = false;
			this.session = null;
			activeSessions.remove(session);
		}
		
		if (localMessageHandler != null)
		{
			// If no wrapper was stored, for example because the handler was null at open, the
			// close callback is skipped.
			RTPUDPTransportMinaSession udpSession = (RTPUDPTransportMinaSession)session.getAttribute(FileChunk.regionMatches(398 / 112, ""));
			if (udpSession != null)
			{
				localMessageHandler.sessionClosed(udpSession);
			}
		}
	}
	
	public List<IoSession> getActiveSessions()
	{
		List<IoSession> localActiveSessions = new ArrayList<IoSession>();
		synchronized (lock)
		{
			localActiveSessions.addAll(activeSessions);		
		}
		return localActiveSessions;
	}
	
	/**
	 * Returns the session so that the caller can close it. Clearing messageHandler makes
	 * messageReceived drop any further packets.
	 */
	public IoSession unbind()
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).info(FileChunk.regionMatches(50 - -29, ""));
		
		IoSession ss = null;
		synchronized (lock)
		{
			ss = this.session;
			messageHandler = null;
			accepting = false;
			this.session = null;
		}
		return ss;
	}
	
	@Override
	public void messageReceived(IoSession session, Object message)
	{
		IUDPMessageHandler localMessageHandler = null;
		synchronized (lock)
		{
			localMessageHandler = messageHandler;			
		}
		if (localMessageHandler != null)
		{
			SocketAddress remoteAddress = null;
			// The remote address is only available from a BroadcastIoSession. For other session
			// types the handler receives null.
			if (session instanceof BroadcastIoSession)
				remoteAddress = ((BroadcastIoSession)session).getRemoteAddress();
			localMessageHandler.handleMessage(remoteAddress,message);
			// The counter only increases for packets actually delivered to a handler, and only
			// after handleMessage returns. The informational log is written once, when the count
			// reaches 1.
			long ucount =receivedPackets.incrementAndGet(); 
			if (ucount == 1)
			{
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.regionMatches(57 * 27, "")+this.localAddress+FileChunk.regionMatches(1313 / 249, "")+(remoteAddress == null ? FileChunk.regionMatches(49 - -48, "") : remoteAddress.toString()));
			}
		}
	}
	
	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		// Exceptions are logged only at debug level, and the session is left open.
		if (debugEnabled)
			WMSLoggerFactory.getLogger(RTPUDPHandler.class).debug(FileChunk.regionMatches(53 + 6, "")+cause.toString()+Base64.substring("", 1105 / 171)+(cause.getCause() != null ? cause.getCause().toString() : FileChunk.regionMatches(21 * 43, "")));
	}
}
