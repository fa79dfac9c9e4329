/*
 * Has one factory method per media kind, each taking the chunk's start time, index and duration
 * with the packets collected for it. An onMetadata chunk is built from a single AMF packet plus
 * both its DVR time and its timecode.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Turns the packets gathered for a chunk into a stored DVR chunk.
 */
public interface IDvrPacketConverter
{
	public DvrChunk createDvrVideoChunk(long startTime, int chunkIndex, int chunkDuration, DvrPacketHolder videoHolder);

	public DvrChunk createDvrAudioChunk(long startTime, int chunkIndex, int chunkDuration, DvrPacketHolder audioHolder);

	public DvrChunk createDvrDataChunk(long startTime, int chunkIndex, int chunkDuration, DvrPacketHolder dataHolder);

	public DvrChunk createDvrOnMetadataChunk(long dvrTime, long timecode, AMFPacket packet);
}
