/*
 * Callbacks that follow a net connection's MINA session: when it opens, when it closes and when it
 * goes idle.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle
{
	public void onIdle(INetConnection netConnection, IoSession ioSession);
	public void onSessionOpened(INetConnection netConnection, IoSession ioSession);
	public void onSessionClosed(INetConnection netConnection, IoSession ioSession);
}
