/*
 * Implemented by threads that ThreadPoolExecutorReinit resets after each task.
 */
package com.lanteza.wms.vhost;

public interface IWorkerThreadClear
{
	public void clear();
}
