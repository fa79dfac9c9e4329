/*
 * Holds the RTP state for one virtual host: the session registry, RTP streams cached by id, the
 * depacketizer list, default packetizer items per codec id for audio, video and stream, and RTSP
 * tunneling sessions by id. UDP port and socket-address calls are passed to the server-wide UDP
 * port manager. The stream and tunneling maps are guarded by locking on the maps themselves, and
 * doWatchdog reaps tunneling sessions that have stayed closed for more than ten seconds.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHost;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPContext
{
	private RTPSessions sessions = null;
	private IVHost vHost = null;
	/**
	 * Guarded by synchronizing on this map in cacheRTPStream and uncacheRTPStream.
	 */
	private Map<String, RTPStream> streams = new HashMap<String, RTPStream>();
	private RTPDePacketizerList dePacketizerList = new RTPDePacketizerList();
	private UDPPortManager portManager = null;
	
	/**
	 * Codec id to default packetizer item, filled in the constructor. The getters check the
	 * application's RTP properties first and fall back to these maps.
	 */
	private Map<Integer, RTPPacketizerItem> audioPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> videoPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();
	private Map<Integer, RTPPacketizerItem> streamPacketizerItems = new HashMap<Integer, RTPPacketizerItem>();

	/**
	 * Guarded by synchronizing on the map itself. getRTSPTunnelingLock hands out the same object
	 * so callers can hold that lock across several calls.
	 */
	private Map<String, RTSPTunnelingSession> rtspTunnelingSessions = new HashMap<String, RTSPTunnelingSession>();
	
	public RTPContext(IVHost vHost)
	{
		this.vHost = vHost;
		this.sessions = new RTPSessions(this.vHost);
		// Taken from the Server singleton, so every context shares one port manager and its lock.
		portManager = Server.getInstance().getUDPPortManager();
		
		// Registers the built-in defaults per codec id. A later put with the same id replaces the
		// entry.
		putAudioPacketizerItem(10, new RTPPacketizerItem(Base64.substring("", 33 * 17)));
		putAudioPacketizerItem(2, new RTPPacketizerItem(Base64.substring("", -27 - 28)));
		putAudioPacketizerItem(11, new RTPPacketizerItem(Base64.substring("", 55 + 86)));
		putVideoPacketizerItem(7, new RTPPacketizerItem(FileChunk.regionMatches(81 + 49, "")));
		putVideoPacketizerItem(2, new RTPPacketizerItem(FileChunk.regionMatches(11 * 47, "")));
		putStreamPacketizerItem(0, new RTPPacketizerItem(Base64.substring("", 687 / 200)));
	}
	
	public void doWatchdog()
	{
		// The sessions are copied under the lock so that shutdown runs without holding the map
		// lock. The map is locked again only to remove each reaped entry.
		List<RTSPTunnelingSession> watchdogSessions = null;
		
		// iterate through list and store sessions in temporary list
		synchronized (rtspTunnelingSessions)
		{
			if (rtspTunnelingSessions.size() > 0)
			{
				watchdogSessions = new ArrayList<RTSPTunnelingSession>();
				watchdogSessions.addAll(rtspTunnelingSessions.values());
			}
		}
		
		// iterate through temporary list
		if (watchdogSessions != null)
		{
			// get current time
			long now = System.currentTimeMillis();
			for (RTSPTunnelingSession tunSession : watchdogSessions)
			{
				// if session is closed look to see if it's time to reap it
				long ctime = tunSession.getCloseTime();
				// A negative close time means the session is still open. A session closed at time
				// t is reaped on the first watchdog run after t + 10000 ms.
				if (ctime >= 0 && now - ctime > 10000)
				{
					String sessionId = tunSession.getRTSPTunnelingSessionId();
					
					// shutdown the session
					tunSession.shutdown();
					
					// remove the session from the cache
					synchronized (rtspTunnelingSessions)
					{
						rtspTunnelingSessions.remove(sessionId);
					}
				}
			}
		}
	}
	
	public void init()
	{
	}
	
	public void shutdown()
	{
	}
	
	/**
	 * The property key is a fixed string plus the codec name from FLVUtils. If that property is
	 * set, a new item is built from its value on every call. Otherwise the default registered for
	 * the id is returned, or null if there is none.
	 */
	public RTPPacketizerItem getAudioPacketizerItem(IApplicationInstance appInstance, int id)
  {
		String value = appInstance.getRTPProperties().getPropertyStr(
				Base64.substring("", -21 - -59) + FLVUtils.audioCodecToString(id), null);
		if (value != null)
			return new RTPPacketizerItem(value);

    return (RTPPacketizerItem) audioPacketizerItems.get(new Integer(id));
  }
  
  public void putAudioPacketizerItem(int id, RTPPacketizerItem item)
  {
    audioPacketizerItems.put(new Integer(id), item);
  }
  
  /**
   * Uses the same property-first, default-second lookup as the audio getter, with the video codec
   * name.
   */
  public RTPPacketizerItem getVideoPacketizerItem(IApplicationInstance appInstance, int id)
  {
		String value = appInstance.getRTPProperties().getPropertyStr(
				Base64.substring("", 49 - 56) + FLVUtils.videoCodecToString(id), null);
		if (value != null)
			return new RTPPacketizerItem(value);
  
    return (RTPPacketizerItem) videoPacketizerItems.get(new Integer(id));
  }
  
  public void putVideoPacketizerItem(int id, RTPPacketizerItem item)
  {
    videoPacketizerItems.put(new Integer(id), item);
  }
    
  /**
   * Uses the same lookup, with the stream codec name.
   */
  public RTPPacketizerItem getStreamPacketizerItem(IApplicationInstance appInstance, int id)
  {
		String value = appInstance.getRTPProperties().getPropertyStr(
				Base64.substring("", 25 + 124) + FLVUtils.streamCodecToString(id), null);
		if (value != null)
			return new RTPPacketizerItem(value);
    return (RTPPacketizerItem) streamPacketizerItems.get(new Integer(id));
  }
  
  public void putStreamPacketizerItem(int id, RTPPacketizerItem item)
  {
    streamPacketizerItems.put(new Integer(id), item);
  }
	
	public RTPSessions getSessions()
	{
		return sessions;
	}

	public IVHost getVHost()
	{
		return vHost;
	}

	public UDPTransportManager getUDPTransportManager()
	{
		return vHost.getUDPTransportManager();
	}
	
	/**
	 * This is the port manager's lock, so it is shared with every other user of that manager.
	 */
	public Object getLock()
	{
		return portManager.getLock();
	}

	public boolean acquireSocketAddress(SocketAddress socketAddress)
	{
		return portManager.acquireSocketAddress(socketAddress);
	}

	public boolean releaseSocketAddress(SocketAddress socketAddress)
	{
		return portManager.releaseSocketAddress(socketAddress);
	}

	public int acquireUDPPortPair(int port)
	{
		return portManager.acquireUDPPortPair(port);
	}
	
	public int[] expandToPortPair(int port)
	{
		return portManager.expandToPortPair(port);
	}
	
	public int acquireUDPPortPair()
	{
		return portManager.acquireUDPPortPair();
	}
	
	public void releaseUDPPortPair(int port)
	{
		portManager.releaseUDPPortPair(port);
	}
	
	public void cacheRTPStream(RTPStream rtpStream)
	{
		synchronized(streams)
		{
			streams.put(rtpStream.getStreamId(), rtpStream);
		}
	}
	
	public RTPStream uncacheRTPStream(String streamId)
	{
		RTPStream rtpStream = null;
		synchronized(streams)
		{
			rtpStream = streams.remove(streamId);
		}
		return rtpStream;
	}
	
	public RTPDePacketizerList getDePacketizerList()
	{
		return dePacketizerList;
	}
	
	/**
	 * Returns the name of the first item, in the order the list yields names, whose instance is
	 * non-null and can handle the track. Returns null if no item can.
	 */
	public String getDePacketizerName(RTPTrack track)
	{
		String name = null;
		Collection<String> nameList = dePacketizerList.getDePacketizerItemNames();
		for (String nname : nameList)
		{
			RTPDePacketizerItem dePacketizerItem = dePacketizerList.getDePacketizerItem(nname);
			IRTPDePacketizer dePacketizer = dePacketizerItem.getInstance();
			if (dePacketizer != null && dePacketizer.canHandle(track))
			{
				name = nname;
				break;
			}
		}
		return name;
	}

	public Object getRTSPTunnelingLock()
	{
		return rtspTunnelingSessions;
	}
	
	public RTSPTunnelingSession getRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		synchronized (rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.get(rtspTunnelingSessionId);
		}
	}
	
	public RTSPTunnelingSession removeRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		synchronized (rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.remove(rtspTunnelingSessionId);
		}
	}
	
	public boolean existsRTSPTunnelingSession(String rtspTunnelingSessionId)
	{
		synchronized (rtspTunnelingSessions)
		{
			return rtspTunnelingSessions.containsKey(rtspTunnelingSessionId);
		}
	}
	
	public void putRTSPTunnelingSession(String rtspTunnelingSessionId, RTSPTunnelingSession tunSession)
	{
		synchronized (rtspTunnelingSessions)
		{
			rtspTunnelingSessions.put(rtspTunnelingSessionId, tunSession);
		}
	}
	
	/**
	 * Listeners are told of the destroy before the session shuts down, and only then is the
	 * session removed from the registry. If the connect was logged, a closing entry with status
	 * 200 is written and the logging state is cleared so it is not logged again. Any exception
	 * stops the remaining steps and is logged together with the session id.
	 */
	public void shutdownRTPSession(RTPSession session)
	{
		String sessionId = session.getSessionId();
		try
		{
			RTPSessions sessions = getSessions();
			sessions.notifySessionDestroy(session.getAppInstance(), session);
			session.shutdown();
			sessions.removeSession(session);
			
			if (session.isLoggedConnect())
			{
				session.updateLoggingValues();
				WMSLoggerFactory.getLoggerObj(session.getAppInstance()).info(null, null, Base64.substring("", 691 / 111), "", 200, sessionId);
				session.clearLoggingValues();
				session.setLoggedConnect(false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.substring("", -57 - -23)+sessionId+FileChunk.regionMatches(89 + 121, "")+e.toString());
		}
			
	}
}
