/*
 * The fields are package-private with no accessors, so only classes in this package fill and read
 * it. Each offset and length selects the used part of its array.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer;

/**
 * One SanJoseRepeaterHolder as it goes out in a packet: the header bytes, the optional data bytes, the timecode and
 * the packet type.
 */
public class SanJoseRepeaterHolderSerialized
{
	byte[] header = null;
	int hoffset = 0;
	int hlen = 0;
	byte[] data = null;
	int doffset = 0;
	int dlen = 0;
	long timecode = 0;
	int type = 0;
}
