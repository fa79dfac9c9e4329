/*
 * Feeds wrapping 32- and 33-bit counters into RolloverLong and checks the extended 64-bit values
 * it keeps across wraps, late values and sign-extended input.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class RolloverLongTest
{
	@Test
	public void rtpTimestampAcross32BitWrap()
	{
		RolloverLong ts = new RolloverLong(32);
		ts.set(0xFFFFFF00L);
		assertEquals(0xFFFFFF00L, ts.get());
		ts.set(0x10);
		// 0x10 after 0xFFFFFF00 counts as a forward wrap, adding 2^32.
		assertEquals(0x100000010L, ts.get());
		// a packet from before the wrap arrives late
		ts.set(0xFFFFFFF0L);
		// A value just before the wrap is placed back in the earlier epoch rather than the later
		// one.
		assertEquals(0xFFFFFFF0L, ts.get());
		ts.set(0x20);
		assertEquals(0x100000020L, ts.get());
		// an int read off the wire comes in sign-extended
		ts.set((int)0x80000000);
		// The negative int is taken as its 32-bit value 0x80000000, in the current epoch:
		// 0x100000000 + 0x80000000.
		assertEquals(0x180000000L, ts.get());
	}

	@Test
	public void setAbsAndMpegTs33Bits()
	{
		RolloverLong pts = new RolloverLong(33);
		pts.setAbs(0x1FFFFFFF0L);
		pts.set(0x5);
		// setAbs places the value; 0x5 then counts as a wrap past 2^33.
		assertEquals(0x200000005L, pts.get());
	}
}
