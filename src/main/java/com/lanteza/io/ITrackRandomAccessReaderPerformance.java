package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

/**
 * A reader or writer that counts its bytes into the stream's and the client's IO counters.
 */
public interface ITrackRandomAccessReaderPerformance
{
	public abstract void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter);

	public abstract void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter);
}
