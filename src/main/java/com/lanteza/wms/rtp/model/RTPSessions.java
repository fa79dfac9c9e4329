/*
 * Keeps the RTP sessions of one virtual host in a map keyed by session id, together with a list of
 * listeners that are told when sessions are created and destroyed. Ids come from the server-wide
 * client id generator through getNextSessionId and go back to it when either removeSession form
 * runs. addSession sets the vhost on each session before storing it. The map and the listener list
 * are each guarded by their own monitor.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessions
{
	private Map<String, RTPSession> sessions = new HashMap<String, RTPSession>();
	private IVHost vhost = null;
	private List<IRTPSessionNotify> notifiers = new ArrayList<IRTPSessionNotify>();
	
	public RTPSessions(IVHost vhost)
	{
		super();
		this.vhost = vhost;
	}
	
	public String getNextSessionId()
	{
		return Server.getInstance().getClientIdGenerator().getNextId() + "";
	}
	
	/**
	 * Returns a snapshot taken under the map lock, so later adds and removes do not change the
	 * returned list.
	 */
	public List<String> getSessionIds() {
		List<String> list = new ArrayList<String>();
		synchronized(sessions) {
			list.addAll(sessions.keySet());
		}
		return list;
	}
	
	/**
	 * Only ids that parse as non-negative integers go back to the generator. For example, "42"
	 * releases 42, while "abc" or "-3" is ignored.
	 */
	public void releaseSessionId(String sessionId) {
		int id = -1;
		try
		{
			id = Integer.parseInt(sessionId);
		}
		catch (Exception e)
		{
		}
		
		if (id >= 0)
			Server.getInstance().getClientIdGenerator().releaseId(id);
	}
	
	public RTPSession getSession(String sessionId)
	{
		RTPSession rtpSession = null;
		synchronized (sessions)
		{
			rtpSession = sessions.get(sessionId);
		}
		return rtpSession;
	}
	
	/**
	 * The id is released even when no session was stored under it, so removing the same id twice
	 * releases it twice.
	 */
	public RTPSession removeSession(String sessionId)
	{
		RTPSession rtpSession = null;
		synchronized (sessions)
		{
			rtpSession = sessions.remove(sessionId);
		}
		releaseSessionId(sessionId);
		return rtpSession;
	}

	public RTPSession removeSession(RTPSession session)
	{
		RTPSession removedSession = null;
		synchronized (sessions)
		{
			removedSession = sessions.remove(session.getSessionId());
		}
		releaseSessionId(session.getSessionId());
		return removedSession;
	}
	
	/**
	 * A session whose id is already present replaces the earlier entry in the map.
	 */
	public RTPSession addSession(RTPSession rtpSession)
	{
		synchronized (sessions)
		{
			rtpSession.setVHost(this.vhost);
			sessions.put(rtpSession.getSessionId(), rtpSession);
		}

		return rtpSession;
	}

	public IVHost getVHost()
	{
		return vhost;
	}
	
	public void addSessionListener(IRTPSessionNotify sessionListener) {
		synchronized(notifiers) {
			notifiers.add(sessionListener);
		}
	}
	
	public void removeSessionListener(IRTPSessionNotify sessionListener) {
		synchronized(notifiers) {
			notifiers.remove(sessionListener);
		}
	}
	
	/**
	 * Registered listeners are told first, then the application's module functions. Each step has
	 * its own catch, so a listener failure does not stop the module call. A null appInstance ends
	 * up as a logged error only.
	 */
	public void notifySessionCreate(IApplicationInstance appInstance, RTPSession rtpSession) {
		
		try {
			notifySessionCreate(rtpSession);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.regionMatches(852 / 198, "") + e.toString());
		}

		try {
			appInstance.getModFunctions().onRTPSessionCreate(rtpSession);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.substring("", 859 / 234) + e.toString());
		}
	}

	public void notifySessionDestroy(IApplicationInstance appInstance, RTPSession rtpSession) {

		try {
			notifySessionDestroy(rtpSession);
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSessions.class).error(Base64.substring("", 22 - -44) + e.toString());
		}

		try {
			appInstance.getModFunctions().onRTPSessionDestroy(rtpSession);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPSessions.class).error(FileChunk.regionMatches(16 + 75, "") + e.toString());
		}
	}
	
	/**
	 * Iterates over a copy taken under the lock, so listeners may add or remove themselves during
	 * the callback. An exception from one listener skips the ones after it.
	 */
	public void notifySessionCreate(RTPSession rtpSession) {
		ArrayList<IRTPSessionNotify> listeners = null;
		synchronized(notifiers) {
			listeners = new ArrayList<IRTPSessionNotify>(notifiers);
		}
		
		for (IRTPSessionNotify listener : listeners) {
			listener.onRTPSessionCreate(rtpSession);
		}
	}

	public void notifySessionDestroy(RTPSession rtpSession) {
		ArrayList<IRTPSessionNotify> listeners = null;
		synchronized(notifiers) {
			listeners = new ArrayList<IRTPSessionNotify>(notifiers);
		}
		
		for (IRTPSessionNotify listener : listeners) {
			listener.onRTPSessionDestroy(rtpSession);
		}
	}
}
