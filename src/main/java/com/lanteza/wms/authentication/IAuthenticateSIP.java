/*
 * Because this interface extends the RTSP one, an implementation must supply both authenticateSIP
 * and the inherited authenticateRTSP.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.sip.SIPRequestMessage;
import com.lanteza.wms.sip.SIPResponseMessages;

/**
 * SIP authentication; RTPSession keeps its handlers as IAuthenticateRTSP, so a SIP handler is one too.
 */
public interface IAuthenticateSIP extends IAuthenticateRTSP
{
	public boolean authenticateSIP(RTPSession rtpSession, SIPRequestMessage reqMsg, SIPResponseMessages responseMsgs);
}
