/*
 * Keeps a stream's manifest in memory as a map from entry type to channel manifest and answers
 * each query through the channel of the asked type, with an empty or neutral result when that type
 * has no channel. Entries come in through addToManifest, importManifest or deserialize, and each
 * entry raises the next index of its kind to one past its own index. Methods that touch the
 * channels lock on the instance, and nested calls reenter the same lock, so a batch of entries
 * appears to other locked callers as a single step.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestCodecEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryRange;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrManifestOnMetadataEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A DVR manifest held in memory: one channel manifest for each entry type (0 onMetadata, 8 audio,
 * 9 video, 18 data, 998 time map, 999 codec). Audio, video and data chunks stored together share
 * one chunk index.
 */
public class DvrInternalManifest implements IDvrManifest
{
	private static final Class<DvrInternalManifest> logClass = DvrInternalManifest.class;

	/**
	 * The list fixes which channels initialize creates; an entry of a type outside it finds no
	 * channel, and addEntry drops it with a warning.
	 */
	protected static final int[] CHANNEL_TYPES = {0, 8, 9, 18, 998, 999};

	private static final byte SERIALIZE_VERSION = 1;

	/**
	 * A TreeMap keeps the channels in ascending type order, which fixes the order in which
	 * serialize writes them and toString lists them.
	 */
	protected final TreeMap<Integer, DvrChannelManifest> channels = new TreeMap<Integer, DvrChannelManifest>();
	/**
	 * The time map reads this manifest's channels on each call, so it follows later changes
	 * without being rebuilt.
	 */
	protected final IDvrTimeMap timeMap = new DvrManifestTimeMap(this);

	/**
	 * Both values are passed to each channel when it is created, so changing them affects only
	 * channels made by a later initialize or deserialize; the constructor's channels use 10 and 2.
	 */
	protected int windowSize = 10;
	protected int shortenCount = 2;

	/**
	 * Each next index is one past the highest index seen of its kind; only initialize sets it back
	 * to zero, and purging leaves it unchanged.
	 */
	private int nextChunkIndex = 0;
	private int nextTimeMapIndex = 0;
	private int nextCodecIndex = 0;
	private int nextMetadataIndex = 0;

	public DvrInternalManifest()
	{
		initialize();
	}

	/**
	 * Starts the manifest over with empty channels.
	 */
	public void initialize()
	{
		synchronized (this)
		{
			// Old channel objects are dropped, not emptied, so a channel handed out earlier by
			// getManifestChannel keeps its old entries.
			channels.clear();
			for (int type : CHANNEL_TYPES)
				channels.put(type, new DvrChannelManifest(type, false, windowSize, shortenCount));
			nextChunkIndex = 0;
			nextTimeMapIndex = 0;
			nextCodecIndex = 0;
			nextMetadataIndex = 0;
		}
	}

	/**
	 * Called when the state of the store changes; a manifest held in memory has nothing to write.
	 */
	public void refreshManifest()
	{
	}

	public void importManifest(IDvrManifest manifest, boolean keepExisting)
	{
		if (manifest == null)
			return;

		synchronized (this)
		{
			// With keepExisting false the manifest is reset first, so the result holds only the
			// imported entries.
			if (!keepExisting)
				initialize();

			for (int type : CHANNEL_TYPES)
			{
				// Entries are taken type by type in CHANNEL_TYPES order, so a type the source
				// holds outside that list isn't imported.
				for (DvrManifestEntry entry : manifest.getRecordedEntries(type))
					addEntry(entry);
			}
		}
	}

	/**
	 * Adds one entry to its channel and moves the next index of its kind past it.
	 */
	protected void addEntry(DvrManifestEntry entry)
	{
		if (entry == null)
			return;

		synchronized (this)
		{
			DvrChannelManifest channel = channels.get(entry.getType());
			// An entry whose type has no channel is dropped and leaves the next indexes unchanged.
			if (channel == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn("DvrInternalManifest.addEntry: no channel of type " + entry.getType() + ": " + entry);
				return;
			}
			channel.addToManifest(entry);
			advanceIndexes(entry);
		}
	}

