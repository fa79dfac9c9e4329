/*
 * Queues packet, start and reset events from callers and drains them on the virtual host's handler
 * thread pool in run, which passes each one to the abstract internal handlers that subclasses
 * implement. The events list and isRunning are shared under runnerLock, so addPacketizerEvent and
 * run schedule at most one drain at a time and keep events in order. The object also registers as
 * an idle client, so onIdle periodically calls checkTimeout. When no touch arrives within the
 * timeouts, that check removes this packetizer from the application's streams, with the timeout
 * state guarded by timeoutLock. init must run first because it sets appInstance.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.CupertinoRepeaterHolder;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJoseRepeaterHolder;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.IIdleNotify;

import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamPacketizerBase implements ILiveStreamPacketizer, IIdleNotify, Runnable
{
	public static final int EVENT_PACKET = 0;
	public static final int EVENT_STARTSTREAM = 1;
	public static final int EVENT_RESETSTREAM = 2;
	public static final int MAXEVENTSPERRUN = 20;
	
	protected LiveStreamPacketizerItem liveStreamPacketizerItem = null;
	protected IApplicationInstance appInstance = null;
	protected int streamTimeout = 12000;
	/**
	 * Computed at field initialisation, so the startup timeout defaults to 24000 ms and does not
	 * follow later changes to streamTimeout.
	 */
	protected int streamStartupTimeout = streamTimeout * 2;
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * -1 means touch has never been called, and checkTimeout then applies the startup timeout
	 * instead of the running timeout.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	protected String streamName = null;
	protected String packetizerName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	protected boolean isRepeater = false;
	protected boolean isRepeaterEdge = false;
	protected List<PacketizerEventHolder> events = new ArrayList<PacketizerEventHolder>();
	/**
	 * True from the moment a runner is submitted until run finds nothing more to do, so no second
	 * runner is submitted meanwhile.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = -1;
	protected boolean packetizeAudio = true;
	protected boolean packetizeVideo = true;
	protected boolean packetizeData = true; 
	protected IMediaStream startStream = null;
	
	public LiveStreamPacketizerBase()
	{
	}
	
	/**
	 * Item properties are copied first and application instance properties second, so the
	 * application's value wins for a shared key. Both arguments must be non-null, and registration
	 * for idle callbacks comes last, after the settings are read.
	 */
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem)
	{
		this.streamName = streamName;
		this.packetizerName = packetizerName;
		this.appInstance = appInstance;
		this.liveStreamPacketizerItem = liveStreamPacketizerItem;
		
		isRepeater = liveStreamPacketizerItem.isRepeater();
		
		properties.putAll(liveStreamPacketizerItem.getProperties());
		properties.putAll(appInstance.getLiveStreamPacketizerProperties());
		
		// Each setting passes the field's current value as the fallback to getPropertyInt.
		streamTimeout = properties.getPropertyInt(FileChunk.regionMatches(50 + 36, ""), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.substring("", 665 / 189), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(Base64.substring("", 71 + 113), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(FileChunk.regionMatches(3 * 25, ""), maxEventsPerRun);
		
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}
	
	/**
	 * The first pass has no event, so it only fetches one. Each event is dispatched outside the
	 * lock so producers are not blocked while it is handled, and an unknown event type is skipped
	 * but still counted.
	 */
	public void run()
	{
		int eventsProcessed = 0;
		boolean eventsRemaining = false;
		
		PacketizerEventHolder event = null;		
		while(true)
		{
			if (event != null)
			{
				switch(event.eventType)
				{
					case EVENT_PACKET:
						internalHandlePacket(event.stream, event.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(event.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(event.stream);
						break;
				}
				eventsProcessed++;
			}
			
			synchronized (runnerLock)
			{
				// The check follows dispatch, so with maxEventsPerRun 20 a run handles 21 events
				// before yielding (eventsProcessed 21 > 20). eventsRemaining is set even if the
				// queue has just emptied, which can schedule a run that finds nothing.
				if (eventsProcessed > maxEventsPerRun)
				{
					isRunning = false;
					eventsRemaining = true;
					break;
				}
				
				if (events.size() > 0)
					event = events.remove(0);
				else
				{
					// The empty check and clearing isRunning share one lock, so an event added
					// right after sees false and schedules a new run, and no event is left
					// unhandled.
					isRunning = false;
					break;
				}
			}
		}

		// hand the rest of the queue to a new pool run so one run does not hog the thread
		if (eventsRemaining)
			synchronized (runnerLock)
			{
				// A producer may already have scheduled a run between the two locked blocks, in
				// which case none is submitted here.
				if (!isRunning)
				{
					isRunning = true;			
					appInstance.getVHost().getHandlerThreadPool().execute(this);		
				}
			}
	}
	
	/**
	 * The event is appended under runnerLock, and this runnable is submitted only when no run is
	 * pending.
	 */
	protected void addPacketizerEvent(PacketizerEventHolder event)
	{
		synchronized (runnerLock)
		{
			events.add(event);
			if (!isRunning)
			{
				isRunning = true;			
				appInstance.getVHost().getHandlerThreadPool().execute(this);		
			}
		}
	}
	
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		addPacketizerEvent(new PacketizerEventHolder(EVENT_PACKET, stream, packet));
	}
	
	abstract public void internalHandlePacket(IMediaStream stream, AMFPacket packet);
	
	public IMediaStream getStartStream()
	{
		return startStream;
	}
	
	public void startStream(IMediaStream stream)
	{
		// Set on the caller's thread at once, before the queued start event is handled.
		startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_STARTSTREAM, stream));
	}
	
	public void resetStream(IMediaStream stream)
	{
		startStream = stream;
		addPacketizerEvent(new PacketizerEventHolder(EVENT_RESETSTREAM, stream));
	}
	
	abstract public void internalStartStream(IMediaStream stream);
	abstract public void internalResetStream(IMediaStream stream);
	
	public IApplicationInstance getApplicationInstance()
	{
		return appInstance;
	}

	/**
	 * Joins the application name, instance name and stream name with no separator. A null stream
	 * name becomes empty, and without an instance the result is just the stream name.
	 */
	public String getContextStr()
	{
		String streamNameStr = (streamName == null) ? "" : streamName;

		String contextStr = streamNameStr;
		
		if (appInstance != null)
			contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamNameStr;

		return contextStr;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void onIdle(long currentTimeMillis)
	{
		// The first call always checks, and later calls check only after checkTimeoutInterval ms.
		// With 250 and a last check at 1000, a call at 1200 is skipped and one at 1250 checks.
		if (lastCheckTime == -1 || (currentTimeMillis-lastCheckTime) >= checkTimeoutInterval)
		{
			lastCheckTime = currentTimeMillis;
			checkTimeout(currentTimeMillis);
		}
	}

	public void shutdown()
	{
		synchronized(timeoutLock)
		{
			isActive = false;
		}

		appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}
	
	public boolean isActive()
	{
		boolean active;
		
		synchronized (timeoutLock)
		{
			active = isActive;
		}
		return active;
	}
	
	/**
	 * Records stream activity, which restarts the running timeout clock used by checkTimeout.
	 */
	public void touch(long currentTimeMillis)
	{
		synchronized(timeoutLock)
		{
			lastStreamUpdate = currentTimeMillis;
		}
	}

	protected void checkTimeout(long currentTimeMillis)
	{
		boolean timedOut = false;
		
		// Repeater and repeater-edge packetizers never time out through this check.
		if (isRepeater) 
			return;

		if (isRepeaterEdge) 
			return;

		synchronized(timeoutLock)
		{
			// Before any touch, the first check records a start time. Later checks time out once
			// the startup timeout is strictly exceeded: starting at 0 with 24000, a check at 24000
			// passes and one at 24001 times out.
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
				{
					lastStreamStartTime = currentTimeMillis; 
				}
				else if ((currentTimeMillis-lastStreamStartTime) > streamStartupTimeout)
				{
					timedOut = true;
				}
			}
			else if ((currentTimeMillis-lastStreamUpdate) > streamTimeout)
			{
				timedOut = true;
			}
		}
		
		if (timedOut)
		{
			// Removal happens outside timeoutLock.
			appInstance.getStreams().removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	public int getStreamTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized(timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized(timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

    /**
     * These defaults leave the list unchanged, and getRepeaterLastSeqence reports -1.
     */
    public void getRepeaterItems(List<CupertinoRepeaterHolder> items, long seqNum)
    {
    	
    }

    public void getRepeaterItemsSanJose(List<SanJoseRepeaterHolder> items, long seqNum)
    {
    	
    }

    public long getRepeaterLastSeqence()
    {
    	return -1;
    }
 
    public int getLiveStreamPacketizerId()
	{
		return id;
	}

	public void setLiveStreamPacketizerId(int id)
	{
		this.id = id;
	}

	public boolean isRepeaterEdge()
	{
		return isRepeaterEdge;
	}

	public void setRepeaterEdge(boolean isRepeaterEdge)
	{
		this.isRepeaterEdge = isRepeaterEdge;
	}
	
	public boolean isPacketizeAudio()
	{
		return packetizeAudio;
	}

	public void setPacketizeAudio(boolean packetizeAudio)
	{
		this.packetizeAudio = packetizeAudio;
	}

	public boolean isPacketizeVideo()
	{
		return packetizeVideo;
	}

	public void setPacketizeVideo(boolean packetizeVideo)
	{
		this.packetizeVideo = packetizeVideo;
	}

	public boolean isPacketizeData()
	{
		return packetizeData;
	}

	public void setPacketizeData(boolean packetizeData)
	{
		this.packetizeData = packetizeData;
	}
	
	/**
	 * Queued event. The two-argument constructor leaves packet null and serves start and reset
	 * events.
	 */
	class PacketizerEventHolder
	{
		int eventType = 0;
		IMediaStream stream = null;
		AMFPacket packet = null;
		
		public PacketizerEventHolder(int eventType, IMediaStream stream, AMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public PacketizerEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}	
}
