/*
 * Listener for a vhost's lifetime: creation, initialisation, the start and end of shutdown, and
 * each client connect, with the connect request's function and AMF parameters.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public interface IVHostNotify
{
	public void onVHostCreate(IVHost vhost);
	public void onVHostInit(IVHost vhost);
	public void onVHostShutdownStart(IVHost vhost);
	public void onVHostShutdownComplete(IVHost vhost);
	public void onVHostClientConnect(IVHost vhost, IClient inClient, RequestFunction function, AMFDataList params);
}
