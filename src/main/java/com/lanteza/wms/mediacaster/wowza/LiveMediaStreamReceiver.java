/*
 * Pulls a live stream from a remote server over a NetConnection and feeds it into a local
 * clientless stream that other players can use. init creates the clientless stream, reads
 * properties and calls connect, which decodes the resolved stream name into a list of targets and
 * starts a Reconnector on the vhost thread pool. The Reconnector tries the targets in turn until
 * openSession returns a session. Then HandshakeResult sends connect, ConnectResult asks for a
 * stream, StreamCreateResult starts playback, and StreamOnStatus publishes and unpublishes the
 * local stream. `lock` guards the targets, index and netConnection, and `lockReconnector` guards
 * the reconnector and watchdog flags. Closed sessions, watchdog timeouts and ping results lead
 * back to startReconnector while tryConnect is set.
 */
package com.lanteza.wms.mediacaster.wowza;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterNetConnection;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.netconnection.INetConnectionCallResult;
import com.lanteza.wms.netconnection.INetConnectionIdle;
import com.lanteza.wms.netconnection.INetConnectionPingResult;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.plugin.security.encryption.TEA;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamCallback;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * LiveMediaStreamReceiver is the receiver portion of restreaming. It pulls a live stream from another server over a NetConnection and
 * republishes it on a clientless stream.
 */
public class LiveMediaStreamReceiver extends MediaCaster implements IMediaCasterNetConnection
{
	public static final String CLASSNAME = "";
	public static final Class<LiveMediaStreamReceiver> CLASS = LiveMediaStreamReceiver.class;

	/**
	 * True once connect decodes targets; cleared by disconnect or a failed decode. While false,
	 * sessionClosed and resetConnection do not restart the reconnector, and a running Reconnector
	 * returns at its next attempt. tryConnectStart is the target index the next Reconnector run
	 * begins from.
	 */
	protected boolean tryConnect = false;
	protected int tryConnectStart = 0;

	/**
	 * Set under lockReconnector by startReconnector and cleared by the Reconnector when it leaves
	 * its loop through a return, so at most one reconnector is submitted at a time.
	 */
	protected boolean isReconnectorRunning = false;
	/**
	 * True while doWatchdogInternal runs; the Reconnector skips connection attempts while it is
	 * set.
	 */
	protected boolean isReconnectorWatchdog = false;
	protected Object lockReconnector = new Object();

	/**
	 * Targets decoded from the resolved stream name; null means no usable targets or a disconnect.
	 * liveMediaStreamURLIndex names the target in use and is always reduced modulo the array
	 * length before it is used as an index.
	 */
	protected LiveMediaStreamURL liveMediaStreamURL[] = null;
	protected int liveMediaStreamURLIndex = 0;

	/**
	 * Replaced with a new NetConnection each time a Reconnector runs; the handshake, idle and
	 * result handlers all reach it through this field.
	 */
	protected NetConnection netConnection = null;
	/**
	 * The shared handshakeResult is set on each new NetConnection by the Reconnector. The
	 * idleHandler is installed on the connection once the handshake result arrives.
	 */
	protected HandshakeResult handshakeResult = new HandshakeResult(this);
	protected IdleHandler idleHandler = new IdleHandler(this);

	/**
	 * streamTimecodeOffset comes from the status event that starts playback. notifyUnpublish
	 * records that a publish notification was sent and still needs a matching unpublish.
	 */
	protected long streamTimecodeOffset = 0;
	protected boolean notifyUnpublish = false;

	/**
	 * When non-null, this value is sent to the remote server in an extra call after a successful
	 * connect.
	 */
	protected String setStreamType = null;

	/**
	 * callFCSubscribe adds a subscribe call before play. removeDefaultAppInstance drops the
	 * default instance name from the connect path.
	 */
	protected boolean callFCSubscribe = false;
	protected boolean removeDefaultAppInstance = false;

	/**
	 * Rebuilt from the application, instance and stream name of the current target whenever the
	 * index changes; added to the debug log lines so each attempt can be traced.
	 */
	protected String contextStr = FileChunk.regionMatches(29 * 13, "");

	public LiveMediaStreamReceiver()
	{
		this.mediaCasterType = 1;

		WMSLoggerFactory.getLogger(CLASS).debug(Base64.substring("", 403 / 67));
	}

