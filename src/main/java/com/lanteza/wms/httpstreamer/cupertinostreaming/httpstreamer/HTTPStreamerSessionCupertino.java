/*
 * Caches one segment index per extension, file and play range for the session's life; createIndex
 * builds each by running init, open and indexFile in order, telling the VOD listeners after each
 * step when asked. doesFileExist builds a throwaway index without listener calls and closes it at
 * once. Shutdown closes every cached index before the base session, and the chunk-logging methods
 * move the stream position to the end of each chunk sent.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexFile;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.HTTPStreamerCupertinoIndexPlaylist;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An HTTP session of a segmented-streaming (M3U8 and MPEG-TS) client: it keeps the VOD indexes its requests are
 * answered from, and follows the stream position from the chunks it is sent.
 */
public class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase
{
	private Map<String, IHTTPStreamerCupertinoIndex> indexes = new HashMap<String, IHTTPStreamerCupertinoIndex>();
	/**
	 * Index of the last VOD chunk logged, guarded by lock; -1 until the first chunk, so that one
	 * is never taken as a seek.
	 */
	private long lastChunkIndex = -1;

	public HTTPStreamerSessionCupertino()
	{
		super();
		connectionHolder.setConnectionType(2);
		setSessionProtocol(1);
	}

	private final void closeIndexes()
	{
		// Copies and clears under the lock but notifies and closes outside it, so listener and
		// close code never holds the map; a getIndex call made meanwhile builds a fresh index.
		List<IHTTPStreamerCupertinoIndex> closeList = new ArrayList<IHTTPStreamerCupertinoIndex>();
		synchronized(indexes)
		{
			closeList.addAll(indexes.values());
			indexes.clear();
		}

		for(IHTTPStreamerCupertinoIndex index : closeList)
		{
			IHTTPStreamerApplicationContext appContext = index.getApplicationContext();
			if (appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
				((HTTPStreamerApplicationContextCupertinoStreamer)appContext).notifyVODListenerOnDestroy(index);
			index.close();
		}
	}

	@Override
	public void shutdown()
	{
		closeIndexes();

		super.shutdown();

		if (isValidated())
		{
			updateLoggingValues();
			WMSLoggerFactory.getLoggerObj(getAppInstance()).info(null, null, "session", "disconnect", 200, getSessionId());
			clearLoggingValues();
		}
	}

	/**
	 * The index of a VOD file or playlist, made (and kept) on the first request for it and its play range.
	 */
	public IHTTPStreamerCupertinoIndex getIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String fileName, String streamExt, String streamName, long playStart, long playDuration)
	{
		// E.g. extension mp4, file a.mp4, start 0 and duration -1 give mp4:a.mp4:0:-1, so another
		// range of the same file gets its own index.
		String indexKey = streamExt + ":" + fileName + ":" + playStart + ":" + playDuration;

		synchronized(indexes)
		{
			IHTTPStreamerCupertinoIndex index = indexes.get(indexKey);
			// Built inside the lock, so two requests for one key share a single index while other
			// requests of this session wait; a failed build is not cached and is tried again next
			// time.
			if (index == null)
			{
				index = createIndex(appContext, httpSession, fileName, streamExt, streamName, playStart, playDuration, true);
				if (index != null)
					indexes.put(indexKey, index);
			}
			return index;
		}
	}

	/**
	 * Whether the file (or playlist) a request names can be indexed into segments.
	 */
	public static boolean doesFileExist(IHTTPStreamerApplicationContext appContext, String fileName, String streamExt, String streamName, IHTTPStreamerSession httpSession)
	{
		IHTTPStreamerCupertinoIndex index = createIndex(appContext, httpSession, fileName, streamExt, streamName, 0, -1, false);
		if (index == null)
			return false;

		// A playlist counts as present when it names at least one stream, a plain file when it
		// yields at least one segment.
		boolean exists = (index instanceof HTTPStreamerCupertinoIndexPlaylist) ? index.getStreamNames().size() > 0 : index.getIndexCount() > 0;
		index.close();
		return exists;
	}

	private static IHTTPStreamerCupertinoIndex createIndex(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String fileName, String streamExt, String streamName, long playStart, long playDuration, boolean notify)
	{
		HTTPStreamerApplicationContextCupertinoStreamer cupertinoContext = null;
		// Listeners are told only when notify is set and the context is the streamer type; a null
		// session gives them a null query string.
		if (notify && appContext instanceof HTTPStreamerApplicationContextCupertinoStreamer)
			cupertinoContext = (HTTPStreamerApplicationContextCupertinoStreamer)appContext;
		String queryStr = httpSession == null ? null : httpSession.getQueryStr();

		IHTTPStreamerCupertinoIndex index = null;
		try
		{
			if (appContext.getAppInstance().getMediaReaderContentType(streamExt) == 2)
				index = new HTTPStreamerCupertinoIndexPlaylist();
			else
				index = new HTTPStreamerCupertinoIndexFile();

			if (cupertinoContext != null)
				cupertinoContext.notifyVODListenerOnCreate(index, appContext, httpSession, fileName, streamName, queryStr);

			index.init(appContext, httpSession, fileName, streamExt, streamName, playStart, playDuration);
			if (cupertinoContext != null)
				cupertinoContext.notifyVODListenerOnInit(index, appContext, httpSession, fileName, streamName, queryStr);

			index.open();
			if (cupertinoContext != null)
				cupertinoContext.notifyVODListenerOnOpen(index, appContext, httpSession, fileName, streamName, queryStr);

			index.indexFile(httpSession);
			if (cupertinoContext != null)
				cupertinoContext.notifyVODListenerOnIndex(index, appContext, httpSession, fileName, streamName, queryStr);
		}
		catch(Exception e)
		{
			// Any exception from a step or a listener lands here: it is logged as a warning, a
			// partly built index is closed with close errors ignored, and null is returned.
			WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).warn("HTTPStreamerSessionCupertino.createIndex: " + streamExt + ":" + streamName + ": " + e.toString());
			try
			{
				if (index != null)
					index.close();
			}
			catch(Exception e2)
			{
			}
			index = null;
		}

		return index;
	}

	public void logLiveChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;

		synchronized(lock)
		{
			setStreamPosition(chunk.getStartTimecode() + chunk.getDuration());
		}
	}

	public void logVODChunk(LiveStreamPacketizerCupertinoChunk chunk)
	{
		if (chunk == null)
			return;

		synchronized(lock)
		{
			// E.g. after chunk 4, chunk 5 only moves the position to its end; chunk 9, or chunk 4
			// again, first sets the position to its start and logs a seek when a stream is
			// attached.
			long chunkIndex = chunk.getChunkIndex();
			long startTimecode = chunk.getStartTimecode();

			// a chunk out of order is a seek
			if (lastChunkIndex >= 0 && chunkIndex != lastChunkIndex + 1)
			{
				setStreamPosition(startTimecode);
				if (stream != null)
					WMSLoggerFactory.getLogger(HTTPStreamerSessionCupertino.class).info(null, stream, "stream", "seek", 200, stream.getName());
			}
			lastChunkIndex = chunkIndex;

			setStreamPosition(startTimecode + chunk.getDuration());
		}
	}
}
