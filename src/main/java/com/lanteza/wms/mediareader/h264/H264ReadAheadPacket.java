/*
 * Built from the file location, size and sample description; buffer, boffset and isAfterTrigger
 * are public fields written from outside.
 */
package com.lanteza.wms.mediareader.h264;

/**
 * One sample of a read-ahead request: where it is in the file, its sample description, and once the
 * request has run, where its bytes are in the request's buffer.
 */
public class H264ReadAheadPacket implements Cloneable
{
	long foffset = 0;
	long size = 0;
	long sampleDesc = 0;

	public byte[] buffer = null;
	public int boffset = 0;
	public boolean isAfterTrigger = false;

	public H264ReadAheadPacket(long foffset, long size, long sampleDesc)
	{
		this.foffset = foffset;
		this.size = size;
		this.sampleDesc = sampleDesc;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getBufferOffet()
	{
		return boffset;
	}

	public long getSize()
	{
		return size;
	}

	public long getSampleDesc()
	{
		return sampleDesc;
	}

	public Object clone()
	{
		try
		{
			// Object.clone makes a shallow copy, so the clone shares the same buffer array.
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot occur, because the class implements Cloneable; null is returned rather than
			// throwing.
			return null;
		}
	}
}
