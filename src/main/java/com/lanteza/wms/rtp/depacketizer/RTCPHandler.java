/*
 * handleRTCPPacket walks a compound RTCP packet, keeps the latest sender report's NTP time and RTP
 * timestamp, and passes SDES chunks to listeners. isTimeSyncReady, called with each packet's RTP
 * timecode, fixes one mapping point from RTP value to milliseconds. It follows the stream's sync
 * method: RTP timecode, system clock, or sender report with a wait limit. convertTimeSyncTimecode
 * then converts RTP timecodes from that point and subtracts a base shared by all tracks of one
 * RTPStream. The first converted time of the stream becomes zero.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Reads the RTCP packets of one track (RFC 3550, section 6) and maps the track's RTP timestamps to
 * stream timecodes in milliseconds. With the sender report method the sender report's pair of NTP
 * time and RTP timestamp anchors the mapping, so tracks of one stream line up on the sender's clock.
 */
public class RTCPHandler
{
	public static final int RTCP_SR = 200;
	public static final int RTCP_SDES = 202;

	/**
	 * Seconds from the NTP epoch to the Unix epoch. Subtracting them puts sender report times on
	 * the same base as the system clock fallback.
	 */
	private static final long NTP_EPOCH_OFFSET = 2208988800L;
	/**
	 * Indexed by SDES item type; type 0 ends an item list and has no name.
	 */
	private static final String[] SDES_NAMES = {"", "cname", "name", "email", "phone", "loc", "tool", "note", "priv"};

	// per stream: the millisecond time that stream timecode zero stands for
	private static final Map<RTPStream, long[]> streamBases = new WeakHashMap<RTPStream, long[]>();

	private IRTPDePacketizer dePacketizer = null;
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();

	// last sender report
	private boolean srReceived = false;
	private long srNTPMillis = 0;
	private long srRTPTimestamp = 0;

	// mapping in use: RTP timestamp mapRTP stands for time mapMillis
	private boolean mapped = false;
	private boolean mapFromSR = false;
	private long mapRTP = 0;
	private long mapMillis = 0;

	private long firstPacketTime = -1;
	private long lastRTPTimecode = -1;
	private boolean fallbackWarned = false;
	/**
	 * Replaced by the stream's method on the first isTimeSyncReady call.
	 */
	private int avSyncMethod = RTPStream.AVSYNCMETHODS_SENDERREPORT;
	private RTPStream rtpStream = null;
	/**
	 * Used in place of streamBases when the track has no RTPStream.
	 */
	private long localBase = -1;

	public RTCPHandler(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	public void addEventListener(IRTCPEventNotify eventListener)
	{
		synchronized(eventListeners)
		{
			if (!eventListeners.contains(eventListener))
				eventListeners.add(eventListener);
		}
	}

	public void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		int pos = offset;
		int end = offset + length;
		// Each RTCP header is 4 bytes. A version other than 2 ends parsing of the rest of the
		// buffer.
		while (pos + 4 <= end)
		{
			int version = (buffer[pos] >> 6) & 0x03;
			if (version != 2)
				break;
			int count = buffer[pos] & 0x1f;
			int packetType = buffer[pos+1] & 0xff;
			// The length field counts 32-bit words minus one: 6 gives (6+1)*4 = 28 bytes. A length
			// past the buffer is cut to what remains.
			int packetLen = ((((buffer[pos+2] & 0xff) << 8) | (buffer[pos+3] & 0xff)) + 1) * 4;
			if (pos + packetLen > end)
				packetLen = end - pos;

			// 28 bytes covers the sender info; the fields read sit at offsets 8, 12 and 16.
			if (packetType == RTCP_SR && packetLen >= 28)
				handleSenderReport(rtpTrack, buffer, pos);
			else if (packetType == RTCP_SDES)
				handleSDES(rtpTrack, buffer, pos, pos + packetLen, count);

			pos += packetLen;
		}
	}

