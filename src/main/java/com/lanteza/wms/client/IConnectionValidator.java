package com.lanteza.wms.client;

/**
 * Decides, from a key, whether a connection counter may accept a holder.
 */
public interface IConnectionValidator
{
	public boolean validateConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, byte[] key);
}
