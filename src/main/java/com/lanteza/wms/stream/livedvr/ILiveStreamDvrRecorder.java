/*
 * init hands a recorder its stream and recorder names, the application instance and its definition
 * from the list. handlePacket takes one packet at a time together with the stream it came from.
 * startStream, resetStream and shutdown take it through the stream's start, reset and end.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Records a live stream into a DVR store. Made by the stream map from the vhost's
 * {@link DvrRecorderList}; fed the stream's packets.
 */
public interface ILiveStreamDvrRecorder
{
	public void init(String streamName, String recorderName, IApplicationInstance appInstance, DvrRecorderItem dvrRecorderItem);

	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public IMediaStream getStream();

	public void startStream(IMediaStream stream);

	public void resetStream(IMediaStream stream);

	public void shutdown();

	public void setDvrRecorderId(int id);

	public LicenseHolder getLicenseHolder();
}
