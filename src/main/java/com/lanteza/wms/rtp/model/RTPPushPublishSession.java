/*
 * Plain holder pairing the session of an outgoing RTP push with its SDP text; both fields are null
 * until set.
 */
package com.lanteza.wms.rtp.model;

// a stream pushed out to an RTP destination: its session and the SDP that describes it
public class RTPPushPublishSession
{
	private RTPSession rtpSession = null;
	private String sdpData = null;

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public String getSDPData()
	{
		return sdpData;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}
