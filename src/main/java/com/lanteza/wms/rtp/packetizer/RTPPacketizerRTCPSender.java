/*
 * sendRTCP is called for each media packet and sends only when the track has RTCP and
 * REPORT_INTERVAL has passed. buildSenderReport takes the packet and payload byte counts from the
 * packetizer, and the NTP time the stream gives for the packet's timecode, or the current wall
 * clock. cname comes from the session at init; otherwise the SSRC's hex is used.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Sends an RTCP sender report with an SDES CNAME (RFC 3550, 6.4.1 and 6.5) on the track's RTCP
 * channel ahead of the first packet and then every few seconds, so players can line up the tracks.
 */
public class RTPPacketizerRTCPSender implements IRTPPacketizerRTCPSender
{
	public static final int REPORT_INTERVAL = 5000;

	private long lastReportTime = -1;
	private String cname = null;

	public void init(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer rtpPacketizer)
	{
		if (rtpSession != null && rtpSession.getSessionId() != null)
			cname = rtpSession.getSessionId();
	}

	public int sendRTCP(OutputStream outputStream, IRTPPacketizer rtpPacketizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long absTimecode)
	{
		try
		{
			if (rtpTrack == null || !rtpTrack.isRTCP())
				return 0;

			long now = System.currentTimeMillis();
			if (lastReportTime != -1 && now - lastReportTime < REPORT_INTERVAL)
				return 0;
			// Set before the address check and the send, so a skipped or failed send still waits a
			// full interval.
			lastReportTime = now;

			// Interleaved reports go out through outputStream; UDP needs both an RTCP port and a
			// destination.
			if (!rtpTrack.isInterleaved() && (rtpTrack.getRTCPPort() == null || rtpTrack.getRTCPOutAddress() == null))
				return 0;

			byte[] report = buildSenderReport(rtpPacketizer, rtpTrack, absTimecode);
			// Returns the bytes sent, which the packetizer adds to its own count.
			return rtpTrack.sendRCTPMessage(outputStream, report, 0, report.length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerRTCPSender.class).warn("RTPPacketizerRTCPSender.sendRTCP: " + e.toString());
		}
		return 0;
	}

	private byte[] buildSenderReport(IRTPPacketizer rtpPacketizer, RTPTrack rtpTrack, long absTimecode)
	{
		long ssrc = rtpTrack.getSSRC();
		RTPStream rtpStream = rtpTrack.getRTPStream();
		long ntpTime = rtpStream != null ? rtpStream.getNormalizedNTPTimecode(absTimecode) : SystemUtils.toNTPTime(System.currentTimeMillis());
		// Converts milliseconds to the track clock, truncated and cut to 32 bits; 2000 ms at 90000
		// gives 180000.
		long rtpTimestamp = ((absTimecode * rtpTrack.getTimescale()) / 1000) & 0xffffffffL;

		long packetCount = 0;
		long octetCount = 0;
		// Packetizers not built on RTPPacketizerBase report zero packets and zero bytes.
		if (rtpPacketizer instanceof RTPPacketizerBase)
		{
			packetCount = ((RTPPacketizerBase)rtpPacketizer).getPacketCount();
			octetCount = ((RTPPacketizerBase)rtpPacketizer).getOctetCount();
		}

		String name = cname != null ? cname : Long.toHexString(ssrc);
		byte[] nameBytes = name.getBytes();
		// The SDES item length field is one byte, so the name is cut to 255 bytes.
		if (nameBytes.length > 255)
		{
			byte[] cut = new byte[255];
			System.arraycopy(nameBytes, 0, cut, 0, cut.length);
			nameBytes = cut;
		}
		// Adds the header, SSRC, item type and length, the name and at least one zero byte,
		// rounded up to 32-bit words; a 10-byte name gives 21 bytes, padded to 24.
		int sdesLen = (4 + 4 + 2 + nameBytes.length + 1 + 3) & ~3;

		byte[] report = new byte[28 + sdesLen];
		// sender report, no report blocks
		report[0] = (byte)0x80;
		report[1] = (byte)200;
		// Length in 32-bit words minus one, so the 28-byte sender report gives 6.
		BufferUtils.intToByteArray(6, report, 2, 2);
		BufferUtils.longToByteArray(ssrc, report, 4, 4);
		BufferUtils.longToByteArray(ntpTime, report, 8, 8);
		BufferUtils.longToByteArray(rtpTimestamp, report, 16, 4);
		BufferUtils.longToByteArray(packetCount & 0xffffffffL, report, 20, 4);
		BufferUtils.longToByteArray(octetCount & 0xffffffffL, report, 24, 4);

		// source description: CNAME
		int pos = 28;
		report[pos] = (byte)0x81;
		report[pos+1] = (byte)202;
		BufferUtils.intToByteArray(sdesLen/4 - 1, report, pos+2, 2);
		BufferUtils.longToByteArray(ssrc, report, pos+4, 4);
		// Item type 1 is CNAME; the zero bytes after the name end the item list.
		report[pos+8] = 1;
		report[pos+9] = (byte)nameBytes.length;
		System.arraycopy(nameBytes, 0, report, pos+10, nameBytes.length);
		return report;
	}
}
