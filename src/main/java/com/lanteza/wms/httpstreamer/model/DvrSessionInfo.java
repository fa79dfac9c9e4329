package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo {
	protected IApplicationInstance appInstance;

	/** singular stream manager id */
	private String dvrManagerId;
	/**
	 * mapping of the dvr stream name (<b>key</b>) to current dvr stream version name (<b>value</b> e.g.
	 * "MyDvrStream1" to "MyDvrStream1_tsv_20130119085645880")
	 */
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();

	/** Holds information about multi-playlist request */
	protected DvrPlaylistRequest playlistRequest;

	/** Holds the playlist alignment id. */
	protected String playlistAlignmentId;

	/** the first chunk index */
	private long firstChunkIndex = 0;

	/**
	 * Sets the playlist alignment id.
	 */
	public void setPlaylistAlignmentId(String playlistId) {
		this.playlistAlignmentId = playlistId;
	}

	/**
	 *Returns information about multi-playlist request
	 */
	public DvrPlaylistRequest getPlaylistRequest() {
		return playlistRequest;
	}

	/**
	 * Returns the playlist alignment id.
	 */
	public String getPlaylistAlignmentId() {
		return playlistAlignmentId;
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId) {
		this(appInstance, dvrManagerId, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping) {
		this(appInstance, dvrManagerId, baseToVersionMapping, null, null);
	}

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping, DvrPlaylistRequest dvrPlaylistRequest,
			String playlistAlignmentId) {
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		if (baseToVersionMapping != null) {
			this.baseToVersionMapping.putAll(baseToVersionMapping);
		}
		this.playlistRequest = dvrPlaylistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}

	public boolean hasStreamVersion(String streamVersion) {
		return baseToVersionMapping.containsValue(streamVersion);
	}

	public String getDvrManagerId() {
		return this.dvrManagerId;
	}

	/**
	 * Persists the mapping for the dvr stream name and dvr stream version (and replaces existing value, if exists)
	 * 
	 * @param baseName
	 *            the dvr stream name
	 * @param v
	 *            the dvr stream version name
	 */
	public void putStreamVersionMapping(String baseName, String v) {
		baseToVersionMapping.put(baseName, v);
	}

	/**
	 * Returns the current dvr stream version name (if previously used) or, if requested, the stream name of the
	 * default streaming store.
	 * 
	 * @param buildStartStore
	 *            look up the default streaming store if no dvr stream version is mapped yet
	 * @param dvrStreamName
	 *            dvrStreamName the dvr stream name
	 * 
	 * @return the current dvr stream version name or null if unavailable
	 */

	public String getStreamVersionName(String dvrStreamName, boolean buildStartStore) {
		// Return previously retrieved dvr stream version, else fall back to the default streaming store
		String streamVersionName = baseToVersionMapping.get(dvrStreamName);
		if (buildStartStore && streamVersionName == null) {
			IDvrStreamStore store = findStreamStore(dvrStreamName);
			if (store != null) {
				streamVersionName = store.getStreamName();
				// remember mapping
				putStreamVersionMapping(dvrStreamName, streamVersionName);
			}
		}
		return streamVersionName;
	}

	/**
	 * Returns the stream store used by default for streaming.
	 * 
	 * @param dvrStreamName
	 *            the dvr stream name
	 * @return the default streaming store or null if DVR stream manager hasn't been found.
	 */
	private final IDvrStreamStore findStreamStore(String dvrStreamName) {
		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, dvrStreamName, false);
		return streamManager == null ? null : streamManager.getDefaultStreamingStore();
	}

	/**
	 * Sets the first chunk index
	 */
	public void setFirstChunkIndex(long firstChunkIndex) {
		this.firstChunkIndex = firstChunkIndex;
	}

	/**
	 * Gets the first chunk index
	 */
	public long getFirstChunkIndex() {
		return this.firstChunkIndex;
	}

	@Override
	public String toString() {
		return String.format(FileChunk.regionMatches(102 + 94, ""),
				dvrManagerId, playlistRequest, playlistAlignmentId, baseToVersionMapping, firstChunkIndex);

	}
}
