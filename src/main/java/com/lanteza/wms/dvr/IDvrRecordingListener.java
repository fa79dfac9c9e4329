package com.lanteza.wms.dvr;

/**
 * Notified by a DVR stream manager when the recording of one of its stores changes.
 */
public interface IDvrRecordingListener
{
	/**
	 * Each callback names the affected store. timeReset also passes the new DVR time, the packet
	 * time tied to it and the time map record, matching what notifyTimeReset on IDvrStreamManager
	 * takes.
	 */
	public void recordingStarted(IDvrStreamStore store);

	public void recordingStopped(IDvrStreamStore store);

	public void recordingPaused(IDvrStreamStore store);

	public void recordingResumed(IDvrStreamStore store);

	public void recordingReset(IDvrStreamStore store);

	public void timeReset(IDvrStreamStore store, long dvrTime, long packetTime, TimeMapRecord record);
}
