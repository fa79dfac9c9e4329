/*
 * Application context for this streamer that, after the base initialization, reads a single
 * boolean property to switch on debugging of fragment request errors; it stays false if the
 * property is absent.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextSanJoseStreamer extends HTTPStreamerApplicationContextBase
{
	private boolean debugFragmentRequestErrors = false;
	
	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem streamerConfig)
	{
		super.init(appInstance, streamerConfig);

		// Passing the current value as the default keeps false when the property is not set.
		debugFragmentRequestErrors = getProperties().getPropertyBoolean(Base64.substring("", 53 * 47), debugFragmentRequestErrors);
	}

	public boolean isSanjoseDebugFragmentRequestErrors()
	{
		return debugFragmentRequestErrors;
	}

	public void setSanjoseDebugFragmentRequestErrors(boolean debugFragmentRequestErrors)
	{
		this.debugFragmentRequestErrors = debugFragmentRequestErrors;
	}

}
