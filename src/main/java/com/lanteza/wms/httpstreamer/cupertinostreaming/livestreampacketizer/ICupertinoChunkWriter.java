/*
 * Callbacks a chunk writer implements. Each chunk is opened with its mode, codecs and timecode,
 * filled through addToChunk and closed by endChunk. The isPacketize flags say which kinds of
 * holder it takes.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Where a CupertinoPacketHandler writes the chunks it cuts from a live stream.
 */
public interface ICupertinoChunkWriter
{
	public void startChunk(int streamMode, int videoCodec, int audioCodec, long timecode);

	public void endChunk(long timecode);

	public void addToChunk(CupertinoPacketHolder holder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfo);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfo);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
