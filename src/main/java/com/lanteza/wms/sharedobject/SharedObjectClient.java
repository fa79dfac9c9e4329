/*
 * Mutable pairing of a client with an int version: the client is fixed at construction, and only
 * the version changes, through setVersion.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

/**
 * A client connected to a shared object, and the shared object version it was last sent
 * (-1 until it gets its first, full update).
 */
public class SharedObjectClient
{
	private IClient client = null;
	/**
	 * Nothing here checks that later values passed to setVersion go up.
	 */
	private int version = -1;

	public SharedObjectClient(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return this.client;
	}

	public int getVersion()
	{
		return this.version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}
