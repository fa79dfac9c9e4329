/*
 * Plain holder of fast-play parameters. Multiplier, direction and fps can only be set at
 * construction, while the start timecode and its offset have setters, so those two can be changed
 * on an instance that already exists.
 */
package com.lanteza.wms.stream;

/**
 * Settings of fast play (trick play) of a file: the speed multiplier, the direction (1 forward,
 * -1 backward), the rate of the key frames sent, and the timecode that play starts from.
 * A client sets them before it plays, seeks or unpauses; the stream hands them to its reader.
 */
public class FastPlaySettings
{
	private double multiplier = 1.0;
	private int direction = 1;
	private double fps = 10.0;
	private long startTC = 0;
	private long startTCOffset = 0;

	/**
	 * Gives multiplier 1.0, forward direction, 10 fps, and both timecodes 0.
	 */
	public FastPlaySettings()
	{
	}

	public FastPlaySettings(double multiplier, int direction, double fps)
	{
		this.multiplier = multiplier;
		// Direction is forced to a sign, so -3 becomes -1 and both 0 and 5 become 1. Multiplier
		// and fps are stored unchecked, and zero or negative values are kept as given.
		this.direction = direction < 0 ? -1 : 1;
		this.fps = fps;
	}

	public double getMultiplier()
	{
		return multiplier;
	}

	public int getDirection()
	{
		return direction;
	}

	public double getFps()
	{
		return fps;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public void setStartTC(long startTC)
	{
		this.startTC = startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public void setStartTCOffset(long startTCOffset)
	{
		this.startTCOffset = startTCOffset;
	}
}
