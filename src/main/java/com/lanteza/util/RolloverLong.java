/*
 * Keeps the extended count in value and the mask of the wrapped bits. set folds each new raw
 * reading into value by the shortest signed step, while setAbs overrides the count directly. The
 * first set, or a setAbs, anchors the count; until then get returns 0.
 */
package com.lanteza.util;

/**
 * Extends a counter of a fixed bit width (32-bit RTP timestamps, 33-bit MPEG-TS PTS/DTS/PCR) that wraps,
 * to a long that keeps counting: each new value is taken as the nearest one to the last, across a wrap
 * in either direction.
 */
public class RolloverLong
{
	private final int bits;
	private final long mask;
	private long value = 0;
	private boolean isSet = false;

	public RolloverLong(int bits)
	{
		this.bits = bits;
		// For 33 bits the mask is 0x1FFFFFFFF; the 64-bit case avoids the shift, which Java would
		// take modulo 64.
		this.mask = bits >= 64 ? -1L : ((1L << bits) - 1);
	}

	/**
	 * Takes the next wrapped value (only its lower bits count).
	 */
	public void set(long wrapped)
	{
		wrapped &= mask;
		if (!isSet)
		{
			value = wrapped;
			isSet = true;
			return;
		}
		// With 32 bits, value 0xFFFFFFF0 and wrapped 0x10 give delta 0x20, so value becomes
		// 0x100000010. A following wrapped 0xFFFFFFF0 gives 0xFFFFFFE0, which the step below
		// reduces to -0x20.
		long delta = (wrapped - (value & mask)) & mask;
		// a step of more than half the range is a step back
		if (bits < 64 && delta >= (1L << (bits - 1)))
			delta -= (1L << bits);
		value += delta;
	}

	/**
	 * Sets the extended value itself.
	 */
	public void setAbs(long value)
	{
		this.value = value;
		this.isSet = true;
	}

	public long get()
	{
		return value;
	}
}
