/*
 * Takes the packetizer's name and the stream and answers yes or no; it is given nothing else to
 * decide on.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decides whether a published stream is handed to the named live stream packetizer.
 */
public interface ILiveStreamPacketizerControl
{
	public boolean isLiveStreamPacketize(String packetizerName, IMediaStream stream);
}
