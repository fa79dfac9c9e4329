/*
 * Listener that IdleWorkersUtil calls after starting, and after halting, each worker.
 */
package com.lanteza.wms.util;

public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker);
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker);
}
