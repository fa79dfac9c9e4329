/*
 * Implementations get the packet's buffer, its packet type and the timecode tc, and return a
 * ByteBuffer.
 */
package com.lanteza.util;

import java.nio.ByteBuffer;

/**
 * Gives a data packet the timecode it is written at in an FLV file (FLVUtils.writePackets).
 */
public interface IFLVWriterAdjustTimecode
{
	public abstract ByteBuffer adjustDataTimecode(ByteBuffer dataBuffer, int packetType, long tc);
}
