/*
 * Wraps a source packet with the wall-clock time at which it was wrapped, so its age in a queue
 * can be measured.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.amf.AMFPacket;

/**
 * A source packet waiting in a session's decode queue, with the time it was queued.
 */
public class TranscoderAMFPacketHolder
{
	public AMFPacket packet = null;
	public long systime = -1L;

	public TranscoderAMFPacketHolder(AMFPacket packet)
	{
		this.packet = packet;
		// Stamped once, at construction, in milliseconds since the epoch.
		this.systime = System.currentTimeMillis();
	}
}
