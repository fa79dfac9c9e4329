/*
 * Keeps the list of data tracks under a lock supplied by the owner, so the lock can be shared with
 * other manifest state.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The data (sparse) tracks that a live smooth streaming manifest lists, guarded by the packetizer's manifest lock.
 */
public class SmoothStreamingDataTracks
{
	private Object lock = null;
	private List<SmoothStreamingDataTrack> dataTracks = new ArrayList<SmoothStreamingDataTrack>();

	public SmoothStreamingDataTracks(Object lock)
	{
		this.lock = lock;
	}

	public List<SmoothStreamingDataTrack> getDataTracks()
	{
		synchronized (lock)
		{
			// Returns a copy, so callers can iterate without the lock. The track objects
			// themselves are shared.
			return new ArrayList<SmoothStreamingDataTrack>(dataTracks);
		}
	}

	public int getDataTrackCount()
	{
		synchronized (lock)
		{
			return dataTracks.size();
		}
	}
}
