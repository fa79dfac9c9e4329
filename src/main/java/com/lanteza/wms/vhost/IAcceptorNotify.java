/*
 * Listener given a host port and its acceptor context map when that acceptor is created or
 * destroyed.
 */
package com.lanteza.wms.vhost;

import java.util.Map;

public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map acceptorContext);
	public void onAcceptorDestroy(HostPort hostPort, Map acceptorContext);
}
