package com.lanteza.util;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Time passed since the object was made: in milliseconds, seconds and as text, with the start date.
 */
public class ElapsedTimer
{
	private long startTime = System.currentTimeMillis();

	public long getTime()
	{
		return System.currentTimeMillis() - startTime;
	}

	public double getTimeSeconds()
	{
		return getTime() / 1000.0;
	}

	public String getTimeString()
	{
		return DebugUtils.formatMilliseconds(getTime());
	}

	public String getDateString()
	{
		return FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(new Date(startTime));
	}
}
