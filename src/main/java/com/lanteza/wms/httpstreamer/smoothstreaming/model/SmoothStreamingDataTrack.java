/*
 * The constructor sets the stream attributes, which then have only getters. The attribute map,
 * quality-level list and data window start empty and are returned directly, so callers fill and
 * change them in place. Nothing here is synchronized.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One data track (StreamIndex) of a smooth streaming manifest: its stream attributes, quality levels and data entries.
 */
public class SmoothStreamingDataTrack
{
	private String type = null;
	private String name = null;
	private String subType = null;
	private long timeScale = -1;
	private String parentStreamIndex = null;
	private boolean manifestOutput = false;
	private Map<String, String> attributes = new HashMap<String, String>();
	private List<SmoothStreamingDataTrackQualityLevel> qualityLevels = new ArrayList<SmoothStreamingDataTrackQualityLevel>();
	private SmoothStreamingDataTrackDatas datas = new SmoothStreamingDataTrackDatas();

	public SmoothStreamingDataTrack(String type, String name, String subType, long timeScale, String parentStreamIndex, boolean manifestOutput)
	{
		this.type = type;
		this.name = name;
		this.subType = subType;
		this.timeScale = timeScale;
		this.parentStreamIndex = parentStreamIndex;
		this.manifestOutput = manifestOutput;
	}

	public String getType()
	{
		return type;
	}

	public String getName()
	{
		return name;
	}

	public String getSubType()
	{
		return subType;
	}

	public long getTimeScale()
	{
		return timeScale;
	}

	public String getParentStreamIndex()
	{
		return parentStreamIndex;
	}

	public boolean isManifestOutput()
	{
		return manifestOutput;
	}

	public Map<String, String> getAttributes()
	{
		// Returns the map itself, not a copy, so callers' changes land in this track.
		return attributes;
	}

	public List<SmoothStreamingDataTrackQualityLevel> getQualityLevels()
	{
		return qualityLevels;
	}

	public SmoothStreamingDataTrackDatas getDatas()
	{
		return datas;
	}
}
