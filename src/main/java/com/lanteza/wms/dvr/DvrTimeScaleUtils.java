/*
 * The store overload only looks up the manifest's time map and delegates, so a null store or
 * manifest behaves like a null map. A request with a null scale or no map is returned unchanged,
 * not copied. Otherwise a new DVR-time request is built with the start mapped. The end is mapped
 * only when it was specified, so an open end stays open.
 */
package com.lanteza.wms.dvr;

/**
 * Converts playlist requests given in packet or UTC time onto a store's DVR time line.
 */
public class DvrTimeScaleUtils
{
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrStreamStore store, DvrPlaylistRequest request)
	{
		IDvrTimeMap timeMap = null;
		if (store != null && store.getManifest() != null)
			timeMap = store.getManifest().getTimeMap();
		return convertToDvrTimeScale(timeMap, request);
	}

	/**
	 * @return a request in DVR time; the request itself when it is already in DVR time, null when there is none
	 */
	public static DvrPlaylistRequest convertToDvrTimeScale(IDvrTimeMap timeMap, DvrPlaylistRequest request)
	{
		if (request == null)
			return null;

		IDvrConstants.DvrTimeScale timeScale = request.getTimeScale();
		if (timeScale == null || timeScale == IDvrConstants.DvrTimeScale.DVR_TIME || timeMap == null)
			return request;

		DvrPlaylistRequest dvrRequest = new DvrPlaylistRequest(IDvrConstants.DvrTimeScale.DVR_TIME);
		dvrRequest.setPlaylistStart(timeMap.toDvr(request.getPlaylistStart(), timeScale));
		if (request.hasSpecifiedEnd())
			dvrRequest.setPlaylistEnd(timeMap.toDvr(request.getPlaylistEnd(), timeScale));
		return dvrRequest;
	}
}
