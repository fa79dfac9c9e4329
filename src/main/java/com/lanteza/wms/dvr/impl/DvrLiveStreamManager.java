/*
 * Sets up DVR handling for one live stream on top of the shared base manager. After the base init,
 * storage decides two things: whether archived recordings are loaded through a loader from
 * DvrRecordingsLoaderFactory, and whether the stream store is recordable or only repeats.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager
{
	private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;
	
	@Override
	public void init(String streamName, String streamType, IApplicationInstance appInstance, LiveStreamPacketizerItem packetizer)
	{
		// The base init runs first, so the hasStorage check below sees whatever state that init
		// leaves.
		super.init(streamName, streamType, appInstance, packetizer);
		if (super.hasStorage)
			loadRecordings();
	}
	
	public void loadRecordings()
	{
		// Without storage the call only logs a warning tagged with the context string and returns,
		// so no loader is ever created.
		if (!super.hasStorage)
		{
			String contextStr=getContextStr();
			WMSLoggerFactory.getLogger(logClass).warn(String.format(
					FileChunk.regionMatches(363/116, ""), Base64.substring("", 14), contextStr));
			return;
		}
		
		// The loader class name comes from the base field dvrRecordingsLoaderClass; a null loader
		// from the factory skips loading without any log.
		IDvrRecordingsLoader dr = DvrRecordingsLoaderFactory.createInstance(this, super.dvrRecordingsLoaderClass);
		if (dr != null)
			dr.loadArchivedRecordings();
	}
	
	/**
	 * The choice is made on each call from the current hasStorage value.
	 */
	protected IDvrStreamStore constructStreamStore(String streamName)
	{
		if (super.hasStorage)
			return new DvrRecordableStreamStore(this, streamName);
		else
			return new DvrRepeaterStreamStore(this, streamName);
	}

	@Override
	public String toString()
	{
		// Formats the stream name, both stores, the three flags, the stream collection and
		// nextVersion into one diagnostic string.
		return String.format(FileChunk.regionMatches(102+46, ""), 
				FileChunk.regionMatches(509/76, ""), streamName, streamingStore, recordingStore, 
				hasStorage, isRepeater, isRecorder, streams, nextVersion);
	}
}
