/*
 * A counter of net connection ids: each call returns the current value and then adds one, so
 * firstID 1 yields 1, 2, 3.
 */
package com.lanteza.wms.netconnection;

/**
 * Hands out the net connection ids of a vhost in sequence; the caller holds the lock.
 */
public class NetConnectionID
{
	private int netConnectionID = 0;

	public NetConnectionID(int firstID)
	{
		this.netConnectionID = firstID;
	}

	public int incNetConnectionID()
	{
		return netConnectionID++;
	}
}
