/*
 * A plain carrier for one slice of packetized bytes with its type, codec and two timecodes. The
 * constructor fixes the type, codec and timecodes, while the bytes, offset, length, key flag and
 * dataLen stay settable so a later step can swap the bytes or mark the holder.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

/**
 * The packetized bytes of one holder (type 8 audio, 9 video, 18 data or header) on their way into a chunk.
 */
public class CupertinoTSHolder
{
	private int type = 0;
	private int codec = -1;
	/**
	 * Held by reference, not copied: the slice is block[offset, offset + len), and a caller that
	 * changes the array changes this holder too.
	 */
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	private long timecode = 0;
	private long timecode90 = 0;
	private boolean key = false;
	/**
	 * Kept apart from len. The constructor sets neither this nor key, so they stay 0 and false
	 * until their setters run.
	 */
	private int dataLen = 0;

	public CupertinoTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode, long timecode90)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
		this.timecode90 = timecode90;
	}

	public int getType()
	{
		return type;
	}

	public int getCodec()
	{
		return codec;
	}

	public byte[] getBlock()
	{
		return block;
	}

	public void setBlock(byte[] block)
	{
		this.block = block;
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

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}
}
