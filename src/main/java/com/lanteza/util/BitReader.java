package com.lanteza.util;

/**
 * Reads bit fields most significant bit first from a byte array, across byte boundaries
 * (H.263, H.264, MPEG-2, AAC/LATM headers), with H.264 exp-Golomb codes.
 */
public class BitReader
{
	private final byte[] data;
	private final long startBit;
	private final long endBit;
	private long bitPos;

	public BitReader(byte[] data)
	{
		this(data, 0, data.length);
	}

	/**
	 * Reads the first length bytes of data.
	 */
	public BitReader(byte[] data, int length)
	{
		this(data, 0, length);
	}

	public BitReader(byte[] data, int offset, int length)
	{
		this.data = data;
		this.startBit = (long)offset << 3;
		this.bitPos = startBit;
		this.endBit = (long)(offset + length) << 3;
	}

	/**
	 * Bits left to read.
	 */
	public int remaining()
	{
		return (int)Math.max(0, endBit - bitPos);
	}

	/**
	 * Bits read so far.
	 */
	public int count()
	{
		return (int)(bitPos - startBit);
	}

	public void skip(int bits)
	{
		bitPos += bits;
	}

	public int getBit()
	{
		if (bitPos >= endBit)
			throw new ArrayIndexOutOfBoundsException("BitReader: no bits left");
		int b = (data[(int)(bitPos >> 3)] >> (7 - (int)(bitPos & 7))) & 1;
		bitPos++;
		return b;
	}

	/**
	 * The next bits (0 to 32) as an unsigned value.
	 */
	public int getInt(int bits)
	{
		if (bits < 0 || bits > 32)
			throw new IllegalArgumentException("BitReader: bits: " + bits);
		if (bitPos + bits > endBit)
			throw new ArrayIndexOutOfBoundsException("BitReader: no bits left");
		long value = 0;
		int left = bits;
		while (left > 0)
		{
			int byteIndex = (int)(bitPos >> 3);
			int bitInByte = (int)(bitPos & 7);
			int take = Math.min(8 - bitInByte, left);
			int b = (data[byteIndex] & 0xFF) >> (8 - bitInByte - take);
			value = (value << take) | (b & ((1 << take) - 1));
			bitPos += take;
			left -= take;
		}
		return (int)value;
	}

	/**
	 * The next bits as a two's complement value.
	 */
	public int getIntSigned(int bits)
	{
		int value = getInt(bits);
		if (bits > 0 && bits < 32 && (value & (1 << (bits - 1))) != 0)
			value -= (1 << bits);
		return value;
	}

	/**
	 * Unsigned exp-Golomb code ue(v) (ITU-T H.264 9.1).
	 */
	public int readExpGolomb()
	{
		int leadingZeros = 0;
		while (getBit() == 0)
		{
			leadingZeros++;
			if (leadingZeros > 31)
				throw new IllegalStateException("BitReader: bad exp-Golomb code");
		}
		if (leadingZeros == 0)
			return 0;
		return (int)((1L << leadingZeros) - 1 + (getInt(leadingZeros) & 0xFFFFFFFFL));
	}
}
