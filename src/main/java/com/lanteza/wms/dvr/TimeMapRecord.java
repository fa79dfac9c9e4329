/*
 * Holds one mapping between a DVR time, a packet timecode and a UTC timecode, with an optional
 * name, and writes it to or reads it from a byte buffer in a fixed layout. serialize and
 * deserialize use the same field order: a one-byte tag, four 8-byte longs (dvrTime,
 * packetTimecode, reserved, utcTimecode), a 4-byte name length, then the name bytes.
 * getSerializeSize gives the space serialize needs, so a caller can size the buffer from it before
 * writing.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class TimeMapRecord
{
	public long dvrTime 			= 0;
	public long packetTimecode 		= 0;
	/**
	 * reserved has no setter or constructor argument; only deserialize sets it, yet it is still
	 * written by serialize and compared in equals.
	 */
	private long reserved 			= 0;
	public long utcTimecode 		= 0;
	public String name				= null;
	
	public TimeMapRecord(){}
	
	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this(dvrTime, packetTimecode, utcTimecode);
		this.name = name;
	}
	
	/**
	 * Two records match when all four long fields are equal.
	 */
	public boolean equals(TimeMapRecord tr) {
		return (this.dvrTime == tr.dvrTime && 
				this.packetTimecode == tr.packetTimecode &&
				this.reserved == tr.reserved &&
				this.utcTimecode == tr.utcTimecode);
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = super.hashCode();
		result = (int) (prime * result + dvrTime);
		result = (int) (prime * result + packetTimecode);
		result = (int) (prime * result + reserved);
		result = (int) (prime * result + utcTimecode);
		result = (int) (prime * result + ((name == null) ? 0 : name.hashCode()));
		return result;
	}
	public long getDvrTime()
	{
		return dvrTime;
	}
	public long getPacketTimecode()
	{
		return packetTimecode;
	}
	public long getUtcTimecode()
	{
		return utcTimecode;
	}
	public String getName()
	{
		return name;
	}
	 
	/**
	 * 37 is 1 tag byte plus 4 longs of 8 bytes plus a 4-byte length; a name that encodes to 5
	 * bytes gives 42.
	 */
	public int getSerializeSize()
	{
		return 37 + (name != null ? name.getBytes().length : 0);
	}
	
	/**
	 * Writes from pos and returns the position just past the last byte written, so several records
	 * can be written one after another; b needs getSerializeSize() bytes free from pos or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	public int serialize(byte[] b, int pos)
	{
		// record tag
		byte trIdx = 0x01;
		b[pos++] = trIdx;
		BufferUtils.longToByteArray(dvrTime, b, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(packetTimecode, b, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(reserved, b, pos, 8);
		pos += 8;
		BufferUtils.longToByteArray(utcTimecode, b, pos, 8);
		pos += 8;
		// The name length is counted in encoded bytes, not characters, so it matches what
		// arraycopy copies below.
		int nameSize = 0;
		if (name != null)
			nameSize = name.getBytes().length;
		BufferUtils.intToByteArray(nameSize, b, pos, 4);
		pos +=4;
		if (name != null)
		{
			System.arraycopy(name.getBytes(), 0, b, pos, nameSize);
			pos += nameSize;
		}
		return pos;
	}
 
	/**
	 * Reads the layout written by serialize from pos and returns the position just past the
	 * record; the leading tag byte is read and stepped over.
	 */
	public int deserialize(byte[] b, int pos, int trIdx)
	{
		byte mrisTag = b[pos];
		pos++;
		dvrTime = BufferUtils.byteArrayToLong(b, pos, 8);
		pos +=8;
		packetTimecode = BufferUtils.byteArrayToLong(b, pos, 8);
		pos +=8;
		reserved = BufferUtils.byteArrayToLong(b, pos, 8);
		pos +=8;
		utcTimecode = BufferUtils.byteArrayToLong(b, pos, 8);
		pos +=8;
		int nameLength = BufferUtils.byteArrayToInt(b, pos, 4);
		pos += 4;
		// A zero or negative length reads no name bytes and leaves name as it was.
		if (nameLength > 0)
		{
			byte[] namebytes = new byte[nameLength];
			System.arraycopy(b, pos, namebytes, 0, nameLength);
			name = new String(namebytes);
			pos += nameLength;
		}
		return pos;
	}
	
	@Override
	public String toString()
    {
		return String.format(Base64.substring("", 7 * 63), dvrTime, utcTimecode, packetTimecode);
	}
}
