/*
 * Keeps a duplicate-free list of names in insertion order behind the group's lock, together with
 * an id, a name and a media list.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A named group of stream names (the renditions of one media list, for example) that a
 * {@link MediaStreamMap} keeps, so that the group can be found from any of its streams.
 */
public class MediaStreamMapGroup
{
	/**
	 * Stays -1 until setId is called.
	 */
	private long id = -1;
	private String name = null;
	private MediaList mediaList = null;
	private List<String> names = new ArrayList<String>();

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	public synchronized void add(String streamName)
	{
		// Drops null names and repeats; contains is a linear scan over the list.
		if (streamName != null && !names.contains(streamName))
			names.add(streamName);
	}

	public synchronized List<String> getNames()
	{
		// Returns a copy, so callers can iterate it while other threads add names.
		return new ArrayList<String>(names);
	}

	public synchronized void addNamesToSet(Set<String> nameSet)
	{
		// Names are added while holding the group's lock; the target set itself is not locked.
		nameSet.addAll(names);
	}

	/**
	 * The group's name and its stream names in sorted order: two groups with the same string hold
	 * the same streams.
	 */
	public synchronized String toHashString()
	{
		// For example, name "g" with names b and a gives "g|a,b", and a null name gives "|a,b".
		List<String> sorted = new ArrayList<String>(names);
		Collections.sort(sorted);
		StringBuffer ret = new StringBuffer();
		ret.append(name == null ? "" : name);
		ret.append("|");
		for(int i=0;i<sorted.size();i++)
		{
			if (i > 0)
				ret.append(",");
			ret.append(sorted.get(i));
		}
		return ret.toString();
	}
}
