/*
 * Builds readers by looking up a named item, creating its class reflectively and checking the
 * result's type, then hands the reader its item and a fresh property set. Ordinary readers are
 * also announced to the application instance; media list readers are not. Every failure on the way
 * is logged and returns null, so callers must test for null.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Makes media readers by name (the file extension they read) from a vhost's {@link MediaReaderList}.
 * Each reader gets its {@link MediaReaderItem} and the item's properties, over which the
 * application's media reader properties are laid.
 */
public class MediaReaderFactory
{
	public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String mediaReaderName)
	{
		MediaReaderItem mediaReaderItem = getItem(mediaReaderList, mediaReaderName);
		Object obj = newInstance(mediaReaderItem);
		if (obj == null)
			return null;
		// Rejects a class that loads but implements the wrong interface. obj is non-null here, so
		// the item is too, and the log call can read its class.
		if (!(obj instanceof IMediaReader))
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getInstance: not a media reader: " + mediaReaderItem.getBaseClass());
			return null;
		}

		IMediaReader mediaReader = (IMediaReader)obj;
		mediaReader.setMediaReaderItem(mediaReaderItem);
		mediaReader.setProperties(getProperties(appInstance, mediaReaderItem));
		// Properties are set before the create notice, so listeners see a configured reader; with
		// no application instance there is no notice.
		if (appInstance != null)
			appInstance.notifyMediaReaderCreate(mediaReader);
		return mediaReader;
	}

	public static MediaListReaderBase getMediaListInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String mediaReaderName)
	{
		MediaReaderItem mediaReaderItem = getItem(mediaReaderList, mediaReaderName);
		Object obj = newInstance(mediaReaderItem);
		if (obj == null)
			return null;
		if (!(obj instanceof MediaListReaderBase))
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory.getMediaListInstance: not a media list reader: " + mediaReaderItem.getBaseClass());
			return null;
		}

		MediaListReaderBase mediaListReader = (MediaListReaderBase)obj;
		mediaListReader.setMediaReaderItem(mediaReaderItem);
		mediaListReader.setProperties(getProperties(appInstance, mediaReaderItem));
		return mediaListReader;
	}

	private static MediaReaderItem getItem(MediaReaderList mediaReaderList, String mediaReaderName)
	{
		MediaReaderItem mediaReaderItem = mediaReaderList == null ? null : mediaReaderList.getMediaReaderDef(mediaReaderName);
		if (mediaReaderItem == null)
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory: no media reader for: " + mediaReaderName);
		return mediaReaderItem;
	}

	private static Object newInstance(MediaReaderItem mediaReaderItem)
	{
		// A missing item was already logged by getItem, so nothing more is logged here.
		if (mediaReaderItem == null)
			return null;
		try
		{
			// The class needs an accessible no-argument constructor; a missing class or an
			// exception from the constructor ends in the catch and a null return.
			return Class.forName(mediaReaderItem.getBaseClass()).newInstance();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error("MediaReaderFactory: " + mediaReaderItem.getBaseClass() + ": " + e.toString());
		}
		return null;
	}

	private static WMSProperties getProperties(IApplicationInstance appInstance, MediaReaderItem mediaReaderItem)
	{
		WMSProperties props = new WMSProperties();
		// The item's properties are only the source of the copy, so a reader that changes its own
		// set leaves the item unchanged; the application's set is copied second.
		WMSProperties.cloneProperties(mediaReaderItem.getProperties(), props);
		if (appInstance != null)
			WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
		return props;
	}
}
