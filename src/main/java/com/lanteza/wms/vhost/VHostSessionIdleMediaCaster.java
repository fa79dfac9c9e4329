/*
 * Idle check for media caster sessions: the caster stored as a session attribute supplies the idle
 * timeout. Once that long has passed since the later of the last I/O and the last idle event, the
 * session's idle count is raised and a both-idle event goes down the filter chain.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleMediaCaster(VHostSessionHolder holder)
	{
		super(holder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			IMediaCaster mediacaster = (IMediaCaster) sessionHolder.session.getAttribute(Base64.substring("", -55 - 45));

			long sessionIdleTimeout = 0;

			// If the attribute is absent, this call throws, the catch below logs it and no event
			// fires.
			sessionIdleTimeout = mediacaster.getIdleTimeout();

			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			if (sessionIdleTimeout > 0 && lastIoTime != 0 && (currentTime - lastIoTime) >= sessionIdleTimeout)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(FileChunk.regionMatches(311 / 69, "")+e.toString());
		}
	}

}
