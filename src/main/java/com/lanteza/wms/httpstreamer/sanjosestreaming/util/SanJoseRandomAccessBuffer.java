/*
 * Bytes are written at position, and length tracks the furthest byte written. seek can move back
 * to patch earlier bytes without shortening the data. A forward seek followed by a write leaves
 * zero bytes in the gap, and toArray returns exactly length bytes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.BufferUtils;

/**
 * A growing byte buffer with a write position, used to build boxes (abst, asrt, afrt): a box's size field is left
 * blank and filled in by writeAtomSize once the box is complete.
 */
public class SanJoseRandomAccessBuffer
{
	private byte[] buffer = null;
	private int length = 0;
	private int position = 0;

	public SanJoseRandomAccessBuffer(int initialSize)
	{
		// Never smaller than 16 bytes, even for a size of 0 or a negative size.
		buffer = new byte[Math.max(initialSize, 16)];
	}

	private final void ensureCapacity(int size)
	{
		if (size > buffer.length)
		{
			// The buffer grows to at least double. A 16 byte buffer given a 20 byte write at 0
			// becomes 32 bytes, and only the first length bytes are carried over.
			byte[] newBuffer = new byte[Math.max(size, buffer.length * 2)];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
	}

	public long getFilePointer()
	{
		return position;
	}

	public void seek(long pos)
	{
		position = (int)pos;
	}

	public void write(int value)
	{
		ensureCapacity(position + 1);
		buffer[position++] = (byte)value;
		if (position > length)
			length = position;
	}

	public void write(byte[] data)
	{
		write(data, 0, data.length);
	}

	public void write(byte[] data, int offset, int len)
	{
		ensureCapacity(position + len);
		System.arraycopy(data, offset, buffer, position, len);
		position += len;
		if (position > length)
			length = position;
	}

	/**
	 * Writes the size of the box that starts at boxStart (from there to the write position) as its first four bytes.
	 */
	public void writeAtomSize(long boxStart)
	{
		int start = (int)boxStart;
		// Does not move position, and the four bytes at boxStart must already be reserved. For
		// example, a box starting at 10 with position at 42 gets size 32 written at bytes 10 to
		// 13.
		BufferUtils.intToByteArray(position - start, buffer, start, 4);
	}

	public void close()
	{
	}

	public byte[] toArray()
	{
		byte[] result = new byte[length];
		System.arraycopy(buffer, 0, result, 0, length);
		return result;
	}
}
