/*
 * The read side of a segment that chunk filling is given, with encryption info the one value that
 * can be replaced after indexing.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;

/**
 * One segment of a VOD index: its number (from 1), time range in milliseconds and encryption.
 */
public interface IHTTPStreamerCupertinoIndexItem
{
	public int getIndex();

	public long getStartTimecode();

	public long getStopTimecode();

	public CupertinoEncInfo getEncInfo();

	public void setEncInfo(CupertinoEncInfo encInfo);
}
