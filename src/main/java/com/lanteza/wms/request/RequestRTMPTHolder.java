/*
 * Public fields: the request's sequence number (-1 until set), its request type, and its bytes.
 */
package com.lanteza.wms.request;

/**
 * An RTMPT (RTMP over HTTP) request that came before its turn, held until the requests before it arrive.
 */
public class RequestRTMPTHolder
{
	public long sequence = -1;
	public int reqType = 0;
	public byte[] buffer = null;
}
