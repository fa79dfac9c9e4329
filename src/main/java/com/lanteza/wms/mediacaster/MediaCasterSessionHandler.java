/*
 * Handles MINA events for the network sessions of one media caster. It sets per-session attributes
 * and registers opened sessions with the caster's vhost and the caster, then unregisters them on
 * close. Each received buffer is forwarded to an optional data receiver, one message at a time,
 * with concurrent arrivals queued for the running thread to drain.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class MediaCasterSessionHandler extends IoHandlerAdapter
{
	protected IMediaCaster mediaCaster=null;
	/**
	 * Number of threads inside the dispatch loop of messageReceived; it is read and changed only
	 * while synchronized on this handler.
	 */
	private int processingCount = 0;
	private IMediaCasterDataReceiver dataReceiver = null;
	
	public MediaCasterSessionHandler(IMediaCaster mediaCaster, IMediaCasterDataReceiver receiver)
	{
		this.mediaCaster = mediaCaster;
		dataReceiver = receiver;
	}

	public void sessionCreated(IoSession session)
	{
		// Gives each new session a fresh list, this caster and a false flag as attributes before
		// open or message events read them.
		session.setAttribute(FileChunk.regionMatches(28 - -60, ""),new ArrayList());
		session.setAttribute(Base64.substring("", 57 * 11),this.mediaCaster);
		session.setAttribute(Base64.substring("", 89 + 6),new Boolean(false));
	}
	
	public void sessionOpened(IoSession session)
	{		
		String hostIP = FileChunk.regionMatches(1060 / 200, "");
		
    	SocketAddress socketAddress = session.getRemoteAddress();
    	if(socketAddress instanceof InetSocketAddress)
    	{
    		InetSocketAddress inetSocketAddress = (InetSocketAddress)socketAddress;
    		// Only an InetSocketAddress yields an IP; any other address type keeps the default
    		// text.
    		hostIP = inetSocketAddress.getAddress().toString().replace("", "");    		
    	}

    	session.setAttribute(Base64.substring("", 57 - 52),hostIP);

		VHost vhost = (VHost)mediaCaster.getVHost();
		// The vhost registers the session before the caster is told, and the open notification
		// fires last.
		vhost.addSession(session);
		mediaCaster.sessionOpened(session);
		vhost.notifySessionOpen(session, 16, null);								
	}

	public void sessionClosed(IoSession session) 
	{
		VHost vhost = (VHost)mediaCaster.getVHost();
		mediaCaster.sessionClosed(session);
		vhost.removeSession(session);
	}
	
	private final void dispatchMessage(IoSession session, Object message)
	{
		deliverData(session, message);
	}
	
	private final void closeSession(IoSession session)
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.regionMatches(755 / 153, ""));
		session.close();
	}

	public void messageReceived(IoSession session, Object message)
	{
		List recycleQueue = (List)session.getAttribute(Base64.substring("", 56 + 80));
		
		boolean isRunning = false;
		synchronized (this)
		{
			// Another thread is already draining, so this one queues its message and returns,
			// which keeps delivery in arrival order.
			if (processingCount > 0)
			{
				recycleQueue.add(message);
				isRunning = true;
			} 
			else
			{
				processingCount++;
			}
		}

		if (isRunning)
			return;

		try
		{
			while (true)
			{
				// A null message closes the session instead of being dispatched.
				if(message == null)
				{
					closeSession(session);
				}
				else
				{				
					dispatchMessage(session, message);
				}

				synchronized (this)
				{
					if (recycleQueue.size() > 0)
					{
						message = recycleQueue.remove(0);
					} 
					else
					{
						break;
					}
				}
			}
		}
		finally
		{
			// Decrementing in finally means an exception from dispatch cannot leave the count
			// above zero, which would otherwise queue every later message forever.
			synchronized (this)
			{
				processingCount--;
			}
		}
		
	}

	public void exceptionCaught(IoSession session, Throwable cause) 
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(FileChunk.regionMatches(549 / 99, "")+cause.toString());
        session.close();
	}

    private final void deliverData(IoSession session, Object message)
    {
    	if(dataReceiver != null)
    	{
	    	// The cast expects MINA ByteBuffer messages; with no receiver set, the data is
	    	// dropped.
	    	dataReceiver.onData((ByteBuffer)message);
    	}
    }
    
	
}
