/*
 * The index is set up by init with an application context, session, parameter string, extension,
 * stream name and play range, then opened and closed around use, and indexFile takes the session.
 * Renditions are addressed by bitrate. getStreamNames and getBitrates list them,
 * bitrateStrToStreamName maps a bitrate string back to a name, getABSTData takes that string, and
 * getChunk takes an int bitrate and a fragment id.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;

import java.util.List;

/**
 * The index of a session's stream (a file or a multi-bitrate list): its F4M manifest, bootstrap (abst) and fragments.
 */
public interface IHTTPStreamerSanJoseIndex
{
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String parms, String streamExt, String streamName, long playStart, long playDuration);

	public void open();

	public void close();

	public void indexFile(IHTTPStreamerSession httpSession);

	public List<String> getStreamNames();

	public List<Long> getBitrates();

	public String bitrateStrToStreamName(String bitrateStr);

	public String getPlaylistStr();

	public byte[] getABSTData(String bitrateStr);

	public LiveStreamPacketizerSanJoseChunk getChunk(int bitrate, long fragmentId);
}
