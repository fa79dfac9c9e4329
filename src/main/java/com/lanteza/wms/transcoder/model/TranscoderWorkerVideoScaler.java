/*
 * Moves decoded video frames from decoder buffer slots into encoder buffer slots of the native
 * session, then hands each frame to the encoder workers that actually encode. Decoded frames and
 * encoder slot state live in sessionVideo under its lock, which is shared with the decoder and
 * encoder workers that feed addDecodedFrame and markEncoderFrameDone. run() claims a frame and a
 * free encoder slot under the lock, applies pending overlays, transfers the frame, serves pending
 * frame grabs, and finally updates counters and dispatches to encoders under the lock again.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.Map;

public class TranscoderWorkerVideoScaler extends TranscoderWorkerBase
{
	private TranscoderStreamSourceVideo sourceVideo = null;

	private TranscoderSessionVideo sessionVideo = null;

	private TranscoderWorkerVideoDecoder videoDecoder = null;
	private List<TranscoderWorkerVideoEncoder> videoEncoders = null;

	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStreamSourceVideo sourceVideo)
	{
		super.init(liveStreamTranscoder);

		sessionVideo = transcodingSession.getSessionVideo();

		// The worker locks on the session video object's lock, the same monitor its decoder and
		// encoders use.
		lock = sessionVideo.getLock();

		this.sourceVideo = sourceVideo;

		videoDecoder = transcodingSession.getVideoDecoderWorker();

		videoEncoders = transcodingSession.getVideoEncoderWorkers();
	}

	public void addDecodedFrame(TranscoderDecodedFrame decoderFrame)
	{
		synchronized (lock)
		{
			sessionVideo.addScalerDecodedFrame(decoderFrame);
			runIfNeeded();
		}
	}

	public void markEncoderFrameDone(long currentFrame)
	{
		synchronized (lock)
		{
			sessionVideo.markEncoderFrameDone(currentFrame);
			runIfNeeded();
		}
	}

	protected boolean isWorkWaiting()
	{
		synchronized (lock)
		{
			if (!active)
				return false;

			// Whether work is waiting is decided entirely by sessionVideo.
			return sessionVideo.isScalerWorkWaiting();
		}
	}

	public void run()
	{
		TranscoderDecodedFrame decodedFrame = null;

		int cycleCount = 0;

		while (true)
		{
			try
			{
				decodedFrame = null;

				long encoderCurrentFrame = -1;

				synchronized (lock)
				{
					boolean exitLoop = false;

					// Exits when inactive, past the cycle cap, with no free encoder slot (negative
					// index), or with no decoded frame. The slot is checked before popping, so no
					// decoded frame is removed while nothing can receive it.
					if (!active || cycleCount > maxCycleCount)
					{
						exitLoop = true;
					}
					else if ((encoderCurrentFrame = sessionVideo.getEncoderNextFrame()) < 0)
					{
						exitLoop = true;
					}
					else if ((decodedFrame = sessionVideo.popScalerDecodedFrame()) == null)
					{
						exitLoop = true;
					}
					else
					{
						cycleCount++;
					}

					if (exitLoop)
					{
						isRunning = false;
						runIfNeeded();
						return;
					}
				}

				if (sourceVideo.isOverlayAvailable())
				{
					// A null entry clears the overlay at that index; disabled overlays are
					// skipped; a loaded overlay is set only when videoFrame.a() returns true.
					Map<Integer, TranscoderVideoOverlayFrame> overlayList = sourceVideo.getAndClearPendingOverlays();

					for (int overlayIndex : overlayList.keySet())
					{
						TranscoderVideoOverlayFrame video = overlayList.get(overlayIndex);
						if (video == null)
						{
							nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndex, null);
							continue;
						}
						if (!video.isEnabled())
							continue;
						video.loadImage(liveStreamTranscoder.getAppInstance());

						TranscoderNativeVideoFrame videoFrame = video.getVideoFrame();

						if (!videoFrame.a())
							continue;

						nativeSession.videoDecoderBufferSetOverlayVideoFrame(nativeObj, overlayIndex, videoFrame);
					}
				}

				try
				{
					// Counters map to ring slots by modulo; for example, decoder frame 17 with 8
					// decoder frames uses slot 1, and encoder frame 10 with 4 encoder frames uses
					// slot 2. A failed transfer is logged, and processing of this frame continues.
					nativeSession.videoDecoderTransferFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), encoderCurrentFrame % sessionVideo.getEncoderTotalFrames());
					doNativeLogging();
				}
				catch (Exception e1)
				{
					WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.regionMatches(57 * 47, "") + e1.toString());
				}

				if (sourceVideo.isFrameGrabAvailable())
				{
					for (TranscoderFrameGrabHolder holder : sourceVideo.getAndClearPendingFrameGrabs())
					{
						TranscoderNativeVideoFrame videoFrameGrab = new TranscoderNativeVideoFrame();
						videoFrameGrab.setWidth(holder.width);
						videoFrameGrab.setHeight(holder.height);

						// Each grab reads the decoder slot after overlays and transfer, at the
						// holder's requested size, and runs on the vhost handler pool only if
						// bytes came back.
						nativeSession.videoDecoderBufferGetVideoFrame(nativeObj, decodedFrame.decoderNextFrame % sessionVideo.getDecoderTotalFrames(), videoFrameGrab);

						if (videoFrameGrab.bytes != null)
						{
							TranscoderFrameGrabRunner frameGrabRunner = new TranscoderFrameGrabRunner(holder, videoFrameGrab);
							liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(frameGrabRunner);
						}
					}
				}

				synchronized (lock)
				{
					videoDecoder.incDecoderCurrentFrame();

					sessionVideo.incEncoderSentFrames();

					int numFrames = 0;

					for (TranscoderWorkerVideoEncoder encoder : videoEncoders)
					{
						if (encoder.isPassThrough())
							continue;

						// All encoders receive the same decodedFrame object. The counter records
						// how many must finish this slot; with three encoders, one of them
						// pass-through, it is 2. When every encoder is pass-through, no counter is
						// added.
						numFrames += 1;
						decodedFrame.encoderNextFrame = encoderCurrentFrame;
						encoder.addEncoderFrame(decodedFrame);
					}

					if (numFrames > 0)
					{
						sessionVideo.addEncoderFrameCounter(encoderCurrentFrame, numFrames);
					}
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.regionMatches(832 / 123, "") + e.toString());
				e.printStackTrace();
			}
		}
	}

}
