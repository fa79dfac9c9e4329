/*
 * Callback a client registers with the idle workers; receives a current time.
 */
package com.lanteza.wms.util;

public interface IIdleNotify
{
	public void onIdle(long currentTime);
}
