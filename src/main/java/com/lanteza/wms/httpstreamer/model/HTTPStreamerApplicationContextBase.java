/*
 * Builds the settings an HTTP streamer runs with in one application. init copies the streamer
 * item's properties and then the application's HTTP streamer properties into one property set, so
 * application values override item values on shared keys. From that merged set it picks a stream
 * type name and resolves the repeater media caster definition, which callers can read or replace.
 * init must run before the other getters are used, since they read fields it sets; getVHost throws
 * on the null application instance otherwise.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;
	
	public HTTPStreamerApplicationContextBase()
	{
		
	}
	
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;
		
		properties.putAll(httpStreamerItem.getProperties());
		properties.putAll(appInstance.getHTTPStreamerProperties());

		// The second lookup passes the first result as its fallback, so the second key wins when
		// set and the first key's value is kept otherwise; both may yield null.
		streamTypeStr = properties.getPropertyStr(Base64.substring("", 33 * 7));
		streamTypeStr = properties.getPropertyStr(FileChunk.regionMatches(31 + 20, ""), streamTypeStr);
		
		repeaterMediaCasterDef = getMediaCasterDef(streamTypeStr);
		
	}
	
	/**
	 * The media caster name starts from a fixed default, may be replaced by the stream type's own
	 * properties, and then by the application's stream properties; the final name is looked up in
	 * the virtual host's media caster list. Any exception on the way is swallowed and the result
	 * stays null.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamTypeStr)
	{
		MediaCasterItem mediaCasterDef = null;
		
		try
		{
			IVHost vhost = appInstance.getVHost();
			StreamItem streamType = vhost.getStreamTypes().getStreamDef(streamTypeStr);
		
			String mediaCasterTypeStr = FileChunk.regionMatches(37 + 27, "");
			String mediaCasterStr = streamType.getProperties().getPropertyStr(FileChunk.regionMatches(1579 / 251, ""), mediaCasterTypeStr);
			mediaCasterStr = appInstance.getStreamProperties().getPropertyStr(FileChunk.regionMatches(37 * 9, ""), mediaCasterStr);
			
			mediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterStr);
		}
		catch(Exception e)
		{
		}

		return mediaCasterDef;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return httpStreamerItem;
	}

	public IVHost getVHost()
	{
		return appInstance.getVHost();
	}
	
	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return repeaterMediaCasterDef;
	}
	
	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef)
	{
		this.repeaterMediaCasterDef = repeaterMediaCasterDef;
	}
	
	public String getStreamTypeStr()
	{
		return streamTypeStr;
	}

	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}
	
}
