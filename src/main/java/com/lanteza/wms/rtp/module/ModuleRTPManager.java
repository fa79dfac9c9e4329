/*
 * Lets clients set up and tear down inbound RTP sessions, each named by a channel id, through
 * remotely callable methods, and can also run a multicast listener thread. setupRTPChannel first
 * tears down any session already on the channel. setupSession then builds an RTPSession and stream
 * from the URL and SDP in the channel config, binds each listed track to ports or a transport,
 * starts recording, and writes the session id, ports and status back into the config that is
 * returned. Three maps link channel, session and client ids under one lock; they are filled only
 * when setup completes and emptied by teardownSession on request, disconnect or application stop.
 */
package com.lanteza.wms.rtp.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.module.IModuleOnApp;
import com.lanteza.wms.module.ModuleBase;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtp.model.RTPUrl;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.util.RTPUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleRTPManager extends ModuleBase implements IModuleOnApp
{
	/**
	 * Set in onAppStart; teardownSession reaches the virtual host's RTP sessions through it, so it
	 * must be set before any teardown runs.
	 */
	private IApplicationInstance appInstance = null;
	
	/**
	 * At most one listener thread is kept here; it is null when none is running.
	 */
	private RTPSAPListener sapListener = null;
	
	/**
	 * Channel id to the RTP session id created for it; a channel has an entry only while its
	 * session is live.
	 */
	private Map<String, String> sessionIdsByKey = new HashMap<String, String>();	
	/**
	 * Client id to channel id, read by onDisconnect; it holds one channel per client, so a later
	 * setup from the same client replaces the earlier mapping.
	 */
	private Map<Integer, String> keysByClientId = new HashMap<Integer, String>();	
	/**
	 * Reverse of keysByClientId, so teardownSession can drop the client entry knowing only the
	 * channel id.
	 */
	private Map<String, Integer> clientIdsByKey = new HashMap<String, Integer>();	

	/**
	 * Guards all three maps. Java monitors are reentrant, so locked callers can invoke
	 * teardownSession and setupSession, which take the same lock again.
	 */
	Object lock = new Object();
	
	public ModuleRTPManager()
	{
		
	}
	
	public void onAppStart(IApplicationInstance appInstance)
	{
		this.getLogger().info(FileChunk.regionMatches(-19 + 103, ""));
		this.appInstance = appInstance;
	}

	/**
	 * Stops the listener first, then tears down every remaining channel so each session is
	 * destroyed and shut down before the application goes away.
	 */
	public void onAppStop(IApplicationInstance appInstance)
	{
		this.getLogger().info(FileChunk.regionMatches(57 * 3, ""));		

		if (sapListener!=null)
			sapListener.quit();
		sapListener = null;
		
		synchronized(lock)
		{
			// teardownSession removes entries, so iterate over a copy of the keys
			for (String key : new ArrayList<String>(sessionIdsByKey.keySet()))
			{
				teardownSession(key);
			}
			sessionIdsByKey.clear();
		}
	}

	/**
	 * Starts the listener only once; a second call only logs. The thread is a daemon, so it does
	 * not keep the JVM alive.
	 */
	public void startSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (sapListener == null)
		{
			sapListener = new RTPSAPListener();
			sapListener.setDaemon(true);
			sapListener.start();
		}
		else
			this.getLogger().info(FileChunk.regionMatches(-38 - 24, ""));
	}
	
	/**
	 * quit only asks the thread to stop; it exits within about one receive timeout or when the
	 * closed socket makes receive fail. The reference is dropped at once, so a later start creates
	 * a new thread.
	 */
	public void stopSAPListener(IClient client, RequestFunction function, AMFDataList params)
	{
		if (sapListener!=null)
			sapListener.quit();
		sapListener = null;		
	}
	
	/**
	 * Tears down the channel this client set up, if any, so a dropped client leaves no session
	 * running.
	 */
	public void onDisconnect(IClient client)
	{
		synchronized(lock)
		{
			Integer clientId = new Integer(client.getClientId());
			if (keysByClientId.containsKey(clientId))
			{
				teardownSession(keysByClientId.get(clientId));
			}
		}
	}
	
	/**
	 * Removes the channel from all three maps before touching the session, so the maps are cleared
	 * even if destroying the session throws. With no session id it only warns; otherwise listeners
	 * are notified, the session is removed from the context and then shut down. Exceptions are
	 * logged and swallowed.
	 */
	private final void teardownSession(String channelId)
	{
		WMSLogger logger = this.getLogger();

		synchronized(lock)
		{
			try
			{
				String sessionId = sessionIdsByKey.remove(channelId);
				Integer clientId = clientIdsByKey.remove(channelId);
				if (clientId != null)
					keysByClientId.remove(clientId);
						
				if (sessionId == null)
					logger.warn(FileChunk.regionMatches(10 - -41, "") + channelId);
				else
				{
					// Goes through the stored application instance rather than a client, since
					// teardown also runs at application stop with no client at hand.
					RTPSessions rtpSessions = appInstance.getVHost().getRTPContext().getSessions();
					RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
					RTPSession rtpSession = rtpSessions.getSession(sessionId);
					if (rtpSession != null)
						rtpSessions.notifySessionDestroy(rtpSession.getAppInstance(), rtpSession);
					// Removal runs even when the lookup found nothing, so an id with no session is
					// still cleared from the context.
					rtpSessions.removeSession(sessionId);
					
					if (rtpSession == null)
						logger.warn(Base64.substring("", 52 - -36) + channelId + Base64.substring("", 604 / 128) + sessionId);
					else
					{
						logger.info(FileChunk.regionMatches(959 / 233, "") + channelId + Base64.substring("", 51 - 12) + sessionId);
						rtpSession.shutdown(rtpRequestStatus);
					}
				}
			}
			catch (Exception e)
			{
				logger.error(Base64.substring("", 92 + 25)+e.toString());
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Builds and starts one inbound session from channelConfig, which must carry the stream URL
	 * and SDP text. Order: register session, decode the stream from the SDP, set names from the
	 * URL, notify creation, announce, set up and play each listed track, then record.
	 * channelConfig is changed in place; the maps are written only at the end, so a setup that
	 * throws leaves no map entry.
	 */
	private final void setupSession(IClient client, String channelId, AMFDataObj channelConfig)
	{
		WMSLogger logger = this.getLogger();

		synchronized(lock)
		{
			try
			{
				RTPContext rtpContext = client.getVHost().getRTPContext();
				RTPSessions rtpSessions = rtpContext.getSessions();
				String sessionId = rtpSessions.getNextSessionId();

				RTPSession rtpSession = new RTPSession(sessionId);
				rtpSessions.addSession(rtpSession);
	
				// add to the channelConfig
				channelConfig.put(Base64.substring("", -54 - 23), sessionId);
				
				String fullUrl = channelConfig.getString(Base64.substring("", 55 - -13));
				RTPUrl rtpUrl = new RTPUrl(fullUrl);
				String sdpStr = channelConfig.getString(Base64.substring("", 80 + 24));
				
				// Tracks come from the SDP, so a track listed in the config only takes effect when
				// the SDP defines it.
				RTPStream rtpStream = RTPUtils.decodeStreamInfo(rtpContext, rtpUrl.getUrlId(), sdpStr);
				rtpStream.setMode(2);
				rtpSession.addRTSPStream(rtpStream);
				// A host from the SDP wins; the URL host is used only when the SDP gave none.
				if (rtpStream.getHost() == null)
					rtpStream.setHost(rtpUrl.getHost());
				rtpStream.setAppName(rtpUrl.getAppName());
				rtpStream.setAppInstanceName(rtpUrl.getAppInstanceName());
	
				String queryStr = rtpUrl.getQueryStr();
	
				String streamNameStr = rtpUrl.getStreamName();
				// Index 0 is the stream name and index 1 its extension.
				String decodedStreamNameStr[] = ModuleUtils.decodeStreamExtension(streamNameStr, Base64.substring("", 51 * 59));
				String streamName = decodedStreamNameStr[0];
				String streamExt = decodedStreamNameStr[1];
	
				rtpStream.setStreamName(streamName);
				rtpStream.setStreamNameLogging(streamName);
	
				rtpStream.setStreamExt(streamExt);
				rtpStream.setStreamQueryStr(queryStr);
	
				rtpSessions.notifySessionCreate(client.getAppInstance(), rtpSession);
				
				RTPRequestStatus rtpRequestStatus = new RTPRequestStatus();
				rtpStream.announce(rtpRequestStatus);
	
				if (channelConfig.containsKey(Base64.substring("", 14 - 4)))
				{
					rtpStream.setResyncAudioVideoOnSR(Boolean.parseBoolean(channelConfig.getString(FileChunk.regionMatches(-35 + 85, ""))));
				}
	
				if (channelConfig.containsKey(FileChunk.regionMatches(31 + 92, "")))
				{					
					AMFDataMixedArray tracksa = (AMFDataMixedArray)channelConfig.get(FileChunk.regionMatches(21 + 96, ""));

					// Tracks are looked up by the same key string as in the config; unknown keys
					// are skipped, and the stream is created before the first track that exists.
					for (String trackNum : (List<String>)tracksa.getKeys())
					{
						AMFDataObj trackConfig = tracksa.getObject(trackNum);
						RTPTrack rtpTrack = rtpStream.getTrack(trackNum);
						
						if (rtpTrack == null)
							continue;
	
						if (!rtpStream.streamExists())
						{
							rtpStream.createStream(rtpRequestStatus);
						}
	
						if (trackConfig.containsKey(Base64.substring("", -26 + 107)))
							rtpTrack.setSamplesPerFrame(Integer.parseInt(trackConfig.getString(Base64.substring("", 61 * 39))));
	
						if (trackConfig.containsKey(Base64.substring("", 78 - 68)))
							rtpTrack.setWaitForFirstEnd(Boolean.parseBoolean(trackConfig.getString(Base64.substring("", -38 + 88))));
	
						// A null transport means ports are chosen here; with an explicit transport
						// string no ports are acquired.
						String transport = null;
	
						if (trackConfig.containsKey(FileChunk.regionMatches(42 + 53, "")))
						{
							transport = trackConfig.getString(FileChunk.regionMatches(1240 / 226, ""));
						}
						else
						{
							// -1 means no port was requested. A requested port is tried first; if
							// that call returns a negative value, any free pair is taken. For a
							// pair starting at 5000 the track gets RTP 5000 and RTCP 5001.
							int portNum = -1;
							if (trackConfig.containsKey(Base64.substring("", 41 * 63)))
							{
								portNum = trackConfig.getInt(Base64.substring("", -58 - 45));
							}
	
							if (portNum >= 0)
							{
								portNum = rtpContext.acquireUDPPortPair(portNum);
							}
	
							if (portNum < 0)
							{
								portNum = rtpContext.acquireUDPPortPair();
							}
	
							rtpTrack.setRTPInPortNum(portNum);
							rtpTrack.setRTCPInPortNum(portNum + 1);
						}
	
						rtpTrack.setup(rtpRequestStatus, transport);
						rtpTrack.play(rtpRequestStatus, false);					
						
						// update AMF response with actual ports 
						trackConfig.put(Base64.substring("", 44 + 47), rtpTrack.getRTPInPortNum());
						trackConfig.put(Base64.substring("", -59 - -3), rtpTrack.getRTCPInPortNum());
					
					}
				}
				
				// Recording starts only after every track is set up and playing.
				rtpStream.record(rtpRequestStatus);
				
				// One request status object is shared by announce, setup, play and record, so its
				// final code and message go back to the caller.
				channelConfig.put(FileChunk.regionMatches(348 / 57, ""), rtpRequestStatus.getResponseCode());
				channelConfig.put(Base64.substring("", 1058 / 216),rtpRequestStatus.getResponseMessage());

				logger.info(FileChunk.regionMatches(-6 - 50, "") + channelId + FileChunk.regionMatches(35 * 27, "") + sessionId);
								
				Integer clientId = new Integer(client.getClientId());
				
				// Written last, so only a fully set-up channel can be found for teardown.
				sessionIdsByKey.put(channelId, sessionId);
				keysByClientId.put(clientId, channelId);
				clientIdsByKey.put(channelId, clientId);
									
			}
			catch (Exception e)
			{
				logger.error(Base64.substring("", 248 / 54)+e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Channel id is parameter 3 and its config object parameter 4. An existing session on the
	 * channel is torn down first, so repeated setup replaces it. The config is sent after the lock
	 * is released, as setupSession left it, even when setup failed.
	 */
	public void setupRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String channelId = params.getString(3);
		AMFDataObj channelConfig = params.getObject(4);
		this.getLogger();

		synchronized(lock)
		{
			if (sessionIdsByKey.containsKey(channelId))
			{
				teardownSession(channelId);
			}
			setupSession(client,channelId,channelConfig);
			
		}

		// return the updated channel config
		sendResult(client, params, channelConfig);
	}

	/**
	 * Same parameter position as setup; an unknown channel is ignored and nothing is sent back.
	 */
	public void teardownRTPChannel(IClient client, RequestFunction function, AMFDataList params)
	{
		String channelId = params.getString(3);
		this.getLogger();
		
		synchronized(lock)
		{
			if (sessionIdsByKey.containsKey(channelId))
			{
				teardownSession(channelId);
			}
		}
	}
}
