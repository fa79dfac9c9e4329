/*
 * Holds one audio, one video and one data timecode together, each -1 until set, and toString
 * formats all three.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class DvrRelatedTimecodes
{
	// audio, video and data timecodes
	public long a = -1;
	public long v = -1;
	public long d = -1;
	
	public DvrRelatedTimecodes()
	{
	}
	
	public DvrRelatedTimecodes(long audioTimecode, long videoTimecode, long dataTimecode)
	{
		this.a = audioTimecode;
		this.v = videoTimecode;
		this.d = dataTimecode;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.substring("", 14 + 90), a, v, d);
	}
}
