/*
 * Tracks the live network sessions of one virtual host, keyed by the session object itself.
 * addSession creates a holder, and notifySessionOpen then attaches the client and a
 * protocol-specific idle notifier, registered with the host's idle workers. removeSession drops
 * the holder and unregisters that notifier. The statistics methods copy the key set under the map
 * lock and query each session outside it.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;

public class VHostSessionMap
{
	private IVHost vhost = null;
	/**
	 * Keys are the session objects passed to addSession; each value holds that session and this
	 * host, and later its client, protocol and idle notifier.
	 */
	private Map<Object, VHostSessionHolder> sessionHolders = new HashMap<Object, VHostSessionHolder>();

	public VHostSessionMap(IVHost vhost)
	{
		super();
		this.vhost = vhost;
	}

	public synchronized void addSession(Object sessionId)
	{
		VHostSessionHolder sessionHolder = new VHostSessionHolder();
		
		// The key must be a BaseIoSession, because anything else throws ClassCastException before
		// the put; adding the same session again replaces its holder with a fresh one.
		sessionHolder.session = (BaseIoSession)sessionId;
		sessionHolder.vhost = this.vhost;
		
		sessionHolders.put(sessionId, sessionHolder);
	}

	public synchronized void removeSession(Object sessionId)
	{
		VHostSessionHolder sessionHolder = sessionHolders.remove(sessionId);
		// A holder without a notifier, or an unknown session, needs no unregistering.
		if(sessionHolder != null && sessionHolder.idleNotify != null)
		{
			vhost.getIdleWorkers().unregisterIdleClient(sessionHolder.idleNotify);
		}
	}
	
	public synchronized void notifySessionOpen(Object sessionId, int protocol, IClient client)
	{
		VHostSessionHolder sessionHolder = sessionHolders.get(sessionId);
		if(sessionHolder != null)
		{
			// Setup runs only while the holder has no notifier, so once one is set, later calls
			// are ignored. For a protocol with no case below, the notifier stays null and nothing
			// is registered, so a later call can set the holder up again.
			if(sessionHolder.idleNotify == null)
			{
				IIdleNotify idleNotify = null;
				
				switch(protocol)
				{
					case 16:
						idleNotify = new VHostSessionIdleMediaCaster(sessionHolder);
						break;
					case 17:
						idleNotify = new VHostSessionIdleNetConnection(sessionHolder);
						break;
					case 1:
						idleNotify = new VHostSessionIdleRTMP(sessionHolder);
						break;
					case 3:
					case 32:
					case 33:
						idleNotify = new VHostSessionIdleHTTP(sessionHolder);
						break;
					case 34:
					case 38:
						idleNotify = new VHostSessionIdleRTSP(sessionHolder);
						break;
					case 37:
						idleNotify = new VHostSessionIdleHTTPStreamer(sessionHolder);
						break;
					case 40:
						idleNotify = new VHostSessionIdleSIP(sessionHolder);
						break;
				}
				
				// The three fields are written under the holder's own lock, so code that locks the
				// holder sees them change together.
				synchronized(sessionHolder)
				{
					// The client must be a Client; any other IClient implementation throws
					// ClassCastException and leaves the holder unchanged.
					sessionHolder.client = (Client)client;
					sessionHolder.protocol = protocol;
					sessionHolder.idleNotify = idleNotify;					
				}
	
				if(idleNotify != null)
					vhost.getIdleWorkers().registerIdleClient(idleNotify);
			}
		}
	}
	
	/**
	 * Returns a copy of the keys, so callers can iterate while sessions are added or removed.
	 */
	public synchronized List<Object> getSessions()
	{
		List<Object> objs = new ArrayList<Object>(this.sessionHolders.keySet());	
		return objs;
	}

	public long getScheduledWriteMaxSessionBytes()
	{
		long maxBytes = 0;
		List<Object> objs = null;
		
		// Copying under the lock keeps the per-session queries below from blocking addSession and
		// removeSession; the snapshot may still include a session that was removed meanwhile.
		synchronized(this)
		{
			objs = new ArrayList<Object>(this.sessionHolders.keySet());
		}
		
		if(objs != null)
		{
			for(Object obj:objs)
			{
				IoSession session = (IoSession)obj;
				
				int cur = session.getScheduledWriteBytes();
				if(cur > maxBytes)
					maxBytes = cur;
			}
		}
		return maxBytes;
	}

	/**
	 * Returns the client id of the session with the most queued write bytes. The strictly-greater
	 * test keeps the first of several equal sessions, and 0 is returned when no session has queued
	 * bytes or the winning session has no session info. For example, byte counts of 0, 500 and 500
	 * pick the second session.
	 */
	public int getScheduledWriteMaxSessionClientId()
	{
		int clientId = 0;
		long maxBytes = 0;
		List<Object> objs = null;
		
		synchronized(this)
		{
			objs = new ArrayList<Object>(this.sessionHolders.keySet());
		}
		
		if(objs != null)
		{
			for(Object obj:objs)
			{
				IoSession session = (IoSession)obj;
				
				int cur = session.getScheduledWriteBytes();
				if(cur > maxBytes)
				{
					RtmpSessionInfo sessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.substring("", -21 - -19));
					if(sessionInfo != null)
						clientId = sessionInfo.getClientId();
					else
						clientId = 0;
					maxBytes = cur;
				}
			}
		}
		return clientId;
	}

	public long getScheduledReadMaxSessionBytes()
	{
		long maxBytes = 0;
		List<Object> objs = null;
		
		synchronized(this)
		{
			objs = new ArrayList<Object>(this.sessionHolders.keySet());
		}
		
		if(objs != null)
		{
			for(Object obj:objs)
			{
				IoSession session = (IoSession)obj;
				
				long cur = session.getScheduledWriteBytes();
				if(cur > maxBytes)
					maxBytes = cur;
			}
		}

		return maxBytes;
	}

	/**
	 * Counts the sessions that have at least one queued write request; the result is 0 for an
	 * empty map.
	 */
	public long getScheduledWriteSessions()
	{
		long sessionsWaitingForWrite = 0;
		List<Object> objs = null;
		
		synchronized(this)
		{
			objs = new ArrayList<Object>(this.sessionHolders.keySet());
		}
		
		if(objs != null)
		{
			for(Object obj:objs)
			{
				IoSession session = (IoSession)obj;
				
				int scheduledWriteRequests = session.getScheduledWriteRequests();
				
				if(scheduledWriteRequests > 0)
					sessionsWaitingForWrite++;
			}
		}

		return sessionsWaitingForWrite;
	}
	
	public long getScheduledWriteRequests()
	{
		long totalScheduledRequests = 0;
		List<Object> objs = null;
		
		synchronized(this)
		{
			objs = new ArrayList<Object>(this.sessionHolders.keySet());
		}
		
		if(objs != null)
		{
			for(Object obj:objs)
			{
				IoSession session = (IoSession)obj;
				// Sums into a long so that the total of many int counts does not wrap.
				totalScheduledRequests += (long)session.getScheduledWriteRequests();
			}
		}

		return totalScheduledRequests;
	}
	
	public long getScheduledWriteBytes()
	{
		long totalScheduledWriteBytes = 0;
		List<Object> objs = null;
		
		synchronized(this)
		{
			objs = new ArrayList<Object>(this.sessionHolders.keySet());
		}
		
		if(objs != null)
		{
			for(Object obj:objs)
			{
				IoSession session = (IoSession)obj;
				totalScheduledWriteBytes += (long)session.getScheduledWriteBytes();
			}
		}

		return totalScheduledWriteBytes;
	}
	
	public long getWaitingReadBytes()
	{
		long totalWaitingReadBytes = 0;
		List<Object> objs = null;
		
		synchronized(this)
		{
			objs = new ArrayList<Object>(this.sessionHolders.keySet());
		}
		
		if(objs != null)
		{
			for(Object obj:objs)
			{
				IoSession session = (IoSession)obj;
				totalWaitingReadBytes += session.getScheduledWriteBytes();
			}
		}

		return totalWaitingReadBytes;
	}
}
