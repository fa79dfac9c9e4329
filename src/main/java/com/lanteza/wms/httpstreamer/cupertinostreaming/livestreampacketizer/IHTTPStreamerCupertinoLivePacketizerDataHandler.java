/*
 * One callback that receives the holder, its data packet and an ID3Frames to add to; whatever it
 * adds is written for that packet.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

/**
 * Turns a data packet of a live stream into ID3 frames carried in the chunk (set on LiveStreamPacketizerCupertino by a module).
 */
public interface IHTTPStreamerCupertinoLivePacketizerDataHandler
{
	public void onFillChunkDataPacket(CupertinoPacketHolder holder, AMFPacket packet, ID3Frames id3Frames);
}
