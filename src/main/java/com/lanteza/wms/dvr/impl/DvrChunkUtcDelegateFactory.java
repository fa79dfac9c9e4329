/*
 * Builds a UTC delegate for a store by reflection from a class name, initializes it with the store
 * and returns it. It logs and returns null when the class can't be loaded or built, isn't a
 * delegate, or its init throws.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> logClass = DvrChunkUtcDelegateFactory.class;

	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore store, String className)
	{
		IDvrChunkUtcDelegate instance = null;

		try
		{
			Object obj = Class.forName(className).newInstance();
			// A wrong type leaves obj null, so the cast below passes and init is skipped.
			if (!(obj instanceof IDvrChunkUtcDelegate))
			{
				WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance: not an IDvrChunkUtcDelegate: " + className);
				obj = null;
			}
			instance = (IDvrChunkUtcDelegate)obj;
			if (instance != null)
				instance.init(store);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrChunkUtcDelegateFactory.createInstance: " + e.toString());
		}

		return instance;
	}
}
