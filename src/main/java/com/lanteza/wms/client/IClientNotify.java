/*
 * Listener for a client's lifecycle: connect, accept, reject and disconnect.
 */
package com.lanteza.wms.client;

public interface IClientNotify
{
	public void onClientConnect(IClient client);
	public void onClientAccept(IClient client);
	public void onClientReject(IClient client);
	public void onClientDisconnect(IClient client);
}
