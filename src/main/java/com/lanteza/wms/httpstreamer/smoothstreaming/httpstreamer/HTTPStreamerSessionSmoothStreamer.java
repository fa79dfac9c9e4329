/*
 * Caches one opened Smooth Streaming index per index key for a session, and holds the session's
 * live playlist. getIndex returns a cached index or builds a new one, picking a playlist-backed or
 * file-backed index by content type. It then initializes, opens and indexes it, and caches it only
 * if every step succeeds. shutdown closes all cached indexes before the base shutdown, and writes
 * a disconnect log entry only for validated sessions.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexFile;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.HTTPStreamerSmoothStreamerIndexPlaylist;
import com.lanteza.wms.httpstreamer.smoothstreaming.file.IHTTPStreamerSmoothStreamerIndex;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingLivePlaylist;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPPacketFragmentList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase
{
	/**
	 * Keyed by the index argument of getIndex, not by stream name, so one stream may hold several
	 * entries.
	 */
	private Map<String, IHTTPStreamerSmoothStreamerIndex> indexes = new HashMap<String,IHTTPStreamerSmoothStreamerIndex>();
	private SmoothStreamingLivePlaylist livePlaylist = null;
	
	public HTTPStreamerSessionSmoothStreamer()
	{
		super();
		// Every new session starts with the same connection type, session protocol and session
		// timeout, fixed here.
		connectionHolder.setConnectionType(3);
		setSessionProtocol(0);
		setSessionTimeout(50000);
	}

	private final void closeIndexes()
	{
		// The values are copied and the map is cleared under the lock, then closed outside it, so
		// slow close calls never hold the map's monitor.
		List<IHTTPStreamerSmoothStreamerIndex> indexes2 = new ArrayList<IHTTPStreamerSmoothStreamerIndex>();
		synchronized(indexes)
		{
			indexes2.addAll(indexes.values());
			indexes.clear();
		}
				
		for(IHTTPStreamerSmoothStreamerIndex index : indexes2)
			index.close();
	}
	
	public void shutdown()
	{
		closeIndexes();
		
		super.shutdown();
		
		if (isValidated())
		{
			// Logging values are set just before the disconnect entry and cleared right after, so
			// they apply only to that entry.
			updateLoggingValues();

			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, FileChunk.regionMatches(33 + 31, ""), "disconnect", 200, getSessionId());

			clearLoggingValues();
		}
	}

	public boolean containsIndex(String urlId)
	{
		return indexes.containsKey(urlId);
	}
	
	public IHTTPStreamerSmoothStreamerIndex getIndex(IHTTPStreamerSession httpStreamerSession, IHTTPStreamerApplicationContext appCtx, String streamName, String index, long startTime, long endTime)
	{
		IApplicationInstance appInstance = appCtx.getAppInstance();
		
		IHTTPStreamerSmoothStreamerIndex idx = null;
		boolean success = false;

		// On a cache hit the stored index is returned as is; streamName, startTime and endTime
		// from this call are then ignored.
		idx = indexes.get(index);
		
		if (idx != null)
		{
			success = true;
		}
		else
		{
			try
			{
				// A content type of 2 selects the playlist-backed index; any other value selects
				// the file-backed one.
				if (appInstance.getMediaReaderContentType(streamName) == 2)
					idx = new HTTPStreamerSmoothStreamerIndexPlaylist();
				else
					idx = new HTTPStreamerSmoothStreamerIndexFile();

				// init, open and indexFile must run in this order. An exception in any of them
				// skips the put below, so a failed index never enters the cache.
				idx.init(httpStreamerSession, appCtx, streamName, index, startTime, endTime);
				idx.open();
				idx.indexFile();
				
				indexes.put(index, idx);

				success = true;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerSessionSmoothStreamer.class).warn(Base64.substring("", 18 + 11) + e.toString());
				e.printStackTrace();
			}
			
			// On failure a partly built index is closed, errors from close are swallowed, and null
			// is returned to the caller.
			if (!success)
			{
				try
				{
					if (idx != null)
						idx.close();
				}
				catch(Exception ex){}
				idx = null;
			}
		}
		
		return idx;
	}
	
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		// Set after the base values so this global value is added on top of them.
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(23 * 37, ""), "http (smooth)");
	}
	
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public SmoothStreamingLivePlaylist getLivePlaylist()
	{
		return livePlaylist;
	}

	public void setLivePlaylist(SmoothStreamingLivePlaylist livePlaylist)
	{
		this.livePlaylist = livePlaylist;
	}

	// Per-fragment logging is not performed.
	public void logLiveFragment(SmoothStreamerFragmentId fragmentInfo, RTPPacketFragmentList list)
	{
	}
	
	public void logVODFragment(SmoothStreamerFragmentId fragmentInfo, RTPPacketFragmentList list)
	{
	}
}
