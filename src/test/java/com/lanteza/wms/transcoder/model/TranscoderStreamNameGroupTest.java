/*
 * Checks that a transcoder stream name group keeps a media list whose first segment holds its
 * members' renditions, in the order they joined. Adding a member gives it the group's lock, and
 * removing a member drops its rendition from the list. A group collection that the transcoder has
 * not started reports nothing to send.
 */
package com.lanteza.wms.transcoder.model;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.lanteza.wms.medialist.MediaListRendition;

/**
 * Behind the licence check: a stream name group joins, under its one name, the renditions of
 * the template destinations that are its members, in the media list it publishes.
 */
public class TranscoderStreamNameGroupTest
{
	/**
	 * A member with a name and a total bitrate on its rendition, so the two renditions differ.
	 */
	private static TranscoderStreamNameGroupMember member(String name, int bitrate)
	{
		TranscoderStreamNameGroupMember member = new TranscoderStreamNameGroupMember();
		member.setName(name);
		member.getMediaListRendition().setBitrateTotal(bitrate);
		return member;
	}

	@Test
	public void groupJoinsItsMembersRenditions()
	{
		TranscoderStreamNameGroup group = new TranscoderStreamNameGroup();
		group.setName("all");
		TranscoderStreamNameGroupMember high = member("high", 1500000);
		TranscoderStreamNameGroupMember low = member("low", 400000);
		group.addMember(high);
		group.addMember(low);

		List<MediaListRendition> renditions = group.mediaList.getFirstSegment().getRenditions();
		// The same rendition objects, in the order they were added: high, then low.
		assertEquals(Arrays.asList(high.getMediaListRendition(), low.getMediaListRendition()), renditions);
		// A member shares the group's lock object once it joins.
		assertSame(group.getLock(), high.lock);
		assertEquals(2, group.getMemberCount());

		// a member that leaves the group leaves its media list too
		group.removeMember(high);
		assertEquals(Arrays.asList(low.getMediaListRendition()), group.mediaList.getFirstSegment().getRenditions());

		// until the transcoder starts them, the groups are not sent
		TranscoderStreamNameGroups groups = new TranscoderStreamNameGroups();
		groups.addNameGroup(group);
		// Called with the current time, checkNameGroups returns false here.
		assertFalse(groups.checkNameGroups(System.currentTimeMillis()));
	}
}
