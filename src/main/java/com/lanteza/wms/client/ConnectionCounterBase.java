/*
 * Abstract counter that reports current, total, accepted and rejected connection counts as longs.
 */
package com.lanteza.wms.client;

/**
 * Counts that ConnectionCounter, ConnectionCounterSimple and LicenseCounter share
 */
public abstract class ConnectionCounterBase
{
	public abstract long getCurrent();

	public abstract long getTotal();

	public abstract long getTotalAccepted();

	public abstract long getTotalRejected();
}
