package com.lanteza.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

/**
 * Makes the random access reader of a media reader from the application's reader class name.
 */
public class RandomAccessReaderFactory
{
	public static IRandomAccessReader createInstance(IApplicationInstance appInstance, String readerClass, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
	{
		IRandomAccessReader reader = null;
		try
		{
			Object readerObj = Class.forName(readerClass).getDeclaredConstructor().newInstance();
			if (!(readerObj instanceof IRandomAccessReader))
			{
				WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error("RandomAccessReaderFactory.createInstance: not a random access reader: " + readerClass);
				return null;
			}
			reader = (IRandomAccessReader)readerObj;
			reader.init(appInstance, stream, basePath, mediaName, mediaExtension);
			if (reader instanceof ITrackRandomAccessReaderPerformance && stream != null)
			{
				((ITrackRandomAccessReaderPerformance)reader).setStreamIOTracker(stream.getMediaIOPerformance());
				IClient client = stream.getClient();
				if (client != null)
					((ITrackRandomAccessReaderPerformance)reader).setClientIOTracker(client.getTotalIOPerformanceCounter());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error("RandomAccessReaderFactory.createInstance: " + readerClass + ": " + e.toString());
		}
		return reader;
	}
}
