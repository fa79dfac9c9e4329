/*
 * Idle hook for NetConnection sessions: on each call it may run the connection's idle handler, and
 * then it asks the connection to check its ping timeout and its last idle ping.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleNetConnection(VHostSessionHolder holder)
	{
		super(holder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			INetConnection netConnection = (INetConnection) sessionHolder.session.getAttribute(Base64.substring("", 83 - 48));

			// doIdle runs only when an idle handler is set, and its interval is measured from the
			// session's last both-idle time, not from its last I/O.
			if (netConnection.getIdleHandler() != null)
			{
				long idleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);

				// wait at least the idleFrequency before calling the idle method again
				if ((currentTime - idleTime) >= netConnection.getIdleFrequency())
					netConnection.doIdle();
			}

			// These checks run on every call, whether or not doIdle ran; an absent attribute
			// throws before them, and the exception is only logged.
			netConnection.checkPingTimeout();

			netConnection.checkLastIdlePing();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(FileChunk.regionMatches(115 / 31, "")+e.toString());
		}
	}
	
}
