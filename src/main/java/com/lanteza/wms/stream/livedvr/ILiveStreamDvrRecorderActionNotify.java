/*
 * Create and init carry the stream name beside the recorder, but destroy gives only the recorder,
 * so a listener that needs the name must keep it from the earlier calls.
 */
package com.lanteza.wms.stream.livedvr;

/**
 * Listener of an application instance's DVR recorders: created, initialised and destroyed.
 */
public interface ILiveStreamDvrRecorderActionNotify
{
	public void onLiveStreamDvrRecorderCreate(ILiveStreamDvrRecorder dvrRecorder, String streamName);

	public void onLiveStreamDvrRecorderInit(ILiveStreamDvrRecorder dvrRecorder, String streamName);

	public void onLiveStreamDvrRecorderDestroy(ILiveStreamDvrRecorder dvrRecorder);
}
