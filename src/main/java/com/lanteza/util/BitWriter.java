package com.lanteza.util;

/**
 * Writes bit fields most significant bit first into a byte array, across byte boundaries.
 */
public class BitWriter
{
	private final byte[] data;
	private long bitPos = 0;

	public BitWriter(byte[] data)
	{
		this.data = data;
	}

	/**
	 * Writes the low bits (0 to 32) of value.
	 */
	public void putInt(int bits, int value)
	{
		if (bits < 0 || bits > 32)
			throw new IllegalArgumentException("BitWriter: bits: " + bits);
		for (int i = bits - 1; i >= 0; i--)
		{
			int byteIndex = (int)(bitPos >> 3);
			int mask = 0x80 >> (int)(bitPos & 7);
			if (((value >>> i) & 1) != 0)
				data[byteIndex] |= mask;
			else
				data[byteIndex] &= ~mask;
			bitPos++;
		}
	}

	/**
	 * Bits written so far.
	 */
	public int count()
	{
		return (int)bitPos;
	}
}
