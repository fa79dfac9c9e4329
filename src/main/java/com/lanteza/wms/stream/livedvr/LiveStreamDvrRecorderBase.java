/*
 * Base for live DVR recorders: callers hand it packets and start or reset notices, and a single
 * pool task at a time drains them in FIFO order into three abstract hooks. Separately, idle
 * callbacks poll a timeout clock that touch() refreshes, and an expired clock removes the recorder
 * from the stream map. Recording itself is delegated to a DVR stream manager, found among the
 * application's live packetizers, and init() must run before events arrive because it supplies the
 * application instance and thread pool. Three locks split the state: runnerLock for the queue,
 * timeoutLock for timeout fields and isActive, and lock for the manager search.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.dvr.DvrAMFPacket;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.util.IIdleNotify;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public abstract class LiveStreamDvrRecorderBase implements ILiveStreamDvrRecorder, IIdleNotify, Runnable
{
	/**
	 * Event codes stored in DvrRecorderEventHolder and dispatched by run().
	 */
	public static final int EVENT_PACKET = 0x00;
	public static final int EVENT_STARTSTREAM = 0x01;
	public static final int EVENT_RESETSTREAM = 0x02;

	public static final int MAXEVENTSPERRUN = 20;

	private static final Class<LiveStreamDvrRecorderBase> loggerClass = LiveStreamDvrRecorderBase.class;

	protected DvrRecorderItem dvrRecorderItem = null;
	protected IApplicationInstance appInstance = null;

	/**
	 * Both timeouts are in milliseconds and can be overridden from properties in init().
	 */
	protected int streamTimeout = 5 * 60 * 1000; // 5 minutes
	protected int streamStartupTimeout = 60 * 1000; // 1 minute
	protected int maxEventsPerRun = MAXEVENTSPERRUN;
	/**
	 * -1 means "not seen yet". checkTimeout() switches between the startup and steady-state
	 * timeouts on this value.
	 */
	protected long lastStreamUpdate = -1;
	protected long lastStreamStartTime = -1;
	protected long lastCheckTime = -1;
	protected int checkTimeoutInterval = 250;
	protected Object timeoutLock = new Object();
	protected String recordingStreamName = null;
	protected String streamName = null;
	protected String recorderName = null;
	protected boolean isActive = true;
	protected WMSProperties properties = new WMSProperties();
	/**
	 * FIFO queue guarded by runnerLock: addRecorderEvent appends and run() removes from the front.
	 */
	protected List<DvrRecorderEventHolder> events = new ArrayList<DvrRecorderEventHolder>();
	/**
	 * True while a drain task is queued or running, so at most one run() executes at a time.
	 */
	protected boolean isRunning = false;
	protected Object runnerLock = new Object();
	protected int id = 0;

	protected boolean canRecordAudio = true;
	protected boolean canRecordVideo = true;
	protected boolean canRecordData = true;

	protected boolean shouldStartRecordingOnStartup = true;

	protected IMediaStream stream = null;

	protected IDvrStreamManager dvrManager;

	protected Object lock = new Object();

	/**
	 * One queued call. The packet stays null for start and reset events.
	 */
	class DvrRecorderEventHolder
	{
		int eventType = 0;
		IMediaStream stream = null;
		DvrAMFPacket packet = null;

		public DvrRecorderEventHolder(int eventType, IMediaStream stream, DvrAMFPacket packet)
		{
			this.eventType = eventType;
			this.stream = stream;
			this.packet = packet;
		}

		public DvrRecorderEventHolder(int eventType, IMediaStream stream)
		{
			this.eventType = eventType;
			this.stream = stream;
		}
	}

	public abstract void internalHandlePacket(IMediaStream stream, DvrAMFPacket packet);

	public abstract void internalStartStream(IMediaStream stream);

	public abstract void internalResetStream(IMediaStream stream);

	/**
	 * Construction fails with LicensingException unless two strings, built from sinfo entries plus
	 * lookups, both appear in text decoded from sinfo data. Any exception along the way, such as a
	 * missing entry or failed cast, is turned into the same LicensingException.
	 */
	public LiveStreamDvrRecorderBase() throws LicensingException
	{
		try
		{
			String s0 = (String) MediaStreamBase.sinfo.get("");
			byte[] ba0 = ((BigInteger) MediaStreamBase.sinfo.get("")).toByteArray();
			String dba0 = RTMPRequestAdapter.fS(ba0, s0);
			String d0 = "" + (String) MediaStreamBase.sinfo.get(Base64.substring("", 763 / 177)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137 - 2));
			if (dba0.indexOf(d0) < 0)
				throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));

			String sid0 = "" + (String) MediaStreamBase.sinfo.get(Base64.substring("", -16 - -64)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(135 - -6));
			if (dba0.indexOf(sid0) < 0)
				throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
		}
		catch (Exception e)
		{
			throw (new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0))));
		}
	}

	/**
	 * Stores the names and context, then validates config. Validation only logs, so setup
	 * continues even when the store is misconfigured.
	 */
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		this.streamName = streamName;

		recordingStreamName = streamName;
		this.recorderName = recorderName;
		this.appInstance = appInstance;
		this.dvrRecorderItem = dvrRecorderItem;

		validateDvrConfig();

		// The application instance's DVR properties are merged after the item's, so they take
		// precedence on a shared key.
		properties.putAll(dvrRecorderItem.getProperties());
		properties.putAll(appInstance.getDvrProperties());

		logger.info(String.format(Base64.substring("", 746 / 109), FileChunk.regionMatches(797 / 228, ""), getContextStr(), properties));

		// Each setting keeps its current value when the property is absent.
		streamTimeout = properties.getPropertyInt(Base64.substring("", 55 * 11), streamTimeout);
		streamStartupTimeout = properties.getPropertyInt(Base64.substring("", 391 / 57), streamStartupTimeout);
		checkTimeoutInterval = properties.getPropertyInt(Base64.substring("", 506 / 143), checkTimeoutInterval);
		maxEventsPerRun = properties.getPropertyInt(Base64.substring("", 276 / 51), maxEventsPerRun);
		shouldStartRecordingOnStartup = properties.getPropertyBoolean(Base64.substring("", 52 - -3), shouldStartRecordingOnStartup);

		if (shouldStartRecordingOnStartup())
			startRecording();

		// Registering for idle callbacks is what drives onIdle() and the timeout checks.
		this.appInstance.getVHost().getIdleWorkers().registerIdleClient(this);
	}

	/**
	 * Returns the manager found by createDvrManager, or null after logging a warning when none
	 * could be found.
	 */
	public IDvrStreamManager startRecording()
	{
		createDvrManager();

		if (dvrManager != null)
		{
			dvrManager.startRecording();
		}
		else
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.warn(String.format(Base64.substring("", 25 * 23), FileChunk.regionMatches(53 + 14, ""), getContextStr()));
		}

		return dvrManager;
	}

	private final void validateDvrConfig()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);

		// Reports an empty store name, a store name the virtual host does not define, and an empty
		// storage dir as errors, without throwing.
		DvrApplicationContext appContext = appInstance.getDvrApplicationContext();

		String storeName = appContext.getStoreName();
		if (StringUtils.isEmpty(storeName))
		{
			logger.error(String.format(Base64.substring("", 31 * 15), FileChunk.regionMatches(45 * 17, ""), getContextStr()));
		}
		else if (!appInstance.getVHost().getDvrStoreList().containsDvrStoreDef(storeName))
		{
			logger.error(String.format(Base64.substring("", -13 - -12), Base64.substring("", 44 - 23), getContextStr(), storeName));
		}

		if (StringUtils.isEmpty(appContext.getStorageDir()))
		{
			logger.error(String.format(FileChunk.regionMatches(469 / 151, ""), FileChunk.regionMatches(1054 / 226, ""), getContextStr()));
		}
	}

	/**
	 * Returns the trimmed, non-blank names from the application's packetizer list. A null list
	 * gives an empty result.
	 */
	private final ArrayList<String> getLiveStreamPacketizerNames()
	{
		ArrayList<String> ret = new ArrayList<String>();

		String packetizerStr = appInstance.getLiveStreamPacketizerList();
		if (packetizerStr != null)
		{
			packetizerStr = packetizerStr.replace("", "");
			packetizerStr = packetizerStr.replace("", "");
			String packetizers[] = packetizerStr.split(FileChunk.regionMatches(1433 / 251, ""));
			for (int i = 0; i < packetizers.length; i++)
			{
				String packetizer = packetizers[i].trim();
				if (packetizer.length() > 0)
					ret.add(packetizer);
			}
		}

		return ret;
	}

	protected void createDvrManager()
	{
		// Without these values it returns silently, leaving any earlier manager in place.
		if (appInstance == null || streamName == null || recordingStreamName == null)
			return;

		synchronized (lock)
		{
			try
			{
				MediaStreamMap streams = appInstance.getStreams();
				LiveStreamPacketizerList packetizerList = appInstance.getVHost().getLiveStreamPacketizerList();

				ArrayList<String> packetizerNames = getLiveStreamPacketizerNames();

				// Every qualifying packetizer overwrites dvrManager, so the last match in list
				// order wins. Names without a definition on the virtual host, and packetizers that
				// do not implement IDvrStreamManager, are skipped.
				for (String packetizerName : packetizerNames)
				{
					if (packetizerList.getLiveStreamPacketizerDef(packetizerName) == null)
						continue;

					IDvrStreamManager dvrLoopManager = null;
					ILiveStreamPacketizer liveStreamPacketizer = streams.getLiveStreamPacketizer(recordingStreamName, packetizerName, true);

					if (liveStreamPacketizer instanceof IDvrStreamManager)
						dvrLoopManager = (IDvrStreamManager) liveStreamPacketizer;

					if (dvrLoopManager == null)
						continue;

					dvrManager = dvrLoopManager;

				}
			}
			catch (Exception e)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
				logger.error(Base64.substring("", -2 - 18), e);
			}
		}

		// This runs even after a caught exception, so a failed search still logs once when no
		// manager exists.
		if (dvrManager == null)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(loggerClass);
			logger.error(String.format(Base64.substring("", -14 - 60), Base64.substring("", 6 + 107), getContextStr()));
		}
	}

	/**
	 * Drain loop: handle the current event, then, under runnerLock, either take the next one or
	 * stop. The event is handled outside the lock, so producers are not blocked during processing.
	 */
	public void run()
	{
		DvrRecorderEventHolder eventHolder = null;

		int eventsThisRun = 0;
		boolean isScheduled = false;

		while (true)
		{
			if (eventHolder != null)
			{
				switch (eventHolder.eventType)
				{
					case EVENT_PACKET:
						internalHandlePacket(eventHolder.stream, eventHolder.packet);
						break;
					case EVENT_STARTSTREAM:
						internalStartStream(eventHolder.stream);
						break;
					case EVENT_RESETSTREAM:
						internalResetStream(eventHolder.stream);
						break;
				}
				eventsThisRun++;
			}

			synchronized (runnerLock)
			{
				// The count is tested after handling, so with the default 20 the task yields after
				// its 21st event. The remaining events stay queued.
				if (eventsThisRun > maxEventsPerRun)
				{
					isRunning = false;
					isScheduled = true;
					break;
				}

				if (events.size() > 0)
					eventHolder = events.remove(0);
				else
				{
					isRunning = false;
					break;
				}
			}
		}

		// Requeues itself on the pool to continue draining. The isRunning check avoids a second
		// task if addRecorderEvent already started one after the flag was cleared.
		if (isScheduled)
		{
			synchronized (runnerLock)
			{
				if (!isRunning)
				{
					isRunning = true;
					appInstance.getVHost().getHandlerThreadPool().execute(this);
				}
			}
		}
	}

	/**
	 * Enqueues the event and starts a pool task only if none is running. Events then run in
	 * arrival order on one task at a time.
	 */
	protected void addRecorderEvent(DvrRecorderEventHolder recorderEvent)
	{
		synchronized (runnerLock)
		{
			events.add(recorderEvent);
			if (!isRunning)
			{
				isRunning = true;
				appInstance.getVHost().getHandlerThreadPool().execute(this);
			}
		}
	}

	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		// The timestamp is taken at enqueue time, not when the event is processed.
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_PACKET, stream, new DvrAMFPacket(packet, System.currentTimeMillis())));
	}

	public IMediaStream getStream()
	{
		return stream;
	}

	public void startStream(IMediaStream stream)
	{
		// The stream is recorded at once on the caller's thread, before the queued start event is
		// handled.
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_STARTSTREAM, stream));
	}

	public void resetStream(IMediaStream stream)
	{
		this.stream = stream;
		addRecorderEvent(new DvrRecorderEventHolder(EVENT_RESETSTREAM, stream));
	}

	/**
	 * Joins application, instance, stream and, when it differs, recording name. Any exception is
	 * swallowed, returning whatever was built so far.
	 */
	public String getContextStr()
	{
		String contextStr = "";

		try
		{
			if (appInstance != null)
				contextStr = appInstance.getApplication().getName() + "" + appInstance.getName();
			contextStr += "" + streamName;

			if (!recordingStreamName.equals(streamName))
				contextStr += "" + recordingStreamName;
		}
		catch (Exception e)
		{
		}

		return contextStr;
	}

	public IDvrStreamManager getDvrManager()
	{
		return dvrManager;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void onIdle(long curTimeMillis)
	{
		// Throttles checks to checkTimeoutInterval: with 250 and a last check at 1000, a call at
		// 1200 is skipped and one at 1250 runs.
		if (lastCheckTime == -1 || curTimeMillis - lastCheckTime >= checkTimeoutInterval)
		{
			lastCheckTime = curTimeMillis;
			checkTimeout(curTimeMillis);
		}
	}

	/**
	 * Only marks the recorder inactive, stops recording and stops idle callbacks. Queued events
	 * are not cleared.
	 */
	public void shutdown()
	{
		synchronized (timeoutLock)
		{
			isActive = false;
		}
		if (dvrManager != null)
			dvrManager.stopRecording();
		if (appInstance != null)
			appInstance.getVHost().getIdleWorkers().unregisterIdleClient(this);
	}

	public boolean isActive()
	{
		synchronized (timeoutLock)
		{
			return isActive;
		}
	}

	public void touch(long curTimeMillis)
	{
		synchronized (timeoutLock)
		{
			lastStreamUpdate = curTimeMillis;
		}
	}

	protected void checkTimeout(long curTimeMillis)
	{
		boolean isTimedOut = false;
		synchronized (timeoutLock)
		{
			// No stream update seen yet, so apply the startup timeout
			if (lastStreamUpdate == -1)
			{
				if (lastStreamStartTime == -1)
					lastStreamStartTime = curTimeMillis;
				else if (curTimeMillis - lastStreamStartTime > streamStartupTimeout)
					isTimedOut = true;
			}
			else if (curTimeMillis - lastStreamUpdate > streamTimeout)
			{
				isTimedOut = true;
			}
		}
		// Removal happens after timeoutLock is released.
		if (isTimedOut)
			appInstance.getStreams().removeDvrRecorder(streamName, recorderName);
	}

	public int getStreamTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamTimeout;
		}
	}

	public void setStreamTimeout(int streamTimeout)
	{
		synchronized (timeoutLock)
		{
			this.streamTimeout = streamTimeout;
		}
	}

	public int getStreamStartupTimeout()
	{
		synchronized (timeoutLock)
		{
			return streamStartupTimeout;
		}
	}

	public void setStreamStartupTimeout(int streamStartupTimeout)
	{
		synchronized (timeoutLock)
		{
			this.streamStartupTimeout = streamStartupTimeout;
		}
	}

	public int getDvrRecorderId()
	{
		return id;
	}

	public void setDvrRecorderId(int id)
	{
		this.id = id;
	}

	public boolean canRecordAudio()
	{
		return canRecordAudio;
	}

	public void setRecordAudio(boolean canRecordAudio)
	{
		this.canRecordAudio = canRecordAudio;
	}

	public boolean canRecordVideo()
	{
		return canRecordVideo;
	}

	public void setRecordVideo(boolean canRecordVideo)
	{
		this.canRecordVideo = canRecordVideo;
	}

	public boolean canRecordData()
	{
		return canRecordData;
	}

	public void setRecordData(boolean canRecordData)
	{
		this.canRecordData = canRecordData;
	}

	public boolean shouldStartRecordingOnStartup()
	{
		return shouldStartRecordingOnStartup;
	}

	public void setStartRecordingOnStartup(boolean shouldStartRecordingOnStartup)
	{
		this.shouldStartRecordingOnStartup = shouldStartRecordingOnStartup;
	}

	public void setRecordingName(String recordingStreamName)
	{
		this.recordingStreamName = recordingStreamName;
	}

	public String getRecordingName()
	{
		return recordingStreamName;
	}

	public boolean isRecording()
	{
		if (dvrManager == null)
			return false;

		return dvrManager.isRecording();
	}

	public boolean isRecordingPaused()
	{
		if (dvrManager == null)
			return false;

		return dvrManager.isRecordingPaused();
	}

	/**
	 * True only when a manager exists and returns a store. Pause and resume follow the same rule.
	 */
	public boolean stopRecording()
	{
		IDvrStreamStore liveStreamStore = null;

		if (dvrManager != null)
			liveStreamStore = dvrManager.stopRecording();

		return (liveStreamStore != null);
	}

	public boolean pauseRecording()
	{
		IDvrStreamStore liveStreamStore = null;

		if (dvrManager != null)
			liveStreamStore = dvrManager.pauseRecording();

		return (liveStreamStore != null);
	}

	public boolean resumeRecording()
	{
		IDvrStreamStore liveStreamStore = null;

		if (dvrManager != null)
			liveStreamStore = dvrManager.resumeRecording();

		return (liveStreamStore != null);
	}

	public LicenseHolder getLicenseHolder()
	{
		return null;
	}
}
