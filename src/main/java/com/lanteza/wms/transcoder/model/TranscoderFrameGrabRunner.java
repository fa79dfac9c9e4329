/*
 * Delivers one grabbed frame, when run, to the receiver held in a TranscoderFrameGrabHolder, so
 * the receiver's work happens on whatever thread runs the task.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Hands a grabbed frame to its receiver on a pool thread.
 */
public class TranscoderFrameGrabRunner implements Runnable
{
	private TranscoderFrameGrabHolder holder = null;
	private TranscoderNativeVideoFrame videoFrame = null;

	public TranscoderFrameGrabRunner(TranscoderFrameGrabHolder holder, TranscoderNativeVideoFrame videoFrame)
	{
		this.holder = holder;
		this.videoFrame = videoFrame;
	}

	public void run()
	{
		try
		{
			// A holder without a receiver is skipped quietly.
			if (holder.frameGrabResult != null)
				holder.frameGrabResult.onGrabFrame(videoFrame);
		}
		catch (Exception e)
		{
			// Any exception from the receiver is logged and swallowed, so it never reaches the
			// thread that runs this task.
			WMSLoggerFactory.getLogger(TranscoderFrameGrabRunner.class).error("TranscoderFrameGrabRunner.run: " + e.toString());
		}
	}
}
