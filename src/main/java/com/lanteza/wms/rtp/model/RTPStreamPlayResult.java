/*
 * Plain holder; the ranges start at -1 and the RTP-Info at null until set, and the setters check
 * nothing.
 */
package com.lanteza.wms.rtp.model;

// what starting playback or recording gives back to the RTSP reply: its RTP-Info and Range
public class RTPStreamPlayResult
{
	private String rtpInfo = null;
	private double rangeStart = -1;
	private double rangeStop = -1;

	public String getRTPInfo()
	{
		return rtpInfo;
	}

	public void setRTPInfo(String rtpInfo)
	{
		this.rtpInfo = rtpInfo;
	}

	public double getRangeStart()
	{
		return rangeStart;
	}

	public void setRangeStart(double rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public double getRangeStop()
	{
		return rangeStop;
	}

	public void setRangeStop(double rangeStop)
	{
		this.rangeStop = rangeStop;
	}
}
