/*
 * A plain holder of settings. The constructor takes only the application instance, and the three
 * strings start empty rather than null. They change only through their setters.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * The transcoder settings of an application instance: the template names (a list separated by
 * commas), the folder that holds the templates and the folder that holds the profiles.
 */
public class LiveStreamTranscoderApplicationContext
{
	private IApplicationInstance appInstance = null;
	/**
	 * Kept as given, commas and all; no splitting happens here.
	 */
	private String templateName = "";
	/**
	 * Empty rather than null until set, so a reader can test the length without a null check.
	 */
	private String templateDir = "";
	private String profileDir = "";

	public LiveStreamTranscoderApplicationContext(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	public String getProfileDir()
	{
		return profileDir;
	}

	public void setProfileDir(String profileDir)
	{
		this.profileDir = profileDir;
	}
}
