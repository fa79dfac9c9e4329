/*
 * Holds a last-in first-out stack of int start locations; each pushStartLoc should be matched by a
 * popStartLoc, and popping an empty stack returns 0.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.List;

public class SmoothStreamingFragmentWriterContext
{
	private List<Integer> startLocs = new ArrayList<Integer>();

	public SmoothStreamingFragmentWriterContext()
	{
	}

	public void pushStartLoc(int startLoc)
	{
		startLocs.add(new Integer(startLoc));
	}

	public int popStartLoc()
	{
		if (startLocs.size() <= 0)
			return 0;
		return startLocs.remove(startLocs.size()-1).intValue();
	}
}
