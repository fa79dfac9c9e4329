/*
 * Callback through which a session description provider reports a disconnect.
 */
package com.lanteza.wms.mediacaster.rtp;

public interface IRTPSessionDescriptionSessionHandler
{
	public void onDisconnect();
}
