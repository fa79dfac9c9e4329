/*
 * Each call to setCurrentDvrTime records the new time and, when a window is set, works out a
 * cutoff. The manifest channels are then asked for the live range that ends before the cutoff, and
 * the ranges found go to the stream manager in one group. currentTime and lastPurgeTime are shared
 * with the getters under this object's lock.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.wms.dvr.DvrChannelManifest;
import com.lanteza.wms.dvr.DvrManifestEntryRange;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Follows the DVR time a store has recorded up to and, when the stream manager has a DVR window,
 * purges the audio, video and data chunks that end before the window through the stream manager
 * (which also tells the repeaters).
 */
public class DvrDefaultPurgeController implements IDvrPurgeController
{
	/**
	 * The channel types asked for a purge range: one each for audio, video and data.
	 */
	private static final int[] PURGE_TYPES = {8, 9, 18};

	private final IDvrStreamStore store;
	private long currentTime = 0;
	private long lastPurgeTime = 0;

	public DvrDefaultPurgeController(IDvrStreamStore store)
	{
		this.store = store;
	}

	public synchronized long getCurrentTime()
	{
		return currentTime;
	}

	public synchronized long getLastPurgeTime()
	{
		return lastPurgeTime;
	}

	public void setCurrentDvrTime(long dvrTime)
	{
		long purgeBefore;
		synchronized (this)
		{
			currentTime = dvrTime;

			IDvrStreamManager manager = store.getDvrManager();
			int windowSeconds = (manager == null) ? 0 : manager.getDvrStorageWindowSeconds();
			// With no manager or no positive window, only the time is recorded.
			if (windowSeconds <= 0)
				return;

			// At 3,700,000 with a 3,600-second window the cutoff is 100,000; only a cutoff past
			// the last purge goes on.
			purgeBefore = dvrTime - windowSeconds * 1000L;
			if (purgeBefore <= lastPurgeTime)
				return;
		}

		// The manifest is queried outside the lock, so the getters are not held up meanwhile.
		IDvrManifest manifest = store.getManifest();
		if (manifest == null)
			return;

		DvrManifestEntryRangeGroup group = new DvrManifestEntryRangeGroup();
		for (int type : PURGE_TYPES)
		{
			DvrChannelManifest channel = manifest.getManifestChannel(type);
			if (channel == null)
				continue;
			DvrManifestEntryRange range = channel.getLiveRangeEndingBeforeTime(purgeBefore);
			if (range != null && !range.isEmpty())
				group.addRange(range);
		}

		// When nothing ends before the cutoff, lastPurgeTime stays put and the next call tries
		// again.
		if (group.isEmpty())
			return;

		synchronized (this)
		{
			lastPurgeTime = purgeBefore;
		}
		// The manager was non-null above, since a positive window needs one.
		store.getDvrManager().purgeManifestEntries(store.getStreamName(), group);
	}
}
