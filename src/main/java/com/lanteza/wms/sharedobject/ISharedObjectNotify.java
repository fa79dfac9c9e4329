/*
 * Callbacks for a shared object's lifecycle: the object being created and destroyed, and each
 * client connecting to it and disconnecting from it.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjectNotify
{
	public void onSharedObjectCreate(ISharedObject so);
	public void onSharedObjectDestroy(ISharedObject so);
	public void onSharedObjectConnect(ISharedObject so, IClient client);
	public void onSharedObjectDisconnect(ISharedObject so, IClient client);
}
