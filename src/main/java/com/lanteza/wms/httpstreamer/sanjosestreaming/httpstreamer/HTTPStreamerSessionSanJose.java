/*
 * Per-client session that caches one index per URL identifier, logs how far playback has advanced
 * from the chunks served, and records which ABST request URLs it has already seen. VOD indexes
 * come from getIndex with a byte range, and live indexes from getIndexLive with range 0 to -1.
 * Both cache an index only after init, open and indexFile all succeed. shutdown closes every
 * cached index before the base shutdown runs.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.HTTPStreamerSanJoseLiveIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.file.IHTTPStreamerSanJoseIndex;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase
{
	/**
	 * Keyed by URL identifier. closeAllIndexes, which empties it, guards it by its own monitor.
	 */
	private Map<String, IHTTPStreamerSanJoseIndex> indexes = new HashMap<String, IHTTPStreamerSanJoseIndex>();
	/**
	 * -1 means no VOD chunk has been logged yet, so the first chunk is never treated as a seek.
	 */
	private long lastChunkIndex = -1;
	private Set<String> abstRequestKeys = new HashSet<String>();
	
    public HTTPStreamerSessionSanJose()
    {
    	super();
    	connectionHolder.setConnectionType(4);
    	setSessionProtocol(2);
    	setSessionTimeout(20000);
    }
    
    private final void closeAllIndexes()
    {
    	// The indexes are copied and the map cleared under the lock, but closed outside it, so a
    	// slow close never holds the map's monitor.
    	List<IHTTPStreamerSanJoseIndex> indexClose = new ArrayList<IHTTPStreamerSanJoseIndex>();
    	
    	synchronized(indexes)
    	{
	        indexClose.addAll(indexes.values());
    		indexes.clear();
    	}
    	
    	for(IHTTPStreamerSanJoseIndex index : indexClose)
    	{
    		index.close();
    	}
    }

	@Override
	public void shutdown()
	{
		closeAllIndexes();
        
		super.shutdown();
		
		// The disconnect entry is written only for validated sessions, with the global log values
		// set just for that call and cleared afterwards.
		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, FileChunk.regionMatches(13 + 9, ""), "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}
	
	public boolean containsIndex(String urlId)
	{
		return indexes.containsKey(urlId);
	}

	/**
	 * On any failure in init, open or indexFile, the partial index is closed, errors from that
	 * close are ignored, and null is returned so that callers cache nothing.
	 */
	public static IHTTPStreamerSanJoseIndex createIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamSession, String appName, String appInstanceName, String urlId)
	{
		IHTTPStreamerSanJoseIndex sanjoseIndex = null;
		boolean initOK = false;

		try
		{
			sanjoseIndex = new HTTPStreamerSanJoseLiveIndex();
			sanjoseIndex.init(appContext, httpStreamSession, appName, appInstanceName, urlId, 0, -1);
	        sanjoseIndex.open();
	        sanjoseIndex.indexFile(httpStreamSession);
	        initOK = true;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.substring("", -21 - 15)+e.toString());
		}
		
		if (!initOK)
		{
			try
			{
				if (sanjoseIndex != null)
					sanjoseIndex.close();
			}
			catch(Exception e)
			{
			}
			sanjoseIndex = null;
		}
		
		return sanjoseIndex;		
	}
	
	/**
	 * A null from createIndexLive is not stored, so the next request for the same urlId tries to
	 * build the index again.
	 */
	public IHTTPStreamerSanJoseIndex getIndexLive(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamSession, String appName, String appInstanceName, String urlId)
	{
		IHTTPStreamerSanJoseIndex sanjoseIndex = null;
		sanjoseIndex = indexes.get(urlId);
		if (sanjoseIndex == null)
		{
			sanjoseIndex = createIndexLive(appContext, httpStreamSession, appName, appInstanceName, urlId);
			if (sanjoseIndex != null)
				indexes.put(urlId, sanjoseIndex);
		}
		return sanjoseIndex;
	}

	public IHTTPStreamerSanJoseIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamSession, String appName, String appInstanceName, String urlId, long rangeStart, long rangeEnd)
	{
		IHTTPStreamerSanJoseIndex sanjoseIndex = null;

		appContext.getAppInstance();

		sanjoseIndex = indexes.get(urlId);
		if (sanjoseIndex == null)
		{
	  		boolean initOK = false;

	  		try
			{
		        // A failed VOD index is also left out of the map, so a later request retries it
		        // with its own range.
		        sanjoseIndex = new HTTPStreamerSanJoseIndex();
		        sanjoseIndex.init(appContext, httpStreamSession, appName, appInstanceName, urlId, rangeStart, rangeEnd);
		        sanjoseIndex.open();
		        sanjoseIndex.indexFile(httpStreamSession);

				indexes.put(urlId, sanjoseIndex);
				initOK = true;
				
			}
	  		catch(Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPStreamerAdapterSanJoseStreamer.class).warn(Base64.substring("", 28 - 4)+e.toString());
			}
	  		
			if (!initOK)
			{
				try
				{
					if (sanjoseIndex != null)
						sanjoseIndex.close();
				}
				catch(Exception e)
				{
				}
				sanjoseIndex = null;
			}
		}
		return sanjoseIndex;
	}

	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(FileChunk.regionMatches(467 / 82, ""), "http (sanjose)");
	}
	
	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

	public void logLiveChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk == null)
			return;
    	synchronized(lock)
    	{
    		setStreamPosition(chunk.getStartTimecode()+chunk.getDuration());
    	}
	}
	/**
	 * A chunk index that does not follow the previous one counts as a seek. For example, after
	 * chunk 4, a request for chunk 7 moves the position to chunk 7's start and logs a seek. Either
	 * way the position then ends at start plus duration.
	 */
	public void logVODChunk(LiveStreamPacketizerSanJoseChunk chunk)
	{
		if (chunk == null)
			return;
    	synchronized(lock)
    	{
    		long chunkIndex = chunk.getChunkIndex();
    		long startTimecode = chunk.getStartTimecode();
    		long duration = chunk.getDuration();

    		if (lastChunkIndex >= 0)
    		{
				if (chunkIndex != lastChunkIndex+1)
				{
					setStreamPosition(startTimecode);
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.regionMatches(59 - -58, ""), "seek", 200, stream.getName());
				}
    		}
    		lastChunkIndex = chunkIndex;

			setStreamPosition(startTimecode+duration);
    	}
	}

	/**
	 * Only checks; the key is recorded by addFirstABSTRequest, which callers must call separately.
	 */
	public boolean isFirstABSTRequest(String urlStr)
	{
		boolean firstABSTRequest = false;
		synchronized(abstRequestKeys)
		{
			firstABSTRequest = !abstRequestKeys.contains(urlStr);
		}
		return firstABSTRequest;
	}

	public void addFirstABSTRequest(String urlStr)
	{
		synchronized(abstRequestKeys)
		{
			abstRequestKeys.add(urlStr);
		}
	}
}
