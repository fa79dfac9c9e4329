/*
 * Contract for a streaming adapter bound to a vhost. It carries properties, a streamer item, a
 * vhost and an id, has an init method and a name, and serves requests on a MINA IoSession using
 * RTMP request and response messages. For each application instance it reports whether streaming
 * is live, repeater or DVR repeater, and it supplies application contexts.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public WMSProperties getProperties();

	public void setProperties(WMSProperties properties);

	public HTTPStreamerItem getHTTPStreamerItem();

	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);

	public IVHost getVHost();

	public void setVHost(IVHost vhost);

	public void init();

	public String getAdapterName();

	public String getID();

	public void setID(String ID);

	public boolean isDvrRepeater(IApplicationInstance appInstance);

	public boolean isLive(IApplicationInstance appInstance);

	public boolean isRepeater(IApplicationInstance appInstance);

	public boolean canHandle(String pathInfo);

	public void service(IoSession session, RtmpRequestMessage request, RtmpResponseMessage response);

	public int getIdleFrequency();

	/**
	 * getRepeaterName and extractResolvedName convert in opposite directions: resolved name to
	 * repeater name, and repeater name back to resolved name.
	 */
	public String getRepeaterName(IApplicationInstance appInstance, String resolvedName);

	public String extractResolvedName(IApplicationInstance appInstance, String repeaterName);

	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String instanceName, String streamNameResolved);

	/**
	 * The extra forceLoad flag is the only difference from the overload above.
	 */
	public IHTTPStreamerApplicationContext getHTTPStreamerAppContext(IVHost vhost, String appName, String instanceName, String streamNameResolved, boolean forceLoad);

	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);

	/**
	 * Returns a HTTPStreamerStreamNameParts whose fields hold the original, resolved and repeater
	 * names and the extension.
	 */
	public HTTPStreamerStreamNameParts resolveStreamName(IHTTPStreamerSession httpSession, IApplicationInstance appInstance, boolean enableRepeater, String originalStreamName);

	public String getHTTPDate();

	public String getStreamDomainStr(IApplicationInstance appInstance, String streamName);

	public void setThreadContext(IApplicationInstance appInstance);
}
