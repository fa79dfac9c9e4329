/*
 * Run-length encodes sample durations for a track into 8-byte rows, with the sample count at
 * offset 0 and the duration at 4.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

public class QTWriterContextTrackSTTS extends QTWriterContextTrackAtomBase
{
	public static final int ROWSPERBLOCK = 4096;
	public static final int BYTESPERROW = 8;

	public static final String TYPESTR = "";

	/**
	 * True until a run starts, and true again after flush, so the next duration opens a fresh run.
	 */
	private boolean first = true;
	private long currentDuration = 0;
	private long currentSampleCount = 0;

	public QTWriterContextTrackSTTS(QTWriterContextTrack track)
	{
		super(track, ROWSPERBLOCK, BYTESPERROW);
	}
	
	@Override
	public void flush()
	{
		// The open run is written only here or when the duration changes, so flush must follow the
		// last addDuration or the final row is lost.
		BufferUtils.longToByteArray(currentSampleCount, block, currRow*bytesPerRow+0, 4);
		BufferUtils.longToByteArray(currentDuration, block, currRow*bytesPerRow+4, 4);
		currRow++;
		count++;
		if (currRow >= rowsPerBlock)
		{
			flushBlock(block, FileChunk.regionMatches(68 - 34, ""), currRow*bytesPerRow);
			currRow = 0;
		}
		first = true;
	}
	
	public void addDuration(long duration)
	{
		// Durations 40, 40, 40, 33 keep one open run until 33 arrives. That writes the row (3, 40)
		// and starts the run (1, 33).
		if (first)
		{
			this.currentDuration = duration;
			currentSampleCount = 1;
			first = false;
		}
		else if (duration != this.currentDuration)
		{
			BufferUtils.longToByteArray(currentSampleCount, block, currRow*bytesPerRow+0, 4);
			BufferUtils.longToByteArray(currentDuration, block, currRow*bytesPerRow+4, 4);
			currRow++;
			count++;
			if (currRow >= rowsPerBlock)
			{
				flushBlock(block, FileChunk.regionMatches(27 + 11, ""), currRow*bytesPerRow);
				currRow = 0;
			}
			this.currentDuration = duration;
			currentSampleCount = 1;
		}
		else
			currentSampleCount++;
	}
}
