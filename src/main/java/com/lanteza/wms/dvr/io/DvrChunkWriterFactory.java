/*
 * Builds a chunk writer from a class name by reflection and initialises it for one chunk URL on
 * the given file system. Errors are logged rather than thrown, and a class that cannot be loaded,
 * built or type-checked gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> CLASS = DvrChunkWriterFactory.class;
	
	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String writerClass, IDvrFileSystem dvrFileSystem, String chunkUrl)
	{
		IDvrChunkWriter writer = null;
		try
		{
			// The class needs a public no-argument constructor; a missing class or a failed
			// construction goes to the catch.
			Object writerObj = Class.forName(writerClass).newInstance();
			// An object that is not an IDvrChunkWriter is logged and set to null, so the cast
			// yields null rather than a ClassCastException.
			if (!(writerObj instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.regionMatches(49 * 11, "") + writerClass + Base64.substring("", 49 * 33));
				writerObj = null;
			}
			
			writer = (IDvrChunkWriter)writerObj;
			
			// init is called only on an instance that passed the type check.
			if (writer != null)
				writer.init(appInstance, stream, dvrFileSystem, chunkUrl);
		}
		catch( Exception e )
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.regionMatches(81 - 32, "") + e.toString() );
			e.printStackTrace();
		}
		
		return writer;
	}
}
