/*
 * A subclass cuts a frame into PendingBlocks that leave room for the header and queues them with
 * addPendingBlock. It then calls writePendingBlocks, which stamps and sends the blocks in order
 * and empties the queue. The packet and payload byte counts kept here feed the RTCP sender report,
 * and the sequence number carries on from frame to frame.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared part of the RTP packetizers: the payload type, the RTP sequence number, the blocks of one
 * frame waiting to be sent and the RTP fixed header (RFC 3550, 5.1) that goes in front of each.
 */
public abstract class RTPPacketizerBase implements IRTPPacketizer
{
	public static final int RTP_HEADER_SIZE = 12;

	protected String baseType = null;
	protected int sdpTypeId = 96;
	protected int sequence = 0;
	protected boolean isRTPWrapped = true;
	/**
	 * Used as is when the factory in init returns null; its own init is then never called, so its
	 * CNAME falls back to the SSRC's hex.
	 */
	protected IRTPPacketizerRTCPSender rtcpSender = new RTPPacketizerRTCPSender();
	protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();

	protected long packetCount = 0;
	protected long octetCount = 0;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession)
	{
		IRTPPacketizerRTCPSender sender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
		if (sender != null)
			rtcpSender = sender;
	}

	public void setRTPWrapped(boolean isRTPWrapped)
	{
		this.isRTPWrapped = isRTPWrapped;
	}

	// the stream's codecs for packetizers that carry several (MPEG-TS); the others read theirs from each packet
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket packet, AMFPacket configPacket)
	{
	}

	protected void addPendingBlock(PendingBlock pendingBlock)
	{
		pendingBlocks.add(pendingBlock);
	}

	// fills the RTP header of each pending block, the last one with the marker bit, and sends them; gives the bytes sent
	protected int writePendingBlocks(OutputStream outputStream, RTPTrack rtpTrack, int payloadType)
	{
		int bytesWritten = 0;
		long ssrc = rtpTrack.getSSRC();
		int count = pendingBlocks.size();
		for (int i = 0; i < count; i++)
		{
			PendingBlock block = pendingBlocks.get(i);
			fillHeader(block.buffer, i == count-1, sequence, block.timecode, ssrc, payloadType);
			// Wraps at 16 bits, so 65535 is followed by 0.
			sequence = (sequence + 1) & 0xffff;
			rtpTrack.sendRTPMessage(outputStream, block.buffer, 0, block.size);
			packetCount++;
			// Counts payload only; for example, a 1360-byte block adds 1348.
			octetCount += block.size - RTP_HEADER_SIZE;
			// Interleaved tracks add the 4-byte framing that precedes each packet on the RTSP
			// connection.
			bytesWritten += block.size + (rtpTrack.isInterleaved() ? 4 : 0);
		}
		// A send that throws skips this step, so the whole list stays queued.
		pendingBlocks.clear();
		return bytesWritten;
	}

	protected void fillHeader(byte[] buffer, boolean marker, int sequence, long timecode, long ssrc, int payloadType)
	{
		// Version 2 with no padding, extension or CSRCs; the shifts keep only the low 32 bits of
		// the timecode.
		buffer[0] = (byte)0x80;
		buffer[1] = (byte)((marker ? 0x80 : 0) | (payloadType & 0x7f));
		buffer[2] = (byte)((sequence >> 8) & 0xff);
		buffer[3] = (byte)(sequence & 0xff);
		buffer[4] = (byte)((timecode >> 24) & 0xff);
		buffer[5] = (byte)((timecode >> 16) & 0xff);
		buffer[6] = (byte)((timecode >> 8) & 0xff);
		buffer[7] = (byte)(timecode & 0xff);
		buffer[8] = (byte)((ssrc >> 24) & 0xff);
		buffer[9] = (byte)((ssrc >> 16) & 0xff);
		buffer[10] = (byte)((ssrc >> 8) & 0xff);
		buffer[11] = (byte)(ssrc & 0xff);
	}

	public long getPacketCount()
	{
		return packetCount;
	}

	public long getOctetCount()
	{
		return octetCount;
	}
}
