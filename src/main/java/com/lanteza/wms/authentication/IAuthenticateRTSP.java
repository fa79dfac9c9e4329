package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

/**
 * Authenticates one RTSP request of an RTP session, with the response messages at hand, and
 * returns a boolean verdict.
 */
public interface IAuthenticateRTSP
{
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage reqMsg, RTSPResponseMessages responseMsgs);
}
