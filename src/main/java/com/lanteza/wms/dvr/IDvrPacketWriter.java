/*
 * startChunk names the data, video and audio codecs, and startChunk and endChunk each carry a
 * timecode and a UTC timecode. The canRecord methods say which media kinds the writer takes. Codec
 * info and onMetadata packets are handed over separately from chunk packets.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Receives the chunks a DVR packet handler cuts from a live stream.
 */
public interface IDvrPacketWriter
{
	public boolean canRecordAudio();

	public boolean canRecordVideo();

	public boolean canRecordData();

	public void setCodecInfoAudio(MediaCodecInfoAudio audioCodecInfo);

	public void setCodecInfoVideo(MediaCodecInfoVideo videoCodecInfo);

	public void sendOnMetadata(long timecode, AMFPacket packet);

	public void startChunk(int dataCodec, int videoCodec, int audioCodec, long timecode, long utcTimecode);

	public void endChunk(long timecode, long utcTimecode);

	public void addToChunk(DvrPacketHolder packetHolder);
}
