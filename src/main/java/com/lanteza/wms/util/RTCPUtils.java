/*
 * Builds a bare RTCP sender report as a 28-byte big-endian array, and passes NTP conversion
 * through to SystemUtils.
 */
package com.lanteza.wms.util;

import com.lanteza.util.SystemUtils;
import com.lanteza.wms.rtp.model.RTPTrack;

/**
 * RTCP packets (RFC 3550) that the server builds itself.
 */
public class RTCPUtils
{
	public static final int RTCP_SR = 200;

	/**
	 * Milliseconds since 1970 to a 64-bit NTP timestamp.
	 */
	public static long toNtpTime(long millis)
	{
		return SystemUtils.toNTPTime(millis);
	}

	/**
	 * A sender report without report blocks for the track's SSRC.
	 */
	public static byte[] createSenderReport(RTPTrack rtpTrack, long ntpTime, long rtpTimestamp, long packetCount, long octetCount)
	{
		if (rtpTrack == null)
			return null;

		// Header 4, SSRC 4, NTP timestamp 8, RTP timestamp 4, packet count 4, octet count 4: 28
		// bytes in all.
		byte[] report = new byte[28];
		report[0] = (byte)0x80;				// V=2, P=0, RC=0
		report[1] = (byte)RTCP_SR;
		// 28 / 4 - 1 = 6.
		putBytes(report, 2, 2, 6);			// length in 32-bit words minus one
		putBytes(report, 4, 4, rtpTrack.getSSRC());
		putBytes(report, 8, 8, ntpTime);
		// Only the low 32 bits of this value and of the two counts are kept: a count of
		// 0x100000005 is written as 00 00 00 05.
		putBytes(report, 16, 4, rtpTimestamp);
		putBytes(report, 20, 4, packetCount);
		putBytes(report, 24, 4, octetCount);
		return report;
	}

	private static void putBytes(byte[] buffer, int offset, int length, long value)
	{
		// Fills from the last byte back, shifting right by 8 at each step, so 300 in two bytes
		// gives 0x01 0x2C.
		for (int i = length - 1; i >= 0; i--)
		{
			buffer[offset + i] = (byte)(value & 0xff);
			value >>>= 8;
		}
	}
}
