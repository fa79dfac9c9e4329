/*
 * Callbacks fired when a slot is set or deleted, each given both the shared object and the slot.
 */
package com.lanteza.wms.sharedobject;

public interface ISharedObjectSlotNotify
{
	public void onSlotSetValue(ISharedObject so, ISharedObjectSlot slot);
	public void onSlotDelete(ISharedObject so, ISharedObjectSlot slot);
}
