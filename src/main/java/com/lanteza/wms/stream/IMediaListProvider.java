/*
 * Contract for one hook that maps a stream name to a MediaList.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

/**
 * Supplies the media list (the renditions) of a stream name in place of a list file; set on an
 * application instance. Returns null where it has no list for the name, so that the list file is read.
 */
public interface IMediaListProvider
{
	/**
	 * Gets the application instance, the stream name with its extension given separately, and the
	 * HTTP streamer session, so the list it returns can vary with any of these.
	 */
	public MediaList resolveMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession);
}
