/*
 * Holder built from a name and a class name; the description is set afterwards and the properties
 * start out empty.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.application.WMSProperties;

/**
 * A named authentication method: the class that implements it, a description and its properties
 */
public class AuthenticationItem
{
	private String name = null;
	private String className = null;
	private String description = null;
	/**
	 * Never null: getProperties returns this same object, so callers add their entries to it
	 * directly.
	 */
	private WMSProperties properties = new WMSProperties();

	public AuthenticationItem(String name, String className)
	{
		this.name = name;
		this.className = className;
	}

	public String getClassName()
	{
		return this.className;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}
}
