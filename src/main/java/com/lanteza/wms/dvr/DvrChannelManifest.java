package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * API for the manifest of a DVR channel.
 */

public class DvrChannelManifest implements IDvrChannelManifest
{

	private static final Class<DvrChannelManifest> logClass = DvrChannelManifest.class;
	
	protected static final boolean debugManifest = false;
	
	private int windowSize = 10;
	private int shortenCount = 2;
	
	protected long dvrTime = 0;
	
	protected int type;
	protected boolean supportsPlaylistShorter = false;
	private long minStartTime = 0;
	private int firstLiveIndex = 0;
	protected String contextStr = "";
	
	/**
	 * Map of entries ordered by start timecode
	 */
	private final TreeMap<Long, DvrManifestEntry> entriesByTime = new TreeMap<Long, DvrManifestEntry>();
	/**
	 * Map of entries ordered by index value
	 */
	protected final TreeMap<Integer, DvrManifestEntry> indexMap = new TreeMap<Integer, DvrManifestEntry>();

	public DvrChannelManifest(int type, boolean supportsPlaylistShorter, int windowSize, int shortenCount)
	{
		this.type = type;
		this.windowSize = windowSize;
		this.shortenCount = shortenCount;
		this.supportsPlaylistShorter = supportsPlaylistShorter;
		if (!supportsPlaylistShorter)
			supportsPlaylistShorter = false;
	}

	/**
	 * For log messages, set the context string
	 * 
	 * @param contextStr
	 */
	public void setContextStr(String contextStr)
	{
		this.contextStr = contextStr;
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#addToManifest(com.lanteza.wms.dvr.DvrManifestEntry)
	 */
	public void addToManifest(DvrManifestEntry entry)
	{
		long timeKey = entry.getStartTimecode();
		putEntry(Integer.valueOf(entry.getIndex()), Long.valueOf(timeKey), entry);
	}

	/**
	 * Add an entry to the manifest
	 * 
	 * @param indexKey
	 * @param timeKey
	 * @param entry
	 */
	private final void putEntry(Integer indexKey, Long timeKey, DvrManifestEntry entry)
	{
		synchronized(this)
		{
			indexMap.put(indexKey, entry);
			entriesByTime.put(timeKey, entry);
			dvrTime = entry.getStopTimecode();
		}
	}

	/**
	 * Purge the manifest off out-of-date files that will no longer be used.
	 * 
	 * @param lastIndex
	 * @return list of entries purged from the manifest
	 */
	public synchronized List<DvrManifestEntry> purge(int lastIndex)
	{
		List<DvrManifestEntry> purgedEntries = new ArrayList<DvrManifestEntry>();
		
		DvrManifestEntryRange purgeRange = new DvrManifestEntryRange(type);
		
		try
		{
			Integer firstKey = indexMap.firstKey();
			
			// The entry after the given index becomes the first live entry
			firstLiveIndex = lastIndex + 1;
			DvrManifestEntry firstEntryToKeep = indexMap.get(firstLiveIndex);
			if (firstEntryToKeep == null)
				return purgedEntries;
			
			minStartTime = firstEntryToKeep.dvrStart;
			
			// Remove out-of-date entries from the manifest
			// Keep only the windowSize number of entries in front of the first live entry
			int lastPurgeIndex = firstLiveIndex-1-windowSize;
			
			if (lastPurgeIndex < firstKey)
				return purgedEntries;
			
			int purgeIndex = Math.max(lastPurgeIndex, firstKey);

			purgeRange = new DvrManifestEntryRange(type, firstKey, purgeIndex);
			purgedEntries = remove(purgeRange);
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.regionMatches(-35 - 59, ""), Base64.substring("", 446 / 137), contextStr, type, lastIndex, e.getMessage()), e);
            e.printStackTrace();
		}
		
