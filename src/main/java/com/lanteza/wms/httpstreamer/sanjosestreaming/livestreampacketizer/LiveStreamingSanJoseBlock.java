/*
 * An immutable view set once in the constructor. Nothing checks that offset plus len fits in the
 * buffer, and because the array is shared, later writes to it show through the block.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/**
 * A run of bytes of a chunk: a reference to a buffer, an offset and a length (the buffer is not copied, so a size
 * field can still be written into it once the chunk is complete).
 */
public class LiveStreamingSanJoseBlock
{
	private byte[] buffer = null;
	private int offset = 0;
	private int len = 0;

	public LiveStreamingSanJoseBlock(byte[] buffer, int offset, int len)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.len = len;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLen()
	{
		return len;
	}
}
