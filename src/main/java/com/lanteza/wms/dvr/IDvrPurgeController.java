package com.lanteza.wms.dvr;

/**
 * Follows the current DVR time of a store and purges what falls out of its window.
 */
public interface IDvrPurgeController
{
	/**
	 * Tracks a DVR time set from outside and reports when the last purge happened.
	 */
	public long getCurrentTime();

	public void setCurrentDvrTime(long dvrTime);

	public long getLastPurgeTime();
}
