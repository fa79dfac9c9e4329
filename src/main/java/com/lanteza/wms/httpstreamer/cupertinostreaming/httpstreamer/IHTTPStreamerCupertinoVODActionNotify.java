/*
 * The session's createIndex calls onCreate right after the index object is made, before init, then
 * onInit, onOpen and onIndex after each matching step succeeds; when a step or listener throws,
 * the later calls are skipped and the index is dropped. At session shutdown onDestroy comes just
 * before the index is closed. Calls made through getIndex run while the session holds its index
 * lock.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * Told of each step of a VOD index's life (added with HTTPStreamerApplicationContextCupertinoStreamer.addVODActionListener).
 */
public interface IHTTPStreamerCupertinoVODActionNotify
{
	/**
	 * The session passes the file name as base and the stream name as playlistName.
	 */
	public void onCreate(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession vodSession, String base, String playlistName, String queryStr);

	public void onInit(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession vodSession, String base, String playlistName, String queryStr);

	public void onOpen(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession vodSession, String base, String playlistName, String queryStr);

	public void onIndex(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession vodSession, String base, String playlistName, String queryStr);

	public void onFillChunkStart(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);

	public void onFillChunkEnd(IHTTPStreamerCupertinoIndex cupertinoIndex, IHTTPStreamerCupertinoIndexItem indexItem, LiveStreamPacketizerCupertinoChunk chunk, boolean audioOnly);

	public void onDestroy(IHTTPStreamerCupertinoIndex cupertinoIndex);
}
