/*
 * Gathers the names of members that failed their readiness check. The group is ready only when
 * none were added. A name added twice simply appears twice.
 */
package com.lanteza.wms.transcoder.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects, over the members of a stream name group, which are not ready yet.
 */
public class TranscoderStreamNameGroupRediness
{
	private List<String> notReadyMembers = new ArrayList<String>();

	public void setNotReady(String memberName)
	{
		notReadyMembers.add(memberName);
	}

	public boolean isReady()
	{
		return notReadyMembers.size() == 0;
	}
}
