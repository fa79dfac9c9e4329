/*
 * Callback for the outcome of one ping: its id, the time it was received and whether it counts as
 * valid.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection netConnection, long timeReceived, int pingId, boolean isValid);
}
