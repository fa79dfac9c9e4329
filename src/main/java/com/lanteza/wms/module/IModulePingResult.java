/*
 * Ping callback taking the client, the start time, a duration and whether the ping succeeded.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

public interface IModulePingResult
{
	public void onResult(IClient client, long startTime, int duration, boolean isOK);
}
