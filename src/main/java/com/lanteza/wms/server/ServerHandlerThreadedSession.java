/*
 * Serializes one session's handler callbacks onto an Executor. addEvent appends an event under the
 * lock and submits this Runnable only when no run is pending. run takes one event at a time under
 * the same lock, calls the handler outside it, and clears the scheduled flag when the queue is
 * empty. As a result, at most one run per session is queued or active, and events are handled in
 * the order they were added. The protocol value only tells callers, through isThreaded, whether to
 * use this queue at all.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ServerHandlerThreadedSession implements Runnable
{
    private IoSession session = null;
    private ServerHandler handler = null;
    private Executor executor = null;
    /**
     * True from the moment a run is submitted until run finds the queue empty; read and written
     * only while holding lock.
     */
    private boolean scheduled = false;
    private Object lock = new Object();
    private int protocol = 0;
    
    private LinkedList<ServerHandlerEvent> events = new LinkedList<ServerHandlerEvent>();
    
    public boolean isThreaded()
    {
    	// Only protocols 1, 16 and 17 are queued; 0 (not yet set) and any other value give false.
    	return this.protocol == 1 ||
	    	   this.protocol == 16 ||
	           this.protocol == 17;
    }
    
    

    public boolean isProtocolUnknown()
    {
    	return this.protocol == 0;
    }
    
    public void setProtocol(int protocol)
    {
    	this.protocol = protocol;
    }
    
    public ServerHandlerThreadedSession(IoSession session, ServerHandler handler, Executor executor)
    {
        this.session = session;
        this.handler = handler;
        this.executor = executor;
    }

    public void addEvent(int type, Object message, IdleStatus status, Throwable cause)
    {
        synchronized(lock)
        {
        	// consecutive idle events are collapsed into one
        	boolean skipEvent = false;
        	// Only an idle event that directly follows a queued idle event is dropped; for
        	// example, queue [message, idle] plus a new idle stays [message, idle], while [idle,
        	// message] plus idle becomes [idle, message, idle].
        	if (type == 5 && events.size() > 0)
        	{
        		ServerHandlerEvent lastEvent = events.getLast();
        		skipEvent = lastEvent.getType() == 5;
        	}
        	
        	if (!skipEvent)
        	{
                ServerHandlerEvent event = new ServerHandlerEvent(type, message, status, cause);
                this.events.add(event);
                
                if (!this.scheduled)
                {
                    this.scheduled = true;
                    this.executor.execute(this);
                }        		
        	}
        }
    }

    public void run()
    {
        while(true)
        {
            ServerHandlerEvent event = null;
            synchronized(lock)
            {
                event = this.events.poll();
                // The empty check and the clearing of scheduled share one lock with addEvent. An
                // event added before this point is polled on the next pass, and one added after it
                // sees scheduled false and submits a new run, so no event is left in the queue.
                if (event == null)
                {
                    this.scheduled = false;
                    return;
                }
            }

            // The handler runs without the lock held, so addEvent on the I/O thread does not wait
            // for slow handling.
            try
            {
            	switch (event.getType())
            	{
            	case 1:
            		this.handler.sessionCreated(session);
            		break;
            	case 2:
            		this.handler.sessionOpened(session);
            		break;
            	case 3:
            		this.handler.sessionClosed(session);
            		break;
            	case 4:
            		this.handler.messageReceived(session, event.getMessage());
            		break;
            	case 5:
            		this.handler.sessionIdle(session, event.getStatus());
            		break;
            	case 6:
            		this.handler.exceptionCaught(session, event.getCause());
            		break;
            	}
            }
            catch(Exception e)
            {
            	// An exception from one event is logged at debug level and the loop carries on
            	// with the next event; types outside 1 to 6 do nothing.
            	WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandlerThreadedSession.class);
            	String text = Base64.substring("", 7*63);
            	logger.debug(text+e.toString());
            }
        }
    }	
}
