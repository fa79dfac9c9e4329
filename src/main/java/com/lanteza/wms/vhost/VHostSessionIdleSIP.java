/*
 * Idle check for SIP sessions, following the same steps as the RTSP check. The RTP session found
 * through the session info's RTSP session id supplies an idle frequency, which is cached once
 * found. The virtual host's RTP idle frequency is used when no positive value is cached, and a
 * both-idle filter-chain event fires once the timeout has passed.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleSIP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * Starts at -1 so the RTP lookup repeats on each call until an RTP session reports a frequency
	 * of 0 or more.
	 */
	public long sessionIdleTimeout = -1;

	public VHostSessionIdleSIP(VHostSessionHolder holder)
	{
		super(holder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			if(sessionHolder.vhost != null)
			{
				if(sessionIdleTimeout < 0)
				{
			        RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(Base64.substring("", 49 * 41));
			        if(sessionInfo != null)
			        {
						String rtspSessionId = sessionInfo.getRTSPSessionId();
						if(rtspSessionId != null)
						{
							RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(rtspSessionId);
							if(rtpSession != null)
							{
								int rtpSessionIdleFrequency = rtpSession.getIdleFrequency();
								if(rtpSessionIdleFrequency >= 0)
									sessionIdleTimeout = rtpSessionIdleFrequency;
							}
						}			        	
			        }
				}
				
				long sessionIdleTimeout = sessionHolder.vhost.getRTPIdleFrequency();
				
				if(this.sessionIdleTimeout > 0)
					sessionIdleTimeout = this.sessionIdleTimeout;
								
				long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
	
				// A session with no I/O and no idle event yet (lastIoTime 0) is skipped; with a
				// timeout of 15000 and the last activity at 100000, the event fires at 115000 or
				// later.
				if (sessionIdleTimeout > 0 && lastIoTime != 0 && (currentTime - lastIoTime) >= sessionIdleTimeout)
				{
					sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
					sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.regionMatches(27 * 47, "")+e.toString());
		}
	}
	
}
