/*
 * Create and init carry the stream name, but destroy gives only the packetizer, so a listener that
 * needs the name must note it earlier.
 */
package com.lanteza.wms.stream.livepacketizer;

/**
 * Listener of an application instance's live stream packetizers: created, initialised and destroyed.
 */
public interface ILiveStreamPacketizerActionNotify
{
	public void onLiveStreamPacketizerCreate(ILiveStreamPacketizer liveStreamPacketizer, String streamName);

	public void onLiveStreamPacketizerInit(ILiveStreamPacketizer liveStreamPacketizer, String streamName);

	public void onLiveStreamPacketizerDestroy(ILiveStreamPacketizer liveStreamPacketizer);
}
