/*
 * Holds an int type, an int codec and an IMediaCodecInfo reference, and formats all three through
 * a format string fetched from FileChunk.regionMatches.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{
	public int type;
	public int codec;
	/**
	 * Stored by reference as passed.
	 */
	public IMediaCodecInfo codecInfo;
	
	public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
	{
		this.type = type;
		this.codec = codec;
		this.codecInfo = codecInfo;
	}

	public String toString()
	{
		return String.format(FileChunk.regionMatches(43*39,""), this.type, this.codec, this.codecInfo);
	}
}
