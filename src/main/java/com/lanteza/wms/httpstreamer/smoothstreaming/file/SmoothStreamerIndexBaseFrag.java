/*
 * A fragment entry with public fields that index code writes directly.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

// One fragment of a file's track: its start timecode (100ns units), its first sample and, where the play range cuts it, its end timecode
public class SmoothStreamerIndexBaseFrag
{
	public long timecode = 0;
	public long sample = 0;
	/**
	 * -1 is the uncut value, so readers must test for it before using it as a timecode.
	 */
	public long endTimecode = -1;

	public SmoothStreamerIndexBaseFrag(long timecode, long sample)
	{
		this.timecode = timecode;
		this.sample = sample;
	}
}
