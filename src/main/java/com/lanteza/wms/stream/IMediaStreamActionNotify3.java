/*
 * Adds a third listener level for video and audio codec information, with parameters matching
 * IMediaStream.notifyActionOnCodecInfoVideo and notifyActionOnCodecInfoAudio.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

/**
 * Stream action listener that also hears the codec information of published streams.
 */
public interface IMediaStreamActionNotify3 extends IMediaStreamActionNotify2
{
	public void onCodecInfoVideo(IMediaStream stream, MediaCodecInfoVideo codecInfoVideo);

	public void onCodecInfoAudio(IMediaStream stream, MediaCodecInfoAudio codecInfoAudio);
}
