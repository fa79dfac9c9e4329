/*
 * Holds one RTMP message: its header fields and a body array that may be longer than size. level
 * counts how many body bytes have been filled so far. addData appends at level and addDataEx
 * writes at any offset. Both return size - level, so a result of 0 tells the caller the body is
 * complete. getData trims the array to exactly size, while getDataBuffer wraps it without copying.
 */
package com.lanteza.wms.amf;

import java.nio.ByteBuffer;

/**
 * One RTMP message: type, size, timecodes, stream id (src) and its body, which may be filled in parts.
 */
public class AMFPacket
{
	protected int type = 0;
	protected int src = 0;
	protected int size = 0;
	/**
	 * May be longer than size; only the first size bytes count as the body.
	 */
	protected byte[] data = null;
	/**
	 * Ranges from 0 to size. Every resize and write clamps or advances it.
	 */
	protected int level = 0;
	protected long timecode = 0;
	protected long absTimecode = 0;
	protected long seq = 0;

	public AMFPacket()
	{
	}

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	public AMFPacket clone()
	{
		// The copy has its own body array.
		AMFPacket packet = new AMFPacket();
		packet.type = type;
		packet.src = src;
		packet.size = size;
		packet.level = level;
		packet.timecode = timecode;
		packet.absTimecode = absTimecode;
		packet.seq = seq;
		if (data != null)
		{
			packet.data = new byte[data.length];
			System.arraycopy(data, 0, packet.data, 0, data.length);
		}
		return packet;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		// Only grows the array, keeping the first level bytes. Shrinking keeps the larger array
		// and clamps level: with size 10 and level 6, setSize(4) gives level 4 and leaves the
		// array at length 10.
		if (data == null || data.length < size)
		{
			byte[] newData = new byte[size];
			if (data != null)
				System.arraycopy(data, 0, newData, 0, Math.min(level, size));
			data = newData;
		}
		this.size = size;
		if (level > size)
			level = size;
	}

	public void truncatePacket(int newsize)
	{
		// A negative size or one not smaller than the current size is ignored. Otherwise the array
		// is reallocated to exactly newsize.
		if (newsize < 0 || newsize >= size)
			return;
		byte[] newData = new byte[newsize];
		if (data != null)
			System.arraycopy(data, 0, newData, 0, newsize);
		data = newData;
		size = newsize;
		if (level > size)
			level = size;
	}

	public int getMissing()
	{
		return size - level;
	}

	public void setDataBuffer(ByteBuffer buffer)
	{
		int len = buffer.remaining();
		byte[] newData = new byte[len];
		// Reads through a duplicate, so the caller's buffer position is unchanged.
		buffer.duplicate().get(newData);
		setDataBuffer(newData);
	}

	public void setDataBuffer(byte[] buffer)
	{
		// Adopts the array without copying and marks the body as complete.
		data = buffer;
		size = buffer == null ? 0 : buffer.length;
		level = size;
	}

	/**
	 * Appends len bytes of rawdata from offset and returns the count of bytes still missing.
	 */
	public int addData(byte[] rawdata, int offset, int len)
	{
		if (data == null || data.length < size)
			setSize(size);
		// Bytes beyond size are dropped. With size 10 and level 6, len 8 copies 4 bytes, sets
		// level to 10 and returns 0.
		int count = Math.min(len, size - level);
		if (count > 0)
		{
			System.arraycopy(rawdata, offset, data, level, count);
			level += count;
		}
		return size - level;
	}

	/**
	 * Writes len bytes of rawdata from offset into the body at destOffset and returns the count of bytes still missing.
	 */
	public int addDataEx(byte[] rawdata, int offset, int destOffset, int len)
	{
		if (data == null || data.length < size)
			setSize(size);
		// level moves up to the furthest end written and never moves down, so an earlier offset
		// written later does not lower it.
		int count = Math.min(len, size - destOffset);
		if (count > 0)
		{
			System.arraycopy(rawdata, offset, data, destOffset, count);
			if (destOffset + count > level)
				level = destOffset + count;
		}
		return size - level;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecodes(long timecode, long absTimecode)
	{
		this.timecode = timecode;
		this.absTimecode = absTimecode;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}

	public boolean isAudio()
	{
		return type == 0x08;
	}

	public boolean isVideo()
	{
		return type == 0x09;
	}

	public boolean isData()
	{
		// 0x12 and 0x0F are the AMF0 and AMF3 data message types.
		return type == 0x12 || type == 0x0F;
	}

	public ByteBuffer getDataBuffer()
	{
		if (data == null)
			return null;
		// Changes made through the returned buffer go to the packet body, and the buffer's limit
		// is size.
		return ByteBuffer.wrap(data, 0, size);
	}

	public byte[] getData()
	{
		// Reallocates so the returned array's length is exactly size. The packet then keeps that
		// new array.
		if (data != null && data.length != size)
		{
			byte[] newData = new byte[size];
			System.arraycopy(data, 0, newData, 0, Math.min(size, data.length));
			data = newData;
		}
		return data;
	}

	public int getFirstByte()
	{
		// Returns 0 when the byte is absent, which looks the same as a real 0 byte.
		if (data == null || size < 1)
			return 0;
		return data[0] & 0xFF;
	}

	public int getSecondByte()
	{
		if (data == null || size < 2)
			return 0;
		return data[1] & 0xFF;
	}

	@Override
	public String toString()
	{
		return "AMFPacket[type:" + type + " src:" + src + " size:" + size + " timecode:" + timecode + " absTimecode:" + absTimecode + " seq:" + seq + "]";
	}
}
