/*
 * It has only a private constructor, so no instances can exist.
 */
package com.lanteza.wms.plugin.test.serverlistener;

/**
 * Names the log category under which the transcoder writes the WebM demo stream's metadata.
 */
public class ServerListenerWebMDemoPublisher
{
	private ServerListenerWebMDemoPublisher()
	{
	}
}
