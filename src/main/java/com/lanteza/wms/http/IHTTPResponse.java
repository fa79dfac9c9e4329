/*
 * Write side of one HTTP response: headers set and read by name, a status code, the header size,
 * and the stream the body goes to.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;
import java.util.Map;

public interface IHTTPResponse
{
	public OutputStream getOutputStream();

	public boolean containsHeader(String name);

	public void setHeader(String name, String value);

	public void setIntHeader(String name, int value);

	public Map getHeaders();

	public String getHeader(String name);

	public int getIntHeader(String header);

	public void setResponseCode(int code);

	public int getHeaderSize();
}
