/*
 * onStreamStart returns nothing, so whatever it supplies reaches the caller only through the list
 * it is handed.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

import java.util.List;

/**
 * Supplies the metadata packets that a player must receive before the packets of a live stream
 * at the given timecode.
 */
public interface IMediaStreamMetaDataProvider
{
	public void onStreamStart(List<AMFPacket> metaDataPackets, long timecode);
}
