/*
 * Stateless static helpers that build byte layouts for fragments and bootstrap boxes.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.SanJosePacketHolder;

/**
 * Helpers for fragments and bootstrap boxes: FLV tags of packets and the size of a bootstrap string.
 */
public class SanJoseUtilities
{
	public static final int FLV_TAG_HEADER_SIZE = 11;
	public static final int FLV_TAG_FOOTER_SIZE = 4;

	/**
	 * Size of a string in a bootstrap box: its bytes and the terminating zero.
	 */
	public static int getABSTStringLength(String str)
	{
		// Uses the platform default charset, so a multi-byte character adds more than one byte.
		// "abc" gives 4 and null gives 1.
		return (str == null ? 0 : str.getBytes().length) + 1;
	}

	/**
	 * The FLV tag of a packet holder: the 11 byte tag header (type, data size, timestamp with its extended byte,
	 * stream id 0), the packet's data and the 4 byte previous tag size; null where the holder has no packet.
	 */
	public static byte[] holderToRTMPBlock(SanJosePacketHolder holder)
	{
		if (holder == null)
			return null;

		AMFPacket packet = holder.getPacket();
		if (packet == null)
			return null;

		int size = packet.getSize();
		byte[] data = packet.getData();
		// Null data still yields a 15 byte tag: header and footer with a size of 0.
		if (data == null)
			size = 0;

		long timecode = holder.getTimecode();
		int tagSize = FLV_TAG_HEADER_SIZE + size;
		byte[] block = new byte[tagSize + FLV_TAG_FOOTER_SIZE];

		int pos = 0;
		block[pos++] = (byte)holder.getType();
		block[pos++] = (byte)((size >> 16) & 0xFF);
		block[pos++] = (byte)((size >> 8) & 0xFF);
		block[pos++] = (byte)(size & 0xFF);
		// The low 24 bits go in bytes 4 to 6 and bits 24 to 31 in byte 7, so timecode 0x01020304
		// is written as 02 03 04 01. Bits above 32 are dropped.
		block[pos++] = (byte)((timecode >> 16) & 0xFF);
		block[pos++] = (byte)((timecode >> 8) & 0xFF);
		block[pos++] = (byte)(timecode & 0xFF);
		block[pos++] = (byte)((timecode >> 24) & 0xFF);
		block[pos++] = 0;
		block[pos++] = 0;
		block[pos++] = 0;

		if (size > 0)
			System.arraycopy(data, 0, block, pos, size);
		pos += size;

		// The previous tag size counts the header and data but not this footer. A size of 100
		// gives a tagSize of 111 in a 115 byte block.
		block[pos++] = (byte)((tagSize >> 24) & 0xFF);
		block[pos++] = (byte)((tagSize >> 16) & 0xFF);
		block[pos++] = (byte)((tagSize >> 8) & 0xFF);
		block[pos++] = (byte)(tagSize & 0xFF);

		return block;
	}
}
