/*
 * Owns a session list and a daemon Timer that sweeps it. init starts the sweep once; shutdown
 * cancels it and shuts the sessions down, after which init can start a new timer. Content keys are
 * stored per application context and stream name.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * HTTP streaming state of one vhost: its sessions (timed out once a second while the vhost runs)
 * and the AES-128 content keys of its encrypted streams.
 */
public class HTTPStreamerContext
{
	public static final int SESSION_CHECK_INTERVAL = 1000;
	public static final int ENCKEY_LENGTH = 16;

	private IVHost vhost = null;
	private HTTPStreamerSessions sessions = new HTTPStreamerSessions();
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();
	private Timer sessionTimer = null;

	public HTTPStreamerContext(IVHost vhost)
	{
		this.vhost = vhost;
	}

	public void init()
	{
		synchronized (this)
		{
			// A second init returns here, so at most one timer runs.
			if (sessionTimer != null)
				return;
			// A daemon thread, so it does not keep the JVM alive.
			sessionTimer = new Timer("HTTPStreamerSessions-" + vhost.getName(), true);
		}
		sessionTimer.schedule(new TimerTask()
		{
			public void run()
			{
				// Exceptions are caught because one leaving a TimerTask ends the Timer's thread
				// and stops every later sweep.
				try
				{
					sessions.removeTimedOutSessions(System.currentTimeMillis());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error("HTTP session check: " + e.toString());
				}
			}
		}, SESSION_CHECK_INTERVAL, SESSION_CHECK_INTERVAL);
	}

	public void shutdown()
	{
		Timer timer = null;
		synchronized (this)
		{
			// Cleared under the lock so a later init can start a new timer; the cancel itself runs
			// outside the lock.
			timer = sessionTimer;
			sessionTimer = null;
		}
		if (timer != null)
			timer.cancel();
		sessions.shutdownAll();
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	/**
	 * Returns the content key of a stream of an application instance, made once from a secure random source.
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		String key = appInstance.getContextStr() + "/" + streamName;
		// The key is made under the lock, so two first calls at once still get the same key, and
		// every caller gets the same array.
		synchronized (encKeys)
		{
			byte[] encKey = encKeys.get(key);
			if (encKey == null)
			{
				encKey = new byte[ENCKEY_LENGTH];
				random.nextBytes(encKey);
				encKeys.put(key, encKey);
			}
			return encKey;
		}
	}
}
