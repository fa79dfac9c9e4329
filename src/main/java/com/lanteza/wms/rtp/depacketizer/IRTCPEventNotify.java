/*
 * RTCPHandler passes each parsed SDES chunk here: track, source identifier, items keyed by name.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.Map;

public interface IRTCPEventNotify
{
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider);
	public void onSDES(RTPTrack rtpTrack, long reportId, Map<String, String> sdes);
}
