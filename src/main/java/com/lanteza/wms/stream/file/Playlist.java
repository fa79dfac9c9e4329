/*
 * Holds a play list of nodes in insertion order behind one lock.
 */
package com.lanteza.wms.stream.file;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a server-side playlist that a {@link PlaylistPlayer} plays in order. Items are added
 * by the stream's control thread while the player reads them, so every access is synchronized.
 */
public class Playlist
{
	private List<PlaylistNode> nodes = new ArrayList<PlaylistNode>();

	public Playlist()
	{
	}

	public synchronized void add(PlaylistNode node)
	{
		nodes.add(node);
	}

	/**
	 * Returns the item at the index, or null when the index is out of range.
	 */
	public synchronized PlaylistNode get(int index)
	{
		// An out-of-range index yields null rather than an exception; another thread may clear the
		// list between size and get, so callers must expect null even for an index checked against
		// size.
		if (index < 0 || index >= nodes.size())
			return null;
		return nodes.get(index);
	}

	public synchronized int size()
	{
		return nodes.size();
	}

	public synchronized void clear()
	{
		nodes.clear();
	}
}
