/*
 * Creates a PlaylistParser by reflection from a fully qualified class name, calling its
 * no-argument constructor. An unknown class, a missing constructor or a class that is not a
 * PlaylistParser is logged and yields null, so callers must check for null.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory {

	public static PlaylistParser getInstance(String className)
	{
		PlaylistParser parser = null;
		try {
			Class<?> cls = Class.forName(className);
			if (cls == null)
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.substring("",-1 - 48)+className);
			else
			{
				parser = (PlaylistParser)cls.newInstance();
				if (parser == null)
					WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.substring("",1411/330)+className);
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.regionMatches(47*57, "")+className+Base64.substring("",19 - -58)+e.toString());
			e.printStackTrace();
		} 
		
		return parser;
	}

}
