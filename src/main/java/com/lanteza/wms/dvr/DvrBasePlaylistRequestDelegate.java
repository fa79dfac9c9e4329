/*
 * Both public entry points ignore the context and parameters and always answer in DVR time;
 * subclasses can override them and still call the protected defaults. A single store's range runs
 * from the start of its first main-channel entry to the end of its last recorded one. For several
 * stores the range is their intersection: the latest start and the earliest end. getDvrProperties
 * returns the instance's DVR properties, or an empty set, so callers never get null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;

import java.util.List;
import java.util.Map;

/**
 * Builds the playlist request of a DVR player: by default the whole range a store (or the stores of a
 * multi-bitrate set) holds, open ended while it is live. Subclasses narrow it from the request's parameters.
 */
public class DvrBasePlaylistRequestDelegate
{
	public DvrBasePlaylistRequestDelegate()
	{
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, IDvrStreamStore store, Map<String, String> parameters)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, store);
	}

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext appContext, List<IDvrStreamStore> stores, Map<String, String> parameters)
	{
		return getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME, stores);
	}

	/**
	 * @return the range of the store's main channel (video, else audio) in the given time scale
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, IDvrStreamStore store)
	{
		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		// Without a store or manifest, the request is returned with neither start nor end set.
		if (store == null || store.getManifest() == null)
			return request;

		// 9 and 8 are the video and audio entry types listed in IDvrManifest. Audio is used only
		// when the store has no video.
		int type = store.hasVideo() ? 9 : 8;
		IDvrManifest manifest = store.getManifest();
		DvrManifestEntry first = manifest.getFirstEntry(type);
		DvrManifestEntry last = manifest.getLastRecordedEntry(type);
		// A channel with no first or no last recorded entry also yields a request with nothing
		// set.
		if (first == null || last == null)
			return request;

		request.setPlaylistStart(entryStart(timeScale, first));
		if (!store.isLive())
			request.setPlaylistEnd(entryStart(timeScale, last) + last.getDuration());
		return request;
	}

	/**
	 * @return the range all the stores hold; open ended when any of them is live
	 */
	protected DvrPlaylistRequest getDefaultPlaylistRequest(IDvrConstants.DvrTimeScale timeScale, List<IDvrStreamStore> stores)
	{
		DvrPlaylistRequest request = new DvrPlaylistRequest(timeScale);
		if (stores == null || stores.isEmpty())
			return request;

		boolean isLive = false;
		boolean first = true;
		long start = 0;
		long end = 0;
		for (IDvrStreamStore store : stores)
		{
			// Each store's range is computed in the same time scale, so max and min below compare
			// values on the same time line.
			DvrPlaylistRequest storeRequest = getDefaultPlaylistRequest(timeScale, store);
			if (store != null && store.isLive())
				isLive = true;
			// The first store seeds start and end, so the intersection is never taken against the
			// initial zeros.
			if (first)
			{
				start = storeRequest.getPlaylistStart();
				end = storeRequest.getPlaylistEnd();
				first = false;
			}
			else
			{
				// For example, stores covering 1000–9000 and 1500–8000 give 1500–8000.
				start = Math.max(start, storeRequest.getPlaylistStart());
				end = Math.min(end, storeRequest.getPlaylistEnd());
			}
		}
		request.setPlaylistStart(start);
		// The intersected end is dropped when any one store is live, even if the others are not.
		if (!isLive)
			request.setPlaylistEnd(end);
		return request;
	}

	private static long entryStart(IDvrConstants.DvrTimeScale timeScale, DvrManifestEntry entry)
	{
		// Any other scale, including DVR_TIME and null, uses the entry's start timecode.
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			return entry.getPacketStartTime();
		if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			return entry.getUtcStartTime();
		return entry.getStartTimecode();
	}

	protected WMSProperties getDvrProperties(IHTTPStreamerApplicationContext appContext)
	{
		WMSProperties props = null;
		if (appContext != null)
		{
			IApplicationInstance appInstance = appContext.getAppInstance();
			if (appInstance != null)
				props = appInstance.getDvrProperties();
		}
		if (props == null)
			props = new WMSProperties();
		return props;
	}
}
