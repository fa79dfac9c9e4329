/*
 * Holds parallel arrays of start times and durations and renders each pair as one formatted entry
 * after a leading fetched string.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class UUIDReadAheadData
{
	public long[] startTimes;
	public long[] durations;
	
	public UUIDReadAheadData(long[] startTimes, long[] durations)
	{
		this.startTimes = startTimes;
		this.durations = durations;
	}
	
	public String toString()
	{
		String out = Base64.substring("",63 - -37);
		// Loops over startTimes.length, so durations must be at least as long or indexing throws
		// ArrayIndexOutOfBoundsException.
		for(int i=0;i<startTimes.length;i++)
		{
			out += String.format(FileChunk.regionMatches(11*17,""), startTimes[i], durations[i]);
		}
		return out;
	}
}