	private void handleSenderReport(RTPTrack rtpTrack, byte[] buffer, int pos)
	{
		long ntpSeconds = readUInt32(buffer, pos+8);
		long ntpFraction = readUInt32(buffer, pos+12);
		long rtpTimestamp = readUInt32(buffer, pos+16);

		// The fraction is in units of 2^-32 seconds, so (fraction*1000)>>32 gives milliseconds;
		// 0x80000000 gives 500.
		srNTPMillis = (ntpSeconds - NTP_EPOCH_OFFSET) * 1000L + ((ntpFraction * 1000L) >> 32);
		srRTPTimestamp = rtpTimestamp;
		srReceived = true;

		// the first sender report is taken up by isTimeSyncReady; later ones move the mapping only on request
		if (mapFromSR && rtpTrack != null && rtpTrack.getRTPStream() != null && rtpTrack.getRTPStream().isResyncAudioVideoOnSR())
		{
			// The new anchor is extended against the last packet's timecode, so a wrapped 32-bit
			// timestamp does not jump the mapping.
			mapRTP = extendTimestamp(srRTPTimestamp);
			mapMillis = srNTPMillis;
		}
	}

	private void handleSDES(RTPTrack rtpTrack, byte[] buffer, int packetStart, int end, int chunkCount)
	{
		// Skips the 4-byte common header. Each chunk is a 4-byte source id, then items of type,
		// length and text.
		int pos = packetStart + 4;
		for (int chunk = 0; chunk < chunkCount && pos + 4 <= end; chunk++)
		{
			long reportId = readUInt32(buffer, pos);
			pos += 4;
			Map<String, String> items = new HashMap<String, String>();
			while (pos < end)
			{
				int type = buffer[pos] & 0xff;
				if (type == 0)
				{
					// end of the item list: skip to the next 32-bit boundary
					pos++;
					// Padding is counted from the packet start: a zero at offset 13 moves pos to
					// 16.
					while ((pos - packetStart) % 4 != 0 && pos < end)
						pos++;
					break;
				}
				// A truncated item ends this chunk and, with pos at end, every chunk after it. The
				// items read so far are still reported.
				if (pos + 2 > end)
				{
					pos = end;
					break;
				}
				int itemLen = buffer[pos+1] & 0xff;
				if (pos + 2 + itemLen > end)
				{
					pos = end;
					break;
				}
				String value = new String(buffer, pos+2, itemLen, java.nio.charset.Charset.forName("UTF-8"));
				// Unknown types are keyed by their number as text; type 9 becomes "9".
				String name = type < SDES_NAMES.length ? SDES_NAMES[type] : Integer.toString(type);
				items.put(name, value);
				pos += 2 + itemLen;
			}
			// Called once per chunk, even when the chunk had no items.
			notifySDES(rtpTrack, reportId, items);
		}
	}

