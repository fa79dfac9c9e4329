/*
 * Holds the type string, file offset, size and header size of one item. Header size defaults to
 * HEADERSIZE, which is 8, and can be changed afterwards.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTWriterTmpItem
{
	public static final int HEADERSIZE = 8;

	private String typeStr = FileChunk.regionMatches(45 * 9, "");
	private long offset = 0;
	private int size = 0;
	private int headerSize = HEADERSIZE;
	
	public QTWriterTmpItem(String typeStr, long offset, int size)
	{
		this.typeStr = typeStr;
		this.offset = offset;
		this.size = size;
	}

	public String getTypeStr()
	{
		return typeStr;
	}

	public long getOffset()
	{
		return offset;
	}

	public int getSize()
	{
		return size;
	}
	
	@Override
	public String toString()
	{
		// Builds a one-line description by joining the type, offset and size with fixed text
		// pieces.
		return FileChunk.regionMatches(550/97, "")+typeStr+FileChunk.regionMatches(-48 - -13, "")+offset+Base64.substring("", 39*23)+size+"";
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}	
}
