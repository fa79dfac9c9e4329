/*
 * Value holder filled in by a packetizer's getDescribeInfo; -1 and null mean the field has not
 * been set.
 */
package com.lanteza.wms.rtp.model;

// what a packetizer puts into the SDP of a track: its media lines, clock rate, channels and payload type
public class RTPDescribeInfo
{
	/**
	 * Whole SDP attribute lines, each ended by CRLF, such as the rtpmap and fmtp lines that
	 * RTPPacketizerMPEG4AAC writes.
	 */
	private String sdpStr = null;
	private int timescale = -1;
	private int channels = -1;
	private int sdpTypeId = -1;

	public String getSDPStr()
	{
		return sdpStr;
	}

	public void setSDPStr(String sdpStr)
	{
		this.sdpStr = sdpStr;
	}

	public int getTimescale()
	{
		return timescale;
	}

	public void setTimescale(int timescale)
	{
		this.timescale = timescale;
	}

	public int getChannels()
	{
		return channels;
	}

	public void setChannels(int channels)
	{
		this.channels = channels;
	}

	public int getSDPTypeId()
	{
		return sdpTypeId;
	}

	public void setSDPTypeId(int sdpTypeId)
	{
		this.sdpTypeId = sdpTypeId;
	}
}
