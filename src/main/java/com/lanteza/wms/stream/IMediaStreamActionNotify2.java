/*
 * Adds raw pause and metadata callbacks to the base listener; an object passed to
 * addClientListener under this declared type reaches the second overload.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

/**
 * Stream action listener that also hears raw pauses and metadata packets.
 */
public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	public void onPauseRaw(IMediaStream stream, boolean isPause, long timecode);

	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);
}
