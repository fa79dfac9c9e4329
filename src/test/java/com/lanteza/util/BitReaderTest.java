/*
 * Writes bit fields with BitWriter and reads them back with BitReader, using H.264
 * slice-header-like and AAC layouts. Checks cover values, bit counts, remaining bits, a byte
 * window with an offset, signed fields, and reading past the end.
 */
package com.lanteza.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class BitReaderTest
{
	/**
	 * Writes value + 1 in its bit length, preceded by one fewer zero bits. For 7: code 8 in four
	 * bits, so 0001000, seven bits.
	 */
	private static void putExpGolomb(BitWriter bw, int value)
	{
		int code = value + 1;
		int bits = 32 - Integer.numberOfLeadingZeros(code);
		bw.putInt(bits - 1, 0);
		bw.putInt(bits, code);
	}

	@Test
	public void h264ExpGolombAcrossBytes()
	{
		// slice header start: first_mb_in_slice, slice_type, pic_parameter_set_id, then a large value
		byte[] data = new byte[8];
		BitWriter bw = new BitWriter(data);
		// A 3-bit field (101) so the codes that follow start unaligned.
		bw.putInt(3, 5);
		putExpGolomb(bw, 0);
		putExpGolomb(bw, 7);
		putExpGolomb(bw, 2);
		putExpGolomb(bw, 300);
		bw.putInt(1, 1);
		// The values 0, 7, 2 and 300 take 1, 7, 3 and 17 bits (301 is nine bits after eight
		// zeros), which with the 3-bit and 1-bit fields gives 32.
		assertEquals(3 + 1 + 7 + 3 + 17 + 1, bw.count());

		// (32 + 7) / 8 = 4 bytes, so no bits remain after the last one is read.
		BitReader br = new BitReader(data, (bw.count() + 7) / 8);
		assertEquals(5, br.getInt(3));
		assertEquals(0, br.readExpGolomb());
		assertEquals(7, br.readExpGolomb());
		assertEquals(2, br.readExpGolomb());
		assertEquals(300, br.readExpGolomb());
		assertEquals(1, br.getBit());
		assertEquals(32 - bw.count(), br.remaining());
	}

	@Test
	public void aacConfigAndAuHeaders()
	{
		// AudioSpecificConfig 0x12 0x10: AAC LC, 44.1 kHz (index 4), two channels
		BitReader br = new BitReader(new byte[]{0x12, 0x10});
		// 0x12 0x10 is 00010010 00010000: fields 00010, 0100 and 0010, leaving three zero bits.
		assertEquals(2, br.getInt(5));
		assertEquals(4, br.getInt(4));
		assertEquals(2, br.getInt(4));
		assertEquals(3, br.remaining());
		assertEquals(13, br.count());

		// AU header fields: 13-bit size, 3-bit index, a signed 6-bit CTS delta, at an offset into the packet
		byte[] packet = new byte[6];
		BitWriter bw = new BitWriter(packet);
		bw.putInt(16, 0xFFFF);
		bw.putInt(13, 1000);
		bw.putInt(3, 1);
		// -5 in six bits is 111011, which getIntSigned must sign-extend back.
		bw.putInt(6, -5);
		// A window over bytes 2 to 5, so the 0xFFFF prefix lies outside it. After the 22 bits of
		// fields, 32 - 22 = 10 bits remain.
		BitReader au = new BitReader(packet, 2, 4);
		assertEquals(1000, au.getInt(13));
		assertEquals(1, au.getInt(3));
		assertEquals(-5, au.getIntSigned(6));
		assertEquals(10, au.remaining());
		try
		{
			// Eleven bits with only ten left runs past the array's end.
			au.getInt(11);
			fail("read past the end");
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
		}
	}

	@Test
	public void unalignedWordRoundTrip()
	{
		byte[] data = new byte[6];
		BitWriter bw = new BitWriter(data);
		bw.putInt(5, 0x1F);
		bw.putInt(32, 0xDEADBEEF);
		BitReader br = new BitReader(data);
		br.skip(5);
		// 0x1F fills the top five bits, then the top three bits of 0xD (110) follow, so byte 0 is
		// 11111110.
		assertEquals(0xDEADBEEF, br.getInt(32));
		assertEquals((byte)0xFE, data[0]);
	}
}
