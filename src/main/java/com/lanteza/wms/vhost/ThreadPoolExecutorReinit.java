/*
 * ThreadPoolExecutor that calls clear on threads implementing IWorkerThreadClear once each task
 * ends, whether the task returned or threw. Other threads are left as they are, and the
 * constructor passes its arguments through unchanged.
 */
package com.lanteza.wms.vhost;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolExecutorReinit extends ThreadPoolExecutor
{
	public ThreadPoolExecutorReinit(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue)
	{
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
	}

	@Override
	protected void afterExecute(Runnable r, Throwable t)
	{
		// The base hook runs before the thread is cleared.
		super.afterExecute(r, t);

		// a pooled worker thread carries the client and log context of its last task: clear them before the next one
		Thread thread = Thread.currentThread();
		if (thread instanceof IWorkerThreadClear)
			((IWorkerThreadClear)thread).clear();
	}
}
