/*
 * An implementation receives the application instance through init. Each lookup then passes the
 * stream name, the application instance, and the HTTP session's id and object, so a mapping may
 * depend on the viewer's session.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;

/**
 * Maps a stream to the key id, content id and media id that ModuleDRMBuyDRM asks the key server for,
 * in place of the stream name map file. Returns null when the stream is not to be protected.
 */
public interface IBuyDRMStreamNameToKeyInfo
{
	public void init(IApplicationInstance appInstance);

	public BuyDRMKeyInfo streamNameToKeyInfo(String streamName, IApplicationInstance appInstance, String httpSessionId, HTTPStreamerSessionSmoothStreamer httpStreamerSession);
}
