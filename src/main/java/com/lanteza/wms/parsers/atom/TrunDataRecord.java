/*
 * Holds three ints, duration, size and ctts, and formats them as text.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class TrunDataRecord
{
	public int duration = 0;
	public int size = 0;
	public int ctts = 0;
	
	public TrunDataRecord(int duration, int size, int ctts)
	{
		this.duration = duration;
		this.size = size;
		this.ctts = ctts;
	}
	
	public String toString()
	{
		// Arguments go in size, ctts, duration order, which the format string from
		// FileChunk.regionMatches must expect.
		return String.format(FileChunk.regionMatches(-24 - -33,""), this.size, this.ctts, this.duration);
	}
}
