/*
 * Tracks the latest SSRC only. For each received packet, handleRTPPacket reads the fixed header,
 * restarts every counter when the SSRC changes, advances the extended highest sequence number,
 * counts the packet and updates the jitter. The same call sends a report once REPORT_INTERVAL has
 * passed, so a source that goes silent gets no more reports. sendReport builds the report only for
 * a UDP track with a usable RTCP address.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Random;

/**
 * Keeps the reception statistics of one RTP source (RFC 3550, appendix A.1, A.3 and A.8) and sends
 * it an RTCP receiver report with an SDES CNAME every few seconds over the track's RTCP port.
 */
public class RTPReceiverReportHandler
{
	public static final int REPORT_INTERVAL = 5000;
	private static final int MAX_DROPOUT = 3000;

	private long localSSRC = new Random().nextInt() & 0xffffffffL;
	/**
	 * -1 never equals an unsigned 32-bit SSRC, so the first packet always starts a new source.
	 */
	private long sourceSSRC = -1;

	private int baseSeq = 0;
	private int maxSeq = 0;
	private long cycles = 0;
	private long received = 0;
	private long expectedPrior = 0;
	private long receivedPrior = 0;

	private double jitter = 0;
	private long lastTransit = Long.MIN_VALUE;

	private long lastReportTime = -1;

	public synchronized void handleRTPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		// A packet shorter than the 12-byte fixed header, or not version 2, is ignored and not
		// counted.
		if (length < 12 || ((buffer[offset] >> 6) & 0x03) != 2)
			return;

		int seq = BufferUtils.byteArrayToInt(buffer, offset+2, 2);
		long rtpTimestamp = BufferUtils.byteArrayToLong(buffer, offset+4, 4);
		long ssrc = BufferUtils.byteArrayToLong(buffer, offset+8, 4);
		long now = System.currentTimeMillis();

		if (ssrc != sourceSSRC)
		{
			sourceSSRC = ssrc;
			baseSeq = seq;
			maxSeq = seq;
			cycles = 0;
			received = 0;
			expectedPrior = 0;
			receivedPrior = 0;
			jitter = 0;
			lastTransit = Long.MIN_VALUE;
			lastReportTime = now;
		}
		else
		{
			// This is the forward distance modulo 2^16. With maxSeq 65535 and seq 2, delta is 3
			// and the smaller seq marks a wrap, adding 65536 to cycles. A packet 3000 or more away
			// leaves maxSeq unchanged but is still counted.
			int delta = (seq - maxSeq) & 0xffff;
			if (delta < MAX_DROPOUT)
			{
				if (seq < maxSeq)
					cycles += 0x10000;
				maxSeq = seq;
			}
		}
		received++;

		int timescale = rtpTrack == null ? 0 : rtpTrack.getTimescale();
		if (timescale > 0)
		{
			long arrival = (now * timescale) / 1000L;
			long transit = arrival - rtpTimestamp;
			if (lastTransit != Long.MIN_VALUE)
			{
				long d = Math.abs(transit - lastTransit);
				jitter += (d - jitter) / 16.0;
			}
			lastTransit = transit;
		}

		if (now - lastReportTime >= REPORT_INTERVAL)
		{
			lastReportTime = now;
			sendReport(rtpTrack);
		}
	}

	private byte[] buildReport()
	{
		// Example: baseSeq 100 and maxSeq 50 after one wrap give extendedMax 65586 and expected
		// 65487. With 65480 packets received, lost is 7; duplicate packets can make lost negative.
		long extendedMax = cycles + maxSeq;
		long expected = extendedMax - baseSeq + 1;
		long lost = expected - received;
		if (lost > 0x7fffff)
			lost = 0x7fffff;
		else if (lost < -0x800000)
			lost = -0x800000;

		long expectedInterval = expected - expectedPrior;
		long receivedInterval = received - receivedPrior;
		// The baselines move only when a report is actually built, so after skipped sends the next
		// fraction covers the whole span since the last report.
		expectedPrior = expected;
		receivedPrior = received;
		long lostInterval = expectedInterval - receivedInterval;
		// Loss is expressed in 256ths of the interval: 10 lost out of 200 expected gives 2560 /
		// 200 = 12.
		int fraction = (expectedInterval == 0 || lostInterval <= 0) ? 0 : (int)((lostInterval << 8) / expectedInterval);

		String cname = Long.toHexString(localSSRC);
		int sdesLen = 4 + 4 + 2 + cname.length() + 1;
		// Rounded up to whole 32-bit words with at least one zero byte after the name; an
		// 8-character CNAME gives 19 bytes, padded to 20.
		sdesLen = (sdesLen + 3) & ~3;

		byte[] report = new byte[32 + sdesLen];
		// receiver report with one report block
		report[0] = (byte)0x81;
		report[1] = (byte)201;
		BufferUtils.intToByteArray(7, report, 2, 2);
		BufferUtils.longToByteArray(localSSRC, report, 4, 4);
		BufferUtils.longToByteArray(sourceSSRC, report, 8, 4);
		report[12] = (byte)fraction;
		BufferUtils.intToByteArray((int)(lost & 0xffffff), report, 13, 3);
		BufferUtils.longToByteArray(extendedMax & 0xffffffffL, report, 16, 4);
		BufferUtils.longToByteArray(((long)jitter) & 0xffffffffL, report, 20, 4);
		// LSR and DLSR stay zero: the sender reports are read by the RTCP handler

		// source description with the CNAME
		int pos = 32;
		report[pos] = (byte)0x81;
		report[pos+1] = (byte)202;
		BufferUtils.intToByteArray(sdesLen/4 - 1, report, pos+2, 2);
		BufferUtils.longToByteArray(localSSRC, report, pos+4, 4);
		report[pos+8] = 1;
		report[pos+9] = (byte)cname.length();
		byte[] cnameBytes = cname.getBytes();
		System.arraycopy(cnameBytes, 0, report, pos+10, cnameBytes.length);
		return report;
	}

	private void sendReport(RTPTrack rtpTrack)
	{
		try
		{
			if (rtpTrack == null || rtpTrack.isInterleaved() || rtpTrack.getRTCPPort() == null)
				return;
			InetSocketAddress address = rtpTrack.getRTCPOutAddress();
			// isUnresolved is tested first because getAddress is null in that case; a wildcard
			// address is skipped as well.
			if (address == null || address.isUnresolved() || address.getAddress().isAnyLocalAddress())
				return;
			byte[] report = buildReport();
			rtpTrack.sendRCTPMessage(null, report, 0, report.length);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPReceiverReportHandler.class).warn("RTPReceiverReportHandler.sendReport: " + e.toString());
		}
	}
}
