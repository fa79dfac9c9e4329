/*
 * Creates a DVR recordings loader by reflection from a class name, using its no-argument
 * constructor, and calls init with the given stream manager before returning it. Any exception is
 * logged and printed, and the method then returns null or the instance built so far.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrRecordingsLoaderFactory
{
	private static final Class<DvrRecordingsLoaderFactory> loggerClass = DvrRecordingsLoaderFactory.class;

	public static IDvrRecordingsLoader createInstance(IDvrStreamManager streamManager, String clsStr)
	{
		IDvrRecordingsLoader recLoader = null;

		try
		{
			Class<?> cls = Class.forName(clsStr);
			Object obj = cls.newInstance();
			// If the class does not implement the loader interface, an error naming the class is
			// logged, null is returned and init is never called.
			if (obj instanceof IDvrRecordingsLoader)
			{
				recLoader = (IDvrRecordingsLoader) obj;
			}
			else
			{
				WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.regionMatches(-6-31, "")+clsStr+Base64.substring("", -6- -45));
				obj = null;
				recLoader = null;
			}

			if (recLoader != null)
				recLoader.init(streamManager);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.substring("", 29*11)+e.toString());
			e.printStackTrace();
		}

		return recLoader;
	}
}
