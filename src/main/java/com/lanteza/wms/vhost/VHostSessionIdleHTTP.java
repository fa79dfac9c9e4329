/*
 * Idle check for plain HTTP sessions: each onIdle call compares the time since the later of the
 * last I/O and the last idle event against the virtual host's keep-alive timeout. When that
 * timeout is reached, it raises the session's idle count and fires a both-idle event down the MINA
 * filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTP(VHostSessionHolder holder)
	{
		super(holder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			long sessionIdleTimeout = sessionHolder.vhost.getKeepAliveTimeout();

			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			if (sessionIdleTimeout > 0 && lastIoTime != 0 && (currentTime - lastIoTime) >= sessionIdleTimeout)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(FileChunk.regionMatches(-2 - 3, "")+e.toString());
		}
	}

}