	/**
	 * Initializes the receiver portion of the mediaCaster for live streaming
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String name, String ext)
	{
		super.init(mediaCasterStreamItem, mediaCasterDef, appInstance, name, ext);

		WMSProperties props = getProperties();
		if (props != null)
		{
			// Each property read falls back to the field's current value, so a missing key keeps
			// the default or an earlier setting.
			this.streamTimeout = props.getPropertyInt(Base64.substring("", 13 + 103), this.streamTimeout);
			this.setStreamType = props.getPropertyStr(FileChunk.regionMatches(-65 - 6, ""), this.setStreamType);
			this.callFCSubscribe = props.getPropertyBoolean(FileChunk.regionMatches(4 - 25, ""), this.callFCSubscribe);

			this.callFCSubscribe = props.getPropertyBoolean(FileChunk.regionMatches(778 / 142, ""), this.callFCSubscribe);

			this.removeDefaultAppInstance = props.getPropertyBoolean(Base64.substring("", 690 / 161), this.removeDefaultAppInstance);
		}

		IMediaStream mediaStream;
		MediaStreamMap streams = appInstance.getStreams();

		// create a clientless stream
		int streamid = streams.getNextStreamIndex();
		mediaStream = streams.getStreamClientless(streamid, mediaCasterDef.getStreamType());
		WMSLoggerFactory.getLogger(null).info(null, mediaStream, FileChunk.regionMatches(312 / 58, ""), "", 200, null);

		// The stream is marked open but neither playing nor recording. The append setting is kept
		// as the stream already had it.
		boolean isPublisher = false;
		boolean isRecord = false;
		boolean isAppend = mediaStream.isAppend();

		mediaStream.setOpen(true);
		mediaStream.setPlay(isPublisher);
		mediaStream.setRecord(isRecord);
		mediaStream.setAppend(isAppend);
		mediaStream.setName(name);
		mediaStream.setExt(ext);
		mediaStream.setQueryStr("");

		// Attaches the packetizer and repeater names taken from the stream item; the watchdog
		// later reads the repeater name to measure progress.
		mediaStream.initLiveStreamRepeating(mediaCasterStreamItem.getLiveStreamPacketizer(), mediaCasterStreamItem.getLiveStreamRepeater());

		setStream(mediaStream);

		WMSLoggerFactory.getLogger(CLASS).debug(Base64.substring("", 824 / 118) + name + FileChunk.regionMatches(55 - 57, "") + mediaStream.getName());

		String lowerName = name.toLowerCase();
		// A name with one of these prefixes only causes a warning; setup carries on either way.
		if (lowerName.startsWith(FileChunk.regionMatches(86 + 24, "")) || lowerName.startsWith(Base64.substring("", -25 - -48)) || lowerName.startsWith(Base64.substring("", 661 / 122)) || lowerName.startsWith(FileChunk.regionMatches(31 - -64, "")))
		{
			WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.regionMatches(57 * 55, "") + name + FileChunk.regionMatches(-41 - -35, ""));

		}

		// give this stream to mediaDef
		mediaStream.notifyActionPublish(name, isRecord, isAppend);// isRecording, isAppend

		// Converts the id string to a name and keeps only the name part; connect then resolves any
		// alias for it before decoding targets.
		String streamName = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(name)).getName();

		// Now start the connection cycle
		connect(streamName);
	}

	/**
	 * Advance the tryConnectStart index.
	 */
	private final void advanceTryConnectStart()
	{
		// Computes the target after the current one, with wrap-around: with 3 targets and index 2,
		// (2 + 1) % 3 = 0. It is called when the remote side rejects or fails the connect, so the
		// next Reconnector run starts past the failing target.
		synchronized (lock)
		{
			tryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
		}
	}

