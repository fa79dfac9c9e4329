/*
 * Answers time questions over the recorded manifest entries: which entry starts before a DVR time,
 * which one is last, which ones fall in an index range, and whether and how a time in a given time
 * scale maps onto DVR time.
 */
package com.lanteza.wms.dvr;

import java.util.List;

/**
 * The time map of a DVR manifest: its time map entries, each tying a DVR time to the packet and UTC
 * time the recording had there, and the conversion of times between those time scales.
 */
public interface IDvrTimeMap
{
	public List<TimeMapRecord> getTimeMap();

	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long dvrTime, boolean inclusive);

	public DvrManifestEntry getLastRecordedEntry();

	public List<DvrManifestTimeMapEntry> getRecordedEntriesInRange(int startIndex, int endIndex);

	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale);

	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale);
}
