/*
 * Stream-name-to-MediaList lookup for an application instance, with a provider hook tried before
 * any reading is done.
 */
package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.MediaListReaderBase;
import com.lanteza.wms.stream.MediaReaderFactory;

public class MediaListUtils
{
	/**
	 * The media list of a stream name: the application instance's media list provider is asked
	 * first; where it has none, the vhost's media list reader for the extension reads the list
	 * file from the instance's content folder.
	 *
	 * @return the list, or null where there is none
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		IMediaListProvider mediaListProvider = appInstance.getMediaListProvider();
		if (mediaListProvider != null)
		{
			MediaList mediaList = mediaListProvider.resolveMediaList(appInstance, streamName, streamExt, httpSession);
			// A provider that answers null falls through to the reader path.
			if (mediaList != null)
				return mediaList;
		}

		// The reader is picked by extension from the vhost's media readers. When no reader
		// matches, the result is null.
		MediaListReaderBase mediaListReader = MediaReaderFactory.getMediaListInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
		if (mediaListReader == null)
			return null;

		MediaList mediaList = null;
		try
		{
			String basePath = appInstance.getStreamStoragePath();
			mediaListReader.init(appInstance, null, basePath, streamName, streamExt, httpSession);
			mediaListReader.open(basePath, "r");
			// A reader that did not open yields null without any error being logged.
			if (mediaListReader.isOpen())
				mediaList = mediaListReader.getMediaList();
		}
		catch (Exception e)
		{
			// Any exception is logged with the instance context and stream name, and null is
			// returned.
			WMSLoggerFactory.getLogger(MediaListUtils.class).error("MediaListUtils.parseMediaList[" + appInstance.getContextStr() + "/" + streamName + "]: " + e.toString());
		}
		finally
		{
			// Runs whether or not open succeeded or threw.
			mediaListReader.close();
		}
		return mediaList;
	}
}
