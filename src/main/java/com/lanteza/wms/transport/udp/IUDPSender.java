/*
 * A single callback that sends length bytes of data, starting at offset.
 */
package com.lanteza.wms.transport.udp;

public interface IUDPSender
{
	public void handleSendMessage(byte[] data, int offset, int length);
}
