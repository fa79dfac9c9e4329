/*
 * Records one requested switch between live streams and the progress of the search for its switch
 * point.
 */
package com.lanteza.wms.stream.live;

/**
 * A pending switch of a {@link LivePlayer} to another live stream: the name to switch to and the
 * state the player keeps while it looks for the switch point (a key frame of the new stream at a
 * timecode that lines up with the current one).
 */
public class LivePlayerSwitch
{
	/**
	 * The names and transition are fixed at construction; the search fields below are public so
	 * the player updates them in place.
	 */
	private String name = null;
	private String oldName = null;
	private int playerTransition = 0;

	// -1 until decided; 0: the two streams' timecodes line up, 1: they are shifted by switchTimecodeOffset
	public int switchMode = -1;
	public long switchTimecodeOffset = 0;
	// sequence number of the last packet of the new stream looked at
	public long lastSeq = -1;
	// sequence number just before the key frame of the new stream to switch at
	public long switchVideoKeyFrameSeq = -1;
	/**
	 * The timecode target starts at -1 and the found flag at false until the search sets them.
	 */
	public long switchTimecodeTarget = -1;
	public boolean switchTimecodeFound = false;

	public LivePlayerSwitch(String name, String oldName, int playerTransition)
	{
		this.name = name;
		this.oldName = oldName;
		this.playerTransition = playerTransition;
	}

	public String getName()
	{
		return name;
	}

	public int getPlayerTransition()
	{
		return playerTransition;
	}
}
