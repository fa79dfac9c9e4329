/*
 * An index is set up by init, open and indexFile, in that order, as
 * HTTPStreamerSessionCupertino.createIndex does it, and released with close. Once indexed it
 * answers a session's playlist text through getPlaylistStr and each segment's media through
 * getChunk, both with an audio-only choice. Segments are counted with getIndexCount and added one
 * at a time with addIndexItem; the other getters report stream names, bitrates, codecs, resolution
 * and settings.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.file;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.List;

/**
 * The segment index of a VOD file (or of a playlist of renditions) that a session's playlist and chunk requests are answered from.
 */
public interface IHTTPStreamerCupertinoIndex
{
	/**
	 * The session passes playStart 0 and playDuration -1 when it only checks that a file can be
	 * indexed.
	 */
	public void init(IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpStreamerSession, String path, String streamExt, String streamName, long playStart, long playDuration);

	public void open();

	public void indexFile(IHTTPStreamerSession httpSession);

	/**
	 * At shutdown the session calls close after any onDestroy notice, and it also closes an index
	 * whose building failed.
	 */
	public void close();

	public IHTTPStreamerApplicationContext getApplicationContext();

	public IHTTPStreamerSession getHttpStreamerSession();

	public String getStreamName();

	public List<String> getStreamNamesRaw();

	public List<String> getStreamNames();

	public List<Long> getStreamBitrates();

	public String getPlaylistStr(boolean audioOnly);

	public LiveStreamPacketizerCupertinoChunk getChunk(String chunkFilename, boolean audioOnly);

	public int addIndexItem(IHTTPStreamerCupertinoIndexItem indexItem);

	public int getIndexCount();

	public CupertinoEncInfo getEncInfo();

	public void setStreamMode(int streamMode);

	public int getAudioBitrate();

	public void setAudioBitrate(int audioBitrate);

	public int getVideoBitrate();

	public void setVideoBitrate(int videoBitrate);

	public void setAudioCodec(int audioCodec);

	public int getID3Bitrate(boolean audioOnly);

	public ID3Frames getID3FramesHeader();

	public MediaCodecInfoVideo getCodecInfoVideo();

	public MediaCodecInfoAudio getCodecInfoAudio();

	public String getCodecsStr();

	public String getCodecsAudioStr();

	public String getResolutionStr();

	public void setDuration(double duration);

	public WMSProperties getProperties();

	public long getPlayStart();

	public long getPlayDuration();
}
