/*
 * Adds an init call, a URI check, path lookup for a request, and request filter and authentication
 * method settings.
 */
package com.lanteza.wms.http;

public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();

	public boolean canHandle(String uri);

	public String getPath(IHTTPRequest req, boolean bStripMatch);

	public void setRequestFilters(String requestFilters);

	public String getRequestFilters();

	public String getAuthenticationMethod();

	public void setAuthenticationMethod(String authenticationMethod);
}
