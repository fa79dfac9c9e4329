/*
 * Listener for a vhost item's creation, update and destruction.
 */
package com.lanteza.wms.vhost;

public interface IVHostItemNotify
{
	public void onVHostItemCreate(VHostItem vhostItem);
	public void onVHostItemUpdate(VHostItem vhostItem);
	public void onVHostItemDestroy(VHostItem vhostItem);
}
