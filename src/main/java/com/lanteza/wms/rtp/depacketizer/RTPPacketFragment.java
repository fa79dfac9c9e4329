/*
 * Points at the bytes of a buffer from offset to offset plus len without copying them. The
 * one-argument constructor covers the whole array, or zero bytes when the array is null, and no
 * setter checks the range.
 */
package com.lanteza.wms.rtp.depacketizer;

public class RTPPacketFragment
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public RTPPacketFragment(byte[] buffer)
	{
		this(buffer, 0, buffer == null ? 0 : buffer.length);
	}

	public RTPPacketFragment(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public void setBuffer(byte[] buffer)
	{
		this.buffer = buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public void setOffset(int offset)
	{
		this.offset = offset;
	}

	public int getLen()
	{
		return len;
	}

	public void setLen(int len)
	{
		this.len = len;
	}

	public int size()
	{
		return len;
	}
}
