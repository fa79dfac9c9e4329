/*
 * Callbacks that follow a media reader through its life: creation, init, open, metadata extraction
 * and close.
 */
package com.lanteza.wms.stream;

/**
 * Listener of an application instance's media readers: created, initialised, opened, metadata
 * extracted and closed.
 */
public interface IMediaReaderActionNotify
{
	/**
	 * The only callback that gets no stream, since it is fired before init supplies one.
	 */
	public void onMediaReaderCreate(IMediaReader mediaReader);

	public void onMediaReaderInit(IMediaReader mediaReader, IMediaStream stream);

	public void onMediaReaderOpen(IMediaReader mediaReader, IMediaStream stream);

	public void onMediaReaderExtractMetaData(IMediaReader mediaReader, IMediaStream stream);

	public void onMediaReaderClose(IMediaReader mediaReader, IMediaStream stream);
}
