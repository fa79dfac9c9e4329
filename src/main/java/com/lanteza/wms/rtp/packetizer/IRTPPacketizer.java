/*
 * Turns AMF media packets into RTP packets for one track. In RTPPacketizerBase and its AAC
 * subclass, init picks the RTCP sender and getDescribeInfo stores the clock rate that later
 * packets reuse, so both calls come before handleAMFPacket. The int results there count bytes
 * written.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);
	public void setRTPWrapped(boolean isRTPWrapped);
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket packet, AMFPacket configPacket);
	public int handleAMFPacket(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long absTimecode);
	public int flushPackets(OutputStream outputStream, IMediaStream stream, RTPTrack rtpTrack);
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioConfig, AMFPacket videoConfig, int trackId, int timescale);
}
