/*
 * Marks a fragment as audio and adds nothing to the base fields.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

public class SmoothStreamerIndexAudioFrag extends SmoothStreamerIndexBaseFrag
{
	public SmoothStreamerIndexAudioFrag(long timecode, long sample)
	{
		super(timecode, sample);
	}
}
