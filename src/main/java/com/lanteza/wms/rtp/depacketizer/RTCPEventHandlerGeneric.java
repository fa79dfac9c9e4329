/*
 * Keeps the timecode provider it is given, and onSDES has an empty body. SDES chunks that an
 * RTCPHandler passes to this listener end here, and the handler's parsing and timecode mapping go
 * on the same whether or not it is registered.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Map;

/**
 * The RTCP event listener that each depacketizer registers with its RTCP handler. It takes the
 * depacketizer's timecode provider; the source descriptions (SDES) are read by the listener that
 * the application names (see RTPDePacketizerBase.setupAppInstanceRTCPEventHandler), not here.
 */
public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	private IRTPTimecodeProvider timecodeProvider = null;

	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	public void onSDES(RTPTrack rtpTrack, long reportId, Map<String, String> sdes)
	{
	}
}
