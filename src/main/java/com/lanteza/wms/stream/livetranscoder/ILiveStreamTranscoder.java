/*
 * Defines the contract for a transcoder bound to one live stream. LiveStreamTranscoderFactory
 * loads an implementation by class name and calls init, and the implementation then receives
 * packets and metadata through handlePacket and handleOnMetadata; resetStream, close and shutdown
 * restart or end its work.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoder
{
	/**
	 * The factory calls this once per instance, between notifyLiveStreamTranscoderCreate and
	 * notifyLiveStreamTranscoderInit on the application instance.
	 */
	void init(String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem item);
	void handlePacket(IMediaStream stream,AMFPacket packet);
	void handleOnMetadata(IMediaStream stream,AMFPacket packet,long timeCode, boolean isNew);
	
	void resetStream(IMediaStream stream);
	void close(IMediaStream stream);
	void shutdown(IMediaStream stream);

	String getStreamName();
	void setStreamName(String streamName);
	String getTranscoderName();
	void setTranscoderName(String transcoderName);
	
	IApplicationInstance getAppInstance();
	void setAppInstance(IApplicationInstance appInstance);
	
	LiveStreamTranscoderItem getLiveStreamTranscoderItem();
	void setLiveStreamTranscoderItem(LiveStreamTranscoderItem item);

	WMSProperties getProperties();
	LicenseHolder getLicenseHolder();
	
	boolean isTranscoderActive(long timeoutMillis);
	boolean isTemplateLoaded();
	
	String getContextStr();
	
}
