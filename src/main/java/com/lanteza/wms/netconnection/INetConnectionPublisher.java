/*
 * Handler that NetConnection exposes through getPublishHandler; play gets the connection, an
 * output stream and a long array.
 */
package com.lanteza.wms.netconnection;

import java.io.OutputStream;

public interface INetConnectionPublisher
{
	public void play(INetConnection netConnection, OutputStream out, long[] bufferSpace);
}
