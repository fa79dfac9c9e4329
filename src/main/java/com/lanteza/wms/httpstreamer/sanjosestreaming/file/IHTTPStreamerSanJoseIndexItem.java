/*
 * The read-only view of a fragment that an index needs. HTTPStreamerSanJoseIndexItemH264
 * implements it.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

/**
 * One fragment of a VOD index: its time range in milliseconds.
 */
public interface IHTTPStreamerSanJoseIndexItem
{
	public long getStartTimecode();

	public long getStopTimecode();
}
