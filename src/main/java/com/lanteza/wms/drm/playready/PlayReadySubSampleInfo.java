/*
 * Mutable pair of run lengths. PlayReadySampleData writes bytesClear in 2 bytes and bytesEncrypted
 * in 4.
 */
package com.lanteza.wms.drm.playready;

/**
 * One sub-sample of an encrypted sample: a clear run followed by an encrypted run.
 */
public class PlayReadySubSampleInfo
{
	public int bytesClear = 0;
	public int bytesEncrypted = 0;

	public PlayReadySubSampleInfo()
	{
	}

	public PlayReadySubSampleInfo(int bytesClear, int bytesEncrypted)
	{
		this.bytesClear = bytesClear;
		this.bytesEncrypted = bytesEncrypted;
	}
}
