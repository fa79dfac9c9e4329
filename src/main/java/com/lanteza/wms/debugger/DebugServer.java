/*
 * Holds one settings object that is created with the instance and returned by reference, both for
 * loading and for reading.
 */
package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/**
 * The debugger's settings, read from its configuration file by DebuggerUtils.loadConfigFile.
 */
public class DebugServer
{
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}
