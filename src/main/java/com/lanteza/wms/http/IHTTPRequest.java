/*
 * Read access to one HTTP request: headers, also as int or as a map, method, URI, URL, path and
 * query, parameters, body length, type and stream, and the protocol, scheme, server and remote
 * ends of the connection. parseBodyForParams reads parameters from the body.
 */
package com.lanteza.wms.http;

import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	public String getHeader(String header);

	public int getIntHeader(String header);

	public Set<String> getHeaderNames();

	public Map<String, String> getHeaderMap();

	public String getMethod();

	public String getQueryString();

	public int getContentLength();

	public String getRequestURI();

	public String getRequestURL();

	public String getContentType();

	public String getParameter(String name);

	public Set<String> getParameterNames();

	public String[] getParameterValues(String name);

	/**
	 * A list per name, as one parameter may appear more than once.
	 */
	public Map<String, List<String>> getParameterMap();

	public void parseBodyForParams();

	public void parseBodyForParams(boolean decode);

	public InputStream getInputStream();

	public String getProtocol();

	public String getScheme();

	public String getServerName();

	public int getServerPort();

	public String getRemoteAddr();

	public String getRemoteHost();

	public boolean isSecure();

	public Locale getLocale();

	public String getPath();
}
