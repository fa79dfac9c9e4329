/*
 * One queue item for an encoder worker, with four kinds of payload. Each constructor fills exactly
 * one payload field and leaves the others null, so a consumer tells the kind of item by which
 * field is set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * One item of an encoder worker's queue: a decoded frame to encode, a packet to pass through,
 * an onMetaData packet, or a sorted packet to send.
 */
public class TranscoderEncodeFrameHolder
{
	public TranscoderDecodedFrame encoderNextFrame = null;
	public AMFPacket packet = null;
	public TranscoderPacketSorterHolder sorterHolder = null;
	public AMFPacket onMetadataPacket = null;
	/**
	 * Only the onMetaData constructor sets this; every other kind of item keeps -1.
	 */
	public long timecode = -1L;
	/**
	 * Set only by the onMetaData constructor, alongside onMetadataPacket; false for every other
	 * kind of item.
	 */
	public boolean isSetDataFrame = false;

	public TranscoderEncodeFrameHolder(TranscoderDecodedFrame encoderNextFrame)
	{
		this.encoderNextFrame = encoderNextFrame;
	}

	public TranscoderEncodeFrameHolder(AMFPacket packet)
	{
		this.packet = packet;
	}

	public TranscoderEncodeFrameHolder(TranscoderPacketSorterHolder sorterHolder)
	{
		this.sorterHolder = sorterHolder;
	}

	public TranscoderEncodeFrameHolder(AMFPacket onMetadataPacket, long timecode, boolean isSetDataFrame)
	{
		this.onMetadataPacket = onMetadataPacket;
		this.timecode = timecode;
		this.isSetDataFrame = isSetDataFrame;
	}
}
