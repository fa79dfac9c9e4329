/*
 * Holds a single RTPPacketFragment that is null until setHeaderData is called, so readers must
 * allow for a header that has not been built yet.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;

// moof box and mdat box header of one fragment; the samples follow it
public class SmoothStreamingFragmentHeader
{
	private RTPPacketFragment headerData = null;

	public SmoothStreamingFragmentHeader()
	{
	}

	public RTPPacketFragment getHeaderData()
	{
		return headerData;
	}

	public void setHeaderData(RTPPacketFragment headerData)
	{
		this.headerData = headerData;
	}
}
