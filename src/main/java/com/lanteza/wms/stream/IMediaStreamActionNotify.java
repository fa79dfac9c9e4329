/*
 * Delivers a stream's actions as callbacks, each handed the stream as its first argument so that
 * one listener object can be added to many streams.
 */
package com.lanteza.wms.stream;

/**
 * Listener for the actions of a stream: play, pause, seek, publish, unpublish and stop.
 * Added to a stream with {@link IMediaStream#addClientListener(IMediaStreamActionNotify)}.
 */
public interface IMediaStreamActionNotify
{
	public void onPlay(IMediaStream stream, String streamName, double playStart, double playLen, int playReset);

	public void onPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);

	public void onUnPublish(IMediaStream stream, String streamName, boolean isRecord, boolean isAppend);

	public void onPause(IMediaStream stream, boolean isPause, long location);

	public void onSeek(IMediaStream stream, double location);

	public void onStop(IMediaStream stream);
}
