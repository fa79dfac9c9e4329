/*
 * A value set once by the constructor. It holds a buffer, an offset and size into it, and a list
 * of chunks. The getters return those same references without copying them.
 */
package com.lanteza.wms.request;

import java.util.List;

import org.apache.mina.common.ByteBuffer;

/**
 * Received RTMP bytes that wait in a client's queue for its worker.
 */
public class RequestData
{
	private ByteBuffer buffer = null;
	private int offset = 0;
	private int size = 0;
	private List chunks = null;

	public RequestData(ByteBuffer buffer, int offset, int size, List chunks)
	{
		this.buffer = buffer;
		this.offset = offset;
		this.size = size;
		this.chunks = chunks;
	}

	public ByteBuffer getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getSize()
	{
		return size;
	}

	public List getChunks()
	{
		return chunks;
	}
}
