/*
 * determineUtcTime receives the default UTC time together with the audio and video candidate times
 * and first packets, and returns the time to use.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Lets an application choose the UTC time a store gives to a set of chunks.
 */
public interface IDvrChunkUtcDelegate
{
	public void init(IDvrStreamStore store);

	public long determineUtcTime(long utcTime, long audioUtcTime, long audioAmfUtcTime, AMFPacket audioFirstPacket, long videoUtcTime, long videoAmfUtcTime, AMFPacket videoFirstPacket);
}
