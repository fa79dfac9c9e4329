/*
 * Server calls this just after onServerCreate, once Server.xml and the GUIDs are loaded.
 */
package com.lanteza.wms.server;

public interface IServerNotify2 extends IServerNotify
{
	public void onServerConfigLoaded(IServer server);
}
