/*
 * Appends entries and drops the oldest once more than 64 are held.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a data track in a sliding window: indexOffset is the manifest index of the first entry held.
 */
public class SmoothStreamingDataTrackDatas
{
	public static final int DEFAULT_MAXDATAS = 64;

	public List<SmoothStreamingDataTrackData> datas = new ArrayList<SmoothStreamingDataTrackData>();
	public long indexOffset = 0;

	public void addData(SmoothStreamingDataTrackData data)
	{
		datas.add(data);
		// Each entry dropped from the front raises indexOffset. After 70 adds, entries 6 to 69
		// remain and indexOffset is 6.
		while (datas.size() > DEFAULT_MAXDATAS)
		{
			datas.remove(0);
			indexOffset++;
		}
	}
}
