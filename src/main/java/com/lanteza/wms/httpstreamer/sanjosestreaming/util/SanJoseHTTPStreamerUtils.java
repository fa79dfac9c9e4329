/*
 * Turns the first metadata buffer of a media reader into Base64 text.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;

import java.nio.ByteBuffer;
import java.util.List;

public class SanJoseHTTPStreamerUtils
{
	public SanJoseHTTPStreamerUtils()
	{
	}

	/**
	 * Returns null when the reader has no metadata or encoding throws. The whole backing array is
	 * encoded, whatever the buffer's position and limit are.
	 */
	public static String extractMetaDataString(IMediaReader mediaReader)
	{
		String metaDataStr = null;

		List<ByteBuffer> metadata = mediaReader.getMetadata();

		try
		{
			if (metadata.size() > 0)
			{
				ByteBuffer buf = metadata.get(0);
				metaDataStr = Base64.encodeBytes(buf.array(), 8);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(SanJoseHTTPStreamerUtils.class).error(Base64.substring("", -64 - 39) + e.toString());
		}

		return metaDataStr;
	}

}
