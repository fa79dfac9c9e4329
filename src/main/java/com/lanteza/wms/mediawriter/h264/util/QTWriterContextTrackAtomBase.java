/*
 * Builds a sample table as fixed-size rows in an in-memory block. When a subclass fills the block
 * it calls flushBlock, which appends the rows to the context's temporary file and remembers where
 * they went, so memory stays bounded however many samples arrive. getBlockCount and getBlock then
 * present the spilled blocks followed by any partly filled block in order. Access to the temporary
 * file is synchronized because all tables of all tracks share it.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class QTWriterContextTrackAtomBase
{
	/**
	 * Records of spilled blocks in file order; each points at the data, past its 8-byte header.
	 */
	protected List<QTWriterTmpItem> savedBlocks = new ArrayList<QTWriterTmpItem>();
	
	protected QTWriterContextTrack track = null;
	
	protected int rowsPerBlock = 0;
	protected int bytesPerRow = 0;
	protected byte block[] = null;
	protected int currRow = 0;
	protected int count = 0;
	
	
	protected int appendCount = 0;
	
	protected int appendBlockCount = 0;
	
	public QTWriterContextTrackAtomBase(QTWriterContextTrack track, int rowsPerBlock, int bytesPerRow)
	{
		this.track = track;
		this.rowsPerBlock = rowsPerBlock;
		this.bytesPerRow = bytesPerRow;
		this.block = new byte[rowsPerBlock*bytesPerRow];
	}
	
	/**
	 * Adds a record at a position without writing data, for content that already exists in the
	 * temporary file.
	 */
	public void insertBlock(int insertPos, String typeStr, long offset, int size)
	{
		QTWriterTmpItem qb = new QTWriterTmpItem(typeStr, offset, size);
		savedBlocks.add(insertPos, qb);
	}
	
	/**
	 * Writes a 4-byte type and 4-byte size header at the end of the file, then size bytes of data,
	 * and forces both to disk before recording the block. A type string shorter than 4 bytes makes
	 * the copy throw, and the exception is logged and no record is added.
	 */
	protected void flushBlock(byte[] copyFrom, String typeStr, int size)
	{
		try
		{
			long offset = 0;
			byte typeBA[] = new byte[8];
			System.arraycopy(typeStr.getBytes(), 0, typeBA, 0, 4);
			BufferUtils.intToByteArray(size, typeBA, 4, 4);
			RandomAccessFile tmpOut = this.track.getContext().getTmpOut();
			// Seek, write and read happen under one lock so another table cannot move the shared
			// file position in between.
			synchronized(tmpOut)
			{
				tmpOut.seek(tmpOut.length());
				tmpOut.write(typeBA);
				offset = tmpOut.getFilePointer();
				tmpOut.write(copyFrom, 0, size);
				tmpOut.getFD().sync();
			}
			QTWriterTmpItem qb = new QTWriterTmpItem(typeStr, offset, size);
			savedBlocks.add(qb);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.substring("", 540 / 146)+e.toString());
		}
		
	}
	
	
	/**
	 * Returns null for an index past the saved blocks or when the read fails.
	 */
	protected byte[] getSavedBlock(int blockNum)
	{
		byte[] data = null;
		if (blockNum < savedBlocks.size())
		{
			QTWriterTmpItem qb = savedBlocks.get(blockNum);
			try
			{
				data = new byte[qb.getSize()];
				long offset = qb.getOffset();
				RandomAccessFile tmpOut = this.track.getContext().getTmpOut();
				synchronized(tmpOut)
				{
					tmpOut.seek(offset);
					tmpOut.readFully(data);
				}
			}catch(Exception e)
			{
				WMSLoggerFactory.getLogger(QTWriterContextTrackAtomBase.class).error(Base64.substring("", 3 * 5)+e.toString());
			}
		}
		return data;
	}

	/**
	 * Two spilled blocks plus three rows still in memory count as 3.
	 */
	public int getBlockCount()
	{
		int out = savedBlocks.size();
		if (currRow > 0)
			out++;
		return out;
	}
	
	/**
	 * The partly filled block is returned as a copy trimmed to its used rows.
	 */
	public byte[] getBlock(int blockNum)
	{
		byte[] data = null;
		if (blockNum < savedBlocks.size())
		{
			data = getSavedBlock(blockNum);
		}
		else if (currRow > 0)
		{
			data = new byte[currRow*bytesPerRow];
			System.arraycopy(block, 0, data, 0, currRow*bytesPerRow);
		}
		return data;
	}

	public void flush()
	{
		// overridden by subclasses
	}
	
	public int getItemCount()
	{
		return this.count;
	}
	
	public int getAppendCount()
	{
		return appendCount;
	}
	
	public void setAppendCount(int appendCount)
	{
		this.appendCount = appendCount;
	}

	public int getAppendBlockCount()
	{
		return appendBlockCount;
	}

	public void setAppendBlockCount(int appendBlockCount)
	{
		this.appendBlockCount = appendBlockCount;
	}

}