	private void advanceIndexes(DvrManifestEntry entry)
	{
		synchronized (this)
		{
			// Taking the max means out-of-order input can't lower an index: a video entry of index
			// 4 followed by one of index 2 leaves nextChunkIndex at 5.
			int next = entry.getIndex() + 1;
			switch (entry.getType())
			{
			case 0:
				nextMetadataIndex = Math.max(nextMetadataIndex, next);
				break;
			case 998:
				nextTimeMapIndex = Math.max(nextTimeMapIndex, next);
				break;
			case 999:
				nextCodecIndex = Math.max(nextCodecIndex, next);
				break;
			// Audio, video and data (8, 9, 18) all land here, so the three share one chunk
			// counter.
			default:
				nextChunkIndex = Math.max(nextChunkIndex, next);
				break;
			}
		}
	}

	public void addToManifest(List<DvrManifestEntry> entries)
	{
		if (entries == null)
			return;
		synchronized (this)
		{
			// Holding the lock across the loop lets other locked callers see the whole list added
			// or none of it.
			for (DvrManifestEntry entry : entries)
				addEntry(entry);
		}
	}

	public List<DvrManifestEntry> purgeEntries(DvrManifestEntryRangeGroup entryGroup)
	{
		List<DvrManifestEntry> removed = new ArrayList<DvrManifestEntry>();
		if (entryGroup == null)
			return removed;

		synchronized (this)
		{
			// Each range is removed from the channel of its own type, and ranges of a type with no
			// channel are skipped; the removed entries are collected in range order.
			for (DvrManifestEntryRange range : entryGroup.ranges)
			{
				DvrChannelManifest channel = channels.get(range.getType());
				if (channel != null)
					removed.addAll(channel.remove(range));
			}
		}
		return removed;
	}

	private boolean hasEntries(int type)
	{
		DvrChannelManifest channel = channels.get(type);
		// A missing channel counts as having no entries.
		return channel != null && !channel.isEmpty();
	}

	public boolean hasVideo()
	{
		return hasEntries(9);
	}

	public boolean hasAudio()
	{
		return hasEntries(8);
	}

	public boolean hasData()
	{
		return hasEntries(18);
	}

	public boolean hasOnMetadata()
	{
		return hasEntries(0);
	}

	public DvrChannelManifest getManifestChannel(int type)
	{
		synchronized (this)
		{
			return channels.get(type);
		}
	}

	public IDvrTimeMap getTimeMap()
	{
		return timeMap;
	}

	public long getDvrTime(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// -1 marks a type with no channel; otherwise the channel's own DVR time is returned.
		return channel == null ? -1L : channel.getDvrTime();
	}

	public synchronized int getNextChunkIndex()
	{
		return nextChunkIndex;
	}

	public synchronized int getNextTimeMapIndex()
	{
		return nextTimeMapIndex;
	}

	public synchronized int getNextCodecIndex()
	{
		return nextCodecIndex;
	}

	public synchronized int getNextMetadataIndex()
	{
		return nextMetadataIndex;
	}

	/**
	 * @return the entry of the channel in force at the given time: the last one starting at or before it,
	 *         else the first one
	 */
	private DvrManifestEntry getEntryForTime(int type, long dvrTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		if (channel == null || channel.isEmpty())
			return null;
		// With codec entries starting at 0 and 5000, time 3000 gives the entry at 0 and time 5000
		// gives the one at 5000, since the bound is inclusive.
		DvrManifestEntry entry = channel.getRecordedEntryStartingBeforeTime(dvrTime, true);
		if (entry == null)
			entry = channel.getFirstEntry();
		return entry;
	}

	public DvrManifestCodecEntry getCodecEntryForTime(long dvrTime)
	{
		DvrManifestEntry entry = getEntryForTime(999, dvrTime);
		// An entry of any other class in that channel gives null rather than a cast failure.
		return (entry instanceof DvrManifestCodecEntry) ? (DvrManifestCodecEntry)entry : null;
	}

	public DvrManifestOnMetadataEntry getMetadataEntryForTime(long dvrTime)
	{
		DvrManifestEntry entry = getEntryForTime(0, dvrTime);
		return (entry instanceof DvrManifestOnMetadataEntry) ? (DvrManifestOnMetadataEntry)entry : null;
	}

