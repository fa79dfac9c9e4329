/*
 * Listener with one callback for each RTSP method, from DESCRIBE through TEARDOWN. Every callback
 * receives the RTP session, the request message and the response messages for that exchange. No
 * callback returns a value, so an implementation can act only through the objects it is handed.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

public interface IRTSPActionNotify
{
	public void onDescribe(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response);
	public void onAnnounce(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response);
	public void onGetParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response);
	public void onSetParameter(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response);
	public void onOptions(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response);
	public void onPause(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response);
	public void onPlay(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response);
	public void onRecord(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response);
	public void onRedirect(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response);
	public void onSetup(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response);
	public void onTeardown(RTPSession rtpSession, RTSPRequestMessage request, RTSPResponseMessages response);
}
