/*
 * Lets an RTMP response message serve as an HTTP response by handing it to the HTTPResponse base.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

public class HTTPStreamerResponse extends HTTPResponse
{
	public HTTPStreamerResponse(RtmpResponseMessage rtmpResponse)
	{
		super(rtmpResponse);
	}
}
