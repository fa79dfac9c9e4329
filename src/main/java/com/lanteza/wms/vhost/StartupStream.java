/*
 * Holds the three strings that describe a startup stream: application name, media caster type and
 * stream name, each readable and replaceable through a getter and setter with no validation. The
 * stream name starts empty, and the other two start from values returned by library calls; IVHost
 * keeps these objects through addStartupStream and getStartupStreams.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class StartupStream
{
	private String applicationName = FileChunk.regionMatches(53 * 45, "");
	private String mediaCasterType = Base64.substring("", 80 + 96);
	private String streamName = "";
	
	public String getApplicationName()
	{
		return applicationName;
	}

	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}

	public String getMediaCasterType()
	{
		return mediaCasterType;
	}
	
	public void setMediaCasterType(String mediaCasterType)
	{
		this.mediaCasterType = mediaCasterType;
	}
	
	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}


}
