/*
 * init copies its four arguments into protected fields and merges two property sources into one
 * properties object that lives as long as the transcoder. The getters and setters then read or
 * replace single fields, and subclasses reach the fields directly.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;

/**
 * Base of the live stream transcoders: the stream and transcoder names, the application instance,
 * the transcoder's definition and its properties (the definition's properties, over which the
 * application's transcoder properties are laid).
 */
public abstract class LiveStreamTranscoderBase implements ILiveStreamTranscoder
{
	protected String streamName = null;
	protected String transcoderName = null;
	protected IApplicationInstance appInstance = null;
	protected LiveStreamTranscoderItem liveStreamTranscoderItem = null;
	/**
	 * Never cleared, so calling init twice keeps every key from the first call that the second one
	 * does not overwrite.
	 */
	protected WMSProperties properties = new WMSProperties();

	public void init(String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.streamName = streamName;
		this.transcoderName = transcoderName;
		this.appInstance = appInstance;
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;

		// Either source may be absent: a null item, app instance or property set is skipped, so
		// properties can end up empty.
		if (liveStreamTranscoderItem != null && liveStreamTranscoderItem.getProperties() != null)
			properties.putAll(liveStreamTranscoderItem.getProperties());
		// This merge must stay after the item's; swapping the two would let the definition's
		// values win on shared keys.
		if (appInstance != null && appInstance.getTranscoderProperties() != null)
			properties.putAll(appInstance.getTranscoderProperties());
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getTranscoderName()
	{
		return transcoderName;
	}

	public void setTranscoderName(String transcoderName)
	{
		this.transcoderName = transcoderName;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public LiveStreamTranscoderItem getLiveStreamTranscoderItem()
	{
		return liveStreamTranscoderItem;
	}

	/**
	 * Replaces the definition only; properties keep whatever init merged from the old one.
	 */
	public void setLiveStreamTranscoderItem(LiveStreamTranscoderItem liveStreamTranscoderItem)
	{
		this.liveStreamTranscoderItem = liveStreamTranscoderItem;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}
