/*
 * Every method synchronizes on the mapper, so the lazy binding in getDvrTime cannot interleave
 * with a reset or setMapping from another thread.
 */
package com.lanteza.wms.dvr;

/**
 * Maps the timecodes of incoming packets onto a store's DVR time line. A mapping ties one packet time to
 * one DVR time; later packet times keep their distance to it. After a reset only the next DVR time is
 * known, and the first packet time asked for is tied to it.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	/**
	 * -1 marks that no packet time is bound yet. getPacketTime() reports it until the first
	 * getDvrTime call after a reset.
	 */
	private long packetTime = -1;
	private boolean mapped = false;

	public DvrTimeMapper(long nextDvrTime)
	{
		resetNextDvrTime(nextDvrTime);
	}

	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
		this.mapped = true;
	}

	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
		this.mapped = false;
	}

	/**
	 * @return the DVR time of the given packet time, negative when it lies before the DVR time line starts
	 */
	public synchronized long getDvrTime(long packetTime)
	{
		if (!mapped)
			setMapping(this.dvrTime, packetTime);
		// For example, with 10000 mapped to packet 5000, packet 5400 gives 10400 and packet 4000
		// gives 9000. With DVR time 500, a packet 1000 earlier gives -500.
		return this.dvrTime + (packetTime - this.packetTime);
	}

	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	@Override
	public String toString()
	{
		return "DvrTimeMapper[dvrTime:" + dvrTime + " packetTime:" + packetTime + " mapped:" + mapped + "]";
	}
}
