/*
 * Creates a text writer from a class name through its no-argument constructor, then inits it
 * against an application, stream, file system and artifact name. Failures are logged rather than
 * thrown, so callers must check for a null result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> CLASS = DvrTextWriterFactory.class;

	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String writerClass, IDvrFileSystem dvrFileSystem, String artifactName)
	{
		IDvrTextWriter writer = null;
		try
		{
			Object writerObj = Class.forName(writerClass).newInstance();
			// A class that loads but doesn't implement the interface is logged and yields null
			// instead of a cast failure.
			if (!(writerObj instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(CLASS).error("DvrTextWriterFactory: not an IDvrTextWriter: " + writerClass);
				writerObj = null;
			}

			writer = (IDvrTextWriter)writerObj;

			if (writer != null)
				writer.init(appInstance, stream, dvrFileSystem, artifactName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error("DvrTextWriterFactory.createInstance: " + e.toString());
		}

		return writer;
	}
}
