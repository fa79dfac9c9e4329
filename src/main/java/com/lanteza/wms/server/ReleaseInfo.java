/*
 * Static build metadata: a fixed build timestamp, a version and a project name from library
 * constants, and build number 1177, all read through static getters.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;

import java.util.Date;

public class ReleaseInfo
{
	private static Date buildDate = new Date(1328323146612L);
	private static String version = FileChunk.regionMatches(11 * 27, "");
	private static String project = FileChunk.regionMatches(50 + 38, "");

	/**
	 * Returns the shared mutable Date itself, so a caller that changes it changes it for every
	 * later caller.
	 */
	public static final Date getBuildDate()
	{
		return buildDate;
	}

	
	public static final String getVersion()
	{
		return version;
	}

	public static final String getProject()
	{
		return project;
	}

	public static final int getBuildNumber()
	{
		return 1177;
	}

}
