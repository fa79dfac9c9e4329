/*
 * Writes a 300-byte body split into 128-byte chunks with a header byte between chunks, then
 * appends a block held by reference, checking sizes, positions and reset.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import org.apache.mina.common.ByteBuffer;
import org.junit.Test;

public class FasterByteArrayOutputStreamTest
{
	@Test
	public void chunkedBodyGrowsAcrossBlocks()
	{
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream(100);
		byte[] body = new byte[300];
		for (int i = 0; i < body.length; i++)
			body[i] = (byte)(i % 100 + 1);

		// an RTMP body of 300 bytes in 128-byte chunks: a one-byte header before the 2nd and 3rd chunk
		int written = out.write(body, 0, body.length, 0, (byte)0xC4, 128);
		// Chunks of 128, 128 and 44 bytes with two header bytes between them: 300 + 2 = 302.
		assertEquals(302, written);
		assertEquals(302, out.size());

		byte[] all = out.toByteArray();
		// Headers sit at 128 and at 128 + 1 + 128 = 257; body[128] follows at 129, and body[299]
		// ends at 301.
		assertEquals((byte)0xC4, all[128]);
		assertEquals((byte)0xC4, all[257]);
		assertEquals(body[128], all[129]);
		assertEquals(body[299], all[301]);

		// a block written by reference is held as it is, after what was copied
		byte[] tail = new byte[]{7, 8, 9};
		out.write(tail, 1, 2, true);
		int total = 0;
		for (ByteBuffer block : out.getBuffers())
			total += block.remaining();
		assertEquals(304, total);
		assertEquals(304, out.size());
		tail[2] = 10;
		// The block was held by reference, so changing tail[2] after the write shows up at the
		// last position, 303.
		assertEquals(10, out.toByteArray()[303]);

		out.reset();
		assertEquals(0, out.size());
		assertTrue(out.getBuffers().isEmpty());
	}
}
