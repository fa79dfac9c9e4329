/*
 * Narrows the base class lookups to int: both get forms cast the result of getValue to int, and
 * the one-argument forms pass 0 for minPos or the search offset.
 */
package com.lanteza.util;

/**
 * Table of int values in fixed-size entries, read on demand through a window over a random access reader.
 */
public class FastIntBuffer extends FastBufferBase implements IFastIntBuffer
{
	public int get(int pos)
	{
		return (int)getValue(pos, 0);
	}

	public int get(int pos, int minPos)
	{
		return (int)getValue(pos, minPos);
	}

	public int binarySearch(int value)
	{
		return search(value, 0);
	}

	public int binarySearch(int value, int offset)
	{
		return search(value, offset);
	}
}
