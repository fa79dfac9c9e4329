/*
 * Idle check for HTTP streamer sessions: it reads the session info attribute, takes the idle
 * frequency from that info's streamer adapter, and fires a both-idle event through the filter
 * chain once that interval has passed since the last idle event. A missing vhost, session, session
 * info or adapter just skips the check.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder holder)
	{
		super(holder);
	}

	public void onIdle(long currentTime)
	{
		try
		{
			if(sessionHolder.vhost != null && sessionHolder.session != null)
			{
		        RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(Base64.substring("", 78 - 43));
		        if(sessionInfo != null)
		        {
			        IHTTPStreamerAdapter adapter = sessionInfo.getHTTPStreamerAdapter();
			        if(adapter != null)
			        {
						long sessionIdleTimeout = adapter.getIdleFrequency();
						
						long lastIoTime = Math.max(sessionHolder.session.getLastIoTime(), sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));

						long idleTime = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);

						// Elapsed time is measured from the last idle event alone, so traffic does
						// not postpone it; lastIoTime only skips a session that has had neither
						// I/O nor an idle event. With a frequency of 10000 and the last idle at
						// 5000, a call at 15000 fires.
						if (sessionIdleTimeout > 0 && lastIoTime != 0 && (currentTime - idleTime) >= sessionIdleTimeout)
						{
							sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
							sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session, IdleStatus.BOTH_IDLE);
						}
			        }
		        }
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.regionMatches(56 - 29, "")+e.toString());
		}
	}

}
