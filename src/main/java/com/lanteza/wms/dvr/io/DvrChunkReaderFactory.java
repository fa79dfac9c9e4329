/*
 * Builds a chunk reader from a class name by reflection, initialises it for one chunk URL and,
 * when the reader tracks I/O, hooks it to the stream's and the client's performance counters.
 * Errors are logged rather than thrown, and a class that cannot be loaded, built or type-checked
 * gives null, so callers must check the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> CLASS = DvrChunkReaderFactory.class;
	
	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String readerClass, IDvrFileSystem dvrFileSystem, String chunkUrl)
	{
		IDvrChunkReader reader = null;
		try
		{
			// The class needs a public no-argument constructor; an unknown class or a failed
			// construction goes to the catch.
			Object readerObj = Class.forName( readerClass ).newInstance();
			// A class that loads but is not an IDvrChunkReader is logged and dropped, so the cast
			// below sees null instead of throwing.
			if ( !( readerObj instanceof IDvrChunkReader) )
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.substring("", 88 - 50) + readerClass + FileChunk.regionMatches(-44 - 63, ""));
				readerObj = null;
			}
			
			reader = (IDvrChunkReader)readerObj;
			
			if (reader != null)
			{
				reader.init(appInstance, stream, dvrFileSystem, chunkUrl);
				// Trackers are attached only when a stream is given; loadChunkBytes passes null,
				// so its readers get none.
				if (reader instanceof ITrackRandomAccessReaderPerformance && stream != null)
				{
					((ITrackRandomAccessReaderPerformance) reader).setStreamIOTracker(stream.getMediaIOPerformance());
					// The client tracker is optional; a stream without a client gets only the
					// stream tracker.
					IClient client = stream.getClient();
					if (client != null)
						((ITrackRandomAccessReaderPerformance) reader).setClientIOTracker(client.getTotalIOPerformanceCounter());
				}
			}
		}
		catch( Exception e )
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.substring("", 59 - -9) + e.toString());
			e.printStackTrace();
		}
		
		return reader;
	}
}
