/*
 * Collects the fragments of one frame in arrival order along with a running byte total.
 * toByteArray joins them into one array; for example, fragments of 3 and 5 bytes give an 8-byte
 * array.
 */
package com.lanteza.wms.rtp.depacketizer;

import java.util.ArrayList;
import java.util.List;

public class RTPPacketFragmentList
{
	private List<RTPPacketFragment> fragments = new ArrayList<RTPPacketFragment>();
	/**
	 * Only addPacketFragment adds to this total, so fragments must go in that way and must not be
	 * resized afterwards, or toByteArray's array will not match them.
	 */
	private int size = 0;
	private long startTime = -1;
	private long duration = -1;

	public void addPacketFragment(RTPPacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public void addPacketFragments(List<RTPPacketFragment> fragments)
	{
		for(RTPPacketFragment fragment : fragments)
			addPacketFragment(fragment);
	}

	public void addPacketFragments(RTPPacketFragmentList fragmentList)
	{
		if (fragmentList != null)
			addPacketFragments(fragmentList.getFragmentsInternal());
	}

	public List<RTPPacketFragment> getFragments()
	{
		// Copies the list but not the fragments it holds.
		return new ArrayList<RTPPacketFragment>(fragments);
	}

	public List<RTPPacketFragment> getFragmentsInternal()
	{
		return fragments;
	}

	// total byte count of all fragments
	public int size()
	{
		return size;
	}

	public byte[] toByteArray()
	{
		byte[] bytes = new byte[size];
		int pos = 0;
		for(RTPPacketFragment fragment : fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), bytes, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return bytes;
	}

	public void setStartTime(long startTime)
	{
		this.startTime = startTime;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
}
