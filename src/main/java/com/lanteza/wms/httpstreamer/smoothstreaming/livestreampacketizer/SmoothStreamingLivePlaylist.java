/*
 * Maps bitrate strings to entries in a LinkedHashMap, so entries keep insertion order and each
 * keeps the index it got when its bitrate was first added. put, the lookups, remapping and the
 * stream-name list are synchronized on the playlist itself. The audio fields and bitrate totals
 * are plain unsynchronized properties. Entries are found by bitrate key or by position, and
 * remapBitrates renames keys without disturbing that order.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// A live multi-bitrate playlist (from a SMIL file): its video quality levels by bitrate, in playlist order, and its audio stream
public class SmoothStreamingLivePlaylist
{
	private Map<String, SmoothStreamingLivePlaylistEntry> entries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
	private String audioStreamName = null;
	private String audioBitrate = null;
	private int entryBitrateTotal = 0;
	private int entryBitrateAudio = 0;
	private int entryBitrateVideo = 0;
	private int entryType = 9;

	public SmoothStreamingLivePlaylist()
	{
	}

	public synchronized void put(String bitrate, SmoothStreamingLivePlaylistEntry entry)
	{
		SmoothStreamingLivePlaylistEntry old = entries.get(bitrate);
		// Replacing an existing bitrate keeps its old index, and LinkedHashMap keeps its old
		// position too. A new bitrate gets the next index, so the third distinct bitrate gets
		// index 2.
		entry.setIndex(old == null ? entries.size() : old.getIndex());
		entries.put(bitrate, entry);
	}

	public synchronized boolean contains(String bitrate)
	{
		return entries.containsKey(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(String bitrate)
	{
		return entries.get(bitrate);
	}

	public synchronized SmoothStreamingLivePlaylistEntry get(int index)
	{
		if (index < 0 || index >= entries.size())
			return null;
		// Positions follow insertion order, and an out-of-range index returns null instead of
		// throwing.
		return new ArrayList<SmoothStreamingLivePlaylistEntry>(entries.values()).get(index);
	}

	public synchronized List<String> getBitrates()
	{
		// Returns a copy, so callers can change the list without touching the playlist.
		return new ArrayList<String>(entries.keySet());
	}

	// renames the bitrate keys (old to new); order and entries stay
	public synchronized void remapBitrates(Map<String, String> remappedBitrates)
	{
		Map<String, SmoothStreamingLivePlaylistEntry> newEntries = new LinkedHashMap<String, SmoothStreamingLivePlaylistEntry>();
		for (Map.Entry<String, SmoothStreamingLivePlaylistEntry> mapEntry : entries.entrySet())
		{
			// Bitrates absent from the map keep their key. If two old keys map to one new key,
			// both entries get the new bitrate, but only the later one stays in the new map.
			String bitrate = remappedBitrates.get(mapEntry.getKey());
			if (bitrate == null)
				bitrate = mapEntry.getKey();
			mapEntry.getValue().setBitrate(bitrate);
			newEntries.put(bitrate, mapEntry.getValue());
		}
		entries = newEntries;
	}

	// every stream the playlist names, the audio stream included
	public synchronized List<String> getStreamNames()
	{
		List<String> streamNames = new ArrayList<String>();
		for (SmoothStreamingLivePlaylistEntry entry : entries.values())
		{
			String streamName = entry.getStreamName();
			// Null and repeated names are skipped, keeping first-seen order. The audio stream is
			// appended last, and only if no entry already names it.
			if (streamName != null && !streamNames.contains(streamName))
				streamNames.add(streamName);
		}
		if (audioStreamName != null && !streamNames.contains(audioStreamName))
			streamNames.add(audioStreamName);
		return streamNames;
	}

	public String getAudioStreamName()
	{
		return audioStreamName;
	}

	public void setAudioStreamName(String audioStreamName)
	{
		this.audioStreamName = audioStreamName;
	}

	public String getAudioBitrate()
	{
		return audioBitrate;
	}

	public void setAudioBitrate(String audioBitrate)
	{
		this.audioBitrate = audioBitrate;
	}

	public int getEntryBitrateTotal()
	{
		return entryBitrateTotal;
	}

	public void setEntryBitrateTotal(int entryBitrateTotal)
	{
		this.entryBitrateTotal = entryBitrateTotal;
	}

	public int getEntryBitrateAudio()
	{
		return entryBitrateAudio;
	}

	public void setEntryBitrateAudio(int entryBitrateAudio)
	{
		this.entryBitrateAudio = entryBitrateAudio;
	}

	public int getEntryBitrateVideo()
	{
		return entryBitrateVideo;
	}

	public void setEntryBitrateVideo(int entryBitrateVideo)
	{
		this.entryBitrateVideo = entryBitrateVideo;
	}

	public int getEntryType()
	{
		return entryType;
	}

	public void setEntryType(int entryType)
	{
		this.entryType = entryType;
	}
}
