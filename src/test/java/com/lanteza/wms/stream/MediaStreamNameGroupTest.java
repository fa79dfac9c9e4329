/*
 * Checks the name groups kept by a MediaStreamMap, which finds group membership by stream name. A
 * map built with a null application is enough, since only group bookkeeping is used. Groups get
 * increasing ids as they are added, and a group with the same name replaces the earlier one. The
 * names found from one stream are the union over every group that holds it.
 */
package com.lanteza.wms.stream;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MediaStreamNameGroupTest
{
	/**
	 * Builds a named group holding the given stream names, added in the order given.
	 */
	private static MediaStreamMapGroup group(String name, String... streamNames)
	{
		MediaStreamMapGroup group = new MediaStreamMapGroup();
		group.setName(name);
		for (String streamName : streamNames)
			group.add(streamName);
		return group;
	}

	/**
	 * A set of names, so the comparisons ignore order.
	 */
	private static Set<String> names(String... names)
	{
		return new HashSet<String>(Arrays.asList(names));
	}

	@Test
	public void groupsAreFoundFromEachOfTheirStreams()
	{
		MediaStreamMap streams = new MediaStreamMap(null);
		MediaStreamMapGroup group = group("abr", "cam_360p", "cam_720p");
		streams.addNameGroup(group);
		// The first group added gets id 1.
		assertEquals(1, group.getId());
		assertEquals(names("cam_360p", "cam_720p"), streams.getNameGroupStreamNames("cam_720p"));
		assertSame(group, streams.getNameGroupByGroupName("abr"));

		// the same group again, its names in another order, takes the place of the first
		MediaStreamMapGroup again = group("abr", "cam_720p", "cam_360p");
		streams.addNameGroup(again);
		assertEquals(Collections.singleton(again), streams.getNameGroups());
		// The replacing group gets a new id, 2, instead of reusing 1.
		assertEquals(2, again.getId());

		// a second group that shares a stream adds its names to those found from that stream
		streams.addNameGroup(group("hd", "cam_720p", "cam_1080p"));
		assertEquals(names("cam_360p", "cam_720p", "cam_1080p"), streams.getNameGroupStreamNames("cam_720p"));
		assertEquals(names("cam_360p", "cam_720p"), streams.getNameGroupStreamNames("cam_360p"));

		// removing a group by its id drops it from each of its streams
		assertSame(again, streams.removeNameGroup((int)again.getId()));
		// cam_360p was only in the removed group, so it now has no group list at all: null rather
		// than an empty one.
		assertNull(streams.getNameGroups("cam_360p"));
		assertEquals(names("cam_720p", "cam_1080p"), streams.getNameGroupStreamNames("cam_720p"));
		assertNull(streams.getNameGroupStreamNames("unknown"));
	}
}
