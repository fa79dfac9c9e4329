/*
 * Shares the scheduling logic of the transcoder's workers. isRunning marks a worker that has been
 * handed to the handler thread pool. runIfNeeded, called with lock held, submits the worker only
 * when it is idle and the subclass reports waiting work. init must run first, because it caches
 * the session, the native session and the native object. frameCount and active together decide
 * isEncoderInUse.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

/**
 * Base of the transcoder's workers (decoders, scaler, encoders). A worker runs on the vhost's
 * handler pool while it has work: runIfNeeded (called under lock) hands it to the pool when it
 * is not running and isWorkWaiting; run takes at most maxCycleCount items, then clears isRunning
 * and calls runIfNeeded again so the other workers get their turn.
 */
public abstract class TranscoderWorkerBase implements ITranscoderWorker, Runnable
{
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderSession transcodingSession = null;
	protected TranscoderSessionNative nativeSession = null;
	protected long nativeObj = 0L;

	protected Object lock = new Object();
	protected boolean active = true;
	protected boolean isRunning = false;
	protected int maxCycleCount = 10;
	protected long frameCount = 0L;

	public void init(LiveStreamTranscoder liveStreamTranscoder)
	{
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingSession = liveStreamTranscoder.getTranscodingSession();
		this.nativeSession = transcodingSession.getNativeSession();
		this.nativeObj = transcodingSession.getNativeObj();
	}

	protected abstract boolean isWorkWaiting();

	public void doNativeLogging()
	{
		transcodingSession.doNativeLogging();
	}

	/**
	 * Call with lock held.
	 */
	protected void runIfNeeded()
	{
		if (isRunning || !isWorkWaiting())
			return;

		ThreadPool threadPool = liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool();
		// Set before execute, so a second runIfNeeded under the same lock cannot submit the worker
		// twice. It is reset if execute throws, so a later call can try again.
		isRunning = true;
		try
		{
			threadPool.execute(this);
		}
		catch (Exception e)
		{
			isRunning = false;
			WMSLoggerFactory.getLogger(TranscoderWorkerBase.class).error("TranscoderWorkerBase.runIfNeeded: " + e.toString());
		}
	}

	public Object getLock()
	{
		return lock;
	}

	public boolean isActive()
	{
		synchronized(lock)
		{
			return active;
		}
	}

	/**
	 * Stops taking work; true when the worker was active.
	 */
	public boolean deactivate()
	{
		synchronized(lock)
		{
			// Returns the old value, so only the first of several deactivate calls sees true.
			boolean wasActive = active;
			active = false;
			return wasActive;
		}
	}

	public boolean isRunning()
	{
		synchronized(lock)
		{
			return isRunning;
		}
	}

	public long incFrameCount()
	{
		synchronized(lock)
		{
			frameCount++;
			return frameCount;
		}
	}

	/**
	 * True once the worker has handed frames to its encoder.
	 */
	public boolean isEncoderInUse()
	{
		synchronized(lock)
		{
			// False after deactivate even when frames were counted, and false before the first
			// incFrameCount.
			return active && frameCount > 0;
		}
	}
}
