/*
 * Builds a playlist request delegate by reflection from a class name, which needs a public
 * no-argument constructor. A class that can't be loaded or built, or isn't such a delegate, is
 * logged and gives null, and nothing is initialized.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{
	private static final Class<DvrPlaylistRequestDelegateFactory> logClass = DvrPlaylistRequestDelegateFactory.class;

	public static DvrBasePlaylistRequestDelegate createInstance(String className)
	{
		DvrBasePlaylistRequestDelegate instance = null;

		try
		{
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof DvrBasePlaylistRequestDelegate)
				instance = (DvrBasePlaylistRequestDelegate)obj;
			else
				WMSLoggerFactory.getLogger(logClass).error("DvrPlaylistRequestDelegateFactory.createInstance: not a DvrBasePlaylistRequestDelegate: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrPlaylistRequestDelegateFactory.createInstance: " + e.toString());
		}

		return instance;
	}
}
