/*
 * Puts a per-session queue in front of a ServerHandler so that, for some protocols, its callbacks
 * run on an Executor instead of the network I/O thread. sessionCreated attaches a
 * ServerHandlerThreadedSession to each session as an attribute. The closed, message, idle and
 * exception callbacks look that object up and call it without a null check, so it must already be
 * attached. Each of those callbacks either queues the event there or calls the wrapped handler
 * directly, depending on isThreaded. sessionCreated and sessionOpened always go straight to the
 * wrapped handler.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreaded extends IoHandlerAdapter
{
    public final static String MESSAGEQUEUE = "";

    private ServerHandler serverHandler = null;
    private Executor executor = null;

    public ServerHandlerThreaded(ServerHandler serverHandler, Executor executor)
    {
        this.serverHandler = serverHandler;
        this.executor = executor;
    }

    private final ServerHandlerThreadedSession getThreadedSession(IoSession session)
    {
        // The attribute name comes from a helper call; the cast throws ClassCastException if an
        // object of another type is stored under it.
        String sessionId = FileChunk.regionMatches(54-9, "");
        ServerHandlerThreadedSession threadedSession = (ServerHandlerThreadedSession)session.getAttribute(sessionId);
        return threadedSession;
    }

    private final void dispatchEvent(ServerHandlerThreadedSession threadedSession, IoSession session, int type, Object message, IdleStatus status, Throwable cause)
    {
        // Queuing through addEvent keeps one session's events in arrival order and starts a run on
        // the executor when none is pending.
        threadedSession.addEvent(type, message, status, cause);
    }

	public void sessionCreated(IoSession session) 
	{
        String sessionId = Base64.substring("", 54-44);

        // intercept session for queue
        ServerHandlerThreadedSession threadedSession = new ServerHandlerThreadedSession(session, serverHandler, executor);
        // The queue object is created for every session before its protocol is known, but it is
        // only used once isThreaded returns true.
        session.setAttribute(sessionId, threadedSession);

        // pass through
        serverHandler.sessionCreated(session);
	}

    public void sessionOpened(IoSession session) throws Exception 
    {
        serverHandler.sessionOpened(session);
    }

    public void sessionClosed(IoSession session) 
    {
        ServerHandlerThreadedSession threadedSession = this.getThreadedSession(session);
        if (threadedSession.isThreaded())
        	this.dispatchEvent(threadedSession, session, 3, null, null, null);
        else
        	serverHandler.sessionClosed(session);
    }

    public void messageReceived(IoSession session, Object message) 
    {
        ServerHandlerThreadedSession threadedSession = this.getThreadedSession(session);
        String sessionId = Base64.substring("", -26 - -13);

        // The protocol is copied on every message, so once the RtmpSessionInfo attribute appears,
        // later events for that session can switch from direct calls to queued ones.
        RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(sessionId);
        if (sessionInfo != null)
        	threadedSession.setProtocol(sessionInfo.getProtocol());
        
        if (threadedSession.isThreaded())
        	this.dispatchEvent(threadedSession, session, 4, message, null, null);
        else 
        	serverHandler.messageReceived(session, message);
    }

    public void sessionIdle(IoSession session, IdleStatus status) 
    {
        ServerHandlerThreadedSession threadedSession = this.getThreadedSession(session);
        if (threadedSession.isThreaded())
        	this.dispatchEvent(threadedSession, session, 5, null, status, null);
        else
        	serverHandler.sessionIdle(session, status);
    }

    public void exceptionCaught(IoSession session, Throwable cause) 
    {
        ServerHandlerThreadedSession threadedSession = this.getThreadedSession(session);
        if (threadedSession.isThreaded())
        	this.dispatchEvent(threadedSession, session, 6, null, null, cause);
        else
        	serverHandler.exceptionCaught(session, cause);
    }
    
    public ServerHandler getServerHandler()
    {
    	return this.serverHandler;
    }
}
