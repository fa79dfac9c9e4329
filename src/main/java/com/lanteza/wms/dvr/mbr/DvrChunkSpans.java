/*
 * Keeps a rendition's spans in insertion order and its gaps in a sorted set, and merges the two on
 * request. The merge walks the spans once, so its output is only in time order if spans were added
 * in start order.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.IDvrConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The spans of one rendition in time order, and the gaps found between them.
 */
public class DvrChunkSpans
{
	public String identifier;
	/**
	 * Ordered by DvrSpanGap's own comparison; a gap that compares equal to one already present is
	 * not added again.
	 */
	public TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
	private final List<DvrChunkSpan> spans = new ArrayList<DvrChunkSpan>();

	public DvrChunkSpans(String identifier)
	{
		this.identifier = identifier;
	}

	public void addSpan(DvrChunkSpan span)
	{
		spans.add(span);
	}

	public void addGap(DvrSpanGap gap)
	{
		gaps.add(gap);
	}

	public int size()
	{
		return spans.size();
	}

	public DvrChunkSpan get(int index)
	{
		return spans.get(index);
	}

	public List<DvrChunkSpan> getSpans()
	{
		return spans;
	}

	public TreeSet<DvrSpanGap> getGaps()
	{
		return gaps;
	}

	public DvrChunkSpan getFirstSpan()
	{
		return spans.isEmpty() ? null : spans.get(0);
	}

	public DvrChunkSpan getLastSpan()
	{
		return spans.isEmpty() ? null : spans.get(spans.size() - 1);
	}

	/**
	 * @return the spans and gaps merged in order of their start time in the given time scale
	 */
	public List<Object> getSpansAndGaps(IDvrConstants.DvrTimeScale timeScale)
	{
		List<Object> items = new ArrayList<Object>(spans.size() + gaps.size());
		int spanIndex = 0;
		for (DvrSpanGap gap : gaps)
		{
			// Every span starting at or before the gap's start is emitted first, so a tie puts the
			// span before the gap; e.g. spans at 0 and 10 with a gap at 5 give span 0, gap, span
			// 10.
			while (spanIndex < spans.size() && spanStart(spans.get(spanIndex), timeScale) <= gap.startTime)
				items.add(spans.get(spanIndex++));
			items.add(gap);
		}
		while (spanIndex < spans.size())
			items.add(spans.get(spanIndex++));
		return items;
	}

	/**
	 * Any scale other than packet or UTC time, null included, falls back to DVR time.
	 */
	private static long spanStart(DvrChunkSpan span, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return span.packetTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return span.utcTimecode;
		return span.dvrTime;
	}

	@Override
	public String toString()
	{
		return "DvrChunkSpans[" + identifier + " spans:" + spans + " gaps:" + gaps + "]";
	}
}
