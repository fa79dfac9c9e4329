/*
 * Wraps a fixed-size ThreadPoolExecutor whose workers are VHostWorkerThread instances bound to one
 * IVHost. The constructor only stores the host and name prefix; init must run before any task can
 * execute, because until then executor and queue are null. execute and terminate check for null
 * and log any exception, while getActiveCount and getQueueSize do not check and throw
 * NullPointerException before init.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool
{
 	/**
 	 * Created by init with core and maximum size both equal to poolSize; the queue below has no
 	 * capacity bound, so tasks beyond poolSize wait in it rather than starting more threads.
 	 */
 	private ThreadPoolExecutor executor = null;
 	private LinkedBlockingQueue queue = null;
	private IVHost vhost = null;
	private String threadNamePrefix = FileChunk.regionMatches(41 * 5, "");
	/**
	 * Incremented before use, so the first thread is named with the prefix followed by 1, the
	 * second by 2, and so on; init never resets it, so a second init continues the numbering.
	 */
	private int threadCounter = 0;
 
	public ThreadPool(IVHost vhost,String threadNamePrefix)
	{
		this.vhost = vhost;
		this.threadNamePrefix = threadNamePrefix;
	}
	
	@NoMBean
	public void init(int poolSize)
	{
		// 5000 ms idle timeout; with core equal to maximum it only matters if core threads are
		// allowed to time out.
		int keepAliveTime = 5000;

		class _1SimpleThreadFactory implements ThreadFactory
		{
			public Thread newThread(Runnable r)
			{
				Thread t = null;
				try
				{
					t = new VHostWorkerThread(r,vhost);
	 				t.setPriority(Thread.MAX_PRIORITY);
					t.setName(threadNamePrefix + "" + (++threadCounter));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.substring("", 98 - 65) + e.toString());			
				}
				// A failed construction is logged twice, once with the exception text and once for
				// the null result, and null is handed back to the executor.
				if (t == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.substring("", 43 - 30));
				return t;
			}
		}
		
		ThreadFactory threadFactory = new _1SimpleThreadFactory();
		queue = new LinkedBlockingQueue();
		executor = new ThreadPoolExecutorReinit(poolSize, poolSize, keepAliveTime, TimeUnit.MILLISECONDS, queue);
		executor.setThreadFactory(threadFactory);
	}
	
	@NoMBean
	public void terminate()
	{
		// Does nothing before init; executor is kept after shutdown, so a later execute still
		// reaches it and any exception it raises is caught and logged.
		if(executor != null)
		{
			try
			{
				executor.shutdown();			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.regionMatches(34 - 11, "")+e.toString());
			}
		}
	}
	
	@NoMBean
	public void execute(Runnable task)
	{
		if(executor != null)
		{
			try
			{
				// An exception from submission is logged and the task is not queued.
				executor.execute(task);				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.substring("", 114 - 108)+e.toString());
			}
		}
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		// Null until init runs.
		return executor;
	}
	
	public int getActiveCount()
	{
		return executor.getActiveCount();
	}

	public int getQueueSize()
	{
		return queue.size();
	}
}
