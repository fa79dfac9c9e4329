/*
 * Bridges network session events to one INetConnection. When a session is created it stores a new
 * RtmpSessionInfo and the connection as session attributes and registers the session with the
 * connection's VHost. When it opens, it records the protocol and remote IP and runs one dispatch
 * with no request. Messages and idle events pass through a per-session inHandler counter guarded
 * by this handler's monitor, so only one thread runs the dispatch loop for a session while other
 * threads queue their events. Each dispatch calls NetConnectionAdapter.service, writes any
 * response, notifies the VHost once that the session opened, and closes the session if the
 * response asks for it.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.VHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class NetConnectionSessionHandler extends IoHandlerAdapter
{
	/**
	 * Shared by every session this handler serves; each dispatch, idle callback and VHost call
	 * goes through it.
	 */
	private INetConnection connection = null;
	/**
	 * Cached once from the connection so every RtmpResponseMessage is built with the same virtual
	 * host name.
	 */
	private String vhostName = "";
	
    public NetConnectionSessionHandler(INetConnection connection)
    {
    	this.connection = connection;
    	WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.regionMatches(4,""));
    	// Needs a connection whose app instance and VHost are already set, or construction fails
    	// with a NullPointerException.
    	vhostName = connection.getAppInstance().getVHost().getName();
    }
    
    private final RtmpSessionInfo getSessionInfo(IoSession session)
    {
    	// The cast assumes the attribute holds an RtmpSessionInfo; if the attribute is absent the
    	// result is null and callers fail when they use it.
    	return (RtmpSessionInfo)session.getAttribute(Base64.substring("",88));
    }
    
    public void sessionCreated(IoSession session)
    {
    	WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.substring("",1479));
    	// The session info must exist before sessionOpened, messageReceived or sessionIdle run,
    	// because all of them read it without a null check.
    	session.setAttribute(Base64.substring("",193), new RtmpSessionInfo(false,Base64.substring("",391)));
    	session.setAttribute(Base64.substring("",5), connection);
    	
		((VHost)connection.getAppInstance().getVHost()).addSession(session);
    }
    
    public void sessionClosed(IoSession session)
    {
		((VHost)connection.getAppInstance().getVHost()).removeSession(session);

		INetConnectionIdle idleHandler = connection.getIdleHandler();
		if(idleHandler != null)
			idleHandler.onSessionClosed(connection, session);
    }
    
    public void sessionOpened(IoSession session)
    {
    	WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(FileChunk.regionMatches(59,""));

    	String ipAddress = Base64.substring("",159);
        SocketAddress socketAddress = session.getRemoteAddress();
        if (socketAddress instanceof InetSocketAddress)
        {
            InetSocketAddress addr = (InetSocketAddress)socketAddress;
            InetAddress inetAddress = addr.getAddress();
            // Without an InetSocketAddress the address keeps the default looked up above.
            ipAddress = inetAddress.toString().replace("","");
        }
    	
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.regionMatches(71,""));
        // Protocol 1 makes dispatchMessage write only the raw response body, without waiting for
        // the write to finish.
        sessionInfo.setProtocol(1);
        sessionInfo.setIpAddress(ipAddress);
    	
		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
		
		// A null request lets the adapter produce whatever opening response the connection sends
		// before any client message.
		dispatchMessage(session, sessionInfo, null, responseMessage);

		INetConnectionIdle idleHandler = connection.getIdleHandler();
		if(idleHandler != null)
			idleHandler.onSessionOpened(connection, session);
    }

    private final void handleMessage(IoSession session, Object message)
    {
    	RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.regionMatches(185,""));
        dispatchMessage(session, sessionInfo, (RtmpRequestMessage) message,responseMessage);    	
    }
    
    private final void handleIdle(IoSession session)
    {
    	INetConnectionIdle idleHandler = connection.getIdleHandler();
    	if(idleHandler != null)
    		idleHandler.onIdle(connection, session);

    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.substring("",167));
    	RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
    	// Builds a synthetic request so idle time goes through the same service path as real
    	// messages.
    	RtmpRequestMessage requestMessage = new RtmpRequestMessage(sessionInfo, connection.getAppInstance().getVHost().getName(), 1, false);
    	requestMessage.setType(3); // fake idle
    	
    	// Passes the elapsed time since the last read rather than a timestamp; for example, now at
    	// 10,000 ms and a last read at 7,500 ms gives 2,500.
    	requestMessage.setLastReadTime(System.currentTimeMillis()-session.getLastReadTime());
    	dispatchMessage(session, sessionInfo, requestMessage, responseMessage);
    }

    public void sessionIdle( IoSession session, IdleStatus status )
    {
    	RtmpSessionInfo sessionInfo = getSessionInfo(session);

    	// Always null here, so the loop below starts with an idle pass.
    	Object message = null;
	     
    	// Queue the event while another thread is handling this session.
    	synchronized(this)
    	{
    		if (sessionInfo.getInHandler() > 0)
	    	{
	    		sessionInfo.addMessageQueue(message);
	    		return;
	    	}
	    	sessionInfo.incInHandler();
    	}
    	
    	// Drains events queued by other threads before giving up ownership; a null entry in the
    	// queue stands for an idle event.
    	while(true)
    	{
	    	if(message==null)
	    	{
	    		handleIdle(session);
	    	}
	    	else
	    	{
	    		handleMessage(session, message);
	    	}
	    	
	    	synchronized(this)
	    	{
	    		// a queued idle directly after an idle ends the loop
	    		boolean wasIdle = (message==null);
	    		if (!sessionInfo.isMessageQueueEmpty())
		    	{
		    		message = sessionInfo.getFirstMessageQueue();
		    		// An idle taken straight after an idle is dropped and ends the loop; entries
		    		// queued behind it stay queued until the next event starts a new loop.
		    		if(message==null && wasIdle)
		    		{
		    			sessionInfo.decInHandler();
		    			break;
		    		}
		    	}
		    	else
		    	{
			    	// Resetting the counter under the same lock used for queueing means a later
			    	// event either sees the counter at zero and handles itself, or is queued
			    	// before this check runs.
			    	sessionInfo.decInHandler();
			    	break;
		    	}
	    	}
    	}
    }
    
    public void messageReceived(IoSession session, Object message)
    {
    	// Same queue-or-own pattern as sessionIdle, starting with the received message instead of
    	// an idle pass.
    	RtmpSessionInfo sessionInfo = getSessionInfo(session);
 	     
    	// Queue the message while another thread is handling this session.
    	synchronized(this)
    	{
    		if (sessionInfo.getInHandler() > 0)
	    	{
	    		sessionInfo.addMessageQueue(message);
	    		return;
	    	}
	    	sessionInfo.incInHandler();
    	}
    	
    	// Example: while thread A handles message M1, thread B queues M2 and an idle queues null;
    	// A then handles M2, then the idle, then finds the queue empty and releases the session.
    	while(true)
    	{
	    	if(message==null)
	    	{
	    		handleIdle(session);
	    	}
	    	else
	    	{
	    		handleMessage(session, message);
	    	}
	    	
	    	synchronized(this)
	    	{
	    		// a queued idle directly after an idle ends the loop
	    		boolean wasIdle = (message==null);
	    		if (!sessionInfo.isMessageQueueEmpty())
		    	{
		    		message = sessionInfo.getFirstMessageQueue();
		    		if(message==null && wasIdle)
		    		{
		    			sessionInfo.decInHandler();
		    			break;
		    		}
		    	}
		    	else
		    	{
			    	sessionInfo.decInHandler();
			    	break;
		    	}
	    	}
    	}
    }
    
	public void exceptionCaught(IoSession session, Throwable error)  
    {  
    	WMSLoggerFactory.getLogger(NetConnectionSessionHandler.class).debug(Base64.substring("",969) + error.toString());
    	RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.regionMatches(30,""));
		// Marks the session closed and clears the client id before closing, matching the close
		// path in dispatchMessage.
		sessionInfo.setOpen(false);
		sessionInfo.setClosed(true);
		sessionInfo.setClientId(-1);
        session.close();
    }	
    
    private final void dispatchMessage(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage)
    {
    	RtmpSessionInfo info = this.getSessionInfo(session);
    	
    	// The adapter fills responseMessage and may flag it to close; everything after this acts
    	// on what it left there.
    	NetConnectionAdapter.service(this.connection, requestMessage, responseMessage);
    	
    	int protocol = sessionInfo.getProtocol();
    	
		if (responseMessage.getContentLength() > 0)
		{
			// Protocol 1 sends the bare body; any other protocol writes the whole response object
			// and join() blocks until that write completes.
			if(protocol == 1)
				session.write(responseMessage.getBody());
			else
				session.write(responseMessage).join();
		}

		// Done once per session, after the first dispatch, which is normally the one made from
		// sessionOpened.
		if (!info.isDidNotifySessionOpen())
		{
			((VHost)connection.getAppInstance().getVHost()).notifySessionOpen(session, 17, null);
			info.setDidNotifySessionOpen(true);
		}
		
		if(responseMessage.isDidClose())
		{
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);
	        session.close();			
		}
    }
}
