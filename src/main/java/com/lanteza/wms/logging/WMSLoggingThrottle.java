/*
 * doLog returns true at most once per interval and is synchronized, so all callers share one
 * last-log time.
 */
package com.lanteza.wms.logging;

/**
 * Lets a repeating log line through at most once per interval (default five seconds).
 */
public class WMSLoggingThrottle
{
	public static final long DEFAULT_INTERVAL = 5000;

	private final long interval = DEFAULT_INTERVAL;
	private long lastLogTime = -1;

	public WMSLoggingThrottle()
	{
	}

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		// The first call always passes, because lastLogTime starts at -1.
		if (lastLogTime < 0 || (now - lastLogTime) >= interval)
		{
			lastLogTime = now;
			return true;
		}
		return false;
	}
}
