/*
 * Times are in milliseconds. Stream passes seek and setDuration a number of seconds times 1000,
 * and setRealTimeStartTime the wall-clock time in milliseconds.
 */
package com.lanteza.wms.stream.publish;

/**
 * A source that a {@link Stream} plays into its {@link Publisher}: a file read in real time
 * ({@link PublishingProviderMediaReader}) or another live stream ({@link PublishingProviderLive}).
 * Each {@link #play(Publisher)} call hands on what is due by then and returns false once the
 * source is done.
 */
public interface IPublishingProvider
{
	public boolean play(Publisher publisher);

	public boolean seek(long time);

	public boolean seek(long time, int seekType);

	public long getDuration();

	public void setDuration(long duration);

	public void setRealTimeStartTime(long startTime);

	/**
	 * Stream calls close when an item ends, is replaced or fails, and catches anything it throws.
	 */
	public void close();
}
