/*
 * Both callbacks receive the same message object, so a listener can pair each start with its stop.
 */
package com.lanteza.wms.server;

/**
 * Told when a response starts and stops being written to the socket.
 */
public interface IResponseListener
{
	public void onResponseWriteStart(RtmpResponseMessage msg);

	public void onResponseWriteStop(RtmpResponseMessage msg);
}
