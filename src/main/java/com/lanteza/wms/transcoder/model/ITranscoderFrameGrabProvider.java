/*
 * Lets callers ask for a frame grab, at the frame's own size or at a given width and height, and
 * lets the frames' owner collect the pending requests.
 */
package com.lanteza.wms.transcoder.model;

import java.util.List;

public interface ITranscoderFrameGrabProvider
{
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult);
	public void grabFrame(ITranscoderFrameGrabResult frameGrabResult, int width, int height);
	public boolean isFrameGrabAvailable();
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs();
}
