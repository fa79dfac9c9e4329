/*
 * Has a single abstract method, so it can be written as a lambda; the stream, the request and its
 * AMF parameter list arrive together.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

/**
 * Callback registered on a stream under a name; called when a message of that name arrives on the stream.
 */
public interface IMediaStreamCallback
{
	public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params);
}