	/**
	 * Connects mediaCaster and starts the reconnector if the targets are valid.
	 */
	public boolean connect(String targetName)
	{
		boolean startReconnector = false;

		// Alias resolution is done outside the lock; only decoding and the state changes below are
		// serialized.
		String streamFileName = ((ApplicationInstance) appInstance).internalResolveStreamAlias(targetName, this);

		synchronized (lock)
		{
			// pick the first target
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(streamFileName);
			if (liveMediaStreamURL != null)
			{
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.regionMatches(61 - 18, "") + streamFileName + "" + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());
				tryConnect = true;
				// A fresh connect always begins with the first target.
				tryConnectStart = 0;
				startReconnector = true;

				// the reconnector will open the session if it can.
				this.startReconnector();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.substring("", 1211 / 237));
				tryConnect = false;
			}
		}

		// True means a reconnector was requested, even if one was already running and no new
		// thread was submitted.
		return startReconnector;
	}

	public void resolveURL()
	{
		// Decodes the targets again from this caster's id, without changing the index or
		// tryConnect. The Reconnector reduces the index modulo the new length before using it.
		String targetName = MediaCasterItem.parseIdString(mediaCasterDef.idStringToName(mediaCasterId)).getName();
		String streamFileName = ((ApplicationInstance) appInstance).internalResolveStreamAlias(targetName, this);
		synchronized (lock)
		{
			// pick the first target
			liveMediaStreamURL = LiveMediaStreamURL.decodeURL(streamFileName);
		}
	}

	/**
	 * Starts the reconnector thread if it is not already running.
	 */
	private final void startReconnector()
	{
		// The flag is tested and set under lockReconnector, and the thread is submitted outside
		// it, so two callers cannot both submit a Reconnector.
		boolean startReconnector = false;
		synchronized (lockReconnector)
		{
			if (!isReconnectorRunning)
			{
				isReconnectorRunning = true;
				startReconnector = true;
			}
		}

		if (startReconnector)
		{
			// Runs on the vhost thread pool rather than the caller's thread; the caller returns at
			// once.
			getStream().getStreams().getVHost().getThreadPool().execute(new Reconnector(this));
		}
	}

	/**
	 * Opens a session to the current target.
	 */
	private final IoSession openSession()
	{
		WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.regionMatches(33 * 19, "") + liveMediaStreamURL[liveMediaStreamURLIndex].toLogString());

		if (liveMediaStreamURL == null)
		{
			return null;
		}

		IoSession session = null;
		// The connect timeout comes from the media caster definition and is passed to
		// NetConnection.connect.
		int connectTimeout = getMediaCasterDef().getConnectionTimeout();

		String domain = null;
		int port = -1;

		try
		{
			synchronized (lock)
			{
				domain = liveMediaStreamURL[liveMediaStreamURLIndex].getDomain();
				port = liveMediaStreamURL[liveMediaStreamURLIndex].getPort();
				// The domain and port are read and the connection made under lock, so the target
				// cannot change between the read and the connect. An exception is logged and null
				// is returned, which the Reconnector counts as a failed attempt.
				netConnection.connect(domain, port, connectTimeout, new HandshakeResult(this));
				session = netConnection.getSession();
			}

		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.substring("", 32 - -32) + domain + "" + port + FileChunk.regionMatches(120 + 7, "") + ex.toString());
		}

		return session;
	}

	/**
	 * Sets the start target for the next attempt, drops and closes the last session, resets the
	 * stream's timecodes but keeps the stream, and tells players the stream was unpublished. A new
	 * reconnector starts only while tryConnect is set.
	 */
	public void resetConnection(int tryConnectStart)
	{
		synchronized (lock)
		{
			this.tryConnectStart = tryConnectStart;
			IoSession session = getLastSession();

			WMSLoggerFactory.getLogger(CLASS).info(Base64.substring("", 116 - 37) + session);

			if (session != null)
			{
				removeSession(session);
				session.close();
			}

			// preserve stream, but reset time stamps
			resetStreamTimecodes();

			getAppInstance().getStreams().notifyPlayUnpublish(getStream());

			if (tryConnect)
			{
				// we need a new connection
				startReconnector();
			}
		}
	}

	/**
	 * Resets the connection, starting again from the first target.
	 */
	@Override
	public void forceReset()
	{
		// Starts over from target 0 rather than moving to the next target.
		resetConnection(0);
	}

	public void resetStreamTimecodes()
	{
		// With no stream this does nothing. Streams that do not implement
		// IMediaStreamTimecodeControl only get a warning logged.
		IMediaStream mediaStream = getStream();
		if (mediaStream != null)
		{
			if (mediaStream instanceof IMediaStreamTimecodeControl)
			{
				// preserve stream, but reset time stamps
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.substring("", 58 - 29));
				((IMediaStreamTimecodeControl) mediaStream).resetTimecodes();
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).warn(Base64.substring("", 1349 / 247));
			}
		}
	}

	/**
	 * Resets the underlying stream by closing and then opening it.
	 */
	public void resetStream()
	{
		IMediaStream mediaStream = getStream();

		// Clears the timecode offset and the unpublish flag, and sets missing time and last
		// sequence to -1, so the watchdog's stall detection starts from scratch for the new
		// connection.
		streamTimecodeOffset = 0;
		notifyUnpublish = false;

		streamMissingTime = -1;
		streamLastSeq = -1;
		setStreamRunning(false);

		if (mediaStream != null)
		{
			// Close and reopen happen under the stream's own monitor, so other code that
			// synchronizes on the stream never sees it closed in between.
			synchronized (mediaStream)
			{
				mediaStream.close();

				mediaStream.setOpen(true);
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.substring("", 27 - 14) + mediaStream.getName());
			}

		}
	}

	/**
	 * Stops for good: the targets and tryConnect are cleared before the session is closed, so
	 * sessionClosed will not start a new reconnector. The stream is shut down, removed from the
	 * application's stream map and cleared.
	 */
	public void disconnect()
	{
		synchronized (lock)
		{
			IoSession session = getLastSession();

			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.regionMatches(17 - -46, "") + session);

			// we don't want to try to reconnect so null these out.
			liveMediaStreamURL = null;
			tryConnect = false;

			if (session != null)
			{
				removeSession(session);
				session.close();
			}

			IMediaStream mediaStream = getStream();

			if (mediaStream != null)
			{
				MediaStreamMap mediaStreams = getAppInstance().getStreams();
				// The stream id is read before the stream is closed, because it is needed to
				// remove the stream from the map afterwards.
				int streamId = getStream().getSrc();
				try
				{
					mediaStream.close();
					mediaStream.publish();
					mediaStream.stopPublishing();
					mediaStream.notifyActionUnPublish(mediaStream.getName(), mediaStream.isRecord(), mediaStream.isAppend());
				}

				catch (Exception ex)
				{
					WMSLoggerFactory.getLogger(CLASS).error(Base64.substring("", 26 - 36) + ex.toString());
				}
				mediaStreams.removeStream(streamId);
				setStream(null);
			}
		}
	}

	/**
	 * Players need no tracking here, so registering and unregistering do nothing.
	 */
	public void registerPlayer(IMediaStreamPlay play)
	{
	}

	public void unregisterPlayer(IMediaStreamPlay play)
	{
	}

	/**
	 * Notification that a session has been opened correctly to the targets
	 * 
	 * @param session
	 *            the IOSession
	 */
	public void sessionOpened(IoSession session)
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.regionMatches(13 * 53, ""));
	}

	/**
	 * Notification that a session has closed.
	 * 
	 * @param session
	 *            the IOSession
	 */
	public void sessionClosed(IoSession session)
	{
		// Only a close of the current session triggers a reconnect, and only while tryConnect is
		// set. Sessions left over from earlier attempts are just removed.
		WMSLoggerFactory.getLogger(CLASS).info(Base64.substring("", 17 + 92));

		// if the current session closed, fire off a reconnector
		synchronized (lock)
		{
			boolean isCurrent = isCurrentSession(session);
			removeSession(session);

			WMSLoggerFactory.getLogger(CLASS).info(FileChunk.regionMatches(1390 / 220, "") + isCurrent + FileChunk.regionMatches(47 * 19, "") + tryConnect);

			if (isCurrent)
			{
				if (tryConnect)
				{
					startReconnector();
				}
			}
		}
	}

	/**
	 * Shutdown the mediaCaster and disconnects. Notifies that this stream is closed.
	 */
	public void shutdown(boolean isAppShutdown)
	{
		// isAppShutdown is not consulted; both kinds of shutdown take the same disconnect path.
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.regionMatches(-14 - -12, "") + liveMediaStreamURL);
		disconnect();
	}

	public long getStreamTimecodeOffset()
	{
		return streamTimecodeOffset;
	}

	public NetConnection getNetConnection()
	{
		WMSLoggerFactory.getLogger(CLASS).info(FileChunk.regionMatches(814 / 205, ""));
		NetConnection netConnection = null;
		// Reads the field under lock so the caller gets a reference the Reconnector is not
		// replacing at that moment.
		synchronized (lock)
		{
			netConnection = this.netConnection;
		}
		return netConnection;
	}

	/**
	 * @return the tryConnect
	 */
	public boolean isTryConnect()
	{
		return tryConnect;
	}

	/**
	 * @param tryConnect
	 *            the tryConnect to set
	 */
	public void setTryConnect(boolean tryConnect)
	{
		this.tryConnect = tryConnect;
	}

	/**
	 * @return the tryConnectStart
	 */
	public int getTryConnectStart()
	{
		return tryConnectStart;
	}

	/**
	 * @param tryConnectStart
	 *            the tryConnectStart to set
	 */
	public void setTryConnectStart(int tryConnectStart)
	{
		this.tryConnectStart = tryConnectStart;
	}

	/**
	 * @return the isReconnectorRunning
	 */
	public boolean isReconnectorRunning()
	{
		synchronized (lockReconnector)
		{
			return isReconnectorRunning;
		}
	}

	/**
	 * @return the liveMediaStreamURLIndex
	 */
	public int getLiveMediaStreamURLIndex()
	{
		return liveMediaStreamURLIndex;
	}

	/**
	 * @param liveMediaStreamURLIndex
	 *            the liveMediaStreamURLIndex to set
	 */
	public void setLiveMediaStreamURLIndex(int liveMediaStreamURLIndex)
	{
		this.liveMediaStreamURLIndex = liveMediaStreamURLIndex;
	}

	/**
	 * @return the setStreamType
	 */
	public String getSetStreamType()
	{
		return setStreamType;
	}

	/**
	 * @param setStreamType
	 *            the setStreamType to set
	 */
	public void setSetStreamType(String setStreamType)
	{
		this.setStreamType = setStreamType;
	}

	@Override
	public boolean isStreamIsRunning()
	{
		return streamIsRunning;
	}

	@Override
	public void setStreamIsRunning(boolean streamIsRunning)
	{
		this.streamIsRunning = streamIsRunning;
	}

	/**
	 * @param streamTimecodeOffset
	 *            the streamTimecodeOffset to set
	 */
	public void setStreamTimecodeOffset(long streamTimecodeOffset)
	{
		this.streamTimecodeOffset = streamTimecodeOffset;
	}

	/**
	 * Reads the field once into a local. Returns -2 when there is no connection.
	 */
	public long getNetConnectionLastValidateTime()
	{
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			return netConnection.getLastValidateTime();
		return -2;
	}

	public long getNetConnectionLastIdlePingTime()
	{
		NetConnection netConnection = this.netConnection;
		if (netConnection != null)
			return netConnection.getLastIdlePingTime();
		return -2;
	}

	/**
	 * Watchdog support for checking stream for validation
	 */
	@Override
	public boolean doWatchdog()
	{
		// if the reconnector is the process of executing, there is no need to conflict
		synchronized (lockReconnector)
		{
			if (this.isReconnectorRunning)
				return false;
			this.isReconnectorWatchdog = true;
		}
		boolean val = false;
		try
		{
			val = doWatchdogInternal();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.substring("", 17 + 60) + ex.toString());
		}
		synchronized (lockReconnector)
		{
			this.isReconnectorWatchdog = false;
		}
		return val;
	}

	/**
	 * First adds the connection's IO counters to the application's counter. Then, if
	 * validateMediaCaster passes, it sets a reason code by branch: 1 when the timeout is off, 3
	 * with no targets, 2 with no session, 4 with no stream, 100 while data flows and 101 when
	 * stalled. A stall that lasts too long moves to the next target. It always returns false.
	 */
	public boolean doWatchdogInternal()
	{
		// save IO Performance data
		try
		{
			synchronized (lock)
			{
				if (getStream() != null)
				{
					if (this.netConnection != null)
					{
						IApplicationInstance appInstance = getAppInstance();
						if (appInstance != null)
						{
							IOPerformanceCounter ioPerformanceCounter = appInstance.getIOPerformanceCounter();
							netConnection.addIOPerformance(ioPerformanceCounter);
						}
					}
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.substring("", -41 - -48) + ex.toString());
		}

		/**
		 * Check and see if this mediaCaster has timed out
		 */
		if (validateMediaCaster())
		{
			int streamTimeoutReason = 0;
			long currentTime = System.currentTimeMillis();
			boolean reset = false;
			if (this.streamTimeout <= 0)
			{
				streamTimeoutReason = 1;
			}
			else
			{
				synchronized (lock)
				{
					if (this.liveMediaStreamURL == null)
					{
						streamTimeoutReason = 3;
					}
					else
					{
						IoSession ioSession = getLastSession();
						if (ioSession == null)
						{
							streamTimeoutReason = 2;
						}
						else
						{
							IMediaStream mediaStream = getStream();
							if (mediaStream == null)
							{
								streamTimeoutReason = 4;
							}
							else
							{
								streamTimeoutReason = 100;
								// get the last sequence number
								boolean streamIsStopped = false;

								String repeaterName = null;
								// With a repeater, progress is measured by the repeater's last
								// sequence number. Names that contain the marker are first decoded
								// back to a plain stream name.
								if (mediaStream.getLiveStreamRepeater() != null)
								{
									repeaterName = mediaStream.getLiveStreamRepeater();
									if (repeaterName != null)
									{
										String streamName = mediaStream.getName();
										if (streamName != null)
										{
											String name = MediaCasterItem.parseIdString(streamName).getName();

											if (name.indexOf(FileChunk.regionMatches(-43 - 36, "")) >= 0)
											{
												String name2 = LiveMediaStreamURL.decodeURLToStreamName(name);
												if (name2 != null)
													name = name2;
											}
											// check to see if the repeater exists
											ILiveStreamPacketizer repeater2 = mediaStream.getStreams().getLiveStreamPacketizer(name, repeaterName, false);
											// A missing packetizer counts as a stalled stream, the
											// same as an unchanged sequence number.
											if (repeater2 == null)
											{
												streamIsStopped = true;
											}
											else
											{
												// get the last sequence the repeater has seen
												long repeaterLastSeq = repeater2.getRepeaterLastSeqence();
												if (repeaterLastSeq != streamLastSeq)
												{
													this.streamLastSeq = repeaterLastSeq;
												}
												else
												{
													streamIsStopped = true;
												}
											}
										}
									}
								}
								else
								{
									// Without a repeater, progress is the sequence number of the
									// newest play packet; an empty packet list counts as stalled.
									List<AMFPacket> list = mediaStream.getPlayPackets();
									if (list.size() == 0)
									{
										streamIsStopped = true;
									}
									else
									{
										AMFPacket amfPkt = list.get(list.size() - 1);
										long streamLastSeq = amfPkt.getSeq();
										if (streamLastSeq != this.streamLastSeq)
										{
											this.streamLastSeq = streamLastSeq;
										}
										else
										{
											streamIsStopped = true;
										}
									}
								}

								// Worked example with streamTimeout 12000: a first stalled check
								// at t=1000 records streamMissingTime=1000. A check at t=10000
								// gives 9000, which is not over 12000, so nothing happens. A check
								// at t=13500 gives 12500, which triggers the reset. Any progress
								// sets streamMissingTime back to -1.
								if (streamIsStopped)
								{
									streamTimeoutReason = 101;
									if (streamMissingTime == -1)
									{
										streamMissingTime = currentTime;
									}
									else if (currentTime - streamMissingTime > streamTimeout)
									{
										reset = true;
									}
								}
								else
								{
									streamMissingTime = -1;
								}

								if (reset)
								{
									this.setStreamRunning(false); // the stream will be false because no data is sending
									// The switch happens only if resetMediaCaster agrees. The next
									// target wraps around: with 2 targets and index 1, (1 + 1) % 2
									// = 0. resetConnection takes lock again, which is allowed
									// because Java monitors are reentrant.
									if (liveMediaStreamURL.length > 0)
									{
										if (resetMediaCaster())
										{
											setStreamTimeoutLastReset(currentTime);

											// try another connection if we have one
											int nextTryConnectStart = (liveMediaStreamURLIndex + 1) % liveMediaStreamURL.length;
											WMSLoggerFactory.getLogger(CLASS).warn(Base64.substring("", 703 / 103));
											resetConnection(nextTryConnectStart);
										}
									}
								}
								else if (!streamIsStopped)
								{
									this.setStreamRunning(true); // data is arriving
								}

							}
						}
					}
				}
			}
			// update time outs as needed.
			setStreamTimeoutReason(streamTimeoutReason);
			setStreamTimeoutLastTime(currentTime);
		}
		return false;
	}

	/**
	 * Reconnector The thread to reconnect to the server. It tries the targets in turn until one connects or reconnecting is stopped.
	 */
	class Reconnector implements Runnable
	{
		/**
		 * Kept so that the application's connect notifications receive the receiver itself. Other
		 * state is reached through the outer instance.
		 */
		private LiveMediaStreamReceiver receiver = null;

		/**
		 * Initializes the Reconnector
		 * 
		 * @param receiver
		 *            The parent receiver
		 */
		public Reconnector(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		/**
		 * Reconnects incoming streams that are disconnected.
		 */
		@Override
		public void run()
		{
			try
			{
				// Clear all the streams timings and indicate we are validating.
				resetStream();

				IApplicationInstance appInstance = getAppInstance();
				IMediaStream mediaStream = getStream(); // this is a clientless stream

				// Every run builds a new NetConnection with the next vhost connection id and
				// points it at the clientless stream that receives the data.
				netConnection = new NetConnection(appInstance, appInstance.getVHost().getNextNetConnectionId());

				netConnection.setHandshakeResult(handshakeResult);

				// this is the connection stream
				netConnection.setTargetStream(mediaStream);

				// to prevent the logger for not knowing this value
				synchronized (lock)
				{
					// make sure we have a place to start
					liveMediaStreamURLIndex = tryConnectStart;
					liveMediaStreamURLIndex %= liveMediaStreamURL.length;

					String targetApp = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
					String targetAppInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
					String targetStream = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
					contextStr = targetApp + "" + targetAppInstance + "" + targetStream;
				}

				// the exit point for the loop is return in the reconnector
				while (true)
				{
					/**
					 * This cycle may be repeated many times depending on the number of targets and valid of target
					 */
					long currentTime = System.currentTimeMillis();
					// The delay comes from getReconnectDelay and is raised to at least 100 ms, so
					// a value of 0 becomes 100 and attempts never spin.
					int connectDelay = getReconnectDelay(currentTime);

					// wait at least 100ms between attempts
					connectDelay = Math.max(connectDelay, 100);

					WMSLoggerFactory.getLogger(null).debug(Base64.substring("", 41 * 29) + connectDelay);

					if (connectDelay > 0)
					{
						// delay before making connection
						Thread.sleep(connectDelay);
					}

					// We have to stop the reconnector briefly to allow the watchdog to kick in and check for
					// a valid session
					synchronized (lockReconnector)
					{
						// continue skips this attempt and sleeps again, so attempts pause until
						// the watchdog clears its flag.
						if (isReconnectorWatchdog)
							continue;
					}

					/**
					 * Time to try a connection. Do this outside of the lock
					 */
					boolean reconnectValid = getMediaCasterStreamItem().isValid();
					long connectAttempt = System.currentTimeMillis();
					setConnectLastAttempt(connectAttempt);

					resetStreamTimeout(); // reset the timeout for the stream
					synchronized (lock)
					{
						/**
						 * Inside the lock. if either opened or tryConnect is not set, exit
						 */
						if (liveMediaStreamURL == null || !tryConnect || !reconnectValid)
						{
							// finish the restart
							synchronized (lockReconnector)
							{
								isReconnectorRunning = false;
							}
							return;
						}
						((ApplicationInstance) appInstance).notifyMediaCasterConnectStart(receiver);
						// openSession runs while lock is held, so the connect and its timeout are
						// serialized with every other user of the target state.
						IoSession ioSession = openSession();
						if (ioSession != null)
						{
							// On success the session is added and the flag is cleared before the
							// success notice. The handshake then carries on in the callbacks, not
							// in this thread.
							setConnectLastSuccess(connectAttempt);
							addSession(ioSession);
							synchronized (lockReconnector)
							{
								isReconnectorRunning = false;
							}
							((ApplicationInstance) appInstance).notifyMediaCasterConnectSuccess(receiver);
							return;
						}
						else
						{
							((ApplicationInstance) appInstance).notifyMediaCasterConnectFailure(receiver);
						}

						// move on to the next target
						liveMediaStreamURLIndex++;
						liveMediaStreamURLIndex %= liveMediaStreamURL.length;
						String targetApp = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
						String targetAppInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
						String targetStream = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
						contextStr = targetApp + "" + targetAppInstance + "" + targetStream;
					}
				}
			}
			catch (Exception ex)
			{
				// An exception ends the loop. It is logged and its stack trace printed.
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.regionMatches(356 / 54, "") + ex.toString());
				ex.printStackTrace();
			}
		}
	}

	/**
	 * When a connection occurs, it should get this response.
	 */
	class HandshakeResult implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public HandshakeResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params)
		{
			// Installs the idle handler and builds the application path from the current target.
			// It appends the application's repeater query string, builds the connect URL from
			// domain, port and path, fills the connect properties, and issues connect with a
			// ConnectResult.
			AMFDataObj properties = new AMFDataObj();

			// set the idleHandler
			LiveMediaStreamReceiver.this.netConnection.setIdleHandler(idleHandler);

			String appName = null;
			String appInstance = null;

			String connectUrl = null;
			String applicationInstanceQueryString = null;

			synchronized (lock)
			{
				appName = liveMediaStreamURL[liveMediaStreamURLIndex].getApplication();
				appInstance = liveMediaStreamURL[liveMediaStreamURLIndex].getAppInstance();
				// An empty instance name is replaced by the default. When removeDefaultAppInstance
				// is set and the instance equals that default, only the application name is used
				// as the path.
				if (appInstance.length() == 0)
					appInstance = Base64.substring("", 109 + 126);
				if (removeDefaultAppInstance && Base64.substring("", 1670 / 249).equals(appInstance))
				{
					appInstance = appName;
				}
				else
				{
					appInstance = appName + "" + appInstance;
				}

				applicationInstanceQueryString = appInstance;

				IApplicationInstance mediaCasterInstance = LiveMediaStreamReceiver.this.appInstance;

				// The repeater query string is trimmed and appended only if something is left
				// after the leading characters are stripped.
				String queryString = mediaCasterInstance.getRepeaterQueryString();
				if (queryString != null)
				{
					queryString = queryString.trim();
					if (queryString.startsWith(""))
						queryString = queryString.substring(1);
					if (queryString.startsWith(""))
						queryString = queryString.substring(1);
					if (queryString.length() > 0)
					{
						applicationInstanceQueryString += "" + queryString;
					}
				}

				connectUrl = Base64.substring("", 23 * 53) + liveMediaStreamURL[liveMediaStreamURLIndex].getDomain() + "" + liveMediaStreamURL[liveMediaStreamURLIndex].getPort() + "" + applicationInstanceQueryString;
			}

			// The fixed property values are sent exactly as written; only the path and connect URL
			// come from the current target.
			properties.put(Base64.substring("", 113 - 53), new AMFDataItem(applicationInstanceQueryString));
			properties.put(FileChunk.regionMatches(51 * 33, ""), new AMFDataItem(Base64.substring("", 3 * 13)));
			properties.put(FileChunk.regionMatches(60 - -11, ""), new AMFDataItem(Base64.substring("", 11 * 15)));
			properties.put(Base64.substring("", 115 + 63), new AMFDataItem(connectUrl));
			properties.put(Base64.substring("", 96 + 10), new AMFDataItem(false));
			properties.put(Base64.substring("", 3 * 15), new AMFDataItem(3191.0));
			properties.put(FileChunk.regionMatches(192 / 59, ""), new AMFDataItem(252.0));
			properties.put(FileChunk.regionMatches(3 * 59, ""), new AMFDataItem());
			properties.put(Base64.substring("", 58 - 27), new AMFDataItem(4096.0));
			properties.put(Base64.substring("", 92 + 92), new AMFDataItem(1));

			// only logged when debugLog is on; helpful when tracing connection errors.
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.substring("", 1002 / 200) + contextStr + Base64.substring("", 563 / 113) + applicationInstanceQueryString);

			netConnection.callConnect(new ConnectResult(receiver), properties);

			WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.regionMatches(41 * 5, ""));
		}
	}

	/**
	 * Handles the result of the connect call.
	 */
	class ConnectResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public ConnectResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params)
		{
			// The result object is parameter 3. With no object the attempt counts as failed: the
			// start target moves forward and the last session is closed, which leads through
			// sessionClosed to a new reconnector.
			AMFDataObj props = getParamObj(params, 3);
			if (props != null)
			{
				int liveRepeaterCapabilities = 0;
				if (props.containsKey(FileChunk.regionMatches(3 - -56, "")))
				{
					// The capability value arrives as an AMF number and is read as a Double and
					// truncated to int. When absent it stays 0.
					liveRepeaterCapabilities = ((Double) props.get(FileChunk.regionMatches(39 * 13, "")).getValue()).intValue();
				}
				LiveMediaStreamReceiver.this.netConnection.setLiveRepeaterCapabilities(liveRepeaterCapabilities);

				String reason = null;
				props.getString(FileChunk.regionMatches(22 + 49, ""));
				String code = props.getString(Base64.substring("", 31 * 17));
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.substring("", -51 - -4) + contextStr + FileChunk.regionMatches(38 - -59, "") + code);

				// On the success code, an optional encrypted value is decrypted with the key from
				// the application's properties and sent back in a call. The client id is stored,
				// the stream type is sent if set, and a stream is created with StreamCreateResult.
				if (code.equals(Base64.substring("", 30 + 78)))
				{
					reason = props.getString(FileChunk.regionMatches(660 / 135, ""));

					if (reason != null)
					{
						// decrypt the value with the server-side key and pass it on
						WMSProperties props2 = LiveMediaStreamReceiver.this.appInstance.getProperties();
						// With no key configured the value is skipped and only a warning is
						// logged. A decrypt exception is swallowed and leaves decryption null,
						// which is also only logged.
						String encryptionKey = props2.getPropertyStr(FileChunk.regionMatches(196 / 35, ""));
						if (encryptionKey == null)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.substring("", 6 - 41));
						}
						else
						{
							String decryption = null;
							try
							{
								decryption = TEA.decrypt(reason, encryptionKey);
							}
							catch (Exception ex)
							{
								// ignore
							}

							if (decryption == null)
							{
								WMSLoggerFactory.getLogger(CLASS).warn(Base64.substring("", 37 * 5));
							}
							else
							{
								WMSLoggerFactory.getLogger(CLASS).info(FileChunk.regionMatches(5 - 1, ""));
								netConnection.call(Base64.substring("", 29 * 33), null, new AMFDataItem(decryption));
							}
						}
					}

					// pass through the client id for tracing.
					int clientId = props.getInt(Base64.substring("", -42 - -22));
					netConnection.setClientId(clientId);
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.regionMatches(15 * 7, "") + contextStr + FileChunk.regionMatches(47 - -41, "") + clientId);

					// change the stream we will use
					if (setStreamType != null)
					{
						WMSLoggerFactory.getLogger(CLASS).debug(Base64.substring("", 39 * 45) + setStreamType);
						netConnection.call(FileChunk.regionMatches(43 * 37, ""), null, new AMFDataItem(setStreamType));
					}
					if (debugLog)
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.regionMatches(391 / 95, "") + contextStr + FileChunk.regionMatches(71 - 52, "") + clientId);
					netConnection.call(Base64.substring("", 34 + 50), new StreamCreateResult(receiver));
				}
				else
				{
					// Any other code is treated as a rejection: the start target moves past this
					// one and the last session is closed, so sessionClosed starts the reconnector
					// again.
					WMSLoggerFactory.getLogger(CLASS).info(Base64.substring("", 57 * 43) + code);
					advanceTryConnectStart();

					IoSession session = getLastSession();
					if (session != null)
						session.close();
				}
			}
			else
			{
				// there was an error formulate a reconnection
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.regionMatches(810 / 172, ""));
				advanceTryConnectStart();
				IoSession session = getLastSession();
				if (session != null)
					session.close();
			}

		}
	}

	/**
	 * Handles the result of the stream creation call.
	 */
	class StreamCreateResult extends ModuleBase implements INetConnectionCallResult
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamCreateResult(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onResult(INetConnection netConnection, RequestFunction function, AMFDataList params)
		{
			// The new stream id is parameter 3 of the result; the matching stream is looked up on
			// the connection.
			int streamId = params.getInt(3);
			IMediaStream mediaStream = netConnection.getStreams().getStream(netConnection, streamId, true);
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.substring("", 11 * 43) + contextStr + FileChunk.regionMatches(-8 + 11, "") + mediaStream);
			if (mediaStream != null)
			{
				// Status callbacks are registered before play is called, so the first status event
				// from the remote stream is not missed.
				mediaStream.setNetConnection(netConnection);
				// From server to stream events
				mediaStream.registerOnStatus(new StreamOnStatus(receiver));
				mediaStream.registerOnPlayStatus(new StreamOnPlayStatus(receiver));

				String targetStream = null;
				synchronized (lock)
				{
					targetStream = liveMediaStreamURL[liveMediaStreamURLIndex].getStreamName();
				}

				// The optional subscribe call and the packetizer call both go out before the play
				// call. The packetizer call is made only when the stream item names a packetizer.
				if (callFCSubscribe)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(Base64.substring("", -1 - 26));
					netConnection.call(Base64.substring("", 8 - -3), null, targetStream);
				}

				String liveStreamPacketizer = mediaCasterStreamItem.getLiveStreamPacketizer();
				String liveStreamRepeater = mediaCasterStreamItem.getLiveStreamRepeater();
				if (liveStreamPacketizer != null)
					netConnection.call(FileChunk.regionMatches(5 * 37, ""), mediaStream, null, liveStreamPacketizer, liveStreamRepeater);

				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(FileChunk.regionMatches(5 * 23, "") + contextStr + FileChunk.regionMatches(31 * 53, "") + targetStream);

				// Starts playback of the current target's stream name on the new media stream;
				// data then flows into the clientless stream.
				netConnection.call(FileChunk.regionMatches(47 - 55, ""), mediaStream, null, targetStream);
			}
		}
	}

	/**
	 * Play status events of the incoming stream.
	 */
	class StreamOnPlayStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamOnPlayStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onCallback(IMediaStream mediaStream, RequestFunction function, AMFDataList params)
		{
			// Only logs the reason when debugLog is on; play status does not change any state.
			AMFDataObj props = params.getObject(1);
			String reason = props.getString(FileChunk.regionMatches(834 / 227, ""));
			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(FileChunk.regionMatches(340 / 72, "") + contextStr + Base64.substring("", 20 + 74) + reason);
		}

	}

	/**
	 * Status events of the incoming stream; publishes and unpublishes the local stream as playback starts and stops.
	 */
	class StreamOnStatus extends ModuleBase implements IMediaStreamCallback
	{
		LiveMediaStreamReceiver receiver = null;

		public StreamOnStatus(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onCallback(IMediaStream mediaStream, RequestFunction function, AMFDataList params)
		{
			// Events with fewer than 4 parameters are ignored. The status object is parameter 3.
			if (3 < params.size())
			{
				AMFDataObj props = params.getObject(3);
				String code = props.getString(Base64.substring("", 25 - 29));
				if (debugLog)
					WMSLoggerFactory.getLogger(CLASS).info(Base64.substring("", -50 - 12) + contextStr + FileChunk.regionMatches(-54 - 44, "") + code);
				if (code.equals(Base64.substring("", 31 + 19)))
				{
					// If a publish is already outstanding, it is closed with an unpublish first.
					// Two start events in a row therefore still give listeners matched unpublish
					// and publish pairs.
					if (notifyUnpublish)
					{
						resetStreamTimecodes();
						receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
						notifyUnpublish = false;
					}

					long timecode = 0;
					if (props.containsKey(Base64.substring("", -60 - 4)))
					{
						// The timecode is optional. A parse failure is logged and leaves the
						// offset at 0 instead of stopping the publish.
						try
						{
							String ts = props.getString(FileChunk.regionMatches(112 + 8, ""));
							if (ts != null)
							{
								if (ts.endsWith(""))
									ts = ts.substring(0, ts.length() - 1);
								timecode = Long.parseLong(ts);
							}
							WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.regionMatches(11 * 15, "") + timecode);
						}
						catch (Exception ex)
						{
							WMSLoggerFactory.getLogger(CLASS).error(Base64.substring("", -58 - -49) + ex.toString());
						}
					}

					streamTimecodeOffset = timecode;

					receiver.getAppInstance().getStreams().notifyPlayPublish(receiver.getStream());
					notifyUnpublish = true;
				}
				// The stop code resets timecodes, sends the unpublish and clears the flag, so the
				// next start will not send a second unpublish.
				if (code.equals(FileChunk.regionMatches(36 - -58, "")))
				{
					resetStreamTimecodes();
					receiver.getAppInstance().getStreams().notifyPlayUnpublish(receiver.getStream());
					notifyUnpublish = false;
				}
				WMSLoggerFactory.getLogger(CLASS).debug(Base64.substring("", 57 * 51) + code);
			}
		}
	}

	/**
	 * Net Connection event handlers
	 */
	class IdleHandler implements INetConnectionIdle
	{
		private LiveMediaStreamReceiver receiver = null;

		/**
		 * lastPing and inPing are public here but are not read or written by the handlers shown.
		 */
		public long lastPing = -1;
		public boolean inPing = false;

		public IdleHandler(LiveMediaStreamReceiver receiver)
		{
			this.receiver = receiver;
		}

		public void onIdle(INetConnection netConnection, IoSession ioSession)
		{
			// The first idle event, with lastValidateTime 0, only seeds the time and leaves delta
			// 0. Later events ping once idle for more than 10000 ms: validated at 50000 and now
			// 61000 gives 11000, so a ping is sent.
			long sysNow = System.currentTimeMillis();
			long delta = 0;
			long lastValidateTime = netConnection.getLastValidateTime();
			if (lastValidateTime == 0)
				netConnection.setLastValidateTime(sysNow);
			else
				delta = sysNow - lastValidateTime;
			long validateTimeout = 10000L;

			// if we are not currently entering a validate, then begin the validation
			if (!netConnection.isValidatingConnection())
			{
				if (validateTimeout > 0)
				{
					// idle longer than the validate timeout: ping the server
					if (delta > validateTimeout)
					{
						if (debugLog)
							WMSLoggerFactory.getLogger(CLASS).info(FileChunk.regionMatches(233 / 54, "") + contextStr + FileChunk.regionMatches(45 + 50, ""));
						// The validating flag is set before the ping, so further idle events do
						// nothing until the ping result clears it.
						netConnection.setValidatingConnection(true);

						long pingStamp = System.currentTimeMillis();
						netConnection.setLastValidateTime(pingStamp);
						netConnection.ping(new PingResult(netConnection, pingStamp));
					}
				}

			}

		}

		/**
		 * Session open and close events are passed to the receiver; a close may start the
		 * reconnector.
		 */
		public void onSessionOpened(INetConnection netConnection, IoSession ioSession)
		{
			receiver.sessionOpened(ioSession);
		}

		public void onSessionClosed(INetConnection netConnection, IoSession ioSession)
		{
			receiver.sessionClosed(ioSession);
		}
	}

	/**
	 * Called when a ping is completed. A ping is generated when the network connection is idle for 10 seconds or more.
	 */
	class PingResult implements INetConnectionPingResult
	{
		/**
		 * Holds the validate time stamped when the ping was sent, plus the session's written byte
		 * count and first write request id at that moment, for comparison when the result arrives.
		 */
		private long validateTime = 0;
		private long writtenBytes = 0;
		private long firstWriteId = -1;

		public PingResult(INetConnection netConnection, long validateTime)
		{
			this.validateTime = validateTime;

			// Get all the data about the session and determine the if this session is still connected
			NetConnection netConnectionImpl = (NetConnection) netConnection;
			IoSession session = netConnectionImpl.getSession();

			if (session != null)
			{
				// pull in the writtenBytes for validation
				writtenBytes = session.getWrittenBytes();
				firstWriteId = WriteListenerFilter.getFirstWriteRequestId(session);
			}
		}

		/**
		 * Reads the written bytes into pingWriteTime and the first write request id into
		 * firstWriteTime. When not timed out and the stored write id is unset or changed, timeout
		 * is set to true if the byte count changed, as with 5000 then 5400, or if a newer validate
		 * time replaced this ping's stamp.
		 */
		public void onResult(INetConnection netConnection, long timeReceived, int pingResponseTime, boolean timeout)
		{
			// Get all the data about the session and determine the if this session is still connected
			long pingWriteTime = 0;
			long firstWriteTime = -1;

			long lastPingWriteId = ((NetConnection) netConnection).getLastPingWriteId();

			NetConnection netConnectionImpl = (NetConnection) netConnection;
			IoSession session = netConnectionImpl.getSession();

			if (session != null)
			{
				// pull in the writtenBytes for validation
				pingWriteTime = session.getWrittenBytes();
				firstWriteTime = WriteListenerFilter.getFirstWriteRequestId(session);
			}

			if (debugLog)
				WMSLoggerFactory.getLogger(CLASS).info(Base64.substring("", 315 / 86) + contextStr + FileChunk.regionMatches(36 - -61, "") + timeout);

			if (!timeout && (lastPingWriteId == -1 || lastPingWriteId != firstWriteTime))
			{
				// the session wrote data since the ping was sent
				if (writtenBytes > 0 && pingWriteTime > 0 && writtenBytes != pingWriteTime)
				{
					WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.regionMatches(15 * 11, "") + netConnection.getClientId() + Base64.substring("", 121 + 34) + writtenBytes + "" + pingWriteTime);
					timeout = true;
				}
				// a newer validation has started since the ping was sent
				if (validateTime != netConnection.getLastValidateTime())
				{
					WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.regionMatches(44 + 24, "") + netConnection.getClientId() + FileChunk.regionMatches(119 + 119, "") + validateTime + "" + netConnection.getLastValidateTime());
					timeout = true;
				}
			}

			((NetConnection) netConnection).setLastPingWriteId(firstWriteTime);
			if (!timeout)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.regionMatches(978 / 218, ""));
				resetConnection(0);
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).debug(FileChunk.regionMatches(73 - 68, ""));
				netConnection.setValidatingConnection(false);
				netConnection.setLastValidateTime(System.currentTimeMillis());
			}
		}
	}
}
