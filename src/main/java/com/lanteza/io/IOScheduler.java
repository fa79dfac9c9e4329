package com.lanteza.io;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * A vhost's pool of file reading threads: media readers hand their read-ahead requests to it.
 */
public class IOScheduler
{
	private ThreadPoolExecutor executor = null;
	private final AtomicInteger threadCount = new AtomicInteger(0);

	public synchronized void init(int poolSize)
	{
		if (executor != null)
			return;
		int size = Math.max(1, poolSize);
		executor = new ThreadPoolExecutor(size, size, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				Thread thread = new Thread(r, "IOScheduler-" + threadCount.incrementAndGet());
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	/**
	 * Runs the request on a pool thread (on the caller's thread where the pool is not running).
	 */
	public void executeRaw(Runnable request)
	{
		ThreadPoolExecutor exec;
		synchronized(this)
		{
			exec = executor;
		}
		if (exec != null && !exec.isShutdown())
		{
			try
			{
				exec.execute(request);
				return;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(IOScheduler.class).warn("IOScheduler.executeRaw: " + e.toString());
			}
		}
		request.run();
	}

	public synchronized void terminate()
	{
		if (executor != null)
			executor.shutdownNow();
		executor = null;
	}
}