	private void notifySDES(RTPTrack rtpTrack, long reportId, Map<String, String> items)
	{
		List<IRTCPEventNotify> listeners = null;
		synchronized(eventListeners)
		{
			// Listeners are copied under the lock and called outside it, so adding a listener
			// during a callback does not disturb the loop. A listener that throws is logged
			// without stopping the rest.
			listeners = new ArrayList<IRTCPEventNotify>(eventListeners);
		}
		for (IRTCPEventNotify listener : listeners)
		{
			try
			{
				listener.onSDES(rtpTrack, reportId, items);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).error("RTCPHandler.onSDES: " + e.toString());
			}
		}
	}

	public boolean isTimeSyncReady(RTPTrack rtpTrack, long rtpTimecode)
	{
		// Every call records the latest timecode, which extendTimestamp uses to unwrap sender
		// report timestamps.
		lastRTPTimecode = rtpTimecode;
		long now = System.currentTimeMillis();
		// The first call starts the sender report wait clock and takes the stream's sync method.
		if (firstPacketTime == -1)
		{
			firstPacketTime = now;
			RTPStream stream = rtpTrack == null ? null : rtpTrack.getRTPStream();
			if (stream != null)
			{
				rtpStream = stream;
				avSyncMethod = stream.getAVSyncMethod();
			}
		}

		// Once set, the mapping point moves only through the sender report resync in
		// handleSenderReport.
		if (mapped)
			return true;

		if (avSyncMethod == RTPStream.AVSYNCMETHODS_RTPTIMECODE)
		{
			mapRTP = rtpTimecode;
			// mapMillis 0 makes the output the RTP offset in milliseconds from this packet, with
			// no stream base.
			mapMillis = 0;
			mapped = true;
		}
		else if (avSyncMethod == RTPStream.AVSYNCMETHODS_SYSTEMCLOCK)
		{
			// This packet maps to the time it arrived.
			mapRTP = rtpTimecode;
			mapMillis = now;
			mapped = true;
		}
		else if (srReceived)
		{
			mapRTP = extendTimestamp(srRTPTimestamp);
			mapMillis = srNTPMillis;
			mapped = true;
			mapFromSR = true;
		}
		else
		{
			// The limit is 10000 ms when the track has no stream. A limit of 0 or below waits for
			// a sender report with no end.
			int maxWait = rtpStream == null ? 10000 : rtpStream.getMaxRTCPWaitTime();
			if (maxWait > 0 && now - firstPacketTime >= maxWait)
			{
				// no sender report in time: go on with the arrival clock
				if (!fallbackWarned)
				{
					WMSLoggerFactory.getLogger(RTCPHandler.class).warn("RTCPHandler: no RTCP sender report after " + maxWait + "ms, using the system clock" + (rtpTrack == null ? "" : " [" + rtpTrack.getTrackId() + "]"));
					fallbackWarned = true;
				}
				mapRTP = rtpTimecode;
				mapMillis = now;
				mapped = true;
			}
		}
		// False only while the sender report method is still waiting.
		return mapped;
	}

	public long convertTimeSyncTimecode(long rtpTimecode, int timescale)
	{
		// Returns 0 until isTimeSyncReady has fixed the mapping, and for a non-positive timescale.
		if (!mapped || timescale <= 0)
			return 0;

		// Example: timescale 90000, mapRTP 180000 at mapMillis 5000. RTP 270000 gives 5000 +
		// 90000*1000/90000 = 6000. Timecodes before mapRTP give earlier times.
		long millis = mapMillis + ((rtpTimecode - mapRTP) * 1000L) / timescale;
		if (avSyncMethod == RTPStream.AVSYNCMETHODS_RTPTIMECODE)
			return millis;

		// The shared stream base is subtracted here. A track whose time falls before the base is
		// clamped to 0.
		long base = getStreamBase(millis);
		long timecode = millis - base;
		return timecode < 0 ? 0 : timecode;
	}

	private long getStreamBase(long millis)
	{
		if (rtpStream == null)
		{
			if (localBase == -1)
				localBase = millis;
			return localBase;
		}
		synchronized(streamBases)
		{
			long[] base = streamBases.get(rtpStream);
			if (base == null)
			{
				base = new long[]{millis};
				streamBases.put(rtpStream, base);
			}
			return base[0];
		}
	}

	// the 64-bit RTP timestamp nearest to the last packet's that has the given low 32 bits
	private long extendTimestamp(long rtpTimestamp32)
	{
		// Before any packet there is nothing to compare with, so the 32-bit value is used as it
		// is.
		if (lastRTPTimecode < 0)
			return rtpTimestamp32;
		// Example: last 0x1_0000_0010 and report 0xFFFF_FFF0. The same cycle gives 0x1_FFFF_FFF0,
		// but the lower cycle's 0xFFFF_FFF0 is only 0x20 away, so it wins. Negative candidates are
		// never chosen.
		long cycle = lastRTPTimecode & ~0xffffffffL;
		long best = cycle + rtpTimestamp32;
		long[] candidates = {best - 0x100000000L, best + 0x100000000L};
		for (long c : candidates)
		{
			if (c >= 0 && Math.abs(c - lastRTPTimecode) < Math.abs(best - lastRTPTimecode))
				best = c;
		}
		return best;
	}

	private static long readUInt32(byte[] buffer, int pos)
	{
		// Big-endian unsigned. The top byte is widened to long before shifting, so values of 2^31
		// and above stay positive.
		return ((long)(buffer[pos] & 0xff) << 24) | ((buffer[pos+1] & 0xff) << 16) | ((buffer[pos+2] & 0xff) << 8) | (buffer[pos+3] & 0xff);
	}
}
