/*
 * Each playlist method comes in a single-store form and a multi-store form, the latter for
 * multi-bitrate sets. DvrBasePlaylistRequestDelegate offers the same two shapes of
 * getDvrPlaylistRequest for default ranges. calcBitrate works either from a store's entries of one
 * media type from a start time, or from a given entry list.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.mbr.IDvrMbrPlaylistAlignment;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

import java.util.List;
import java.util.Map;

/**
 * Builds DVR playlists and chunks for one HTTP streaming format.
 */
public interface IDvrPlayerAdapter
{
	public String determineStreamVersion(IDvrStreamManager dvrMgr, String requestStreamName);

	public boolean isPlaylistReady(IDvrStreamStore dvrStore, DvrPlaylistRequest request);

	public boolean isPlaylistReady(List<IDvrStreamStore> dvrStores, DvrPlaylistRequest request);

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext streamerCtx, IDvrStreamStore dvrStore, Map<String, String> parameters);

	public DvrPlaylistRequest getDvrPlaylistRequest(IHTTPStreamerApplicationContext streamerCtx, List<IDvrStreamStore> dvrStores, Map<String, String> parameters);

	public int calcBitrate(IDvrStreamStore dvrStore, int mediaType, long startTime);

	public int calcBitrate(List<DvrManifestEntry> entries);

	public IDvrMbrPlaylistAlignment getPlaylistAlignment(IHTTPStreamerSession session);
}
