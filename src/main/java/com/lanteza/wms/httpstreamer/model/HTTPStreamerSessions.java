/*
 * Sessions are shared by callers on several threads. Every map access locks on the map itself,
 * while shutdown and module callbacks run outside the lock on a copied list. Session ids come from
 * the server's client id generator and go back to it when a session is removed. removeSession is
 * the only gate for teardown: shutdownSession goes on only when it removed the entry itself. So
 * even if the timeout sweep and shutdownAll race, this class shuts each session down at most once.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The HTTP streamer sessions of one vhost by session id; sessions that time out are shut down and removed.
 */
public class HTTPStreamerSessions
{
	private Map<String, IHTTPStreamerSession> sessions = new HashMap<String, IHTTPStreamerSession>();

	public String getNextSessionId(String userAgent)
	{
		// userAgent is not used. The number becomes a string by concatenation, so id 42 becomes
		// "42".
		return Server.getInstance().getClientIdGenerator().getNextId() + "";
	}

	private void releaseSessionId(String sessionId)
	{
		try
		{
			// The id is parsed back to an int. An id that is not a number throws, and the
			// exception is swallowed, so nothing is released for it.
			Server.getInstance().getClientIdGenerator().releaseId(Integer.parseInt(sessionId));
		}
		catch (Exception e)
		{
		}
	}

	public IHTTPStreamerSession getSession(String sessionId)
	{
		// Checked before locking, so a null id never reaches the map.
		if (sessionId == null)
			return null;
		synchronized (sessions)
		{
			return sessions.get(sessionId);
		}
	}

	public IHTTPStreamerSession addSession(IHTTPStreamerSession httpSession)
	{
		synchronized (sessions)
		{
			// An existing entry with the same id is replaced without being shut down and without
			// its id being released.
			sessions.put(httpSession.getSessionId(), httpSession);
		}
		return httpSession;
	}

	public IHTTPStreamerSession removeSession(IHTTPStreamerSession httpSession)
	{
		IHTTPStreamerSession removed = null;
		synchronized (sessions)
		{
			// This is an identity check. A stale session object whose id now belongs to a newer
			// entry leaves that entry in place, and no id is released.
			if (sessions.get(httpSession.getSessionId()) == httpSession)
				removed = sessions.remove(httpSession.getSessionId());
		}
		// The release happens outside the lock and only after an actual removal, so an id is not
		// handed back twice by this method.
		if (removed != null)
			releaseSessionId(httpSession.getSessionId());
		return removed;
	}

	public void notifySessionCreate(IHTTPStreamerSession httpSession)
	{
		WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).debug("HTTP session create: " + httpSession.getSessionId());
	}

	public void notifySessionDestroy(IHTTPStreamerSession httpSession)
	{
		IApplicationInstance appInstance = httpSession.getAppInstance();
		// A session without an application instance gets no destroy callbacks.
		if (appInstance == null)
			return;

		try
		{
			appInstance.getModFunctions().onHTTPSessionDestroy(httpSession);
			// The general callback always runs first. At most one type-specific callback follows,
			// chosen by the session's class. An exception in any callback is logged and skips the
			// callbacks after it.
			if (httpSession instanceof HTTPStreamerSessionCupertino)
				appInstance.getModFunctions().onHTTPCupertinoStreamingSessionDestroy((HTTPStreamerSessionCupertino) httpSession);
			else if (httpSession instanceof HTTPStreamerSessionSmoothStreamer)
				appInstance.getModFunctions().onHTTPSmoothStreamingSessionDestroy((HTTPStreamerSessionSmoothStreamer) httpSession);
			else if (httpSession instanceof HTTPStreamerSessionSanJose)
				appInstance.getModFunctions().onHTTPSanJoseStreamingSessionDestroy((HTTPStreamerSessionSanJose) httpSession);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTP session destroy: " + e.toString());
		}
	}

	/**
	 * Shuts down and removes every session that has passed its timeout.
	 */
	public void removeTimedOutSessions(long now)
	{
		// Expired sessions are collected under the lock and shut down after it. shutdownSession
		// removes entries from the map, and removing while iterating values() would throw
		// ConcurrentModificationException. This also keeps module callbacks out of the lock.
		List<IHTTPStreamerSession> expired = new ArrayList<IHTTPStreamerSession>();
		synchronized (sessions)
		{
			for (IHTTPStreamerSession httpSession : sessions.values())
			{
				if (httpSession.isTimeout(now))
					expired.add(httpSession);
			}
		}

		for (IHTTPStreamerSession httpSession : expired)
			shutdownSession(httpSession);
	}

	public void shutdownAll()
	{
		List<IHTTPStreamerSession> all = null;
		synchronized (sessions)
		{
			// A snapshot copy, for the same reason as in removeTimedOutSessions.
			all = new ArrayList<IHTTPStreamerSession>(sessions.values());
		}

		for (IHTTPStreamerSession httpSession : all)
			shutdownSession(httpSession);
	}

	private void shutdownSession(IHTTPStreamerSession httpSession)
	{
		// Null means another caller already removed the session or it was replaced, so it must not
		// be shut down again.
		if (removeSession(httpSession) == null)
			return;

		try
		{
			httpSession.shutdown();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerSessions.class).error("HTTP session shutdown: " + e.toString());
		}
		// The destroy notification is sent even when shutdown threw.
		notifySessionDestroy(httpSession);
	}
}
