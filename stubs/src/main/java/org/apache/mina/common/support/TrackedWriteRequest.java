package org.apache.mina.common.support;

import org.apache.mina.common.IoFilter;

/**
 * Stand-in for the write request fields that the project's patched MINA build added (own code): a write
 * request as WriteListenerFilter hands it to the session's IWriteListeners, with the id the filter gave it
 * and the id of the client it was written for (-1 while unknown).
 */
public class TrackedWriteRequest extends IoFilter.WriteRequest
{
	private final long writeId;
	private volatile int clientId = -1;

	public TrackedWriteRequest(IoFilter.WriteRequest req, long writeId)
	{
		super(req.getMessage(), req.getFuture(), req.getDestination());
		this.writeId = writeId;
	}

	public long getWriteId()
	{
		return writeId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}
}
