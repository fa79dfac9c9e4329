/*
 * Follows the same one-shot grab and release protocol as ConnectionHolder, but holds no client or
 * type, and adds isValid to check for an active grant.
 */
package com.lanteza.wms.client;

/**
 * One licensed use (a transcoder, a DVR recorder, a stream configuration): a licence counter
 * grabs it once, as accepted or rejected, and releases it once.
 */
public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	public LicenseHolder()
	{
	}

	/**
	 * Marks this holder as counted.
	 * @param accepted true when the licence was granted
	 * @return false when it was already counted
	 */
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (this.grabbed)
			return false;
		this.grabbed = true;
		this.accepted = accepted;
		return true;
	}

	/**
	 * Releases this holder.
	 * @return {was counted, was granted}
	 */
	public synchronized boolean[] releaseConnection()
	{
		// The flags are returned before clearing, so a rejected holder releases as {true, false}.
		boolean[] ret = new boolean[]{this.grabbed, this.accepted};
		this.grabbed = false;
		this.accepted = false;
		return ret;
	}

	/**
	 * @return true while a granted licence is held
	 */
	public synchronized boolean isValid()
	{
		// A rejected grab leaves this false even while the holder stays counted.
		return this.grabbed && this.accepted;
	}
}
