/*
 * Settings of one streamer for one application instance. init binds it to an app instance and a
 * streamer item. Getters expose properties, the vhost, the media caster item used for repeater
 * streams and a stream type string, and the last two can also be set.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPStreamerApplicationContext
{
	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem);

	public WMSProperties getProperties();

	public IApplicationInstance getAppInstance();

	public HTTPStreamerItem getHTTPStreamerItem();

	public IVHost getVHost();

	public MediaCasterItem getRepeaterMediaCasterDef();

	public void setRepeaterMediaCasterDef(MediaCasterItem repeaterMediaCasterDef);

	public String getStreamTypeStr();

	public void setStreamTypeStr(String streamTypeStr);
}
