/*
 * Plain holder of per-run values: setters take settings from the caller and the parser records
 * results in it, and nothing here acts on them.
 */
package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.IRandomAccessReader;

/**
 * Settings and results of one QTUtils.parseQTMediaContainer run: which tracks to read, and the reader
 * through which sample tables larger than the index buffer size are read on demand instead of being loaded
 * (each such table counts a reference, so the caller keeps that reader open while it has any).
 */
public class QTParseContext
{
	/**
	 * -1 until setClientId is called.
	 */
	private int clientId = -1;
	/**
	 * 16384 bytes unless changed.
	 */
	private int indexBufferSize = 8192 * 2;
	private boolean parseAudioTrack = true;
	private boolean parseVideoTrack = true;
	private IRandomAccessReader indexFilePtr = null;
	/**
	 * Only ever raised; nothing here lowers it, so it counts every reference taken during the run.
	 */
	private int indexRefCount = 0;

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getIndexBufferSize()
	{
		return indexBufferSize;
	}

	public void setIndexBufferSize(int indexBufferSize)
	{
		this.indexBufferSize = indexBufferSize;
	}

	public boolean isParseAudioTrack()
	{
		return parseAudioTrack;
	}

	public void setParseAudioTrack(boolean parseAudioTrack)
	{
		this.parseAudioTrack = parseAudioTrack;
	}

	public boolean isParseVideoTrack()
	{
		return parseVideoTrack;
	}

	public void setParseVideoTrack(boolean parseVideoTrack)
	{
		this.parseVideoTrack = parseVideoTrack;
	}

	public IRandomAccessReader getIndexFilePtr()
	{
		return indexFilePtr;
	}

	public void setIndexFilePtr(IRandomAccessReader indexFilePtr)
	{
		this.indexFilePtr = indexFilePtr;
	}

	public int getIndexRefCount()
	{
		return indexRefCount;
	}

	public void incIndexRefCount()
	{
		indexRefCount++;
	}
}
