/*
 * Holds the settings for a DVR playlist. The field initializers set the defaults, and the
 * constructor replaces some of them with entries from a property set. The stream, MIME, version,
 * time-scale and tolerance fields are not assigned here.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

public class SanJoseDvrPlaylistValues
{
	String playlistName = Base64.substring("", 39 - 22);
	String chunkName = FileChunk.regionMatches(-24 - -33, "");
	String indexName = Base64.substring("", 677 / 165);
	String basePath = Base64.substring("", 63 - 12);
	String dateFormat = Base64.substring("", 23 - 52);
	/**
	 * The default bounds are 1000 playlist entries at most and 50 at least, and the constructor
	 * can override both.
	 */
	int maxPlaylistEntries = 1000;
	int minPlaylistEntries = 50;
	String streamType;
	String mimeType;
	String liveVersion;
	String dvrVersion;
	String versionId;
	int timeScale = 1000;
	int fragmentDurationTolerance;
	
	public SanJoseDvrPlaylistValues(WMSProperties props)
	{
		// A null or empty property set leaves every field at its initializer value.
		if (props != null && !props.isEmpty())
		{
			// Each read passes the field's current value along with the key, so the initializer
			// value acts as the default.
			basePath = props.getPropertyStr(FileChunk.regionMatches(101 - 19, ""), basePath);
			playlistName = props.getPropertyStr(Base64.substring("", 984 / 221), playlistName);
			chunkName = props.getPropertyStr(FileChunk.regionMatches(38 - -41, ""), chunkName);
			indexName = props.getPropertyStr(FileChunk.regionMatches(1 + 88, ""), indexName);
			dateFormat = props.getPropertyStr(FileChunk.regionMatches(499 / 113, ""), dateFormat);
			minPlaylistEntries = props.getPropertyInt(FileChunk.regionMatches(-60 - 35, ""), minPlaylistEntries);
			maxPlaylistEntries = props.getPropertyInt(FileChunk.regionMatches(813 / 207, ""), maxPlaylistEntries);
		}
	}
}
