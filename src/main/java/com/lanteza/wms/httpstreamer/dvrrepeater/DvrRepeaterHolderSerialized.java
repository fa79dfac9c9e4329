/*
 * The fields have package access and no setters, so only classes in this package fill them. Header
 * and data are ranges into arrays held by reference, not copies.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

/**
 * One DvrRepeaterHolder as it goes out in a packet: the header bytes, the optional data bytes, the timecode and the packet type.
 */
public class DvrRepeaterHolderSerialized
{
	byte[] header = null;
	int hoffset = 0;
	int hlen = 0;
	byte[] data = null;
	int doffset = 0;
	int dlen = 0;
	long timecode = 0;
	int type = 0;

	public byte[] getHeader()
	{
		return header;
	}

	public int getHoffset()
	{
		return hoffset;
	}

	public int getHlen()
	{
		return hlen;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getDoffset()
	{
		return doffset;
	}

	public int getDlen()
	{
		return dlen;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public int getType()
	{
		return type;
	}
}
