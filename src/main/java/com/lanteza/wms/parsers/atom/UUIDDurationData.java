/*
 * Holds a long duration and start time and formats them as text.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDDurationData
{
	public long duration;
	public long startTime;
	
	public UUIDDurationData(long duration, long startTime)
	{
		this.duration = duration;
		this.startTime = startTime;
	}
	
	public String toString()
	{
		// Start time is passed before duration, so the fetched format string must take them in
		// that order.
		return String.format(Base64.substring("",34-39),this.startTime,this.duration);
	}
}
