/*
 * Records per-sample sizes for a track in 4-byte rows and tracks whether every size seen so far is
 * equal.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSZ extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 4;
	
	public static final String TYPESTR = "";

	private boolean allSameSize = true;
	/**
	 * Holds the first size added, with -1 meaning none yet. allSameSize turns false at the first
	 * size that differs from it.
	 */
	private long fixedSize = -1;

	private long appendSampleSize = 0;
	private boolean appendNeedToExpand = false;
	
	public QTWriterContextTrackSTSZ(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public boolean isAllSameSize()
	{
		// True only once a size has been added. Sizes 100, 100, 100 give true with fixedSize 100,
		// while 100 then 120 give false.
		if (allSameSize && fixedSize != -1)
			return true;
		else
			return false;
	}

	public long getFixedSize()
	{
		return fixedSize;
	}
	
	public void addSize(long size)
	{
		if (fixedSize == -1)
			fixedSize = size;
		else if (fixedSize != size)
			allSameSize = false;
		
		// Each size gets its own row even while all sizes are equal.
		BufferUtils.longToByteArray(size, block, currRow*bytesPerRow, bytesPerRow);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.substring("", 45*7), currRow*bytesPerRow);
			currRow = 0;
		}
	}

	public void setIsAllSameSize(boolean isAllSameSize)
	{
		this.allSameSize = isAllSameSize;
	}

	public long getAppendSampleSize()
	{
		return appendSampleSize;
	}

	public void setAppendSampleSize(long appendSampleSize)
	{
		this.appendSampleSize = appendSampleSize;
	}

	public boolean isAppendNeedToExpand()
	{
		return appendNeedToExpand;
	}

	public void setAppendNeedToExpand(boolean appendNeedToExpand)
	{
		this.appendNeedToExpand = appendNeedToExpand;
	}
}
