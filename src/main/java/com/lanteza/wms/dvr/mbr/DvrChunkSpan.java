/*
 * Extends a time mapping record with a store index range and a duration, so one object says which
 * chunks a span covers and when it starts in each time scale.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.TimeMapRecord;

/**
 * A run of consecutive chunks (store indexes startIndex to endIndex) recorded under one time mapping,
 * with the DVR, packet and UTC time it starts at and its duration.
 */
public class DvrChunkSpan extends TimeMapRecord
{
	public long startIndex = 0;
	public long endIndex = 0;
	public long duration = 0;

	public DvrChunkSpan()
	{
	}

	public DvrChunkSpan(long startIndex, long endIndex, long duration, long dvrTime, long packetTimecode, long utcTimecode)
	{
		super(dvrTime, packetTimecode, utcTimecode);
		this.startIndex = startIndex;
		this.endIndex = endIndex;
		this.duration = duration;
	}

	/**
	 * Copies only the three times and the name; the index range and duration stay zero for the
	 * caller to fill, and a null record gives an all-default span.
	 */
	public static DvrChunkSpan create(TimeMapRecord record)
	{
		DvrChunkSpan span = new DvrChunkSpan();
		if (record != null)
		{
			span.dvrTime = record.dvrTime;
			span.packetTimecode = record.packetTimecode;
			span.utcTimecode = record.utcTimecode;
			span.name = record.name;
		}
		return span;
	}

	@Override
	public String toString()
	{
		return "DvrChunkSpan[index:" + startIndex + "-" + endIndex + " dvrTime:" + dvrTime + " packetTime:" + packetTimecode + " utcTime:" + utcTimecode + " duration:" + duration + "]";
	}
}
