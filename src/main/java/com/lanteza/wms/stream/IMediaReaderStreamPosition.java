/*
 * Opaque reader position: the only thing a caller can ask of it is whether it is still valid.
 */
package com.lanteza.wms.stream;

/**
 * A position in a media file as a reader keeps it (samples, file offsets); got and set through
 * {@link IMediaReader#getStreamPosition()} and {@link IMediaReader#setStreamPosition}.
 */
public interface IMediaReaderStreamPosition
{
	public boolean isValid();
}
