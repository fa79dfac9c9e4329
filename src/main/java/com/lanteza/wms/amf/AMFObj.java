/*
 * Holds the per-chunk-stream state of an RTMP connection: header fields that later chunks leave
 * out, a running absolute timecode, and the message body gathered chunk by chunk. A reader adds
 * copied chunks with addChunk and raises byteContainerLevel separately with incByteContainerLevel.
 * isByteContainerFull then compares that level against size, and clearByteContainer resets both
 * for the next message.
 */
package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/**
 * State of one RTMP chunk stream, on the read side (the header fields that later chunks leave out,
 * the message body gathered so far) and on the write side (the header last sent, so the next one
 * can be compressed).
 */
public class AMFObj
{
	public static boolean AMFDEBUGHEADERSIZE = false;

	private int id = 0;
	private int objectEncoding = 0;
	private boolean isNew = true;
	private int size = 0;
	private int type = 0;
	private int src = 0;
	private long timecode = 0;
	private long absTimecode = 0;
	private boolean longTimecode = false;
	private boolean lastSentAbsTimecode = false;
	private long chunkCounter = 0;
	/**
	 * A byte count kept apart from chunks; addChunk does not change it.
	 */
	private int byteContainerLevel = 0;
	private List<AMFObjChunk> chunks = new ArrayList<AMFObjChunk>();

	public AMFObj(int id)
	{
		this.id = id;
	}

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		this.size = size;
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

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	/**
	 * Sets the low 24 bits from a full header's timestamp, keeping the rollovers counted so far.
	 */
	public void setAbsTimecodeShort(long timecode)
	{
		// Replaces the low 24 bits and keeps the higher bits. A backward jump of more than
		// 0x800000 counts as a rollover. For example, absTimecode 0x1FFFFF0 with timecode 0x10
		// gives 0x1000010; since 0x1800010 < 0x1FFFFF0, 0x1000000 is added, giving 0x2000010.
		// Smaller backward steps are kept as they are.
		long newTimecode = (absTimecode & ~0xFFFFFFL) | (timecode & 0xFFFFFFL);
		if (newTimecode + 0x800000L < absTimecode)
			newTimecode += 0x1000000L;
		absTimecode = newTimecode;
	}

	public void incAbsTimecode(long delta)
	{
		absTimecode += delta;
	}

	public boolean isLongTimecode()
	{
		return longTimecode;
	}

	public void setLongTimecode(boolean longTimecode)
	{
		this.longTimecode = longTimecode;
	}

	public boolean isLastSentAbsTimecode()
	{
		return lastSentAbsTimecode;
	}

	public void setLastSentAbsTimecode(boolean lastSentAbsTimecode)
	{
		this.lastSentAbsTimecode = lastSentAbsTimecode;
	}

	public long getChunkCounter()
	{
		return chunkCounter;
	}

	public void setChunkCounter(long chunkCounter)
	{
		this.chunkCounter = chunkCounter;
	}

	public int getByteContainerLevel()
	{
		return byteContainerLevel;
	}

	public void incByteContainerLevel(int count)
	{
		byteContainerLevel += count;
	}

	public boolean isByteContainerEmpty()
	{
		return byteContainerLevel == 0;
	}

	public boolean isByteContainerFull()
	{
		// With a size of 0 the container counts as full right away.
		return byteContainerLevel >= size;
	}

	/**
	 * Keeps a copy of len bytes: the read buffer they come from is reused.
	 */
	public void addChunk(byte[] data, int offset, int len)
	{
		// The stored chunk owns its copy and always starts at offset 0.
		byte[] copy = new byte[len];
		System.arraycopy(data, offset, copy, 0, len);
		chunks.add(new AMFObjChunk(copy, 0, len));
	}

	public List<AMFObjChunk> getChunks()
	{
		return chunks;
	}

	public void clearByteContainer()
	{
		byteContainerLevel = 0;
		// A new list is created rather than clearing the old one, so lists returned earlier by
		// getChunks keep their contents.
		chunks = new ArrayList<AMFObjChunk>();
	}

	@Override
	public String toString()
	{
		return "AMFObj[id:" + id + " type:" + type + " size:" + size + " src:" + src + " timecode:" + timecode + " absTimecode:" + absTimecode + "]";
	}
}
