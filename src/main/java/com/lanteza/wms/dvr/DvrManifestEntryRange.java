/*
 * Pairs an entry type with an IndexRange of entry indexes, so a caller can ask whether an index of
 * that type falls in the range. The binary form is a version byte 1 followed by type, start index
 * and end index as ints. deserialize replaces the type and range of the object itself.
 * DvrManifestEntryRangeGroup nests these bytes with length prefixes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrManifestEntryRange
{
	private static final Class<DvrManifestEntryRange> logClass = DvrManifestEntryRange.class;
	
	/**
	 * The no-argument constructor leaves type -1 and a default IndexRange. The group uses this
	 * form right before deserialize.
	 */
	private int type = -1;
	private IndexRange range = new IndexRange();
	
	DvrManifestEntryRange()
	{
		
	}
	
	DvrManifestEntryRange(int type)
	{
		// Both bounds are -1 here, which passes the clamp unchanged.
		this(type, -1, -1);
	}
	
	DvrManifestEntryRange(int type, int start, int stop)
	{
		this.type = type;
		// A stop below start is raised to start; for example, (5, 3) is stored as 5..5.
		if (stop < start)
			stop = start;
		this.range = new IndexRange(start, stop);
	}
	
	public int getType()
	{
		return type;
	}
	
	public IndexRange getRange()
	{
		return range;
	}

	public void setRange(IndexRange range)
	{
		this.range = range;
	}
	
	public int getStartIndex()
	{
		return range.getStartIndex();
	}

	public int getEndIndex()
	{
		return range.getEndIndex();
	}
	
	public boolean isInRange(int index)
	{
		return range.isInRange(index);
	}
	
	private final void writeFields(DataOutputStream dout)
	{
		try
		{
			// This version byte is written, but readFields skips it without checking.
			dout.writeByte(1);
	
			dout.writeInt(type);
			dout.writeInt(range.getStartIndex());
			dout.writeInt(range.getEndIndex());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.regionMatches(29 - -56, "") + e.toString());
			e.printStackTrace();
		}

	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bos);
		writeFields(dout);
		return bos.toByteArray();
	}

	public void deserialize(byte[] bytes)
	{
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		readFields(bb);
	}

	
	private final void readFields(ByteBuffer bb)
	{
		try
		{
			// The read order mirrors writeFields. Unlike the constructor, stored bounds are taken
			// as they are with no clamping.
			bb.get();		// version
			this.type = bb.getInt();
			int start = bb.getInt();
			int stop = bb.getInt();
			this.range = new IndexRange(start, stop);
		}
		catch (Exception e)
		{
			// On failure the buffer's capacity and position are logged. type may already be
			// updated while range keeps its old value.
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 60 + 73) + bb.capacity() + "" + (bb.position()) + FileChunk.regionMatches(31 * 23, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The result depends only on the IndexRange; type plays no part.
	 */
	public boolean isEmpty() {return range.isEmpty();}

	@Override
	public String toString()
	{
		return String.format(Base64.substring("", 109 - 53), Base64.substring("", 31 * 57), type, range.getStartIndex(), range.getEndIndex());
	}
}
