/*
 * DvrMbrAlignmentManager builds the alignment from parallel bitrate and store lists and caches it.
 * Entries go in through add and come back by bitrate or stream name, and getAlignedEntryByIndex
 * answers, for a store and playlist index, what to play. Bitrates can also be listed below or
 * above a given one.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

/**
 * The alignment of the renditions (stores by bitrate) of a multi-bitrate DVR playlist: for each
 * playlist index, the store, store index and time delta that play it.
 */
public interface IDvrMbrPlaylistAlignment
{
	public String getId();

	public WMSProperties getProperties();

	public int getAlignmentType();

	public IDvrConstants.DvrTimeScale getTimeScale();

	public void setTimeScale(IDvrConstants.DvrTimeScale timeScale);

	public int getMinimumGapSize();

	public Set<Long> getBitRates();

	public Set<Long> getLowerBitRates(Long bitRate);

	public Set<Long> getHigherBitRates(Long bitRate);

	public IDvrStreamStore getStore(Long bitRate);

	public void add(DvrPlaylistAlignmentEntry alignmentEntry);

	public DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate);

	public DvrPlaylistAlignmentEntry get(String streamName);

	public int size();

	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long playlistIndex);
}
