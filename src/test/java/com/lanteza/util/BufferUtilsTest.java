/*
 * Writes and reads big- and little-endian integers of 3, 4 and 8 bytes, using RTMP chunk header
 * and MP4 atom layouts. Also covers prefix matching, hex round trips, and a CRC appended to a byte
 * section.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class BufferUtilsTest
{
	@Test
	public void rtmpChunkHeaderFields()
	{
		// type 0 chunk header: csid, 3-byte timestamp and length (big-endian), type, 4-byte stream id (little-endian)
		byte[] header = new byte[12];
		header[0] = 0x04;
		BufferUtils.intToByteArray(0x0A0B0C, header, 1, 3);
		// 300 is 0x00012C, written as 00 01 2C.
		BufferUtils.intToByteArray(300, header, 4, 3);
		header[7] = 0x09;
		// The trailing true writes little-endian, so stream id 1 becomes 01 00 00 00.
		BufferUtils.intToByteArray(1, header, 8, 4, true);

		assertArrayEquals(new byte[]{0x04, 0x0A, 0x0B, 0x0C, 0x00, 0x01, 0x2C, 0x09, 0x01, 0x00, 0x00, 0x00}, header);
		assertEquals(0x0A0B0C, BufferUtils.byteArrayToInt(header, 1, 3, false));
		assertEquals(300, BufferUtils.byteArrayToInt(header, 4, 3));
		assertEquals(1, BufferUtils.byteArrayToInt(header, 8, 4, true));
		// extended timestamp: four bytes big-endian, read unsigned as a long
		byte[] ext = BufferUtils.intToByteArray(0xFFFFFFF0);
		// Read as a long, the four bytes stay unsigned instead of becoming a negative int.
		assertEquals(0xFFFFFFF0L, BufferUtils.byteArrayToLong(ext, 0, 4, false));
	}

	@Test
	public void mp4AtomSizes()
	{
		// atom with size 1 and a 64-bit largesize after the type
		byte[] atom = new byte[16];
		BufferUtils.intToByteArray(1, atom, 0, 4);
		System.arraycopy("mdat".getBytes(), 0, atom, 4, 4);
		// 0x100000010 needs more than 32 bits, so it goes in as 00 00 00 01 00 00 00 10.
		BufferUtils.longToByteArray(0x100000010L, atom, 8, 8);

		assertEquals(1, BufferUtils.byteArrayToInt(atom, 0));
		assertEquals("mdat", BufferUtils.byteArrayToString(atom, 4, 4));
		assertEquals(0x100000010L, BufferUtils.byteArrayToLong(atom, 8, 8));
		assertArrayEquals(new byte[]{0, 0, 0, 1, 0, 0, 0, 0x10}, BufferUtils.longToByteArray(0x100000010L));
		assertTrue(BufferUtils.startsWith(atom, new byte[]{0, 0, 0, 1, 'm'}));
		// A pattern longer than the data never matches.
		assertFalse(BufferUtils.startsWith(new byte[]{0, 0}, new byte[]{0, 0, 0}));
	}

	@Test
	public void hexAndSectionCrc()
	{
		byte[] pat = BufferUtils.decodeHexString("00B00D0001C100000001F000");
		// Encoding gives lowercase hex whatever case was decoded.
		assertEquals("00b00d0001c100000001f000", BufferUtils.encodeHexString(pat));

		// the CRC goes into the section lowest byte of the value first (as TransportStreamUtils writes it)
		int crc = BufferUtils.doCRC32(0xFFFFFFFF, pat, 0, pat.length);
		byte[] section = new byte[pat.length + 4];
		System.arraycopy(pat, 0, section, 0, pat.length);
		for (int i = 0; i < 4; i++)
		{
			section[pat.length + i] = (byte)(crc & 0xFF);
			// Only the low byte is taken at each step, so the sign bits the arithmetic shift
			// brings in never reach the four written bytes.
			crc >>= 8;
		}
		assertEquals("2ab104b2", BufferUtils.encodeHexString(section, pat.length, 4));
		// a section with its CRC leaves no remainder
		assertEquals(0, BufferUtils.doCRC32(0xFFFFFFFF, section, 0, section.length));
	}
}
