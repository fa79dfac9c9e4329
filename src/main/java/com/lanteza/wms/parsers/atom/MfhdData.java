/*
 * Holds the sequence number that AtomDetailParser.parseMfrdAtom reads.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class MfhdData
{
	public int sequence;
	
	public MfhdData(int sequence)
	{
		this.sequence = sequence;
	}
	
	public String toString()
	{
		return String.format(FileChunk.regionMatches(3,""), sequence);
	}
}
