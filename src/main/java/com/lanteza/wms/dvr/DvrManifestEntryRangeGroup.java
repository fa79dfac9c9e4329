/*
 * Holds a list of typed index ranges and answers whether a given type and index fall in any of
 * them. The binary form is a version byte, a count, and then each range's own bytes with a length
 * prefix, so DvrManifestEntryRange keeps control of its own layout. deserialize appends to the
 * existing list rather than replacing it.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class DvrManifestEntryRangeGroup
{
	private static final Class<DvrManifestEntryRangeGroup> logClass = DvrManifestEntryRangeGroup.class;

	/**
	 * Duplicates and overlapping ranges are allowed; addRange does no checks.
	 */
	public List<DvrManifestEntryRange> ranges = new ArrayList<DvrManifestEntryRange>();
	
	public DvrManifestEntryRangeGroup()
	{
	}
	
	public void addRange(DvrManifestEntryRange range)
	{
		ranges.add(range);
	}
	
	public boolean isInRange(int type, int index)
	{
		// This is a linear scan that returns on the first range with the same type that contains
		// the index. A range of another type never matches.
		for (DvrManifestEntryRange range : ranges)
		{
			if (range.getType() == type && range.isInRange(index))
				return true;
		}
		return false;
	}
	
	public boolean isEmpty() 
	{
		// The group counts as empty when the list is empty or when every range in it reports
		// empty.
		if (ranges.isEmpty()) return true;
		for (DvrManifestEntryRange range : ranges)
			if (!range.isEmpty()) {return false;} 
		return true;
	}
	
	private final void writeRanges(DataOutputStream dout)
	{
		try
		{
			dout.writeByte(1);
	
			dout.writeInt(ranges.size());
			
			for (DvrManifestEntryRange range : ranges)
			{
				byte[] bytes = range.serialize();
				// The length prefix lets readRanges slice out each range's bytes.
				dout.writeInt(bytes.length);
				dout.write(bytes);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 31 * 25) + e.toString());
			e.printStackTrace();
		}

	}
	
	public byte[] serialize()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bos);
		writeRanges(dout);
		return bos.toByteArray();
	}

	public void deserialize(byte[] bytes)
	{
		ByteBuffer bb = ByteBuffer.wrap(bytes);
		readRanges(bb);
	}

	
	private final void readRanges(ByteBuffer bb)
	{
		try
		{
			bb.get();		// version
			int numRanges = bb.getInt();
			// A count of zero or less reads nothing further.
			if (numRanges > 0)
			{
				for (int i = 0; i < numRanges; ++i)
				{
					int len = bb.getInt();
					// A zero-length slot adds no range, but the loop still counts it toward
					// numRanges.
					if (len > 0)
					{
						byte[] bytes = new byte[len];
						bb.get(bytes,0,len);
						DvrManifestEntryRange range = new DvrManifestEntryRange();
						range.deserialize(bytes);
						// Ranges are appended, so calling deserialize twice on one group doubles
						// its list.
						this.ranges.add(range);
					}
				}				
			}
		}
		catch (Exception e)
		{
			// Ranges read before the failure stay in the list.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.regionMatches(112 + 126, "") + bb.capacity() + "" + (bb.position()) + Base64.substring("", 1266 / 199) + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String toString() 
	{
		String rangesStr = "";
		for (DvrManifestEntryRange range : ranges)
		{
			// Each range adds its type, start and end to one concatenated string.
			rangesStr += String.format(Base64.substring("", -3 - -55), range.getType(), range.getStartIndex(), range.getEndIndex());
		}
		rangesStr += "";
		return String.format(FileChunk.regionMatches(14 + 12, ""), rangesStr);
	}
}
