package com.lanteza.wms.client;

import java.util.Date;

/**
 * Listener told of a connection counter's accept, reject and disconnect events, each with the
 * holder, a Date and a long stamp; a reject also carries an int reason.
 */
public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, Date time, long stamp);
	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder connectionHolder, int reason, Date time, long stamp);
	public void onDisconnect(ConnectionCounter counter, ConnectionHolder connectionHolder, boolean wasAccepted, Date time, long stamp);
}
