/*
 * init hands a packetizer its stream and packetizer names, the application instance and its
 * definition. handlePacket takes one packet at a time together with its stream. startStream,
 * resetStream and shutdown follow the stream's start, reset and end. It also exposes its
 * properties, an id that the caller sets and reads back, and a flag for running on a repeater
 * edge.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Cuts a live stream into the chunks of an HTTP streaming format (or a DVR store). Made by the
 * stream map from the vhost's {@link LiveStreamPacketizerList}; fed the stream's packets.
 */
public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);

	public void handlePacket(IMediaStream stream, AMFPacket packet);

	public IMediaStream getStartStream();

	public void startStream(IMediaStream stream);

	public void resetStream(IMediaStream stream);

	public void shutdown();

	public WMSProperties getProperties();

	public long getRepeaterLastSeqence();

	public int getLiveStreamPacketizerId();

	public void setLiveStreamPacketizerId(int id);

	public void setRepeaterEdge(boolean isRepeaterEdge);
}
