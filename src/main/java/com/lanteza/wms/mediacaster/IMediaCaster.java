/*
 * Declares what a media caster offers to the rest of the server: the MINA IoSessions it runs over,
 * its IMediaStream, the application instance and vhost it belongs to, and the definition and
 * stream item it was set up from. It also declares values for stream timeouts, connect attempts
 * and reconnect waits. Players register and unregister against it, sessions are reported as opened
 * and closed, and shutdown ends it. The interface holds no state of its own; implementations keep
 * all of these values.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IMediaCaster
{
	public void resetStreamTimeout();

	public String getSessionListDebug();

	public boolean isCurrentSession(IoSession sess);

	public IoSession getLastSession();

	public void addSession(IoSession session);

	public void removeSession(IoSession session);

	/**
	 * Receives the stream item, definition, application instance, id and stream extension that the
	 * matching getters return.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt);

	public IVHost getVHost();

	public String getMediaCasterId();

	public void setMediaCasterId(String mediaCasterId);

	public IMediaStream getStream();

	public void setStream(IMediaStream stream);

	public IApplicationInstance getAppInstance();

	public void setAppInstance(IApplicationInstance appInstance);

	public MediaCasterItem getMediaCasterDef();

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef);

	public int getIdleTimeout();

	public MediaCasterStreamItem getMediaCasterStreamItem();

	public void forceReset();

	public boolean doWatchdog();

	public WMSProperties getProperties();

	public String getStreamExt();

	public void setStreamExt(String streamExt);

	public int getStreamTimeout();

	public void setStreamTimeout(int streamTimeout);

	public long getStreamMissingTime();

	public void setStreamMissingTime(long streamMissingTime);

	public long getStreamLastSeq();

	public void setStreamLastSeq(long streamLastSeq);

	public int getStreamTimeoutReason();

	public void setStreamTimeoutReason(int streamTimeoutReason);

	public long getStreamTimeoutLastTime();

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime);

	public long getStreamTimeoutLastReset();

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset);

	public boolean isSession();

	public boolean isStream();

	public long getConnectLastAttempt();

	public void setConnectLastAttempt(long connectLastAttempt);

	public long getConnectLastSuccess();

	public void setConnectLastSuccess(long connectLastSuccess);

	public long getConnectLastForceReset();

	public void setConnectLastForceReset(long connectLastForceReset);

	public boolean isStreamIsRunning();

	public void setStreamIsRunning(boolean streamIsRunning);

	/**
	 * Returned as a plain Object, for callers to synchronize on around the running flag.
	 */
	public Object getStreamIsRunningLock();

	public int getReconnectWaitTime();

	public void setReconnectWaitTime(int reconnectWaitTime);

	public int getMediaCasterType();

	public void setMediaCasterType(int mediaCasterType);

	public void registerPlayer(IMediaStreamPlay player);

	public void unregisterPlayer(IMediaStreamPlay player);

	public void sessionOpened(IoSession session);

	public void sessionClosed(IoSession session);

	public void resetStreamTimecodes();

	public void shutdown(boolean cascade);
}
