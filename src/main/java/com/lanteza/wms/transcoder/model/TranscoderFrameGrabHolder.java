/*
 * Pairs a frame grab receiver with the picture size asked for.
 */
package com.lanteza.wms.transcoder.model;

/**
 * A pending frame grab: who gets the frame and the size asked for (0: the buffer's own size).
 */
public class TranscoderFrameGrabHolder
{
	public ITranscoderFrameGrabResult frameGrabResult = null;
	public int width = 0;
	public int height = 0;

	/**
	 * Leaves width and height at 0, the value that asks for the buffer's own size.
	 */
	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult frameGrabResult)
	{
		this.frameGrabResult = frameGrabResult;
	}

	/**
	 * Width and height are stored as given; nothing here checks them.
	 */
	public TranscoderFrameGrabHolder(ITranscoderFrameGrabResult frameGrabResult, int width, int height)
	{
		this.frameGrabResult = frameGrabResult;
		this.width = width;
		this.height = height;
	}
}
