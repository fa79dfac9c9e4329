/*
 * Extends sequence numbers across wraps. set keeps the highest number seen and the wrap count, and
 * longValue gives the extended value of the last packet handled, or -1 before any. A buffer
 * shorter than 4 bytes changes nothing.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.wms.rtp.model.RTPTrack;

// extended RTP sequence number: the 16-bit sequence number of each packet plus a count of its wraps (RFC 3550, A.1)
public class RTPSequence
{
	private static final int MAX_DROPOUT = 3000;

	private long cycles = 0;
	private int maxSeq = -1;
	private long value = -1;

	public void handleRTPPacket(RTPTrack rtpTrack, byte[] buffer, int offset, int length)
	{
		if (length < 4)
			return;
		int seq = ((buffer[offset+2] & 0xff) << 8) | (buffer[offset+3] & 0xff);
		set(seq);
	}

	private void set(int seq)
	{
		if (maxSeq == -1)
		{
			maxSeq = seq;
			value = seq;
			return;
		}

		// Example: maxSeq 65530 and seq 5 give delta 11, a wrap, so value becomes 65541. An exact
		// repeat of maxSeq has delta 0 and keeps its value.
		int delta = (seq - maxSeq) & 0xffff;
		if (delta < MAX_DROPOUT)
		{
			// in order, with a permissible gap
			if (seq < maxSeq)
				cycles += 0x10000;
			maxSeq = seq;
			value = cycles + seq;
		}
		else if (delta > 0xffff - MAX_DROPOUT)
		{
			// late or duplicate packet: it belongs to the current or the previous cycle
			value = (seq > maxSeq ? cycles - 0x10000 : cycles) + seq;
		}
		else
		{
			// large jump: the sender restarted, follow it
			maxSeq = seq;
			value = cycles + seq;
		}
	}

	public long longValue()
	{
		return value;
	}
}
