/*
 * grabConnection and releaseConnection form a one-shot pair under the holder's lock: a second grab
 * fails until a release resets both flags.
 */
package com.lanteza.wms.client;

/**
 * One connection (RTMP client, RTP session, HTTP streaming session) as a connection counter
 * sees it: its type (index of the per-type counters) and whether it was counted as accepted.
 */
public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return this.client;
	}

	public int getConnectionType()
	{
		return this.connectionType;
	}

	public void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}

	/**
	 * Marks this connection as counted.
	 * @param accepted true when the connection was accepted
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
	 * Releases this connection.
	 * @return {was counted, was accepted}
	 */
	public synchronized boolean[] releaseConnection()
	{
		// The old flags are returned before they are cleared, so the caller knows what was
		// counted: an accepted connection gives {true, true}, and a second release gives {false,
		// false}.
		boolean[] ret = new boolean[]{this.grabbed, this.accepted};
		this.grabbed = false;
		this.accepted = false;
		return ret;
	}
}
