/*
 * Unlike the packetizer and recorder listeners, every callback here, destroy included, gets the
 * media stream object itself rather than a stream name, so a listener can match the three calls by
 * that object.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Listener of an application instance's live stream transcoders: created, initialised and destroyed.
 */
public interface ILiveStreamTranscoderNotify
{
	public void onLiveStreamTranscoderCreate(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);

	public void onLiveStreamTranscoderInit(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);

	public void onLiveStreamTranscoderDestroy(ILiveStreamTranscoder liveStreamTranscoder, IMediaStream stream);
}
