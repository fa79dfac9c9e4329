/*
 * Takes the transcoder's name and the stream and answers yes or no; it is given nothing else to
 * decide on.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

/**
 * Decides whether a published stream is handed to the named live stream transcoder.
 */
public interface ILiveStreamTranscoderControl
{
	public boolean isLiveStreamTranscode(String transcoderName, IMediaStream stream);
}
