/*
 * Declares an int buffer that can be read by position, searched by value and indexed at a chosen
 * interval. Its backing is set either as a byte array or as an IRandomAccessReader plus a start
 * position, and its entry, data, buffer and total sizes are set separately.
 */
package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;

public abstract interface IFastIntBuffer {
	public abstract int get(int pos);

	public abstract int get(int pos, int minPos);

	public abstract int binarySearch(int value);

	public abstract int binarySearch(int value, int offset);

	public abstract void generateIndex();

	public abstract void generateIndex(int indexInterval);

	public abstract int length();

	public abstract void allocateBuffer();

	public abstract void setBufferSize(int size);

	public abstract void setRandomAccessReaderStartPos(long start);

	public abstract void setRandomAccessReader(IRandomAccessReader reader);

	public abstract void setEntrySize(int sz);

	public abstract void setDataSize(int sz);

	public abstract void setData(byte[] data);

	public abstract void setTotalSize(int sz);
}