		return purgedEntries;
	}

	/**
	 * Remove the given range of entries from the manifest.
	 * 
	 * @param toRemove
	 * @return list of entries removed from the manifest
	 */
	public List<DvrManifestEntry> remove(DvrManifestEntryRange toRemove)
	{
		List<DvrManifestEntry> removedEntries = new ArrayList<DvrManifestEntry>();
		boolean reportGaps = false;
		int firstMissingIndex = -1;
		
		try
		{
			if (toRemove == null || toRemove.isEmpty())
				return removedEntries;
			
			synchronized(this)
			{
				int firstIndex = toRemove.getStartIndex();
				int lastIndex = toRemove.getEndIndex();
				
				for(int purgeIndex=firstIndex; purgeIndex<=lastIndex; purgeIndex++)
				{
					DvrManifestEntry entryToPurge = indexMap.get(purgeIndex);
					if (entryToPurge != null)
					{
						removedEntries.add(entryToPurge);
						removeEntry(entryToPurge);
					}
					else
					{
						// remember only the first missing index
						if (!reportGaps)
						{
							reportGaps = true;
							firstMissingIndex = purgeIndex;
						}
					}
				}
				
				if (reportGaps)
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.substring("", 28 - -49), Base64.substring("", 56 - 41), contextStr, firstMissingIndex, firstIndex, lastIndex));
			}
			
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 27 * 19), Base64.substring("", 47 * 33), contextStr, e.getMessage()), e);
		}
		
		return removedEntries;
	}
	
	/**
	 * Remove the manifest entry
	 * 
	 * @param entry
	 */
	private final void removeEntry(DvrManifestEntry entry)
	{
		try
		{
			if (entry == null)
				return;
			
			synchronized(this)
			{
				int indexKey = entry.getIndex();
				long timeKey = entry.getStartTimecode();

				indexMap.remove(Integer.valueOf(indexKey));
				entriesByTime.remove(Long.valueOf(timeKey));
			}
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.regionMatches(-66 - -53, ""), Base64.substring("", -42 - 42), contextStr, entry, e.getMessage()), e);
		}
	}
	
	/**
	 * Check to see if the manifest is empty.
	 * 
	 * @return true if the manifest is empty
	 */
	public boolean isEmpty()
	{
		return entriesByTime.isEmpty();
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getDvrTime()
	 */
	public long getDvrTime()
	{
		return dvrTime;
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#getType()
	 */
	public int getType()
	{
		return type;
	}

	/**
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#setDvrTime(long)
	 */
	public void setDvrTime(long dvrTime)
	{
		this.dvrTime = dvrTime;
	}

	// Entry retrieval functions

	/**
	 * Get the last (newest) recorded index
	 * 
	 * @return the last recorded index
	 */
	public int getLastRecordedIndex()
	{
		if (indexMap.isEmpty())
			return 0;
		return indexMap.lastKey().intValue();
	}
	
	/**
	 * Get all recorded entries, including ones not yet live in the playlist
	 * 
	 * @return list of all recorded entries
	 */
	public List<DvrManifestEntry> getRecordedEntries()
	{
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				entries.addAll(getRecordedIndexMap().values());
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 118 - 8), FileChunk.regionMatches(-42 - -51, ""), contextStr, type, e.getMessage()), e);
	            e.printStackTrace();
			}
		}
		return entries;
	}

	/**
	 * Get the list of recorded entries in the given range (inclusive)
	 * 
	 * @param startIndex
	 * @param endIndex
	 * @return list of recorded entries
	 */
	public List<DvrManifestEntry> getRecordedEntriesInRange(int startIndex, int endIndex)
	{
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				entries.addAll(getIndexRangeMap(startIndex, endIndex).values());
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.regionMatches(74 - 53, ""), FileChunk.regionMatches(19 + 49, ""), contextStr, type, startIndex, endIndex, e.getMessage()), e);
	            e.printStackTrace();
			}
		}
		return entries;
	}

	/**
	 * Get the map of manifest entries ordered by start index
	 * 
	 * @return map of manifest entries ordered by start index
	 */
	public Map<Integer, DvrManifestEntry> getIndexMap()
	{
		return Collections.unmodifiableMap(indexMap);
	}
	
	/**
	 * Get the recorded entry for the given start timecode.
	 * 
	 * @param timeKey
	 * @return return the recorded entry for the given start timecode
	 */
	public DvrManifestEntry getRecordedEntryByTimeKey(long timeKey)
	{
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			entry = entriesByTime.get(Long.valueOf(timeKey));
		}
		return entry;
	}
	
	/**
	 * Find the manifest entry with a time equal or near the given timecode
	 * 
	 * @param timecode
	 * @return the entry starting at the given timecode, or the last entry starting before it
	 */
	private final DvrManifestEntry findEntryNear(long timecode)
	{
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			try
			{
				entry = entriesByTime.get(Long.valueOf(timecode));
				if (entry == null)
				{
			    	long timeKey = entriesByTime.headMap(Long.valueOf(timecode)).lastKey().longValue();			
					entry = entriesByTime.get(Long.valueOf(timeKey));
				}
			}
			catch(Exception e)
			{
				// no entry starts before the given timecode
			}
		}
		return entry;
	}
	
	/**
	 * Get the recorded entry for the given index if one exists. 
	 * 
	 * @param index
	 * @return the recorded entry for the given index if one exists. 
	 */
	public DvrManifestEntry getRecordedEntryByIndex(int index)
	{
		DvrManifestEntry entry = null;
		synchronized(this)
		{
			try
			{
				entry = indexMap.get(index);
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 111 - 26), FileChunk.regionMatches(126 / 33, ""), contextStr, type, index, e.getMessage()), e);
	            e.printStackTrace();
			}
		}
		return entry;
	}
	
	/**
	 * Get the entry with the start time that is the closest the the given timecode.
	 * 
	 * @param timecode
	 * @param inclusive include the entry with the given timecode if one exists
	 * @return entry with the start time that is the closest the the given timecode.
	 */
	public DvrManifestEntry getRecordedEntryStartingBeforeTime(long timecode, boolean inclusive)
	{
		DvrManifestEntry entry = null;
		
		synchronized(this)
		{
			try
			{
				SortedMap<Long, DvrManifestEntry> timeMap = getTimeHeadMap(timecode, inclusive);
				if (!timeMap.isEmpty())
				{
					Long timeKey = timeMap.lastKey();
					entry = timeMap.get(timeKey.longValue());
				}
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", -4 - -33), FileChunk.regionMatches(17 * 7, ""), contextStr, type, timecode, e.getMessage()), e);
	            e.printStackTrace();
			}
		}

		return entry;
	}

	/**
	 * Get all the recorded entries starting from the given time (not only live entries)
	 * 
	 * @param timecode
	 * @return list of recorded entries
	 */
	public List<DvrManifestEntry> getRecordedEntries(long timecode)
	{		
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				entries.addAll(getRecordedTimeMapTail(timecode, true).values());
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 71 - 25), Base64.substring("", -14 - 20), contextStr, type, timecode, e.getMessage()), e);
	            e.printStackTrace();
			}
		}
		return entries;
	}	
	
	/**
	 * Get all the recorded entries between the given start and end time (not only live entries)
	 * 
	 * @param startTime
	 * @param endTime
	 * @return list of recorded entries
	 */
	public List<DvrManifestEntry> getRecordedEntries(long startTime, long endTime)
	{		
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				entries.addAll(getRecordedTimeSubMap(startTime, true, endTime, false).values());
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.regionMatches(110 - 92, ""), FileChunk.regionMatches(5 + 16, ""), contextStr, type, startTime, e.getMessage()), e);
	            e.printStackTrace();
			}
		}
		return entries;
	}

	/**
	 * Get all recorded entries where the start time of an entry is between the given start and end times.  
	 * 
	 * @param startTime
	 * @param inclusiveStart
	 * @param endTime
	 * @param inclusiveEnd
	 * @return map of recorded entries
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeSubMap(long startTime, boolean inclusiveStart, long endTime, boolean inclusiveEnd)
	{		
		SortedMap<Long, DvrManifestEntry> entryMap = new TreeMap<Long, DvrManifestEntry>(); 
		synchronized (this)
		{
			try
			{		    	
		    	if (startTime <= endTime)
		    	{
					entryMap.putAll((SortedMap<Long, DvrManifestEntry>) entriesByTime.subMap(Long.valueOf(startTime), Long.valueOf(endTime)));
					if (!inclusiveStart && entryMap.containsKey(Long.valueOf(startTime)))
					{
						entryMap.remove(Long.valueOf(startTime));
					}
					// Add end time if inclusive and end time is found
					if (inclusiveEnd)
					{
				    	DvrManifestEntry lastEntry = entriesByTime.get(Long.valueOf(endTime));
				    	if (lastEntry != null)
				    		entryMap.put(Long.valueOf(endTime), lastEntry);
					}
		    	}
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.regionMatches(39 * 55, ""), FileChunk.regionMatches(491 / 89, ""), contextStr, type, e.getMessage()), e);
	            e.printStackTrace();
			}
		}
		return entryMap;
	}	

	/**
	 * Get the list of recorded entries starting at or after the given timecode. Limit the number of entries to
	 * the given limit value
	 * 
	 * @param timecode
	 * @param limit
	 * @return list of entries 
	 */
	public List<DvrManifestEntry> getRecordedEntriesWithLimit(long timecode, int limit)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				List<DvrManifestEntry> temp = getRecordedEntries(timecode);
				entries = temp.subList(0, Math.min(temp.size(), limit));
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 37 - -53), FileChunk.regionMatches(48 - -51, ""), contextStr, type, timecode, limit, e.getMessage()), e);
	            e.printStackTrace();
			}
		}
		return entries;
	}

	/**
	 * Get the start timecode for the entry that is closet to the given timecode value
	 * 
	 * @param timecode
	 * @return closet start time
	 */
	public long getClosestStartTime(long timecode)
	{
		long closestTime = timecode;
		
		synchronized(this)
		{
			try
			{
				if (entriesByTime.isEmpty())
					return timecode;
				
				long before = entriesByTime.lastKey().longValue();
				try
				{
					before = entriesByTime.tailMap(Long.valueOf(timecode)).firstKey().longValue();
				}
				catch(Exception e)
				{
					// no entry starts at or after the timecode
				}
				
				long after = entriesByTime.firstKey().longValue();
				try
				{
					after = entriesByTime.headMap(Long.valueOf(timecode)).lastKey().longValue();
				}
				catch(Exception e)
				{
					// no entry starts before the timecode
				}
				
				long diffBefore = Math.abs(timecode-before);
				long diffAfter = Math.abs(timecode-after);
				
				if (diffBefore == 0 || diffBefore <= diffAfter)
					closestTime = before;
				else
					closestTime = after;
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.regionMatches(30 - 33, ""), Base64.substring("", 57 * 9), contextStr, type, timecode, e.getMessage()), e);
	            e.printStackTrace();
			}
	
			return closestTime;
		}
	}

	/**
	 * Get all live entries.
	 * 
	 * @return list of live entries
	 */
	public List<DvrManifestEntry> getLiveEntries()
	{
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				entries.addAll(getLiveIndexMap().values());
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 76 - 74), FileChunk.regionMatches(42 - 62, ""), contextStr, type, e.getMessage()), e);
	            e.printStackTrace();
			}
		}
		return entries;
	}
	
	/**
	 * Get a list of live entries starting at the given index.
	 * 
	 * @param index
	 * @return list of live entries
	 */
	public List<DvrManifestEntry> getLiveTailEntries(int index)
	{
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				entries.addAll(getIndexTailMap(index).values());
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 882 / 192), FileChunk.regionMatches(11 + 60, ""), contextStr, type, e.getMessage()), e);
	            e.printStackTrace();
			}
		}
		return entries;
	}

	/**
	 * Get a count of the number of live entries starting from the given timecode
	 * 
	 * @param timecode
	 * @return number of live entries
	 */
	public int getNumberLiveEntries(long timecode)
	{
		synchronized(this)
		{
			SortedMap<Long, DvrManifestEntry> livemap = getLiveTimeTailMap(timecode, true);
			return livemap.size();
		}
	}

	/**
	 * Get a count of the number of live entries between the start and end timecodes
	 * 
	 * @param startTime
	 * @param endTime
	 * @return number of live entries
	 */
	public int getNumberLiveEntries(long startTime, long endTime)
	{
		synchronized(this)
		{
			SortedMap<Long, DvrManifestEntry> livemap = getLiveTimeSubMap(startTime, true, endTime, false);
			return livemap.size();
		}
	}

	public int getNumberRecordedEntries(long timecode)
	{
		synchronized(this)
		{ 
			return getRecordedTimeMapTail(timecode, true).size();
		}
	}

	public int getNumberRecordedEntries(long startTime, long endTime)
	{
		synchronized(this)
		{ 
			return getRecordedTimeSubMap(startTime, true, endTime, false).size();
		}
	}
	
	/**
	 * Get all live entries starting at or after the given timecode
	 * 
	 * @param timecode
	 * @return list of live entries
	 */
	public List<DvrManifestEntry> getLiveEntries(long timecode)
	{		
		ArrayList<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				entries.addAll(getLiveTimeTailMap(timecode, true).values());
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.regionMatches(104 + 75, ""), Base64.substring("", 64 + 73), contextStr, type, timecode, e.getMessage()), e);
	            e.printStackTrace();
			}
		}
		return entries;
	}	
	
	/**
	 * Get the list of live entries starting at or after the given timecode. Limit the number of entries to
	 * the given limit value
	 * 
	 * @param timecode
	 * @param limit
	 * @return list of entries 
	 */
	public List<DvrManifestEntry> getLiveEntriesWithLimit(long timecode, int limit)
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				List<DvrManifestEntry> temp = getLiveEntries(timecode);
				entries = temp.subList(0, Math.min(temp.size(), limit));
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 590 / 90), FileChunk.regionMatches(101 + 90, ""), contextStr, type, timecode, limit, e.getMessage()), e);
	            e.printStackTrace();
			}
		}
		return entries;
	}

	/**
	 * Get the index for the first entry in the manifest
	 * 
	 * @return index for the first entry
	 */
	public int getFirstIndex()
	{
		return Math.max(firstLiveIndex, indexMap.firstKey().intValue());
	}

	/**
	 * Get the first entry in the manifest
	 * 
	 * @return first entry in the manifest
	 */
	public DvrManifestEntry getFirstEntry()
	{
		synchronized(this)
		{
			if (indexMap.isEmpty())
				return null;
			return indexMap.get(Integer.valueOf(getFirstIndex()));
		}
	}
	
	/**
	 * Get the last live entry in the manifest
	 * 
	 * @return last live entry in the manifest
	 */
	public DvrManifestEntry getLastLiveEntry()
	{
		synchronized(this)
		{
			if (indexMap.isEmpty())
				return null;
			
			int indexKey = indexMap.lastKey().intValue();
			if (supportsPlaylistShorter)
				indexKey -= shortenCount;
			return indexMap.get(Integer.valueOf(indexKey));
		}
	}

	/**
	 * Get the last entry in the manifest
	 * 
	 * @return last entry in the manifest
	 */
	public DvrManifestEntry getLastRecordedEntry()
	{
		synchronized(this)
		{
			if (indexMap.isEmpty())
				return null;
			int indexKey = indexMap.lastKey().intValue();
			return indexMap.get(Integer.valueOf(indexKey));
		}
	}
	
	/**
	 * Get the range of live entries that occur before the given timecode
	 * 
	 * @param timecode
	 * @return range of live entries
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode)
	{
		SortedMap<Long, DvrManifestEntry> entryMap = getLiveTimeMapBefore(timecode);
		
		if (entryMap.isEmpty())
			return new DvrManifestEntryRange(type);

		int startIndex = entryMap.get(entryMap.firstKey()).index;
		int endIndex = entryMap.get(entryMap.lastKey()).index;
				
		return new DvrManifestEntryRange(type, startIndex, endIndex);
	}
	
	/**
	 * Get the range of live entries that occur before the given timecode
	 * 
	 * @param timecode
	 * @param skipLastEntry remove the first (oldest) entry from the range
	 * @return range of live entries
	 */
	public DvrManifestEntryRange getLiveRangeEndingBeforeTime(long timecode, boolean skipLastEntry)
	{
		SortedMap<Long, DvrManifestEntry> entryMap = getLiveTimeMapBefore(timecode);
		
		if (entryMap.isEmpty() || (skipLastEntry && entryMap.size() < 2))
			return new DvrManifestEntryRange(type);
		
		if (skipLastEntry)
			entryMap.remove(entryMap.firstKey());

		int startIndex = entryMap.get(entryMap.firstKey()).index;
		int endIndex = entryMap.get(entryMap.lastKey()).index;
				
		return new DvrManifestEntryRange(type, startIndex, endIndex);
	}

	// Private implementation of manifest retrieval functions

	/**
	 * Get a map of entries ordered by start time that have a start time less than the given timecode.
	 * 
	 * @param timecode
	 * @param inclusive map includes entry with given timecode if one exists
	 * @return a map of entries
	 */
	private final SortedMap<Long, DvrManifestEntry> getTimeHeadMap(long timecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> entryMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				entryMap.putAll((SortedMap<Long, DvrManifestEntry>) entriesByTime.headMap(Long.valueOf(timecode)));
				if (inclusive)
				{
					DvrManifestEntry lastEntry = entriesByTime.get(timecode);
					if (lastEntry != null)
						entryMap.put(Long.valueOf(timecode), lastEntry);
				}
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", -9 - 3), Base64.substring("", 27 * 9), contextStr, type, timecode, inclusive, e.getMessage()), e);
	            e.printStackTrace();
			}
		}
		return entryMap;
	}
	
	/**
	 * Get a map of all entries ordered by start time that have a start time at or greater than the given timecode.
	 * 
	 * @param timecode
	 * @param inclusive map includes entry with given timecode if one exists
	 * @return a map of entries
	 */
	protected SortedMap<Long, DvrManifestEntry> getRecordedTimeMapTail(long timecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> entryMap = new TreeMap<Long, DvrManifestEntry>(); 
		synchronized (this)
		{
			try
			{
				entryMap.putAll((SortedMap<Long, DvrManifestEntry>) entriesByTime.tailMap(Long.valueOf(timecode)));
				if (!inclusive && entryMap.containsKey(Long.valueOf(timecode)))
				{
					entryMap.remove(Long.valueOf(timecode));
				}
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.regionMatches(550 / 170, ""), Base64.substring("", 2 + 31), contextStr, type, timecode, inclusive, e.getMessage()), e);
	            e.printStackTrace();
			}
		}
		return entryMap;
	}

	/**
	 * Get a map of all entries ordered by start index that have a start index between the given index values.
	 * 
	 * @param startIndex
	 * @param endIndex
	 * @return a map of entries
	 */
	private final SortedMap<Integer, DvrManifestEntry> getIndexRangeMap(int startIndex, int endIndex)
	{
		SortedMap<Integer, DvrManifestEntry> entryMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				if (startIndex <= endIndex)
				{
					entryMap.putAll((SortedMap<Integer, DvrManifestEntry>) indexMap.subMap(Integer.valueOf(startIndex), Integer.valueOf(endIndex)));
					DvrManifestEntry lastEntry = indexMap.get(Integer.valueOf(endIndex));
					if (lastEntry != null)
						entryMap.put(Integer.valueOf(endIndex), lastEntry);
				}
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 49 - -17), Base64.substring("", 749 / 235), contextStr, type, startIndex, endIndex, e.getMessage()), e);
	            e.printStackTrace();
			}
		}
		return entryMap;
	}

	/**
	 * Get a map of all entries ordered by start index.
	 * 
	 * @return a map of entries
	 */
	protected SortedMap<Integer, DvrManifestEntry> getRecordedIndexMap()
	{
		SortedMap<Integer, DvrManifestEntry> entryMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				entryMap.putAll((SortedMap<Integer, DvrManifestEntry>) indexMap.tailMap(Integer.valueOf(0)));
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", -41 - 19), Base64.substring("", 41 * 45), contextStr, type, e.getMessage()), e);
	            e.printStackTrace();
			}
		}
		return entryMap;
	}		

	/**
	 * Get all live entries that occur before the given timecode
	 * 
	 * @param timecode
	 * @return live entries that occur before the given timecode
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeMapBefore(long timecode)
	{
		SortedMap<Long, DvrManifestEntry> liveMap = null; 
		synchronized(this)
		{
			liveMap = getTimeRangeMap(timecode, false);
			try
			{
				if (!liveMap.isEmpty())
				{
					// If the last entry in the map does not end before the given timecode
					// then remove it from the map
					long lastTimeKey = liveMap.lastKey();
					DvrManifestEntry lastEntry = liveMap.get(Long.valueOf(lastTimeKey));
					if (lastEntry.getStopTimecode() >= timecode)
						liveMap.remove(Long.valueOf(lastTimeKey));				
				}
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 11 * 41), Base64.substring("", 1471 / 214), contextStr, type, timecode, e.getMessage()), e);
	            e.printStackTrace();
			}
		}
		return liveMap;
	}	
	
	/**
	 * Get a map of live entries ordered by start time that have a start time at or greater than the given timecode.
	 * 
	 * @param timecode
	 * @param inclusive map includes entry with given timecode if one exists
	 * @return a map of entries
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeTailMap(long timecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> entryMap = new TreeMap<Long, DvrManifestEntry>(); 
		synchronized(this)
		{
			try
			{
				long startTime = Math.max(minStartTime, timecode);
				entryMap.putAll((SortedMap<Long, DvrManifestEntry>) entriesByTime.tailMap(Long.valueOf(startTime)));
				if (!inclusive && entryMap.containsKey(Long.valueOf(startTime)))
					entryMap.remove(Long.valueOf(startTime));
				if (supportsPlaylistShorter)
					dropShortenedEntries(entryMap); 
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 37 - -4), Base64.substring("", 34 + 12), contextStr, type, timecode, inclusive, e.getMessage()), e);
	            e.printStackTrace();
			}
		}
		return entryMap;
	}

	/**
	 * Get a map of all entries ordered by start time that have a start time between the first live start time
	 * and the given timecode.
	 * 
	 * @param timecode
	 * @param inclusive map includes entry with given timecode if one exists
	 * @return a map of entries
	 */
	private final SortedMap<Long, DvrManifestEntry> getTimeRangeMap(long timecode, boolean inclusive)
	{
		SortedMap<Long, DvrManifestEntry> entryMap = new TreeMap<Long, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				if (minStartTime <= timecode)
				{
					entryMap.putAll((SortedMap<Long, DvrManifestEntry>) entriesByTime.subMap(Long.valueOf(minStartTime), Long.valueOf(timecode)));
					if (inclusive)
					{
				    	DvrManifestEntry lastEntry = entriesByTime.get(Long.valueOf(timecode));
				    	if (lastEntry != null)
				    		entryMap.put(Long.valueOf(timecode), lastEntry);
					}
				}
				if (supportsPlaylistShorter)
					dropShortenedEntries(entryMap); 
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 125 - 68), FileChunk.regionMatches(1 - -32, ""), contextStr, type, timecode, inclusive, e.getMessage()), e);
	            e.printStackTrace();
			}
		}
		return entryMap;
	}

	/**
	 * Get all live entries where the start time of an entry is between the given start and end times.  
	 * 
	 * @param startTime
	 * @param inclusiveStart
	 * @param endTime
	 * @param inclusiveEnd
	 * @return map of live entries
	 */
	private final SortedMap<Long, DvrManifestEntry> getLiveTimeSubMap(long startTime, boolean inclusiveStart, long endTime, boolean inclusiveEnd)
	{		
		SortedMap<Long, DvrManifestEntry> entryMap = new TreeMap<Long, DvrManifestEntry>(); 
		synchronized (this)
		{
			try
			{
		    	long liveStartTime = Math.max(minStartTime, startTime);
		    	if (liveStartTime <= endTime)
		    	{
					entryMap.putAll((SortedMap<Long, DvrManifestEntry>) entriesByTime.subMap(Long.valueOf(liveStartTime), Long.valueOf(endTime)));
					if (!inclusiveStart && entryMap.containsKey(Long.valueOf(startTime)))
					{
						entryMap.remove(Long.valueOf(startTime));
					}
					// Add end time if inclusive and end time is found
					if (inclusiveEnd)
					{
				    	DvrManifestEntry lastEntry = entriesByTime.get(Long.valueOf(endTime));
				    	if (lastEntry != null)
				    		entryMap.put(Long.valueOf(endTime), lastEntry);
					}
		    	}
				if (supportsPlaylistShorter)
					dropShortenedEntries(entryMap); 
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.regionMatches(481 / 115, ""), Base64.substring("", 92 - 45), contextStr, type, e.getMessage()), e);
	            e.printStackTrace();
			}
		}
		return entryMap;
	}
	
	/**
	 * Remove entry that can't be played based on restrictive playlist policy
	 */
	private final void dropShortenedEntries(SortedMap<Long, DvrManifestEntry> entryMap)
	{
		int shortenedEntryIndex = getLastRecordedIndex();
		
		int i = 0;
		while(i<shortenCount && !entryMap.isEmpty())
		{
			DvrManifestEntry shortenedEntry = indexMap.get(Integer.valueOf(shortenedEntryIndex));
			if (shortenedEntry != null)
			{
				long shortenedEntryKey = shortenedEntry.dvrStart;
				if (entryMap.containsKey(Long.valueOf(shortenedEntryKey)))
				{
					DvrManifestEntry entry = entryMap.remove(shortenedEntryKey);
				}
			}
			i++;
			shortenedEntryIndex--;
		}
	}

	/**
	 * Get a map of all live entries ordered by index.
	 * 
	 * @return map of live entries ordered by index
	 */
	private final SortedMap<Integer, DvrManifestEntry> getLiveIndexMap()
	{
		return getIndexTailMap(firstLiveIndex);
	}		

	/**
	 * Get a map of all entries ordered by start index that have a start index at or greater than the given index.
	 * 
	 * @param index
	 * @return a map of entries
	 */
	private final SortedMap<Integer, DvrManifestEntry> getIndexTailMap(int index)
	{
		SortedMap<Integer, DvrManifestEntry> entryMap = new TreeMap<Integer, DvrManifestEntry>();
		synchronized(this)
		{
			try
			{
				entryMap.putAll((SortedMap<Integer, DvrManifestEntry>) indexMap.tailMap(Integer.valueOf(index)));
				if (supportsPlaylistShorter)
				{
					// drop the newest shortenCount entries
					int i = 0;
					while(i<shortenCount && !entryMap.isEmpty())
					{
						int newEntryIndex = entryMap.lastKey().intValue();
						entryMap.remove(Integer.valueOf(newEntryIndex));
						i++;
					}
				}
			}
			catch(Exception e)
			{
	            WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.substring("", 678 / 103), FileChunk.regionMatches(663 / 148, ""), contextStr, type, e.getMessage()), e);
	            e.printStackTrace();
			}
		}
		return entryMap;
	}
	
	/**
	 * Serialize manifest
	 * 
	 * @param outputStream
	 * @param metaOnly
	 */
	public void serialize(DataOutputStream outputStream, boolean metaOnly)
	{
		try
		{
	    	outputStream.writeByte(1); // version number
	    	outputStream.writeInt(type); // manifest type
	    	outputStream.writeInt(shortenCount); //windowShorten
	    	outputStream.writeInt(windowSize);
    		outputStream.writeByte(supportsPlaylistShorter ? 1 : 0);
    		outputStream.writeInt(firstLiveIndex);
    		outputStream.writeLong(minStartTime);
		
			if (metaOnly)
			{
		    	outputStream.writeInt(0); // no entries
			}
			else
			{
				Collection<DvrManifestEntry> entries = getRecordedEntries();
				if (entries == null || entries.isEmpty())
				{
			    	outputStream.writeInt(0); // no entries
				}
				else
				{
			    	outputStream.writeInt(entries.size());
					for(DvrManifestEntry entry : entries)
					{
						byte data[] = entry.serialize();
				    	outputStream.writeInt(data.length);
						outputStream.write(data);
					}
				}
			}
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(logClass).error(Base64.substring("", 1072 / 231) + e.toString());
            e.printStackTrace();
		}

	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#serialize(boolean)
	 */
	public byte[] serialize(boolean metaOnly)
	{
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);
		serialize(outputStream, metaOnly);
		return byteArrayOutputStream.toByteArray();
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#deserialize(byte[])
	 */
	public void deserialize(byte[] data)
	{
		deserialize(ByteBuffer.wrap(data));
	}
	
	/**
	 * @see com.lanteza.wms.dvr.IDvrChannelManifest#deserialize(java.nio.ByteBuffer)
	 */
	public void deserialize(ByteBuffer buffer)
	{
		try
		{
	        buffer.get(); 
	        int channelType = buffer.getInt();
	        int windowShorten = buffer.getInt();
	        int windowSize = buffer.getInt();
	        byte support = buffer.get();
	        int firstLiveIndex = buffer.getInt();
	        long minStartTime = buffer.getLong();
	    	int entryCount = buffer.getInt();
		    for(int i=0; i<entryCount; i++)
			{
				int dataLength = buffer.getInt();
				byte entryData[] = null;
				if (dataLength > 0)
				{
					entryData = new byte[dataLength];
					buffer.get(entryData, 0, dataLength);
					DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(entryData);
					addToManifest(entry);
				}
			}
		    
		    this.type = channelType;
		    this.firstLiveIndex = firstLiveIndex;
		    this.minStartTime = minStartTime;
		    this.supportsPlaylistShorter = support != 0;
		    this.shortenCount = windowShorten;
		    this.windowSize = windowSize;
		}
		catch(Exception e)
		{
            WMSLoggerFactory.getLogger(logClass).error(FileChunk.regionMatches(63 * 57, "") + buffer.capacity() + "" + buffer.position() + Base64.substring("", -37 - 43) + e.toString());
            e.printStackTrace();
		}
	}	
	
	/**
	 * Attempt to expand given start time to manifest entry start time that is
	 * at or before the given start time.  If no entry starts at or before the
	 * time then the given time is returned.
	 * 
	 * @param startTime
	 * @return expanded start time
	 */
	public long expandStartTime(long startTime)
	{
		synchronized(this)
		{
			long expandedTime = startTime;
			DvrManifestEntry entry = findEntryNear(startTime);
			if (entry != null)
			{
				expandedTime = entry.getStartTimecode();
			}
			return expandedTime;
		}
	}
	
	/**
	 * Attempt to expand given end time to the end time of the manifest entry
	 * starting at or before the given end time.  If no entry starts at or before
	 * the time then the given time is returned.
	 * 
	 * @param endTime
	 * @return expanded end time
	 */
	public long expandEndTime(long endTime)
	{
		synchronized(this)
		{
			long expandedTime = endTime;
			DvrManifestEntry entry = findEntryNear(endTime);
			if (entry != null)
			{
				expandedTime = entry.getStopTimecode();
			}
			return expandedTime;
		}
	}
}
