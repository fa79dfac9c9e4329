/*
 * Abstract base for media casters. It keeps the configuration set in init, the network sessions,
 * the stream-running state and the connect and timeout timestamps that subclasses and their
 * callers use. Sessions are kept in order under one lock, and the most recently added session
 * counts as the current one. The running flag has its own lock, and the application instance is
 * told about each start or stop transition. Reconnect pacing and the validator hooks read
 * connectLastAttempt, reconnectWaitTime and the application instance's validator.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamReceiver;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public abstract class MediaCaster implements IMediaCaster
{
	/**
	 * Static, so turning it on enables the session-list info logging for every caster at once.
	 */
	public static boolean debugLog = false;

	protected IApplicationInstance appInstance = null;
	protected String mediaCasterId = Base64.substring("", 359 / 65);
	protected IMediaStream stream = null;
	protected String streamExt = Base64.substring("", 43 * 51);
	protected MediaCasterItem mediaCasterDef = null;
	protected MediaCasterStreamItem mediaCasterStreamItem = null;
	/**
	 * Filled in init from the caster definition's properties and then from the application
	 * instance's properties, in that order.
	 */
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * A value of -1 in these timestamps means the event has not happened yet.
	 */
	protected long connectLastAttempt = -1;
	protected long connectLastSuccess = -1;
	protected long connectLastForceReset = -1;

	protected int streamTimeout = 0;
	protected long streamMissingTime = -1;
	protected long streamLastSeq = -1;
	protected int streamTimeoutReason = 0;
	protected long streamTimeoutLastTime = -1;
	protected long streamTimeoutLastReset = -1;

	protected boolean streamIsRunning = false;
	/**
	 * Guards streamIsRunning inside setStreamRunning; the getter exposes it so outside code can
	 * lock on the same object.
	 */
	protected Object streamIsRunningLock = new Object();
	
	/**
	 * Kept in insertion order; the last element is the current session. Duplicates are allowed,
	 * and remove drops only the first matching element.
	 */
	protected List<IoSession> sessions = new ArrayList<IoSession>();
	protected Object lock = new Object(); 
	
	/**
	 * Minimum gap between connect attempts, in the same units as the curTime passed to
	 * getReconnectDelay; init may replace the default of 3000 from properties.
	 */
	protected int reconnectWaitTime = 3000;
	protected int mediaCasterType = 0;
	
	public MediaCaster()
	{
	}
	
	/**
	 * Clears both values back to -1 under the session lock.
	 */
	public void resetStreamTimeout()
	{
		synchronized(lock)
		{
			streamMissingTime = -1;
			streamLastSeq = -1;
		}
	}

	/**
	 * Lists each session as its index, a separator and its hashCode. add and remove call it while
	 * already holding lock, which works because Java monitors are reentrant.
	 */
	public String getSessionListDebug()
	{
		String out = "";
		synchronized(lock)
		{
			int i = 0;
			for(IoSession session : sessions)
			{
				out += ""+i+Base64.substring("", 15 * 29)+session.hashCode()+" ";
				i++;
			}
		}
		return out+"";
	}
	
	/**
	 * Compares by identity with the newest session; always false when the list is empty.
	 */
	public boolean isCurrentSession(IoSession sess)
	{
		boolean rval = false;
		synchronized(lock)
		{
			if (sessions.size() > 0)
			{
				rval = sessions.get(sessions.size()-1) == sess;
				if (debugLog)
					WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(Base64.substring("", 816 / 246)+sess.hashCode()+""+getSessionListDebug());
			}
		}
		return rval;
	}

	public IoSession getLastSession()
	{
		IoSession rval = null;
		synchronized(lock)
		{
			if (sessions.size()>0)
				rval = sessions.get(sessions.size()-1);
		}
		return rval;
	}
	
	public void addSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.add(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.regionMatches(-7 - -42, "")+session.hashCode()+""+getSessionListDebug());
		}
	}
	
	public void removeSession(IoSession session)
	{
		synchronized(lock)
		{
			sessions.remove(session);
			if (debugLog)
				WMSLoggerFactory.getLogger(LiveMediaStreamReceiver.class).info(FileChunk.regionMatches(111 / 33, "")+session.hashCode()+""+getSessionListDebug());
		}
	}

	/**
	 * mediaCasterDef and appInstance must not be null, since both are read here. reconnectWaitTime
	 * is read only after both property sets are merged, so a configured value replaces the
	 * default.
	 */
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		this.mediaCasterStreamItem = mediaCasterStreamItem;
		this.mediaCasterDef = mediaCasterDef;
		this.mediaCasterId = mediaCasterId;
		this.appInstance = appInstance;
		this.streamExt = streamExt;
		
		WMSProperties.cloneProperties(mediaCasterDef.getProperties(), properties);
		WMSProperties.cloneProperties(appInstance.getMediaCasterProperties(), properties);

		reconnectWaitTime = properties.getPropertyInt(Base64.substring("", 514 / 129), reconnectWaitTime);
	}

	/**
	 * The change is detected under streamIsRunningLock, but listeners are called after the lock is
	 * released. Setting the same value again sends no notification. A non-null appInstance must be
	 * an ApplicationInstance, or the cast fails.
	 */
	protected void setStreamRunning(boolean newStreamRunning)
	{
	    boolean streamRunningChanged = false; 
	        
		synchronized(this.streamIsRunningLock)
		{
			if (streamIsRunning != newStreamRunning)
			{
				streamIsRunning = newStreamRunning;
				streamRunningChanged = true;
			}
		}
		
		if (streamRunningChanged && appInstance != null)
		{
			if (newStreamRunning)
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStart(this);
			else
				((ApplicationInstance)appInstance).notifyMediaCasterStreamStop(this);
		}
	}

	public IVHost getVHost()
	{
		return appInstance != null?appInstance.getVHost():null;
	}

	public String getMediaCasterId()
	{
		return mediaCasterId;
	}

	public void setMediaCasterId(String mediaCasterId)
	{
		this.mediaCasterId = mediaCasterId;
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	/**
	 * Notifies the application instance every time, including when stream is null; appInstance
	 * must be a non-null ApplicationInstance.
	 */
	public void setStream(IMediaStream stream)
	{
		this.stream = stream;
		((ApplicationInstance)appInstance).notifyMediaCasterSetSourceStream(this, stream);
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public MediaCasterItem getMediaCasterDef()
	{
		return mediaCasterDef;
	}

	public void setMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.mediaCasterDef = mediaCasterDef;
	}
	
	/**
	 * Comes from the caster definition, so it needs init or setMediaCasterDef to have run first.
	 */
	public int getIdleTimeout()
	{
		return mediaCasterDef.getConnectionTimeout();
	}

	public MediaCasterStreamItem getMediaCasterStreamItem()
	{
		return mediaCasterStreamItem;
	}

	/**
	 * The base version only logs a warning; subclasses supply the actual reset.
	 */
	public void forceReset()
	{
		WMSLoggerFactory.getLogger(MediaCaster.class).warn(FileChunk.regionMatches(63 * 15, ""));
	}
	
	/**
	 * The base version reports false and does no work.
	 */
	public boolean doWatchdog()
	{
		return false;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getStreamExt()
	{
		return streamExt;
	}

	public void setStreamExt(String streamExt)
	{
		this.streamExt = streamExt;
	}

	public int getStreamTimeout()
	{
		return streamTimeout;
	}

	public void setStreamTimeout(int streamTimeout)
	{
		this.streamTimeout = streamTimeout;
	}

	public long getStreamMissingTime()
	{
		return streamMissingTime;
	}

	public void setStreamMissingTime(long streamMissingTime)
	{
		this.streamMissingTime = streamMissingTime;
	}

	public long getStreamLastSeq()
	{
		return streamLastSeq;
	}

	public void setStreamLastSeq(long streamLastSeq)
	{
		this.streamLastSeq = streamLastSeq;
	}

	public int getStreamTimeoutReason()
	{
		return streamTimeoutReason;
	}

	public void setStreamTimeoutReason(int streamTimeoutReason)
	{
		this.streamTimeoutReason = streamTimeoutReason;
	}

	public long getStreamTimeoutLastTime()
	{
		return streamTimeoutLastTime;
	}

	public void setStreamTimeoutLastTime(long streamTimeoutLastTime)
	{
		this.streamTimeoutLastTime = streamTimeoutLastTime;
	}

	public long getStreamTimeoutLastReset()
	{
		return streamTimeoutLastReset;
	}

	public void setStreamTimeoutLastReset(long streamTimeoutLastReset)
	{
		this.streamTimeoutLastReset = streamTimeoutLastReset;
	}

	
	public boolean isSession()
	{
		boolean rval = false;
		synchronized(lock)
		{
			rval = sessions.size() > 0;
		}
		return rval;
	}
	
	public boolean isStream()
	{
		return stream != null;
	}

	public long getConnectLastAttempt()
	{
		return connectLastAttempt;
	}

	public void setConnectLastAttempt(long connectLastAttempt)
	{
		this.connectLastAttempt = connectLastAttempt;
	}

	public long getConnectLastSuccess()
	{
		return connectLastSuccess;
	}

	public void setConnectLastSuccess(long connectLastSuccess)
	{
		this.connectLastSuccess = connectLastSuccess;
	}

	public long getConnectLastForceReset()
	{
		return connectLastForceReset;
	}

	public void setConnectLastForceReset(long connectLastForceReset)
	{
		this.connectLastForceReset = connectLastForceReset;
	}

	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	/**
	 * Unlike setStreamRunning, this writes the flag without the lock and without notifying the
	 * application instance.
	 */
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	public Object getStreamIsRunningLock()
	{
		return streamIsRunningLock;
	}

	public int getReconnectWaitTime()
	{
		return reconnectWaitTime;
	}

	public void setReconnectWaitTime(int reconnectWaitTime)
	{
		this.reconnectWaitTime = reconnectWaitTime;
	}

	/**
	 * Returns how much longer to wait before the next attempt. For example, with a wait time of
	 * 3000, a last attempt at 10000 and curTime 11200, the difference is 1200 and the result is
	 * 1800. It returns 0 when no attempt has been made, when the difference is 0 or less, or when
	 * the wait has already passed.
	 */
	protected int getReconnectDelay(long curTime)
	{
		int rval = 0;
		if (connectLastAttempt >= 0)
		{
			long timeDiff = (curTime - connectLastAttempt);
			if (timeDiff > 0 && timeDiff < reconnectWaitTime)
				rval = (int) (reconnectWaitTime - timeDiff);
		}
		return rval;
	}
	
	public int getMediaCasterType()
	{
		return mediaCasterType;
	}

	public void setMediaCasterType(int mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}

	/**
	 * Counts the caster as valid when there is no application instance or no validator; otherwise
	 * the validator decides.
	 */
	protected boolean validateMediaCaster()
	{
		boolean valid = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
			if (validator != null)
				valid = validator.onValidateMediaCaster(appInstance, this);
		}
		
		return valid;
	}
	
	/**
	 * Same fallback as validateMediaCaster, but asks the validator's reset hook.
	 */
	protected boolean resetMediaCaster()
	{
		boolean valid = true;
		if (appInstance != null)
		{
			IMediaCasterValidateMediaCaster validator = appInstance.getMediaCasterValidator();
			if (validator != null)
				valid = validator.onResetMediaCaster(appInstance, this);
		}
		
		return valid;
	}

}
