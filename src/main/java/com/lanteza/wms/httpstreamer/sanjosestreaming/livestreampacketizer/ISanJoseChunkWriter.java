/*
 * Fragments arrive as start, add and end calls. startChunk takes the chunk index, codec ids and
 * start timecode, and endChunk takes the end timecode. Codec info and metadata are passed
 * separately, and the three isPacketize flags let the writer state which packet kinds it takes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Where the packet handler writes a live stream's fragments: it opens and closes chunks and adds packets, codec info
 * and metadata to them.
 */
public interface ISanJoseChunkWriter
{
	public void startChunk(int chunkIndex, int videoCodecId, int audioCodecId, long timecode);

	public void endChunk(long endTimecode);

	public void addToChunk(SanJosePacketHolder holder);

	public void setMetaData(SanJosePacketHolder holder);

	public void setCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio);

	public void setCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo);

	public boolean isPacketizeAudio();

	public boolean isPacketizeVideo();

	public boolean isPacketizeData();
}
