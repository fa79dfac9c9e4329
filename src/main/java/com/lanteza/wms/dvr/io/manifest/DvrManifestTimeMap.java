/*
 * Answers the manifest's time map queries by rebuilding the record list from channel 998 on every
 * call, so the answers always follow the channel's current entries. toDvr and containsTime scan
 * the records newest first for the one whose span in the asked scale holds a time. The last span
 * ends at the latest DVR time of the audio, video and data channels.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * The time map of a manifest, over its time map channel (998). Each record holds from its DVR time up to
 * the next record's, the last one up to the end of the recording; packet and UTC times run on from the
 * record's at the same pace as DVR time.
 */
public class DvrManifestTimeMap implements IDvrTimeMap
{
	private final IDvrManifest manifest;

	public DvrManifestTimeMap(IDvrManifest manifest)
	{
		this.manifest = manifest;
	}

	private DvrChannelManifest getChannel()
	{
		return manifest.getManifestChannel(998);
	}

	public List<TimeMapRecord> getTimeMap()
	{
		List<TimeMapRecord> records = new ArrayList<TimeMapRecord>();
		DvrChannelManifest channel = getChannel();
		if (channel == null)
			return records;

		for (DvrManifestEntry entry : channel.getRecordedEntries())
			records.add(toRecord(entry));
		return records;
	}

	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long dvrTime, boolean inclusive)
	{
		DvrChannelManifest channel = getChannel();
		return channel == null ? null : channel.getRecordedEntryStartingBeforeTime(dvrTime, inclusive);
	}

	public DvrManifestEntry getLastRecordedEntry()
	{
		DvrChannelManifest channel = getChannel();
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	public List<DvrManifestTimeMapEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
	{
		List<DvrManifestTimeMapEntry> entries = new ArrayList<DvrManifestTimeMapEntry>();
		DvrChannelManifest channel = getChannel();
		if (channel == null)
			return entries;

		for (DvrManifestEntry entry : channel.getRecordedEntriesInRange(startIndex, endIndex))
		{
			if (entry instanceof DvrManifestTimeMapEntry)
				entries.add((DvrManifestTimeMapEntry)entry);
		}
		return entries;
	}

	public boolean containsTime(long time, IDvrConstants.DvrTimeScale timeScale)
	{
		List<TimeMapRecord> records = getTimeMap();
		if (records.isEmpty())
			return false;

		long endDvrTime = getEndDvrTime();
		// Scanning from the newest record means that where spans overlap in packet or UTC time,
		// the newest record wins.
		for (int i = records.size() - 1; i >= 0; i--)
		{
			if (holds(records, i, endDvrTime, time, timeScale))
				return true;
		}
		return false;
	}

	public long toDvr(long time, IDvrConstants.DvrTimeScale timeScale)
	{
		// DVR time, or a null scale, needs no mapping; with no records the time is also returned
		// as given.
		if (timeScale == null || timeScale == IDvrConstants.DvrTimeScale.DVR_TIME)
			return time;

		List<TimeMapRecord> records = getTimeMap();
		if (records.isEmpty())
			return time;

		long endDvrTime = getEndDvrTime();

		// the newest record that holds the time
		for (int i = records.size() - 1; i >= 0; i--)
		{
			if (holds(records, i, endDvrTime, time, timeScale))
			{
				TimeMapRecord record = records.get(i);
				// Take records at DVR 0 (packet 1000) and DVR 5000 (packet 9000), with media
				// ending at DVR 8000. Packet 3000 falls in the first span, 1000 to 6000, and maps
				// to 0 + (3000 - 1000) = 2000. Packet 12000, the last span's inclusive end, maps
				// to 8000.
				return record.dvrTime + (time - scaleTime(record, timeScale));
			}
		}

		// else the end of the newest record starting before the time, or the start of the time line
		for (int i = records.size() - 1; i >= 0; i--)
		{
			// With the same records, packet 7000 lies in the gap between 6000 and 9000 and snaps
			// to the first record's end, DVR 5000. Packet 500 comes before every record and falls
			// through to DVR 0.
			if (scaleTime(records.get(i), timeScale) <= time)
				return recordEnd(records, i, endDvrTime);
		}
		return records.get(0).dvrTime;
	}

	private boolean holds(List<TimeMapRecord> records, int i, long endDvrTime, long time, IDvrConstants.DvrTimeScale timeScale)
	{
		TimeMapRecord record = records.get(i);
		long start = scaleTime(record, timeScale);
		long end = start + (recordEnd(records, i, endDvrTime) - record.dvrTime);
		// Only the last span includes its end, so a time on a boundary between two records belongs
		// to the later one.
		if (i == records.size() - 1)
			return time >= start && time <= end;
		return time >= start && time < end;
	}

	private static long recordEnd(List<TimeMapRecord> records, int i, long endDvrTime)
	{
		if (i + 1 < records.size())
			return records.get(i + 1).dvrTime;
		// The max keeps the last span from turning negative when no media reaches past it; with no
		// media at all, the span covers only its own start time.
		return Math.max(endDvrTime, records.get(i).dvrTime);
	}

	private long getEndDvrTime()
	{
		// The count starts from 0, and only nonempty audio, video and data channels are used.
		long end = 0;
		int[] types = {8, 9, 18};
		for (int type : types)
		{
			DvrChannelManifest channel = manifest.getManifestChannel(type);
			if (channel != null && !channel.isEmpty())
				end = Math.max(end, channel.getDvrTime());
		}
		return end;
	}

	private static long scaleTime(TimeMapRecord record, IDvrConstants.DvrTimeScale timeScale)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return record.packetTimecode;
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return record.utcTimecode;
		// DVR time, and any scale other than packet or UTC, use the record's DVR time.
		return record.dvrTime;
	}

	private static TimeMapRecord toRecord(DvrManifestEntry entry)
	{
		// A mapping stored in a time map entry is used as it is; any other entry becomes a record
		// built from its start, packet and UTC times.
		if (entry instanceof DvrManifestTimeMapEntry && ((DvrManifestTimeMapEntry)entry).getTimeMapping() != null)
			return ((DvrManifestTimeMapEntry)entry).getTimeMapping();
		return new TimeMapRecord(entry.getStartTimecode(), entry.getPacketStartTime(), entry.getUtcStartTime());
	}
}
