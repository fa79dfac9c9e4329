/*
 * Holds the track id that AtomDetailParser.parseTfhdAtom reads.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class TfhdData
{
	public int trackId;
	
	public TfhdData(int trackId)
	{
		this.trackId = trackId;
	}
	
	public String toString()
	{
		return String.format(Base64.substring("",101), trackId);
	}
}
