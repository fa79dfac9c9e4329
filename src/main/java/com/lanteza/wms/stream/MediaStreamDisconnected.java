/*
 * Overrides only the constructor, publish and trim of MediaStream.
 */
package com.lanteza.wms.stream;

/**
 * A stream that belongs to no connection: it carries a name, an extension and properties so that
 * readers can be opened for a file (its length, its index for HTTP streaming) outside any play.
 * It is a playing stream, so its name is not registered as published.
 */
public class MediaStreamDisconnected extends MediaStream
{
	public MediaStreamDisconnected()
	{
		// Marks the stream as playing from construction, before any init runs.
		isPlay = true;
	}

	public void publish()
	{
	}

	public void trim()
	{
	}
}
