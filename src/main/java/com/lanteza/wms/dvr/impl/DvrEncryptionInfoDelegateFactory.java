/*
 * Builds an encryption info delegate by reflection from a class name, which needs a public
 * no-argument constructor. Any failure or wrong type is logged and gives null, and no init is
 * called on the result.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> logClass = DvrEncryptionInfoDelegateFactory.class;

	public static DvrBaseEncryptionInfoDelegate createInstance(String className)
	{
		DvrBaseEncryptionInfoDelegate instance = null;

		try
		{
			Object obj = Class.forName(className).newInstance();
			if (obj instanceof DvrBaseEncryptionInfoDelegate)
				instance = (DvrBaseEncryptionInfoDelegate)obj;
			else
				WMSLoggerFactory.getLogger(logClass).error("DvrEncryptionInfoDelegateFactory.createInstance: not a DvrBaseEncryptionInfoDelegate: " + className);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error("DvrEncryptionInfoDelegateFactory.createInstance: " + e.toString());
		}

		return instance;
	}
}
