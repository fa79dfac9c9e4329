/*
 * Lifecycle callbacks. Server calls create just after loading its config, init once the vhosts
 * have started, and shutdown start before anything stops.
 */
package com.lanteza.wms.server;

public interface IServerNotify
{
	public void onServerCreate(IServer server);
	public void onServerInit(IServer server);
	public void onServerShutdownStart(IServer server);
	public void onServerShutdownComplete(IServer server);
}
