/*
 * Keeps a process-wide registry of IoSession lists keyed by server id, reached through one static
 * instance. Both methods lock the map itself, so additions and removals from different threads are
 * serialized.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.IoSession;

public class RTPSessionDescriptionDataProviderBasicRTSPSingleton
{
	public static RTPSessionDescriptionDataProviderBasicRTSPSingleton instance = new RTPSessionDescriptionDataProviderBasicRTSPSingleton();
	
	private Map<String, List<IoSession>> sessionsById = new HashMap<String, List<IoSession>>();
	
	public static void addSession(String serverId, IoSession session)
	{
		// Every access goes through instance.sessionsById while holding its lock; the lists
		// themselves have no locking of their own.
		Map<String, List<IoSession>> sessions = instance.sessionsById;
		synchronized (sessions)
		{
			List<IoSession> list = sessions.get(serverId);
			if (list == null)
			{
				list = new ArrayList<IoSession>();
				sessions.put(serverId, list);
			}
			
			// ArrayList allows the same session to be added twice, and each copy then needs its
			// own removal.
			list.add(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.regionMatches(65 + 101, "") + serverId + FileChunk.regionMatches(601 / 126, "") + list.size());
		}
	}
	
	public static void removeSession(String serverId, IoSession session)
	{
		Map<String, List<IoSession>> sessions = instance.sessionsById;
		synchronized (sessions)
		{
			List<IoSession> list = sessions.get(serverId);
			// An unknown id gets an empty list stored, so removal returns false. Lists are never
			// removed from the map, even when they become empty.
			if (list == null)
			{
				list = new ArrayList<IoSession>();
				sessions.put(serverId, list);
			}
			
			// remove takes out only the first equal entry. The logged flag reports whether one was
			// found.
			boolean removed = list.remove(session);
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPSingleton.class).info(FileChunk.regionMatches(42 - 47, "") + serverId + FileChunk.regionMatches(35 - 30, "") + list.size() + "" + removed);
		}
	}
}
