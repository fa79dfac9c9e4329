/*
 * Gathers a message body that arrives in pieces. setSize states the expected length and sizes the
 * buffer, addData appends bytes and advances level, and isPartial compares the two. The header
 * values are plain setters. getMessage parses the collected bytes into AMF values once and caches
 * the list. Each later addData drops the cache, so the next getMessage parses the bytes again.
 */
package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataList;

import java.nio.ByteBuffer;

/**
 * One received RTMP message that is not audio or video (command, data, shared object, user
 * control), gathered from its chunks.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = null;
	/**
	 * Count of body bytes received so far. They occupy data[0, level), and data may be longer than
	 * level.
	 */
	private int level = 0;
	private AMFDataList message = null;

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
		// The array only grows: when it is too short it is replaced, keeping the level bytes
		// already received. A smaller size keeps the larger array, and isPartial then compares
		// against the new size.
		if (data == null || data.length < size)
		{
			byte[] newData = new byte[size];
			if (data != null)
				System.arraycopy(data, 0, newData, 0, level);
			data = newData;
		}
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public void addData(byte[] buffer, int offset, int len)
	{
		if (data == null || level + len > data.length)
		{
			// Grows to at least the declared size, so with size 300 and no data yet, adding 128
			// bytes allocates 300 and the next 172 fit without copying. With size still 0 the
			// array is exactly level+len, so every addition reallocates.
			byte[] newData = new byte[Math.max(size, level + len)];
			if (data != null)
				System.arraycopy(data, 0, newData, 0, level);
			data = newData;
		}
		System.arraycopy(buffer, offset, data, level, len);
		level += len;
		// The cached AMF list no longer matches the bytes once more arrive.
		message = null;
	}

	public void addBytes(byte[] bytes)
	{
		addData(bytes, 0, bytes.length);
	}

	/**
	 * True while fewer bytes than the message size have arrived.
	 */
	public boolean isPartial()
	{
		return level < size;
	}

	public byte[] getData()
	{
		if (data == null)
			return new byte[0];
		// When the array is exactly full, the internal array itself is returned and the caller
		// shares it. Otherwise the caller gets a trimmed copy of the received bytes.
		if (data.length == level)
			return data;
		byte[] ret = new byte[level];
		System.arraycopy(data, 0, ret, 0, level);
		return ret;
	}

	/**
	 * The body read as a list of AMF values; AMF3 commands and data (types 17 and 15) start with a
	 * format byte that is skipped.
	 */
	public AMFDataList getMessage()
	{
		if (message == null && data != null)
		{
			int offset = 0;
			// The byte is skipped only when it is actually zero. A level of 0 leaves offset 0 and
			// wraps an empty range.
			if ((type == 17 || type == 15) && level > 0 && data[0] == 0)
				offset = 1;
			AMFDataContextDeserialize context = AMFData.createContextDeserialize();
			message = new AMFDataList(ByteBuffer.wrap(data, offset, level - offset), context);
		}
		return message;
	}

	public int getObjectEncoding()
	{
		return (type == 17 || type == 15 || type == 16) ? 3 : 0;
	}

	@Override
	public String toString()
	{
		return "RequestFunction[type:" + type + " src:" + src + " size:" + size + " timecode:" + timecode + "]";
	}
}
