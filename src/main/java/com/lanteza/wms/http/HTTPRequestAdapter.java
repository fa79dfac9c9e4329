/*
 * Dispatches one request to the first HTTP provider, registered on the request's host and port,
 * that accepts it.
 */
package com.lanteza.wms.http;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;

import java.util.Iterator;
import java.util.List;

public class HTTPRequestAdapter
{
	/**
	 * Returns without writing anything if there is no host port or no provider list. Providers are
	 * tried in list order. A plain IHTTPProvider accepts every request, while an IHTTPProvider2 is
	 * asked about the message path. The first provider that accepts handles the request and ends
	 * the loop. If a provider throws, the error is logged and the next one gets the same request
	 * and response objects, even if output was already written.
	 */
	public static void service(RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		HostPort hostPort = rtmpRequest.getHostPort();
		List<IHTTPProvider> httpProviders = hostPort != null ? hostPort.getHttpProviders() : null;
		
		if (httpProviders == null)
			return;
		
		HTTPRequest httpRequest = new HTTPRequest(rtmpRequest);
		HTTPResponse httpResponse = new HTTPResponse(rtmpResponse);
		
		String requestStr = rtmpRequest.getPath();

		for(Iterator<IHTTPProvider> iter=httpProviders.iterator(); iter.hasNext();)
		{
			try
			{
				IHTTPProvider provider = iter.next();
				if (provider == null)
					continue;
				
				boolean canHandle = true;
				
				if (provider instanceof IHTTPProvider2)
				{
					IHTTPProvider2 provider2 = (IHTTPProvider2)provider;
					canHandle = provider2.canHandle(requestStr);
				}
				
				if(canHandle)
				{
					provider.onHTTPRequest(rtmpRequest.getVHost(), httpRequest, httpResponse);
					return;
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(Base64.substring("", 53 * 55)+e.toString());
				e.printStackTrace();
			}
		}
	}
}
