/*
 * Holds the context a media list reader works in, filled in two steps. MediaReaderFactory sets the
 * item and properties but never calls init; init later supplies the application instance, the
 * stream, the path parts and the HTTP streaming session.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

/**
 * Base of the readers that read a media list (a file that names the renditions of a stream,
 * such as SMIL) into a {@link MediaList}. Made by {@link MediaReaderFactory#getMediaListInstance}.
 */
public abstract class MediaListReaderBase
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String basePath = null;
	protected String mediaName = null;
	protected String mediaExtension = null;
	protected IHTTPStreamerSession streamerSession = null;
	protected MediaReaderItem mediaReaderItem = null;
	/**
	 * Starts as a private object; init swaps in the stream when one is given, so the reader then
	 * shares a monitor with any code synchronized on that stream.
	 */
	protected Object lock = new Object();

	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String basePath, String mediaName, String extension, IHTTPStreamerSession streamerSession)
	{
		this.appInstance = appInstance;
		this.stream = stream;
		this.basePath = basePath;
		this.mediaName = mediaName;
		this.mediaExtension = extension;
		this.streamerSession = streamerSession;
		if (stream != null)
			this.lock = stream;
	}

	public abstract void setProperties(WMSProperties props);

	public abstract void open(String uri, String mode);

	public abstract void close();

	public abstract boolean isOpen();

	public abstract String getPath();

	public abstract MediaList getMediaList();
}
