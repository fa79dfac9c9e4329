/*
 * Holds two indexes and answers emptiness and membership from them alone.
 */
package com.lanteza.wms.dvr;

/**
 * An inclusive range of manifest indexes; a negative start marks an empty range.
 */
public class IndexRange
{
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
	}

	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	public boolean isEmpty()
	{
		// The no-argument form keeps -1,-1 and is empty; [3,2] is empty too, while [3,3] holds
		// just index 3.
		return startIndex < 0 || endIndex < startIndex;
	}

	public boolean isInRange(int index)
	{
		// Emptiness is checked first, so no index is ever inside an empty range, not even -1 in
		// the default one.
		return !isEmpty() && index >= startIndex && index <= endIndex;
	}

	@Override
	public String toString()
	{
		return "[" + startIndex + "," + endIndex + "]";
	}
}
