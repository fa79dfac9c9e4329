/*
 * Long view of the base class: get returns getValue unchanged, and the one-argument forms of get
 * and binarySearch pass 0 for minPos or the offset.
 */
package com.lanteza.util;

/**
 * Table of long values in fixed-size entries, read on demand through a window over a random access reader.
 */
public class FastLongBuffer extends FastBufferBase implements IFastLongBuffer
{
	public long get(int pos)
	{
		return getValue(pos, 0);
	}

	public long get(int pos, int minPos)
	{
		return getValue(pos, minPos);
	}

	public int binarySearch(long value)
	{
		return search(value, 0);
	}

	public int binarySearch(long value, int offset)
	{
		return search(value, offset);
	}
}
