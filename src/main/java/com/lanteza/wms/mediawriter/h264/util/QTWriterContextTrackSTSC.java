/*
 * Records sample-to-chunk rows for a track into blocks managed by QTWriterContextTrackAtomBase.
 * Three public fields, each with accessors, carry append state between calls.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTSC extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 12;

	public static final String TYPESTR = "";

	public long appendSamplesAccountedFor = 0;
	public long appendLastSamplesPerChunk = 0;
	public long appendLastFirstChunk = 0;

	public QTWriterContextTrackSTSC(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	public void addChunk(long firstChunk, long samplesPerChunk, long sampleDescriptionIndex)
	{
		// A row is 12 bytes: first chunk at offset 0, samples per chunk at 4 and sample
		// description index at 8, each written in 4 bytes. So row 2 of a block starts at byte 24.
		BufferUtils.longToByteArray(firstChunk, block, currRow*bytesPerRow+0, 4);
		BufferUtils.longToByteArray(samplesPerChunk, block, currRow*bytesPerRow+4, 4);
		BufferUtils.longToByteArray(sampleDescriptionIndex, block, currRow*bytesPerRow+8, 4);
		currRow++;
		count++;
		// At 4096 rows the 49152-byte block is flushed and writing restarts at row 0; count is not
		// reset.
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, Base64.substring("",-50 - 17), currRow*bytesPerRow);
			currRow = 0;
		}
	}

	public long getAppendSamplesAccountedFor()
	{
		return appendSamplesAccountedFor;
	}

	public void setAppendSamplesAccountedFor(long appendSamplesAccountedFor)
	{
		this.appendSamplesAccountedFor = appendSamplesAccountedFor;
	}

	public long getAppendLastSamplesPerChunk()
	{
		return appendLastSamplesPerChunk;
	}

	public void setAppendLastSamplesPerChunk(long appendLastSamplesPerChunk)
	{
		this.appendLastSamplesPerChunk = appendLastSamplesPerChunk;
	}

	public long getAppendLastFirstChunk()
	{
		return appendLastFirstChunk;
	}

	public void setAppendLastFirstChunk(long appendLastFirstChunk)
	{
		this.appendLastFirstChunk = appendLastFirstChunk;
	}

}
