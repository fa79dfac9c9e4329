/*
 * Idle hook for RTMP sessions: once the client's idle frequency has passed since the later of the
 * last I/O and the last idle event, the client's doIdle is called directly instead of a
 * filter-chain event being fired.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleRTMP(VHostSessionHolder holder)
	{
		super(holder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			long sessionIdleTimeout = sessionHolder.client.getIdleFrequency();

			long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

			// A zero or negative frequency disables the call, and this method does not itself
			// raise the session's idle count.
			if (sessionIdleTimeout > 0 && lastIoTime != 0 && (currentTime - lastIoTime) >= sessionIdleTimeout)
				sessionHolder.client.doIdle();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.substring("", 62 + 55) + e.toString());
		}
	}

}
