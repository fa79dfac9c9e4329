/*
 * Builds a shared playlist alignment across the bitrate renditions of a recorded stream, so a
 * client can follow one timeline even where some renditions lack chunks. For each bitrate store it
 * groups recorded chunks into continuous spans using the store's time map. It then marks gaps
 * inside and around each series and subtracts from every series the gaps that all series share.
 * Finally it walks each series' spans and gaps in the order given by getSpansAndGaps. Spans map
 * straight to the store's own chunks, while gaps are filled with chunks borrowed from other
 * bitrates; the result goes into the alignment as one entry per bitrate.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * Logging flags: spans, time-map matching, and gap overlap tests. Each one only adds log
	 * output and never changes a result.
	 */
	private boolean logSpans = false;
	private boolean logMatches = false;
	private boolean logGaps = false;

	/**
	 * When true, log lines go to standard output instead of the WMS logger (see logMessage).
	 */
	private boolean logToSystem = false;

	private IDvrMbrPlaylistAlignment playlistAlignment = null;
	/**
	 * Minimum gap size captured once at construction and used by isGapLargeEnough and the inner
	 * gap-fill check. The deduce methods and the gap-fill loop condition read the value again from
	 * playlistAlignment instead.
	 */
	private int minimumGapSize = 0;

	private static final Class<DvrMbrAlignmentResolver> loggerClass = DvrMbrAlignmentResolver.class;

	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		this.minimumGapSize = playlistAlignment.getMinimumGapSize();

		// Each flag is looked up in the alignment's properties, with the field's current value
		// (false) passed as the default.
		WMSProperties props = playlistAlignment.getProperties();
		logSpans = props.getPropertyBoolean(FileChunk.regionMatches(13 * 57, ""), logSpans);
		logMatches = props.getPropertyBoolean(Base64.substring("", 45 * 5), logMatches);
		logGaps = props.getPropertyBoolean(FileChunk.regionMatches(33 - 26, ""), logGaps);
		logToSystem = props.getPropertyBoolean(FileChunk.regionMatches(112 - 102, ""), logToSystem);
	}

	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	/**
	 * Overrides any flags read from properties in the constructor. This takes effect only on calls
	 * made afterwards.
	 */
	public void setLogging(boolean logToSystem, boolean logSpans, boolean logMatches, boolean logGaps)
	{
		this.logToSystem = logToSystem;
		this.logSpans = logSpans;
		this.logMatches = logMatches;
		this.logGaps = logGaps;
	}

	/**
	 * Uses one verbosity switch for all three detail flags.
	 */
	public void setLogging(boolean logToSystem, boolean verbose)
	{
		setLogging(logToSystem, verbose, verbose, verbose);
	}

	/**
	 * The order of steps matters. The exterior gaps need every series built so the overall time
	 * range can be found. Removing duplicates needs every series' gaps. The map needs the final
	 * gaps.
	 */
	public void createAlignment()
	{
		// Spans cover every recorded chunk from each store's first entry, so this rebuilds the
		// whole map.
		DvrChunkSpans[] allDvrSpans = getStoreSpans();
		deduceInteriorGaps(allDvrSpans);
		deduceExteriorGaps(allDvrSpans);
		removeDuplicateGaps(allDvrSpans);
		createPlaylistMap(allDvrSpans);
	}

	/**
	 * Same pipeline as createAlignment, but spans start after each bitrate's last aligned store
	 * index. New rows are appended to the existing per-bitrate entries instead of new ones.
	 */
	public void updateAlignment()
	{
		DvrChunkSpans[] allDvrSpans = getStoreSpansUpdate();
		deduceInteriorGaps(allDvrSpans);
		deduceExteriorGaps(allDvrSpans);
		removeDuplicateGaps(allDvrSpans);
		updatePlaylistMap(allDvrSpans);
	}

	/**
	 * Returns one DvrChunkSpans per bitrate that has a store, in the bitrate set's iteration
	 * order. createPlaylistMap pairs slot i with the i-th bitrate of the same set.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> allBitRates = playlistAlignment.getBitRates();

		// The array is sized to the number of bitrates. A bitrate without a store is skipped
		// without advancing arrayIndex, which leaves a null slot at the end; the gap-deduction
		// steps skip null slots.
		DvrChunkSpans[] allDvrSpans = new DvrChunkSpans[allBitRates.size()];
		int arrayIndex = 0;
		for (Long bitRate : allBitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			allDvrSpans[arrayIndex] = buildSpans(store, playlistAlignment.getAlignmentType());
			if (logSpans)
				logSpans(Base64.substring("", 353 / 72) + store.getContextStr(), allDvrSpans[arrayIndex]);
			arrayIndex++;
		}

		// Once all series are built, every series is logged again in sequence so they can be
		// compared side by side.
		if (logSpans)
		{
			arrayIndex = 0;
			for (Long bitRate : allBitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;
				logSpans(Base64.substring("", 1257 / 238) + store.getContextStr(), allDvrSpans[arrayIndex]);
				arrayIndex++;
			}
		}

		return allDvrSpans;
	}

	/**
	 * Like getStoreSpans, but each series is built from the existing alignment entry for its
	 * bitrate. Only chunks recorded after the last aligned store index are included.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> allBitRates = playlistAlignment.getBitRates();

		DvrChunkSpans[] allDvrSpans = new DvrChunkSpans[allBitRates.size()];
		int arrayIndex = 0;
		for (Long bitRate : allBitRates)
		{
			DvrPlaylistAlignmentEntry alignmentEntry = playlistAlignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;
			allDvrSpans[arrayIndex] = buildSpansFromAlignment(alignmentEntry, store, playlistAlignment.getAlignmentType());
			if (logSpans)
				logSpans(FileChunk.regionMatches(660 / 105, "") + store.getContextStr(), allDvrSpans[arrayIndex]);
			arrayIndex++;
		}

		if (logSpans)
		{
			arrayIndex = 0;
			for (Long bitRate : allBitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;
				logSpans(Base64.substring("", 489 / 72) + store.getContextStr(), allDvrSpans[arrayIndex]);
				arrayIndex++;
			}
		}

		return allDvrSpans;
	}

	/**
	 * Writes one line per span with its position, followed by the series' gaps.
	 */
	private final void logSpans(String strPrefix, DvrChunkSpans chunkSpans)
	{
		int spanCount = chunkSpans.size();
		for (int i = 0; i < spanCount; i++)
		{
			DvrChunkSpan chunkSpan = chunkSpans.get(i);
			String strLog = String.format(FileChunk.regionMatches(1178 / 183, ""), strPrefix, chunkSpans.identifier, i, chunkSpan);
			logMessage(strLog);
		}
		TreeSet<DvrSpanGap> spanGaps = chunkSpans.gaps;

		logGaps(strPrefix + " " + chunkSpans.identifier, spanGaps);
	}

	private final void logGaps(String strPrefix, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap spanGap : gaps)
		{
			String strLog = String.format(Base64.substring("", 4 + 49), strPrefix, spanGap);
			logMessage(strLog);
		}
	}

	/**
	 * Turns a store's recorded chunks of the given file type into spans, one per recorded time-map
	 * entry. Each span has a first and last chunk index, a duration, and the time-map timecodes.
	 * Example: first entry index 0 at DVR time 0, a time-map entry at chunk 5 with DVR time 10000,
	 * and a last entry with index 9 stopping at 18000. This gives spans [0..4] lasting 10000 and
	 * [5..9] lasting 8000.
	 */
	private final DvrChunkSpans buildSpans(IDvrStreamStore baseStore, int fileType)
	{
		// The store is locked so the manifest and time map are read as one consistent snapshot
		// while recording may be appending.
		synchronized (baseStore)
		{
			DvrChunkSpans chunkSpans = new DvrChunkSpans(baseStore.getStreamName());

			IDvrManifest manifest = baseStore.getManifest();
			DvrManifestEntry firstEntry = manifest.getFirstEntry(fileType);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(fileType);
			// With no recorded entries of this type, an empty series is returned. Later steps
			// handle this as a series with no spans.
			if (firstEntry == null || lastEntry == null)
				return chunkSpans;

			IDvrTimeMap timeMap = manifest.getTimeMap();

			// The time-map range starts at the entry at or before the first chunk's start. This
			// makes the first span cover that chunk even if the chunk starts partway into a
			// time-map entry.
			DvrManifestTimeMapEntry firstTimeMapEntry = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
			DvrManifestTimeMapEntry lastTimeMapEntry = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();
			int startIndex = firstTimeMapEntry.getIndex();
			int stopIndex = lastTimeMapEntry.getIndex();

			List<DvrManifestTimeMapEntry> timeMapEntries = timeMap.getRecordedEntriesInRange(startIndex, stopIndex);
			int timeMapEntryCount = timeMapEntries.size();

			// spanStartIndex has one extra slot, so the end index of span i is always
			// spanStartIndex[i + 1] - 1, including for the last span.
			long spanDuration[] = new long[timeMapEntryCount];
			long spanStartIndex[] = new long[timeMapEntryCount + 1];

			long prevDvrTime;
			int chunkIndex;

			// The first span's duration is measured from the first chunk's own start time, not
			// from the time-map record's time.
			prevDvrTime = firstEntry.getStartTimecode();
			spanStartIndex[0] = firstEntry.getIndex();
			for (int i = 1; i < timeMapEntryCount; i++)
			{
				DvrManifestTimeMapEntry dmtme = timeMapEntries.get(i);
				TimeMapRecord timeMapRecord = dmtme.getTimeMapping();

				long currentDvrTime = timeMapRecord.dvrTime;

				chunkIndex = dmtme.getChunkIndex();

				DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(fileType, chunkIndex);

				if (logMatches)
				{
					String logStr = String.format(FileChunk.regionMatches(58 + 3, ""), Base64.substring("", 113 + 80), timeMapRecord, manifestEntry);
					logMessage(logStr);
				}

				// Only a time-map entry whose chunk index resolves to a recorded manifest entry
				// sets its start index. It also closes off the previous span's duration as the DVR
				// time difference.
				if (manifestEntry != null)
				{
					spanStartIndex[i] = chunkIndex;
					spanDuration[i - 1] = currentDvrTime - prevDvrTime;
					prevDvrTime = currentDvrTime;
				}
			}

			//cut off last recorded time
			spanDuration[timeMapEntryCount - 1] = ((DvrManifestEntry) lastEntry).getStopTimecode() - prevDvrTime;
			// The sentinel after the last span is one past the last recorded entry, so the last
			// span ends exactly at that entry.
			spanStartIndex[timeMapEntryCount] = lastEntry.getIndex() + 1;

			for (int i = 0; i < timeMapEntryCount; i++)
			{
				DvrManifestTimeMapEntry dmtme = timeMapEntries.get(i);
				DvrChunkSpan chunkSpan = DvrChunkSpan.create(dmtme.getTimeMapping());

				chunkSpan.duration = spanDuration[i];
				chunkSpan.startIndex = spanStartIndex[i];
				chunkSpan.endIndex = spanStartIndex[i + 1] - 1;

				// The time-map record for the first span may start before the first recorded
				// chunk. Taking the maximum moves its timecodes forward to that chunk.
				if (i == 0)
				{
					chunkSpan.dvrTime = Math.max(chunkSpan.dvrTime, firstEntry.getStartTimecode());
					chunkSpan.utcTimecode = Math.max(chunkSpan.utcTimecode, firstEntry.getUtcStartTime());
					chunkSpan.packetTimecode = Math.max(chunkSpan.packetTimecode, firstEntry.getPacketStartTime());
				}
				chunkSpans.addSpan(chunkSpan);
			}

			return chunkSpans;
		}
	}

	/**
	 * Same algorithm as buildSpans, limited to chunks after the alignment entry's last aligned
	 * store index. Applied to an existing alignment, it yields only the spans still to be
	 * appended.
	 */
	private final DvrChunkSpans buildSpansFromAlignment(DvrPlaylistAlignmentEntry alignmentEntry, IDvrStreamStore baseStore, int fileType)
	{
		synchronized (baseStore)
		{
			DvrChunkSpans chunkSpans = new DvrChunkSpans(baseStore.getStreamName());

			IDvrManifest manifest = baseStore.getManifest();
			// If nothing has been recorded past the last aligned index, this lookup is null and an
			// empty series is returned.
			DvrManifestEntry firstEntry = manifest.getRecordedEntryByIndex(fileType, alignmentEntry.getLastAlignmentStoreIndex() + 1);
			DvrManifestEntry lastEntry = manifest.getLastRecordedEntry(fileType);
			if (firstEntry == null || lastEntry == null)
				return chunkSpans;

			IDvrTimeMap timeMap = manifest.getTimeMap();

			DvrManifestTimeMapEntry firstTimeMapEntry = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(firstEntry.getStartTimecode(), true);
			DvrManifestTimeMapEntry lastTimeMapEntry = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();
			int startIndex = firstTimeMapEntry.getIndex();
			int stopIndex = lastTimeMapEntry.getIndex();

			List<DvrManifestTimeMapEntry> timeMapEntries = timeMap.getRecordedEntriesInRange(startIndex, stopIndex);
			int timeMapEntryCount = timeMapEntries.size();

			long spanDuration[] = new long[timeMapEntryCount];
			long spanStartIndex[] = new long[timeMapEntryCount + 1];

			long prevDvrTime;
			int chunkIndex;

			prevDvrTime = firstEntry.getStartTimecode();
			spanStartIndex[0] = firstEntry.getIndex();
			for (int i = 1; i < timeMapEntryCount; i++)
			{
				DvrManifestTimeMapEntry dmtme = timeMapEntries.get(i);
				TimeMapRecord timeMapRecord = dmtme.getTimeMapping();

				long currentDvrTime = timeMapRecord.dvrTime;

				chunkIndex = dmtme.getChunkIndex();

				DvrManifestEntry manifestEntry = manifest.getRecordedEntryByIndex(fileType, chunkIndex);

				if (logMatches)
				{
					String logStr = String.format(FileChunk.regionMatches(1129 / 249, ""), Base64.substring("", 21 * 59), timeMapRecord, manifestEntry);
					logMessage(logStr);
				}

				if (manifestEntry != null)
				{
					spanStartIndex[i] = chunkIndex;
					spanDuration[i - 1] = currentDvrTime - prevDvrTime;
					prevDvrTime = currentDvrTime;
				}
			}

			//cut off last recorded time
			spanDuration[timeMapEntryCount - 1] = ((DvrManifestEntry) lastEntry).getStopTimecode() - prevDvrTime;
			spanStartIndex[timeMapEntryCount] = lastEntry.getIndex() + 1;

			for (int i = 0; i < timeMapEntryCount; i++)
			{
				DvrManifestTimeMapEntry dmtme = timeMapEntries.get(i);
				DvrChunkSpan chunkSpan = DvrChunkSpan.create(dmtme.getTimeMapping());

				chunkSpan.duration = spanDuration[i];
				chunkSpan.startIndex = spanStartIndex[i];
				chunkSpan.endIndex = spanStartIndex[i + 1] - 1;

				if (i == 0)
				{
					chunkSpan.dvrTime = Math.max(chunkSpan.dvrTime, firstEntry.getStartTimecode());
					chunkSpan.utcTimecode = Math.max(chunkSpan.utcTimecode, firstEntry.getUtcStartTime());
					chunkSpan.packetTimecode = Math.max(chunkSpan.packetTimecode, firstEntry.getPacketStartTime());
				}
				chunkSpans.addSpan(chunkSpan);
			}

			return chunkSpans;
		}
	}

	/**
	 * Finds a recorded entry that covers searchTime in any bitrate other than notThisBitrate.
	 * Lower bitrates are tried first, then higher ones. The first store that has an entry wins,
	 * and the entry is returned with that store; if none has one, the result is null.
	 */
	final DvrMbrAlternateEntry findAlternateEntry(int fileType, long searchTime, IDvrConstants.DvrTimeScale timeScale, Long notThisBitrate)
	{
		if (logMatches)
		{
			String logStr = FileChunk.regionMatches(19 * 61, "") + searchTime + FileChunk.regionMatches(10 - 53, "") + timeScale + FileChunk.regionMatches(51 - 2, "") + notThisBitrate;
			logMessage(logStr);
		}

		Set<Long> lowerBitRates = playlistAlignment.getLowerBitRates(notThisBitrate);
		if (!CollectionUtils.isEmpty(lowerBitRates))
		{
			//check the lower bitrates first, starting from the end of the set
			Long[] arrBitrates = lowerBitRates.toArray(new Long[0]);

			// The lower-bitrate array is walked from its last element back, which is the reverse
			// of the set's iteration order.
			for (int i = arrBitrates.length - 1; i >= 0; i--)
			{
				Long bitrate = arrBitrates[i];
				IDvrStreamStore baseStore = playlistAlignment.getStore(bitrate);
				DvrManifestEntry entry = findEntryInStore(fileType, searchTime, timeScale, baseStore);
				if (entry != null)
				{
					if (logMatches)
					{
						String logStr = String.format(Base64.substring("", 17 * 9), Base64.substring("", 101 - 4), notThisBitrate, baseStore.getStreamName(), entry);
						logMessage(logStr);
					}

					return new DvrMbrAlternateEntry(entry, baseStore);
				}
			}
		}

		// Higher bitrates are tried in the set's own iteration order, and only when no lower
		// bitrate had an entry.
		Set<Long> higherBitRates = playlistAlignment.getHigherBitRates(notThisBitrate);
		if (!CollectionUtils.isEmpty(higherBitRates))
		{
			//look for a higher bitrate now
			for (Long bitrate : higherBitRates)
			{
				IDvrStreamStore baseStore = playlistAlignment.getStore(bitrate);
				DvrManifestEntry entry = findEntryInStore(fileType, searchTime, timeScale, baseStore);
				if (entry != null)
				{
					if (logMatches)
					{
						String logStr = String.format(FileChunk.regionMatches(606 / 142, ""), FileChunk.regionMatches(63 - -10, ""), notThisBitrate, baseStore.getStreamName(), entry);
						logMessage(logStr);
					}
					return new DvrMbrAlternateEntry(entry, baseStore);
				}
			}
		}
		// Finding no alternate is logged as a warning rather than at info level. Like the other
		// match logs, it appears only when match logging is on.
		if (logMatches)
		{
			String logStr = String.format(FileChunk.regionMatches(10 + 11, ""), FileChunk.regionMatches(1342 / 253, ""));
			WMSLoggerFactory.getLogger(loggerClass).warn(logStr);
		}

		return null;
	}

	/**
	 * Returns null when the store's time map does not cover searchTime in the given scale.
	 * Otherwise the time is converted to DVR time, and the entry whose start time is closest to it
	 * is returned.
	 */
	private final DvrManifestEntry findEntryInStore(int fileType, long searchTime, IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		IDvrManifest manifest = store.getManifest();
		IDvrTimeMap timeMap = manifest.getTimeMap();

		if (timeMap.containsTime(searchTime, timeScale) == false)
			return null;

		long dvrTime = timeMap.toDvr(searchTime, timeScale);
		long entryTime = manifest.getClosestStartTime(fileType, dvrTime);

		return (DvrManifestEntry) manifest.getRecordedEntryByTimeKey(fileType, entryTime);
	}

	/**
	 * Compute interior gaps.  Adds a gap wherever a span does not start within the minimum gap size of where the previous span ended.
	 */
	protected void deduceInteriorGaps(DvrChunkSpans[] allDvrSpans)
	{
		// Each span is compared only with the span right before it. The expected start is the
		// previous start plus the previous duration. Example in packet time: the previous span
		// starts at 10000 and lasts 6000, and the next starts at 20000. The expected start is
		// 16000, which differs by 4000; with a minimum of 1000 this records a gap [16000, 20000].
		long prevPacketTimeCode;
		long prevUtcTimeCode;
		long prevDuration;

		long packetTimecode;
		long utcTimecode;
		IDvrConstants.DvrTimeScale targetTimeScale = playlistAlignment.getTimeScale();
		int minGapSize = playlistAlignment.getMinimumGapSize();

		int spanCount;
		DvrChunkSpan chunkSpan;
		long expectedTime;
		DvrSpanGap spanGap;

		int arrayIndex = 0;
		for (DvrChunkSpans currentDvrSpan : allDvrSpans)
		{
			if (currentDvrSpan == null)
				continue;
			spanCount = currentDvrSpan.size();
			if (spanCount == 0)
				continue;
			chunkSpan = currentDvrSpan.get(0);
			prevPacketTimeCode = chunkSpan.packetTimecode;
			prevUtcTimeCode = chunkSpan.utcTimecode;
			prevDuration = chunkSpan.duration;
			for (int spanIndex = 1; spanIndex < spanCount; spanIndex++)
			{
				chunkSpan = currentDvrSpan.get(spanIndex);

				if (logMatches)
				{
					String logStr = String.format(Base64.substring("", -36 - 51), Base64.substring("", 714 / 189), arrayIndex, spanIndex, chunkSpan, targetTimeScale);
					logMessage(logStr);
				}

				packetTimecode = chunkSpan.packetTimecode;
				utcTimecode = chunkSpan.utcTimecode;
				// Packet time compares packet timecodes. Any other scale compares UTC timecodes.
				if (targetTimeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					expectedTime = prevPacketTimeCode + prevDuration;
					// The absolute difference is tested, so a start either later or earlier than
					// expected by more than the minimum records a gap from the expected time to
					// the actual time.
					if (Math.abs(expectedTime - packetTimecode) > minGapSize)
					{
						spanGap = new DvrSpanGap(targetTimeScale, expectedTime, packetTimecode);
						currentDvrSpan.addGap(spanGap);
						if (logMatches)
						{
							String logStr = String.format(Base64.substring("", -21 - -8), FileChunk.regionMatches(57 - -24, ""), spanGap);
							logMessage(logStr);
						}
					}
				}
				else
				{
					expectedTime = prevUtcTimeCode + prevDuration;
					if (Math.abs(expectedTime - utcTimecode) > minGapSize)
					{
						spanGap = new DvrSpanGap(targetTimeScale, expectedTime, utcTimecode);
						currentDvrSpan.addGap(spanGap);
						if (logMatches)
						{
							String logStr = String.format(Base64.substring("", 639 / 114), FileChunk.regionMatches(194 / 57, ""), spanGap);
							logMessage(logStr);
						}
					}
				}
				// The previous values move forward whether or not a gap was found.
				prevPacketTimeCode = packetTimecode;
				prevUtcTimeCode = utcTimecode;
				prevDuration = chunkSpan.duration;
			}
			// arrayIndex counts only non-empty series and is used just in log lines.
			arrayIndex++;
		}
	}

	/**
	 * Adds gaps at the start and end of each series where it falls short of the overall time range covered by all series.
	 */
	protected void deduceExteriorGaps(DvrChunkSpans[] allDvrSpans)
	{
		// Runs in two passes. The first finds the earliest start and latest end over all non-empty
		// series. The second gives each series a leading gap, a trailing gap, or a whole-range gap
		// where it falls short of that range by more than the minimum. Example: series A starts at
		// 1000 and B at 4000, with a minimum of 1000. B gets a leading gap [1000, 4000].
		IDvrConstants.DvrTimeScale targetTimeScale = playlistAlignment.getTimeScale();
		int minGapSize = playlistAlignment.getMinimumGapSize();

		//variables for determining the series-wide time range
		long firstSeriesTime = -1;
		// -1 marks "not yet set", so the first non-empty series seeds both bounds. If every series
		// is empty, both bounds stay -1.
		long lastSeriesTime = -1;

		for (DvrChunkSpans series : allDvrSpans)
		{
			long firstTime = 0;
			long lastTime = 0;

			if (series == null || series.size() == 0)
				continue;

			TimeMapRecord chunkRecord;
			DvrChunkSpan lastChunkSpan;

			chunkRecord = series.getFirstSpan();
			lastChunkSpan = series.getLastSpan();

			if (targetTimeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				firstTime = chunkRecord.packetTimecode;
				lastTime = lastChunkSpan.packetTimecode + lastChunkSpan.duration;
			}
			else if (targetTimeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			{
				firstTime = chunkRecord.utcTimecode;
				lastTime = lastChunkSpan.utcTimecode + lastChunkSpan.duration;
			}
			else
			{
				firstTime = chunkRecord.dvrTime;
				lastTime = lastChunkSpan.dvrTime + lastChunkSpan.duration;
			}

			// The earliest start and latest end may come from different series.
			if (firstSeriesTime == -1)
			{
				firstSeriesTime = firstTime;
			}
			else
			{
				firstSeriesTime = Math.min(firstSeriesTime, firstTime);
			}
			if (lastSeriesTime == -1)
			{
				lastSeriesTime = lastTime;
			}
			else
			{
				lastSeriesTime = Math.max(lastSeriesTime, lastTime);
			}
		}

		// A null series is skipped. An empty series is given the whole series-wide range as one
		// gap.
		for (DvrChunkSpans series : allDvrSpans)
		{
			long endDelta = 0;

			if (series == null)
				continue;

			if (series.size() == 0)
			{
				// When all series are empty the bounds are equal (-1 and -1), so no gap is added.
				if (Math.abs(firstSeriesTime - lastSeriesTime) > minGapSize)
					series.addGap(new DvrSpanGap(targetTimeScale, firstSeriesTime, lastSeriesTime));
			}
			else
			{
				// add the gap at the beginning of the recorded stream.
				TimeMapRecord chunkRecord = series.get(0);
				long firstPktTime = chunkRecord.packetTimecode;
				long firstUtcTime = chunkRecord.utcTimecode;
				long testTime;

				// This pass compares packet timecodes for packet time and UTC timecodes for every
				// other scale. The first pass used DVR time for the DVR scale.
				if (targetTimeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					testTime = firstSeriesTime - firstPktTime;
					if (Math.abs(testTime) > minGapSize)
						series.addGap(new DvrSpanGap(targetTimeScale, firstSeriesTime, firstPktTime));
				}
				else
				{
					testTime = firstSeriesTime - firstUtcTime;
					if (Math.abs(testTime) > minGapSize)
						series.addGap(new DvrSpanGap(targetTimeScale, firstSeriesTime, firstUtcTime));
				}

				// The trailing gap runs from this series' end (last span start plus duration) to
				// the series-wide end.
				DvrChunkSpan lastChunkSpan = series.getLastSpan();

				if (targetTimeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					endDelta = (lastChunkSpan.packetTimecode + lastChunkSpan.duration) - lastSeriesTime;
					if (Math.abs(endDelta) > minGapSize)
						series.addGap(new DvrSpanGap(targetTimeScale, lastChunkSpan.packetTimecode + lastChunkSpan.duration, lastSeriesTime));
				}
				else
				{
					endDelta = (lastChunkSpan.utcTimecode + lastChunkSpan.duration) - lastSeriesTime;
					if (Math.abs(endDelta) > minGapSize)
						series.addGap(new DvrSpanGap(targetTimeScale, lastChunkSpan.utcTimecode + lastChunkSpan.duration, lastSeriesTime));
				}
			}
		}
	}

	/**
	 * Finds the gaps that all series have in common and subtracts them from the gaps of each series.
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] allDvrSpans)
	{
		// An array with no series, or a null array, is left unchanged.
		if (allDvrSpans == null || allDvrSpans.length == 0)
			return;

		if (logMatches)
		{
			String logMessage = String.format(Base64.substring("", 1374 / 249), Base64.substring("", 7 + 44));
			for (DvrChunkSpans chunkSpan : allDvrSpans)
				logSpans(logMessage, chunkSpan);
		}

		TreeSet<DvrSpanGap> searchList = new TreeSet<DvrSpanGap>();

		// With a single series, every one of its gaps is trivially common to all series, so
		// subtracting them leaves none.
		if (allDvrSpans.length == 1)
		{
			DvrChunkSpans spans = allDvrSpans[0];
			if (spans != null)
				spans.getGaps().clear();
		}
		else
		{
			//computed list of what matches of gaps across all alignments

			searchList = allDvrSpans[0].getGaps();
			TreeSet<DvrSpanGap> tmpSearchList;
			TreeSet<DvrSpanGap> compareList;

			// Folds the gap sets pairwise. Series 0's gaps are intersected with series 1's, that
			// result with series 2's, and so on. Series 0's own set is copied before each
			// intersection, so it is not changed here. Example: A has [100, 500] and B has [200,
			// 600]; the common gap is [200, 500].
			for (int searchSeriesId = 1; searchSeriesId < allDvrSpans.length; searchSeriesId++)
			{
				tmpSearchList = new TreeSet<DvrSpanGap>();
				tmpSearchList.addAll(searchList);
				compareList = allDvrSpans[searchSeriesId].getGaps();

				searchList = intersectGaps(tmpSearchList, compareList);
			}

			if (logSpans)
			{
				String logMessage = FileChunk.regionMatches(5 + 34, "");
				logGaps(logMessage, searchList);
			}

			// Each common gap is subtracted from every series. Continuing the example, A keeps
			// [100, 200] and B keeps [500, 600], each only if longer than the minimum.
			for (DvrSpanGap gap : searchList)
			{
				// remove the matching gap from each DVRSpans
				for (DvrChunkSpans chunkSpan : allDvrSpans)
				{
					if (logMatches)
					{
						String logMessage = String.format(Base64.substring("", 115 + 84), chunkSpan.identifier);
						logMessage(logMessage);
					}

					compareList = chunkSpan.getGaps();
					// The loop walks a copy of the gap set because the original is modified during
					// the walk. Iterating the TreeSet itself while removing and adding would fail.
					tmpSearchList = new TreeSet<DvrSpanGap>();
					tmpSearchList.addAll(compareList);
					for (DvrSpanGap cmpGap : tmpSearchList)
					{
						if (logMatches)
						{
							String logMessage = String.format(FileChunk.regionMatches(-64 - 49, ""), gap, cmpGap);
							logMessage(logMessage);
						}

						if (overlaps(gap, cmpGap))
						{
							if (logMatches)
							{
								String logMessage = String.format(FileChunk.regionMatches(59 * 41, ""), FileChunk.regionMatches(111 - 103, ""));
								logMessage(logMessage);
							}

							// The overlapping gap is removed and replaced by whatever remains
							// after subtracting the common gap, which may be nothing, one piece or
							// two.
							compareList.remove(cmpGap);

							List<DvrSpanGap> fixedGaps = subtractGap(cmpGap, gap);
							if (!CollectionUtils.isEmpty(fixedGaps))
							{
								if (logMatches)
								{
									String logMessage = String.format(FileChunk.regionMatches(25 - 27, ""), fixedGaps);
									logMessage(logMessage);
								}
								compareList.addAll(fixedGaps);
							}
						}
						else if (logMatches)
						{
							String logMessage = String.format(FileChunk.regionMatches(26 - -34, ""), Base64.substring("", -12 - -13));
							logMessage(logMessage);
						}
					}
				}
			}
		}

		if (logSpans)
		{
			String logMessage = String.format(Base64.substring("", 39 * 63), Base64.substring("", 25 * 51));
			for (DvrChunkSpans chunkSpans : allDvrSpans)
				logSpans(logMessage, chunkSpans);
		}
	}

	/**
	 * Returns the pairwise overlaps between the two sets. A search gap that overlaps several
	 * compare gaps contributes one intersection for each. The result is a TreeSet, so pieces that
	 * compare equal under DvrSpanGap's ordering collapse into one.
	 */
	private final TreeSet<DvrSpanGap> intersectGaps(TreeSet<DvrSpanGap> searchGaps, TreeSet<DvrSpanGap> compareGaps)
	{
		TreeSet<DvrSpanGap> intersects = new TreeSet<DvrSpanGap>();

		DvrSpanGap intersect;
		for (DvrSpanGap searchGap : searchGaps)
		{
			for (DvrSpanGap compareGap : overlappingGaps(searchGap, compareGaps))
			{
				intersect = intersectGap(compareGap, searchGap);
				if (intersect == null)
					continue;
				intersects.add(intersect);
			}
		}

		if (logMatches)
		{
			String str = String.format(Base64.substring("", 27 * 53), searchGaps);
			logMessage(str);

			str = String.format(Base64.substring("", 11 * 47), compareGaps);
			logMessage(str);

			str = String.format(FileChunk.regionMatches(299 / 48, ""), intersects);
			logMessage(str);
		}

		return intersects;
	}

	/**
	 * Returns the overlapping part of the two gaps, from the later start to the earlier end, using
	 * srcGap's time scale. It returns null when either gap is null or they do not overlap.
	 */
	private final DvrSpanGap intersectGap(DvrSpanGap srcGap, DvrSpanGap cmpGap)
	{
		if (logGaps)
		{
			String str = String.format(FileChunk.regionMatches(122 + 108, ""), srcGap, cmpGap);
			logMessage(str);
		}

		DvrSpanGap spanGap = null;
		if (srcGap == null || cmpGap == null)
			return null;

		if (overlaps(srcGap, cmpGap))
			spanGap = new DvrSpanGap(srcGap.timeScale, Math.max(srcGap.startTime, cmpGap.startTime), Math.min(srcGap.endTime, cmpGap.endTime));
		else
			spanGap = null;

		if (logGaps)
		{
			String str = String.format(FileChunk.regionMatches(13 * 61, ""), srcGap, cmpGap, spanGap);
			logMessage(str);
		}

		return spanGap;
	}

	/**
	 * Returns the parts of srcGap that cmpGap does not cover. Pieces no longer than the minimum
	 * gap size are dropped, and an exact match leaves an empty list. Example: src [100, 1000] with
	 * cmp [300, 400] yields [100, 300] and [400, 1000]. src [100, 500] with cmp [50, 200] yields
	 * [200, 500].
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap srcGap, DvrSpanGap cmpGap)
	{
		if (logMatches)
		{
			String str = String.format(Base64.substring("", -40 - -11), srcGap, cmpGap);
			logMessage(str);
		}
		List<DvrSpanGap> results = new ArrayList<DvrSpanGap>();
		// A null cmpGap yields an empty list rather than srcGap itself.
		if (cmpGap == null)
			return results;

		boolean isOverlap = overlaps(srcGap, cmpGap);
		if (isOverlap)
		{
			if (cmpGap.startTime == srcGap.startTime && cmpGap.endTime == srcGap.endTime)
			{
				if (logMatches)
				{
					String str = String.format(FileChunk.regionMatches(86 + 100, ""), Base64.substring("", 33 + 5));
					logMessage(str);
				}
			}
			else if (cmpGap.startTime <= srcGap.startTime && cmpGap.endTime >= srcGap.startTime)
			{
				// trim the front of the gap
				DvrSpanGap spanGap = new DvrSpanGap(srcGap.timeScale, cmpGap.endTime, srcGap.endTime);
				if (logMatches)
				{
					String str = String.format(FileChunk.regionMatches(122 + 72, ""), spanGap);
					logMessage(str);
				}
				// If cmpGap also covers srcGap's end, this piece's end is not after its start.
				// isGapLargeEnough then rejects it, so a fully covered gap disappears here.
				if (isGapLargeEnough(srcGap.timeScale, spanGap) == true)
					results.add(spanGap);
				else
				{
					if (logMatches)
					{
						String str = String.format(FileChunk.regionMatches(29 - 16, ""), spanGap);
						logMessage(str);
					}
				}

			}
			else if (cmpGap.startTime <= srcGap.endTime && cmpGap.endTime >= srcGap.endTime)
			{
				// trim the end of the gap
				DvrSpanGap spanGap = new DvrSpanGap(srcGap.timeScale, srcGap.startTime, cmpGap.startTime);

				// The remaining piece runs from srcGap's start up to where cmpGap begins.
				if (logMatches)
				{
					String str = String.format(Base64.substring("", 57 * 33), spanGap);
					logMessage(str);
				}
				if (isGapLargeEnough(srcGap.timeScale, spanGap) == true)
					results.add(spanGap);
				else
				{
					if (logMatches)
					{
						String str = String.format(FileChunk.regionMatches(101 + 73, ""), spanGap);
						logMessage(str);
					}
				}
			}
			else if (cmpGap.startTime <= srcGap.startTime && cmpGap.endTime >= srcGap.endTime)
			{
				if (logMatches)
				{
					String str = String.format(FileChunk.regionMatches(998 / 183, ""), FileChunk.regionMatches(-14 - 31, ""));
					logMessage(str);
				}
			}
			else if (cmpGap.startTime >= srcGap.startTime && cmpGap.endTime <= srcGap.endTime)
			{
				// break src into two gaps split by cmp:  src.before and src.after
				DvrSpanGap beforeGap = new DvrSpanGap(srcGap.timeScale, srcGap.startTime, cmpGap.startTime);
				DvrSpanGap afterGap = new DvrSpanGap(srcGap.timeScale, cmpGap.endTime, srcGap.endTime);

				if (logMatches)
				{
					String str = String.format(Base64.substring("", 39 * 7), beforeGap, afterGap);
					logMessage(str);
				}

				if (isGapLargeEnough(srcGap.timeScale, beforeGap) == true)
					results.add(beforeGap);
				else
				{
					if (logMatches)
					{
						String str = String.format(Base64.substring("", -41 - 30), beforeGap);
						logMessage(str);
					}
				}

				if (isGapLargeEnough(srcGap.timeScale, afterGap) == true)
					results.add(afterGap);
				else
				{
					if (logMatches)
					{
						String str = String.format(FileChunk.regionMatches(103 + 32, ""), afterGap);
						logMessage(str);
					}
				}
			}
		}
		else
		{
			if (logMatches)
			{
				String str = String.format(FileChunk.regionMatches(1659 / 252, ""), srcGap);
				logMessage(str);
			}
			// Without an overlap, srcGap is returned unchanged as the only element.
			results.add(srcGap);
		}

		return results;
	}

	/**
	 * A gap counts only if it is strictly longer than minimumGapSize. Packet and UTC scales are
	 * measured the same way; any other scale always returns false.
	 */
	private final boolean isGapLargeEnough(IDvrConstants.DvrTimeScale timeScale, DvrSpanGap spanGap)
	{
		boolean isLargeEnough = false;
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			long gapDuration = spanGap.endTime - spanGap.startTime;
			if (gapDuration > minimumGapSize)
				isLargeEnough = true;
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			long gapDuration = spanGap.endTime - spanGap.startTime;
			if (gapDuration > minimumGapSize)
				isLargeEnough = true;
		}
		return isLargeEnough;
	}

	/**
	 * Scans the whole compare set and keeps every gap that overlaps searchGap, in the set's order.
	 */
	private final ArrayList<DvrSpanGap> overlappingGaps(DvrSpanGap searchGap, TreeSet<DvrSpanGap> compareGaps)
	{

		ArrayList<DvrSpanGap> results = new ArrayList<DvrSpanGap>();
		for (DvrSpanGap spanGap : compareGaps)
			if (overlaps(searchGap, spanGap))
				results.add(spanGap);
		if (logGaps)
		{
			String str = String.format(FileChunk.regionMatches(705 / 125, ""), searchGap, compareGaps, results);
			logMessage(str);
		}
		return results;
	}

	/**
	 * Gaps are treated as half-open, so gaps that only touch do not overlap. For example, [0, 10]
	 * and [10, 20] give false.
	 */
	private final boolean overlaps(DvrSpanGap streamA, DvrSpanGap streamB)
	{
		boolean isOverlapping = true;

		if (streamA.endTime <= streamB.startTime)
			isOverlapping = false;
		else if (streamB.endTime <= streamA.startTime)
			isOverlapping = false;

		if (logGaps)
		{
			String display = String.format(Base64.substring("", -63 - -16), streamA, isOverlapping ? FileChunk.regionMatches(18 + 72, "") : FileChunk.regionMatches(-52 - -54, ""), streamB);
			logMessage(display);
		}

		return isOverlapping;
	}

	/**
	 * For each bitrate, builds a new alignment entry, adds it to the alignment, and returns early
	 * when there are no series or no bitrates. Playlist indexes and DVR times start at zero. Each
	 * span maps its own store chunks. Each gap is filled with alternate chunks: a gap [10000,
	 * 30000] with a minimum of 1000 and 6000-long alternates gives entries at 10000, 16000, 22000
	 * and 28000, then stops at 34000.
	 */
	public void createPlaylistMap(DvrChunkSpans[] allDvrSpans)
	{
		Set<Long> allBitRates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(allDvrSpans) || CollectionUtils.isEmpty(allBitRates))
			return;

		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minGapSize = playlistAlignment.getMinimumGapSize();
		int fileType = playlistAlignment.getAlignmentType();

		if (logSpans)
		{
			logMessage(String.format(Base64.substring("", 233 / 55), Base64.substring("", -62 - 13), timeScale, fileType));
		}

		DvrChunkSpan chunkSpan;

		long nextDvrTime;
		int nextPlaylistIndex;

		//GenerateCrossStreamMap
		int arrayIndex = 0;
		// The bitrate set is iterated in the same order as in getStoreSpans, which keeps
		// allDvrSpans[arrayIndex] matched to this bitrate's store.
		for (Long bitRate : allBitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans chunkSpans = allDvrSpans[arrayIndex];

			if (logSpans)
				logMessage(String.format(FileChunk.regionMatches(1 - -15, ""), FileChunk.regionMatches(51 + 2, ""), bitRate, store.getStreamName()));

			DvrPlaylistAlignmentEntry alignmentEntry = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitRate);

			nextDvrTime = 0;
			nextPlaylistIndex = 0;
			// Spans and gaps arrive as one sequence of mixed objects, and the type check below
			// picks how each one is mapped.
			for (Object entry : chunkSpans.getSpansAndGaps(timeScale))
			{
				if (logSpans)
					logMessage(String.format(FileChunk.regionMatches(575 / 92, ""), FileChunk.regionMatches(33 * 13, ""), nextPlaylistIndex, nextDvrTime));
				if (entry instanceof DvrChunkSpan)
				{
					chunkSpan = (DvrChunkSpan) entry;
					DvrManifestEntry firstEntryInStore = manifest.getRecordedEntryByIndex(fileType, (int) chunkSpan.startIndex);
					// A span whose first chunk is no longer recorded is logged and skipped. The
					// playlist index and DVR time are not advanced for it.
					if (firstEntryInStore == null)
					{
						logMessage(String.format(Base64.substring("", 411 / 121), Base64.substring("", 48 - 23), chunkSpan));
						continue;
					}

					if (logSpans)
					{
						logMessage(String.format(FileChunk.regionMatches(584 / 177, ""), FileChunk.regionMatches(115 + 23, ""), nextDvrTime,
								firstEntryInStore, nextPlaylistIndex, chunkSpan.startIndex, (nextDvrTime - firstEntryInStore.getStartTimecode())));
					}

					// The last argument is the offset from the store chunk's own start timecode to
					// its position on the playlist timeline.
					alignmentEntry.addSpan(nextPlaylistIndex, chunkSpan.startIndex, nextDvrTime, (nextDvrTime - firstEntryInStore.getStartTimecode()));
					nextDvrTime += chunkSpan.duration;
					// A span takes one playlist slot per chunk. For example, chunks 5 through 9
					// take five slots.
					nextPlaylistIndex += (chunkSpan.endIndex - chunkSpan.startIndex) + 1;
				}
				else if (entry instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap) entry;

					if (logSpans)
						logMessage(String.format(Base64.substring("", 38 + 100), Base64.substring("", 9 + 56), gap));

					long searchTime = gap.startTime;
					do
					{
						// Filling stops once the remaining gap is no longer than the minimum gap
						// size. A gap that short from its start gets no entries at all.
						if (searchTime + minimumGapSize > gap.endTime)
						{
							if (logSpans)
								logMessage(String.format(FileChunk.regionMatches(83 + 34, ""), FileChunk.regionMatches(-12 - 4, ""), searchTime, gap.endTime));
							break;
						}

						DvrMbrAlternateEntry alternateStore = findAlternateEntry(fileType, searchTime, gap.timeScale, bitRate);
						if (logSpans)
							logMessage(String.format(FileChunk.regionMatches(13 - 49, ""), Base64.substring("", 11 * 29), searchTime, alternateStore));

						// If no other bitrate has a chunk at this time, the rest of the gap is
						// left unfilled.
						if (alternateStore == null)
							break;

						DvrManifestEntry mbrEntry = alternateStore.entry;
						if (logSpans)
						{
							logMessage(String.format(Base64.substring("", 119 - 47), FileChunk.regionMatches(-56 - -47, ""), nextDvrTime, nextPlaylistIndex,
									-mbrEntry.getIndex(), mbrEntry.getDuration()));
						}
						//gap entries carry the negated store index of the alternate entry
						alignmentEntry.addGaps(nextPlaylistIndex, alternateStore, -mbrEntry.getIndex(), nextDvrTime, (nextDvrTime - mbrEntry.getStartTimecode()));
						// Each alternate chunk takes one playlist slot. The search time and the
						// DVR time both advance by that chunk's own duration, so the next search
						// lands right after it.
						searchTime += mbrEntry.getDuration();
						nextDvrTime += mbrEntry.getDuration();
						nextPlaylistIndex++;
					}
					while (searchTime + minGapSize <= gap.endTime);
				}
			}
			if (logSpans)
				logMessage(String.format(Base64.substring("", 14 + 34), FileChunk.regionMatches(102 - 48, ""), alignmentEntry));
			// The running index and DVR time are recorded at the end of the entry.
			// updatePlaylistMap resumes from the entry's next playlist index and DVR time.
			alignmentEntry.markLastAlignment(nextPlaylistIndex, nextDvrTime);
			playlistAlignment.add(alignmentEntry);
			arrayIndex++;
		}
	}

	/**
	 * Appends to each bitrate's existing alignment entry using the same span and gap mapping as
	 * createPlaylistMap. It continues the playlist index and DVR time instead of starting from
	 * zero.
	 */
	public void updatePlaylistMap(DvrChunkSpans[] allDvrSpans)
	{
		Set<Long> allBitRates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(allDvrSpans) || CollectionUtils.isEmpty(allBitRates))
			return;

		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minGapSize = playlistAlignment.getMinimumGapSize();
		int fileType = playlistAlignment.getAlignmentType();

		if (logSpans)
		{
			logMessage(String.format(FileChunk.regionMatches(5 + 62, ""), FileChunk.regionMatches(61 * 5, ""), timeScale, fileType));
		}

		DvrChunkSpan chunkSpan;

		long nextDvrTime;
		int nextPlaylistIndex;

		//GenerateCrossStreamMap
		int arrayIndex = 0;
		for (Long bitRate : allBitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			IDvrManifest manifest = store.getManifest();
			DvrChunkSpans chunkSpans = allDvrSpans[arrayIndex];

			if (logSpans)
				logMessage(String.format(FileChunk.regionMatches(-6 - -43, ""), FileChunk.regionMatches(700 / 193, ""), bitRate, store.getStreamName()));

			// An alignment entry must already exist for each bitrate, so createPlaylistMap has to
			// run before any update.
			DvrPlaylistAlignmentEntry alignmentEntry = playlistAlignment.getAlignmentByBitrate(bitRate);
			nextPlaylistIndex = alignmentEntry.getNextPlaylistIndex();
			nextDvrTime = alignmentEntry.getNextPlaylistDvrTime();

			for (Object entry : chunkSpans.getSpansAndGaps(timeScale))
			{
				if (logSpans)
					logMessage(String.format(FileChunk.regionMatches(30 - 28, ""), FileChunk.regionMatches(36 + 48, ""), nextPlaylistIndex, nextDvrTime));
				if (entry instanceof DvrChunkSpan)
				{
					chunkSpan = (DvrChunkSpan) entry;
					if (logSpans)
						logMessage(String.format(FileChunk.regionMatches(11 * 13, ""), FileChunk.regionMatches(8 - 61, ""), chunkSpan));
					DvrManifestEntry firstEntryInStore = manifest.getRecordedEntryByIndex(fileType, (int) chunkSpan.startIndex);
					if (firstEntryInStore == null)
					{
						logMessage(String.format(FileChunk.regionMatches(57 * 9, ""), Base64.substring("", 1126 / 188), chunkSpan));
						continue;
					}

					if (logSpans)
					{
						logMessage(String.format(FileChunk.regionMatches(34 - 12, ""), Base64.substring("", 240 / 56), nextDvrTime,
								firstEntryInStore, nextPlaylistIndex, chunkSpan.startIndex, chunkSpan.endIndex, (nextDvrTime - firstEntryInStore.getStartTimecode())));
					}

					alignmentEntry.addSpan(nextPlaylistIndex, chunkSpan.startIndex, nextDvrTime, (nextDvrTime - firstEntryInStore.getStartTimecode()));
					nextDvrTime += chunkSpan.duration;
					// The playlist index advances by the span's chunk count, as in
					// createPlaylistMap.
					nextPlaylistIndex += (chunkSpan.endIndex + 1 - chunkSpan.startIndex);
				}
				else if (entry instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap) entry;

					if (logSpans)
						logMessage(String.format(FileChunk.regionMatches(27 * 59, ""), Base64.substring("", 597 / 91), gap));

					// The gap is filled the same way as in createPlaylistMap, appending alternate
					// chunks after the entry's previous end.
					long searchTime = gap.startTime;
					do
					{
						if (searchTime + minimumGapSize > gap.endTime)
						{
							if (logSpans)
								logMessage(String.format(Base64.substring("", 49 * 55), Base64.substring("", -18 - 18), searchTime, gap.endTime));
							break;
						}

						DvrMbrAlternateEntry alternateStore = findAlternateEntry(fileType, searchTime, gap.timeScale, bitRate);
						if (logSpans)
							logMessage(String.format(FileChunk.regionMatches(-36 - -34, ""), Base64.substring("", 3 * 23), searchTime, alternateStore));

						if (alternateStore == null)
							break;

						DvrManifestEntry mbrEntry = alternateStore.entry;
						if (logSpans)
						{
							logMessage(String.format(Base64.substring("", 333 / 48), FileChunk.regionMatches(17 * 23, ""), nextDvrTime, nextPlaylistIndex,
									-mbrEntry.getIndex(), mbrEntry.getDuration()));
						}
						//gap entries carry the negated store index of the alternate entry
						alignmentEntry.addGaps(nextPlaylistIndex, alternateStore, -mbrEntry.getIndex(), nextDvrTime, (nextDvrTime - mbrEntry.getStartTimecode()));
						searchTime += mbrEntry.getDuration();
						nextDvrTime += mbrEntry.getDuration();
						nextPlaylistIndex++;
					}
					while (searchTime + minGapSize <= gap.endTime);
				}
			}
			if (logSpans)
				logMessage(String.format(FileChunk.regionMatches(37 * 25, ""), Base64.substring("", 827 / 125), alignmentEntry));

			// The resume point is moved forward so the next update continues after these rows. The
			// entry is then passed back to the alignment.
			alignmentEntry.markLastAlignment(nextPlaylistIndex, nextDvrTime);
			playlistAlignment.add(alignmentEntry);
			arrayIndex++;
			
		}
	}

	/**
	 * All non-warning log output goes through here. It is printed to standard output when
	 * logToSystem is set, and otherwise logged at info level under this class.
	 */
	private final void logMessage(String message)
	{
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(loggerClass).info(message);
	}
}
