/*
 * Appends repeater steps for one track, stamping each with that track's type and the next sequence
 * number, so readers can fetch everything from a given sequence on. The lock comes from the
 * caller, so other structures can share it. trim removes whole fragments from the front.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

// The repeater steps of one track (8: audio, 9: video) in order, each with its sequence number
public class SmoothStreamingRepeaterList
{
	private Object lock = null;
	private int type = 9;
	private long nextSequence = 0;
	private List<SmoothStreamingRepeaterHolder> items = new ArrayList<SmoothStreamingRepeaterHolder>();

	public SmoothStreamingRepeaterList(Object lock, int type)
	{
		this.lock = lock;
		this.type = type;
	}

	public void addRepeaterItem(SmoothStreamingRepeaterHolder item)
	{
		synchronized(lock)
		{
			item.setType(type);
			item.setSequence(nextSequence++);
			items.add(item);
		}
	}

	public long getRepeaterLastSeqence()
	{
		synchronized(lock)
		{
			// Returns -1 before anything has been added.
			return nextSequence-1;
		}
	}

	// items from sequence startSeq on; all of them when startSeq < 0
	public void getRepeaterItems(List<SmoothStreamingRepeaterHolder> ref, long startSeq)
	{
		synchronized(lock)
		{
			// Scans every item on each call and appends matches to ref without clearing it first.
			for (SmoothStreamingRepeaterHolder item : items)
			{
				if (startSeq < 0 || item.getSequence() >= startSeq)
					ref.add(item);
			}
		}
	}

	// drop the steps of the oldest fragments while more than minFragmentCount remain and the rest still cover targetDuration (ms) before lastStartTimecode
	public void trim(int minFragmentCount, int targetDuration, long lastStartTimecode)
	{
		// A negative lastStartTimecode, such as an empty track's -1, leaves the list untouched.
		if (lastStartTimecode < 0)
			return;

		synchronized(lock)
		{
			while (true)
			{
				List<SmoothStreamingRepeaterHolder> starts = new ArrayList<SmoothStreamingRepeaterHolder>();
				Set<Long> headers = new HashSet<Long>();
				for (SmoothStreamingRepeaterHolder item : items)
				{
					if (item.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_START)
						starts.add(item);
					else if (item.getRepeaterType() == SmoothStreamingRepeaterHolder.REPEATER_HEADER)
						headers.add(new Long(item.getFragmentId()));
				}

				// At least two starts are needed, because the second start's time decides whether
				// the oldest fragment may go.
				if (starts.size() <= minFragmentCount || starts.size() < 2)
					break;

				SmoothStreamingRepeaterHolder oldest = starts.get(0);
				// The oldest fragment is kept until its header step has arrived.
				if (!headers.contains(new Long(oldest.getFragmentId())))
					break;
				// targetDuration 24000 ms is 240,000,000 units. The oldest fragment goes only once
				// lastStartTimecode is at least that far past the second fragment's start.
				if (lastStartTimecode - starts.get(1).getStartTime() < targetDuration * 10000L)
					break;

				// the oldest fragment's steps and anything before its start go
				boolean beforeStart = true;
				Iterator<SmoothStreamingRepeaterHolder> iter = items.iterator();
				while (iter.hasNext())
				{
					SmoothStreamingRepeaterHolder item = iter.next();
					if (item == oldest)
						beforeStart = false;
					// Matching by fragment id also removes steps of the oldest fragment that come
					// after later fragments' steps.
					if (beforeStart || item.getFragmentId() == oldest.getFragmentId())
						iter.remove();
				}
			}
		}
	}
}
