/*
 * A single callback that receives a grabbed video frame; TranscoderFrameGrabRunner calls it when
 * run.
 */
package com.lanteza.wms.transcoder.model;

/**
 * Receives a grabbed frame (4 bytes a pixel: B, G, R, X); TranscoderStreamUtils.nativeImageToBufferedImage
 * turns it into an image.
 */
public interface ITranscoderFrameGrabResult
{
	public void onGrabFrame(TranscoderNativeVideoFrame videoFrame);
}
