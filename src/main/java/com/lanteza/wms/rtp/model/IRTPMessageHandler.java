/*
 * Handles one message given as a buffer range together with its socket address.
 */
package com.lanteza.wms.rtp.model;

import java.net.SocketAddress;

public interface IRTPMessageHandler
{
	public void handleMessage(SocketAddress socketAddress, byte[] buffer, int offset, int length);
}
