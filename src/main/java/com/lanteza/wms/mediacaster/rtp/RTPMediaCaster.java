/*
 * Pulls a live stream whose session description comes from a data provider loaded by class name,
 * turns that description into an RTP session, and keeps it alive. init reads settings, loads the
 * provider and calls connect, which hands a Reconnector to the virtual host's thread pool. The
 * Reconnector loops, asking the provider for a description and calling openRTPSession until a
 * session exists or the caster is no longer connected. doWatchdog watches the stream's play
 * packets and, after streamTimeout of no progress, calls forceReset, which closes the session and
 * schedules a new Reconnector. The inherited lock guards session, provider and connected state,
 * while stateLock guards only the reconnecting and watchdogRunning flags.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.List;

import org.apache.mina.common.IoSession;

public class RTPMediaCaster extends MediaCaster {
	
	/**
	 * Values for rtpRequestTransportMode; the field starts at UDP and init replaces it with the
	 * application instance's setting.
	 */
	public static final int RTSPTRANSPORTMODE_UNKNOWN = 0;
	public static final int RTSPTRANSPORTMODE_INTERLEAVE = 1;
	public static final int RTSPTRANSPORTMODE_UDP = 2;
	public static final int RTSPTRANSPORTMODE_TUNNEL = 3;

	
	/**
	 * Set by scheduleReconnect while a Reconnector is pending or running and cleared when it
	 * exits, so at most one runs at a time; doWatchdog does nothing while it is set.
	 */
	private boolean reconnecting = false;
	/**
	 * While set, the Reconnector skips its attempt and sleeps again.
	 */
	private boolean watchdogRunning = false;
	/**
	 * Guards only the two flags above, apart from lock, so they can be tested and set without
	 * waiting on a connect attempt, which holds lock while it runs.
	 */
	private Object stateLock = new Object();

	private String streamName = null;
	/**
	 * True from connect until disconnect; the Reconnector stops once it is false, and onDisconnect
	 * only resets while it is true.
	 */
	private boolean connected = false;	
	
	/**
	 * Non-null only after openRTPSession fully set up a stream; the Reconnector uses it as its
	 * success test.
	 */
	private RTPSession rtpSession = null;
	
	/**
	 * Stays null if loading fails, and every use checks for null.
	 */
	private IRTPSessionDescriptionDataProvider dataProvider = null; 
	private IRTPSessionDescriptionSessionHandler sessionHandler = new RTPSessionDescriptionSessionHandler();
	
	/**
	 * Default class name, replaced in init by a property if one is set.
	 */
	private String dataProviderClassName = FileChunk.regionMatches(680 / 168, "");

	/**
	 * Cleared after a port-validation failure so repeated attempts don't log the same warnings,
	 * and set again after a successful connect.
	 */
	private boolean logPortWarnings = true;
	   	
	private int reconnectCount = 0;
	
	private int rtpRequestTransportMode = RTSPTRANSPORTMODE_UDP;
	   
	   
	public RTPMediaCaster() {
		mediaCasterType = 3;
		
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.regionMatches(120 - 85, "") + this.hashCode() + "");
	}

	/**
	 * super.init must run first because getProperties and getAppInstance depend on it; streamName
	 * is assigned before connect because the Reconnector reads it from another thread.
	 */
	@Override
	public void init(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterItem, IApplicationInstance appInstance, String streamName, String outputStreamName) {
		super.init(mediaCasterStreamItem, mediaCasterItem, appInstance, streamName, outputStreamName);
		
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(Base64.substring("", 31 * 23) + this.hashCode() + "");

		rtpRequestTransportMode = appInstance.getMediacasterRTPRTSPRTPTransportMode();
		this.streamTimeout = this.getProperties().getPropertyInt(FileChunk.regionMatches(-23 - 61, ""), this.streamTimeout);
		this.dataProviderClassName = this.getProperties().getPropertyStr(Base64.substring("", 41 * 55), dataProviderClassName);

		loadDataProvider();

		this.streamName = streamName;
		
		connect();
	}

	/**
	 * Creates the provider through its no-argument constructor and calls init(this) under lock;
	 * any failure, such as an unknown class or a failed cast, is logged and leaves dataProvider
	 * null.
	 */
	private final void loadDataProvider() {
		try {
			Class providerClass = Class.forName(this.dataProviderClassName);
			if (providerClass != null) {				
				synchronized(lock) {
					dataProvider = (IRTPSessionDescriptionDataProvider) providerClass.newInstance();
					dataProvider.init(this);
				}
			}
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.substring("", 41 * 17) + this.dataProviderClassName + Base64.substring("", 538 / 106) + e.toString());
		}
	}
	
	/**
	 * Returns null when no provider is loaded. streamIndex is the Reconnector's attempt number, 0
	 * on the first try, 1 on the second, and so on.
	 */
	public RTPSessionDescriptionData getStreamInfo(String streamName, int streamIndex) {
		RTPSessionDescriptionData streamInfo = null;
		
		if(dataProvider != null)
			streamInfo = dataProvider.getSessionDescriptionData(this.getAppInstance(), streamName, streamIndex, this.sessionHandler, this);
		
		return streamInfo;
	}

	public void onSessionStart(RTPSession rtpSession) {
		if(dataProvider != null)
			dataProvider.sessionStart(rtpSession);
	}

	/**
	 * Replaces any open session. The description is decoded into an RTPStream, then a session is
	 * registered, the stream is announced or created, each track is set up and played, and
	 * recording starts. The field is set only when the stream exists, so a failed open leaves
	 * rtpSession null.
	 */
	public void openRTPSession(RTPSessionDescriptionData streamInfo) {
		synchronized(lock) {
			if(rtpSession != null)
				closeRTPSession();

			String sdpStr = streamInfo.getSessionDescriptionData();
			
			IApplicationInstance appInstance = this.getAppInstance();
			RTPContext rtpContext = appInstance.getVHost().getRTPContext();

			RTPSessions rtpSessions = rtpContext.getSessions();
			String sessionId = rtpSessions.getNextSessionId();
			// The name joins application name, instance name and stream name with empty
			// separators, for example "live" + "_definst_" + "cam1" gives "live_definst_cam1".
			String sessionName = appInstance.getApplication().getName()+ "" + appInstance.getName() + "" + this.streamName;
			RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpContext, sessionName, sdpStr);
			rtpStream.setRTSPPull(streamInfo.isPortsNegotiated());

			// When ports were not negotiated, every track's incoming RTP port, and its RTCP port
			// if the track uses RTCP, is checked; a port of 0 or less is not checked. One bad port
			// rejects the whole stream before any port pair is acquired.
			if(!streamInfo.isPortsNegotiated()) {
				boolean isValid = true;

				List rtpTrackNames = rtpStream.getTrackNames();
				for (String trackName : (List<String>) rtpTrackNames) {
					RTPTrack rtpTrack = rtpStream.getTrack(trackName);
					if(rtpTrack == null)
						continue;
					int rtpInPort = rtpTrack.getRTPInPortNum();
					int rtcpInPort = rtpTrack.getRTCPInPortNum();

					boolean isRTPValid = true;
					boolean isRTCPValid = true;
					if (rtpInPort > 0)
						isRTPValid = appInstance.isRTPIncomingDatagramPortValid(rtpInPort);
					if (rtpTrack.isRTCP() && rtcpInPort > 0)
						isRTCPValid = appInstance.isRTPIncomingDatagramPortValid(rtcpInPort);

					if(!isRTPValid) {
						if(logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.regionMatches(275 / 55, "") + sessionName + FileChunk.regionMatches(33 - 4, "") + rtpInPort);
						isValid = false;
					}

					if(!isRTCPValid) {
						if(logPortWarnings)
							WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(Base64.substring("", 114 + 52) + sessionName + Base64.substring("", 55 * 9) + rtcpInPort);
						isValid = false;
					}
				}

				// Ports are not valid: don't attempt to play from this stream
				if(!isValid) {
					logPortWarnings = false;
					rtpSessions.removeSession(sessionId);
					return;
				}

				// Reached only when every port passed, so port pairs are acquired for all tracks
				// or for none.
				for (String trackName : (List<String>) rtpTrackNames) {
					RTPTrack rtpTrack = rtpStream.getTrack(trackName);
					if(rtpTrack == null)
						continue;
					int rtpInPort = rtpTrack.getRTPInPortNum();
					if(rtpInPort > 0)
						rtpContext.acquireUDPPortPair(rtpInPort);
				}
			}

			// A local that shadows the field; it is copied to the field only once the stream
			// exists.
			RTPSession rtpSession = new RTPSession(sessionId);
			rtpSessions.addSession(rtpSession);

			rtpStream.setMode(2);

			rtpSession.addRTSPStream(rtpStream);
			rtpSession.setAppInstance(appInstance);

			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());

			String[] streams = ModuleUtils.decodeStreamExtension(streamName, mediaCasterStreamItem.getStreamExt());
			String outputStreamNames = streams[0];
			String outputStreamExt = streams[1];
			rtpStream.setStreamName(outputStreamNames);
			rtpStream.setStreamNameLogging(outputStreamNames);
			rtpStream.setStreamExt(outputStreamExt);
			rtpStream.setStreamType(mediaCasterDef.getStreamType());
			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);

			rtpSessions.notifySessionCreate(appInstance, rtpSession);

			RTPRequestStatus status = new RTPRequestStatus();

			rtpStream.announce(status);

			// announce may already have created the stream; streamExists is checked again because
			// createStream may also fail to create it.
			if (!rtpStream.streamExists())
				rtpStream.createStream(status);

			if (rtpStream.streamExists()) {
				this.setStream(rtpStream.getStream());
			
				List trackNames = rtpStream.getTrackNames();
				for (String trackName : (List<String>) trackNames) {
					RTPTrack track = rtpStream.getTrack(trackName);
					if(track == null)
						continue;

					track.setup(status, null);
					track.play(status, false);
				}

				rtpStream.record(status);

				rtpStream.getMetadataPacket();

				this.rtpSession = rtpSession;
				this.onSessionStart(rtpSession);
			}

			// Removes the session id when this attempt produced no stream, just as the
			// port-failure path does.
			if (this.rtpSession == null)
				rtpSessions.removeSession(sessionId);
		}
	}

	/**
	 * Tells the provider to stop even when no session is open, then shuts the session down,
	 * removes the live stream packetizer and clears the stream. Setting streamMissingTime and
	 * streamLastSeq to -1 makes the watchdog start a new timeout measurement for the next session.
	 */
	public void closeRTPSession() {
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.regionMatches(71 - 70, "") + this.hashCode() + "" + this.appInstance.getContextStr() + "" + this.streamName + "");
		
		synchronized(lock) {
			if (dataProvider != null)
				dataProvider.sessionStop(this.rtpSession);

			RTPSession rtpSession = this.rtpSession;
			
			if(rtpSession != null) {
				
				IApplicationInstance appInstance = this.getAppInstance();
				RTPContext rtpContext = appInstance.getVHost().getRTPContext();
				
				rtpContext.shutdownRTPSession(rtpSession);
							
				IMediaStream wms = this.getStream(); 
				if (wms != null)
					appInstance.getStreams().removeLiveStreamPacketizer(wms.getName());
				
				this.setStream(null);
			}
			
			this.rtpSession = null;
			this.streamMissingTime = -1;
			this.streamLastSeq = -1;
		}
	}


	/**
	 * Always returns true; the actual connect happens later on the pool thread.
	 */
	public boolean connect() {
		synchronized(lock) {
			connected = true;

			scheduleReconnect();
			
			return true;
		}
	}

	/**
	 * The test and set happen under stateLock, but the task is submitted after the lock is
	 * released. A call made while reconnecting is true does nothing.
	 */
	private final void scheduleReconnect() {
		boolean reconnect = false;
		synchronized(stateLock) {
			if(!reconnecting) {
				reconnect = true;
				reconnecting = true;
			}
		}

		if(reconnect)
			this.getAppInstance().getVHost().getThreadPool().execute(new Reconnector(this));
	}

	/**
	 * No per-player bookkeeping is done; both methods are empty.
	 */
	public void registerPlayer(IMediaStreamPlay player) {
	}

	public void unregisterPlayer(IMediaStreamPlay player) {
	}

	public void sessionOpened(IoSession session) {
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.regionMatches(41 * 33, ""));
	}

	public void sessionClosed(IoSession session) {
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.regionMatches(547 / 145, ""));		
	}

	

	
	/**
	 * connected is cleared before the close, so a running Reconnector exits at its next check and
	 * provider disconnect callbacks no longer reset.
	 */
	public void disconnect() {
		synchronized(lock) {
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.regionMatches(54 - -20, "") + this.hashCode() + "" + this.appInstance.getContextStr() + "" + this.streamName + "");

			connected = false;
			
			closeRTPSession();
		}
	}

	/**
	 * If a Reconnector is already pending, scheduleReconnect does nothing and that Reconnector
	 * opens the new session.
	 */
	@Override
	public void forceReset() {
		synchronized(lock) {
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.regionMatches(41 + 102, "") + this.hashCode() + "" + this.appInstance.getContextStr() + "" + this.streamName + FileChunk.regionMatches(71 + 61, ""));

			closeRTPSession();
			scheduleReconnect();
		}
	}

	/**
	 * Resets only a stream that implements IMediaStreamTimecodeControl; any other stream just gets
	 * a warning.
	 */
	public void resetStreamTimecodes() {
		IMediaStream wms = this.getStream();
		if(wms != null) {
			if(wms instanceof IMediaStreamTimecodeControl) {
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).debug(FileChunk.regionMatches(374 / 67, ""));
				((IMediaStreamTimecodeControl)wms).resetTimecodes();
			} else {
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).warn(FileChunk.regionMatches(32 + 47, ""));				
			}
		}
	}
	
	
	/**
	 * cascade is not used; shutting down is the same as disconnect.
	 */
	public void shutdown(boolean cascade) {
		WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.regionMatches(86 - 37, "") + this.hashCode() + "" + this.appInstance.getContextStr() + "" + this.streamName + Base64.substring("", 7 - -3) + this.streamName);
		
		disconnect();
	}

	/**
	 * Skipped while a reconnect is pending. Marking watchdogRunning makes the Reconnector wait. An
	 * exception from the check is logged, and the flag is cleared afterward either way.
	 */
	@Override
	public boolean doWatchdog() {
		synchronized(stateLock) {
			if(reconnecting)
				return false;
			watchdogRunning = true;
		}
		
		boolean ret = false;
		try {
			ret = doWatchdogInternal();
		} catch(Exception e) {
			WMSLoggerFactory.getLogger(MediaCaster.class).error(FileChunk.regionMatches(-84 + 92, "") + e.toString());	
		}
		
		synchronized(stateLock) {
			watchdogRunning = false;
		}
		
		return ret;
	}

	
	/**
	 * Returns false on every path. doIdle may tell it to skip the timeout check. The stream stalls
	 * when the play packet list is empty or the last entry's sequence number equals the one seen
	 * last time (for example 40, then 40 again). With streamTimeout 12000, a stall seen at t=0
	 * records streamMissingTime=0, at t=5000 the offset is 5000, and at t=13000 the offset 13000
	 * exceeds 12000, so it times out.
	 */
	public boolean doWatchdogInternal() {
		boolean skipTimeoutCheck = false;
		synchronized(lock) {
			if(dataProvider != null)
				skipTimeoutCheck = dataProvider.doIdle(this);
		}

		// When validation fails, no reason or time is recorded.
		if(validateMediaCaster()) {
			int reason = 0;
			boolean timedOut = false;
			long timeOffset = 0;
			long currentTime = System.currentTimeMillis();
			
			// The reason stays 0 when the provider asked to skip, and becomes 1 when streamTimeout
			// is 0 or less, which turns timeouts off.
			if(skipTimeoutCheck)
				reason = 0;
			else if(streamTimeout <= 0)
				reason = 1;
			else {
				synchronized(lock) {
					if(rtpSession == null) {
						// No open session
						reason = 6;
					} else {
						IMediaStream wms = getStream();
						if(wms == null) {
							// Stream null
							reason = 4;
						} else {
							reason = 100;

							boolean wmsTimedOut = false;

							List playPackets = wms.getPlayPackets();
							if(playPackets.size() == 0) {
								// No packets in packet window
								wmsTimedOut = true;
							} else {
								AMFPacket oldestPacket = (AMFPacket)playPackets.get(playPackets.size()-1);
								if(oldestPacket.getSeq() != streamLastSeq)
									streamLastSeq = oldestPacket.getSeq();
								else {
									// Packet window not changing
									wmsTimedOut = true;
								}
							}
							
							if(wmsTimedOut) {
								reason = 101;

								if(streamMissingTime == -1) {
									streamMissingTime = currentTime;
								} else {
									timeOffset = currentTime - streamMissingTime;
									if(timeOffset > streamTimeout)
										timedOut = true;
								}
							} else
								streamMissingTime = -1;

							// If resetMediaCaster refuses, streamMissingTime is kept, so the next
							// pass times out again.
							if(timedOut) {
								if(resetMediaCaster()) {
									WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.regionMatches(21 * 45, "") + this.hashCode() + "" + this.appInstance.getContextStr() + "" + this.streamName + Base64.substring("", 31 + 68) + this.streamTimeout + Base64.substring("", -1 - -4) + timeOffset + FileChunk.regionMatches(67 + 7, "") + reason );
									setStreamRunning(false);
									setStreamTimeoutLastReset(currentTime);
									forceReset();
								}
							} else
								if(!wmsTimedOut)
									setStreamRunning(true);
						}
					}
				}
			}

			setStreamTimeoutReason(reason);
			setStreamTimeoutLastTime(currentTime);
		}
		
		return false;
	}

	/**
	 * Lets the provider report a lost source; it resets only while connected, so callbacks after
	 * disconnect don't restart the caster.
	 */
	class RTPSessionDescriptionSessionHandler implements IRTPSessionDescriptionSessionHandler {
		public void onDisconnect() {
			synchronized(lock) {
				if(connected) {
					RTPMediaCaster.this.forceReset();
				}				
			}
		}
	}

	/**
	 * Runs on a pool thread until it opens a session, the caster is disconnected, or the stream
	 * item becomes invalid. Each of these exits, and any exception, clears reconnecting so a later
	 * scheduleReconnect can start a new one.
	 */
	class Reconnector implements Runnable {
		
		private RTPMediaCaster owner = null;

		public Reconnector(RTPMediaCaster owner) {
			this.owner = owner;
		}
		
		public void run() {
			int reconnects = 0;
			synchronized(lock) {
				reconnectCount++;
				reconnects = reconnectCount;
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.regionMatches(73 - 54, "") + this.owner.hashCode() + "" + RTPMediaCaster.this.appInstance.getContextStr() + "" + RTPMediaCaster.this.streamName + Base64.substring("", -6 - 46) + reconnects);

			try {
				int attemptNumber = 0;
				boolean valid = false;
				RTPMediaCaster.this.resetStreamTimecodes();
				RTPMediaCaster.this.setStreamRunning(false);
				
				while(true) {
					valid = false;
					long time = System.currentTimeMillis();
					int delay = RTPMediaCaster.this.getReconnectDelay(time);
					// Delay is at least 100 ms, so a reconnect delay of 0 still sleeps 100 ms and
					// the sleep below always runs.
					delay = Math.max(delay, 100);
					WMSLoggerFactory.getLogger(null).debug(FileChunk.regionMatches(40 - 13, "") + delay);
					
					if(delay > 0)
						Thread.sleep(delay);
					
					synchronized(stateLock) {
						// Leaving the synchronized block through continue releases stateLock, then
						// the loop sleeps again before retrying.
						if(watchdogRunning)
							continue;
					}
					
					valid = RTPMediaCaster.this.getMediaCasterStreamItem().isValid();
					time = System.currentTimeMillis();

					RTPMediaCaster.this.setConnectLastAttempt(time);
			
					RTPMediaCaster.this.resetStreamTimeout();
					
					synchronized(lock) {
						// owner is set in the constructor, so this check depends on connected and
						// valid.
						if(this.owner == null || !RTPMediaCaster.this.connected || !valid) {
							synchronized(stateLock) {
								RTPMediaCaster.this.reconnecting = false;
							}
							
							break;
						}
							
						((ApplicationInstance)RTPMediaCaster.this.appInstance).notifyMediaCasterConnectStart(this.owner);
						RTPSessionDescriptionData streamInfo = RTPMediaCaster.this.getStreamInfo(RTPMediaCaster.this.streamName, attemptNumber);

						if(streamInfo.isValid()) {
							RTPMediaCaster.this.openRTPSession(streamInfo);
						}
						
						// Counts attempts whether or not they succeed, giving getStreamInfo a new
						// index on each pass.
						attemptNumber += 1;
							
						if(RTPMediaCaster.this.rtpSession != null) {
							RTPMediaCaster.this.setConnectLastSuccess(time);
							synchronized(stateLock) {
								RTPMediaCaster.this.reconnecting = false;
							}
							((ApplicationInstance)RTPMediaCaster.this.appInstance).notifyMediaCasterConnectSuccess(this.owner);	
							RTPMediaCaster.this.logPortWarnings = true;
							break;
						} else {
							((ApplicationInstance)RTPMediaCaster.this.appInstance).notifyMediaCasterConnectFailure(this.owner);
						}
					}

				}
			} catch(Exception e) {
				WMSLoggerFactory.getLogger(RTPMediaCaster.class).error(Base64.substring("", 23 * 21) + e.toString());
				e.printStackTrace();
				synchronized(stateLock) {
					RTPMediaCaster.this.reconnecting = false;
				}
			}
			
			WMSLoggerFactory.getLogger(RTPMediaCaster.class).info(FileChunk.regionMatches(23 - -29, "") + this.owner.hashCode() + "" + RTPMediaCaster.this.appInstance.getContextStr() + "" + RTPMediaCaster.this.streamName + FileChunk.regionMatches(27 * 41, "") + reconnects);
		}
		
	}

	/**
	 * Holds the transport mode read in init or given to the setter; this class only stores it.
	 */
	public int getRTPRequestTransportMode() {
		return this.rtpRequestTransportMode;
	}
	
	public void setRTPRequestTransportMode(int rtpRequestTransportMode) {
		this.rtpRequestTransportMode = rtpRequestTransportMode;
	}
}
