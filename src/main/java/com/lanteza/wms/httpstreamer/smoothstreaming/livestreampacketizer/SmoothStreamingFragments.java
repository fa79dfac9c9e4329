/*
 * Keeps one track's finished fragments in a TreeMap keyed by start timecode, so the oldest and
 * newest come from firstKey and lastKey, and near misses come from floor and ceiling lookups.
 * Every access to the map holds one lock object, which getLock exposes so a caller can group
 * several calls together. addFragment grows the window and trim shrinks it from the oldest end.
 * Readers ask for window timecodes, per-fragment timing, the newest media info or one fragment's
 * bytes. Millisecond settings are multiplied by 10000 so they compare with the 100ns timecodes.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import com.lanteza.wms.rtp.depacketizer.RTPPacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// The finished fragments of one track (8: audio, 9: video) of a live stream, by start timecode (100ns units)
public class SmoothStreamingFragments
{
	private int type = 9;
	private Object lock = new Object();
	private TreeMap<Long, SmoothStreamingFragment> fragments = new TreeMap<Long, SmoothStreamingFragment>();

	private int smoothBufferTargetDuration = 50000;
	private int smoothManifestTargetDuration = 24000;
	private int smoothBufferMinFragmentCount = 4;
	private int smoothManifestMinFragmentCount = 4;
	private String contextStr = "";

	public SmoothStreamingFragments(int type)
	{
		this.type = type;
	}

	public Object getLock()
	{
		return lock;
	}

	public void addFragment(long startTimecode, SmoothStreamingFragment fragment)
	{
		synchronized(lock)
		{
			// A fragment whose start timecode is already present replaces the old one.
			fragments.put(new Long(startTimecode), fragment);
		}
	}

	// drop the oldest fragments beyond the buffer duration (ms) before lastStartTimecode, keeping the minimum count
	public void trim(long lastStartTimecode)
	{
		synchronized(lock)
		{
			long targetDuration = smoothBufferTargetDuration * 10000L;
			// The count test comes first, so at least smoothBufferMinFragmentCount fragments
			// always stay, however long they span.
			while (fragments.size() > smoothBufferMinFragmentCount)
			{
				// The reference is the newest key, unless lastStartTimecode is non-negative and
				// older than it. A negative lastStartTimecode therefore means the newest key
				// itself.
				long refTimecode = fragments.lastKey().longValue();
				if (lastStartTimecode >= 0 && lastStartTimecode < refTimecode)
					refTimecode = lastStartTimecode;

				SmoothStreamingFragment first = fragments.firstEntry().getValue();
				// The oldest fragment goes once it stopped a full window before the reference.
				// With the default 50000 ms window (500,000,000 units), a fragment stopping at
				// 100,000,000 is dropped when the reference reaches 600,000,000.
				if (refTimecode - first.getStopTimecode() < targetDuration)
					break;
				fragments.pollFirstEntry();
			}
		}
	}

	public void clear()
	{
		synchronized(lock)
		{
			fragments.clear();
		}
	}

	public int size()
	{
		synchronized(lock)
		{
			return fragments.size();
		}
	}

	public long getLastStartTimecode()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return -1;
			return fragments.lastKey().longValue();
		}
	}

	public long getDuration()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return 0;
			// The duration runs from the first start to the last stop, so gaps between fragments
			// count toward it.
			return fragments.lastEntry().getValue().getStopTimecode() - fragments.firstKey().longValue();
		}
	}

	// {first start, last stop, duration of the last minCount fragments}, null if there are none
	public long[] getStartStopTimecodes(int minCount)
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;

			long startTimecode = fragments.firstKey().longValue();
			long stopTimecode = fragments.lastEntry().getValue().getStopTimecode();
			long minStartTimecode = startTimecode;
			// skip passes over the oldest size-minCount keys. Five fragments with minCount 2 give
			// skip 3, so the fourth key is taken. A minCount at or above the size takes the first
			// key at once. A minCount of 0 never reaches the test, which also leaves the first
			// key.
			int skip = fragments.size() - minCount;
			for (Long key : fragments.keySet())
			{
				if (skip-- <= 0)
				{
					minStartTimecode = key.longValue();
					break;
				}
			}
			return new long[]{startTimecode, stopTimecode, stopTimecode - minStartTimecode};
		}
	}

	// {start, stop} of each fragment that starts in [startTimecode, stopTimecode), at least the last minCount when there are that many
	public List<long[]> getTimeInfo(long startTimecode, long stopTimecode, int minCount)
	{
		List<long[]> ret = new ArrayList<long[]>();
		synchronized(lock)
		{
			// Earlier fragments are collected in start order so the newest of them can top the
			// result up to minCount.
			List<SmoothStreamingFragment> before = new ArrayList<SmoothStreamingFragment>();
			for (SmoothStreamingFragment fragment : fragments.values())
			{
				long start = fragment.getStartTimecode();
				if (start >= stopTimecode)
					break;
				if (start >= startTimecode)
					ret.add(new long[]{start, fragment.getStopTimecode()});
				else
					before.add(fragment);
			}

			// Walking before from its newest end and inserting at index 0 keeps ascending order.
			// For example, minCount 3 with one fragment in range prepends the two fragments just
			// before it.
			int index = before.size()-1;
			while (ret.size() < minCount && index >= 0)
			{
				SmoothStreamingFragment fragment = before.get(index--);
				ret.add(0, new long[]{fragment.getStartTimecode(), fragment.getStopTimecode()});
			}
		}
		return ret;
	}

	public SmoothStreamingMediaInfoAudio getMediaInfoAudio()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;
			return fragments.lastEntry().getValue().getMediaInfoAudio();
		}
	}

	public SmoothStreamingMediaInfoVideo getMediaInfoVideo()
	{
		synchronized(lock)
		{
			if (fragments.isEmpty())
				return null;
			return fragments.lastEntry().getValue().getMediaInfoVideo();
		}
	}

	public RTPPacketFragmentList getFragmentBytes(long timecode, boolean ismSource)
	{
		// A zero tolerance means only an exact start timecode matches.
		return getFragmentBytes(timecode, ismSource, 0);
	}

	// the fragment that starts at timecode, or within toleranceMs of it; ismSource: the moof box alone (fragment info)
	public RTPPacketFragmentList getFragmentBytes(long timecode, boolean ismSource, int toleranceMs)
	{
		SmoothStreamingFragment fragment = null;
		synchronized(lock)
		{
			fragment = fragments.get(new Long(timecode));
			if (fragment == null && toleranceMs > 0)
			{
				// On a miss, the nearer of floor and ceiling wins, with floor taking a tie, if it
				// lies within tolerance; an absent side counts as Long.MAX_VALUE. Timecode
				// 1,000,000 with 1 ms tolerance (10000 units), floor 995,000 and ceiling 1,008,000
				// picks the floor (5000 against 8000).
				long tolerance = toleranceMs * 10000L;
				Map.Entry<Long, SmoothStreamingFragment> floor = fragments.floorEntry(new Long(timecode));
				Map.Entry<Long, SmoothStreamingFragment> ceiling = fragments.ceilingEntry(new Long(timecode));
				long floorDiff = floor == null ? Long.MAX_VALUE : timecode - floor.getKey().longValue();
				long ceilingDiff = ceiling == null ? Long.MAX_VALUE : ceiling.getKey().longValue() - timecode;
				if (floorDiff <= ceilingDiff && floorDiff <= tolerance)
					fragment = floor.getValue();
				else if (ceilingDiff <= tolerance)
					fragment = ceiling.getValue();
			}
		}

		if (fragment == null)
			return null;

		RTPPacketFragmentList fragmentList = fragment.getFragmentList();
		RTPPacketFragmentList ret = new RTPPacketFragmentList();
		if (ismSource)
		{
			List<RTPPacketFragment> parts = fragmentList.getFragments();
			// Only the first part is used, minus its last 8 bytes. If that part has 8 bytes or
			// fewer, the list stays empty but still carries start time and duration.
			if (parts.size() > 0 && parts.get(0).getLen() > 8)
			{
				RTPPacketFragment header = parts.get(0);
				ret.addPacketFragment(new RTPPacketFragment(header.getBuffer(), header.getOffset(), header.getLen()-8));
			}
		}
		else
			ret.addPacketFragments(fragmentList);

		ret.setStartTime(fragment.getStartTimecode());
		ret.setDuration(fragment.getDuration());
		return ret;
	}

	public void setSmoothBufferTargetDuration(int smoothBufferTargetDuration)
	{
		this.smoothBufferTargetDuration = smoothBufferTargetDuration;
	}

	public void setSmoothManifestTargetDuration(int smoothManifestTargetDuration)
	{
		this.smoothManifestTargetDuration = smoothManifestTargetDuration;
	}

	public void setSmoothBufferMinFragmentCount(int smoothBufferMinFragmentCount)
	{
		this.smoothBufferMinFragmentCount = smoothBufferMinFragmentCount;
	}

	public void setSmoothManifestMinFragmentCount(int smoothManifestMinFragmentCount)
	{
		this.smoothManifestMinFragmentCount = smoothManifestMinFragmentCount;
	}

	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
}
