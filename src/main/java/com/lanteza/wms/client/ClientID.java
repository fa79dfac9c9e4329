/*
 * Wraps a single int seeded by the constructor's firstID argument.
 */
package com.lanteza.wms.client;

/**
 * Client ids of a vhost in sequence, from a first id
 */
public class ClientID
{
	private int clientID = 0;

	public ClientID(int firstID)
	{
		this.clientID = firstID;
	}
}
