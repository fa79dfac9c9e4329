/*
 * A mutable record for each tag. Type, codec and timecode are fixed at construction. The byte
 * reference, offset and length can be swapped through setters, and duration, the key flag and the
 * data length are set later. The block array is stored, not copied.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/**
 * One tag of a fragment as it is added to a chunk: its type (8 audio, 9 video, 18 data), codec, the bytes it stands
 * for (a reference, offset and length, which encryption may swap), its timecode and duration, whether it is a key
 * frame and the size of the media data it carries.
 */
public class SanJoseTSHolder
{
	private int type = 0;
	private int codec = 0;
	private byte[] block = null;
	private int offset = 0;
	private int len = 0;
	private long timecode = 0;
	/**
	 * Starts at 0 and stays 0 until setDuration is called.
	 */
	private int duration = 0;
	private boolean key = false;
	/**
	 * len counts the bytes used in block from offset. dataLen is set on its own and starts at 0,
	 * so nothing ties the two together.
	 */
	private int dataLen = 0;

	public SanJoseTSHolder(int type, int codec, byte[] block, int offset, int len, long timecode)
	{
		this.type = type;
		this.codec = codec;
		this.block = block;
		this.offset = offset;
		this.len = len;
		this.timecode = timecode;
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

	/**
	 * Replacing the block does not change offset or len, so set all three together when swapping
	 * bytes.
	 */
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

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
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
