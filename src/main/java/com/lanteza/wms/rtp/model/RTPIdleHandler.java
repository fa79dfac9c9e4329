/*
 * Rate-limits the idle work of one RTP session. On each tick, the session stream's idle step runs
 * only once idleFrequency has passed since the last run, and the first tick always runs.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

// idle tick of an RTP session that has no RTSP connection of its own (a stream pushed to an RTP destination)
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;
	private long lastIdleTime = -1;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void onIdle(long currentTime)
	{
		try
		{
			int idleFrequency = rtpSession.getIdleFrequency();
			if (idleFrequency < 0)
			{
				IVHost vhost = rtpSession.getVHost();
				idleFrequency = vhost == null ? 0 : vhost.getRTPIdleFrequency();
			}
			if (lastIdleTime != -1 && (currentTime - lastIdleTime) < idleFrequency)
				return;
			lastIdleTime = currentTime;

			RTPStream rtpStream = rtpSession.getRTSPStream();
			if (rtpStream != null)
				rtpStream.idle(null, null);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPIdleHandler.class).error("RTPIdleHandler.onIdle: " + e.toString());
		}
	}
}
