package com.lanteza.util;

import com.lanteza.io.IRandomAccessReader;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Table of fixed-size entries of big-endian values (the sample tables of MP4 files: stts, stsz, stco...),
 * held in memory (setData) or read on demand through a window over a random access reader.
 * An entry is entrySize bytes long and holds entrySize/dataSize values of dataSize bytes each.
 */
abstract class FastBufferBase
{
	public static final int DEFAULT_INDEX_INTERVAL = 256;

	protected int entrySize = 4;
	protected int dataSize = 4;
	protected int totalSize = 0;

	// in memory
	protected byte[] data = null;

	// read through the reader
	protected IRandomAccessReader reader = null;
	protected long readerStartPos = 0;
	protected int bufferSize = 4096;
	protected byte[] window = null;
	protected int windowStart = -1;
	protected int windowLen = 0;

	// first value of every indexInterval-th entry, to narrow searches without reading the whole table
	protected long[] index = null;
	protected int indexInterval = DEFAULT_INDEX_INTERVAL;

	public int length()
	{
		return entrySize <= 0 ? 0 : totalSize / entrySize;
	}

	public void setEntrySize(int sz)
	{
		this.entrySize = sz;
	}

	public void setDataSize(int sz)
	{
		this.dataSize = sz;
	}

	public void setTotalSize(int sz)
	{
		this.totalSize = sz;
	}

	public void setData(byte[] data)
	{
		this.data = data;
		this.totalSize = data == null ? 0 : data.length;
	}

	public void setBufferSize(int size)
	{
		this.bufferSize = size;
	}

	public void setRandomAccessReader(IRandomAccessReader reader)
	{
		this.reader = reader;
	}

	public void setRandomAccessReaderStartPos(long start)
	{
		this.readerStartPos = start;
	}

	public void allocateBuffer()
	{
		int size = Math.max(entrySize, (bufferSize / entrySize) * entrySize);
		window = new byte[size];
		windowStart = -1;
		windowLen = 0;
	}

	public void generateIndex()
	{
		generateIndex(DEFAULT_INDEX_INTERVAL);
	}

	public void generateIndex(int indexInterval)
	{
		if (data != null || indexInterval <= 0)
			return;
		this.indexInterval = indexInterval;
		int count = length();
		long[] newIndex = new long[(count + indexInterval - 1) / indexInterval];
		for (int i = 0; i < newIndex.length; i++)
			newIndex[i] = getValue(i * indexInterval, 0);
		index = newIndex;
	}

	/**
	 * Value minPos of entry pos.
	 */
	protected long getValue(int pos, int minPos)
	{
		int byteOffset = pos * entrySize + minPos * dataSize;
		if (byteOffset < 0 || byteOffset + dataSize > totalSize)
			throw new ArrayIndexOutOfBoundsException(pos);
		if (data != null)
			return BufferUtils.byteArrayToLong(data, byteOffset, dataSize);

		synchronized(this)
		{
			if (window == null)
				allocateBuffer();
			if (windowStart < 0 || byteOffset < windowStart || byteOffset + dataSize > windowStart + windowLen)
				fillWindow((byteOffset / entrySize) * entrySize);
			return BufferUtils.byteArrayToLong(window, byteOffset - windowStart, dataSize);
		}
	}

	private void fillWindow(int start)
	{
		int len = Math.min(window.length, totalSize - start);
		int got = 0;
		synchronized(reader)
		{
			long oldPos = reader.getFilePointer();
			reader.seek(readerStartPos + start);
			while (got < len)
			{
				int n = reader.read(window, got, len - got);
				if (n <= 0)
					break;
				got += n;
			}
			reader.seek(oldPos);
		}
		if (got < len)
			WMSLoggerFactory.getLogger(FastBufferBase.class).warn("FastBufferBase.fillWindow: short read: " + got + "/" + len);
		windowStart = start;
		windowLen = got;
	}

	/**
	 * Binary search of value 0 of the entries from entry offset on (the values ascending). Returns the entry
	 * index, or -(insertion point)-1 where no entry holds the value.
	 */
	protected int search(long value, int offset)
	{
		int low = Math.max(0, offset);
		int high = length() - 1;
		if (index != null && low == 0)
		{
			// narrow to one index interval
			int lo = 0;
			int hi = index.length - 1;
			while (lo <= hi)
			{
				int mid = (lo + hi) >>> 1;
				if (index[mid] <= value)
					lo = mid + 1;
				else
					hi = mid - 1;
			}
			if (hi >= 0)
			{
				low = hi * indexInterval;
				high = Math.min(high, (hi + 1) * indexInterval - 1);
			}
			else
				high = -1;
		}
		while (low <= high)
		{
			int mid = (low + high) >>> 1;
			long midVal = getValue(mid, 0);
			if (midVal < value)
				low = mid + 1;
			else if (midVal > value)
				high = mid - 1;
			else
				return mid;
		}
		return -(low + 1);
	}
}
