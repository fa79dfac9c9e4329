/*
 * When its output stream implements this, ResponseStreams.output calls the stream pair around its
 * whole pass and the play pair around each stream it plays.
 */
package com.lanteza.wms.response;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.stream.IMediaStream;

/**
 * An output stream that wants to know when the streams of a response start and stop writing.
 */
public interface IMediaStreamOutputControl
{
	public void startResponseStreams(IClient client, ResponseStreams responseStreams);

	public void stopResponseStreams(IClient client, ResponseStreams responseStreams);

	public void startStreamPlay(IMediaStream stream);

	public void stopStreamPlay(IMediaStream stream);
}