	public DvrManifestEntry getRecordedEntryByIndex(int type, int index)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByIndex(index);
	}

	public DvrManifestEntry getRecordedEntryByTimeKey(int type, long timeKey)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getRecordedEntryByTimeKey(timeKey);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries();
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime);
	}

	public List<DvrManifestEntry> getRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntries(startTime, endTime);
	}

	public List<DvrManifestEntry> getRecordedEntriesInRange(DvrManifestEntryRange range)
	{
		DvrChannelManifest channel = (range == null) ? null : getManifestChannel(range.getType());
		// When range is null the channel is null too, and the or stops before range.isEmpty is
		// called.
		if (channel == null || range.isEmpty())
			return new ArrayList<DvrManifestEntry>();
		return channel.getRecordedEntriesInRange(range.getStartIndex(), range.getEndIndex());
	}

	public List<DvrManifestEntry> getRecordedEntriesWithLimit(int type, long startTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getRecordedEntriesWithLimit(startTime, limit);
	}

	public List<DvrManifestEntry> getLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntries(startTime);
	}

	public List<DvrManifestEntry> getLiveEntriesWithLimit(int type, long startTime, int limit)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? new ArrayList<DvrManifestEntry>() : channel.getLiveEntriesWithLimit(startTime, limit);
	}

	public int getNumberLiveEntries(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberLiveEntries(startTime);
	}

	public int getNumberRecordedEntries(int type, long startTime, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? 0 : channel.getNumberRecordedEntries(startTime, endTime);
	}

	public long getClosestStartTime(int type, long timecode)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		// With no channel the given time passes through unchanged; expandStartTime and
		// expandEndTime do the same.
		return channel == null ? timecode : channel.getClosestStartTime(timecode);
	}

	public long expandStartTime(int type, long startTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? startTime : channel.expandStartTime(startTime);
	}

	public long expandEndTime(int type, long endTime)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? endTime : channel.expandEndTime(endTime);
	}

	public DvrManifestEntry getFirstEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getFirstEntry();
	}

	public DvrManifestEntry getLastRecordedEntry(int type)
	{
		DvrChannelManifest channel = getManifestChannel(type);
		return channel == null ? null : channel.getLastRecordedEntry();
	}

	/**
	 * Serializes the channels: version, channel count, then type, length and bytes of each channel.
	 */
	public byte[] serialize(boolean metaOnly)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream dout = new DataOutputStream(bos);
		try
		{
			synchronized (this)
			{
				// The layout is one version byte and an int count, then for each channel its type,
				// its byte length and its bytes, big-endian as DataOutputStream writes them; with
				// the six standard channels that is 1 + 4 + 6 × 8 = 53 header bytes besides the
				// channel data.
				dout.writeByte(SERIALIZE_VERSION);
				dout.writeInt(channels.size());
				for (Map.Entry<Integer, DvrChannelManifest> channel : channels.entrySet())
				{
					byte[] data = channel.getValue().serialize(metaOnly);
					dout.writeInt(channel.getKey().intValue());
					dout.writeInt(data.length);
					dout.write(data);
				}
			}
		}
		catch (Exception e)
		{
			// On a failure the error is only logged, and the bytes written so far are returned, so
			// the caller may get a cut-off layout.
			WMSLoggerFactory.getLogger(logClass).error("DvrInternalManifest.serialize: " + e.toString());
		}
		return bos.toByteArray();
	}

	public void deserialize(byte[] data)
	{
		try
		{
			ByteBuffer bb = ByteBuffer.wrap(data);
			// ByteBuffer.wrap reads big-endian by default, which matches serialize; the version
			// byte is read only to reach the count that follows it.
			bb.get(); // version
			int count = bb.getInt();
			synchronized (this)
			{
				// Resetting first leaves types missing from the data as empty channels and
				// rebuilds the next indexes from zero.
				initialize();
				for (int i = 0; i < count; i++)
				{
					int type = bb.getInt();
					int len = bb.getInt();
					byte[] channelData = new byte[len];
					bb.get(channelData, 0, len);

					// Each channel is rebuilt from its own slice and replaces the empty one of its
					// type; a type outside CHANNEL_TYPES is added as a new channel.
					DvrChannelManifest channel = new DvrChannelManifest(type, false, windowSize, shortenCount);
					channel.deserialize(channelData);
					channels.put(type, channel);
					// The restored entries raise the next indexes just as addEntry would.
					for (DvrManifestEntry entry : channel.getRecordedEntries())
						advanceIndexes(entry);
				}
			}
		}
		catch (Exception e)
		{
			// A failure part way leaves the channels read so far plus empty ones for the rest, and
			// is only logged.
			WMSLoggerFactory.getLogger(logClass).error("DvrInternalManifest.deserialize: " + e.toString());
		}
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder("DvrInternalManifest[");
		synchronized (this)
		{
			for (Map.Entry<Integer, DvrChannelManifest> channel : channels.entrySet())
				sb.append(" ").append(channel.getKey()).append(":").append(channel.getValue().getIndexMap().size());
		}
		sb.append(" ]");
		return sb.toString();
	}
}
