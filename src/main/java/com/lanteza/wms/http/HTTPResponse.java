/*
 * Adapts a raw response message to the HTTP response interface. The constructor prepares the
 * message's HTTP headers, and every later read or write, including the output stream, goes
 * straight to that message.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.Map;

public class HTTPResponse implements IHTTPResponse
{
	private RtmpResponseMessage responseMessage = null;
	
	/**
	 * initHeadersHTTP runs on each construction, so wrapping the same message twice runs the
	 * initialization again.
	 */
	public HTTPResponse(RtmpResponseMessage rtmpResponse)
	{
		this.responseMessage = rtmpResponse;
		this.responseMessage.initHeadersHTTP();
	}
	
	public OutputStream getOutputStream()
	{
		return responseMessage.getOutputStream();
	}

	public boolean containsHeader(String name)
	{
		return responseMessage.getHeaders().containsKey(name);
	}

	public void setHeader(String name, String value)
	{
		responseMessage.setHeader(name, value);
	}

	public void setIntHeader(String name, int value)
	{
		// The int is stored as its decimal string.
		responseMessage.setHeader(name, value+"");	
	}

	public Map getHeaders()
	{
		return responseMessage.getHeaders();
	}

	public String getHeader(String name)
	{
		// The cast throws if a non-String value was stored under this name.
		return (String)responseMessage.getHeaders().get(name);
	}

	public void setResponseCode(int code)
	{
		responseMessage.setResponseCode(code);
	}


	/**
	 * The name is used as given, unlike HTTPRequest, which lower-cases it. Returns 0 for a missing
	 * or non-numeric value.
	 */
	public int getIntHeader(String header)
	{
		try
		{
			String value = (String)responseMessage.getHeaders().get(header);
			if(value == null)
				return 0;
			return Integer.parseInt(value);
		}
		catch(Exception e)
		{
			return 0;
		}
	}

	public int getHeaderSize()
	{
		return responseMessage.getHeaderSize();
	}

	/**
	 * Gives callers access to message features this wrapper does not expose.
	 */
	public RtmpResponseMessage getRTMPResponse()
	{
		return responseMessage;
	}
}
