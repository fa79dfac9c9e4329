package com.lanteza.wms.client;

/**
 * Client id sequence of a vhost, counting up from a first value
 */
public class ClientID
{
	private int clientId = 0;

	public ClientID(int firstId)
	{
		this.clientId = firstId;
	}
}
